/*
 * Turns each incoming probe data block into a Frame and passes it to the session's listener.
 * process reads mode, compounding and zoom from the session's configuration nodes, decodes the
 * block through source, and may compound it (keeping the last input and output between calls) and
 * enhance it. buildFrame then wraps the B image and, in colour, power or PW modes, the trailing
 * suffix data into mode-specific payloads, each filled from further configuration lookups.
 * buildFrame and the build methods read settings, which process assigns from its parent argument
 * before calling them. The inner RowBuffer keeps a scrolling strip of 128-byte rows and skips rows
 * that are nearly all 0xFF.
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
import wifi.probe.PulseParams.AngleParam;
import wifi.probe.PulseParams.ColorF0Param;
import wifi.probe.PulseParams.ColorFocusParam;
import wifi.probe.PulseParams.ColorGainParam;
import wifi.probe.PulseParams.ColorPrfParam;
import wifi.probe.PulseParams.DynamicRangeParam;
import wifi.probe.PulseParams.F0Param;
import wifi.probe.PulseParams.FocusParam;
import wifi.probe.PulseParams.GainParam;
import wifi.probe.PulseParams.PrfParam;
import wifi.probe.PulseParams.QuadrangleParam;
import wifi.probe.PulseParams.SingleTaskParam;
import wifi.probe.PulseParams.SteerParam;
import wifi.probe.PulseParams.VolumeParam;
import wifi.probe.PulseParams.WallFilterParam;
import wifi.probe.SettingTypes.FlagArraySetting;
import wifi.probe.SettingTypes.FocusSetting;
import wifi.probe.SettingTypes.HarmonicSetting;
import wifi.probe.SettingTypes.ImageSetting;
import wifi.probe.SettingTypes.RangeSetting;
import wifi.probe.Settings2.BaseOption;
import wifi.probe.Settings2.BmLineOption;
import wifi.probe.Settings2.GrayMapOption;
import wifi.probe.Settings2.IntOption;
import wifi.probe.Settings2.ModeOption;
import wifi.probe.Settings2.ZoomOption;

/**
 * Works through inherited members not declared here: settings, source, compounder,
 * compounderFactory, scanConverter, interpolator, transform, sink, camera and output.
 */
public class ImageRenderer extends ImageProcessor{
	/**
	 * Shared by all instances; the static initializer at the end of the class creates both objects
	 * once, when the class loads.
	 */
	public static Object cacheLock;
	public static Object frameLock;
	
	/**
	 * Copy of the image most recently handed to the compounder; it is reallocated only when the
	 * image length changes and is otherwise overwritten in place.
	 */
	public byte[] lastInput;
	/**
	 * Most recent compounder result, reused in BD mode once the single-task limit is reached;
	 * process sets it to null whenever compounding is off, so turning compounding off discards the
	 * remembered frame.
	 */
	public byte[] lastOutput;
	
	/**
	 * Each accepted row enters at the bottom slot rowCount-1 and pushes every earlier row up by
	 * one, so row 0 holds the oldest row and drops out first. next is only read through getNext;
	 * nothing in this class sets it.
	 */
	public class RowBuffer{
		public RowBuffer next;
		public byte[] buffer;
		
		/**
		 * The constructor allocates maxRows rows, but only the first rowCount rows (2000 by
		 * default) are shifted, cleared or returned.
		 */
		public final int maxRows = 4000;
		public final int rowBytes = 128;
		
		public int rowCount = maxRows / 2;
		
		/**
		 * Row count last requested through resize; rowCount is set to half of it, and resize
		 * compares new sizes against it to skip reallocating.
		 */
		public int capacity;
		
		public RowBuffer(){
			// next is left null: building one here would recurse without end.
			buffer = new byte[maxRows * rowBytes];
			capacity = maxRows;
		}
		
