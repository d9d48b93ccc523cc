/*
 * Turns one raw device frame into a Frame and passes it to the device's listener. process reads
 * the current mode for the frame's channel tag and decodes the bytes with rawSource. It may run
 * them through compoundProcessor for steering or biopsy enhancement, and through biopsyEnhancer
 * for image enhancement. It then calls buildResult, which adds per-mode data built by createBData
 * and the color, power and PW helpers. pipelineContext is set at the start of process and read by
 * every helper, so the helpers need process to have run first; lastMode and compoundProcessor
 * persist between frames.
 */
package wifi.probe;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import model.BData;
import model.BmFrames;
import model.ColorData;
import model.Frame;
import model.PowerData;
import model.PwData;

public class RawDataProcessor2 extends FrameProcessor {
    public ImageController pipelineContext;
    public DataCodec rawSource;
    public SignalFilter byteTransformer;
    public ByteCodec imageMapper;
    public CompoundFactory compoundFactory;
    /**
     * Stays null while compoundFactory is null, and then neither steering nor biopsy enhancement
     * can run.
     */
    public Codec compoundProcessor;
    /**
     * Mode of the previous frame, compared with each new mode to decide whether compoundProcessor
     * is rebuilt.
     */
    public String lastMode;
    public float defaultSteer;
    /**
     * Replaced on every process call by the node map for that frame's tag.
     */
    public Map<String, ConfigNode> modeParams;
    public DelayScheduler biopsyEnhancer;
    public FrameFilter scanSettings;
    public BinaryBlock pwFilter;
    public ByteUtils mapper;
    public IdentityTransform bufferConverter;

    /**
     * Besides the map, only bufferConverter and imageMapper get values here. rawSource is read on
     * every frame, byteTransformer on BC frames, scanSettings on BP frames and pwFilter on BD
     * frames, so these must be assigned before process runs; biopsyEnhancer and compoundFactory
     * are checked for null.
     */
    public RawDataProcessor2() {
        modeParams = new HashMap<>();
        bufferConverter = IdentityTransform.INSTANCE;
        imageMapper = BlockReverser.INSTANCE;
    }

