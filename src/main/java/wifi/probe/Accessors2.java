/*
 * Collects nested interfaces that declare only accessors: int or float getters, int setters, and a
 * few index-taking lookups such as rowAt, ratioOf, valueAt, bandOf and offsetOf, plus Buffer2.fill
 * with four int arguments. None of them holds state or code, so all behaviour belongs to whatever
 * implements them. The enclosing class serves only as a namespace for these types.
 */
package wifi.probe;

public class Accessors2 {


    /**
     * Index and Pointer both declare int getIndex(), so a class implementing both supplies one
     * getIndex for the two of them. Their setters have different names (setIndexValue and
     * setIndex), so they never clash.
     */
    public interface Index {
        int getIndex();

        void setIndexValue(int val);
    }

    public interface Counter {
        void setCount(int val);

        int getCount();
    }

    public interface Pointer {
        int getIndex();

        void setIndex(int val);
    }

    public interface Range {
        int getMin();

        int getMax();

        int getMid();
    }

    public interface Flag {
        void setFlag(int val);

        int getFlag();
    }

    public interface Switch2 {
        void setState(int val);

        int getState();
    }

    public interface Toggle {
        void setEnabled(int val);

        int getEnabled();
    }

    public interface Dimensions {
        int getWidth();

        int getHeight();

        int getDepth();
    }

    /**
     * Sizes has the same three getters as Dimensions, yet the two are unrelated types: an object
     * typed as one cannot be passed where the other is required unless its class implements both.
     */
    public interface Sizes {
        int getWidth();

        int getHeight();

        int getDepth();
    }

    public interface Grid {
        int getRows();

        int getCols();

        int getDepth();

        float[] rowAt(int idx);
    }

    /**
     * Matrix2 differs from Grid only in naming the column getter getColumns instead of getCols.
     */
    public interface Matrix2 {
        int getRows();

        int getColumns();

        int getDepth();

        float[] rowAt(int idx);
    }

    public interface Settings2 {
        int getFrameSize();

        int getHopSize();

        int getWindowSize();

        int getPadding();

        int getRowStride();

        int getColStride();

        int getThreshold();

        int getTimeout();

        float ratioOf(int idx);

        int getBandCount();

        int getChannels();

        int getBitDepth();

        int getQueueSize();

        int getSeekStep();

        int getTicks();

        int getVersion();
    }

    public interface Buffer2 {
        int getCapacity();

        int getOffset();

        void setOffset(int val);

        int getLength();

        void fill(int base, int size, int step, int mode);

        int getStride();

        int getAlign();
    }

    public interface Ratio {
        float getRatio();
    }

    public interface Stats {
        int getMin();

        int getMax();

        int getAverage();
    }

    public interface Table {
        int getCount();

        int lookup(int depth);

        float valueAt(int index);

        float scaleAt(int index);

        int getRows();

        int getColumns();
    }

    /**
     * Table declares these four methods with the same signatures but does not extend Lookup. A
     * Table implementation therefore counts as a Lookup only if its class also declares Lookup.
     */
    public interface Lookup {
        int getCount();

        int lookup(int idx);

        int getRows();

        int getColumns();
    }

    public interface Cursor {
        int getPosition();

        void setPosition(int val);
    }

    public interface Metrics {
        int getFrameCount();

        int getBlockCount();

        int getSampleRate();

        int getChannelCount();

        int getUnitCount();

        int getTotalCount();

        float gainOf(int idx);

        float levelOf(int idx);

        int getRate();

        float getPeak();

        float getAverage();

        float getFloor();

        int getMinCount();

        int getMaxCount();

        int bandOf(int idx);

    }

    public interface Slot {
        int getIndex();

        void setIndex(int val);
    }

    public interface Reading {
        int getValue5();

        void setValue(int val);
    }

    public interface Scalar {
        int getSampleCount();

        float getRatio();
    }

    public interface Control {
        int getGain();

        void setGain(int val);

        int getMode();

        void setMode(int val);

        int getLimit();

        void setLimit(int val);
    }

    public interface Window2 {
        int getStart();

        int getEnd();

        int offsetOf(int idx);

        int getSize();
    }
}
