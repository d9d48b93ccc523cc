/*
 * Turns one raw buffer from the device into a Frame and passes it to the session listener. process
 * stores the session and transTag in fields, and every later settings lookup reads through them.
 * It keeps a compounder that matches the current imaging mode and has source decode the buffer. It
 * then compounds the bytes, or in BD mode may reuse the last compounded output, and may enhance
 * them through scanConverter. buildFrame then wraps everything in a Frame. buildFrame always
 * builds BData, and depending on the mode also builds ColorData, PowerData or PwData from setting
 * nodes read with the same transTag. For that reason the build methods rely on process having set
 * settings and transTag first.
 */
package wifi.probe;

import android.util.Log;

import model.BData;
import model.BmFrames;
import model.ColorData;
import model.Frame;
import model.PowerData;
import model.PwData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Uses state inherited from ImageProcessor: settings, mode, compounderFactory, compounder, source,
 * scanConverter, transform, interpolator, sink, camera and output. All of it persists between
 * calls.
 */
public class RawDataProcessor extends ImageProcessor {
    public static Object stateLock = new Object();
    public static Object cacheLock = new Object();
    /**
     * lastInput is a copy of the most recent buffer taken before compounding. cachedOutput is the
     * compounder's latest result. It is reused when the BD limit is reached and set to null
     * whenever a frame is not compounded.
     */
    public byte[] lastInput,cachedOutput;
    /**
     * Selects whose settings every lookupNodeAt call reads. process overwrites it on each call.
     */
    public int transTag = 0;

