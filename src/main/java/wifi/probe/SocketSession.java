package wifi.probe;

/** A data sink that also takes the bytes a cable driver writes (writeData) and its payload chunks (writeChunk). */
public interface SocketSession {

    void writeData(byte[] data);

    void writeChunk(byte[] data);
}
