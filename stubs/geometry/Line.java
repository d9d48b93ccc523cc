package geometry;

import android.graphics.PointF;

/** STAND-IN (with the magnetic needle library, see Needle): a line through two screen points. */
public class Line {
    public final PointF start;
    public final PointF end;

    public Line(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    /** The x where the line meets the height y; NaN for a horizontal line. */
    public float xAtY(float y) {
        if (end.y == start.y) {
            return Float.NaN;
        }
        return start.x + (y - start.y) * (end.x - start.x) / (end.y - start.y);
    }
}