    @Override
    public void process(byte[] data, Map<String, Object> info, BaseDevice settings) {
        this.settings = (ImageUnitSession) settings;
        // "trans_tag" must hold an Integer. If it is missing, unboxing null throws
        // NullPointerException. If it has another type, the cast throws ClassCastException.
        this.transTag = (Integer) info.get("trans_tag");

        boolean isInCompound = false;
        float steerDegree = 0;
        SettingTypes.FlagArraySetting pConfig = (SettingTypes.FlagArraySetting) this.settings.lookupNodeAt(ConfigNode.ImageFeature.COMPOUND.toString(), transTag);
        // Compounding is considered only when the compound node exists and reports valid.
        // Otherwise steerDegree stays 0 and the buffer is processed without compounding.
        if (pConfig != null && pConfig.isValid()) {
            isInCompound = true;
            if (!info.containsKey("compound_steer_degree")) {
                // With compounding on but no steer angle supplied, the buffer is dropped and the
                // listener is not called.
                return;
            }
            // The value is parsed from its string form, so either a number or a numeric string
            // works. For example, Integer 5 gives "5" and then 5.0f. Text that is not numeric
            // throws NumberFormatException.
            steerDegree = Float.parseFloat(info.get("compound_steer_degree").toString());
        }

        // 从设置中获取当前成像模式的描述,默认为模式B
        String modeDesc = ConfigNode.ImagingMode.MODE_B.toString();
        Settings2.ModeOption bParam = (Settings2.ModeOption) this.settings.lookupNodeAt(ConfigNode.ParamKey.MODE.toString(), transTag);
        if (bParam != null) {
            modeDesc = bParam.getDescription();
        }

        // 如果存在复合成像工厂,则创建或更新复合成像器
        if (compounderFactory != null) {
            // A compounder is created on the first call, and a new one is created whenever the
            // mode text changes, for example from B to BC. While the mode stays the same, the
            // existing compounder and any state it holds are kept. When compounderFactory is null,
            // compounder is left as it is.
            if (this.mode == null) {
                this.mode = modeDesc;
                compounder = compounderFactory.create(modeDesc);
            }
            if (!mode.equals(modeDesc)) {
                this.mode = modeDesc;
                compounder = compounderFactory.create(modeDesc);
            }
        }

        // 获取缩放参数
        Settings2.ZoomOption zParam = (Settings2.ZoomOption) this.settings.lookupNodeAt(ConfigNode.ParamKey.ZOOM.toString(), transTag);
        // Zoom defaults to 0 when there is no zoom node. It is passed to compounder.encode as the
        // zoom capacity.
        int zoom = 0;
        if (zParam != null) {
            zoom = zParam.getCapacity();
        }
        // 确认数据是否可接受,然后取出
        Map<String, Object> decoded = source.decodeValues(data, modeDesc);
        // A null result means this buffer produces no frame and no listener call.
        if (decoded != null) {
            // This only runs when the source decoded this buffer for the current mode. Its
            // "b_data" holds the bytes to process.
            byte[] imgData = (byte[]) decoded.get("b_data");
            // 如果启用了复合成像并且有相应的成像器
            if (isInCompound && compounder != null) {
                // reuseCached stays false outside BD mode, so every compounded frame there is
                // encoded fresh.
                boolean reuseCached = false;
                // 获取是否处于Bd模式的特殊参数
                Settings2.ModeOption param = (Settings2.ModeOption) this.settings.lookupNodeAt(ConfigNode.ParamKey.MODE.toString(), transTag);
                // In BD mode the single-task parameter decides, frame by frame, whether to reuse
                // the last compounded output instead of compounding again. increment advances it
                // only while isEngaged holds.
                if (param != null && param.getDescription().equals(ConfigNode.ImagingMode.MODE_BD.toString())) {
                    PulseParams.SingleTaskParam ap = (PulseParams.SingleTaskParam) this.settings.lookupNodeAt(ConfigNode.PowerParam.PW_SINGLE_TASK.toString(), transTag);
                    if (ap.isEngaged()) {
                        ap.increment();
                    }
                    // The limit is checked after the increment, so the current frame counts toward
                    // it.
                    reuseCached = ap.isLimitReached();
                }
                if (reuseCached) {
                    // Before anything has been cached, the freshly decoded bytes go on without
                    // compounding.
                    if (cachedOutput != null) {
                        imgData = cachedOutput;
                    }
                } else {
                    // 否则,保存原始数据并使用复合成像器处理
                    if (lastInput == null || lastInput.length != imgData.length) {
                        lastInput = new byte[imgData.length];
                    }
                    System.arraycopy(imgData, 0, lastInput, 0, imgData.length);
                    imgData = compounder.encode(imgData, steerDegree, zoom, modeDesc);
                    // If encode returns null, the cache is cleared and the check below logs an
                    // error instead of building a frame.
                    cachedOutput = imgData;
                }
            } else {
                // A frame that is not compounded clears the cache, so a later BD reuse cannot pick
                // up output from an earlier compounding run.
                cachedOutput = null;
            }

            // 构建Frame对象
            if (imgData != null) {
                // With no enhance node, or when its second value is 0 or less, scan conversion is
                // skipped and converted stays null.
                int intensity = 0;
                SettingTypes.ImageSetting is = (SettingTypes.ImageSetting) this.settings.lookupNodeAt(ConfigNode.ImageFeature.IMAGE_ENHANCE.toString(), transTag);
                if (is != null) {
                    intensity = is.getSecond();
                }

                byte[] converted = null;

                if (scanConverter != null && intensity > 0) {
                    Settings2.BaseOption baseParam = (Settings2.BaseOption) this.settings.lookupNodeAt(ConfigNode.ParamKey.BASE.toString(), transTag);
                    if (baseParam != null) {
                        // The base option's max and min act as the enhancement width and height.
                        int width = baseParam.getMax();
                        int height = baseParam.getMin();
                        converted = scanConverter.enhance(imgData, width, height, intensity);
                    }
                }

                // "suffix_data" supplies the Doppler-side buffer. The colour, power and PW modes
                // return the frame without their mode data when it is null.
                Frame frame = buildFrame(imgData, converted, (byte[]) decoded.get("suffix_data"), modeDesc, steerDegree);

                // Without a listener, the frame is built and then discarded. With one, the frame
                // is delivered under the single key "raw_image" in a new map.
                if (this.settings.listener != null) {
                    Map<String, Object> mapObject = new HashMap<>();
                    mapObject.put("raw_image", frame);
                    this.settings.listener.onData(mapObject);
                }
            } else {
                Log.e("TTTT", "processRawData compound error");
            }
        }
    }

