package wifi.probe;

import java.util.List;

/**
 * The checked image units of an IMAGEUNITCHECKER node, as the probe reports them.
 */
public interface CheckableUnits {
    List<Integer> getActiveIndexes();

    void updateActiveIndexes(List<Integer> indexes);
}
