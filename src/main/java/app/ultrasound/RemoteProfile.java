/*
 * Builds the SX-1CTS remote preset as a switchable pair of IndexedProfile channels, named by
 * inserting A or B before the preset's first space. Its sessions carry their own Connection with a
 * ProtocolHandler, and borrow the buffer, settings and processors from the active channel's
 * session.
 */
package app.ultrasound;

public class RemoteProfile extends SwitchableProbe {
    public RemoteProfile(String configStr) {
        super(configStr);
        String name;
        int spaceIndex;
        String nameA;
        // Any other prefix leaves only the superclass setup, and no channels are made.
        if(!configStr.startsWith("SX-1CTS ")) {
            return;
        } else {
            this.buildDisplayName("WXP");
            name = this.presetName;
            spaceIndex = name.indexOf(" ");
            // For example, "SX-1CTS rest" becomes "SX-1CTSA rest" and "SX-1CTSB rest".
            nameA = configStr.substring(0, spaceIndex) + "A" + configStr.substring(spaceIndex);
            String nameB = configStr.substring(0, spaceIndex) + "B" + configStr.substring(spaceIndex);
            this.probeA = new IndexedProfile(nameA);
            this.probeB = new IndexedProfile(nameB);
            this.selectProbe(0);
        }
    }

    public RemoteProfile() {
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
    public boolean isAdvanced() {
        return true;
    }

    @Override
    public ImageMode createImageMode() {
        ImageMode sessionConfig;
        ImageMode imageSequence;
        sessionConfig = new ImageMode();
        do {
            // isAdvanced is true for this class, so the link is always attached, and the loop runs
            // once.
            if (!this.isAdvanced()) {
                break;
            }
            Connection linkConfig = new Connection(sessionConfig);
            ProtocolHandler protocolAdapter = new ProtocolHandler();
            linkConfig.setHost("203.0.113.1");
            linkConfig.setHandler(protocolAdapter);
            // setConnection also registers the session as the connection's listener, so onFrame
            // and the other callbacks reach it.
            sessionConfig.setConnection(linkConfig);
            break;
        } while (true);
        // Throws ClassCastException unless the active channel returns an ImageMode. Buffer,
        // settings, processors and sample depth are copied from it, and depth is half the active channel's curve
        // size.
        imageSequence = this.activeProbe.createImageMode();
        sessionConfig.frameBuffer = imageSequence.frameBuffer;
        sessionConfig.imageProcessor = imageSequence.imageProcessor;
        sessionConfig.frameProcessor = imageSequence.frameProcessor;
        sessionConfig.displaySettings = imageSequence.displaySettings;

        sessionConfig.setSampleDepth(imageSequence.getSampleDepth());
        // profile must be set before setDepth, which clamps against this profile's curve size.
        sessionConfig.profile = this;
        sessionConfig.setDepth(activeProbe.gainCurve.curveSize / 2);
        return sessionConfig;
    }
}