    @Override
    public BData buildBaseData(byte[] imgData, byte[] convertedImgData) {
        // raw is the transform-encoded buffer. secondary keeps the enhanced buffer, which is null
        // when enhancement was skipped.
        byte[] unpackData = transform.encode(imgData);
        BData bData = new BData();
        bData.raw = unpackData;
        bData.secondary = convertedImgData;

        // Each block below fills its fields only when its node exists. Otherwise the BData fields
        // keep their default values.
        Settings2.BaseOption bParam = (Settings2.BaseOption) this.settings.lookupNodeAt(ConfigNode.ParamKey.BASE.toString(), transTag);
        if (bParam != null) {
            bData.max = bParam.getMax();
            bData.min = bParam.getMin();
            bData.ratio = bParam.getRatio();
            bData.baseGain = bParam.getGain();
        }

        Settings2.GrayMapOption cParam = (Settings2.GrayMapOption) this.settings.lookupNodeAt(ConfigNode.ParamKey.GRAY_MAP.toString(), transTag);
        if (cParam != null) {
            bData.channels = cParam.getSupportedChannels();
        }

        Settings2.IntOption gParam = (Settings2.IntOption) this.settings.lookupNodeAt(ConfigNode.ParamKey.GAIN.toString(), transTag);
        if (gParam != null) {
            bData.gain = gParam.getEnd();
        }

        Settings2.ZoomOption g1Param = (Settings2.ZoomOption) this.settings.lookupNodeAt(ConfigNode.ParamKey.ZOOM.toString(), transTag);
        if (g1Param != null) {
            // The zoom capacity is used as the index into three per-level tables: raw zoom, depth
            // scale and weight.
            bData.zoomRaw = g1Param.getRawAt(g1Param.getCapacity());
            bData.depth = g1Param.getScaleAt(g1Param.getCapacity());
            bData.zoomWeight = g1Param.getWeightAt(g1Param.getCapacity());
        }

        SettingTypes.RangeSetting fParam = (SettingTypes.RangeSetting) this.settings.lookupNodeAt(ConfigNode.ImageFeature.DYNAMIC_RANGE.toString(), transTag);
        // The enhance, harmonic, focus and compound fields are filled only when a dynamic range
        // node exists.
        if (fParam != null) {
            bData.hasDynamicRange = true;
            bData.dynamicRange = fParam.getBrightness();

            ConfigNode eParam = this.settings.lookupNodeAt(ConfigNode.ImageFeature.IMAGE_ENHANCE.toString(), transTag);

            // The instanceof check skips a node of another type instead of failing on the cast.
            if (eParam instanceof SettingTypes.ImageSetting) {
                bData.enhance = ((SettingTypes.ImageSetting) eParam).getSecond();
            }

            SettingTypes.HarmonicSetting hParam = (SettingTypes.HarmonicSetting) this.settings.lookupNodeAt(ConfigNode.ImageFeature.HARMONIC.toString(), transTag);
            if (hParam != null) {
                bData.harmonicOn = hParam.isRunning();
                // The scaled harmonic value is chosen by the same running flag stored just above.
                bData.harmonicScaled = hParam.getScaledValue(hParam.isRunning());
            }

            SettingTypes.FocusSetting iParam = (SettingTypes.FocusSetting) this.settings.lookupNodeAt(ConfigNode.ImageFeature.FOCUS.toString(), transTag);

            bData.hasDynamicRange = true;
            if (iParam != null) {
                // The focus curve is looked up at the focus node's own width.
                bData.focusCurve = iParam.getCurve(iParam.getWidth());
            }

            SettingTypes.FlagArraySetting jParam = (SettingTypes.FlagArraySetting) this.settings.lookupNodeAt(ConfigNode.ImageFeature.COMPOUND.toString(), transTag);
            if (jParam != null) {
                bData.compound = jParam.isValid();
            }
        }
        return bData;
    }

