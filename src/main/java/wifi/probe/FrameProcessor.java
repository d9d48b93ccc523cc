package wifi.probe;

import java.util.Map;

/**
 * A preset's frame pipeline: turns one raw probe buffer, with the frame parameters the receive
 * side decoded, into a frame for the session's listener.
 */
public abstract class FrameProcessor {
    public abstract void process(byte[] data, Map<String, Object> params, BaseDevice state);
}
