/*
 * Turns each raw probe frame into a display Frame and hands it to the session listener. process
 * stores the ScanSession in settings and reads the imaging mode from it, keeping one compounder
 * per mode. It has source decode the bytes, then runs the compounder for compound or biopsy
 * enhancement, reusing cachedData once the BD single-task limit is reached. It then optionally
 * runs scanConverter enhancement and calls buildFrame. buildFrame combines buildBaseData with the
 * color, power or PW builder that matches the mode. The build methods read their nodes from
 * settings, so they depend on process having stored a session first.
 */
package wifi.probe;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import model.BData;
import model.BmFrames;
import model.ColorData;
import model.Frame;
import model.PowerData;
import model.PwData;
import wifi.probe.ConfigNode.ColorParam;
import wifi.probe.ConfigNode.ImageFeature;
import wifi.probe.ConfigNode.ImagingMode;
import wifi.probe.ConfigNode.ParamKey;
import wifi.probe.ConfigNode.PowerParam;
import wifi.probe.PulseParams.*;
import wifi.probe.Settings2.*;
import wifi.probe.SettingTypes.*;

public class ImageProcessor extends FrameProcessor {

    /**
     * Replaced through compounderFactory each time the mode changes; while null, both the compound
     * and biopsy paths stay off.
     */
    public Codec compounder;

    public CompoundFactory compounderFactory;

    /**
     * Used only when the image-enhance level is above zero and a BASE node exists; its result
     * becomes the enhanced data passed to buildFrame.
     */
    public DelayScheduler scanConverter;

    /**
     * Set in the constructor; encode is applied to B image and enhanced data, decode to color and
     * power payloads.
     */
    public ByteCodec interpolator;

    public ByteUtils filter;

    /**
     * Holds the decoded B data most recently handed to the compounder.
     */
    public byte[] rawData;

    /**
     * Last compounder output, reused while the BD single-task limit holds; cleared whenever
     * neither compound nor biopsy is active, so a later re-enable cannot pick up an old frame.
     */
    public byte[] cachedData;

    /**
     * Last step of buildColorData; whatever it returns is the ColorData stored in the frame.
     */
    public SignalFilter sink;

    /**
     * Last step of buildPowerData, returning the PowerData stored in the frame.
     */
    public FrameFilter camera;

    /**
     * Assigned at the start of every process call; the build methods dereference it, so calling
     * them before any process call throws NullPointerException.
     */
    public ScanSession settings;

    /**
     * Loaded with the PW bytes in buildPwData, then read back as audio and spectrum data.
     */
    public BinaryBlock output;

    /**
     * Decodes raw bytes for a mode into a map read under "b_data", "suffix_data" and "miscs";
     * process dereferences it unconditionally, so it must be assigned before frames arrive.
     */
    public DataCodec source;

    /**
     * Mode the current compounder was created for; stays null until the first process call with a
     * factory set.
     */
    public String mode;

    /**
     * Applied by buildBaseData to the B data before it is stored as imageData.
     */
    public IdentityTransform transform;

    /**
     * Only transform and interpolator get defaults here; every other collaborator is assigned from
     * outside.
     */
    public ImageProcessor() {
        transform = IdentityTransform.INSTANCE;
        interpolator = BlockReverser.INSTANCE;
    }

