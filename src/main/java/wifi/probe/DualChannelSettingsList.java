/*
 * A BUILD_IN_PA option whose isConnected always answers true, so where it is the BUILD_IN_PA node,
 * ScanSession picks the primary preset of a multi-key channel.
 */
package wifi.probe;

import java.util.List;

public class DualChannelSettingsList extends Settings2.BuildInPaOption {

    public DualChannelSettingsList(boolean active, boolean bLiveExist, List<ProbePreset> preset, boolean multiFrematting) {
        super(active, bLiveExist, preset, multiFrematting);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

}
