package wifi.probe;

/**
 * Holds the one setting group of a node that has no variants (its key is a *_DEFAULT kind).
 */
public class PageRecorderB extends SessionStore {
    @Override
    public synchronized SettingGroup defaultStream() {
        return streamsByName.isEmpty() ? null : listStreams().get(0);
    }
}
