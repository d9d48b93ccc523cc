package wifi.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * Snapshot of a setting tree, keyed by node label.
 */
public class NodeSnapshot extends ModuleLookup {

    public SettingGroup source;
    public Map<String, ScanNode> nodes;

    /**
     * Builds a snapshot from a setting tree.
     */
    public static NodeSnapshot fromSource(SettingGroup tree) {
        NodeSnapshot map = new NodeSnapshot();
        map.source = tree;
        // Flags are reset only when the snapshot is built, not on later collections.
        tree.resetFlags();
        map.nodes = new HashMap<>();
        map.source.collectIds(map.nodes);
        return map;
    }

    @Override
    public ConfigNode findModule(String id) {
        // Each call walks the whole tree again and returns null for an unknown id.
        Map<String, ScanNode> newMap = new HashMap<>();
        source.collectIds(newMap);
        
        // Link each newly collected node to the previous node with the same label.
        for (ScanNode node : nodes.values()) {
            ConfigNode existing = newMap.get(node.getLabel());
            // Skips nodes that are still the same object, so none becomes its own parent.
            if (existing != null && existing != node) {
                existing.setParent(node);
            }
        }
        
        // The next call links against this generation; labels no longer collected are dropped.
        nodes = newMap;
        return newMap.get(id);
    }
}
