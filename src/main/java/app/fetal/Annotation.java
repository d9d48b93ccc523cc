/*
 * Base for drawable annotations: every method has a do-nothing default (no type, no hit, always
 * complete) that subclasses override.
 */
package app.fetal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import java.io.Serializable;

public class Annotation implements Serializable {

    public final static int TYPE_NONE = 0;
    public final static int TYPE_LINE = 1;
    public final static int TYPE_TEXT = 2;

    /**
     * Static, so one context is shared by all instances and is not part of the serialized state.
     */
    public static Context context;

    public static void setContext(Context context) {
        Annotation.context = context;
    }

    public void reset(){}

    public int getType() {
        return TYPE_NONE;
    }

    public void draw(Canvas canvas){}

    // return selected
    public Annotation hitTest(PointF pos){
        return null;
    }

    public boolean isComplete() {
        return true;
    }

}
