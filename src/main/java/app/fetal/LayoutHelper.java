package app.fetal;

import java.util.ArrayList;

/**
 * The result column of a mark group: each mark's label takes one row, the first at the default
 * rectangle and the next ones below it, and each mark gets the first icon no other mark uses.
 */
public class LayoutHelper {

    /**
     * First row of the column; the viewer sets it to its corner of the image.
     */
    public static Layout2.MarkRect defaultRect = new Layout2.MarkRect(0, 20, 240, 120);

    public ArrayList<Layout2> marks = new ArrayList<Layout2>();
    /** The mark the last hit picked, null when none is. */
    public Layout2 activeItem;

    /**
     * A row holds up to four lines of text, so the label metrics follow its height.
     */
    public static void setDefaultRect(Layout2.MarkRect rect) {
        defaultRect = rect;
        Layout2.lineHeight = rect.height / 4;
        Layout2.textSize = Layout2.lineHeight * 0.8f;
        Layout2.markSize = Layout2.lineHeight * 2;
    }

    public void add(Layout2 mark) {
        // Four icons for at most four marks; a fifth mark shares icon 0.
        int id = 0;
        while (id < 4 && usesId(id))
            id++;
        mark.markId = id < 4 ? id : 0;
        marks.add(mark);
        layout();
    }

    public void remove(Layout2 mark) {
        marks.remove(mark);
        if (activeItem == mark)
            activeItem = null;
        layout();
    }

    /**
     * Puts every label in the row of its place in the list, as tall as its lines.
     */
    public void layout() {
        for (int i = 0; i < marks.size(); i++) {
            Layout2 mark = marks.get(i);
            mark.slot = i;
            mark.bounds = new Layout2.MarkRect(defaultRect.left, defaultRect.top + i * defaultRect.height,
                    defaultRect.width, Layout2.lineHeight * (mark.getLineCount() + 0.25f));
        }
    }

    public boolean usesId(int id) {
        for (int i = 0; i < marks.size(); i++) {
            if (marks.get(i).markId == id)
                return true;
        }
        return false;
    }
}
