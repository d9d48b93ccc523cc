package wifi.probe;

public class ImageUnitSession extends ImageUnitBase implements ChangeListener, Transport.Listener,
        ConfigHolder.Listener {


    public ImageUnitSession(Transport transport) {
        super(transport);
    }

    @Override
    public ConfigNode createSession(String path) {
        // Resolves against the unit that is active at the time of the call.
        return lookupNodeAt(path, getActiveUnit());
    }


    @Override
    public int getActiveUnit() {
        // Expects the IMAGEUNITCHECKER entry to be an ImageUnitSet. Exactly one allowed index
        // selects that index; none or several fall back to defaultUnit.
        ImageUnitSet imageUnitChecker = (ImageUnitSet) registry.get(ConfigNode.ParamKey.IMAGEUNITCHECKER.toString());
        if (imageUnitChecker.getAllowedIndexes().size() == 1) {
            return imageUnitChecker.getAllowedIndexes().get(0);
        } else {
            return defaultUnit;
        }
    }

    @Override
    public void attachConfig(NodeRegistry config) {
        super.attachConfig(config);
    }

    @Override
    public void setController(ConfigHolder controller) {
        this.holder = controller;
        // Links the holder back to this session.
        holder.owner = this;
    }
}
