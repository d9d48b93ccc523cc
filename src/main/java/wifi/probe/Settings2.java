/*
 * Defines option nodes built on ScanNode, most of which keep two copies of one setting: a stored
 * or live value written only when terminal is set, and a bound or frozen value written only when
 * flagB is set. Readers such as getEnd, getCapacity, getDescription and isConnected return the
 * bound copy under flagB and the stored copy otherwise. setParent copies values from another node
 * of the same class, taking each copy only when both nodes allow that side, and for numbers only
 * when the value is in this node's range, then calls activate. Setters report real changes to
 * filter.onBlockChanged when a filter is set, and each asMutable method returns the flagB-side
 * interface only under flagB, otherwise null.
 */
package wifi.probe;

import java.util.List;

/**
 * Groups the option classes and the small accessor interfaces as static members, so each is used
 * as Settings2.X.
 */
public class Settings2 {

    /**
     * Holds one mode number and an enable flag with plain setters; nothing here reports to a
     * filter.
     */
    public static class ApOption extends ScanNode {
        public int number;
        public boolean isEnable;

        public ApOption(boolean isEnable, int apMode) {
            this.label = ConfigNode.ParamKey.AP.toString();
            this.number = apMode;
            this.isEnable = isEnable;

        }

        public int getValue2() {
            return this.number;
        }

        public boolean isEnabled() {
            return this.isEnable;
        }

        public void setEnabled(boolean enabled) {
            this.isEnable = enabled;
        }

        /**
         * Unlike setEnabled, this calls activate after storing, so a new mode number activates the
         * node while an enable change does not.
         */
        public void setValue(int value) {
            this.number = value;
            this.activate();
        }
    }

    /**
     * Keeps a stored count written by setCount when terminal is set and a bound value written by
     * setValue when flagB is set. The field max receives the constructor's min argument and min
     * its max argument, so setCount, setValue and setParent all work on the range from the min
     * argument up to the max argument. For IntOption(0, 100, ...), setCount(150) stores 100 while
     * setValue(150) is ignored.
     */
    public static class IntOption extends ScanNode implements Accessors.TripleCounter, Accessors.CountHolder, MutableIntValue {
        public int max;
        public int min;
        public int storedValue;
        public int boundValue;

        public IntOption(int min, int max, boolean canChange1, boolean canChange2, int init) {
            this.label = ConfigNode.ParamKey.GAIN.toString();
            this.max = min;
            this.min = max;
            this.terminal = canChange1;
            this.flagB = canChange2;
            this.storedValue = init;
            this.boundValue = init;
            // Only flagB sets active here, whereas ZoomOption, BooleanOption, LiveOption and
            // ByteArrayOption key it on the terminal argument.
            if (this.flagB) {
                this.active = true;
            }

        }

        @Override
        public void setParent(ConfigNode source) {
            if (source != null && source != this) {
                IntOption src = (IntOption) source;
                if (this.terminal && src.terminal && src.storedValue >= this.max && src.storedValue <= this.min) {
                    this.storedValue = src.storedValue;
                }

                if (this.flagB && src.flagB && src.boundValue >= this.max && src.boundValue <= this.min) {
                    this.boundValue = src.boundValue;
                }

                this.activate();
            }

        }

        @Override
        public void setValue(int value) {
            if (this.flagB) {
                if (this.boundValue != value && value >= this.max && value <= this.min) {
                    this.boundValue = value;
                    if (this.filter != null) {
                        this.filter.onBlockChanged(this);
                    }
                }
            }

        }

        @Override
        public int getValue3() {
            return this.boundValue;
        }

        @Override
        public int getCount() {
            return this.storedValue;
        }

        @Override
        public void setCount(int count) {
            if (count < this.max) {
                count = this.max;
            }
            if (count > this.min) {
                count = this.min;
            }
            if (this.terminal) {
                this.storedValue = count;
                this.activate();
            }
            // The filter is told only for a terminal node without flagB; with flagB the stored
            // count changes without notice and getEnd keeps returning the bound value.
            if (this.terminal) {
                if (this.flagB) {

                } else if (this.filter != null) {
                    this.filter.onBlockChanged(this);
                }
            }
        }

