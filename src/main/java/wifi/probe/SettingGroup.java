package wifi.probe;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registry of root {@link ScanNode} settings, keyed by their labels.
 *
 * Provides collection, traversal, index application and listener assignment
 * across all registered settings and their sub-trees.
 */
public class SettingGroup {

    /**
     * Keyed by getLabel(), so the group holds at most one node per label.
     */
    public Map<String, ScanNode> settings = new HashMap<>();

    /** Create a group containing the given root settings. */
    public static SettingGroup of(ScanNode... settings) {
        SettingGroup group = new SettingGroup();
        for (ScanNode s : settings) {
            group.add(s);
        }
        return group;
    }

    /** Register a new feature. Returns true if added, false if already present or null. */
    public boolean add(ScanNode r) {
        // A node already present is rejected before the null check, and a null node also returns
        // false. A different node with a label already in use replaces the earlier entry.
        if (settings.containsValue(r))
            return false;

        if (r != null) {
            settings.put(r.getLabel(), r);
            return true;
        }
        return false;
    }

    /** Convenience batch add — adds every element. */
    public boolean addAll(List<ScanNode> r) {
        Iterator<ScanNode> it = r.iterator();
        boolean result = true;
        while (it.hasNext()) {
            result &= add(it.next());
        }
        return result;
    }

    /** Remove all features and their sub-trees. */
    public void clear() {
        // Also clear the default stream sub-trees before dropping the children
        for (ScanNode s : settings.values()) {
            // Default streams are emptied while the children still reach them; once the children
            // are cleared below, those sub-trees can no longer be reached from here.
            for (SessionStore store : s.children) {
                SettingGroup group = store.defaultStream();
                if (group != null)
                    group.clear();
            }
            s.children.clear();
        }
        settings.clear();
    }

    /** Clear the locked flags across the sub-tree. */
    public void resetVisited() {
        // Visits every stream of every child, not only the default one, so locked flags set by
        // either kind of walk are cleared.
        for (ScanNode s : settings.values()) {
            s.locked = false;
            for (SessionStore k : s.children) {
                for (SettingGroup stream : k.listStreams())
                    stream.resetVisited();
            }
        }
    }

    /**
     * Apply a channel index across the sub-tree. For ChannelSelector children the stream for the index
     * is taken; other children propagate into all their stream SettingGroups.
     */
    public void applyIndex(int index) {
        for (ScanNode s : settings.values()) {
            s.locked = false;
            // At ChannelSelector children only the stream for the index is visited, so
            // nodes in their other streams keep their locked flags.
            for (SessionStore k : s.children) {
                if (k instanceof ChannelSelector) {
                    SettingGroup refl = ((ChannelSelector) k).getChannel(index);
                    refl.applyIndex(index);
                } else {
                    for (SettingGroup stream : k.listStreams())
                        stream.applyIndex(index);
                }
            }
        }
    }

    /** Collect all settings of this sub-tree into the map, keyed by label. Calls resetVisited() first to clear locked flags. */
    public void collectIds(Map<String, ScanNode> map) {
        // After this reset, the walk below leaves locked true only on nodes reached through
        // default streams.
        resetVisited();
        for (ScanNode s : settings.values()) {
            s.locked = true;
            // If a label occurs twice in the sub-tree, the node visited later overwrites the
            // earlier one, and HashMap iteration order decides which that is.
            map.put(s.getLabel(), s);
            for (SessionStore k : s.children) {
                // Only default streams are walked; children without one add nothing.
                SettingGroup group = k.defaultStream();
                if (group != null) {
                    group.collectIds(map);
                }
            }
        }
    }

    /**
     * Apply the index, then collect all settings of this sub-tree into the map. At ChannelSelector
     * children only the stream for the given index is walked.
     */
    public void collectByIndex(Map<String, ScanNode> map, int index) {
        // Clears locked along the indexed path before it is set again below; each nested call
        // repeats this for its own level.
        applyIndex(index);
        for (ScanNode s : settings.values()) {
            s.locked = true;
            map.put(s.label, s);
            for (SessionStore k : s.children) {
                // At ChannelSelector nodes, walk the stream for the index
                SettingGroup group;
                // ChannelSelector children contribute the stream for the index; other children
                // contribute their default stream, or are skipped when it is absent.
                if (k instanceof ChannelSelector) {
                    group = ((ChannelSelector) k).getChannel(index);
                } else {
                    group = k.defaultStream();
                    if (group == null) {
                        continue;
                    }
                }
                group.collectByIndex(map, index);
            }
        }
    }

    /** Reset the state flags across the sub-tree. */
    public void resetFlags() {
        for (ScanNode s : settings.values()) {
            // Reset to true, so afterwards every node accepts its value setters again; flagB false
            // makes the getters return primary values.
            s.terminal = true;
            s.suppressed = false;
            s.flagB = false;
            for (SessionStore k : s.children) {
                for (SettingGroup stream : k.listStreams()) {
                    stream.resetFlags();
                }
            }
        }
    }

    /**
     * Set the listener on every setting of the sub-tree.
     */
    public void dispatch(ChangeListener filter) {
        for (ScanNode s : settings.values()) {
            // Reaches every stream of every child, so nodes off the default and indexed paths get
            // the listener too.
            s.setFilter(filter);
            for (SessionStore k : s.children) {
                for (SettingGroup stream : k.listStreams()) {
                    stream.dispatch(filter);
                }
            }
        }
    }

}
