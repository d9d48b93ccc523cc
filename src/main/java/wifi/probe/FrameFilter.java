package wifi.probe;

import m2.BData;
import m2.PowerData;

/**
 * One processing step over a power frame, given its format and width step.
 */
public interface FrameFilter
{
    PowerData apply(PowerData data, BData fmt, int widthStep);
}