        /**
         * Returns the field min, which holds the constructor's max argument, while getStep below
         * returns the constructor's min argument.
         */
        @Override
        public int getStart() {
            return this.min;
        }

        @Override
        public int getEnd() {
            return this.flagB ? this.boundValue : this.storedValue;
        }

        @Override
        public int getStep() {
            return this.max;
        }

        /**
         * Exposes the bound-value setter only under flagB; callers get null otherwise and must
         * check for it.
         */
        public MutableIntValue asMutableValue() {
            return this.flagB ? this : null;
        }
    }

    /**
     * Each of these six interfaces is the type returned by one asMutable method, giving callers
     * the flagB-side accessors only.
     */
    public interface MutableFrozen {
        void setFrozenValue(boolean val);

        boolean getFrozenValue();
    }



    /**
     * BuildInPaOption implements isEnabled as a constant false, so its bound flag is read through
     * isConnected instead.
     */
    public interface BuildInPaValue {
        void setBoundEnabled(boolean val);

        boolean isEnabled();
    }

    public interface MutableTransducer {
        int getBoundIndex();

        void setBoundIndex(int idx);
    }

    public interface MutableIntValue {
        void setValue(int value);

        int getValue3();
    }

    public interface MutableMode {
        String getMode();

        void setMode(String title);
    }

    public interface MutableZoom {
        void setZoom(int offset);

        int getZoom();
    }

    /**
     * Indexes three parallel tables of length count2 by a zoom level; storedZoom is written by
     * setLimit and boundZoom by setZoom. The constructor's values argument goes to scaleTable,
     * which getWeightAt reads, its scales argument to valueTable, which getScaleAt reads, and
     * codes to codeTable, which getRawAt reads.
     */
    public static class ZoomOption extends ScanNode implements Accessors.SignalStats, Accessors.LimitHolder, MutableZoom {
        public int count2;
        public float[] scaleTable;
        public int[] codeTable;
        public float[] valueTable;
        public int storedZoom;
        public int boundZoom;

        public ZoomOption(int limit, float[] values, int[] codes, float[] scales, boolean canChange1, boolean canChange2, int zoomFilterLayer) {
            this.label = ConfigNode.ParamKey.ZOOM.toString();
            this.count2 = limit;
            this.scaleTable = values;
            this.codeTable = codes;
            this.valueTable = scales;
            this.terminal = canChange1;
            this.flagB = canChange2;
            this.storedZoom = zoomFilterLayer;
            this.boundZoom = zoomFilterLayer;
            if (canChange1) {
                this.active = true;
            }

        }

        @Override
        public void setZoom(int offset) {
            if (this.flagB) {
                // Valid levels run from getSize, always 0, to getOffset, count2 - 1: with 5 table
                // entries, levels 0 to 4 are accepted and 5 is dropped without notice.
                if (this.boundZoom != offset && offset >= this.getSize() && offset <= this.getOffset()) {
                    this.boundZoom = offset;
                    this.refreshChildren();
                    if (this.filter != null) {
                        this.filter.onBlockChanged(this);
                    }
                }
            }

        }

        @Override
        public int getZoom() {
            return this.boundZoom;
        }

        @Override
        public int getLimit() {
            return this.storedZoom;
        }

        @Override
        public int getSize() {
            return 0;
        }

        @Override
        public void setParent(ConfigNode source) {
            if (source != null && source != this) {
                // Uses the same copy rules as IntOption.setParent, checked against 0 to count2 -
                // 1, and also calls refreshChildren after activate.
                ZoomOption src = (ZoomOption) source;
                if (this.terminal && src.terminal && src.storedZoom >= this.getSize() && src.storedZoom <= this.getOffset()) {
                    this.storedZoom = src.storedZoom;
                }

                if (this.flagB && src.flagB && src.boundZoom >= this.getSize() && src.boundZoom <= this.getOffset()) {
                    this.boundZoom = src.boundZoom;
                }

                this.activate();
                this.refreshChildren();
            }

        }