		/**
		 * Reads exactly 96 rows of 128 bytes from the start of frameData, so it needs at least
		 * 12288 bytes and ignores anything beyond. Each kept row costs a full shift of the
		 * rowCount-1 retained rows, which is 255872 byte moves per row with the default 2000 rows.
		 * It returns a fresh copy, so callers can keep it while later calls keep scrolling the
		 * strip.
		 */
		public byte[] appendRows(final byte[] frameData) {
            for (int rowOffset = 96, offset = 0, e = 0; e < rowOffset; ++e) {
                offset = e * 128;
                int count = 0;
				// A row counts as empty when at least 120 of its 128 bytes equal -1 (0xFF as a
				// signed byte); a row with 119 such bytes is still kept.
				for(int b=0; b<128; b++){
					if(frameData[offset+b]==-1)
						count++;
				}
                // rows that are mostly 0xFF are treated as empty and skipped
                if(count < 120){
                    offset = e * 128;
                    // An ascending copy is correct for a shift toward lower indices, because each
                    // source byte is read before it is overwritten.
                    for(int a=0;a<(rowCount-1)*rowBytes;a++){
                        buffer[a]=buffer[a+rowBytes];
                    }
                    for(int a=0;a<rowBytes;a++){
                        buffer[(rowCount-1)*rowBytes+a]=frameData[offset+a];
                    }
                }
			}
			
			byte[] output=new byte[rowCount*rowBytes];
			System.arraycopy(buffer, 0, output, 0, rowCount*rowBytes);
			return output;
		}

        /**
         * Filters rows as appendRows does, but the row count comes from the input length rounded
         * down to a multiple of four rows. A 1300-byte input gives x = 2, so 8 rows (1024 bytes)
         * are scanned and the last 276 bytes are ignored. The first kept row of a call is written
         * once and then four more times through the i loop, so it fills five slots; each later
         * kept row fills one.
         */
        public byte[] appendRowsSpread(final byte[] frameData) {
            int offset = (rowCount - 1) * rowBytes;
            int x = frameData.length / (rowBytes * 4);
            int rowOffset;
            boolean shift = true;
            for (int i = 0, e = 0; e < x*4; ++e) {
                rowOffset = e * 128;
                int count = 0;
                for (int b = 0; b < 128; ++b) {
                    if (frameData[b + rowOffset] == -1)
                        count++;
                }
                if (count < 120) {
                    // System.arraycopy treats overlapping source and target as if it copied
                    // through a temporary array, so this moves rows 1 to rowCount-1 up one slot
                    // and frees the slot at offset.
                    System.arraycopy(buffer, rowBytes, buffer, 0, offset);
                    System.arraycopy(frameData, rowOffset, buffer, offset, rowBytes);
                    // shift is cleared after the first kept row and i stays at 4 for the rest of
                    // the call, so the repetition happens at most once per call.
                    if (shift) {
                        for (; i < 4; ++i) {
                            System.arraycopy(buffer, rowBytes, buffer, 0, offset);
                            System.arraycopy(frameData, rowOffset, buffer, offset, rowBytes);
                        }
                        shift = false;
                    }
                }
            }

            byte[] output = new byte[rowCount * rowBytes];
            System.arraycopy(buffer, 0, output, 0, rowCount * rowBytes);
            return output;
        }

        /**
         * Gives the same strip as appendRowsSpread for the same input and state, using
         * byte-by-byte loops instead of System.arraycopy; offset equals rowOffset here, the start
         * of the current row in frameData.
         */
        public byte[] appendRowsBatch(final byte[] frameData) {
            int rowOffset;
            int x = frameData.length / (rowBytes * 4);
            boolean shift = true;
            for (int i = 0, offset, e = 0; e < x*4; ++e) {
                rowOffset = e * 128;
                int count = 0;
                for (int b = 0; b < 128; ++b) {
                    if (frameData[rowOffset + b] == -1)
                        count++;
                }
                if (count < 120) {
                    offset = rowOffset;
                    for (int a = 0; a < (rowCount - 1) * rowBytes; ++a) {
                        buffer[a] = buffer[a + rowBytes];
                    }
                    for (int a = 0; a < rowBytes; ++a) {
                        buffer[(rowCount - 1) * rowBytes + a] = frameData[offset + a];
                    }

                    if (shift) {
                        for (; i < 4; ++i) {
                            for (int a = 0; a < (rowCount - 1) * rowBytes; ++a) {
                                buffer[a] = buffer[a + rowBytes];
                            }
                            for (int a = 0; a < rowBytes; ++a) {
                                buffer[(rowCount - 1) * rowBytes + a] = frameData[offset + a];
                            }
                        }
                        shift = false;
                    }
                }
            }
            byte[] output = new byte[rowCount * rowBytes];
            System.arraycopy(buffer, 0, output, 0, rowCount * rowBytes);
            return output;
        }
		
