package com.mimero.magneticpositiondemo.jni;

import android.graphics.PointF;

import geometry.Point3;
import geometry.SensorData;
import needle.NeedleType;

/**
 * STAND-IN for the magnetic needle tracking library (native, can't be had here): the members the
 * app calls, computed in Java from the sensor values. The sensors sit along the probe face,
 * PITCH mm apart; a magnetised needle's field falls with the cube of the distance, so each sensor
 * whose field (less the calibrated background) stands above the noise puts the needle at depth
 * cbrt(STRENGTH / field) below it, and the needle is the straight line fitted through those points.
 */
public class Needle {
    public static final double PITCH = 2.4;
    public static final double STRENGTH = 1000000;
    public static final double NOISE = 20;

    public static double[][] background;
    public static NeedleType type = NeedleType.Injection;
    public static CalibrationCallback pending;

    /** The needle between its two ends, in mm: x along the face, z the depth. */
    public static class Segment {
        public final Point3 start;
        public final Point3 end;

        public Segment(Point3 start, Point3 end) {
            this.start = start;
            this.end = end;
        }
    }

    /** The needle in the image plane (x and depth). */
    public static class Line extends geometry.Line {
        public Line(Segment segment) {
            super(new PointF((float) segment.start.x, (float) segment.start.z),
                    new PointF((float) segment.end.x, (float) segment.end.z));
        }
    }

    public interface CalibrationCallback {
        void onCalibrated();
    }

    public static void setNeedleType(NeedleType needleType) {
        type = needleType;
    }

    /** The next calibration reading from the probe (i0) becomes the background; then callback. */
    public static void calibrate(CalibrationCallback callback) {
        pending = callback;
    }

    /** The probe's calibration reading: little-endian int32 values, in quarters, three a sensor. */
    public static void i0(byte[] data) {
        double[][] fields = new double[data.length / 12][3];
        for (int i = 0; i < fields.length * 3; i++) {
            int o = i * 4;
            fields[i / 3][i % 3] = ((data[o + 3] & 0xff) << 24 | (data[o + 2] & 0xff) << 16
                    | (data[o + 1] & 0xff) << 8 | data[o] & 0xff) / 4.0;
        }
        background = fields;
        CalibrationCallback callback = pending;
        pending = null;
        if (callback != null) {
            callback.onCalibrated();
        }
    }

    /** The needle's segment, or null while fewer than two sensors feel it. */
    public static Segment compute(SensorData data) {
        int n = 0;
        double sx = 0, sz = 0, sxx = 0, sxz = 0, first = 0, last = 0;
        for (int i = 0; i < data.fields.length; i++) {
            double[] f = data.fields[i];
            double[] b = background != null && i < background.length ? background[i] : new double[3];
            double field = Math.sqrt(Math.pow(f[0] - b[0], 2) + Math.pow(f[1] - b[1], 2) + Math.pow(f[2] - b[2], 2));
            if (field <= NOISE) {
                continue;
            }
            double x = i * PITCH;
            double z = Math.cbrt(STRENGTH / field);
            first = n == 0 ? x : first;
            last = x;
            n++;
            sx += x;
            sz += z;
            sxx += x * x;
            sxz += x * z;
        }
        if (n < 2) {
            return null;
        }
        double slope = (n * sxz - sx * sz) / (n * sxx - sx * sx);
        double offset = (sz - slope * sx) / n;
        return new Segment(new Point3(first, 0, offset + slope * first), new Point3(last, 0, offset + slope * last));
    }
}
