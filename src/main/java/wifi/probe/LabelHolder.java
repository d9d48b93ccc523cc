/*
 * Supplies an empty label; Factory creates holders from an int and a boolean.
 */
package wifi.probe;

public class LabelHolder {

    public interface Factory {
        LabelHolder create(int i, boolean b);
    }

    public String getLabel() {
        return "";
    }
}
