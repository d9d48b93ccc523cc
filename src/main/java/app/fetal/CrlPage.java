/*
 * Renders a CRL measurement as a half-size mark icon beside three text rows: the length in mm, a
 * gestational age and an EDD date. Each drawDistance call reads getDistance() and passes it to
 * computeDatesFromCrl, which fills gaText and eddText according to mode. MODE_TABLE looks the
 * length up in CRL_WEEK_TABLE, while the other three modes apply a formula giving the age in days.
 * Dates are counted from the current clock time at each draw.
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
public class CrlPage extends DistanceMark {
	
	/**
	 * Selects the branch in computeDatesFromCrl; any other mode value returns there without
	 * updating gaText or eddText.
	 */
	public final static int MODE_TABLE = 0;
    public final static int MODE_SHORT = 1;
    public final static int MODE_MID   = 2;
    public final static int MODE_LONG  = 3;
    
	// {CRL (mm * 10), gestational age as weeks * 10 + days}; -1 marks the ends of the range
	public final static int[][] CRL_WEEK_TABLE = {
     	{50,-1}, 	{55,62},    	{60,63},	{65,64},	{75,65},	{80,66},
     	{90,70},	{95,71},	{100,72},	{110,73},	{120,74},	{130,75},
     	{140,76},	{150,80},	{160,81},	{170,82},	{180,83},	{190,84},
     	{200,85},	{210,86},	{220,90},	{230,91},	{240,92},	{250,93},
     	{260,94},	{280,95},	{290,96},	{300,100},	{320,101},	{330,102},
     	{340,103},	{360,104},	{370,105},	{390,106},	{400,110},	{420,111},
     	{430,112},	{450,113},	{460,114},	{480,115},	{500,116},	{510,120},
     	{530,121},	{550,122},	{570,123},	{590,124},	{610,125},	{630,126},
     	{640,130},	{660,131},	{680,132},	{700,133},	{720,134},	
     	{740,135},	{760,136},	{780,140}, 	{800,-1}
     };
    /**
     * Written by computeDatesFromCrl and drawn as the second and third rows; both are null before
     * the first computation.
     */
    public String gaText;
	public String eddText;
	public int mode = MODE_TABLE;

	@Override
	public int getLineCount() {
		return 3;
	}
	
	@Override
	public void drawDistance(Canvas canvas) {
		// The translucent green fill (alpha 0x70) is drawn first, so the icon and text stay
		// visible on top of it.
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
		// Each scale maps the icon to markSize, so halving gives an icon of markSize / 2 square.
		// That is exactly where the text column starts.
		matrix.setScale(scaleW/2, scaleH/2);
		Bitmap m2 =  Bitmap.createBitmap(m,0,0,(int)mWidth,(int)mHeight,matrix,true); 
		canvas.drawBitmap(m2, bounds.left, bounds.top, null);

    	Paint p = new Paint();
    	p.setColor(0xFFFFFFFF);
    	p.setStrokeWidth(2.0f);
    	p.setTextSize(Layout2.textSize);
    	
    	NumberFormat df = new DecimalFormat("##0.00");
    	
    	// The age is recomputed on every draw, so the rows follow the current measurement and
    	// today's date.
    	float dis = getDistance();
    	computeDatesFromCrl(dis);
    	String btnString = Annotation.context.getResources().getString(R.string.human_crl1) + ": ";
    	String secString = "";
    	secString += df.format(dis);
    	btnString += (secString + "mm");
    	canvas.drawText(btnString , bounds.left + Layout2.markSize / 2.0f, bounds.top + Layout2.lineHeight, p);		
		canvas.drawText(gaText,      bounds.left   + Layout2.markSize / 2.0f, bounds.top + Layout2.lineHeight * 2, p);
		canvas.drawText(eddText,     bounds.left   + Layout2.markSize / 2.0f, bounds.top + Layout2.lineHeight * 3, p);
	}
	
	/**
	 * 从头臀长计算孕龄
	 * 
	 * @param dis CRL, mm
	 */
	public void computeDatesFromCrl(float dis){		
		String gaStr = "";
		String edStr = "";
		int nW = 0, nD = 0;
		float nGA = 0;
		long defOffset = 0;
		int nTmp = 0;
		String str = "";
		final int baseGestatDays = 280;
		long lTmp = 0;
		Date curr = null;
		
		int gaId   = Annotation.context.getResources().getIdentifier("human_ga", "string", 
				Annotation.context.getPackageName());
		int eddId   = Annotation.context.getResources().getIdentifier("human_edd", "string", 
				Annotation.context.getPackageName());		
		switch (mode) {
		case MODE_TABLE:
			// The length is scaled to tenths of a mm to match the table keys, so 9.5 mm is looked
			// up as 95; a negative result shows a dash on both rows.
			nTmp = findWeekIndex(dis * 10.0f, CRL_WEEK_TABLE);
			if (nTmp < 0) {
				gaStr = Annotation.context.getResources().getString(gaId) + ": -";
				edStr = Annotation.context.getResources().getString(eddId) + ": -";
			} else {
				// The result is read as weeks*10+days: 71 gives 7w+1d and a date 280 - (7*7 + 1) =
				// 230 days after now.
				nW = (int) (nTmp / 10);
				nD = (int) (nTmp % 10);
				str = nW + "w+" + nD + "d";
				defOffset = baseGestatDays - (nW * 7 + nD);
				lTmp = defOffset * 24 * 60 * 60 * 1000;
				curr = new Date                     ();
				lTmp = curr.getTime                 () + lTmp;
				curr.setTime                        (lTmp);
				String dateStr                      = new SimpleDateFormat("yyyy-MM-dd").format(curr);
				edStr = Annotation.context.getResources().getString(eddId)    + ": " + dateStr;
				gaStr = Annotation.context.getResources().getString(gaId)     + ": " + str;
			}
			break;

		case MODE_SHORT:
			// The age in days is 27 plus 3 per cm: 20 mm gives 33, shown as "33d", with the date
			// 64 - 33 = 31 days ahead; from about 43.3 mm the age reaches 40 and both rows show
			// "--".
			nGA = dis / 10.0f * 3.0f + 27.0f;
			if (nGA >= 40) {
				nGA = -1;
			}
			if (nGA > 0) {
				final float e = 64.0f - nGA;

				curr = new Date();
				long tmSys = curr.getTime() + (long) (e * 24 * 60 * 60 * 1000);

				Date d = new Date();
				d.setTime(tmSys);
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
				str = f.format(d);
				edStr = Annotation.context.getResources().getString(eddId)    + ": " + str;
				gaStr = Annotation.context.getResources().getString(gaId)     + ": " + (int)(nGA+0.5f) + "d";
			} else {
				edStr = "--";
				gaStr = "--";
			}
			break;

		case MODE_MID:
			// 10 mm gives 16.73 + 27.5 = 44.23, shown rounded as "44d", with the date 285 - 44.23
			// = 240.77 days ahead; from about 13.5 mm the age reaches 50 and both rows show "--".
			nGA = 16.73f * dis / 10.0f + 27.5f;
			if (nGA >= 50) {
				nGA = -1;
			}
			if (nGA > 0) {
				final float e = 285.0f - nGA;

				curr = new Date();
				long tmSys = curr.getTime() + (long) (e * 24 * 60 * 60 * 1000);

				Date d = new Date();
				d.setTime(tmSys);
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
				str = f.format(d);
				edStr = Annotation.context.getResources().getString(eddId)    + ": " + str;
				gaStr = Annotation.context.getResources().getString(gaId)     + ": " + (int)(nGA+0.5f) + "d";
			} else {
				edStr = "--";
				gaStr = "--";
			}
			break;

		case MODE_LONG:
			// Below about 14.3 mm this line stays under 30 and the second line replaces it: 10 mm
			// gives 28.32 here, so 1.148*10 + 14.05 = 25.53 is used instead, shown as "26d".
			nGA = 0.39f * dis + 24.42f;
			if (nGA < 30) {
				nGA = 1.16f * dis + 14.05f - 0.012f * dis;
			}
			// Ages outside [20, 40) show "--": 40 mm gives 40.02, and lengths under about 5.2 mm
			// fall below 20.
			if (nGA < 20 || nGA >= 40) {
				nGA = -1;
			}
			if (nGA > 0) {
				final float e = 145.0f - nGA;

				curr = new Date();
				long tmSys = curr.getTime() + (long) (e * 24 * 60 * 60 * 1000);

				Date d = new Date();
				d.setTime(tmSys);
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
				str = f.format(d);
				edStr = Annotation.context.getResources().getString(eddId)    + ": " + str;
				gaStr = Annotation.context.getResources().getString(gaId)     + ": " + (int)(nGA+0.5f) + "d";
			} else {
				edStr = "--";
				gaStr = "--";
			}
			break;

		default:
			return;
		}
		gaText = gaStr;		
		eddText = edStr;
	}

	public int getMode(){
		return mode;
	}
	public void setMode(int m){
		mode = m;
	}
}