		public RowBuffer getNext(){
			return this.next;
		}
		
		/**
		 * Zeroes only the rowCount rows that are scrolled and returned; any part of the array past
		 * them is left as it is.
		 */
		public void clear(){
			for(int i=0;i<rowCount*rowBytes;i++){
				buffer[i]=(byte)0x00;
			}
		}
		
		/**
		 * Ignores sizes of zero or below and the current capacity. Any other size discards the
		 * contents and allocates size/2 zero-filled rows: resize(1000) gives rowCount 500 and a
		 * 64000-byte buffer, and an odd size rounds down, so resize(7) gives 3 rows.
		 */
		public void resize(int size){
			if(size <= 0)
				return;
			
			if(size != capacity){
				capacity = size;
				buffer = new byte[(rowCount = capacity/2)*rowBytes];
			}
		}
	}
	
	/**
	 * Returns nothing; frames reach callers only through settings.listener. The call stops with
	 * nothing emitted if compounding is on and extras has no steer angle, if the decoder returns
	 * null, or if no image results.
	 */
	@Override
	public void process(final byte[] comingData, Map<String, Object> extras, BaseDevice parent){
		byte[] output;
		byte[] image=null;
		boolean compoundMode=false;
		float steerAngle=0;
		int zoomCount=0;
		String mode;
		
		settings=(ScanSession)parent;

		FlagArraySetting compoundFeature=(FlagArraySetting)settings.lookupNode(ImageFeature.COMPOUND.toString());
		if(compoundFeature!=null)
			compoundMode= compoundFeature.isValid();
		if(compoundMode){
			if(!extras.containsKey("compound_steer_degree"))
				return;
			// The extra can be any object, but its toString form must parse as a float, or
			// parseFloat throws NumberFormatException.
			steerAngle= Float.parseFloat(extras.get("compound_steer_degree").toString());
		}
		
		String mode2d = ImagingMode.MODE_B.toString();
		ModeOption option = (ModeOption) settings.lookupNode(ParamKey.MODE.toString());
		if (option != null) {
			mode2d = option.getDescription();
		}
		mode = mode2d;
		
		// The compounder is rebuilt on the first call and whenever the mode string differs from
		// the previous one; without a factory, whatever compounder is already set is kept.
		if(compounderFactory != null){
			if(this.mode==null){
				this.mode=mode;
				compounder=compounderFactory.create(mode);
			}
			if(!this.mode.equals(mode)){
				this.mode=mode;
				compounder=compounderFactory.create(mode);
			}
		}
		
		// zoomCount stays 0 when there is no zoom option.
		ZoomOption optionZoom=(ZoomOption)settings.lookupNode(ParamKey.ZOOM.toString());
		if(optionZoom!=null)
			zoomCount=optionZoom.getCapacity();
		
		// b_data is taken as the B image here, and suffix_data is passed on to buildFrame as its
		// pwImage argument.
		Map<String, Object> decoded = source.decodeValues(comingData, mode);
		if (decoded != null) {
			image = (byte[]) decoded.get("b_data");

			if (compoundMode && compounder != null) {
				if (mode.equals(ImagingMode.MODE_BD.toString())) {
					// in BD mode the single task decides whether the last compounded frame is reused
					SingleTaskParam tmpParam = (SingleTaskParam) settings.lookupNode(PowerParam.PW_SINGLE_TASK.toString());

					// The counter advances before the limit check, so the frame on which the limit
					// is reached is itself replayed rather than compounded.
					if (tmpParam.isEngaged()) {
						tmpParam.increment();
					}

					boolean needSkip = tmpParam.isLimitReached();
					if (needSkip) {
						// With no earlier compounded frame, the freshly decoded image is passed on
						// uncompounded.
						if (lastOutput != null) {
							image = lastOutput;
						}
					} else {
						// compound a new frame
						if (lastInput == null || lastInput.length != image.length) {
							lastInput = new byte[image.length];
						}
						// lastInput keeps the decoded image as it was before encode runs, because
						// image is replaced by the compounder's result.
						System.arraycopy(image, 0, lastInput, 0, image.length);
						image = compounder.encode(image, steerAngle, zoomCount, mode);
						lastOutput = image;
					}


				} else {
					// Outside BD every frame is compounded; only BD consults the single task.
					if (lastInput == null || lastInput.length != image.length) {
						lastInput = new byte[image.length];
					}
					System.arraycopy(image, 0, lastInput, 0, image.length);
					image = compounder.encode(image, steerAngle, zoomCount, mode);
					lastOutput = image;
				}
			} else {
				lastOutput = null;
			}


			if (image != null) {
				output = null;
				// if enhance is specified
				int enhanceLevel = 0;
				// Enhancement needs a scan converter, a level above 0 and a BASE option, with the
				// option's max passed as base and its min as gain. Otherwise output stays null and
				// buildBaseData marks the frame as not enhanced.
				ImageSetting enhanceSetting = (ImageSetting) settings.lookupNode(ImageFeature.IMAGE_ENHANCE.toString());
				if(enhanceSetting != null)
					enhanceLevel = enhanceSetting.getSecond();
				if(scanConverter != null){
					if(enhanceLevel > 0) {
						BaseOption option2=(BaseOption)settings.lookupNode(ParamKey.BASE.toString());
						if(option2 != null){
							int base=option2.getMax();
							int gain = option2.getMin();
							output = scanConverter.enhance(image, base, gain, enhanceLevel);
						}
					}
				}
				// If suffix_data is absent from the map, buildFrame gets null and, in BC, BP and
				// BD modes, returns a frame that carries only its header fields.
				Frame frame = buildFrame(image, output, (byte[]) decoded.get("suffix_data"), mode, steerAngle);

				// Each call sends a new single-entry map keyed raw_image; without a listener the
				// frame is built and then dropped.
				if(settings.listener != null){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("raw_image", frame);
					settings.listener.onData(map);
				}
			}
		}
	}
	
