/*
 * A profile whose sessions get a Connection with a ProtocolHandler instead of a frame buffer, and
 * which reports support for autofocus and zoom. The named constructor fills the gain curve with
 * 128 lines, 512 samples, four gain steps and a curve table.
 */
package app.ultrasound;

import wifi.probe.TableBuilder;

public class WmpCamera extends BaseCamera {
    /**
     * Skips buildDisplayName and the gain curve setup, so the gain curve keeps whatever Profile
     * gives it.
     */
    public WmpCamera() {
    }

    @Override
    public boolean supportsAutoFocus() {
        return true;
    }

    @Override
    public boolean supportsZoom() {
        return true;
    }

    @Override
    public ImageMode createImageMode() {
        // Unlike BaseCamera, no frameBuffer is set here. The depth is curveSize / 2, which is 64
        // after the named constructor.
        ImageMode device = new ImageMode();
        device.profile = this;
        Connection connection = new Connection(device);
        connection.setHandler(new ProtocolHandler());
        connection.setHost("203.0.113.1");
        device.setConnection(connection);
        device.setDepth(this.gainCurve.curveSize / 2);
        return device;
    }

    public WmpCamera(String name) {
        super(name);
        buildDisplayName("WMP");
        GainCurve gain = this.gainCurve;
        gain.scale = 16.0f;
        gain.angle = 1.3962634f;
        // Not linear: enabled is false and frequency (width) is 0 for this profile.
        gain.enabled = false;
        gain.frequency = 0.0f;
        gain.curveSize = 128;
        gain.sampleCount = 512;
        int[] thresholds = gain.gainTableA;
        // gainTableA rises to 512, which equals sampleCount. gainTableB rises alongside it, from 100
        // to 180.
        thresholds[0] = 280;
        thresholds[1] = 392;
        thresholds[2] = 450;
        thresholds[3] = 512;
        int[] levels = gain.gainTableB;
        levels[0] = 100;
        levels[1] = 140;
        levels[2] = 160;
        levels[3] = 180;
        gain.curveTable = new TableBuilder(-0.026d, 1.0d, 0.27450980392156865d, 1.05d).build();
        GainCurve gain2 = this.gainCurve;
        gain2.numerator = 2222222.0f;
        int[] steps = gain2.divisors;
        // All four divisors are 1, so every level uses the same divisor.
        steps[0] = 1;
        steps[1] = 1;
        steps[2] = 1;
        steps[3] = 1;
    }
}
