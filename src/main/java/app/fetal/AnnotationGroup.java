/*
 * Composite annotation that forwards reset, draw, hit testing and completeness to a list of child
 * text annotations, so a group can be handled wherever a single annotation is. Its inherited
 * bounds and text are not used by these overridden methods.
 */
package app.fetal;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;

public class AnnotationGroup extends TextAnnotation {

    /**
     * Created lazily by addAnnotation; every method treats null as an empty group.
     */
    public ArrayList<TextAnnotation> children;

    @Override
    public void reset() {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).reset();
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).draw(canvas);
            }
        }
    }

    @Override
    public Annotation hitTest(PointF pos) {
        if (children != null) {
            // Children are tested in list order and the first hit wins, so earlier children take
            // priority where they overlap.
            for (int i = 0; i < children.size(); i++) {
                Annotation child = children.get(i).hitTest(pos);
                if (child != null)
                    return child;
            }
        }
        return null;
    }

    @Override
    public boolean isComplete() {
        // A null or empty group counts as complete.
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                if (!children.get(i).isComplete())
                    return false;
            }
        }
        return true;
    }

    public void addAnnotation(TextAnnotation annotation) {
        if (children == null)
            children = new ArrayList<TextAnnotation>();
        if (annotation != null)
            children.add(annotation);
    }

    public int getSize() {
        return children != null ? children.size() : 0;
    }

    public void clear() {
        if (children != null)
            children.clear();
    }

    public void removeAnnotation(TextAnnotation annotation) {
        if (annotation == null || children == null)
            return;
        // Removes by identity, and only the first matching entry.
        for (int i = 0; i < children.size(); i++) {
            TextAnnotation annotation1 = children.get(i);
            if (annotation1 == annotation) {
                children.remove(i);
                return;
            }
        }
    }

}
