/*
 * Extends FlPage, whose drawDistance draws the icon and three rows, with a fourth row showing an
 * estimated weight from a linear fit on FL in cm. getLineCount grows to 4 to make room for that
 * row.
 */
package app.fetal;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.sonoHealth.microVUE.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FlEfwPage extends FlPage {

	@Override
	public int getLineCount() {
		return 4;
	}
	
	@Override
	public void drawDistance(Canvas canvas) {
		super.drawDistance(canvas);
		if (selected){
			Paint  p = new Paint();
			p.setStyle(Paint.Style.FILL);
			p.setColor(0x7000FF00);
			canvas.drawRect(bounds.left, 
					bounds.top, 
					bounds.left + bounds.width, 
					bounds.top + bounds.height, 
					p);
    	}    
		Paint p = new Paint();
    	p.setColor(0xFFFFFFFF);
    	p.setStrokeWidth(2.0f);
    	p.setTextSize(Layout2.textSize);
    	
    	NumberFormat df = new DecimalFormat("##0.00");
    	
    	float dis = getDistance();
    	// 50 mm becomes 5.0 cm and gives 747.42*5 - 2232.56 = 1504.54 g; anything up to about 29.9
    	// mm gives zero or less and leaves the row at "--".
    	float secValue = estimateWeight(dis/10.0f);
    	Annotation.context.getResources().getString(R.string.human_fl1);
    	df.format(dis);
    	
    	String efw = "--";
    	if (secValue > 0) {
    		efw = Annotation.context.getResources().getString(R.string.human_efw) + ": " + df.format(secValue) + "g";
    	}
    	// Row 4 lies just below FlPage's third row, which sits at three line heights.
    	canvas.drawText(efw, bounds.left + Layout2.markSize / 2.0f, bounds.top + Layout2.lineHeight * 4, p);

	}
	
	public final float estimateWeight(float fl) {
		// regression:	y=747.42*x-2232.56
		// y:EFW (g)		x:FL (cm)
    	float a = 747.42f;
    	float b = -2232.56f;
    	return a * fl + b;
	}
}
