package recorder;

import java.util.ArrayList;
import java.util.List;

import com.mimero.pvus_android.MainActivity;

import model.Frame;

/**
 * The frames shown while a cine is being recorded, in order: the newest IMAGE_COUNT_MAX, as the
 * main screen's frame buffer keeps them.
 */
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
            if (frames.size() > MainActivity.defaultLevel) {
                frames.remove(0);
            }
        }
    }
}
