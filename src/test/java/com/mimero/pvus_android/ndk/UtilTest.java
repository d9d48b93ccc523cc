package com.mimero.pvus_android.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The spectrum envelope and the vessel finder the PW viewer runs on a frozen image. */
public class UtilTest {

    /** 128-sample lines, flow from the baseline down to baseline + reach, noise elsewhere. */
    static int[] spectrum(int baseline, int... reaches) {
        int[] data = new int[reaches.length * 128];
        for (int l = 0; l < reaches.length; l++) {
            for (int s = 0; s < 128; s++) {
                data[l * 128 + s] = s >= baseline && s <= baseline + reaches[l] ? 200 : 10;
            }
        }
        return data;
    }

    @Test
    public void theCurveFollowsTheFlowsEdgeAndGivesSystoleAndEndDiastole() {
        int[] reaches = {10, 40, 60, 30, 20, 15, 50, 20};
        int[] data = spectrum(32, reaches);
        int[] edges = new int[reaches.length];
        for (int l = 0; l < reaches.length; l++) edges[l] = 32 + reaches[l];
        assertArrayEquals(edges, util.GenCurve(data, data.length, 32));
        // systole at the highest value, end diastole at the lowest before the next rise
        assertArrayEquals(new int[]{2, 5}, util.findSD());
        assertArrayEquals(new int[]{2, 6}, util.findPeak());
        // a flow above the baseline gives its far edge too
        assertArrayEquals(new int[]{1}, util.GenCurve(spectrum(1, 0), 128, 32));
        // less than a line gives no curve
        assertNull(util.GenCurve(new int[100], 100, 32));
    }

    @Test
    public void aDarkVesselThroughTheSeedGivesItsAngleAndEnds() {
        int w = 60, h = 60;
        byte[] roi = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // a vessel 5 px wide along the diagonal y = x, from (10,10) to (50,50)
                boolean vessel = Math.abs(x - y) <= 2 && x >= 10 && x <= 50;
                roi[y * w + x] = (byte) (vessel ? 5 : 180);
            }
        }
        assertTrue(util.setROI(roi, w, h, 30, 30));
        util.dealloc();
        assertEquals(45, (int) Math.round(util.getAngle() / Math.PI * 180));
        assertEquals(10, util.getStartCenterX(), 2);
        assertEquals(10, util.getStartCenterY(), 2);
        assertEquals(50, util.getEndCenterX(), 2);
        assertEquals(50, util.getEndCenterY(), 2);
        // a seed in the tissue, or outside the region, finds no vessel
        assertFalse(util.setROI(roi, w, h, 5, 50));
        assertFalse(util.setROI(roi, w, h, 70, 30));
    }
}