	/**
	 * Fills the header from the probe and the active settings, then picks the payload by exact
	 * match of mode against the ImagingMode strings; a mode that matches none of them yields a
	 * header-only frame. In every mode that adds a payload, the base image runs through
	 * transform.encode in buildBaseData and then through interpolator.encode. Colour and power
	 * data go through interpolator.decode, and PW data is not resampled.
	 */
	public Frame buildFrame(final byte[] imgData,final byte[] enhanceImage,final byte[] pwImage, final String mode, float steeringAngle) {
		Frame output = new Frame();
		Date currentDate = new Date();
		output.date = currentDate;
		output.probeModel = settings.getProbe().getModel();
		output.probeName = settings.getProbe().getName();
		ProbeChannel transducerSettings=settings.getProbeSet();
		output.probeSetName = transducerSettings.getName();
		output.settingsId = settings.getActiveSettings().getLabel();
		
		BData bData = this.buildBaseData(imgData, enhanceImage);
		bData.steerAngle = steeringAngle;
		
		if (mode.equals(ImagingMode.MODE_B.toString())) {
			if(bData.image != null){
				byte[] scanConvert;
				bData.image = interpolator.encode(bData.image);
				
				scanConvert = bData.enhancedData;
				scanConvert = interpolator.encode(scanConvert);
				
				bData.enhancedData = scanConvert;
				
				output.data.put("b_data", bData);
			}
		} else if(mode.equals(ImagingMode.MODE_BM.toString())){ // mode M
			if(bData.image != null){
				byte[] scanConvert;
				bData.image = interpolator.encode(bData.image);
				
				scanConvert = bData.enhancedData;
				scanConvert = interpolator.encode(scanConvert);
				
				bData.enhancedData = scanConvert;

				output.data.put("b_data", bData);
				// BM_LINE is cast and read without a null check, so BM mode needs that node
				// present; withLine returns the frame that replaces output.
				int line = ((BmLineOption) settings.lookupNode(ParamKey.BM_LINE.toString())).getLine();

				output = BmFrames.withLine(output, line);
			}
		} else if (mode.equals(ImagingMode.MODE_BC.toString())) {
			if(pwImage == null)
				return output;
			
			// Colour data is built before the base image is resampled, so buildColorData and its
			// sink receive the base image as transform produced it.
			ColorData cData = this.buildColorData(bData, pwImage);
			
			// resample
			bData.image = interpolator.encode(bData.image);

			byte[] scanConvert = bData.enhancedData;
			scanConvert = interpolator.encode(scanConvert);
			bData.enhancedData = scanConvert;

			cData.data = interpolator.decode(cData.data);
			output.data.put("b_data", bData);
			output.data.put("color_data", cData);
		} else if (mode.equals(ImagingMode.MODE_BP.toString())) {
			if(pwImage == null)
				return output;
			// As in BC, the power payload is derived from the base data before resampling.
			PowerData pData = this.buildPowerData(bData, pwImage);
			
			// resample
			bData.image = interpolator.encode(bData.image);
			
			byte[] scanConvert = bData.enhancedData;
			scanConvert = interpolator.encode(scanConvert);
			bData.enhancedData = scanConvert;

			pData.data = interpolator.decode(pData.data);
			output.data.put("b_data", bData);
			output.data.put("power_data", pData);
		} else if (mode.equals(ImagingMode.MODE_BD.toString())) {
			if(pwImage == null)
				return output;

			// PW data is stored as built, with no interpolation, while the base image is still
			// resampled.
			PwData pData = this.buildPwData(bData, pwImage);
			
			// resample
			bData.image = interpolator.encode(bData.image);
			
			byte[] scanConvert = bData.enhancedData;
			scanConvert = interpolator.encode(scanConvert);
			bData.enhancedData = scanConvert;
			
			output.data.put("b_data", bData);
			output.data.put("pw_data", pData);
		} 
			
		return output;
	}
	