    @Override
    public void process(byte[] data, Map<String, Object> params, BaseDevice state) {

        settings = (ScanSession) state;

        // Fallback used when the session has no MODE node.
        String prevMode = ImagingMode.MODE_B.toString();

        ScanSession scanSession = settings;
        ModeOption modeNode = (ModeOption) scanSession.lookupNode(ParamKey.MODE.toString());
        prevMode = modeNode != null ? modeNode.getDescription() : prevMode;

        // A null params map drops the frame entirely, and the listener is not called.
        if (params != null) {

            boolean compoundEnabled = false;
            boolean biopsyEnabled = false;

            float steerDegree = 0.0F;

            float biopsyVolume = 0.0F;
            float biopsyF0 = 0.0F;

            // A missing COMPOUND node forces compounding off below.
            FlagArraySetting compoundState = (FlagArraySetting) settings.lookupNode(
                    ImageFeature.COMPOUND.toString());

            // A new compounder is created whenever the imaging mode changes
            if (compounderFactory != null) {

                // The first call only records the mode, so the equals check below never runs on
                // null.
                if (mode == null) {
                    mode = prevMode;
                    compounder = compounderFactory.create(prevMode);
                }

                if (!mode.equals(prevMode)) {
                    mode = prevMode;
                    compounder = compounderFactory.create(prevMode);
                }
            }

            // A missing key counts as false; a present value must be a Boolean or the cast throws.
            compoundEnabled = (params.containsKey("compound_enabled") ?
                    ((Boolean) params.get("compound_enabled")).booleanValue() : false);

            if (compoundState != null && compoundEnabled) {

                boolean isEnabled = compoundState.isValid();
                // Compounding needs the request flag, a valid COMPOUND node and an existing
                // compounder.
                compoundEnabled = compounder != null && isEnabled;
                if (compoundEnabled) {
                    // Unboxing a missing "compound_steer_degree" value would throw
                    // NullPointerException, so callers enabling compounding must supply it.
                    steerDegree = (Float) params.get("compound_steer_degree");
                }
            } else {
                compoundEnabled = false;
            }

            ZoomOption zoomNode = (ZoomOption) settings.lookupNode(ParamKey.ZOOM.toString());
            // ZOOM node is assumed present; its capacity is what the compounder receives as zoom
            // ratio.
            int zoomRatio = zoomNode.getCapacity();
            // A null result skips the frame without notifying the listener.
            Map<String, Object> map = source.decodeValues(data, prevMode);

            if (map != null) {
                byte[] dataArray = (byte[]) map.get("b_data");

                AngleSetting biNode = (AngleSetting) settings.lookupNode(
                        ImageFeature.BIOPSY_ENHANCE.toString());

                // Biopsy enhancement is considered only when the BIOPSY_ENHANCE node exists and is
                // enabled.
                if (biNode != null && biNode.isEnabled()) {

                    biopsyEnabled = params.containsKey("biopsy_enhance_enabled") ?
                            ((Boolean) params.get("biopsy_enhance_enabled")).booleanValue() : false;

                    if (biopsyEnabled) {
                        steerDegree = (Float) params.get("compound_steer_degree");
                        // The node's minimum threshold and low limit become the volume and f0
                        // arguments of the compounder.
                        biopsyVolume = biNode.getMinThreshold();
                        biopsyF0 = biNode.getLowLimit();
                    }
                }

                // compoundEnabled already includes the compounder check; biopsy gets the same
                // guard here, so encodeFull below is never called on null.
                boolean biEnabled = biopsyEnabled && compounder != null;
                byte[] newData;

                if (!compoundEnabled && !biEnabled) {
                    cachedData = null;
                } else {
                    boolean step = false;

                    // The mode comes from prevMode, which includes the B-mode fallback.
                    // Triggering only applies in BD mode.
                    if (prevMode.equals(ImagingMode.MODE_BD.toString())) {

                        SingleTaskParam node = (SingleTaskParam) settings.lookupNode(
                                PowerParam.PW_SINGLE_TASK.toString());

                        // The node is advanced only while isEngaged holds. The trigger is read
                        // afterwards, so the increment can change it.
                        if (node.isEngaged()) {
                            node.increment();
                        }
                        // step can only become true in BD mode; every other mode compounds each
                        // frame.
                        step = node.isLimitReached();
                    }

                    // While triggered, the last compounded frame is reused
                    if (step) {
                        byte[] cached = cachedData;
                        // Until a compounded frame exists, the freshly decoded data passes through
                        // uncompounded.
                        if (cached != null) {
                            dataArray = cached;
                        }
                    } else {

                        rawData = dataArray;
                        // Both flags go in one call, so a single pass covers compound only, biopsy
                        // only or both.
                        newData = compounder.encodeFull(dataArray, steerDegree, zoomRatio,
                                prevMode, compoundEnabled, biEnabled, biopsyVolume, biopsyF0);

                        cachedData = newData;
                        dataArray = newData;
                    }
                }

                // A null result from decoding or compounding skips the frame.
                if (dataArray != null) {

                    byte[] origin = null;

                    ImageSetting imageNode = (ImageSetting) settings.lookupNode(
                            ImageFeature.IMAGE_ENHANCE.toString());

                    // A missing IMAGE_ENHANCE node yields level 0, which skips scan-converter
                    // enhancement.
                    int enhance = imageNode != null ? imageNode.getSecond() : 0;

                    if (scanConverter != null && enhance > 0) {

                        BaseOption b2 = (BaseOption) settings.lookupNode(ParamKey.BASE.toString());
                        if (b2 != null) {
                            // The BASE node's max and min are passed as the base and blank
                            // arguments.
                            int base = b2.getMax();
                            int blank = b2.getMin();

                            origin = scanConverter.enhance(dataArray, base, blank, enhance);
                        }
                    }

                    // Unchecked cast; it is forwarded to buildFrame, which stores it under "miscs"
                    // when not null.
                    Map<String, Object> misc = (Map<String, Object>) map.get("miscs");

                    // "suffix_data" is the mode-specific payload (color, power or PW bytes) given
                    // to the matching builder.
                    Frame frame = buildFrame(dataArray, origin, (byte[]) map.get(
                            "suffix_data"), misc, prevMode, steerDegree);

                    // Without a listener the frame is built and then discarded.
                    if (settings.listener != null) {
                        Map<String, Object> update;

                        update = new HashMap<>();

                        update.put("raw_image", frame);

                        settings.listener.onData(update);
                    }
                }
            }
        }
    }

