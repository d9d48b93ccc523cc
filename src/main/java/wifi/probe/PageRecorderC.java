package wifi.probe;

/**
 * Hangs under a HARMONIC node and holds the group for harmonic off and the one for harmonic on.
 */
public class PageRecorderC extends SessionStore {
    @Override
    public synchronized SettingGroup defaultStream() {
        SettingTypes.HarmonicSetting harmonic = (SettingTypes.HarmonicSetting) getBlock(ConfigNode.ImageFeature.HARMONIC.toString());
        ProfileBuilder.HarmonicKind kind = harmonic.isRunning() ? ProfileBuilder.HarmonicKind.HARMONIC_ON : ProfileBuilder.HarmonicKind.HARMONIC_OFF;
        return getStream(kind.toString());
    }
}
