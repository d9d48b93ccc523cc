package app.ultrasound;

/**
 * The line range a profile shows in its Doppler and M views: width lines around center, with the
 * smoothing, invert and filter choices (ShootingModeScreen.createProbeMode).
 */
public class ProbeMode {
    public int width;
    public int center;
    public boolean smoothing;
    public boolean invert;
    public boolean filterEnabled;
}