    /**
     * Fills BData from b and the session nodes; extended fields are set only when a DYNAMIC_RANGE
     * node exists.
     */
    public BData buildBaseData(byte[] b, byte[] bResult) {

        byte[] raw = transform.encode(b);

        BData data = new BData();

        data.imageData = raw;
        data.enhancedData = bResult;
        // enhanced records whether scan-converter output exists; it is null when enhancement was
        // skipped.
        data.enhanced = bResult != null;

        // BASE is optional; without it max, min, ratio and baseGain keep BData's defaults.
        BaseOption b2 = (BaseOption) settings.lookupNode(ParamKey.BASE.toString());
        if (b2 != null) {
            data.max = b2.getMax();
            data.min = b2.getMin();
            data.ratio = b2.getRatio();
            data.baseGain = b2.getGain();
        }
        // GRAY_MAP and GAIN nodes are cast and dereferenced directly, so both must exist in the
        // session.
        data.grayMap = ((GrayMapOption) settings.lookupNode(ParamKey.GRAY_MAP.toString())).getSupportedChannels();

        data.gain = ((IntOption) settings.lookupNode(ParamKey.GAIN.toString())).getEnd();

        ZoomOption zoom = (ZoomOption) settings.lookupNode(ParamKey.ZOOM.toString());
        // All three zoom values are read at the same index, the node's current capacity.
        data.zoomRaw = zoom.getRawAt(zoom.getCapacity());
        data.depth = zoom.getScaleAt(zoom.getCapacity());
        data.zoomWeight = zoom.getWeightAt(zoom.getCapacity());

        RangeSetting dnNode = (RangeSetting) settings.lookupNode(ImageFeature.DYNAMIC_RANGE.toString());

        if (dnNode != null) {

            data.extended = true;
            data.dynamicRange = dnNode.getBrightness();

            // The enhance level is recorded only alongside enhanced data.
            if (bResult != null) {
                ImageSetting node = (ImageSetting) settings.lookupNode(ImageFeature.IMAGE_ENHANCE.toString());
                data.enhance = node.getSecond();
            }

            HarmonicSetting node = (HarmonicSetting) settings.lookupNode(ImageFeature.HARMONIC.toString());
            data.harmonic = node.isRunning();
            // harmonicValue later becomes the PW centerFreq in buildPwData.
            data.harmonicValue = node.getScaledValue(node.isRunning());

            FocusSetting fS = (FocusSetting) settings.lookupNode(ImageFeature.FOCUS.toString());
            data.extended = true;
            data.focus = fS.getCurve(fS.getWidth());
            data.compound = ((FlagArraySetting) settings.lookupNode(ImageFeature.COMPOUND.toString())).isValid();
        }
        return data;
    }

