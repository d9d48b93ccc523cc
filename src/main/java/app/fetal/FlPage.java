/*
 * Renders an FL measurement as a half-size mark icon beside three text rows: the length in mm, a
 * gestational age in weeks and days, and an EDD date. drawDistance converts the distance from mm
 * to cm and passes it to computeDatesFromFl. That method evaluates a quadratic in cm for the age
 * in weeks and stores both rows in gaText and eddText before they are drawn. The date is counted
 * from the current clock time at each draw.
 */
package app.fetal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.measure.USMarkView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 孕龄
 */
public class FlPage extends DistanceMark {

	// {FL (mm), gestational age as weeks * 10 + days}; -1 marks the ends of the range
	public final static int[][] FL_WEEK_TABLE = {
		{11,-1},	{12,130},	{14,140},	{17,150},	{21,160},	{25,170},	{27,180},	{30,190},
        {33,200},	{36,210},	{39,220},	{41,230},	{44,240},	{46,250},	{48,260},	{51,270},
        {53,280},	{55,29},	{57,300},	{59,310},	{61,320},	{63,330},	{65,340},	{67,350},
        {69,360},	{71,370},	{72,380},	{73,390},	{74,400},   {75,-1}
	};
	public String gaText;
	public String eddText;
	
	@Override
	public int getLineCount() {
		return 3;
	}
	
	@Override
	public void drawDistance(Canvas canvas) {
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
		Bitmap m = null;
	
		m = USMarkView.getMarkBitmap(markId,false);
		
		float mWidth  = m.getWidth();
		float mHeight = m.getHeight();
		 
		Matrix matrix = new Matrix();
		float scaleW  = Layout2.markSize / mWidth;
		float scaleH  = Layout2.markSize / mHeight;
		matrix.setScale(scaleW/2, scaleH/2);
		Bitmap m2 =  Bitmap.createBitmap(m,0,0,(int)mWidth,(int)mHeight,matrix,true); 
		canvas.drawBitmap(m2, bounds.left, bounds.top, null);
    	Paint p = new Paint();
    	p.setColor(0xFFFFFFFF);
    	p.setStrokeWidth(2.0f);
    	p.setTextSize(Layout2.textSize);
    	
    	NumberFormat df = new DecimalFormat("##0.00");
    	float dis = getDistance();
    	// The formula expects cm, so the mm distance is divided by 10 here.
    	computeDatesFromFl(dis/10.0f);
    	String btnString = Annotation.context.getResources().getString(R.string.human_fl1) + ": ";
    	String secString = "";
    	secString += df.format(dis);
    	btnString += (secString + "mm");
    	
    	canvas.drawText(btnString , bounds.left  + Layout2.markSize / 2.0f, bounds.top + Layout2.lineHeight, p);
    	
    	canvas.drawText(gaText      , bounds.left    + Layout2.markSize / 2.0f, bounds.top + Layout2.lineHeight * 2, p);
		canvas.drawText(eddText     , bounds.left    + Layout2.markSize / 2.0f, bounds.top + Layout2.lineHeight * 3, p);
	}
	
	/**
	 * 从大腿骨长计算孕龄
	 * 
	 * @param dis FL, cm
	 */
	public void computeDatesFromFl(float dis){		
		// Gives the age in weeks from FL in cm: 5.0 cm gives 2.46*5 + 10.35 + 0.17*25 = 12.3 +
		// 10.35 + 4.25 = 26.9.
		float weeks = 2.46f * dis + 10.35f + 0.17f * dis * dis;
		
		if (weeks < 0) {
			gaText = Annotation.context.getResources().getString(R.string.human_ga)   + ": -";
			eddText  = Annotation.context.getResources().getString(R.string.human_edd) + ": -";
		} else {
			int nW = (int) weeks;
			// The fraction of a week is rounded to days: 26.9 gives 0.9*7 + 0.5 = 6.8, so 26w+6d;
			// a fraction of about 0.93 or more rounds to 7, which carries into the next week.
			int nD = (int) ((weeks - nW) * 7.0f + 0.5f);
			if (nD == 7) {
				nW++;
				nD = 0;
			}
			String gaValue = nW + "w+" + nD + "d";
			// These are the days left until day 280, e.g. 280 - 182 - 6 = 92 for 26w+6d; past 40
			// weeks the value is negative and the date falls before today. Long literals keep the
			// millisecond product clear of int overflow, which one day's 86,400,000 ms would reach
			// after 25 days.
			long daysToDue = 280L - nW * 7L - nD;
			long dueMillis = daysToDue * 24L * 60L * 60L * 1000L;
			Date curr = new Date();
			long now = curr.getTime();
			dueMillis += now;
			curr.setTime(dueMillis);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String dateStr = simpleDateFormat.format(curr);
			eddText = Annotation.context.getResources().getString(R.string.human_edd) + ": " + dateStr;
			gaText = Annotation.context.getResources().getString(R.string.human_ga) + ": " + gaValue; 
		}
		
	}
	
}
