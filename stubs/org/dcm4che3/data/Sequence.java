package org.dcm4che3.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Sequence of the dcm4che data module (org.dcm4che3.data), which no registry here
 * serves: the items (nested data sets) of a sequence element. Only the members the project calls.
 */
public class Sequence {
    private final List<Attributes> items = new ArrayList<>();

    public Attributes get(int index) {
        return items.get(index);
    }

    public void add(Attributes item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }
}
