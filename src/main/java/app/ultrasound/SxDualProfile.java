/*
 * Builds the SX-5H preset as a switchable pair of IndexedProfile channels, named by inserting A or
 * B before the first space, then selects channel 0. Only the mirrored flag is overridden.
 */
package app.ultrasound;

public class SxDualProfile extends SwitchableProbe {
    public SxDualProfile(String configStr) {

        super(configStr);
        String name;
        int spaceIndex;
        String nameA;
        // Any other prefix leaves the pair unset.
        if (!configStr.startsWith("SX-5H ")) {
            return;
        } else {
            this.buildDisplayName("WXP");
            name = this.presetName;
            spaceIndex = name.indexOf(" ");
            nameA = configStr.substring(0, spaceIndex) + "A" + configStr.substring(spaceIndex);
            String nameB = configStr.substring(0, spaceIndex) + "B" + configStr.substring(spaceIndex);
            this.probeA = new IndexedProfile(nameA);
            this.probeB = new IndexedProfile(nameB);
            this.selectProbe(0);
        }
    }

    public SxDualProfile() {
    }


    @Override
    public boolean isMirrored() {
        return true;

    }
}
