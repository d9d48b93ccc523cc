/*
 * Finds a module node by name; this implementation gives null for every name.
 */
package wifi.probe;

public class ModuleLookup {
    public ConfigNode findModule(String name) {
        return null;
    }
}