    @Override
    public void process(byte[] raw, Map<String, Object> params, BaseDevice device) {
        // The MODE node's value is collected; the source's listNames are its modes, not node names.
        String[] key = {ConfigNode.ParamKey.MODE.toString()};
        pipelineContext = (ImageController) device;
        // tag must hold an Integer; a missing tag unboxes null and throws NullPointerException.
        // The same index picks the channel for every node lookup below.
        int index = (int) params.get("tag");
        modeParams = pipelineContext.getNodeMap(index);
        Map<String, Object> modes = pipelineContext.nodeTree.collectValues(key, modeParams);//collect mode
        String mode = (String) modes.get(ConfigNode.ParamKey.MODE.toString());
        SettingTypes.FlagArraySetting compoundConf = (SettingTypes.FlagArraySetting) pipelineContext.lookupNodeAt(ConfigNode.ImageFeature.COMPOUND.toString(), index);
        // The codec is made on the first frame and again whenever the mode differs from the
        // previous one; for modes B, B, BC it is created on frames one and three.
        if(compoundFactory != null) {
            if (lastMode == null) {
                lastMode = mode;
                compoundProcessor = compoundFactory.create(mode);
            }
            if(!lastMode.equals(mode)){
                lastMode = mode;
                compoundProcessor = compoundFactory.create(mode);
            }
        }

        boolean compound_enabled;
        // An absent compound_enabled counts as false.
        if(params.containsKey("compound_enabled"))
            compound_enabled = (boolean) params.get("compound_enabled");
        else
            compound_enabled = false;
        boolean steerEnable = false;
        float angle = 0;
        // Steering needs the COMPOUND node, the compound_enabled flag, a valid node and a codec;
        // only then is compound_steer_degree read, and it must then hold a Float.
        if(compoundConf != null && compound_enabled){
            steerEnable = compoundConf.isValid() && compoundProcessor != null;
            if (steerEnable)
                angle = (float) params.get("compound_steer_degree");
        }
        // The ZOOM node must exist for this index, since its capacity is read without a null
        // check.
        int zoomIndex = ((Settings2.ZoomOption) (pipelineContext.lookupNodeAt(ConfigNode.ParamKey.ZOOM.toString(), index))).getCapacity();
        Map<String, Object> results = rawSource.decodeValues(raw, mode);
        // A null decode drops the frame with no listener call and no log, after lastMode and the
        // codec have already been updated.
        if(results==null) return;
        byte[] data = (byte[]) results.get("b_data");
        boolean biopsyEnhancerEnable = false;
        float biopsyThresh = 0;
        float biopsyGain = 0;
        SettingTypes.AngleSetting biopsyConf = (SettingTypes.AngleSetting)pipelineContext.lookupNodeAt(ConfigNode.ImageFeature.BIOPSY_ENHANCE.toString(), index);
        // Biopsy enhancement needs the node, its enabled flag and a true biopsy_enhance_enabled
        // param; it then overwrites angle with compound_steer_degree even when steering is off,
        // and takes threshold and gain from the node.
        if(biopsyConf != null) {
            if(biopsyConf.isEnabled()) {
                if (params.containsKey("biopsy_enhance_enabled"))
                    biopsyEnhancerEnable =  (boolean) params.get("biopsy_enhance_enabled");
                if(biopsyEnhancerEnable) {
                    angle = (float) params.get("compound_steer_degree");
                    biopsyThresh = biopsyConf.getMinThreshold();
                    biopsyGain =  biopsyConf.getLowLimit();
                    biopsyEnhancerEnable = true;
                }
            }
        }
        // Without a codec, biopsy enhancement is switched off again; with the node enabled and the
        // param true but no compoundFactory, the decoded b_data goes on unchanged.
        if(biopsyEnhancerEnable && compoundProcessor != null)
            biopsyEnhancerEnable = true;
        else
            biopsyEnhancerEnable = false;
        // image is the decoded b_data unless steering or biopsy is on, in which case the codec's
        // output replaces it and may be null.
        byte[] image = data;
        if (steerEnable|| biopsyEnhancerEnable)
            image = compoundProcessor.encodeFull(data, angle, zoomIndex, mode, steerEnable, biopsyEnhancerEnable,biopsyThresh, biopsyGain );
        if (image != null) {

            SettingTypes.ImageSetting imageConf = (SettingTypes.ImageSetting) pipelineContext.lookupNodeAt(ConfigNode.ImageFeature.IMAGE_ENHANCE.toString(), index);
            int enhancedGain = 0;
            if (imageConf != null)
                enhancedGain = imageConf.getSecond();
            byte[] enhancedBuf = null;
            // An enhanced buffer is made only with a biopsyEnhancer, a positive IMAGE_ENHANCE gain
            // and a BASE node; otherwise it stays null and createBData marks the frame as not
            // enhanced.
            if(biopsyEnhancer != null && enhancedGain > 0) {
                Settings2.BaseOption baseOption = (Settings2.BaseOption)pipelineContext.lookupNodeAt(ConfigNode.ParamKey.BASE.toString(), index);
                if (baseOption != null) {
                    int max = baseOption.getMax();
                    int min = baseOption.getMin();
                    enhancedBuf = biopsyEnhancer.enhance(image, max, min, enhancedGain);
                }
            }
            Map<String, Object> miscs = null;
            // miscs and suffix_data are both optional in the decoder's result and stay null when
            // absent; a BP frame without suffix_data makes createPowerData throw on buffer.length.
            if(results.containsKey("miscs")) {
                miscs = (Map<String, Object>) results.get("miscs");
            }
            byte[] suffix = null;
            if (results.containsKey("suffix_data")) {
                suffix = (byte[]) results.get("suffix_data");
            }
            Frame frame = buildResult(image, enhancedBuf, suffix, miscs, index, mode, angle);
            // The sensor value goes into the same data map that buildResult filled, next to
            // trans_index.
            if(params.containsKey("sensor"))
                frame.data.put("sensor", params.get("sensor"));
            // The listener gets a new map with the single key raw_image; with no listener the
            // frame is dropped.
            if (pipelineContext.listener != null) {
                Map<String, Object> arg = new HashMap<String, Object>();
                arg.put("raw_image", frame);
                pipelineContext.listener.onData(arg);
            }

        } else {
            // Reached when the codec returns null or the decoded result has no b_data.
            Log.e("TTTT", "processRawData compound error");
        }

    }

