package com.mimero.pvus_android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.ultrasound.DeviceLinkManager;
import app.ultrasound.Profile;
import config.ConfigStore;
import wifi.probe.BaseDevice;
import wifi.probe.ConfigNode;
import wifi.probe.PulseParams;
import wifi.probe.SettingTypes;
import wifi.probe.Settings2;
import wifi.probe.WifiChannels;

/**
 * The probe state the screens read and change. A Wi-Fi probe's values live in the connected
 * device's settings nodes (the nodes the encoders read), so a change goes out with the next
 * heartbeat; without one, gain, depth, mode and freeze go to DeviceLinkManager's profile and
 * session. Only what no node or session holds (flip, mid-line, panel and guide flags, auto-save,
 * exam index ...) is kept here.
 */
public class ProbeControl {

    /** The imaging mode the probe scans in; each has its MODE node value. */
    public enum ScanMode {
        B("mode_b"), Color("mode_bc"), PDI("mode_bp"), PW("mode_bd");

        public final String value;

        ScanMode(String value) {
            this.value = value;
        }
    }

    /** B alone or B with the M line. */
    public enum ImageMode {
        B, BM
    }

    /** The acoustic output indices shown beside the image. */
    public static class ColorResult {
        public float mi;
        public float tis;
        public float tib;
    }

    public static BaseDevice device;
    public static boolean connected;
    public static String modelId = "";
    public static String baseModelId = "";
    public static boolean wireless = true;
    public static boolean uploading;
    public static String[] networkNames = new String[0];
    public static String[] probeNames = new String[0];

    public static ScanMode scanMode = ScanMode.B;
    public static boolean duplex;
    public static boolean freezePending;
    public static boolean colorFlow;
    public static boolean pwFlow;
    /** The PW spectrum's baseline step 0..4 (the PW panel's Baseline row), 2 the middle. */
    public static int pwMode = 2;
    public static int lineDensity;
    public static int offsetZ;
    public static int steerDirection;
    public static int roiMode;
    public static boolean advancedMode = true;
    public static boolean panelVisible;
    public static boolean restricted;
    public static boolean midLineShown;
    public static boolean needleEnabled;
    public static boolean autoSaveImage;
    public static boolean autoSaveCine;
    public static boolean tibMode;
    public static boolean roiEditable = true;
    public static boolean multiTouch = true;
    public static boolean rotatable;

    public static void setDevice(BaseDevice connectedDevice) {
        device = connectedDevice;
        modelId = device != null && device.getState() != null ? device.getState().getLabel() : "";
    }

    /** An inactive device is dropped, so the values go to the app.ultrasound path again. */
    public static void setDeviceActive(boolean active) {
        if (!active) {
            device = null;
        }
    }

    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    public static boolean isConnected() {
        return connected;
    }

    /** The keys of the nodes the device reports changed; a new transducer renames the probe. */
    public static void updateParams(List<String> keys) {
        if (keys.contains(ConfigNode.ParamKey.TRANSDUCER.toString())) {
            setDevice(device);
        }
    }

    public static String getModelId() {
        return modelId;
    }

    public static void setBaseModelId(String id) {
        baseModelId = id;
    }

    public static String getBaseModelId() {
        return baseModelId;
    }

    /** The connected probe's name: the Wi-Fi device's label, or the USB/UDP profile's name. */
    public static String getProbeName() {
        if (device != null) {
            return modelId;
        }
        Profile profile = profile();
        return profile != null && profile.presetName != null ? profile.presetName : "";
    }

    public static boolean isDopplerProbe() {
        return node(ConfigNode.ColorParam.COLOR_POWER_PRF) != null;
    }

    public static void setWireless(boolean isWireless) {
        wireless = isWireless;
    }

    public static boolean isWireless() {
        return wireless;
    }

