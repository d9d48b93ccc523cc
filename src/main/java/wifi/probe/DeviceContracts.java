/*
 * Declares a set of small, unrelated contracts as nested interfaces of one outer class, so code
 * refers to them as DeviceContracts.ActiveControl and so on. Nested interfaces are implicitly
 * static, so no DeviceContracts instance is needed to implement them. Several pair a setter with a
 * getter for one value, while others only expose read-only values, tables or buffers. No interface
 * extends another, and none states a call order or shared state.
 */
package wifi.probe;

public class DeviceContracts
{
    public interface ActiveControl
    {
        /**
         * The read side here is isReady, not a getter for the value passed to setActive, so
         * callers cannot read back through this interface what they set.
         */
        void setActive(boolean value);
        boolean isReady();
    }
    public interface CountControl
    {
        void setCount(int count);
        int getCount();
    }
  
    public interface ChannelSettings 
    {
        int getBrightness();
        int getContrast();
        int getSaturation();
    }

    public interface PriorityControl
    {
        void setPriority(int value);
        int getPriority();
    }
 
    public interface ThresholdSource 
    {
        float getMinThreshold();
        float getMaxThreshold();
        float getTargetLevel();
        float getScale();
        float getOffset();
        float getRatio();
        float getLowLimit();
        boolean isEnabled();
    }
 
    public interface ColorMap
    {
        void setRange(int min, int max);
        int[] getTable();
    }
   
    public interface RunState
    {
        boolean isRunning();
        float getScaledValue(boolean adjusted);
    }
  
    public interface PauseControl
    {
        void setPaused(boolean value);
        boolean isPaused();
    }
   
    public interface ExposureSink
    {
        void setExposure(boolean detect, float param1, float param2);
        float getMinLevel();
        float getMaxLevel();
        float getPeakLevel();
        boolean isExposing();
    }
    
    public interface ModeControl
    {
        void setMode(int value);
        int getMode();    
    }
    
    public interface CurveSource
    {
        float[] getCurve(int index);
        int getWidth();
        int getHeight();
        int getDepth();
    }

    public interface SampleSource
    {
        int[] getLevels();
        int getSampleCount();
        int getStride();
        int getIndex();
        int getBlockSize();    
    }

    public interface TripleSource
    {
        int getFirst(); 
        int getSecond(); 
        int getThird(); 

    }

    public interface BufferSource
    {
        boolean isValid();  
        int[] getBuffer();                  
    } 
}
