package app.colorview;

import android.graphics.PointF;

import com.mimero.pvus_android.ProbeControl;

import java.util.Locale;

/**
 * Frequency text and beam geometry for the viewers and panels: the connected probe's transmit
 * frequencies (ProbeControl.getFrequency, "fundamental/harmonic" in MHz) and the PW gate's point
 * on a steered beam.
 */
public class Acoustics {

    /** The fundamental or the harmonic part of a "3.5/7.0" frequency text; empty if it has none. */
    public static String getFrequencyText(String frequency, boolean harmonic) {
        String[] parts = frequency == null || frequency.isEmpty() ? new String[0] : frequency.split("/");
        int index = harmonic ? 1 : 0;
        return index < parts.length ? formatFrequency(Float.parseFloat(parts[index])) : "";
    }

    /**
     * The centre frequency in MHz of the named probe when it is the connected one, else -1 (the
     * callers then show the frame's own frequency).
     */
    public static float getCenterFreq(String probe) {
        String connected = ProbeControl.getProbeName();
        if (probe == null || connected.isEmpty() || !connected.startsWith(probe.trim())) {
            return -1;
        }
        return ProbeControl.getCenterFrequency();
    }

    /**
     * The text of a probe's transmit frequency by index: 0 the fundamental, any other the
     * harmonic; empty while no probe gives its frequencies.
     */
    public static String formatFrequency(String probe, int index) {
        return getFrequencyText(ProbeControl.getFrequency(), index != 0);
    }

    public static String formatFrequency(float mhz) {
        return String.format(Locale.US, "%.1f", mhz);
    }

    /**
     * The gate's point on the beam that leaves the top point steered by angle degrees: at the
     * gate's depth, shifted sideways by the depth below the top times tan(angle).
     */
    public static PointF computeDepthPoint(PointF gate, float angle, PointF top) {
        double shift = (gate.y - top.y) * Math.tan(Math.toRadians(angle));
        return new PointF((float) (top.x + shift), gate.y);
    }
}
