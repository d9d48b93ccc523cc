/*
 * Base descriptor whose getters return fixed defaults. sameAs treats two descriptors as matching
 * when they are the same object or agree on id, name and key.
 */
package wifi.probe;

public class Descriptor
{
    public String getId() {
        return "";
    }

    public String getName() {
        return "";
    }

    public String getKey() {
        return "";
    }

    public String getLabel() {
        return "";
    }

    public ModuleLookup getExtra() {
        return null;
    }

    public Descriptor getRoot() {
        return ProbeBase.ROOT;
    }

    public boolean sameAs(Descriptor other) {
        if (other == this) {
            return true;
        } else {
            // Label is not compared here, and a null other throws NullPointerException.
            return this.getId().equals(other.getId()) && this.getName().equals(other.getName()) && this.getKey().equals(other.getKey());
        }
    }
}
