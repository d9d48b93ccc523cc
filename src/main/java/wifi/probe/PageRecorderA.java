package wifi.probe;

/**
 * Hangs under the MODE node and holds one setting group per imaging mode; BM uses the B group.
 */
public class PageRecorderA extends SessionStore {
    @Override
    public synchronized SettingGroup defaultStream() {
        Settings2.ModeOption mode = (Settings2.ModeOption) getBlock(ConfigNode.ParamKey.MODE.toString());
        SettingGroup group = getStream(mode.getDescription());
        return group != null ? group : getStream(ProfileBuilder.ModeKind.MODE_B.toString());
    }
}
