package app.ultrasound;

/**
 * WhpProbeConfig's base, which no file held: a BaseCamera (its subclass fills gainCurve and
 * focusConfig) with the two constructors the subclass calls.
 */
public class BaseConfigProbe extends BaseCamera {
    public BaseConfigProbe() {
    }

    public BaseConfigProbe(String name) {
        super(name);
    }
}
