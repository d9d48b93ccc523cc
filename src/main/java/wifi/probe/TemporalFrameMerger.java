/*
 * Keeps a sliding window of the last three frames, each tagged with a steering value, and merges
 * one positive, one zero and one negative frame into a single output. Each instance uses one of
 * two combiners, a ScaleMap or a ScanConverter, chosen by the constructor that built it, and the
 * other stays null. Both push methods share the window and return null until it holds three frames
 * with one of each sign. The adaptive push can also apply a steering mask or use the zero frame
 * alone.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

// 缓存最近三帧，按转向角正、零、负合成一帧
public class TemporalFrameMerger
{
    /**
     * Ordered from oldest to newest. Both push methods trim it to three entries.
     */
    public List<Sample> window = new ArrayList<>();
    public ScaleMap triFilter = null;
    public ScanConverter fusion = null;

    /**
     * Leaves fusion null, so pushFrame blends with triFilter and pushFrameAdaptive hands off to
     * pushFrame. maxAngle is in degrees, so 90 passes about 1.5708 radians.
     */
    public TemporalFrameMerger(int window,int width, float maxRange, float minRange, float maxAngle, float adf0, float powLevel)
    {
        // 角度转弧度
        triFilter = new ScaleMap(window, width, maxRange, minRange, (float)(maxAngle / 180 * Math.PI), adf0, powLevel);
    }

    /**
     * Sets fusion, which both push methods then prefer over triFilter. maxAngle is converted from
     * degrees as in the other constructor.
     */
    public TemporalFrameMerger(int window,int sdim, float maxRange, float minRange, float maxAngle, float maxFreq, float dpi, float minFreq, boolean adf0)
    {
        fusion = new ScanConverter(window, sdim, maxRange, minRange, (float)(maxAngle / 180 * Math.PI), maxFreq, dpi, minFreq);
    }

    /**
     * Calls fusion directly, so it needs an instance built by the second constructor.
     */
    public byte[] filterFrame(byte[] d0, float gAngle)
    {
        return fusion.rotate(d0, gAngle);
    }

    /**
     * Only the sign of widthStep is used when merging: above zero is forward, below zero is
     * backward and zero is the center frame.
     */
    public byte[] pushFrame(byte[] s_data, float widthStep)
    {
        // 帧间插值
        Sample middle = new Sample();
        middle.frame = s_data;
        middle.weight = widthStep;
        ((List<Sample>)window).add(middle);
        // Removing index 0 drops the oldest sample. With fewer than three held, nothing is merged
        // yet.
        if (window.size() > 3) ((List<Sample>)window).remove(0);
        else if (window.size() < 3) return null;

        byte[] backward = null, forward = null, half = null;

        // A later sample overwrites an earlier one of the same sign. Two positive frames in the
        // window therefore leave one sign empty, and the method returns null.
        for (Sample u : window) {
            float angle = u.weight;
            s_data = u.frame;

            if (angle > 0) {
                forward = s_data;
            } else if (angle < 0) {
                backward = s_data;
            } else {
                half = s_data;
            }
        }

        if (forward == null || half == null || backward == null)
            return null;

        byte[] frame;

        if (fusion != null) frame = fusion.interpolate(forward, half, backward);
        else frame = triFilter.blend(forward, half, backward);

        // 返回副本
        byte[] result = new byte[frame.length];
        System.arraycopy(frame, 0, result, 0, result.length);
        return result;
    }

    public byte[] pushFrameAdaptive(byte[] s_data, float widthStep, boolean sideX, boolean X, float gAngle, float str)
    {
        if (fusion == null)
            return pushFrame(s_data, widthStep);
        // 帧间插值
        Sample middle = new Sample();
        middle.frame = s_data;
        middle.weight = widthStep;
        ((List<Sample>)window).add(middle);
        if (window.size() > 3) ((List<Sample>)window).remove(0);
        else if (window.size() < 3) return null;

        byte[] backward = null, forward = null, half = null;

        for (Sample u : window) {
            float angle = u.weight;
            s_data = u.frame;

            if (angle > 0) {
                forward = s_data;
            } else if (angle < 0) {
                backward = s_data;
            } else {
                half = s_data;      // 中心扇形 (0度)
            }
        }
        // With X set and sideX clear, only the zero frame is masked and returned, so the side
        // frames need not be present.
        if (!sideX && X && half != null)
        {
            // 只使用中心扇形
            fusion.setSteering(gAngle, (int)str);
            return fusion.applyMask(half);
        }

        if (forward == null || half == null || backward == null)
            return null;

        // 三扇形插值
        byte[] frame = fusion.interpolate(forward, half, backward);

        if (X)// 转向
        {
            fusion.setSteering(gAngle, (int)str);
            frame = fusion.applyMask(frame);
        }

        // Unlike pushFrame, this returns the merged array itself and does not copy it.
        return frame;
    }

    public static class Sample {
        public byte[] frame;
        public float weight;
    }
}
