package geometry;

import java.util.List;

/**
 * STAND-IN (with the magnetic needle library, see Needle): one reading of the probe's magnetic
 * sensors, three field components (x, y, z) for each sensor along the probe face.
 */
public class SensorData {
    public final double[][] fields;

    public SensorData(double[][] fields) {
        this.fields = fields;
    }

    /** Values in groups of three, one group a sensor. */
    public static SensorData fromList(List<Double> values) {
        double[][] fields = new double[values.size() / 3][3];
        for (int i = 0; i < fields.length * 3; i++) {
            fields[i / 3][i % 3] = values.get(i);
        }
        return new SensorData(fields);
    }
}
