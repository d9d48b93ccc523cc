package model;

/**
 * The power Doppler part of a frame ("power_data"): the power bytes, the settings they were taken
 * with, and the scale values the viewers draw.
 */
public class PowerData {
    public byte[] rawPowerData;
    public byte[] powerData;
    public byte[] rawData;
    public byte[] data;
    public byte[] bytes;
    public byte[] bytesCopy;
    public byte[] raw;
    public byte[] buffer;
    public byte[] sample;
    public byte[] result;

    public int gain;
    public int gainHeight;
    public int wallFilter;
    public int wfMin;
    public int prf;
    public int prfValue;
    public float[] focus;
    public float[] focusAverage;

    public int quadVersion;
    public int version;
    public int colStride;
    public int rowStride;
    public int timeout;
    public float quadRatio;
    public float ratio;

    public int depth;
    public int width;
    public int height;
    public float angle;
    public float steer;

    public float min;
    public float max;
    public float mid;
    public float range;
    public float powerA;
    public float powerB;
    public float powerC;
    public float powerD;
    public int[] colorMap;
    public int[] overlay;

    public boolean ready;
}
