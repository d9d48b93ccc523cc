package app.ultrasound;

public class UxCompositeProfile extends SwitchableProbe {
    /**
     * Only "UX-8C " data builds the A8/B8 channels. Other data leaves them as the superclass set
     * them.
     */
    public UxCompositeProfile(String configStr) {
        super(configStr);
        int spaceIndex;
        String nameA;
        String nameB;

         if(!configStr.startsWith("UX-8C ")) {
             return;
         } else {
             buildDisplayName("UXC");
             spaceIndex = this.presetName.indexOf(" ");
             nameA = configStr.substring(0, spaceIndex) + "A" + configStr.substring(spaceIndex);
             nameB = configStr.substring(0, spaceIndex) + "B" + configStr.substring(spaceIndex);
             this.probeA = new ProbeChannelA8(nameA);
             this.probeB = new ProbeChannelB8(nameB);
             this.selectProbe(0);
         }
    }

    public UxCompositeProfile() {
    }

    /**
     * Rebuilds from presetName, then restores selection inner-first: channel A's own switch index,
     * then the outer switch. The casts hold only when presetName starts with "UX-8C ".
     */
    @Override
    public BaseProbe copy() {
         UxCompositeProfile profile = new UxCompositeProfile(this.presetName);
         profile.switchIndex = switchIndex;
        ((ProbeChannelA8)profile.probeA).selectProbe(((ProbeChannelA8)probeA).switchIndex);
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
        SessionConfig sessionConfig;
        ImageSequence imageSequence;
        sessionConfig = new SessionConfig();
        imageSequence = (ImageSequence)this.activeProbe.createImageMode();
        sessionConfig.frameBuffer = imageSequence.frameBuffer;
        sessionConfig.flagged = imageSequence.flagged;
        sessionConfig.sectionIndex = imageSequence.sectionIndex;
        sessionConfig.sourceIndex = imageSequence.sourceIndex;
        sessionConfig.setIndex(imageSequence.getSpeed());
        sessionConfig.profile = this;
        sessionConfig.setDepth(activeProbe.gainCurve.curveSize / 2);
        return sessionConfig;
    }
}
