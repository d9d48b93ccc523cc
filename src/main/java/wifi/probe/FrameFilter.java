/*
 * Single operation turning a PowerData frame into another, using BData and widthStep.
 */
package wifi.probe;

import model.BData;
import model.PowerData;

public interface FrameFilter
{
    PowerData apply(PowerData data, BData fmt, int widthStep);
}
