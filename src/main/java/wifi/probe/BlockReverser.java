/*
 * Reorders a byte array by whole blocks. encode writes blockCount blocks of blockSize bytes in
 * reverse order, and decode reverses stripeSize-byte stripes. Each direction has its own enable
 * flag and size, set by configureBlocks and configureStripes, and returns the input array itself
 * while disabled.
 */
package wifi.probe;

public class BlockReverser implements ByteCodec {
    public static final BlockReverser INSTANCE = new BlockReverser();
    public int blockSize;
    public int stripeSize;
    public int blockCount;
    public boolean enabled;
    public boolean stripeEnabled;

    @Override
    public byte[] encode(byte[] buffer){
        if(!enabled) return buffer;
        if(buffer == null)
            return null;
        if(buffer.length <= blockSize)
            return buffer;

        byte[] rev = new byte[buffer.length];
        // With blockCount 3 and blockSize 4, bytes 0-3 land at 8-11 and bytes 8-11 at 0-3; bytes
        // past blockCount*blockSize are not copied and stay zero.
        for(int i=0; i<blockCount; i++)
        {
            System.arraycopy(buffer, i*blockSize, rev, (blockCount-1-i)*blockSize, blockSize);
        }

        return rev;
    }

    @Override
    public byte[] decode(byte[] sum){
        if (!stripeEnabled) return sum;

        // Integer division: a 10-byte input with stripeSize 4 gives 2 stripes, and bytes 8-9 of
        // rev stay zero.
        int partCount = sum.length / stripeSize;
        byte[] rev = new byte[sum.length];
        for (int i = 0; i < partCount; i++) {
            System.arraycopy(sum, (partCount - i - 1) * stripeSize, rev, i * stripeSize, stripeSize);
        }

        return rev;
    }

    public void configureBlocks(boolean enable, int count, int size) {
        enabled=enable;
        blockCount=count;
        blockSize=size;
    }

    public void configureStripes(boolean enable, int size) {
        stripeEnabled = enable;
        stripeSize = size;
    }
}
