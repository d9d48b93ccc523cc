/*
 * Builds the UX-8C composite preset as a switchable pair of IndexedProfile channels, and reports
 * itself compact and mirrored. Its sessions are plain ImageMode objects that take their buffer,
 * settings, processors and sample depth from the active channel's session, with depth limits set
 * against this profile.
 */
package app.ultrasound;

public class UxCompositeProfile extends SwitchableProbe {
    public UxCompositeProfile(String configStr) {
        super(configStr);
        int spaceIndex;
        String nameA;
        String nameB;

         // Any other prefix returns with no channels and no selection.
         if(!configStr.startsWith("UX-8C ")) {
             return;
         } else {
             buildDisplayName("UXC");
             spaceIndex = this.presetName.indexOf(" ");
             // The letter goes before the first space: "UX-8C rest" gives "UX-8CA rest" and
             // "UX-8CB rest".
             nameA = configStr.substring(0, spaceIndex) + "A" + configStr.substring(spaceIndex);
             nameB = configStr.substring(0, spaceIndex) + "B" + configStr.substring(spaceIndex);
             this.probeA = new IndexedProfile(nameA);
             this.probeB = new IndexedProfile(nameB);
             this.selectProbe(0);
         }
    }

    public UxCompositeProfile() {
    }

    /**
     * Rebuilds from presetName, then restores selection inner-first: both channels' own indexes,
     * then the outer switch. The casts hold only when presetName starts with "UX-8C ".
     */
    @Override
    public BaseCamera copy() {
         UxCompositeProfile profile = new UxCompositeProfile(this.presetName);
         profile.switchIndex = switchIndex;
        ((IndexedProfile)profile.probeA).setIndex(((IndexedProfile)probeA).profileIndex);
        ((IndexedProfile)profile.probeB).setIndex(((IndexedProfile)probeB).profileIndex);
        profile.selectProbe(switchIndex);
        return profile;
    }
    @Override
    public boolean isCompact() {
        return true;
    }
    @Override
    public boolean isMirrored() {
        return true;
    }


    @Override
    public ImageMode createImageMode() {
        ImageMode sessionConfig;
        ImageMode imageSequence;
        sessionConfig = new ImageMode();
        // Unlike RemoteProfile, no Connection is attached; the channel's session only supplies
        // parts.
        imageSequence = this.activeProbe.createImageMode();
        sessionConfig.frameBuffer = imageSequence.frameBuffer;
        sessionConfig.imageProcessor = imageSequence.imageProcessor;
        sessionConfig.frameProcessor = imageSequence.frameProcessor;
        sessionConfig.displaySettings = imageSequence.displaySettings;
        sessionConfig.setSampleDepth(imageSequence.getSampleDepth());
        sessionConfig.profile = this;
        // This is half the active channel's curve size, clamped by setDepth against this profile's
        // curve size; profile is assigned first because setDepth reads it.
        sessionConfig.setDepth(activeProbe.gainCurve.curveSize / 2);
        return sessionConfig;
    }
}
