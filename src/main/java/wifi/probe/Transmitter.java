/*
 * Forwards encoded packets to the byte sink, skipping null packets.
 */
package wifi.probe;

public class Transmitter {
    public ByteSink link;
    public boolean ready;

    public void send(byte[] data, int length) {
        if(data != null) {
            link.write(data, length);
        }
    }
}
