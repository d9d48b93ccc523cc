/*
 * Single operation turning a ColorData frame into another, using BData and widthStep.
 */
package wifi.probe;

import model.BData;
import model.ColorData;

public interface SignalFilter
{
    ColorData apply(ColorData frame, BData fmt, int widthStep);
}
