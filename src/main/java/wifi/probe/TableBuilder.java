package wifi.probe;

/**
 * Builds a 256-entry gray map (a preset's GRAY_MAP node, a profile's curve table). The curve
 * number sets the gamma, 0.5 + 0.1 * curve: 5 gives the straight map, lower numbers lift the dark
 * grays; a float gives the gamma itself. The four-number form is a contrast line around a pivot
 * gray: top * clamp(pivot + slope * (x - pivot) + offset), with x and the result from 0 to 1.
 */
public class TableBuilder {
    public double gamma;
    public boolean contrast;
    public double offset;
    public double top;
    public double pivot;
    public double slope;

    public TableBuilder(int curve) {
        this.gamma = 0.5 + 0.1 * curve;
    }

    public TableBuilder(float gamma) {
        this.gamma = gamma;
    }

    public TableBuilder(double offset, double top, double pivot, double slope) {
        this.contrast = true;
        this.offset = offset;
        this.top = top;
        this.pivot = pivot;
        this.slope = slope;
    }

    public int[] build() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            double y = contrast ? top * Math.max(0, Math.min(1, pivot + slope * (x - pivot) + offset)) : Math.pow(x, gamma);
            table[i] = (int) Math.round(255.0 * y);
        }
        return table;
    }
}
