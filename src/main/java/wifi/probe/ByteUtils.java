/*
 * Joins two byte arrays into a new one, first then second. When either side is null or empty, the
 * other array is returned as is, so the result may be the caller's own array.
 */
package wifi.probe;

public class ByteUtils {
    public static final ByteUtils INSTANCE = new ByteUtils();
    public LevelMapper codec;

    public byte[] concat(byte[] file1src, byte[] file2src){
        if (file2src == null || file2src.length <= 0) return file1src;
        if (file1src == null || file1src.length <= 0) return file2src;

        byte[] retByte = new byte[file1src.length + file2src.length];
        System.arraycopy(file1src, 0, retByte, 0, file1src.length);
        System.arraycopy(file2src, 0, retByte, file1src.length, file2src.length);
        return retByte;
    }

    public byte[] resolveName(ScanSession session, String filePath){
        byte[] frame = null;

        return frame;
    }

}
