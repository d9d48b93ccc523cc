package wifi.probe;

import m2.BData;
import m2.ColorData;

/**
 * One processing step over a colour frame, given its format and width step.
 */
public interface SignalFilter
{
    ColorData apply(ColorData frame, BData fmt, int widthStep);
}
