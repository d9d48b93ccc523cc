package wifi.probe;

/**
 * Builds the 256-entry gray map of a preset's GRAY_MAP node. The curve number sets the gamma,
 * 0.5 + 0.1 * curve: 5 gives the straight map, lower numbers lift the dark grays.
 */
public class TableBuilder {
    public int curve;

    public TableBuilder(int curve) {
        this.curve = curve;
    }

    public int[] build() {
        double gamma = 0.5 + 0.1 * curve;
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = (int) Math.round(255.0 * Math.pow(i / 255.0, gamma));
        }
        return table;
    }
}
