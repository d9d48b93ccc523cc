/*
 * Builds a switchable probe from an "SX-3C " name by making two IndexedProfiles named with "A" and
 * "B" inserted where presetName has its first space, then selecting the first.
 */
package app.ultrasound;

/**
 * Switchable probe for names starting with "SX-3C ".
 */
public class SxThreeProbe extends SwitchableProbe {
    public SxThreeProbe() {
        super();
    }

    @Override
    public boolean isExtended() {
        return true;
    }

    public SxThreeProbe(final String str) {
        super(str);
        // For any other name the constructor returns after super, and no display name or
        // sub-probes are set here.
        if (!str.startsWith("SX-3C ")) {
            return;
        }
        this.buildDisplayName("WXP");
        final int index = this.presetName.indexOf(" ");
        final String string = str.substring(0, index) + "A" + str.substring(index);
        final String string2 = str.substring(0, index) + "B" + str.substring(index);
        this.probeA = new IndexedProfile(string);
        this.probeB = new IndexedProfile(string2);
        this.selectProbe(0);
    }
}
