package wifi.probe;

import java.util.Map;

/**
 * A preset's frame pipeline: turns one raw probe buffer, with the frame parameters the receive
 * side decoded, into a frame for the session's listener.
 */
public class FrameProcessor {
    /**
     * A preset without a pipeline of its own (ModemSettings) draws nothing.
     */
    public void process(byte[] data, Map<String, Object> params, BaseDevice state) {
    }
}