    @Override
    public ColorData buildColorData(BData bData, byte[] convertedImgData) {
        ColorData colorData = new ColorData();

        // Any colour node that is absent leaves its ColorData field at the default value.
        PulseParams.ColorF0Param fColor = (PulseParams.ColorF0Param) this.settings.lookupNodeAt(ConfigNode.ColorParam.COLOR_F0.toString(), transTag);
        if (fColor != null) {
            colorData.f0Ratio = fColor.getRatio();
        }

        PulseParams.ColorGainParam gColor = (PulseParams.ColorGainParam) this.settings.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_GAIN.toString(), transTag);
        if (gColor != null) {
            colorData.gainHeight = gColor.getHeight();
        }

        PulseParams.WallFilterParam wColor = (PulseParams.WallFilterParam) this.settings.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_WF.toString(), transTag);
        if (wColor != null) {
            colorData.wfMin = wColor.getMin();
        }

        PulseParams.ColorPrfParam pColor = (PulseParams.ColorPrfParam) this.settings.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_PRF.toString(), transTag);
        if (pColor != null) {
            // The PRF value is looked up at the PRF node's own column count. The same count is
            // passed to the sink below.
            colorData.prfValue = pColor.lookup(pColor.getColumns());
        }

        PulseParams.ColorFocusParam fColor1 = (PulseParams.ColorFocusParam) this.settings.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_FOCUS.toString(), transTag);
        if (fColor1 != null) {
            // The focus average is read at index getRows().
            colorData.focusAverage = fColor1.rowAt(fColor1.getRows());
        }

        PulseParams.QuadrangleParam qColor = (PulseParams.QuadrangleParam) this.settings.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_QUADRANGLE.toString(), transTag);
        if (qColor != null) {
            colorData.version = qColor.getVersion();
            colorData.colStride = qColor.getColStride();
            colorData.rowStride = qColor.getRowStride();
            colorData.timeout = qColor.getTimeout();
            // The ratio is looked up by the quadrangle node's channel count.
            colorData.ratio = qColor.ratioOf(qColor.getChannels());
        }

        colorData.bytes = convertedImgData;
        // Both fields start as the same array. buildFrame later replaces secondary with the
        // interpolator's decode result and leaves bytes as it is.
        colorData.secondary = convertedImgData;
        BData activeBData = bData;
        int activeColumn = pColor.getColumns();
        // The sink's return value, not colorData itself, is what ends up in the frame.
        return sink.apply(colorData, activeBData, activeColumn);
    }

    @Override
    public PwData buildPwData(BData bData, byte[] convertedImgData) {
        PwData pwData = new PwData();
        // Each absent PW node leaves its PwData field at the default value.
        PulseParams.F0Param bPw = (PulseParams.F0Param) this.settings.lookupNodeAt(ConfigNode.PowerParam.PW_F0.toString(), transTag);
        if (bPw != null) {
            pwData.f0Ratio = bPw.getRatio();
        }

        PulseParams.PrfParam qPw = (PulseParams.PrfParam) this.settings.lookupNodeAt(ConfigNode.PowerParam.PW_PRF.toString(), transTag);
        if (qPw != null) {
            pwData.prfValue = qPw.lookup(qPw.getColumns());
            // The same PRF column selects the value, the scale and the table entry.
            pwData.prfScale = qPw.scaleAt(qPw.getColumns());
            pwData.prfTable = qPw.valueAt(qPw.getColumns());
        }

        PulseParams.FocusParam wPw = (PulseParams.FocusParam) this.settings.lookupNodeAt(ConfigNode.PowerParam.PW_FOCUS.toString(), transTag);
        if (wPw != null) {
            pwData.focusValue = wPw.rowAt(wPw.getRows());
        }

        PulseParams.SteerParam ePw = (PulseParams.SteerParam) this.settings.lookupNodeAt(ConfigNode.PowerParam.PW_STEER.toString(), transTag);
        if (ePw != null) {
            pwData.steerValue = ePw.offsetOf(ePw.getEnd());
        }

        PulseParams.GainParam rPw = (PulseParams.GainParam) this.settings.lookupNodeAt(ConfigNode.PowerParam.PW_GAIN.toString(), transTag);
        if (rPw != null) {
            pwData.gainValue = rPw.getMid();
        }

        PulseParams.DynamicRangeParam tPw = (PulseParams.DynamicRangeParam) this.settings.lookupNodeAt(ConfigNode.PowerParam.PW_DYNAMIC_RANGE.toString(), transTag);
        if (tPw != null) {
            pwData.widthValue = tPw.getWidth();
        }

        PulseParams.VolumeParam yPw = (PulseParams.VolumeParam) this.settings.lookupNodeAt(ConfigNode.PowerParam.PW_VOLUME.toString(), transTag);
        if (yPw != null) {
            pwData.blockCount = yPw.getBlockCount();
            // The cast drops the fraction, so an average of 12.9 becomes 12.
            pwData.averageValue = (int) yPw.getAverage();
            // The gain is looked up by the volume node's frame count.
            pwData.gainOfFrame = yPw.gainOf(yPw.getFrameCount());
            pwData.sampleRate = yPw.getSampleRate();
        }

        PulseParams.AngleParam uPw = (PulseParams.AngleParam) this.settings.lookupNodeAt(ConfigNode.PowerParam.PW_ANGLE.toString(), transTag);
        if (uPw != null) {
            // The angle is truncated toward zero, so -3.7 becomes -3.
            pwData.angleValue = (int) uPw.getAngle();
        }

        pwData.bytes = convertedImgData;
        // output is shared across calls. setBytes must come before getPayload and getBytes, which
        // read what it split.
        output.setBytes(pwData.bytes);
        pwData.peakValue = output.getPayload();
        pwData.averageLevel = output.getBytes();

        return pwData;
    }

    @Override
    public PowerData buildPowerData(BData bData, byte[] convertedImgData) {
        PowerData powerData = new PowerData();

        // Reads the same COLOR_POWER nodes as buildColorData, apart from COLOR_F0, and
        // dereferences each one directly.
        PulseParams.ColorGainParam fColor = (PulseParams.ColorGainParam) this.settings.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_GAIN.toString(), transTag);
        powerData.gainHeight = fColor.getHeight();

        PulseParams.WallFilterParam iColor = (PulseParams.WallFilterParam) this.settings.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_WF.toString(), transTag);
        powerData.wfMin = iColor.getMin();

        PulseParams.ColorPrfParam oColor = (PulseParams.ColorPrfParam) this.settings.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_PRF.toString(), transTag);
        powerData.prfValue = oColor.lookup(oColor.getColumns());

        PulseParams.ColorFocusParam fColor1 = (PulseParams.ColorFocusParam) this.settings.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_FOCUS.toString(), transTag);
        powerData.focusAverage = fColor1.rowAt(fColor1.getRows());

        PulseParams.QuadrangleParam aColor = (PulseParams.QuadrangleParam) this.settings.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_QUADRANGLE.toString(), transTag);
        powerData.version = aColor.getVersion();
        powerData.colStride = aColor.getColStride();
        powerData.rowStride = aColor.getRowStride();
        powerData.timeout = aColor.getTimeout();
        powerData.ratio = aColor.ratioOf(aColor.getChannels());

        // Two separate full-length copies, so neither array shares storage with the caller's
        // buffer or with the other. buildFrame later decodes only bytesCopy, which leaves bytes
        // untouched.
        powerData.bytes = new byte[convertedImgData.length];
        powerData.bytesCopy = new byte[convertedImgData.length];

        System.arraycopy(convertedImgData, 0, powerData.bytes, 0, powerData.bytes.length);
        System.arraycopy(convertedImgData, 0, powerData.bytesCopy, 0, powerData.bytesCopy.length);

        BData activeBData = bData;
        int activeColumn = oColor.getColumns();

        // The combined result from camera is what buildFrame stores as "power_data".
        PowerData combine = camera.apply(powerData, activeBData, activeColumn);
        return combine;
    }

    public Frame buildFrame(byte[] imgData, byte[] convertedImgData, byte[] extraData,  String modeDesc, float steerDegree) {
        Frame frame = new Frame();

        // These identifying fields are filled before any mode check, so every early return below
        // still yields a frame that carries them.
        frame.date = new Date();
        frame.header = this.settings.getProbe().getName();
        frame.footer = this.settings.getProbe().getVersion();
        frame.details = this.settings.getProbe().getChannel(transTag).getName();
        frame.meta = this.settings.getSettingsAt(transTag).getLabel();

        // 构建 BData
        BData bData = buildBaseData(imgData, convertedImgData);
        // This is 0 unless the frame came through compounding with a steer angle.
        bData.steerDegree = steerDegree;

        // MODE B
        if (modeDesc.equals(ConfigNode.ImagingMode.MODE_B.toString())) {
            // In B mode, a null raw returns the identified frame with no data entries.
            if (bData.raw != null) {
                bData.raw = interpolator.encode(bData.raw);
                bData.secondary = interpolator.encode(bData.secondary);
                frame.data.put("b_data", bData);
            } else {
                return frame;
            }
        } else if (modeDesc.equals(ConfigNode.ImagingMode.MODE_BM.toString())) {
            // BM模式处理数据
            if (bData.raw != null) {
                bData.raw = interpolator.encode(bData.raw);
                bData.secondary = interpolator.encode(bData.secondary);
                frame.data.put("b_data", bData);
                // The selected M-line index comes from the BM_LINE node for the same transTag.
                Settings2.BmLineOption bmLineParam = (Settings2.BmLineOption) settings.lookupNodeAt(ConfigNode.ParamKey.BM_LINE.toString(), transTag);
                int idx = bmLineParam.getLine();
                // BM carries the selected M-line index. withLine returns the frame that
                // replaces the one built so far.
                frame = BmFrames.withLine(frame,idx);
            } else {
                return frame;
            }
        } else if (modeDesc.equals(ConfigNode.ImagingMode.MODE_BC.toString())) {
            // 彩色多普勒处理数据
            if (extraData == null) {
                return frame;
            }
            // 构建 ColorData
            ColorData colorData = buildColorData(bData, extraData);

            // Encoding happens after buildColorData, so the sink sees bData while raw is still
            // unencoded.
            bData.raw = interpolator.encode(bData.raw);
            // secondary is passed to encode even when enhancement was skipped and it is null.
            bData.secondary = interpolator.encode(bData.secondary);

            // Colour secondary bytes go through decode, not encode.
            colorData.secondary = interpolator.decode(colorData.secondary);

            // A colour frame carries two entries, "b_data" and "color_data".
            frame.data.put("b_data", bData);
            frame.data.put("color_data", colorData);
        } else if (modeDesc.equals(ConfigNode.ImagingMode.MODE_BP.toString())) {
            // 能量多普勒处理
            if (extraData == null) {
                return frame;
            }
            // 构建 PowerData
            PowerData powerData = buildPowerData(bData, extraData);

            bData.raw = interpolator.encode(bData.raw);
            bData.secondary = interpolator.encode(bData.secondary);
            // Only the copy is decoded. bytes stays as buildPowerData produced it.
            powerData.bytesCopy = interpolator.decode(powerData.bytesCopy);
            // A power frame carries two entries, "b_data" and "power_data".
            frame.data.put("b_data", bData);
            frame.data.put("power_data", powerData);
        } else if (modeDesc.equals(ConfigNode.ImagingMode.MODE_BD.toString())) {
            // PW模式处理数据
            if (extraData == null) {
                return frame;
            }
            // 构建 PwData
            PwData pwData = buildPwData(bData, extraData);
            // Encoded after buildPwData, for the same ordering reason as in the colour path.
            bData.raw = interpolator.encode(bData.raw);
            bData.secondary = interpolator.encode(bData.secondary);

            // A PW frame carries two entries, "b_data" and "pw_data".
            frame.data.put("b_data", bData);
            frame.data.put("pw_data", pwData);
        } else {
            // A mode not listed above returns the frame with identifying fields only and no data
            // entries.
            return frame;
        }
        return frame;
    }

}