        @Override
        public float getValueAt(int index) {
            // An index outside 0 to count2 - 1 gives a weight of 0, and the float division then
            // yields positive infinity instead of throwing.
            return 770000.0F / this.getWeightAt(index);
        }

        @Override
        public int getCapacity() {
            return this.flagB ? this.boundZoom : this.storedZoom;
        }

        public MutableZoom asMutableZoom() {
            return this.flagB ? this : null;
        }

        @Override
        public int getOffset() {
            return this.count2 - 1;
        }

        @Override
        public int getRawAt(int x) {
            // Out-of-range indices return 0 instead of throwing; getScaleAt and getWeightAt use
            // the same guard and return 0.0F.
            return x >= 0 && x < this.count2 ? this.codeTable[x] : 0;
        }

        @Override
        public float getScaleAt(int y) {
            return y >= 0 && y < this.count2 ? this.valueTable[y] : 0.0F;
        }

        @Override
        public float getWeightAt(int z) {
            return z >= 0 && z < this.count2 ? this.scaleTable[z] : 0.0F;
        }

        @Override
        public void setLimit(int size) {
            // Unlike IntOption.setCount, an out-of-range size is ignored entirely, with no
            // clamping, no activate and no notice; in range, the filter is told only for a
            // terminal node without flagB.
            if (size >= 0 && size < this.count2) {
                if (this.terminal) {
                    this.storedZoom = size;
                    this.activate();
                }

                if (this.terminal) {
                    if (this.flagB) {

                    } else if (this.filter != null) {
                        this.filter.onBlockChanged(this);
                    }
                }

            }
        }
    }

    /**
     * Keeps mode strings: storedMode is written by setTitle and boundMode by setMode, and
     * getDescription, and so getValue, returns the bound one under flagB.
     */
    public static class ModeOption extends ScanNode implements Accessors.StringList, Accessors.TitleHolder, MutableMode {
        public String[] modes;
        public String storedMode;
        public String boundMode;

        public ModeOption(String[] options, boolean canChange1, boolean canChange2, String selected) {
            this.label = ConfigNode.ParamKey.MODE.toString();
            this.terminal = canChange1;
            this.flagB = canChange2;
            this.modes = options;
            this.storedMode = selected;
            this.boundMode = selected;
        }

        @Override
        public String getMode() {
            // Without flagB this returns the MODE_B constant, not the stored mode; getTitle is the
            // reader for storedMode.
            return this.flagB ? this.boundMode : ConfigNode.ImagingMode.MODE_B.toString();
        }

        @Override
        public void setParent(ConfigNode source) {
            if (source != null && source != this) {
                ModeOption src = (ModeOption) source;
                // Strings are copied without checking them against the modes array.
                if (this.terminal && src.terminal) {
                    this.storedMode = src.storedMode;
                }

                if (this.flagB && src.flagB) {
                    this.boundMode = src.boundMode;
                }

                this.activate();
                this.refreshChildren();
            }

        }

        @Override
        public String[] getNames() {
            return this.modes;
        }

        @Override
        public Object getValue() {
            return this.getDescription();
        }

        @Override
        public String getTitle() {
            return this.storedMode;
        }

        public MutableMode asMutableMode() {
            return this.flagB ? this : null;
        }

        @Override
        public String getDescription() {
            return this.flagB ? this.boundMode : this.storedMode;
        }

        @Override
        public void setMode(String value) {
            if (this.flagB) {
                // an unchanged bound mode is not set again
                if (!this.boundMode.equals(value)) {
                    this.boundMode = value;
                    this.refreshChildren();
                    if (this.filter != null) {
                        this.filter.onBlockChanged(this);
                    }
                }
            }

        }

