package adapter;

import org.dcm4che3.data.Attributes;

/** One worklist match in the worklist list, and whether it is selected. */
public class WorkListItem {
    public Attributes attributes;
    public boolean selected;
}