    public BData createBData(byte[] data, byte[] enhancedData, int index) {
        byte[] raw = data;
        // bufferConverter runs here, before buildResult applies imageMapper, so the data passes
        // through both in that order.
        byte[] bBuf = bufferConverter.encode(raw);

        BData bData = new BData();
        bData.data = bBuf;
        bData.enhancedData = enhancedData;
        bData.enhanced = enhancedData != null;
        Settings2.BaseOption baseOption = (Settings2.BaseOption) pipelineContext.lookupNodeAt(ConfigNode.ParamKey.BASE.toString(), index);
        // Without a BASE node, max, min, ratio and baseGain keep BData's defaults.
        if (baseOption != null) {
            bData.max = baseOption.getMax();
            bData.min = baseOption.getMin();
            bData.ratio = baseOption.getRatio();
            bData.baseGain = baseOption.getGain();
        }
        // GRAY_MAP, GAIN and ZOOM are read without null checks, so every frame needs all three
        // nodes for this index.
        bData.grayChannels = ((Settings2.GrayMapOption) pipelineContext.lookupNodeAt(ConfigNode.ParamKey.GRAY_MAP.toString(), index)).getSupportedChannels();
        Settings2.IntOption gain = (Settings2.IntOption) pipelineContext.lookupNodeAt(ConfigNode.ParamKey.GAIN.toString(), index);
        bData.gain = gain.getEnd();
        //analyse zoom
        Settings2.ZoomOption zoom = (Settings2.ZoomOption) pipelineContext.lookupNodeAt(ConfigNode.ParamKey.ZOOM.toString(), index);
        // Raw, scale and weight are all read at the current zoom capacity, the same index
        // process passes to the codec.
        bData.zoomRaw = zoom.getRawAt(zoom.getCapacity());
        bData.depth = zoom.getScaleAt(zoom.getCapacity());
        bData.zoomWeight = zoom.getWeightAt(zoom.getCapacity());

        SettingTypes.RangeSetting dynamicRangeConf = (SettingTypes.RangeSetting) pipelineContext.lookupNodeAt(ConfigNode.ImageFeature.DYNAMIC_RANGE.toString(), index);
        // Everything in this block needs DYNAMIC_RANGE; when it is present, HARMONIC and FOCUS
        // must be present too, as they are used unchecked.
        if (dynamicRangeConf != null) {
            bData.hasDynamicRange = true;
            bData.dynamicRange = dynamicRangeConf.getBrightness();
            // enhancedData is non-null only when process found an IMAGE_ENHANCE node. That
            // guarantees the lookup below is not null.
            if (enhancedData != null) {
                bData.enhance = ((SettingTypes.ImageSetting) pipelineContext.lookupNodeAt(ConfigNode.ImageFeature.IMAGE_ENHANCE.toString(), index)).getSecond();
            }
            SettingTypes.HarmonicSetting harmonicSetting = (SettingTypes.HarmonicSetting) pipelineContext.lookupNodeAt(ConfigNode.ImageFeature.HARMONIC.toString(), index);
            bData.harmonicOn = harmonicSetting.isRunning();
            // The scaled value is taken for the node's current running state, the same flag stored
            // in harmonicOn.
            bData.harmonicScaled = harmonicSetting.getScaledValue(harmonicSetting.isRunning());

            SettingTypes.FocusSetting b_focusSetting = (SettingTypes.FocusSetting) pipelineContext.lookupNodeAt(ConfigNode.ImageFeature.FOCUS.toString(), index);
            bData.hasDynamicRange = true;
            // The curve is picked by the focus node's own current mode.
            bData.focusCurve = b_focusSetting.getCurve(b_focusSetting.getMode());

            // Unlike process, this assumes the COMPOUND node exists whenever DYNAMIC_RANGE
            // does.
            bData.compoundOn = ((SettingTypes.FlagArraySetting) pipelineContext.lookupNodeAt(ConfigNode.ImageFeature.COMPOUND.toString(), index)).isValid();
        }
        return bData;
    }

