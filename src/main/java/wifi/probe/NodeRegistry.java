/*
 * Indexes a settings tree by node id in a map and answers lookups from that map. fromTree builds
 * the first map. refresh and reload rebuild it from the tree: refresh links old nodes to their new
 * counterparts, and reload collects only for a given index. Lookups, rebuilds and dispatch lock
 * the registry; collectValues does not.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NodeRegistry
{
    public SettingGroup tree;
    public Map<String, ScanNode> nodes;
    public List<String> rootNames;

    /**
     * rootNames starts with only the COMPOUND id, and refresh does not reparent new nodes for old
     * nodes whose label is listed.
     */
    public NodeRegistry() {
        this.rootNames = new ArrayList<>();
        this.rootNames.add(ConfigNode.ImageFeature.COMPOUND.toString());
    }

    /**
     * Create registries through this factory. With the bare constructor, tree and nodes stay null
     * and lookups throw NullPointerException.
     */
    public static NodeRegistry fromTree(SettingGroup tree) {
        NodeRegistry registry = new NodeRegistry();
        registry.tree = tree;
        registry.nodes = new HashMap<>();
        registry.tree.collectIds(registry.nodes);
        return registry;
    }

    public ScanNode getNode(String id) {
        synchronized (this) {
            return this.nodes.get(id);
        }
    }

    public ScanNode getNodeAt(String id, int index) {
        ScanNode node;
        synchronized (this) {
            // reload replaces the whole map first, so the answer reflects the given index. An id
            // not collected for that index yields null.
            this.reload(index);
            if (this.nodes.containsKey(id)) {
                node = this.nodes.get(id);
                return node;
            }
        }
        return null;
    }

    public Map<String, ScanNode> getNodes(List<String> ids) {
        Map<String, ScanNode> found = new HashMap<>();
        synchronized(this) {
            // The map is refreshed before the lookup, and ids with no node are left out, so the
            // result can be smaller than ids.
            this.refresh();

            for(Iterator<String> iterator = ids.iterator(); iterator.hasNext(); ) {
                String id = iterator.next();
                ScanNode node = this.nodes.get(id);
                if (node != null) {
                    found.put(id, node);
                }
            }
        }
        return found;
    }

    public Map<String, ConfigNode> getNodeValues(String[] ids, int index) {
        Map<String, ConfigNode> found = new HashMap<>();

        synchronized(this) {
            this.reload(index);

            for (String id : ids) {
                if (this.nodes.containsKey(id)) {
                    ScanNode node = this.nodes.get(id);
                    if (node != null) {
                        found.put(id, node);
                    }
                }
            }
        }
        return found;
    }

    public void dispatch(ChangeListener listener) {
        synchronized (this) {
            this.tree.dispatch(listener);
        }
    }

    /**
     * Runs without the lock and reads only the passed map, skipping ids that are missing or mapped
     * to null.
     */
    public Map<String, Object> collectValues(String[] ids, Map<String, ConfigNode> nodesById) {
        Map<String, Object> values = new HashMap<>();

        for (String id : ids) {
            ConfigNode node = nodesById.get(id);
            if (node != null) {
                values.put(id, node.getValue());
            }
        }
        return values;
    }

    public void refresh() {
        synchronized (this) {
            Map<String, ScanNode> fresh = new HashMap<>();
            this.tree.collectIds(fresh);

            for (ScanNode node : this.nodes.values()) {
                // Each old node is looked up in the new map by label. A different match takes the
                // old node as its parent unless the old label is in rootNames, and then the new
                // map replaces the old one.
                ConfigNode match = fresh.get(node.getLabel());
                if (match != null && match != node && !this.rootNames.contains(node.label)) {
                    match.setParent(node);
                }
            }
            this.nodes = fresh;
        }
    }

    public void reload(int index) {
        synchronized (this) {
            HashMap<String, ScanNode> fresh = new HashMap<>();
            // Unlike refresh, nothing from the old map is carried over.
            this.tree.collectByIndex(fresh, index);
            this.nodes = fresh;
        }
    }
}
