package model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One decoded probe frame: when it was taken, which probe and settings produced it, and its
 * payload map. The payload is keyed by content: "b_data" (BData), "color_data" (ColorData),
 * "power_data" (PowerData), "pw_data" (PwData), "miscs" (Map), plus "sensor", "trans_index" and
 * BmFrames.LINE_KEY where a producer adds them.
 */
public class Frame {
    /**
     * Starts empty, so producers can put entries without assigning a map first.
     */
    public Map<String, Object> data = new HashMap<>();

    public Date date;

    public String probeName;
    public String probeVersion;
    public String probeModel;
    public String probeSetName;
    public String settingsName;
    public String settingsId;

    public String header;
    public String footer;
    public String details;
    public String meta;

    public String sessionId;
    public String streamId;
    public String entryName;
    public String label;

    public String code;
    public String displayName;
}
