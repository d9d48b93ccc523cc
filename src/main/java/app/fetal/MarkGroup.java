package app.fetal;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * The marks and text annotations on one image. Layouts also go into layoutHelper, which places
 * their labels. A pending flag says the group holds a mark of that kind: the viewers remove it
 * before adding another, so one of each kind stays.
 */
public class MarkGroup {
    public ArrayList<Annotation> items = new ArrayList<Annotation>();
    public LayoutHelper layoutHelper = new LayoutHelper();

    public boolean pendingMulti;
    public boolean pendingArrow;
    public boolean pendingTamean;
    public boolean pendingValley;
    public boolean pendingSlope;
    public boolean pointPending;

    public void add(Annotation annotation) {
        items.add(annotation);
        if (annotation instanceof Layout2) {
            Layout2 mark = (Layout2) annotation;
            layoutHelper.add(mark);
            pendingMulti |= mark.isMultiPoint();
            pendingArrow |= mark.isArrowMark();
            pendingTamean |= mark.isTameanMark();
            pendingValley |= mark.isValleyMark();
            pendingSlope |= mark.isSlopeMark();
            pointPending |= mark.isPointMeasure();
        }
    }

    public void remove(Annotation annotation) {
        items.remove(annotation);
        if (annotation instanceof Layout2) {
            layoutHelper.remove((Layout2) annotation);
            pendingMulti &= lastMultiMark() != null;
            pendingArrow &= lastArrowMark() != null;
            pendingTamean &= lastTameanMark() != null;
            pendingValley &= getValleyMark() != null;
            pendingSlope &= getSlopeMark() != null;
            pointPending &= getLastPoint() != null;
        }
    }

    public void removeAll() {
        items.clear();
        layoutHelper.marks.clear();
        layoutHelper.activeItem = null;
        pendingMulti = false;
        pendingArrow = false;
        pendingTamean = false;
        pendingValley = false;
        pendingSlope = false;
        pointPending = false;
    }

    /**
     * Clears the selection of every item.
     */
    public void clearAll() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).reset();
        }
        layoutHelper.activeItem = null;
    }

    /**
     * Drops the items still being placed and clears the selection.
     */
    public void clearPending() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!items.get(i).isComplete())
                remove(items.get(i));
        }
        clearAll();
    }

    /**
     * The item whose point under pos is nearest it (on a tie the newest), else the newest whose
     * label pos hits; the others are reset, and a hit mark becomes the active item. A miss, or a
     * hit on a text alone, leaves no active item, as a mark that pos misses is reset too.
     */
    public Annotation findAt(PointF pos) {
        Annotation found = null;
        float nearest = Float.MAX_VALUE;
        for (int i = items.size() - 1; i >= 0; i--) {
            Annotation hit = items.get(i).hitTest(pos);
            if (hit == null)
                continue;
            Layout2.MarkPoint point = hit instanceof Layout2 ? ((Layout2) hit).getAnchor() : null;
            float distance = point != null ? (point.x - pos.x) * (point.x - pos.x) + (point.y - pos.y) * (point.y - pos.y) : Float.MAX_VALUE;
            if (found == null || distance < nearest) {
                if (found != null)
                    found.reset();
                found = hit;
                nearest = distance;
            } else {
                hit.reset();
            }
        }
        layoutHelper.activeItem = found instanceof Layout2 ? (Layout2) found : null;
        return found;
    }

    public int countOfType(int type) {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == type)
                count++;
        }
        return count;
    }

    public Layout2 lastMultiMark() {
        return last(Layout2::isMultiPoint);
    }

    public Layout2 lastArrowMark() {
        return last(Layout2::isArrowMark);
    }

    public Layout2 lastTameanMark() {
        return last(Layout2::isTameanMark);
    }

    public Layout2 getValleyMark() {
        return last(Layout2::isValleyMark);
    }

    public Layout2 getSlopeMark() {
        return last(Layout2::isSlopeMark);
    }

    public Layout2 getLastPoint() {
        return last(Layout2::isPointMeasure);
    }

    public Layout2 last(Predicate<Layout2> kind) {
        for (int i = layoutHelper.marks.size() - 1; i >= 0; i--) {
            if (kind.test(layoutHelper.marks.get(i)))
                return layoutHelper.marks.get(i);
        }
        return null;
    }
}
