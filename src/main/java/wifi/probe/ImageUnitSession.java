package wifi.probe;

public class ImageUnitSession extends ScanSession implements ChangeListener, Transport.DataSink,
        ConfigHolder.Handler {


    public ImageUnitSession(Transport transport) {
        super(transport);
    }

    @Override
    public ConfigNode lookupNode(String path) {
        // Resolves against the unit that is active at the time of the call.
        return lookupNodeAt(path, getChannel());
    }


    @Override
    public int getChannel() {
        // Expects the IMAGEUNITCHECKER entry to be an ImageUnitSet. Exactly one allowed index
        // selects that index; none or several fall back to channel.
        ImageUnitSet imageUnitChecker = (ImageUnitSet) nodeTree.getNode(ConfigNode.ParamKey.IMAGEUNITCHECKER.toString());
        if (imageUnitChecker.getAllowedIndexes().size() == 1) {
            return imageUnitChecker.getAllowedIndexes().get(0);
        } else {
            return channel;
        }
    }

    @Override
    public void setNodeTree(NodeRegistry config) {
        super.setNodeTree(config);
    }

    @Override
    public void setDataHandler(ConfigHolder controller) {
        this.dataHandler = controller;
        // Links the holder back to this session.
        dataHandler.handler = this;
    }
}
