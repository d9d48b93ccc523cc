/*
 * Declares small accessor interfaces, each grouping the getters, and sometimes setters, for one
 * concern: counts and limits, a start-end-step triple, per-index signal values, supported
 * channels, metrics, flags, a title, names, visibility, connection state, a mode and per-index
 * support queries. Nothing here holds state or logic; implementing classes supply both.
 */
package wifi.probe;

public class Accessors {
    public interface CountHolder {
        int getCount();

        void setCount(int count);
    }

    public interface TripleCounter {
        int getStart();

        int getEnd();

        int getStep();
    }

    public interface LimitHolder {
        int getLimit();

        void setLimit(int limit);
    }

    /**
     * The indexed getters state no valid index range, so what an index outside getSize or
     * getCapacity does is up to each implementation.
     */
    public interface SignalStats {
        int getSize();

        float getValueAt(int index);

        int getCapacity();

        int getOffset();

        int getRawAt(int index);

        float getScaleAt(int index);

        float getWeightAt(int index);
    }

    public interface ChannelList {
        int[] getSupportedChannels();
    }

    public interface Metrics {
        int getMin();

        float getRatio();

        int getMax();

        float getGain();
    }

    public interface FlagSetting {
        boolean isEnabled();

        void setEnabled(boolean enabled);
    }

    public interface ActiveStatus {
        boolean isActive2();
    }

    public interface TitleHolder {
        String getTitle();

        void setTitle(String title);
    }

    public interface StringList {
        String[] getNames();

        String getDescription();
    }

    public interface VisibilitySetting {
        boolean isVisible();

        void setVisible(boolean visible);
    }

    public interface ConnectionInfo {
        boolean isConnected();

        String describe(boolean flag);
    }

    public interface ModeSelector {
        int getMode();

        void setMode(int mode);
    }

    /**
     * Like SignalStats, the indexed methods take indexes without a stated range.
     */
    public interface SupportQuery {
        boolean isSupported(int index);

        int getCountValue();

        String getNameAt(int index);

        int getLevelValue();

        int getTotal();
    }
}