    /**
     * The models the app links to: each one DeviceFactory builds a device for (Wi-Fi), then each
     * one DeviceLinkManager.createProfile builds a profile for (USB/UDP). The exam data gives the
     * exams of those it names, the default exams to the others.
     */
    public static void init() {
        probeNames = new String[] {"AS200", "EX-32", "SX-1CTS", "SL-6C", "SS-6C", "SL-7C", "SX-6C", "SH-1C", "SS-6H",
                "SH-2C", "WB-2", "SS-6CT", "SL-6P", "SL-5P", "SL-6H", "SL-7H", "DW-C1S", "DW-L1S", "DW-L2S", "SL-5HS",
                "E8200", "E8500", "XR-1C", "XR-2C", "SH-2P", "UL-1H", "UL-1HS", "SC-1C", "UX-8H", "XR-8C", "SH-3C",
                "SH-4C", "SL-3H", "UX-8HS", "UX-8L", "UX-2H", "UX-2L", "SH-2S", "UX-2CS", "SX-1CH", "SX-2CH", "SH-2R",
                "RC-90", "SH-2CS", "US-2A", "US-1C", "64CH160V3F800", "64CH160V3F001",
                "HD-1A", "SL-2", "SU-2", "SX-1", "SX-1C", "SX-2C", "SX-3C", "SX-5C", "SX-1CT", "SX-8CT", "UX-1C",
                "SX-2CT", "SX-7L", "SX-5H", "UX-8C", "ST-1C", "UX-2D", "UX-8P", "UX-5C"};
        networkNames = probeNames;
    }

    public static void initUsb(Context context) {
        DeviceLinkManager.getInstance(context).setSupportedModels(probeNames);
    }

    public static boolean isUploading() {
        return uploading;
    }