	/**
	 * Wraps the transformed image and the optional enhanced image together with display settings;
	 * each option is copied only when its node exists, so missing nodes leave the BData defaults
	 * in place.
	 */
	@Override
	public BData buildBaseData(final byte[] comingData,final byte[] enhanceData) {
		final byte[] encodeData = transform.encode(comingData);
		BData bData = new BData();
		bData.image = encodeData;
		bData.enhancedData = enhanceData;
		bData.enhanced = enhanceData != null;
		BaseOption baseOption=(BaseOption) settings.lookupNode(ParamKey.BASE.toString());
		if(baseOption!=null){
			bData.max=baseOption.getMax();
			bData.min=baseOption.getMin();
			bData.ratio=baseOption.getRatio();
			bData.baseGain=baseOption.getGain();
		}
		GrayMapOption tmpBData = (GrayMapOption) settings.lookupNode(ParamKey.GRAY_MAP.toString());
		if(tmpBData != null)
			bData.grayMap = tmpBData.getSupportedChannels();
		
		IntOption tmpIntData = (IntOption) settings.lookupNode(ParamKey.GAIN.toString());
		if(tmpIntData!=null){
			bData.gain = tmpIntData.getEnd();
		}
		
		ZoomOption tmpZoomData = (ZoomOption) settings.lookupNode(ParamKey.ZOOM.toString());
		if(tmpZoomData != null){
			// The zoom option's capacity is used as the index for the raw zoom, the depth scale
			// and the weight alike.
			bData.zoomRaw = tmpZoomData.getRawAt(tmpZoomData.getCapacity());
			bData.depth = tmpZoomData.getScaleAt(tmpZoomData.getCapacity());
			bData.zoomWeight=tmpZoomData.getWeightAt(tmpZoomData.getCapacity());
		}

		// Enhance, harmonic, focus curve and compound values are read only inside this block, so
		// without a DYNAMIC_RANGE node they keep their defaults even when their own nodes exist.
		RangeSetting tmpRange = (RangeSetting) settings.lookupNode(ImageFeature.DYNAMIC_RANGE.toString());
		if(tmpRange != null){
			bData.hasDynamicRange=true;
			bData.dynamicRange=tmpRange.getBrightness();
			ConfigNode tmpParamData = settings.lookupNode(ImageFeature.IMAGE_ENHANCE.toString());
			// The instanceof test skips a node of any other type instead of failing the cast.
			if(tmpParamData instanceof ImageSetting ){
				bData.enhance=((ImageSetting)tmpParamData).getSecond();
			}
			HarmonicSetting tmpParam2 = (HarmonicSetting) settings.lookupNode(ImageFeature.HARMONIC.toString());
			if(tmpParam2 != null){
				bData.harmonic=tmpParam2.isRunning();
				bData.harmonicScaled=tmpParam2.getScaledValue(tmpParam2.isRunning());
				
			}
			FocusSetting tmpParam3 = (FocusSetting) settings.lookupNode(ImageFeature.FOCUS.toString());
				bData.hasDynamicRange=true;
				if(tmpParam3!=null)
					bData.focusCurve=tmpParam3.getCurve(tmpParam3.getWidth());
			
			FlagArraySetting tmpOn=(FlagArraySetting)settings.lookupNode(ImageFeature.COMPOUND.toString());
			if(tmpOn!=null){
				bData.compound= tmpOn.isValid();
			}
		}

		return bData;
	}
	
