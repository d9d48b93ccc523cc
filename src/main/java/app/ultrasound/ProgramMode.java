package app.ultrasound;

/**
 * One imaging screen of a several-screen probe (ShootingModeScreen's three), which no file held: a
 * BaseCamera that also keeps three line positions, each stored under its own preference key
 * (code + "_FIRST", "_SECOND", "_THIRD", as Profile keys gain and zoom).
 */
public class ProgramMode extends BaseCamera {
    public int firstValue;
    public int secondValue;
    public int thirdValue;

    public ProgramMode() {
    }

    public ProgramMode(String model) {
        super(model);
    }

    public String getFirstKey() {
        return code + "_FIRST";
    }

    public String getSecondKey() {
        return code + "_SECOND";
    }

    public String getThirdKey() {
        return code + "_THIRD";
    }
}