        @Override
        public void setTitle(String value) {
            // A non-terminal node ignores the call. For a terminal node without flagB this
            // refreshes children and tells the filter on every call, even an unchanged one, while
            // with flagB the stored mode changes without notice.
            if (this.terminal) {
                this.storedMode = value;
                this.activate();
            }
            if (this.terminal) {
                if (this.flagB) {

                } else {
                    this.refreshChildren();
                    if (this.filter != null) {
                        this.filter.onBlockChanged(this);
                    }
                }
            }


        }
    }

    /**
     * Selects an entry of transducerList by index: storedIndex is written by setMode and
     * boundIndex by setBoundIndex, and getLevelValue returns the bound index under flagB.
     */
    public static class TransducerOption extends ScanNode implements Accessors.SupportQuery, Accessors.ModeSelector, MutableTransducer {
        public List<ProbeChannel> transducerList;
        public int storedIndex;
        public int boundIndex;

        public TransducerOption(boolean canChange1, boolean canChange2, List<ProbeChannel> configs, int selected) {
            this.label = ConfigNode.ParamKey.TRANSDUCER.toString();
            this.terminal = canChange1;
            this.flagB = canChange2;
            this.transducerList = configs;
            this.storedIndex = selected;
            this.boundIndex = selected;
        }

        @Override
        public int getBoundIndex() {
            return this.boundIndex;
        }

        /**
         * The index is stored without a range check; list access is guarded only in isSupported
         * and getNameAt.
         */
        @Override
        public void setBoundIndex(int value) {
            if (this.flagB) {
                if (this.boundIndex != value) {
                    this.boundIndex = value;
                    if (this.filter != null) {
                        this.filter.onBlockChanged(this);
                    }
                }
            }

        }

        public MutableTransducer asMutableTransducer() {
            return this.flagB ? this : null;
        }

        @Override
        public boolean isSupported(int index) {
            // getCountValue is the last valid index, size - 1, so an empty list gives -1 and no
            // index is supported. For a list of 3, index 3 returns false without touching the
            // list, and a valid index is supported when its entry has non-null settings.
            return index >= 0 && index <= this.getCountValue() ? this.transducerList.get(index).getSettings() != null : false;
        }

        @Override
        public int getMode() {
            return this.storedIndex;
        }

        /**
         * Unlike the other terminal-side setters here, this tells the filter only when flagB is
         * also set, and it does so even when id equals the current index.
         */
        @Override
        public void setMode(int id) {
            if (this.terminal) {
                this.storedIndex = id;
                this.activate();
            }

            if (this.terminal) {
                if (this.flagB) {
                    if (this.filter != null) {
                        this.filter.onBlockChanged(this);
                    }
                }
            }


        }

        @Override
        public int getLevelValue() {
            return this.flagB ? this.boundIndex : this.storedIndex;
        }

        @Override
        public int getCountValue() {
            return this.transducerList.size() - 1;
        }

        @Override
        public String getNameAt(int index) {
            // Out-of-range indices yield an empty name, using the same last-index bound as
            // isSupported.
            return index >= 0 && index <= this.getCountValue() ? this.transducerList.get(index).getName() : "";
        }

        @Override
        public int getTotal() {
            return 0;
        }
    }

    /**
     * Holds an on/off flag in stored and bound form alongside a list of presets, and pushes
     * phase-array settings into the preset whose name ends with the BUILD_IN_PA mode string.
     * isConnected returns the bound flag under flagB, isVisible always returns the stored flag,
     * and isEnabled always returns false.
     */
    public static class BuildInPaOption extends ScanNode implements Accessors.ConnectionInfo, Accessors.VisibilitySetting, BuildInPaValue {
        public List<ProbePreset> transducers;
        public boolean storedEnabled;
        public boolean boundEnabled;

        public BuildInPaOption(boolean canChange1, boolean canChange2, List<ProbePreset> configs, boolean selected) {
            this.label = ConfigNode.ParamKey.BUILD_IN_PA.toString();
            this.transducers = configs;
            this.terminal = canChange1;
            this.flagB = canChange2;
            this.storedEnabled = selected;
            this.boundEnabled = selected;
        }

