package model;

import java.util.HashMap;

/**
 * A frame for the combined colour + PW views: it stands in for the frame it was built from and
 * also holds the latest colour frame and power frame shown alongside it.
 */
public class CompositeScan extends Frame {
    /**
     * The frame this scan was built from when that frame carries "pw_data", otherwise null.
     */
    public Frame pwFrame;

    /**
     * The latest B + colour frame; cleared once a viewer has taken it.
     */
    public Frame colorFrame;

    public Frame powerFrame;

    /**
     * Copies the frame's times and payload, so later changes here leave the frame's own map
     * untouched.
     */
    public CompositeScan(Frame frame) {
        date = frame.date;
        data = new HashMap<>(frame.data);
        if (frame.data.containsKey("pw_data")) {
            pwFrame = frame;
        }
    }

    public Frame getPwFrame() {
        return pwFrame;
    }

    public Frame getColorFrame() {
        return colorFrame;
    }

    public void clearColorFrame() {
        colorFrame = null;
    }

    public void setBModeFrame(Frame frame) {
        colorFrame = frame;
    }

    public void setPowerFrame(Frame frame) {
        powerFrame = frame;
    }

    /**
     * Stores the PW data (gate position included) as this scan's own "pw_data" entry.
     */
    public void setPwData(PwData pwData) {
        data.put("pw_data", pwData);
    }
}
