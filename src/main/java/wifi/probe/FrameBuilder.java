/*
 * Builds frame packets per image unit: each call picks the unit, bumps that unit's sequence number
 * and stamps the unit index into byte 24. The static counter shares alternation across all
 * instances.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class FrameBuilder extends ByteSource {
    public int[] frameSequences = new int[2];
    public List<byte[]> buffers = new ArrayList<>();
    public int spare = 0;
    public static int frameCounter;

    @Override
    public byte[] encodeFrame(ScanSession session, String mode) {
        if (buffers.size() < 2) {
            for (int i = 0; i < 2; i++) {
                buffers.add(new byte[0]);
            }
        }
        ImageUnitSession imgSession = (ImageUnitSession) session;
        ImageUnitSet unitSet = (ImageUnitSet) imgSession.lookupNode(ConfigNode.ParamKey.IMAGEUNITCHECKER.toString());
        if (unitSet != null) {
            List<Integer> units = unitSet.getAllowedIndexes();
            int total = units.size();
            // One allowed unit pins the channel; with all units allowed, two units alternate 0, 1,
            // 0 as the counter runs 0, 1, 2; otherwise the last channel stays.
            if (total == 1) {
                this.channel = ((Integer) units.get(0)).intValue();
            } else if (total == unitSet.getIndexes().size()) {
                // alternate between the image units frame by frame
                this.channel = (byte) (frameCounter % total);
            }
        }
        frameCounter++;
        // The first packet on each channel gets sequence 1; the channel must be 0 or 1 to index
        // this two-slot array.
        this.frameSequences[this.channel] = this.frameSequences[this.channel] + 1;
        byte[] result = buildPacket(session, this.frameSequences[this.channel]);
        if (result != null) {
            result[24] = (byte) this.channel;
        }
        return result;
    }

    /**
     * Session channel 1 maps to 1; any other value, 0 included, gives 0.
     */
    public int channelFor(ScanSession session) {
        int unitValue = ((ImageUnitSession) session).getChannel();
        if (unitValue == 0) {
            return 0;
        }
        if (unitValue == 1) {
            return 1;
        }
        return 0;
    }
}