    /**
     * Reads every color setting at its current index and passes the result through sink, which
     * produces the returned object.
     */
    public ColorData buildColorData(BData bData, byte[] data) {

        ColorData clrData = new ColorData();

        clrData.f0 = ((ColorF0Param) settings.lookupNode(ColorParam.COLOR_F0.toString())).getRatio();

        ColorGainParam cG = (ColorGainParam) settings.lookupNode(ColorParam.COLOR_POWER_GAIN.toString());
        clrData.gain = cG.getHeight();

        clrData.wallFilter = ((WallFilterParam) settings.lookupNode(ColorParam.COLOR_POWER_WF.toString())).getMin();

        ColorPrfParam pRF = (ColorPrfParam) settings.lookupNode(ColorParam.COLOR_POWER_PRF.toString());
        clrData.prf = pRF.lookup(pRF.getColumns());

        ColorFocusParam fP = (ColorFocusParam) settings.lookupNode(ColorParam.COLOR_POWER_FOCUS.toString());

        clrData.focus = fP.rowAt(fP.getRows());

        QuadrangleParam qP = (QuadrangleParam) settings.lookupNode(ColorParam.COLOR_POWER_QUADRANGLE.toString());

        clrData.quadVersion = qP.getVersion();
        clrData.colStride = qP.getColStride();
        clrData.rowStride = qP.getRowStride();
        clrData.timeout = qP.getTimeout();
        clrData.quadRatio = qP.ratioOf(qP.getChannels());

        clrData.rawColorData = data;
        // Both fields share one array here; buildFrame later replaces colorData with the decoded
        // copy, leaving rawColorData as received.
        clrData.colorData = data;

        // The PRF column index goes along so sink can use the same index as the prf value above.
        return sink.apply(clrData, bData, pRF.getColumns());
    }

    /**
     * Collects PW settings and the gate position, and splits bytes through output into audio and
     * spectrum data.
     */
    public PwData buildPwData(BData bData, byte[] bytes) {

        PwData pwData = new PwData();

        F0Param f0 = (F0Param) settings.lookupNode(PowerParam.PW_F0.toString());
        pwData.f0 = f0.getRatio();
        // the centre frequency (MHz) the frame was taken at, as the viewers' f0 label shows it
        pwData.centerFreq = bData.harmonicValue;

        PrfParam prf = (PrfParam) settings.lookupNode(PowerParam.PW_PRF.toString());
        // prf, prfScale and prfValue are all read at the same column index.
        pwData.prf = prf.lookup(prf.getColumns());
        pwData.prfScale = prf.scaleAt(prf.getColumns());
        pwData.prfValue = prf.valueAt(prf.getColumns());

        FocusParam fP = (FocusParam) settings.lookupNode(PowerParam.PW_FOCUS.toString());
        pwData.focus = fP.rowAt(fP.getRows());

        SteerParam sP = (SteerParam) settings.lookupNode(PowerParam.PW_STEER.toString());
        pwData.steer = sP.offsetOf(sP.getEnd());

        GainParam gain = (GainParam) settings.lookupNode(PowerParam.PW_GAIN.toString());
        pwData.gain = gain.getMid();

        DynamicRangeParam dR = (DynamicRangeParam) settings.lookupNode(
                PowerParam.PW_DYNAMIC_RANGE.toString());
        pwData.dynamicRange = dR.getWidth();

        VolumeParam vP = (VolumeParam) settings.lookupNode(PowerParam.PW_VOLUME.toString());
        pwData.blockCount = vP.getBlockCount();
        pwData.average = (int) vP.getAverage();
        pwData.volume = vP.gainOf(vP.getFrameCount());
        pwData.sampleRate = vP.getSampleRate();
        // The gate as PwViewer reads it: its line, its first sample and its end (the sample
        // volume's length further down).
        pwData.startX = vP.getSampleRate();
        pwData.topY = vP.getBlockCount();
        // Gate end is start plus the volume's band; for example topY 40 with a band of 12 gives
        // bottomY 52.
        pwData.bottomY = pwData.topY + vP.bandOf(vP.getFrameCount());

        pwData.data = bytes;

        AngleParam aP = (AngleParam) settings.lookupNode(PowerParam.PW_ANGLE.toString());
        pwData.angle = (int) aP.getAngle();

        // output is shared state, so the bytes must be set before the payload and bytes are read
        // back.
        output.setBytes(bytes);

        pwData.audioData = output.getPayload();
        pwData.spectrumData = output.getBytes();

        return pwData;
    }

