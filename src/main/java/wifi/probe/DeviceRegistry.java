/*
 * Keeps a map of ScanNode entries pulled from a SettingGroup and answers id lookups against it.
 * Every lookup first rebuilds the map under the instance lock. refresh collects every id again and
 * links each new node to the old node it replaces. refreshAt swaps in only the nodes that
 * collectByIndex yields for one index. create sets source, resets its flags and fills the first
 * map; the lookups need both fields set.
 */
package wifi.probe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceRegistry extends ModuleLookup {
    public SettingGroup source;
    public Map<String, ScanNode> devices;

    /**
     * resetFlags runs before the first collectIds, so the initial map is built from a source with
     * its flags cleared.
     */
    public static DeviceRegistry create(SettingGroup source) {
        DeviceRegistry registry = new DeviceRegistry();
        registry.source = source;
        source.resetFlags();
        registry.devices = new HashMap<>();
        registry.source.collectIds(registry.devices);
        return registry;
    }

    @Override
    public ConfigNode findModule(String moduleId) {
        synchronized (this) {
            refresh();
            return devices.get(moduleId);
        }
    }

    public ScanNode findDeviceAt(String id, int index) {
        synchronized (this) {
            refreshAt(index);
            return devices.get(id);
        }
    }

    /**
     * Ids with no node after the refresh are skipped, so the result can be smaller than ids. An
     * empty list gives an empty map.
     */
    public Map<String, ScanNode> findDevices(List<String> ids) {
        Map<String, ScanNode> result = new HashMap<>();
        synchronized (this) {
            refresh();
            for (String id : ids) {
                ScanNode node = devices.get(id);
                if (node != null) {
                    result.put(id, node);
                }
            }
            return result;
        }
    }

    public Map<String, ScanNode> findDevicesAt(List<String> ids, int index) {
        Map<String, ScanNode> result = new HashMap<>();
        synchronized (this) {
            refreshAt(index);
            for (String id : ids) {
                ScanNode node = devices.get(id);
                if (node != null) {
                    result.put(id, node);
                }
            }
            return result;
        }
    }

    public void refresh() {
        synchronized (this) {
            Map<String, ScanNode> updated = new HashMap<>();
            source.collectIds(updated);
            // Each old node is matched in the new map by its label. When a match exists and is a
            // different object, the old node becomes its parent. Old nodes with no match are
            // dropped once devices is replaced.
            for (Map.Entry<String, ScanNode> entry : devices.entrySet()) {
                ScanNode existing = entry.getValue();
                ScanNode fresh = updated.get(existing.label);
                if (fresh != null && fresh != existing) {
                    fresh.setParent(existing);
                }
            }
            devices = updated;
        }
    }

    /**
     * Unlike refresh, no parent links are made; the whole map is replaced by the nodes for this
     * index.
     */
    public void refreshAt(int index) {
        synchronized (this) {
            Map<String, ScanNode> found = new HashMap<>();
            source.collectByIndex(found, index);
            devices = found;
        }
    }
}
