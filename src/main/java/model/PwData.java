package model;

/**
 * The pulsed-wave Doppler part of a frame ("pw_data"): the PW bytes (spectrum and audio), the PW
 * settings they were taken with, and the gate and scale values the viewers draw.
 */
public class PwData {
    public byte[] data;
    public byte[] bytes;
    public byte[] raw;
    public byte[] payload;
    public byte[] outputBytes;
    public byte[] spectrum;
    public byte[] envelope;
    public byte[] peakValue;
    public byte[] averageLevel;
    public byte[] spectrumData;
    public byte[] audioData;

    public float f0;
    public float f0Ratio;
    public float frequency;
    public float centerFreq;
    public float centerFrequency;
    public int prf;
    /**
     * PrfParam.valueAt (a float) in ImageProcessor, ImageRenderer and RawDataProcessor2,
     * PrfParam.lookup (an int) in RawDataProcessor.
     */
    public float prfValue;
    public float prfScale;
    public float prfTable;
    public float[] focus;
    public float[] focusValue;

    public int steer;
    public int steerValue;
    public int angle;
    public int angleValue;

    public int gain;
    /**
     * GainParam.getMid (an int) in RawDataProcessor, VolumeParam.gainOf (a float) in
     * RawDataProcessor2.
     */
    public float gainValue;
    public int dynamicRange;
    public int dynamicWidth;
    public int widthValue;

    public int blockCount;
    public int average;
    public int averageValue;
    public float gainOfFrame;
    public int sampleRate;

    public float volume;
    public float depth;
    public int line;
    public int gateStart;
    public int gateEnd;
    public int startX;
    public int topY;
    public int bottomY;
    public int[] baseLine;
    public int[] markValue;

    public float level;
    public float scale;

    public boolean ready;
}
