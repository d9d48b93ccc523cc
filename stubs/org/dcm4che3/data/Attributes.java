package org.dcm4che3.data;

import java.util.TreeMap;

/**
 * Stand-in for Attributes of the dcm4che data module (org.dcm4che3.data), which no registry here
 * serves: a DICOM data set as the project uses it. Values are kept as text by tag, in tag order;
 * a sequence is a list of nested data sets. Only the members the project calls.
 */
public class Attributes {
    private final TreeMap<Integer, Object> values = new TreeMap<>(Integer::compareUnsigned);

    /** The value under tag, null when the data set has none or holds a sequence there. */
    public String getString(int tag) {
        Object value = values.get(tag);
        return value instanceof String ? (String) value : null;
    }

    /** The sequence under tag, null when there is none. */
    public Sequence getSequence(int tag) {
        Object value = values.get(tag);
        return value instanceof Sequence ? (Sequence) value : null;
    }

    public void setString(int tag, String value) {
        values.put(tag, value);
    }

    /** Puts an empty sequence under tag and returns it. */
    public Sequence newSequence(int tag) {
        Sequence sequence = new Sequence();
        values.put(tag, sequence);
        return sequence;
    }

    /** The tags that hold a value, in ascending (unsigned) order. */
    public int[] tags() {
        int[] tags = new int[values.size()];
        int i = 0;
        for (int tag : values.keySet()) {
            tags[i++] = tag;
        }
        return tags;
    }
}