	/**
	 * Collects the colour parameters, then lets sink.apply derive the final colour data from them
	 * and the base data, passing the PRF column count as a further argument.
	 */
	@Override
	public ColorData buildColorData(BData baseData, final byte[] comingData) {
		ColorData cData = new ColorData();

		Object tmpParam3 = settings.lookupNode(ColorParam.COLOR_F0.toString());
		if(tmpParam3 != null){
			cData.f0 = ((ColorF0Param)tmpParam3).getRatio();
		}
		
		ColorGainParam tmpParam7 = (ColorGainParam) settings.lookupNode(ColorParam.COLOR_POWER_GAIN.toString());
		if(tmpParam7!=null){
			cData.gain=tmpParam7.getHeight();
		}
		WallFilterParam tmpParam1 = (WallFilterParam) settings.lookupNode(ColorParam.COLOR_POWER_WF.toString());
		if(tmpParam1!=null){
			cData.wallFilter=tmpParam1.getMin();
		}
		ColorPrfParam tmpParam2 = (ColorPrfParam) settings.lookupNode(ColorParam.COLOR_POWER_PRF.toString());
		if(tmpParam2!=null){
			cData.prf=tmpParam2.lookup(tmpParam2.getColumns());
		}
		ColorFocusParam tmpParam6 = (ColorFocusParam) settings.lookupNode(ColorParam.COLOR_POWER_FOCUS.toString());
		if(tmpParam6!=null){
			cData.focus=tmpParam6.rowAt(tmpParam6.getRows());
		}
		
		QuadrangleParam tmpParam = (QuadrangleParam) settings.lookupNode(ColorParam.COLOR_POWER_QUADRANGLE.toString());
		if(tmpParam!=null){
			cData.version=tmpParam.getVersion();
			cData.colStride=tmpParam.getColStride();
			cData.rowStride=tmpParam.getRowStride();
			cData.timeout=tmpParam.getTimeout();
			cData.ratio=tmpParam.ratioOf(tmpParam.getChannels());
		}
		// Both fields refer to the caller's array with no copy, unlike buildPowerData, so anything
		// that writes into data also changes rawData.
		cData.rawData = comingData;
		cData.data = comingData;

		cData = sink.apply(cData, baseData, tmpParam2.getColumns());
		return cData;
	}

