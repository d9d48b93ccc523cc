package com.mimero.pvus_android.ndk;

import java.util.ArrayDeque;

/**
 * STAND-IN for the app's native spectrum and vessel library (libpvus, which can't be had here):
 * the members the viewers call, computed in Java from their inputs. Like the library it keeps the
 * last curve (GenCurve) and its baseline for findPeak and findSD, and the last vessel (setROI)
 * for the centre and angle getters.
 */
public class util {
    /** Spectrum lines are 128 samples; a sample above this is flow, not noise. */
    public static final int LINE = 128;
    public static final int NOISE = 24;

    static int[] curve;
    static int base;
    static byte[] roi;
    static int startX, startY, endX, endY;
    static double angle;

    /**
     * The spectrum's envelope: for each 128-sample line, the sample (0 to 127 down the line, as the
     * strip is drawn) farthest from the baseline sample that stands above the noise, on either
     * side; the baseline where none does.
     */
    public static int[] GenCurve(int[] data, int length, int baseline) {
        int lines = Math.min(length, data.length) / LINE;
        if (lines == 0) {
            return null;
        }
        int[] out = new int[lines];
        for (int l = 0; l < lines; l++) {
            int edge = baseline;
            for (int s = 0; s < LINE; s++) {
                if ((data[l * LINE + s] & 0xFF) > NOISE && Math.abs(s - baseline) > Math.abs(edge - baseline)) {
                    edge = s;
                }
            }
            out[l] = edge;
        }
        base = baseline;
        curve = out;
        return out;
    }

    /** How far the last curve's line i reaches from its baseline. */
    static int reach(int i) {
        return Math.abs(curve[i] - base);
    }

    /** The last curve's peaks: the indexes of its local maxima of reach that stand above half its top. */
    public static int[] findPeak() {
        if (curve == null) {
            return null;
        }
        int top = 0;
        for (int i = 0; i < curve.length; i++) {
            top = Math.max(top, reach(i));
        }
        int[] peaks = new int[curve.length];
        int n = 0;
        for (int i = 1; i < curve.length - 1; i++) {
            if (reach(i) * 2 > top && reach(i) >= reach(i - 1) && reach(i) > reach(i + 1)) {
                peaks[n++] = i;
            }
        }
        return java.util.Arrays.copyOf(peaks, n);
    }

    /**
     * The last curve's systole and end diastole: the index of its farthest reach, then the index of
     * the least reach after it (before the next rise above half the top); null without a peak.
     */
    public static int[] findSD() {
        if (curve == null || curve.length < 2) {
            return null;
        }
        int s = 0;
        for (int i = 1; i < curve.length; i++) {
            if (reach(i) > reach(s)) s = i;
        }
        if (reach(s) == 0) {
            return null;
        }
        int d = s;
        for (int i = s + 1; i < curve.length; i++) {
            if (reach(i) < reach(d)) d = i;
            if (reach(i) * 2 > reach(s) && reach(i - 1) * 2 <= reach(s)) break;
        }
        return new int[]{s, d};
    }

    /**
     * Finds the vessel through the seed in a width x height grey region: the dark (below half the
     * region's mean) pixels joined to the seed. Its long axis gives the angle (radians, image y
     * down) and its two ends the start and end centres. False when the seed is not in a vessel of
     * at least 8 pixels.
     */
    public static boolean setROI(byte[] region, int width, int height, int seedX, int seedY) {
        roi = region;
        if (width <= 0 || height <= 0 || seedX < 0 || seedY < 0 || seedX >= width || seedY >= height) {
            return false;
        }
        long sum = 0;
        for (int i = 0; i < width * height; i++) {
            sum += region[i] & 0xFF;
        }
        int dark = (int) (sum / (width * height) / 2);
        boolean[] seen = new boolean[width * height];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        if ((region[seedY * width + seedX] & 0xFF) >= dark) {
            return false;
        }
        queue.add(seedY * width + seedX);
        seen[seedY * width + seedX] = true;
        int count = 0;
        double mx = 0, my = 0, sxx = 0, syy = 0, sxy = 0;
        int[] xs = new int[width * height], ys = new int[width * height];
        while (!queue.isEmpty()) {
            int p = queue.poll();
            int x = p % width, y = p / width;
            xs[count] = x;
            ys[count] = y;
            count++;
            mx += x;
            my += y;
            int[] next = {p - 1, p + 1, p - width, p + width};
            for (int i = 0; i < 4; i++) {
                int q = next[i];
                boolean inside = i < 2 ? q / width == y && q >= 0 : q >= 0 && q < width * height;
                if (inside && !seen[q] && (region[q] & 0xFF) < dark) {
                    seen[q] = true;
                    queue.add(q);
                }
            }
        }
        if (count < 8) {
            return false;
        }
        mx /= count;
        my /= count;
        for (int i = 0; i < count; i++) {
            sxx += (xs[i] - mx) * (xs[i] - mx);
            syy += (ys[i] - my) * (ys[i] - my);
            sxy += (xs[i] - mx) * (ys[i] - my);
        }
        angle = 0.5 * Math.atan2(2 * sxy, sxx - syy);
        double ux = Math.cos(angle), uy = Math.sin(angle), low = 0, high = 0;
        for (int i = 0; i < count; i++) {
            double t = (xs[i] - mx) * ux + (ys[i] - my) * uy;
            low = Math.min(low, t);
            high = Math.max(high, t);
        }
        startX = (int) Math.round(mx + low * ux);
        startY = (int) Math.round(my + low * uy);
        endX = (int) Math.round(mx + high * ux);
        endY = (int) Math.round(my + high * uy);
        return true;
    }

    /** Frees the region handed to setROI; its results stay. */
    public static void dealloc() {
        roi = null;
    }

    public static int getStartCenterX() {
        return startX;
    }

    public static int getStartCenterY() {
        return startY;
    }

    public static int getEndCenterX() {
        return endX;
    }

    public static int getEndCenterY() {
        return endY;
    }

    public static double getAngle() {
        return angle;
    }
}