        @Override
        public void setBoundEnabled(boolean enabled) {
            if (this.flagB) {
                if (this.boundEnabled != enabled) {
                    this.boundEnabled = enabled;
                    if (this.filter != null) {
                        this.filter.onBlockChanged(this);
                    }
                }
            }
        }

        @Override
        public boolean isConnected() {
            return this.flagB ? this.boundEnabled : this.storedEnabled;
        }

        @Override
        public void setParent(ConfigNode source) {
            if (source != null && source != this) {
                BuildInPaOption src = (BuildInPaOption) source;
                if (this.terminal && src.terminal) {
                    this.storedEnabled = src.storedEnabled;
                }

                if (this.flagB && src.flagB) {
                    this.boundEnabled = src.boundEnabled;
                }

                this.activate();
            }
        }

        @Override
        public String describe(boolean bTran2) {
            ProbePreset preset;
            if (!bTran2) {
                if (this.transducers.size() < 1) {
                    return "";
                }
                preset = this.transducers.get(0);
            } else {
                if (this.transducers.size() < 2) {
                    return "";
                }
                preset = this.transducers.get(1);
            }

            return preset.getLabel();
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isVisible() {
            return this.storedEnabled;
        }

        /**
         * Only a terminal node stores the flag, and only a terminal node without flagB tells the
         * filter, which is also the case in which isConnected reports this stored flag.
         */
        @Override
        public void setVisible(boolean value) {
            if (this.terminal) {
                this.storedEnabled = value;
                this.activate();
            }
            if (this.terminal) {
                if (this.flagB) {

                } else if (this.filter != null) {
                    this.filter.onBlockChanged(this);
                }
            }
        }

        public BuildInPaValue asMutablePa() {
            return this.flagB ? this : null;
        }

        /**
         * Only the first preset whose name ends with the BUILD_IN_PA mode string is changed, and
         * nothing happens when none matches. The casts throw ClassCastException unless that
         * preset's pipeline is an ImageProcessor with a FilterAdapter sink and a LensProcessor
         * camera, and both configs receive the same values.
         */
        public void applyPhaseArray(boolean val, int width) {
            for (ProbePreset pbn : this.transducers) {
                if (!pbn.name.endsWith(ProbePreset.Mode.BUILD_IN_PA.toString())) {
                    continue;
                }

                ImageProcessor processor = (ImageProcessor) pbn.pipeline;
                FilterAdapter proc = (FilterAdapter) processor.sink;
                LensProcessor cam = (LensProcessor) processor.camera;
                proc.settings.configure(val, width);
                cam.config.configure(val, width);
                break;
            }
        }

        /**
         * Uses the same preset lookup and casts as applyPhaseArray, but only writes
         * phaseArrayEnabled on both configs without calling configure.
         */
        public void setPhaseArrayEnabled(boolean val) {
            for (ProbePreset pbn : this.transducers) {
                if (!pbn.name.endsWith(ProbePreset.Mode.BUILD_IN_PA.toString())) {
                    continue;
                }

                ImageProcessor processor = (ImageProcessor) pbn.pipeline;
                FilterAdapter proc = (FilterAdapter) processor.sink;
                LensProcessor cam = (LensProcessor) processor.camera;
                proc.settings.phaseArrayEnabled = val;
                cam.config.phaseArrayEnabled = val;
                break;
            }
        }
    }

    /**
     * setLine always stores the value, but the filter is told only when terminal is set and flagB
     * is not, and this constructor sets neither flag.
     */
    public static class BmLineOption extends ScanNode {
        public int line;

        public BmLineOption(int bmLine) {
            this.label = ConfigNode.ParamKey.BM_LINE.toString();
            this.line = bmLine;
        }

        public int getLine() {
            return this.line;
        }

