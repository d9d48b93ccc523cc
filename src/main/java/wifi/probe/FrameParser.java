/*
 * Turns a byte stream into 525-byte headers, each found by a sync pattern. feed appends input to
 * buffer, and alignToSync discards bytes before the next header. For each complete packet of a
 * known type, the first 525 bytes go to the ByteSink through deliverFrame. buffer and bufferLength
 * carry partial packets between feed calls; reset drops both arrays and feed reallocates them.
 */
package wifi.probe;

import java.util.Arrays;

public class FrameParser {
    public static byte typeSync = 0;
    public static byte typeData = 16;
    public static byte typeEnd = 17;

    public static final int BUFFER_SIZE = 672000;
    public ByteSink listener;
    public byte[] buffer = new byte[BUFFER_SIZE];
    public int bufferLength = 0;
    public byte lastType = 0;
    public int lastLength = 0;
    public byte lastFlag = 0;
    public byte[] frameBuffer = new byte[BUFFER_SIZE];
    public int frameLength = 0;
    public int maskValue = 0xff;
    public int offset =0;
    public void setListener(ByteSink listener) {
        this.listener = listener;
    }
    public void onOpen(){
    }
    public void onClose(){

    }

    // drops leading bytes up to the first 5A A5 FF 00 sync header
    public boolean alignToSync()
    {
        // Only start positions that leave 525 bytes are searched. If no header is found, the
        // buffer is left unchanged and false is returned.
        if(buffer.length<=525) return false;
        for (int i=0; i<= bufferLength-525;i++)
        {
            if(buffer[i+0*525]==0x5a && buffer[i+0*525+1]==(byte)0xa5 && buffer[i+0*525+2]==(byte)0xff && buffer[i+0*525+3]==0x00)
            {
                if(i>0){
                    System.arraycopy(buffer, i , buffer, 0, bufferLength-i);
                    bufferLength -= i;
                }

                return true;
            }
        }
        return false;
    }
    public void deliverFrame(byte[] bytes)
    {
        // The listener is read and called while holding this parser's monitor.
        synchronized (this) {
            if (listener != null)
                listener.write(bytes, 0);
        }
    }

    public void feed(byte[] data) {
        if(buffer==null) buffer = new byte[BUFFER_SIZE];
        if(data.length > buffer.length) return;
        // If the new data does not fit after the bytes already held, everything buffered is
        // dropped and the data starts at index 0.
        if(bufferLength < 0 || bufferLength + data.length > buffer.length) bufferLength = 0;
        System.arraycopy(data, 0, buffer, bufferLength, data.length);
        bufferLength += data.length;

        while(true) {
            // Without a sync header at the start, waits for more input.
            if (!alignToSync()) break;

            if (bufferLength < 525) break;

            byte[] head = Arrays.copyOf(buffer, 525);
            // Byte 7 holds the type and bytes 4-5 the packet length, big-endian: 0x02 0x0D gives
            // (2<<8)|13 = 525.
            byte type = head[2 * 3 + 1];
            int length = (((head[2 * 2] & 0xff) << 8) | (head[2 * 2 + 1] & 0xff));
            if (length <= 0) {
                // Dropping one byte breaks the match at index 0, so the next alignToSync looks for
                // a later header.
                System.arraycopy(buffer, 1, buffer, 0, bufferLength - 1);
                bufferLength -= 1;
                continue;
            }
            if (length > bufferLength) break;

            // frameLength is zero on every pass here, since each known type delivers and resets it
            // at once, so every delivered frame is exactly the 525-byte head.
            if(length>0 && (type==typeSync || type==typeData || type==typeEnd)) {
                if (frameBuffer == null) frameBuffer = new byte[BUFFER_SIZE];
                System.arraycopy(head, 0, frameBuffer, frameLength, head.length);
                frameLength += head.length;
            }
            if (type == typeSync) {
                if(frameBuffer!=null)    deliverFrame(Arrays.copyOf(frameBuffer, frameLength));
                frameLength = 0;
            } else if (type == typeData) {
                if(frameBuffer!=null)   deliverFrame(Arrays.copyOf(frameBuffer, frameLength));
                frameLength = 0;
            } else if (type == typeEnd) {
                if(frameBuffer!=null)    deliverFrame(Arrays.copyOf(frameBuffer, frameLength));
                frameLength = 0;
            }
            // Only length bytes are consumed; with a length under 525 the rest of this header
            // stays buffered, and the next alignToSync scans on from there.
            System.arraycopy(buffer, length, buffer, 0, bufferLength - length);
            bufferLength -= length;
        }

    }
    public void reset()
    {
        buffer = null; frameBuffer = null; lastType = 0 ; lastLength = 0;
        bufferLength = 0; frameLength = 0;
    }

}