    public ColorData createColorData(BData bData, byte[] raw, int index) {
        ColorData colorData = new ColorData();
        //prepare params
        colorData.f0 = ((PulseParams.ColorF0Param) pipelineContext.lookupNodeAt(ConfigNode.ColorParam.COLOR_F0.toString(), index)).getRatio();
        colorData.gain = ((PulseParams.ColorGainParam) pipelineContext.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_GAIN.toString(), index)).getHeight();
        colorData.wallFilter = ((PulseParams.WallFilterParam) pipelineContext.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_WF.toString(), index)).getMin();
        PulseParams.ColorPrfParam colorPrfConf = ((PulseParams.ColorPrfParam) pipelineContext.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_PRF.toString(), index));
        // prf is looked up at the node's column count, and the same count is passed to
        // byteTransformer.apply at the end.
        colorData.prf = colorPrfConf.lookup(colorPrfConf.getColumns());
        PulseParams.ColorFocusParam colorFocusSetting = ((PulseParams.ColorFocusParam) pipelineContext.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_FOCUS.toString(), index));
        colorData.focus = colorFocusSetting.rowAt(colorFocusSetting.getRows());

        PulseParams.QuadrangleParam colorQuadrangleSetting = ((PulseParams.QuadrangleParam) pipelineContext.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_QUADRANGLE.toString(), index));

        colorData.version = colorQuadrangleSetting.getVersion();
        colorData.colStride = colorQuadrangleSetting.getColStride();
        colorData.rowStride = colorQuadrangleSetting.getRowStride();
        colorData.timeout = colorQuadrangleSetting.getTimeout();
        colorData.ratio = colorQuadrangleSetting.ratioOf(colorQuadrangleSetting.getChannels());
        // raw and bytes both refer to the suffix array, which is null when the decoder gave no
        // suffix_data; buildResult later replaces bytes on the returned object with the result of
        // imageMapper.decode.
        colorData.raw = raw;
        colorData.bytes = raw;

        // The result is whatever byteTransformer.apply returns, which need not be colorData
        // itself.
        return byteTransformer.apply(colorData, bData, colorPrfConf.getColumns());
    }

    public PwData createPwData(BData bData, byte[] raw, int index) {
        PwData pwData = new PwData();
        pwData.f0 = ((PulseParams.F0Param) pipelineContext.lookupNodeAt(ConfigNode.PowerParam.PW_F0.toString(), index)).getRatio();
        PulseParams.PrfParam prfSetting = ((PulseParams.PrfParam) pipelineContext.lookupNodeAt(ConfigNode.PowerParam.PW_PRF.toString(), index));
        // prf, prfScale and prfValue are all read at the PRF node's column count.
        pwData.prf = prfSetting.lookup(prfSetting.getColumns());
        pwData.prfScale = prfSetting.scaleAt(prfSetting.getColumns());
        pwData.prfValue = prfSetting.valueAt(prfSetting.getColumns());

        PulseParams.FocusParam focusSetting = (PulseParams.FocusParam) pipelineContext.lookupNodeAt(ConfigNode.PowerParam.PW_FOCUS.toString(), index);
        pwData.focus = focusSetting.rowAt(focusSetting.getRows());
        PulseParams.SteerParam steer = (PulseParams.SteerParam) pipelineContext.lookupNodeAt(ConfigNode.PowerParam.PW_STEER.toString(), index);
        pwData.steer = steer.offsetOf(steer.getEnd());
        // spectrum data prepare
        PulseParams.GainParam pwGain = ((PulseParams.GainParam) pipelineContext.lookupNodeAt(ConfigNode.PowerParam.PW_GAIN.toString(), index));
        pwData.gain = pwGain.getMid();
        pwData.dynamicWidth = ((PulseParams.DynamicRangeParam) pipelineContext.lookupNodeAt(ConfigNode.PowerParam.PW_DYNAMIC_RANGE.toString(), index)).getWidth();

        // audio prepare
        PulseParams.VolumeParam audioSetting = (PulseParams.VolumeParam) pipelineContext.lookupNodeAt(ConfigNode.PowerParam.PW_VOLUME.toString(), index);
        pwData.blockCount = audioSetting.getBlockCount();
        pwData.average = (int)(audioSetting.getAverage());
        pwData.gainValue = audioSetting.gainOf(audioSetting.getFrameCount());
        pwData.sampleRate = audioSetting.getSampleRate();
        pwData.raw = raw;
        PulseParams.AngleParam tmp = (PulseParams.AngleParam) pipelineContext.lookupNodeAt(ConfigNode.PowerParam.PW_ANGLE.toString(), index);

        pwData.angle = (int) tmp.getAngle();

        // setBytes is called before payload and bytes are read from pwFilter, which is one object
        // shared by every BD frame.
        pwFilter.setBytes(raw);
        pwData.payload = pwFilter.getPayload();
        pwData.bytes = pwFilter.getBytes();
        return pwData;
    }

    public PowerData createPowerData(BData bData, byte[] buffer, int index) {
        PowerData powerData = new PowerData();
        PulseParams.ColorGainParam colorGainSetting = (PulseParams.ColorGainParam) pipelineContext.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_GAIN.toString(), index);
        powerData.gain = colorGainSetting.getHeight();
        PulseParams.WallFilterParam colorWallFilterSetting = (PulseParams.WallFilterParam) pipelineContext.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_WF.toString(), index);
        powerData.wallFilter = colorWallFilterSetting.getMin();
        PulseParams.ColorPrfParam colorPrfSetting = (PulseParams.ColorPrfParam) pipelineContext.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_PRF.toString(), index);
        powerData.prf = colorPrfSetting.lookup(colorPrfSetting.getColumns());
        PulseParams.ColorFocusParam colorFocusSetting = (PulseParams.ColorFocusParam) pipelineContext.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_FOCUS.toString(), index);
        powerData.focus = colorFocusSetting.rowAt(colorFocusSetting.getRows());
        PulseParams.QuadrangleParam colorQuadrangleSetting = (PulseParams.QuadrangleParam) pipelineContext.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_QUADRANGLE.toString(), index);
        powerData.version = colorQuadrangleSetting.getVersion();
        powerData.colStride = colorQuadrangleSetting.getColStride();
        powerData.rowStride = colorQuadrangleSetting.getRowStride();
        powerData.timeout = colorQuadrangleSetting.getTimeout();
        powerData.ratio = colorQuadrangleSetting.ratioOf(colorQuadrangleSetting.getChannels());

        // raw and buffer are two fresh copies of the suffix bytes, so buildResult's later
        // replacement of buffer leaves raw and the caller's array untouched; a null suffix throws
        // here.
        powerData.raw = new byte[buffer.length];
        powerData.buffer = new byte[buffer.length];

        System.arraycopy(buffer, 0, powerData.raw, 0, powerData.raw.length);
        System.arraycopy(buffer, 0, powerData.buffer, 0, powerData.buffer.length);
        // Returns scanSettings' result for the PRF column count, which need not be powerData
        // itself.
        return scanSettings.apply(powerData, bData, colorPrfSetting.getColumns());
    }

    public final Frame buildResult(byte[] data, byte[] enhancedData, byte[] sufix, Map<String, Object> more, int index, String mode, float angle) {
        Frame result = new Frame();
        result.date = new Date();
        // Session and stream ids come from the probe's name and version, the entry name from its
        // channel at index, and label from the settings at index.
        result.sessionId = pipelineContext.getProbe().getName();
        result.streamId = pipelineContext.getProbe().getVersion();
        result.entryName = pipelineContext.getProbe().getChannel(index).getName();
        result.label = pipelineContext.getSettingsAt(index).getLabel();
        BData bData = createBData(data, enhancedData, index);
        // steerDegree is the angle from process: 0 unless steering or the biopsy param read
        // compound_steer_degree.
        bData.steerDegree = angle;
        // B and BM carry only b_data; BC, BP and BD build their extra data from bData before its
        // arrays are replaced by imageMapper output, and any other mode gets no b_data entry.
        if (mode.equals(ConfigNode.ImagingMode.MODE_B.toString())) {
            bData.data = imageMapper.encode(bData.data);
            bData.enhancedData = imageMapper.encode(bData.enhancedData);
            Map<String, Object> args = new HashMap<>();
            args.put("b_data", bData);
            result.data = args;
        } else if (mode.equals(ConfigNode.ImagingMode.MODE_BM.toString())) {
            bData.data = imageMapper.encode(bData.data);
            bData.enhancedData = imageMapper.encode(bData.enhancedData);
            Map<String, Object> args = new HashMap<>();
            args.put("b_data", bData);
            result.data = args;
            // BM_LINE is looked up without the channel index, unlike the other nodes.
            Settings2.BmLineOption bmLineOption = (Settings2.BmLineOption) pipelineContext.lookupNode(ConfigNode.ParamKey.BM_LINE.toString());
            int line = bmLineOption.getLine();
            // From here on, result is the frame returned by withLine, so miscs and trans_index go
            // into its data.
            result = BmFrames.withLine(result, line);
        } else if (mode.equals(ConfigNode.ImagingMode.MODE_BC.toString())) {
            ColorData colorData = createColorData(bData, sufix, index);
            bData.data = imageMapper.encode(bData.data);
            bData.enhancedData = imageMapper.encode(bData.enhancedData);
            // Color bytes go through imageMapper.decode, while the B arrays go through encode.
            colorData.bytes = imageMapper.decode(colorData.bytes);
            Map<String, Object> args = new HashMap<>();
            args.put("b_data", bData);
            args.put("color_data", colorData);
            result.data = args;
        } else if (mode.equals(ConfigNode.ImagingMode.MODE_BP.toString())) {
            PowerData scanData = createPowerData(bData, sufix, index);
            bData.data = imageMapper.encode(bData.data);
            bData.enhancedData = imageMapper.encode(bData.enhancedData);
            scanData.buffer = imageMapper.decode(scanData.buffer);
            Map<String, Object> args = new HashMap<>();
            args.put("b_data", bData);
            args.put("power_data", scanData);
            result.data = args;
        } else if (mode.equals(ConfigNode.ImagingMode.MODE_BD.toString())) {
            PwData pwData = createPwData(bData, sufix, index);
            bData.data = imageMapper.encode(bData.data);
            bData.enhancedData = imageMapper.encode(bData.enhancedData);
            Map<String, Object> args = new HashMap<>();
            args.put("b_data", bData);
            args.put("pw_data", pwData);
            result.data = args;
        }

        if (more != null) {
            // miscs is added only when the decoder returned it.
            result.data.put("miscs", more);
        }
        // trans_index records which channel tag the frame came from.
        result.data.put("trans_index", index);

        return result;
    }


}
