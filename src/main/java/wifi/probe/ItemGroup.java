/*
 * Pairs a default setting group with a built-in-PA group and chooses between them by whether a
 * built-in PA option reports itself connected. defaultStream makes the same choice from the stored
 * BUILD_IN_PA block and returns the stream named by the matching PresetKey label.
 */
package wifi.probe;

public class ItemGroup extends SessionStore
{
    public enum PresetKey
    {
        DEFAULT("DEFAULT"),
        BUILD_IN_PA("BUILD_IN_PA")
        ;

        public final String label;

        private PresetKey(String value) {
            this.label = value;
        }

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static PresetKey[] listAll() {
            return new PresetKey[] { DEFAULT, BUILD_IN_PA };
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public Settings2.BuildInPaOption owner;
    public SettingGroup defaultValue;
    public SettingGroup buildInValue;

    /**
     * Builds a new group and registers it with parent's children. parent must not be null.
     */
    public ItemGroup create(Settings2.BuildInPaOption parent, SettingGroup def, SettingGroup custom)
    {
        // A separate instance is built and returned, and the instance this is called on is left
        // unchanged.
        ItemGroup object = new ItemGroup();
        object.owner = parent;
        object.defaultValue = def;
        object.buildInValue = custom;
        parent.children.add(object);
        return object;
    }

    @Override
    public synchronized SettingGroup defaultStream() {
        // Assumes the BUILD_IN_PA block exists and is a Settings2.BuildInPaOption.
        Settings2.BuildInPaOption buildInPa = ((Settings2.BuildInPaOption) getBlock(
                ConfigNode.ParamKey.BUILD_IN_PA.toString()));

        if (buildInPa.isConnected())
            return getStream(PresetKey.BUILD_IN_PA.toString());
        return getStream(PresetKey.DEFAULT.toString());
    }

    public SettingGroup getCurrent() {
        // A missing owner counts as not connected, so defaultValue is returned.
        boolean connected = owner != null ? owner.isConnected() : false;

        if (connected) {
            return buildInValue;
        }
        return defaultValue;
    }

    public SettingGroup[] getValues() {
        // The third slot is always null, so callers get a three-element array with at most two
        // groups.
        return new SettingGroup[] { defaultValue, buildInValue, null };
    }
}