        public void setLine(int lines) {
            this.line = lines;
            if (this.terminal) {
                if (this.flagB) {

                } else if (this.filter != null) {
                    this.filter.onBlockChanged(this);
                }
            }
        }
    }

    /**
     * liveFlag is the terminal side, written by setLiveFlag, and frozenFlag the flagB side,
     * written by setFrozenFlag; getActiveFlag returns frozenFlag under flagB.
     */
    public static class BooleanOption extends ScanNode {

        public boolean liveFlag;
        public boolean frozenFlag;

        public BooleanOption(boolean canChange1, boolean canChange2, boolean selected) {
            this.label = ConfigNode.ParamKey.MAGNETIC_READ.toString();
            this.terminal = canChange1;
            this.flagB = canChange2;
            this.liveFlag = selected;
            this.frozenFlag = selected;
            if (canChange1) {
                this.active = true;
            }

        }

        @Override
        public void setParent(ConfigNode source) {
            // Only a null source is skipped; passing this node copies its own values back onto it
            // and still calls activate.
            if (source != null) {
                BooleanOption src = (BooleanOption) source;
                if (this.terminal && src.terminal) {
                    this.liveFlag = src.liveFlag;
                }

                if (this.flagB && src.flagB) {
                    this.frozenFlag = src.frozenFlag;
                }

                this.activate();
            }
        }

        public boolean getActiveFlag() {
            return this.flagB ? this.frozenFlag : this.liveFlag;
        }

        public boolean getLiveFlag() {
            return this.liveFlag;
        }

        public boolean getFrozenFlag() {
            return this.frozenFlag;
        }

        public void setLiveFlag(boolean val) {
            if (this.terminal) {
                this.liveFlag = val;
                this.activate();
            }
            if (this.terminal) {
                if (this.flagB) {

                } else if (this.filter != null) {
                    this.filter.onBlockChanged(this);
                }
            }
        }

        public void setFrozenFlag(boolean val) {
            // Ignored without flagB; an unchanged value is dropped without notice, and nothing
            // here calls activate.
            if (this.flagB) {
                if (this.frozenFlag != val) {
                    this.frozenFlag = val;
                    if (this.filter != null) {
                        this.filter.onBlockChanged(this);
                    }
                }
            }
        }
    }

    /**
     * Holds four values set once in the constructor and is always terminal. The getters cross over
     * the field names: getMax returns startIndex (the base argument), getMin returns endIndex
     * (range), getRatio returns startScale (size) and getGain returns endScale (offset).
     */
    public static class BaseOption extends ScanNode implements Accessors.Metrics {
        public int startIndex;
        public int endIndex;
        public float startScale;
        public float endScale;

        public BaseOption(int base, int range, float size, float offset) {
            this.label = ConfigNode.ParamKey.BASE.toString();
            this.startIndex = base;
            this.endIndex = range;
            this.startScale = size;
            this.endScale = offset;
            this.terminal = true;
        }

        @Override
        public int getMin() {
            return this.endIndex;
        }

        @Override
        public float getRatio() {
            return this.startScale;
        }

        @Override
        public int getMax() {
            return this.startIndex;
        }

        @Override
        public float getGain() {
            return this.endScale;
        }
    }

    /**
     * liveValue is written by setEnabled when terminal is set and frozenValue by setFrozenValue
     * when flagB is set. Both start from defaultFreeze; isActive2 returns the frozen value under
     * flagB, while isEnabled always returns the live one.
     */
    public static class LiveOption extends ScanNode implements Accessors.ActiveStatus, Accessors.FlagSetting, MutableFrozen {
        public boolean liveValue;
        public boolean frozenValue;

        public LiveOption(boolean canChange1, boolean canChange2, boolean defaultFreeze) {
            this.label = ConfigNode.ParamKey.LIVE.toString();
            this.terminal = canChange1;
            this.flagB = canChange2;
            this.liveValue = defaultFreeze;
            this.frozenValue = defaultFreeze;
            if (canChange1) {
                this.active = true;
            }

        }