    /**
     * Gathers the PW parameters, each only when its node exists, then runs the payload through
     * output to obtain the spectrum and the envelope.
     */
    @Override
    public PwData buildPwData(BData baseData, final byte[] pwData) {
        PwData pwData2 = new PwData();

        Object tmpParam3 = settings.lookupNode(PowerParam.PW_F0.toString());
        if(tmpParam3 != null){
            pwData2.f0 = ((F0Param)tmpParam3).getRatio();
        }
        PrfParam prfParam = (PrfParam) settings.lookupNode(PowerParam.PW_PRF.toString());
        if(prfParam!=null){
            pwData2.prf=prfParam.lookup(prfParam.getColumns());
            pwData2.prfScale = prfParam.scaleAt(prfParam.getColumns());
            pwData2.prfValue= prfParam.valueAt(prfParam.getColumns());
        }
        FocusParam tmpParam6 = (FocusParam) settings.lookupNode(PowerParam.PW_FOCUS.toString());
        if(tmpParam6 != null){
            pwData2.focus = tmpParam6.rowAt(tmpParam6.getRows());
        }
        SteerParam tmpParam7 = (SteerParam) settings.lookupNode(PowerParam.PW_STEER.toString());
        if(tmpParam7 != null){
            pwData2.steer = tmpParam7.offsetOf(tmpParam7.getEnd());
        }
        GainParam tmpParam1 = (GainParam) settings.lookupNode(PowerParam.PW_GAIN.toString());
        if(tmpParam1 != null){
            pwData2.gain = tmpParam1.getMid();
        }
        DynamicRangeParam tmpParam2 = (DynamicRangeParam) settings.lookupNode(PowerParam.PW_DYNAMIC_RANGE.toString());
        if(tmpParam2 != null){
            pwData2.dynamicRange = tmpParam2.getWidth();
        }
        VolumeParam tmpParam = (VolumeParam) settings.lookupNode(PowerParam.PW_VOLUME.toString());
        if(tmpParam != null){
            pwData2.blockCount = tmpParam.getBlockCount();
            pwData2.average = (int)tmpParam.getAverage();
            pwData2.volume = tmpParam.gainOf(tmpParam.getFrameCount());
            pwData2.sampleRate = tmpParam.getSampleRate();
        }
        AngleParam tmpParam8 = (AngleParam) settings.lookupNode(PowerParam.PW_ANGLE.toString());
        if(tmpParam8 != null){
            pwData2.angle = (int) tmpParam8.getAngle();
        }
        // The spectrum and envelope are read only after setBytes has run on this frame's data.
        output.setBytes(pwData);
        // data keeps a reference to the caller's array itself.
        pwData2.data = pwData;
        pwData2.spectrum = output.getBytes();
        pwData2.envelope = output.getPayload();

        return pwData2;
    }

	/**
	 * Reads the same COLOR_POWER gain, wall filter, PRF, focus and quadrangle nodes as
	 * buildColorData, but without F0 and without null checks, so all five nodes must exist in BP
	 * mode.
	 */
	@Override
	public PowerData buildPowerData(BData baseData, final byte[] comingData) {
		PowerData pData = new PowerData();
		
		ColorGainParam tmpParam7 = (ColorGainParam) settings.lookupNode(ColorParam.COLOR_POWER_GAIN.toString());
		pData.gain=tmpParam7.getHeight();
		
		WallFilterParam tmpParam1 = (WallFilterParam) settings.lookupNode(ColorParam.COLOR_POWER_WF.toString());
		pData.wallFilter=tmpParam1.getMin();
		
		ColorPrfParam tmpParam2 = (ColorPrfParam) settings.lookupNode(ColorParam.COLOR_POWER_PRF.toString());
		pData.prf=tmpParam2.lookup(tmpParam2.getColumns());
		
		ColorFocusParam tmpParam6 = (ColorFocusParam) settings.lookupNode(ColorParam.COLOR_POWER_FOCUS.toString());
		pData.focus=tmpParam6.rowAt(tmpParam6.getRows());
		
		QuadrangleParam tmpParam = (QuadrangleParam) settings.lookupNode(ColorParam.COLOR_POWER_QUADRANGLE.toString());
		pData.version=tmpParam.getVersion();
		pData.colStride=tmpParam.getColStride();
		pData.rowStride=tmpParam.getRowStride();
		pData.timeout=tmpParam.getTimeout();
		pData.ratio=tmpParam.ratioOf(tmpParam.getChannels());
		// Both arrays are fresh copies, so camera.apply can change data while rawData and the
		// caller's array keep the input.
		pData.rawData = new byte[comingData.length];
		pData.data = new byte[comingData.length];
		System.arraycopy(comingData, 0, pData.rawData, 0, pData.rawData.length);
		System.arraycopy(comingData, 0, pData.data, 0, pData.data.length);
		// camera.apply receives the PRF column count, and the object it returns is the one kept as
		// the result.
		pData = camera.apply(pData, baseData, tmpParam2.getColumns());

		return pData;
	}
	
	static {
        cacheLock = new Object();
        frameLock = new Object();
	}
}
