package recorder;

import java.util.ArrayList;
import java.util.List;

import model.Frame;

/** The frames shown while a cine is being recorded, in order. */
public class ScanRecorder {
    public static final ScanRecorder instance = new ScanRecorder();
    public final List<Frame> frames = new ArrayList<>();
    public boolean recording;

    public static ScanRecorder getInstance() {
        return instance;
    }

    /** Starting a recording drops the last one's frames. */
    public synchronized void setRecording(boolean on) {
        if (on && !recording) {
            frames.clear();
        }
        recording = on;
    }

    public synchronized void record(Frame frame) {
        if (recording) {
            frames.add(frame);
        }
    }
}
