package model;

import app.fetal.MarkGroup;

/**
 * One entry of the frame list the viewers draw from: the frame, the measurement marks placed on
 * it, and the PW trace data derived from it.
 */
public class FrameEvent {
    public Frame frame;

    public MarkGroup markGroup;

    public byte[] spectrum;

    /** A frame with no marks on it yet. */
    public FrameEvent(Frame frame) {
        this(frame, new MarkGroup());
    }

    public FrameEvent(Frame frame, MarkGroup markGroup) {
        this.frame = frame;
        this.markGroup = markGroup;
    }

    /**
     * True when both events show the same imaging mode, that is when their frames carry the same
     * set of b, colour, power and PW entries. The same event or frame always counts as the same.
     */
    public boolean isSameAs(FrameEvent other) {
        if (other == null) {
            return false;
        }
        if (other == this || other.frame == frame) {
            return true;
        }
        if (frame == null || other.frame == null) {
            return false;
        }
        String[] keys = {"b_data", "color_data", "power_data", "pw_data"};
        for (String key : keys) {
            if (frame.data.containsKey(key) != other.frame.data.containsKey(key)) {
                return false;
            }
        }
        return true;
    }
}