    /**
     * Same color-power settings as buildColorData, with independent copies of the payload passed
     * through camera.
     */
    public PowerData buildPowerData(BData bData, byte[] bytes) {

        PowerData pwData = new PowerData();
        ColorGainParam cGain = (ColorGainParam) settings.lookupNode(ColorParam.COLOR_POWER_GAIN.toString());

        pwData.gain = cGain.getHeight();

        WallFilterParam wFilter = (WallFilterParam) settings.lookupNode(ColorParam.COLOR_POWER_WF.toString());

        pwData.wallFilter = wFilter.getMin();

        ColorPrfParam pRF = (ColorPrfParam) settings.lookupNode(ColorParam.COLOR_POWER_PRF.toString());

        pwData.prf = pRF.lookup(pRF.getColumns());

        ColorFocusParam fP = (ColorFocusParam) settings.lookupNode(ColorParam.COLOR_POWER_FOCUS.toString());
        pwData.focus = fP.rowAt(fP.getRows());

        QuadrangleParam qP = (QuadrangleParam) settings.lookupNode(ColorParam.COLOR_POWER_QUADRANGLE.toString());

        pwData.quadVersion = qP.getVersion();
        pwData.colStride = qP.getColStride();
        pwData.rowStride = qP.getRowStride();
        pwData.timeout = qP.getTimeout();
        pwData.quadRatio = qP.ratioOf(qP.getChannels());

        // Two copies keep rawPowerData intact when buildFrame replaces powerData with its decoded
        // form; null bytes would throw here.
        pwData.rawPowerData = new byte[bytes.length];
        pwData.powerData = new byte[bytes.length];

        System.arraycopy(bytes, 0, pwData.rawPowerData, 0, pwData.rawPowerData.length);
        System.arraycopy(bytes, 0, pwData.powerData, 0, pwData.powerData.length);

        return camera.apply(pwData, bData, pRF.getColumns());
    }

    /**
     * Creates probe and settings metadata, base data and the mode payload, storing each under its
     * own key in frame.data.
     */
    public final Frame buildFrame(byte[] b, byte[] bResult, byte[] data, Map<String, Object> state, String mode,
                                  float compoundSteerDegree) {

        Frame frame = new Frame();
        frame.date = new Date();
        frame.probeName = settings.getProbe().getName();
        frame.probeVersion = settings.getProbe().getVersion();
        frame.probeSetName = settings.getProbeSet().getName();
        frame.settingsName = settings.getActiveSettings().getLabel();

        BData bData = buildBaseData(b, bResult);

        // Set after buildBaseData so every mode's BData carries the steer angle actually used.
        bData.steerDegree = compoundSteerDegree;

        // Mode strings are matched exactly; a mode outside the five branches leaves frame.data as
        // Frame's constructor set it.
        if (mode.equals(ImagingMode.MODE_B.toString())) {

            bData.imageData = interpolator.encode(bData.imageData);
            bData.enhancedData = interpolator.encode(bData.enhancedData);
            Map<String, Object> map = new HashMap<>();

            map.put("b_data", bData);
            frame.data = map;

        } else if (mode.equals(ImagingMode.MODE_BM.toString())) {

            bData.imageData = interpolator.encode(bData.imageData);
            bData.enhancedData = interpolator.encode(bData.enhancedData);

            Map<String, Object> map = new HashMap<>();
            map.put("b_data", bData);
            frame.data = map;

            // BM mode returns the frame wrapped by BmFrames with the current BM line.
            frame = BmFrames.withLine(frame, ((BmLineOption) settings.lookupNode(
                    ParamKey.BM_LINE.toString())).getLine());

        } else if (mode.equals(ImagingMode.MODE_BC.toString())) {

            // Built before the B data is encoded, so sink works with the unencoded BData.
            ColorData dat = buildColorData(bData, data);
            bData.imageData = interpolator.encode(bData.imageData);
            bData.enhancedData = interpolator.encode(bData.enhancedData);

            dat.colorData = interpolator.decode(dat.colorData);

            Map<String, Object> map = new HashMap<>();
            map.put("b_data", bData);
            map.put("color_data", dat);

            frame.data = map;

        } else if (mode.equals(ImagingMode.MODE_BP.toString())) {

            // Same order as the color branch: camera sees the unencoded BData.
            PowerData dat = buildPowerData(bData, data);
            bData.imageData = interpolator.encode(bData.imageData);
            bData.enhancedData = interpolator.encode(bData.enhancedData);

            dat.powerData = interpolator.decode(dat.powerData);

            Map<String, Object> map = new HashMap<>();
            map.put("b_data", bData);
            map.put("power_data", dat);

            frame.data = map;

        } else if (mode.equals(ImagingMode.MODE_BD.toString())) {

            // Built first so it reads harmonicValue and the other BData fields before encoding.
            PwData dat = buildPwData(bData, data);
            bData.imageData = interpolator.encode(bData.imageData);
            bData.enhancedData = interpolator.encode(bData.enhancedData);
            Map<String, Object> map = new HashMap<>();

            map.put("b_data", bData);
            map.put("pw_data", dat);

            frame.data = map;
        }

        // Added to whichever map the mode branch created.
        if (state != null) {
            frame.data.put("miscs", state);
        }

        return frame;
    }
}
