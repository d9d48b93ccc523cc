/*
 * Declares two callback shapes: one exposing per-channel value, limit and offset arrays with a
 * count, one reading a configured channel and taking a value.
 */
package wifi.probe;

public class ChannelTypes {

    public interface ChannelInfo {
        int[] getValues();
        int[] getLimits();
        int getCount();
        int[] getOffsets();
    }

    public interface RangeControl {
        int getConfiguredChannel();
        void setValue(int val);
    }
}
