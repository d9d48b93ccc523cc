package geometry;

/** STAND-IN (with the magnetic needle library, see Needle): a point in the probe's frame, in mm. */
public class Point3 {
    public final double x;
    public final double y;
    public final double z;

    public Point3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
