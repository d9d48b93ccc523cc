/*
 * Stores rate entries by integer mode index, each Entry holding width, rate, size and offset.
 * Callers fill the map through a constructor or the put methods, which replace any entry already
 * at that index, then read entries back through the public map.
 */
package wifi.probe;

import java.util.HashMap;
import java.util.Map;

public class RateTable {
    /**
     * Keyed by mode index; a put on an existing key replaces that Entry.
     */
    public Map<Integer, Entry> entries;

    public RateTable() {
        this.entries = new HashMap<Integer, Entry>();
    }

    /**
     * Entry takes width, rate, size in that order, so rate0 lands in width. Example: (512, 160,
     * 32) gives width 512 and rate 160 at indices 0 to 4, with size 0 at indices 0 and 1 and size
     * 32 at indices 2 to 4.
     */
    public RateTable(int rate0, int rate1, int rate2) {
        this.entries = new HashMap<Integer, Entry>();
        this.entries.put(0, new Entry(rate0,rate1,0));
        this.entries.put(1, new Entry(rate0,rate1,0));
        this.entries.put(2, new Entry(rate0,rate1,rate2));
        this.entries.put(3, new Entry(rate0,rate1,rate2));
        this.entries.put(4, new Entry(rate0,rate1,rate2));
    }

    /**
     * Stores the same kind of Entry as putEntry.
     */
    public void putEntryCopy(int modeIndex, int width, int rate, int size) {
        this.entries.put(modeIndex, new Entry(width, rate, size));
    }

    public void putRateSize(int modeIndex, int rate, int size) {
        this.entries.put(modeIndex, new Entry(rate, size));
    }

    public void putRateOnly(int modeIndex, int rate) {
        this.entries.put(modeIndex, new Entry(rate));
    }

    public void putEntry(int modeIndex, int width, int rate, int size) {
        this.entries.put(modeIndex, new Entry(width, rate, size));
    }

    /**
     * No constructor sets offset, so it stays 0 until setOffset is called.
     */
    public static class Entry {
        public int rate;
        public int offset;
        public int width;
        public int size;

        public Entry(int width, int rate, int size) {
            this.width = width;
            this.rate = rate;
            this.size = size;
        }

        /**
         * Width defaults to 512 and size to 0.
         */
        public Entry(int rate) {
            this.width =  512;
            this.rate = rate;
            this.size = 0;
        }

        public Entry(int rate, int size) {
            this.width =  512;
            this.rate = rate;
            this.size = size;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getRate() {
            return this.rate;
        }

        public int getOffset() {
            return this.offset;
        }

        public int getWidth() {
            return this.width;
        }

        public int getSize() {
            return this.size;
        }
    }
}