        @Override
        public boolean isActive2() {
            return this.flagB ? this.frozenValue : this.liveValue;
        }

        @Override
        public void setFrozenValue(boolean value) {
            if (this.flagB) {
                if (this.frozenValue != value) {
                    this.frozenValue = value;
                    if (this.filter != null) {
                        this.filter.onBlockChanged(this);
                    }
                }
            }
        }

        @Override
        public boolean isEnabled() {
            return this.liveValue;
        }

        public MutableFrozen asMutableLive() {
            return this.flagB ? this : null;
        }

        @Override
        public boolean getFrozenValue() {
            return this.frozenValue;
        }

        @Override
        public void setEnabled(boolean value) {
            if (this.terminal) {
                this.liveValue = value;
                this.activate();
            }
            if (this.terminal) {
            if (this.flagB) {

            } else if (this.filter != null) {
                this.filter.onBlockChanged(this);
            }
            }


        }
    }

    /**
     * getSupportedChannels returns the same array that was given to the constructor, so writes
     * into it by a caller show up in this node.
     */
    public static class GrayMapOption extends ScanNode implements Accessors.ChannelList {
        public int[] grayMap;

        public GrayMapOption(int[] grayMap) {
            this.label = ConfigNode.ParamKey.GRAY_MAP.toString();
            this.grayMap = grayMap;
        }

        @Override
        public int[] getSupportedChannels() {
            return this.grayMap;
        }
    }

    /**
     * liveData and frozenData follow the terminal and flagB rules, and getActiveData returns
     * frozenData under flagB. storedData and pendingData are plain holders with no flags, no
     * activate and no notice, and stay null until their setters run.
     */
    public static class ByteArrayOption extends ScanNode {

        public byte[] storedData;
        public byte[] pendingData;
        public byte[] liveData;
        public byte[] frozenData;


        public ByteArrayOption(boolean canChange1, boolean canChange2, byte[] data) {
            this.label = ConfigNode.ParamKey.MAGNETIC_CALIBRATION_SET.toString();
            this.terminal = canChange1;
            this.flagB = canChange2;
            this.liveData = data;
            this.frozenData = data;
            if (canChange1) {
                this.active = true;
            }

        }

        @Override
        public void setParent(ConfigNode source) {
            // Arrays are assigned by reference, not copied, so both nodes then hold the same byte
            // arrays.
            if (source != null) {
                ByteArrayOption src = (ByteArrayOption) source;
                if (this.terminal && src.terminal) {
                    this.liveData = src.liveData;
                }

                if (this.flagB && src.flagB) {
                    this.frozenData = src.frozenData;
                }

                this.activate();
            }

        }

        public byte[] getActiveData() {
            return this.flagB ? this.frozenData : this.liveData;
        }

        public byte[] getPendingData() {
            return this.pendingData;
        }

        public byte[] getStoredData() {
            return this.storedData;
        }

        public byte[] getLiveData() {
            return this.liveData;
        }

        public byte[] getFrozenData() {
            return this.frozenData;
        }

        public void setLiveData(byte[] data) {
            // Like the other terminal setters here, only a terminal node without flagB tells the
            // filter, and it does so even when the same array is passed again.
            if (this.terminal) {
                this.liveData = data;
                this.activate();
            }
            if (this.terminal) {
                if (this.flagB) {

                } else if (this.filter != null) {
                    this.filter.onBlockChanged(this);
                }
            }

        }

        public void setPendingData(byte[] data) {
            this.pendingData = data;
        }

        public void setStoredData(byte[] data) {
            this.storedData = data;
        }

        public void setFrozenData(byte[] data) {
            // The change test compares references: a new array with equal contents counts as a
            // change and notifies, while editing the current array in place does not.
            if (this.flagB) {
                if (this.frozenData != data) {
                    this.frozenData = data;
                    if (this.filter != null) {
                        this.filter.onBlockChanged(this);
                    }
                }
            }

        }
    }
}
