/*
 * Default data sink that stores a descriptor, a channel and a listener, and answers every other
 * call with a fixed value: updates are ignored, byte and node lookups give null, the label is
 * empty and the device is never ready.
 */
package wifi.probe;

import java.util.List;
import java.util.Map;

public class BaseDevice implements Transport.DataSink {
    /**
     * Shared instance built from an empty anonymous subclass, so its state starts null.
     */
    public static final BaseDevice EMPTY = new BaseDevice() {
    };
    public Descriptor state;
    public int channel;
    public Listener listener;

    @Override
    public void onUpdate(Map<String, Object> data) {
    }

    @Override
    public byte[] loadBytes(String key) {
        return null;
    }

    public ConfigNode lookupNode(String key) {
        return null;
    }

    public ConfigNode lookupNodeAt(String key, int index) {
        return null;
    }

    /**
     * Returns 0 here even after setChannel has stored another value.
     */
    public int getChannel() {
        return 0;
    }

    public Descriptor getState() {
        return this.state;
    }

    public boolean isReady() {
        return false;
    }

    public void setChannel(int index) {
        this.channel = index;
    }

    public void setListener(Listener notify) {
        this.listener = notify;
    }

    public void setState(Descriptor state) {
        this.state = state;
    }

    public String getLabel() {
        return "";
    }

    public interface Listener {
        void onEnabled(boolean available);

        void onItems(List<String> items);

        void onData(Map<String, Object> data);
    }
}
