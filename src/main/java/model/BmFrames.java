package model;

import java.util.HashMap;

/**
 * BM (B + M-mode) frames carry the selected M-line index in their payload under LINE_KEY, the
 * same "bm_line" name as the BM_LINE setting it comes from.
 */
public class BmFrames {
    public static final String LINE_KEY = "bm_line";

    /**
     * Puts the M-line index into the frame's payload and returns the same frame.
     */
    public static Frame withLine(Frame frame, int line) {
        if (frame.data == null) {
            frame.data = new HashMap<>();
        }
        frame.data.put(LINE_KEY, line);
        return frame;
    }
}
