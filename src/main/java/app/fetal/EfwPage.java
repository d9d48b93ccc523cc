/*
 * Adds a fourth text row with an estimated weight below whatever BaseMeasurePage.drawDistance
 * draws. The weight is computed linearly from the measured distance, read as BPD, and estimates of
 * zero or less show "--".
 */
package app.fetal;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.sonoHealth.microVUE.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class EfwPage extends BaseMeasurePage {

	@Override
	public int getLineCount() {
		return 4;
	}
	
	@Override
	public void drawDistance(Canvas canvas) {
		// This is called before the highlight, so the translucent fill covers the superclass
		// output.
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
    	Annotation.context.getResources().getString(R.string.human_bpd1);
    	df.format(dis);
    	
    	String efw = "--";
    	// The distance is converted from mm to cm: 70 mm gives 900*7 - 5200 = 1100 g, while a BPD
    	// up to about 5.78 cm yields zero or less.
    	float secValue = estimateWeight(dis/10.0f);
    	if (secValue > 0) {
    		efw = Annotation.context.getResources().getString(R.string.human_efw) + ": " + df.format(secValue) + "g";
    	}
    	canvas.drawText(efw, bounds.left + Layout2.markSize / 2.0f, bounds.top + Layout2.lineHeight * 4, p);
	}
	
	public final float estimateWeight(float bpd) {
    	//regression: y  = ax+b
    	//y: estimated fetal weight (g)
    	//x: BPD  (cm)
    	float a = 900;
    	float b = -5200;
    	return a * bpd + b;
	}
}
