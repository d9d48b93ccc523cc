package model;

/**
 * The colour-flow part of a frame ("color_data"): the colour bytes, the colour settings they were
 * taken with, and the colour box and scale values the viewers draw.
 */
public class ColorData {
    public byte[] rawColorData;
    public byte[] colorData;
    public byte[] rawData;
    public byte[] data;
    public byte[] bytes;
    public byte[] secondary;
    public byte[] raw;
    public byte[] source;
    public byte[] image;
    public byte[] velocity;
    public byte[] variance;

    public float f0;
    public float f0Ratio;
    public float frequency;
    public int gain;
    public int gainHeight;
    public int wallFilter;
    public int wfMin;
    public int prf;
    public int prfValue;
    public int shift;
    public float[] focus;
    public float[] focusAverage;

    public int quadVersion;
    public int version;
    public int colStride;
    public int rowStride;
    public int timeout;
    public float quadRatio;
    public float ratio;

    public int width;
    public int height;
    public int left;
    public int right;
    public int top;
    public int bottom;

    public float steer;
    public float steerAngle;

    public float min;
    public float max;
    public float mid;
    public float range;
    public int[] colorMap;
    public int[] overlay;

    public boolean ready;
}
