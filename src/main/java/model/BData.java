package model;

/**
 * The B-mode part of a frame ("b_data"): the image bytes and the imaging settings they were
 * taken with, plus the values the viewers show next to the image.
 */
public class BData {
    public byte[] imageData;
    public byte[] enhancedData;
    public byte[] image;
    public byte[] raw;
    public byte[] secondary;
    public byte[] data;
    public byte[] frame;

    /** The image's depth in mm at the chosen zoom (the ZOOM node's table, or the profile's). */
    public float depth;
    public int lineCount;
    public float scale;

    /** The BASE node: the frame's lines (max) and samples (min). */
    public int max;
    public int min;
    public float ratio;
    public float baseGain;

    /** The GAIN node's value (dB, as the viewers show it). */
    public float gain;

    public int[] grayMap;
    public int[] channels;
    public int[] grayChannels;

    public int zoomRaw;
    public float zoomWeight;

    public boolean extended;
    /** The dynamic range node's value, where the session has one (hasDynamicRange). */
    public int dynamicRange;
    public boolean hasDynamicRange;

    public int enhance;
    public boolean enhanced;

    public boolean harmonic;
    public boolean harmonicOn;
    public float harmonicValue;
    public float harmonicScaled;

    public float[] focus;
    public float[] focusCurve;
    public float focusPosition;

    public boolean compound;
    public boolean compoundOn;

    public float steerDegree;
    public float steerAngle;

    public int frequency;
    public int power;
    public int powerLevel;
    public int freqIndex;
    public int depthIndex;
    public int posX;
    public int posY;
    public int probeIndexA;
    public int probeIndexB;
    public int transmitLevel;
    public int transmitCycles;
    public int beamStart;
    public int beamEnd;

    public int frameId;
    public long index;
    public int curveSize;
    public int sampleCount;
    public float range;
    public float angleRad;
    public int[] curveFactor;
    public int value;
    public int lineSize;
    public float factor;
}
