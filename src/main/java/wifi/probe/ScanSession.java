/*
 * Runs one probe connection. It takes device data from a Transport and routes it to a
 * ConfigHolder, looks up setting nodes in a NodeRegistry, and picks which ProbePreset handles raw
 * frames. The probe held in the inherited state supplies channels: the TRANSDUCER node picks a
 * channel, and the BUILD_IN_PA node picks the primary or secondary preset within it. State
 * messages update the LIVE, TRANSDUCER, ZOOM and GAIN nodes before any raw bytes in the same
 * message run through the active preset's pipeline. Until setNodeTree, setDataHandler and setState
 * have run, lookups return null and incoming data is dropped.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanSession extends BaseDevice implements ChangeListener, ConfigHolder.Handler {

    public Transport transport;
    public ProbeBase probeType;
    public ProbePreset currentSettings;
    public ByteUtils settings;
    public NodeRegistry nodeTree;
    public ConfigHolder dataHandler;
    /**
     * Time of the last tree refresh made by lookupNode, in milliseconds. Because it starts at 0,
     * the first lookup always refreshes.
     */
    public long lastRefresh = 0;
    public ScanSession parent;
    public Map<String, ConfigNode> nodeMap = new HashMap<>();
    public String deviceId;

    public ScanSession(Transport transport) {
        this.transport = transport;
        // This registers as data source before onStart. nodeTree and dataHandler are still null at
        // that point, and lookupNode and onUpdate both tolerate that.
        this.transport.setDataSource(this);
        this.transport.onStart();
    }

    @Override
    public void onUpdate(Map<String, Object> params) {
        for (String key : params.keySet()) {
            // Every value is cast to byte[], so another type throws ClassCastException. A null
            // value or a missing handler just skips the entry.
            byte[] data = (byte[]) params.get(key);

            if ((this.dataHandler != null) && data != null) {
                this.dataHandler.handle(data, key);
            }

        }
    }

    @Override
    public byte[] loadBytes(String key) {
        byte[] buf = null;
        ProbePreset settings = this.getActiveSettings();
        if (settings != null) {
            FrameProcessor pipeline = settings.pipeline;
            if (pipeline != null) {
                // The pipeline is cast to ImageProcessor and its filter resolves the key with this
                // session. The result is null with no active preset or no pipeline.
                buf = ((ImageProcessor) pipeline).filter.resolveName(this, key);
            }
        }
        return buf;
    }

    @Override
    public void applyState(Map<String, Object> data) {

        Map<String, Object> settings = (Map<String, Object>) data.get("state");
        // The state map is applied first; it may be absent, since applyParams ignores null.
        applyParams(settings);

        if (data.containsKey("raw")) {
            byte[] raw = (byte[]) data.get("raw");
            // sendRaw picks the preset only after the state above is applied, and the same state
            // map goes along as frame info.
            sendRaw(raw, settings);
        }
    }

    @Override
    public void onBlockChanged(ScanNode node) {
        // A LIVE change also reports its active flag; that node must then be a LiveOption, or the
        // cast fails.
        if (node.getLabel().equals(ConfigNode.ParamKey.LIVE.toString())) {
            boolean active = ((Settings2.LiveOption) node).isActive2();
            if (listener != null) {
                listener.onEnabled(active);
            }
        }
        // Every change, LIVE included, is reported by label as a one-element list.
        String label = node.getLabel();
        if (listener != null) {
            List<String> list = new ArrayList<String>();
            list.add(label);
            listener.onItems(list);
        }
    }

    @Override
    public ConfigNode lookupNode(String key) {
        if (nodeTree == null) {
            return null;
        }

        // The tree is refreshed only when more than 5 ms have passed. With lastRefresh at 100, a
        // call at 105 (elapsed 5) skips the refresh, while a call at 106 refreshes and stores 106.
        long current = System.currentTimeMillis();
        long elapsed = current - this.lastRefresh;
        if (elapsed > 5) {
            this.lastRefresh = current;
            this.nodeTree.refresh();
        }

        ConfigNode node = nodeTree.getNode(key);
        return node;
    }

    @Override
    public ConfigNode lookupNodeAt(String key, int index) {
        // Unlike lookupNode, this neither refreshes the tree nor checks it for null.
        ConfigNode node = nodeTree.getNodeAt(key, index);
        return node;
    }

    @Override
    public boolean isReady() {

        // Here the LIVE node must be a Accessors.ActiveStatus. A missing node reads as not
        // ready.
        Accessors.ActiveStatus option = (Accessors.ActiveStatus) this.lookupNode(ConfigNode.ParamKey.LIVE.toString());
        if (option != null) {
            return option.isActive2();
        } else {
            return false;
        }
    }

    @Override
    public String getLabel() {
        ProbePreset settings = this.getActiveSettings();
        // Needs an active preset. With no probe state, getActiveSettings returns null and this
        // call throws NullPointerException.
        return settings.getLabel();
    }

    public Map<String, ConfigNode> getNodeMap(int index) {
        String keyArray[] = this.getNodeKeys();
        // Fetches values for the fixed key list below, at the given index.
        return this.nodeTree.getNodeValues(keyArray, index);
    }

    public String[] getNodeKeys() {
        String keyArray[] = new String[]{
            ConfigNode.ParamKey.BUILD_IN_PA.toString(),
            ConfigNode.ParamKey.MODE.toString(),
            ConfigNode.ParamKey.LIVE.toString(),
            ConfigNode.ParamKey.ZOOM.toString(),
            ConfigNode.ParamKey.GAIN.toString(),
            ConfigNode.ProbeWifiKey.WIFI_CHANNEL.toString(),
            ConfigNode.ParamKey.TRANSDUCER.toString(),
            ConfigNode.ImageFeature.DYNAMIC_RANGE.toString(),
            ConfigNode.ImageFeature.HARMONIC.toString(),
            ConfigNode.ImageFeature.FOCUS.toString(),
            ConfigNode.ImageFeature.COMPOUND.toString(),
            ConfigNode.ImageFeature.VGAIN.toString(),
            ConfigNode.ParamKey.MODE.toString(),
            ConfigNode.ColorParam.COLOR_POWER_GAIN.toString(),
            ConfigNode.ColorParam.COLOR_POWER_FOCUS.toString(),
            ConfigNode.ColorParam.COLOR_POWER_PRF.toString(),
            ConfigNode.ColorParam.COLOR_POWER_WF.toString(),
            ConfigNode.ColorParam.COLOR_POWER_QUADRANGLE.toString(),
            ConfigNode.PowerParam.PW_VOLUME.toString(),
            ConfigNode.PowerParam.PW_STEER.toString(),
            ConfigNode.PowerParam.PW_GAIN.toString(),
            ConfigNode.PowerParam.PW_PRF.toString(),
            ConfigNode.PowerParam.PW_DYNAMIC_RANGE.toString(),
            ConfigNode.PowerParam.PW_FOCUS.toString()};
        return keyArray;
    }

    /**
     * A channel with two or more distinct keys uses its primary preset only while the BUILD_IN_PA
     * option reports connected. A single-key channel, a missing option or a disconnected one gives
     * the secondary. For example, a channel with two keys whose option is a
     * DualChannelSettingsList always gets its primary.
     */
    public synchronized ProbePreset getActiveSettings() {
        Set<Object> set = new HashSet<>();
        ProbeChannel settings = this.getProbeSet();
        if (settings != null) {
            set.addAll(settings.getKeys());
        }
        // Keys go into a set first, so a repeated key counts once.
        if (set.size() > 1) {
            Settings2.BuildInPaOption option = (Settings2.BuildInPaOption) this.lookupNode(ConfigNode.ParamKey.BUILD_IN_PA.toString());
            if (option != null) {
                if (option.isConnected()) {
                    return (ProbePreset) settings.getPrimary();
                }
            }
        }
        if (settings != null) {
            return (ProbePreset) settings.getSecondary();
        } else {
            return null;
        }
    }

    public String getMode() {
        Settings2.ModeOption mode = (Settings2.ModeOption) this.lookupNode(ConfigNode.ParamKey.MODE.toString());

        // MODE_B's text is the fallback when no MODE node exists.
        String modeDescription = ConfigNode.ImagingMode.MODE_B.toString();
        if (mode != null) {
            modeDescription = mode.getDescription();
        }
        return modeDescription;
    }

    public ProbeBase getProbe() {
        // state is set through setState and must hold a ProbeBase for the cast to succeed.
        return (ProbeBase) this.state;
    }

    public ProbeChannel getProbeSet() {
        if (this.getProbe() != null) {

            int index = 0;
            // With a single channel the TRANSDUCER node is never read and the index stays 0. With
            // several channels, a missing TRANSDUCER node also means channel 0.
            if (this.getProbe().getChannelCount() > 1) {
                Settings2.TransducerOption transducerOption = (Settings2.TransducerOption) this.lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                if (transducerOption != null) {
                    index = transducerOption.getLevelValue();
                }
            }
            return this.getProbe().getChannel(index);
        } else {
            return null;
        }
    }

    public ProbePreset getSettingsAt(int index) {
        // An index at or past the channel count falls back to getActiveSettings. In range, the
        // BUILD_IN_PA node for that channel index is looked up without lookupNode's refresh, and
        // it picks primary or secondary by the same rule.
        if (index < this.getProbe().getChannelCount()) {
            ProbeChannel settings = this.getProbe().getChannel(index);
            LabelHolder realTimeSettings;
            if (settings.getKeys().size() > 1) {
                Settings2.BuildInPaOption buildInOption = (Settings2.BuildInPaOption) this.lookupNodeAt(ConfigNode.ParamKey.BUILD_IN_PA.toString(), index);
                if (buildInOption != null) {
                    if (buildInOption.isConnected()) {
                        realTimeSettings = settings.getPrimary();
                    } else {
                        realTimeSettings = settings.getSecondary();
                    }
                } else {
                    realTimeSettings = settings.getSecondary();
                }
            } else {
                realTimeSettings = settings.getSecondary();
            }

            return (ProbePreset) realTimeSettings;
        }
        return this.getActiveSettings();
    }

    public void sendRaw(byte[] bytes, Map<String, Object> infoMap) {

        ProbePreset settings = this.getActiveSettings();
        // Raw bytes are dropped while there is no active preset.
        if (settings == null) {
            return;
        }

        settings.pipeline.process(bytes, infoMap, this);
    }

    public void applyParams(Map<String, Object> params) {
        if (null == params) {
            return;
        }

        // Values are cast from Object: live must be a Boolean, and trans, zoom and gain must be
        // Integers, or ClassCastException follows. These branches read nodeTree directly, so
        // setNodeTree must have run. Each change applies only when both the node and its mutable
        // view exist.
        if (params.containsKey("live")) {
            boolean active = (boolean) params.get("live");
            Settings2.LiveOption liveOption = (Settings2.LiveOption) this.nodeTree.getNode(ConfigNode.ParamKey.LIVE.toString());
            if (liveOption != null) {
                Settings2.MutableFrozen setFreeze = liveOption.asMutableLive();
                if (setFreeze != null) {
                    setFreeze.setFrozenValue(active);
                }
            }
        }

        if (params.containsKey("trans")) {
            int value = (int) params.get("trans");
            Settings2.TransducerOption probeOption = (Settings2.TransducerOption) this.nodeTree.getNode(ConfigNode.ParamKey.TRANSDUCER.toString());
            if (probeOption != null) {
                Settings2.MutableTransducer setProbe = probeOption.asMutableTransducer();
                if (setProbe != null) {
                    setProbe.setBoundIndex(value);
                }
            }
        }

        if (params.containsKey("zoom")) {
            int value = (int) params.get("zoom");
            Settings2.ZoomOption option = (Settings2.ZoomOption) this.nodeTree.getNode(ConfigNode.ParamKey.ZOOM.toString());
            if (option != null) {
                Settings2.MutableZoom set = option.asMutableZoom();
                if (set != null) {
                    set.setZoom(value);
                }
            }
        }

        if (params.containsKey("gain")) {
            int value = (int) params.get("gain");
            Settings2.IntOption option = (Settings2.IntOption) this.nodeTree.getNode(ConfigNode.ParamKey.GAIN.toString());
            if (option != null) {
                Settings2.MutableIntValue set = option.asMutableValue();
                if (set != null) {
                    set.setValue(value);
                }
            }
        }

        // Calibration bytes are wrapped as notice mapped to a map of the MAGNETIC_CALIBRATION key
        // to the bytes, then handed to the listener; no node is changed.
        byte calibration_data[] = (byte[]) params.get("calibrationData");
        if (calibration_data != null) {
            Map<String, Object> nodes = new HashMap<String, Object>();
            Map<String, byte[]> data = new HashMap<String, byte[]>();
            String key = ConfigNode.ParamKey.MAGNETIC_CALIBRATION.toString();
            data.put(key, calibration_data);
            nodes.put("notice", data);

            if (this.listener != null) {
                this.listener.onData(nodes);
            }
        }
    }

    public void setNodeTree(NodeRegistry map) {
        // The tree is stored before dispatch, so anything dispatch calls on this session already
        // sees it.
        this.nodeTree = map;
        map.dispatch(this);
    }

    public void setDataHandler(ConfigHolder dataFilter) {
        this.dataHandler = dataFilter;
        // Links both ways: the holder's handler points back to this session.
        dataFilter.handler = this;
    }

    public void refresh() {
        if (this.nodeTree != null) {
            // Unlike lookupNode, this refreshes on every call and leaves lastRefresh unchanged.
            this.nodeTree.refresh();
        }
    }

}
