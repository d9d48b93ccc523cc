/*
 * Builds the Wi-Fi channel node for a probe. WifiModule lists channels 1 to 13 plus extra channels
 * chosen by the module model string. It keeps a configured channel, changed through setValue,
 * apart from a current channel, changed through setChannel. Whether each setter stores a value and
 * notifies the change listener depends on the terminal and flagB flags set at construction.
 */
package wifi.probe;

public class WifiChannels {
    public interface ChannelHolder {
        void setChannel(int channel);

        int getChannel();
    }

    public static class WifiModule extends ScanNode implements ChannelTypes.ChannelInfo, ChannelTypes.RangeControl, ChannelHolder {
        public int[] allChannels;
        /**
         * Written by the constructor and by setValue when terminal is set; read by
         * getConfiguredChannel.
         */
        public int channel;
        /**
         * Written by the constructor and by setChannel; getCount and getChannel both return it.
         */
        public int currentChannel;
        /**
         * Null unless the model is BM23 or 3235.
         */
        public int[] dfsChannels;
        public boolean hasDfs = false;

        public WifiModule(boolean volatileMode, boolean persistent, String model, int selected) {
            this.label = ConfigNode.ProbeWifiKey.WIFI_CHANNEL.toString();
            this.terminal = volatileMode;
            this.flagB = persistent;
            this.channel = selected;
            this.currentChannel = selected;

            // Channels 1-13 always, followed by the extra channels of the given module, if any
            int[] common = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
            int[] dfs = null;
            // 3200 and unknown models get no extras (13 channels); BM23 adds 8, giving 21; 3235
            // adds 9, giving 22, and is the only model that sets hasDfs. A null model throws here.
            if (!model.equals(ConfigNode.WifiModule.WIFI_MODUAL_3200.toString())) {
                if (model.equals(ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString())) {
                    dfs = new int[]{40, 44, 48, 149, 153, 157, 161, 165};
                } else if (model.equals(ConfigNode.WifiModule.WIFI_MODUAL_3235.toString())) {
                    dfs = new int[]{36, 40, 44, 48, 149, 153, 157, 161, 165};
                    this.hasDfs = true;
                }
            }

            int[] channels = new int[common.length + (dfs != null ? dfs.length : 0)];
            System.arraycopy(common, 0, channels, 0, 13);

            if (dfs != null) {
                System.arraycopy(dfs, 0, channels, 13, dfs.length);
            }

            this.allChannels = channels;
            this.dfsChannels = dfs;
        }

        @Override
        public void setChannel(int value) {
            // Only a persistent node stores a changed value and notifies; setting the current
            // value again does nothing.
            if (this.flagB && this.currentChannel != value) {
                this.currentChannel = value;
                ChangeListener filter = this.filter;
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public int getConfiguredChannel() {
            return this.channel;
        }

        @Override
        public int getCount() {
            return this.currentChannel;
        }

        @Override
        public int getChannel() {
            return this.currentChannel;
        }

        public boolean isDfsEnabled() {
            return this.hasDfs;
        }

        public WifiChannels.ChannelHolder getHolder() {
            return null;
        }

        @Override
        public int[] getValues() {
            return this.allChannels;
        }

        @Override
        public int[] getLimits() {
            return this.dfsChannels;
        }

        @Override
        public int[] getOffsets() {
            // With extras, the result is allChannels followed by dfsChannels, so the extras appear
            // twice: BM23 gives 13 + 8 + 8 = 29 entries.
            if (this.dfsChannels == null) {
                return this.allChannels;
            } else {
                int[] combined = new int[this.allChannels.length + this.dfsChannels.length];
                System.arraycopy(this.allChannels, 0, combined, 0, this.allChannels.length);
                System.arraycopy(this.dfsChannels, 0, combined, this.allChannels.length, this.dfsChannels.length);
                return combined;
            }
        }

        @Override
        public void setValue(int value) {
            if (this.terminal) {
                this.channel = value;
                this.activate();
            }

            if (this.terminal && !this.flagB) {
                ChangeListener filter = this.filter;
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }
    }
}
