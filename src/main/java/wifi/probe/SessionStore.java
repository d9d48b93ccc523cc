/*
 * Keeps named ScanNode blocks and SettingGroup streams in two hash maps. Each put replaces any
 * entry under the same key, and each get returns null for an unknown key.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SessionStore {
   public Map<String, ScanNode> blocksByName = new HashMap<>();
   public Map<String, SettingGroup> streamsByName = new HashMap<>();

   public List<SettingGroup> listStreams() {
      // The new list follows HashMap key order, which is unspecified.
      List<SettingGroup> streams = new ArrayList<>();
      Iterator<String> keys = this.streamsByName.keySet().iterator();

      while(keys.hasNext()) {
         String key = keys.next();
         streams.add(this.streamsByName.get(key));
      }

      return streams;
   }

   public void clear() {
   }

   public ScanNode getBlock(String key) {
      return this.blocksByName.get(key);
   }

   public SettingGroup getStream(String key) {
      return this.streamsByName.get(key);
   }

   public void putBlock(ScanNode block, String key) {
      this.blocksByName.put(key, block);
   }

   public void putStream(SettingGroup stream, String key) {
      // A null stream throws NullPointerException here, before the map is touched.
      stream.collectIds(new HashMap<>());
      this.streamsByName.put(key, stream);
   }

   public SettingGroup defaultStream() {
      return null;
   }
}
