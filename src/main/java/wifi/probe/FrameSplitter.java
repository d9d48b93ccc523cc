/*
 * Splits one raw message into two byte arrays by 0xFF padding. The leading region holds up to
 * eight 512-byte frames and is filtered frame by frame. The remainder is cut into 128-byte chunks
 * that are filtered by how many 0xFF bytes they contain. setBytes runs both filters on the same
 * input and stores the results, which getPayload and getBytes then return until the next setBytes.
 * The two regions cannot overlap, because extractChunks starts reading at byte 4096, exactly where
 * keepActiveFrames' window ends.
 */
package wifi.probe;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FrameSplitter implements BinaryBlock {

    /**
     * Frames kept by keepActiveFrames. This is null when setBytes received null.
     */
    public byte[] byteData;

    /**
     * Chunk stream built by extractChunks. This is null when setBytes received null.
     */
    public byte[] tempCache;

    @Override
    public byte[] getBytes() {
        return tempCache;
    }

    @Override
    public byte[] getPayload() {
        return byteData;
    }

    @Override
    public void setBytes(byte[] message) {

        // Both calls only read message, so their order does not affect either result.
        byteData = keepActiveFrames(message);

        tempCache = extractChunks(message);

    }

    // Keeps those 512-byte frames of the first 4096 bytes whose bytes 8..23 are not all 0xFF.
    public byte[] keepActiveFrames(byte[] message) {

        if (message == null) {
            return null;
        }

        Log.e("TTTT", "parseAudio: " + message.length);

        // For a 3000-byte message frameCount is 3000 / 512 = 5, so bytes 2560 onwards are ignored
        // here. A message under 512 bytes gives 0 and an empty result.
        int frameCount = Math.min(8, message.length / 512);
        byte[] cache = new byte[512 * 8];
        System.arraycopy(message, 0, cache, 0, 512 * frameCount);
        byte[] tmp = new byte[512 * 8];
        int pos = 0;

        for (int i = 0; i < frameCount; i++) {
            boolean allFF = true;
            for (int j = 8; j < 24; j++) {
                if (cache[i * 512 + j] != (byte) 0xFF) {
                    allFF = false;
                    break;
                }
            }
            if (!allFF) {
                System.arraycopy(cache, i * 512, tmp, pos * 512, 512);
                pos += 1;
            }
        }
        // pos counts the kept frames, so the result length is a multiple of 512. It is 0 when
        // every frame is padded.
        byte[] validCache = new byte[512 * pos];
        System.arraycopy(tmp, 0, validCache, 0, validCache.length);
        Log.e("TTTT", "parseAudio: " + validCache.length);
        return validCache;
    }

    // Keeps the 128-byte chunks after the first 4096 bytes that hold fewer than 120 0xFF bytes;
    // the first kept chunk is added four more times.
    public byte[] extractChunks(byte[] message) {
        if (message == null) {
            return null;
        }

        // A message of 4096 bytes or fewer yields an empty data array and thus an empty result.
        byte[] data = new byte[Math.max(0, message.length - 512 * 8)];
        List<byte[]> result = new ArrayList<>();
        if (data.length > 0) {
            System.arraycopy(message, 512 * 8, data, 0, data.length);
        }

        int copyNum = 0;

        // Only whole 512-byte blocks are scanned, as four chunks each. With 4096 + 1000 bytes,
        // chunkNum is 1 and only data bytes 0..511 are checked; the other 488 are dropped.
        int chunkNum = data.length / 512;
        for (int i = 0; i < chunkNum * 4; i++) {
            // nonI turns true after any byte that does not reach the limit, so a chunk is dropped
            // only once its 120th 0xFF byte is seen.
            boolean nonI = false;
            int cnt = 0;
            for (int j = 0; j < 128; j++) {
                if (data[i * 128 + j] == (byte) 0xFF) {
                    cnt++;
                    if (cnt >= 120) {
                        nonI = false;
                        break;
                    }
                }
                nonI = true;
            }
            if (nonI) {
                byte[] one = new byte[128];
                System.arraycopy(data, i * 128, one, 0, one.length);
                result.add(one);

                // copyNum makes the repetition happen once. If three chunks pass, the output holds
                // (3 + 4) * 128 = 896 bytes.
                if (copyNum == 0) {
                    for (int j = 0; j < 4; j++) {
                        byte[] two = new byte[128];
                        System.arraycopy(data, i * 128, two, 0, two.length);
                        result.add(two);
                    }
                    copyNum = 1;
                }
            }
        }

        byte[] cache = new byte[result.size() * 128];
        for (int i = 0; i < result.size(); i++) {
            System.arraycopy(result.get(i), 0, cache, i * 128, 128);
        }
        return cache;
    }
}
