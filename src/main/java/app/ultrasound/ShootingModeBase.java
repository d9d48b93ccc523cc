package app.ultrasound;

/**
 * The base of a profile with several screens (ShootingModeScreen), which no file held: a
 * ProgramMode that holds the current screen and remembers the selectMode arguments that chose
 * it, so copy() can choose it again.
 */
public class ShootingModeBase extends ProgramMode {
    public ProgramMode current;
    public int selectedType;
    public boolean selectedOn;

    public ShootingModeBase() {
    }

    public ShootingModeBase(String model) {
        super(model);
    }

    @Override
    public void selectMode(int type, boolean on) {
        selectedType = type;
        selectedOn = on;
    }
}