    /** Applies an exam preset's values to the connected probe's nodes. */
    public static void applyPreset(JSONObject preset) {
        if (preset == null) {
            return;
        }
        try {
            if (preset.has("dr")) setDr(preset.getInt("dr"));
            if (preset.has("harmonic")) setHarmonic(preset.getInt("harmonic") == 1);
            if (preset.has("enhance")) setEnhance(preset.getInt("enhance"));
            if (preset.has("focus")) setFocus(preset.getInt("focus"));
            if (preset.has("gain")) setGain(preset.getInt("gain"));
            if (preset.has("zoom")) setDepthIndex(preset.getInt("zoom"));
            for (int i = 0; i < 8; i++) {
                if (preset.has("ENH_VGAIN_" + i)) setVgain(preset.getInt("ENH_VGAIN_" + i), i);
            }
            if (preset.has("bc_PRF")) setColorPrfIndex(preset.getInt("bc_PRF"));
            if (preset.has("bc_WF")) setColorWf(preset.getInt("bc_WF"));
            if (preset.has("bc_gain")) setColorGain(preset.getInt("bc_gain"));
            if (preset.has("COLOR_BC_STEER_INDEX")) setColorSteerIndex(preset.getInt("COLOR_BC_STEER_INDEX"));
            if (preset.has("bd_PRF")) setPwPrfIndex(preset.getInt("bd_PRF"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // B mode

    public static void setGain(int gain) {
        Settings2.IntOption node = (Settings2.IntOption) node(ConfigNode.ParamKey.GAIN);
        if (node != null) {
            node.setCount(gain);
        } else if (profile() != null) {
            profile().setGain(gain);
        }
    }

    public static int getGain() {
        Settings2.IntOption node = (Settings2.IntOption) node(ConfigNode.ParamKey.GAIN);
        if (node != null) {
            return node.getCount();
        }
        return profile() != null ? profile().getGain() : 0;
    }

    /** The depth (zoom) level; a level the probe doesn't have is ignored. */
    public static void setDepthIndex(int index) {
        Settings2.ZoomOption node = (Settings2.ZoomOption) node(ConfigNode.ParamKey.ZOOM);
        if (node != null) {
            if (index >= 0 && index <= node.getOffset()) node.setLimit(index);
        } else if (profile() != null && index >= 0 && index <= 3) {
            profile().setZoom(index);
        }
    }

    public static int getDepthIndex() {
        Settings2.ZoomOption node = (Settings2.ZoomOption) node(ConfigNode.ParamKey.ZOOM);
        if (node != null) {
            return node.getLimit();
        }
        return profile() != null ? profile().getZoom() : 0;
    }

    public static void setDr(int dr) {
        SettingTypes.RangeSetting node = (SettingTypes.RangeSetting) node(ConfigNode.ImageFeature.DYNAMIC_RANGE);
        if (node != null) node.setCount(wrap(dr, node.rangeMin, node.rangeMax));
    }

    public static int getDrValue() {
        SettingTypes.RangeSetting node = (SettingTypes.RangeSetting) node(ConfigNode.ImageFeature.DYNAMIC_RANGE);
        return node != null ? node.getCount() : 0;
    }

    public static void setHarmonic(boolean on) {
        SettingTypes.HarmonicSetting node = (SettingTypes.HarmonicSetting) node(ConfigNode.ImageFeature.HARMONIC);
        if (node != null) node.setPaused(on);
    }

    public static boolean isHarmonic() {
        SettingTypes.HarmonicSetting node = (SettingTypes.HarmonicSetting) node(ConfigNode.ImageFeature.HARMONIC);
        return node != null && node.isRunning();
    }

    /** The transmit frequencies in MHz, fundamental and harmonic: "3.5/7.0", empty without a probe. */
    public static String getFrequency() {
        SettingTypes.HarmonicSetting node = (SettingTypes.HarmonicSetting) node(ConfigNode.ImageFeature.HARMONIC);
        if (node == null) {
            return "";
        }
        return node.getScaledValue(false) + "/" + node.getScaledValue(true);
    }

    public static float getCenterFrequency() {
        SettingTypes.HarmonicSetting node = (SettingTypes.HarmonicSetting) node(ConfigNode.ImageFeature.HARMONIC);
        return node != null ? node.getScaledValue(isHarmonic()) : -1;
    }

    public static void setEnhance(int level) {
        SettingTypes.ImageSetting node = (SettingTypes.ImageSetting) node(ConfigNode.ImageFeature.IMAGE_ENHANCE);
        if (node != null && level >= node.getThird() && level <= node.getFirst()) node.setPriority(level);
    }

    public static int getEnhanceValue() {
        SettingTypes.ImageSetting node = (SettingTypes.ImageSetting) node(ConfigNode.ImageFeature.IMAGE_ENHANCE);
        return node != null ? node.getSecond() : 0;
    }

    public static void setFocus(int focus) {
        SettingTypes.FocusSetting node = (SettingTypes.FocusSetting) node(ConfigNode.ImageFeature.FOCUS);
        if (node != null) node.setMode(focus);
    }

    public static int getFocusValue() {
        SettingTypes.FocusSetting node = (SettingTypes.FocusSetting) node(ConfigNode.ImageFeature.FOCUS);
        return node != null ? node.getWidth() : 0;
    }

    public static void setCompound(boolean on) {
        SettingTypes.FlagArraySetting node = (SettingTypes.FlagArraySetting) node(ConfigNode.ImageFeature.COMPOUND);
        if (node != null) node.setActive(on);
    }

    public static boolean isCompound() {
        SettingTypes.FlagArraySetting node = (SettingTypes.FlagArraySetting) node(ConfigNode.ImageFeature.COMPOUND);
        return node != null && node.isValid();
    }

    /** One of the eight TGC bands (channel 0 to 7). */
    public static void setVgain(int value, int channel) {
        SettingTypes.VectorSetting node = (SettingTypes.VectorSetting) node(ConfigNode.ImageFeature.VGAIN);
        if (node != null) node.setRange(value, channel);
    }

    public static int getVgain(int channel) {
        SettingTypes.VectorSetting node = (SettingTypes.VectorSetting) node(ConfigNode.ImageFeature.VGAIN);
        return node != null ? node.getLevels()[channel] : 0;
    }

    public static int getLineCount() {
        Settings2.BaseOption node = (Settings2.BaseOption) node(ConfigNode.ParamKey.BASE);
        return node != null ? node.getMax() : 0;
    }

    // Mode, duplex and freeze

    public static void setScanMode(ScanMode mode) {
        scanMode = mode;
        applyMode(mode.value);
        app.ultrasound.ImageMode session = session();
        if (device == null && session != null) {
            session.applyMode(mode.ordinal());
        }
    }

    public static ScanMode getMode() {
        return scanMode;
    }

    /** The USB/UDP session's scan mode number. */
    public static int getScanMode() {
        app.ultrasound.ImageMode session = session();
        return session != null ? session.getScanMode() : 0;
    }

    public static void setImageMode(ImageMode mode) {
        applyMode(mode == ImageMode.BM ? ConfigNode.ImagingMode.MODE_BM.toString() : ScanMode.B.value);
    }

    public static void setDuplex(boolean on) {
        duplex = on;
    }

    public static boolean isDuplexEnabled() {
        return duplex;
    }

    public static void setFrozen(boolean frozen) {
        freezePending = false;
        Settings2.LiveOption live = (Settings2.LiveOption) node(ConfigNode.ParamKey.LIVE);
        if (live != null) {
            // held as ConfigHolder.handOn holds it while it hands on the probe's words
            synchronized (live) {
                live.setEnabled(!frozen);
            }
        } else if (session() != null) {
            session().setRunning(!frozen);
        }
    }

    public static boolean isFrozen() {
        Settings2.LiveOption live = (Settings2.LiveOption) node(ConfigNode.ParamKey.LIVE);
        if (live != null) {
            return !live.isEnabled();
        }
        return session() == null || session().isFrozen();
    }

    public static void toggleFreeze() {
        setFrozen(!isFrozen());
    }

    public static boolean isFreezePending() {
        return freezePending;
    }

    public static void applyFreeze() {
        setFrozen(true);
    }

    // Colour

    public static int getColorPrf(int index) {
        PulseParams.ColorPrfParam node = (PulseParams.ColorPrfParam) node(ConfigNode.ColorParam.COLOR_POWER_PRF);
        return node != null && index >= node.minValue && index <= node.maxValue ? node.table[index] : 0;
    }

    public static void setColorPrfIndex(int index) {
        PulseParams.ColorPrfParam node = (PulseParams.ColorPrfParam) node(ConfigNode.ColorParam.COLOR_POWER_PRF);
        if (node != null) node.setIndex(wrap(index, node.minValue, node.maxValue));
    }

    public static int getColorPrfIndex() {
        PulseParams.ColorPrfParam node = (PulseParams.ColorPrfParam) node(ConfigNode.ColorParam.COLOR_POWER_PRF);
        return node != null ? node.getColumns() : 0;
    }

    public static void setColorWf(int wf) {
        PulseParams.WallFilterParam node = (PulseParams.WallFilterParam) node(ConfigNode.ColorParam.COLOR_POWER_WF);
        if (node != null) node.setEnabled(wrap(wf, node.minValue, node.maxValue));
    }

    public static int getColorWf() {
        PulseParams.WallFilterParam node = (PulseParams.WallFilterParam) node(ConfigNode.ColorParam.COLOR_POWER_WF);
        return node != null ? node.getMin() : 0;
    }

    public static void setColorGain(int gain) {
        PulseParams.ColorGainParam node = (PulseParams.ColorGainParam) node(ConfigNode.ColorParam.COLOR_POWER_GAIN);
        if (node != null) node.setIndexValue(gain);
    }

    public static int getColorGain() {
        PulseParams.ColorGainParam node = (PulseParams.ColorGainParam) node(ConfigNode.ColorParam.COLOR_POWER_GAIN);
        return node != null ? node.getHeight() : 0;
    }

    /** The colour box's steer index (the quadrangle's channel), wrapping past the last. */
    public static void setColorSteerIndex(int index) {
        PulseParams.QuadrangleParam node = quadrangle();
        if (node != null) node.setOffset(wrap(index, node.minValue, node.maxValue));
    }

    public static int getColorSteerIndex() {
        PulseParams.QuadrangleParam node = quadrangle();
        return node != null ? node.getChannels() : 0;
    }

    /** The steer angle in degrees of a steer index. */
    public static int toColorSteer(int index) {
        PulseParams.QuadrangleParam node = quadrangle();
        return node != null ? Math.round(node.ratioOf(index)) : 0;
    }

    public static int getColorSteer() {
        return toColorSteer(getColorSteerIndex());
    }

    public static int[] getSteerAngles() {
        PulseParams.QuadrangleParam node = quadrangle();
        if (node == null) {
            return new int[0];
        }
        int[] angles = new int[node.maxValue - node.minValue + 1];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = toColorSteer(node.minValue + i);
        }
        return angles;
    }

    public static void setColorFlow(boolean on) {
        colorFlow = on;
    }

    /** The colour box's lines, left and right (the quadrangle's first two corners). */
    public static void setRoiRange(int left, int right, boolean resize) {
        PulseParams.QuadrangleParam node = quadrangle();
        if (node != null) setCorners(node, left, right, node.getRowStride(), node.getTimeout());
    }

    /** The colour box's samples, top and bottom (its last two corners). */
    public static void setRoiDepth(int top, int bottom, boolean resize) {
        PulseParams.QuadrangleParam node = quadrangle();
        if (node != null) setCorners(node, node.getVersion(), node.getColStride(), top, bottom);
    }

    public static void setColorRegion(int left, int right, int top, int bottom) {
        setRoiRange(left, right, true);
        setRoiDepth(top, bottom, true);
    }

    public static int getRoiLeft() {
        PulseParams.QuadrangleParam node = quadrangle();
        return node != null ? node.getVersion() : 0;
    }

    public static int getRoiRight() {
        PulseParams.QuadrangleParam node = quadrangle();
        return node != null ? node.getColStride() : 0;
    }

    public static int getRoiTop() {
        PulseParams.QuadrangleParam node = quadrangle();
        return node != null ? node.getRowStride() : 0;
    }

    public static int getRoiHeight() {
        PulseParams.QuadrangleParam node = quadrangle();
        return node != null ? node.getTimeout() - node.getRowStride() : 0;
    }

    public static int getRoiMode() {
        return roiMode;
    }

    /** The angle the colour box's beams start at: its steer angle. */
    public static int getBeamStart() {
        return getColorSteer();
    }

    public static void setSteerDirection(int direction) {
        steerDirection = direction;
    }

    public static boolean isRoiEditable() {
        return roiEditable;
    }

    public static boolean isMultiTouch() {
        return multiTouch;
    }

    public static boolean isRotatable() {
        return rotatable;
    }

    public static int getLineDensity() {
        return lineDensity;
    }

    public static void setLineDensity(int density) {
        lineDensity = density;
    }

    /** Line density steps 0, 1, 2 and back to 0. */
    public static int getNextLineDensity() {
        return (lineDensity + 1) % 3;
    }

    public static void sendLineDensity(int density) {
        setLineDensity(density);
        applyMode(scanMode.value);
    }

    // PW

    public static int getPwPrfCount() {
        PulseParams.PrfParam node = (PulseParams.PrfParam) node(ConfigNode.PowerParam.PW_PRF);
        return node != null ? node.maxValue - node.minValue + 1 : 0;
    }

    public static int getPwPrf(int index) {
        PulseParams.PrfParam node = (PulseParams.PrfParam) node(ConfigNode.PowerParam.PW_PRF);
        return node != null && index >= node.minValue && index <= node.maxValue ? node.table[index] : 0;
    }

    public static void setPwPrfIndex(int index) {
        PulseParams.PrfParam node = (PulseParams.PrfParam) node(ConfigNode.PowerParam.PW_PRF);
        if (node != null && index >= node.minValue && index <= node.maxValue) node.setPosition(index);
    }

    public static int getPwPrfIndex() {
        PulseParams.PrfParam node = (PulseParams.PrfParam) node(ConfigNode.PowerParam.PW_PRF);
        return node != null ? node.getColumns() : 0;
    }

    /** The PRF table entry of a PRF index: the index itself, held to the table. */
    public static int toPwPrfTableIndex(int index) {
        return Math.max(0, Math.min(index, getPwPrfCount() - 1));
    }

    public static int getPwPrfTableIndex() {
        return toPwPrfTableIndex(getPwPrfIndex());
    }

    /** The angle correction in degrees. */
    public static void setPwAngle(int angle) {
        PulseParams.AngleParam node = (PulseParams.AngleParam) node(ConfigNode.PowerParam.PW_ANGLE);
        if (node != null) {
            node.setAngle(angle);
            node.activate();
        }
    }

    public static int getPwAngle() {
        PulseParams.AngleParam node = (PulseParams.AngleParam) node(ConfigNode.PowerParam.PW_ANGLE);
        return node != null ? Math.round(node.getAngle()) : 0;
    }

    public static void setPwGain(int gain) {
        PulseParams.GainParam node = (PulseParams.GainParam) node(ConfigNode.PowerParam.PW_GAIN);
        if (node != null) node.setIndex(gain);
    }

    public static int getPwGain() {
        PulseParams.GainParam node = (PulseParams.GainParam) node(ConfigNode.PowerParam.PW_GAIN);
        return node != null ? node.getMid() : 0;
    }

    /** The sample volume index, wrapping past the last length. */
    public static void setPwVolumeIndex(int index) {
        PulseParams.VolumeParam node = volume();
        if (node != null) node.setLimit(wrap(index, node.minValue, node.maxValue));
    }

    public static int getPwVolumeIndex() {
        PulseParams.VolumeParam node = volume();
        return node != null ? node.getFrameCount() : 0;
    }

    /** The sample volume's length in mm. */
    public static float getPwVolume() {
        PulseParams.VolumeParam node = volume();
        int index = getPwVolumeIndex();
        return node != null && index >= node.minValue && index <= node.maxValue ? node.floatTable[index] : 0;
    }

    /** The sample volume's length in samples. */
    public static int getSampleVolume() {
        PulseParams.VolumeParam node = volume();
        return node != null ? node.bandOf(node.getFrameCount()) : 0;
    }

    /** The gate: its line and its depth in samples. */
    public static void setPwPosition(int line, int sample) {
        PulseParams.VolumeParam node = volume();
        if (node != null) {
            node.setMode(line);
            node.setGain(sample);
        }
    }

    public static int getPositionX() {
        PulseParams.VolumeParam node = volume();
        return node != null ? node.getSampleRate() : 0;
    }

    public static int getPositionY() {
        PulseParams.VolumeParam node = volume();
        return node != null ? node.getBlockCount() : 0;
    }

    /** The PW PRF the spectrum runs at: the probe's, halved while duplex shares it with B. */
    public static float convertFreq(int prf) {
        return duplex ? prf / 2f : prf;
    }

    public static boolean isPwEnabled() {
        return node(ConfigNode.PowerParam.PW_PRF) != null;
    }

    public static void setPwSteerIndex(int index) {
        PulseParams.SteerParam node = (PulseParams.SteerParam) node(ConfigNode.PowerParam.PW_STEER);
        if (node != null) node.setValue(wrap(index, node.minValue, node.maxValue));
    }

    public static int getPwSteerIndex() {
        PulseParams.SteerParam node = (PulseParams.SteerParam) node(ConfigNode.PowerParam.PW_STEER);
        return node != null ? node.getEnd() : 0;
    }

    /** The steer angle in degrees. */
    public static int getPwSteer() {
        PulseParams.SteerParam node = (PulseParams.SteerParam) node(ConfigNode.PowerParam.PW_STEER);
        int index = getPwSteerIndex();
        return node != null && index >= node.minValue && index <= node.maxValue ? node.table[index] : 0;
    }

    public static void setPwBaseline(int baseline) {
        pwMode = baseline;
    }

    public static int getPwBaseline() {
        return pwMode;
    }

    public static void setPwFlow(boolean on) {
        pwFlow = on;
    }

    public static void setPwMode(int mode) {
        pwMode = mode;
    }

    public static int getPwMode() {
        return pwMode;
    }

    /** The PW gate dragged on the image: the PW_VOLUME node's position (line, sample), which the probe gets. */
    public static void setOffset(int x, int y) {
        setPwPosition(x, y);
    }

    public static void setOffsetX(int x) {
        setPwPosition(x, getPositionY());
    }

    public static void setOffsetY(int y) {
        setPwPosition(getPositionX(), y);
    }

    public static int getOffsetX() {
        return getPositionX();
    }

    public static int getOffsetY() {
        return getPositionY();
    }

    public static int getOffsetZ() {
        return offsetZ;
    }

    // Acoustic output

    public static boolean isTibMode() {
        return tibMode;
    }

    /**
     * MI, TIS and TIB from a mode's two transmit settings (level and cycles as the frame gives
     * them): the MI grows with the level over the square root of the centre frequency, the thermal
     * indices with the power, level squared times cycles, bone (TIB) above soft tissue (TIS);
     * Doppler's longer bursts weigh more. One decimal, as the labels show them.
     */
    public static ColorResult getAcousticOutput(ScanMode mode, int level, int cycles) {
        float centre = getCenterFrequency() > 0 ? getCenterFrequency() : 3.5f;
        float amplitude = Math.max(0, Math.min(level, 255)) / 255f;
        float power = amplitude * amplitude * Math.max(1, cycles) * (mode == ScanMode.B ? 1 : 4);
        ColorResult result = new ColorResult();
        result.mi = Math.round(19 * amplitude / (float) Math.sqrt(centre)) / 10f;
        result.tis = Math.round(power * 2) / 10f;
        result.tib = Math.round(power * 4) / 10f;
        return result;
    }

    // Screen and session flags

    public static void setChannel(int channel) {
        WifiChannels.WifiModule node = (WifiChannels.WifiModule) node(ConfigNode.ProbeWifiKey.WIFI_CHANNEL);
        if (node != null) {
            node.setValue(channel);
        } else if (session() != null) {
            // the USB/UDP session holds the channel as its speed
            session().setSpeed(channel);
        }
    }

    /** Asks a needle probe for its magnetic sensors' reading (the read request goes with the next heartbeat). */
    public static void setMagneticRead(boolean read) {
        Settings2.BooleanOption node = (Settings2.BooleanOption) node(ConfigNode.ParamKey.MAGNETIC_READ);
        if (node != null) node.setLiveFlag(read);
    }

    public static int getChannel() {
        WifiChannels.WifiModule node = (WifiChannels.WifiModule) node(ConfigNode.ProbeWifiKey.WIFI_CHANNEL);
        if (node != null) {
            return node.getConfiguredChannel();
        }
        return session() != null ? session().getSpeed() : 0;
    }

    public static boolean is5g() {
        return getChannel() > 14;
    }

    public static boolean isAdvancedMode() {
        return advancedMode;
    }

    /** The probe is on the Wi-Fi link, so DeviceLinkManager holds no profile (isWireless). */
    public static boolean isDemoMode() {
        return wireless;
    }

    public static boolean isPanelVisible() {
        return panelVisible;
    }

    public static boolean isRestricted() {
        return restricted;
    }

    /** The probe has an exam preset chosen. */
    public static boolean hasPreset() {
        return ConfigStore.getInstance(null).getPresetName(getModelId()) != null;
    }

    /** The chosen preset's values are the probe's (nothing changed since it was applied). */
    public static boolean getPreset() {
        return hasPreset() && !ConfigStore.getInstance(null).changed;
    }

    public static boolean isObstetricMode() {
        return "obstetric".equals(ConfigStore.getInstance(null).getHardwareId(getProbeName()));
    }

    public static void setMidLineShown(boolean shown) {
        midLineShown = shown;
    }

    public static boolean isMidLineShown() {
        return midLineShown;
    }

    public static void setNeedleEnabled(boolean enabled) {
        needleEnabled = enabled;
    }

    public static boolean isNeedleEnabled() {
        return needleEnabled;
    }

    public static boolean isAutoSaveImage() {
        return autoSaveImage;
    }

    public static boolean isAutoSaveCine() {
        return autoSaveCine;
    }

    /** The current exam's place in the probe's exam list (ConfigStore's current exam). */
    public static int getExamIndex() {
        ConfigStore store = ConfigStore.getInstance(null);
        List<String> exams = store.getExamItems(getModelId());
        return exams != null ? exams.indexOf(store.getPresetName(getModelId())) : 0;
    }

    /** Deletes the files named (pending saves that were not kept). */
    public static void removeFiles(Collection<String> names) {
        for (String name : names) {
            new File(name).delete();
        }
        names.clear();
    }

    /**
     * Sends each pending DICOM file to the storage server AppHelper keeps (dcm2); the sent ones
     * leave the set, the others wait for the next call. uploading is set while it runs.
     */
    public static void upload(Set<String> names) {
        uploading = true;
        try {
            int port = 0;
            try {
                port = Integer.parseInt(AppHelper.getDcm2Port());
            } catch (NumberFormatException ignore) {
            }
            Iterator<String> iterator = names.iterator();
            while (iterator.hasNext()) {
                if (dicom.DicomSender.sendFile(null, AppHelper.getDcm2Ip(), port, AppHelper.getDcm2AeTitle(),
                        AppHelper.getDcm1TheAeTitle(), iterator.next())) {
                    iterator.remove();
                }
            }
        } finally {
            uploading = false;
        }
    }

    /** Sends the whole configuration again with the next heartbeat. */
    public static void resetScan() {
        app.ultrasound.ImageMode session = session();
        if (device == null && session != null) {
            session.refresh();
        } else {
            applyMode(scanMode.value);
        }
    }

    static ConfigNode node(Object key) {
        BaseDevice current = device;
        return current != null ? current.lookupNode(key.toString()) : null;
    }

    static PulseParams.QuadrangleParam quadrangle() {
        return (PulseParams.QuadrangleParam) node(ConfigNode.ColorParam.COLOR_POWER_QUADRANGLE);
    }

    static PulseParams.VolumeParam volume() {
        return (PulseParams.VolumeParam) node(ConfigNode.PowerParam.PW_VOLUME);
    }

    static void applyMode(String value) {
        Settings2.ModeOption mode = (Settings2.ModeOption) node(ConfigNode.ParamKey.MODE);
        if (mode != null) mode.setTitle(value);
    }

    /** The quadrangle's own corners are set only in its manual mode; else the values it sends. */
    static void setCorners(PulseParams.QuadrangleParam node, int left, int right, int top, int bottom) {
        if (node.flagB) {
            node.setCorners(left, right, top, bottom);
        } else {
            node.autoCornerC = left;
            node.autoCornerD = right;
            node.autoCornerE = top;
            node.autoCornerF = bottom;
            node.activate();
        }
    }

    static int wrap(int index, int min, int max) {
        return index > max ? min : Math.max(index, min);
    }

    static Profile profile() {
        DeviceLinkManager manager = DeviceLinkManager.getInstance(null);
        return manager != null ? manager.getProfile() : null;
    }

    static app.ultrasound.ImageMode session() {
        DeviceLinkManager manager = DeviceLinkManager.getInstance(null);
        return manager != null ? manager.getSession() : null;
    }
}
