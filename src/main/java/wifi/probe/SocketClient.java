/*
 * A non-blocking TCP client run on a single-thread executor. connect submits a selector loop that
 * finishes the connection, passes incoming bytes to listener.write and flushes queued outgoing
 * data. send queues bytes under the pendingWrites lock and turns on write interest, and
 * writeChannel joins everything queued into one write. disconnect clears running and queues
 * channel closing on the same executor, so closing runs only after the loop task has ended; the
 * listener is stopped after that.
 */
package wifi.probe;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient
{
    public StreamSink listener;
    public SocketChannel channel;
    public Selector selector;
    public ExecutorService executor;
    public volatile boolean running = false;
    /**
     * Guarded by synchronizing on itself; send and short writes fill it, and writeChannel drains
     * it on the selector thread.
     */
    public Queue<byte[]> pendingWrites = new LinkedList<>();
    public int readErrors = 0;
    /**
     * Reusable staging buffer that only grows, either doubling or jumping straight to the size
     * needed.
     */
    public byte[] writeBuffer = new byte[1024];
    public int writeErrors = 0;
    public int port;
    public String host;
    public int retries;
    /**
     * Passed as the sequence argument of every listener.write call.
     */
    public int sequence;

    public SocketClient(StreamSink sink)
    {
        listener = sink;
        sequence = 0;

        try {
            // Both are created once per client; a failure is only printed and leaves them null.
            selector = Selector.open();
            executor = Executors.newSingleThreadExecutor();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void runConnection(String host, int port)
    {
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.connect(new InetSocketAddress(host, port));
            // Only connect readiness is watched at first; finishConnect switches the key to
            // reading.
            channel.register(selector, SelectionKey.OP_CONNECT);
            running = true;

            while (running) {
                // The 200 ms timeout lets the loop notice running turning false even when there is
                // no traffic.
                int ready = selector.select(200);
                if (ready > 0) {
                    Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                    while (iterator.hasNext()) {
                        SelectionKey key = iterator.next();
                        // Selected keys must be removed by hand, or the same key would be handled
                        // again after the next select.
                        iterator.remove();
                        // Each key is handled for one readiness per pass, with connect checked
                        // before read and read before write; a key that is both readable and
                        // writable gets its write on a later pass.
                        if (key.isConnectable()) {
                            finishConnect(key);
                        }
                        else if (key.isReadable()) {
                            readChannel(key);
                        }
                        else if (key.isWritable()) {
                            writeChannel(key);
                        }
                    }
                }
            }

            disconnect();
        }
        catch (Exception e) {
            e.printStackTrace();
            disconnect();
        }
    }

    private void closeChannel()
    {
        try {
            if (channel != null) {
                channel.close();
            }
            // wakeup makes any select in progress return at once.
            selector.wakeup();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        listener.stop();
    }

    public void setTimeoutMs(int timeout)
    {
    }

    public synchronized void connect(String host, int port, int timeout)
    {
        this.host = host;
        this.port = port;
        // The loop runs on the executor thread, so connect returns immediately.
        executor.execute(() -> runConnection(host, port));
    }

    public synchronized void disconnect()
    {
        running = false;
        // Queued behind the loop task, so the channel closes after the loop exits, followed by the
        // listener's stop.
        executor.execute(() -> closeChannel());
    }

    public final void finishConnect(SelectionKey key)
    {
        SocketChannel sock = (SocketChannel)key.channel();
        try {
            // On success, reading is enabled and listener.start2 is called; if the connection is
            // not yet complete, the client disconnects.
            if (sock.finishConnect()) {
                sock.register(selector, SelectionKey.OP_READ);
                listener.start2();
            }
            else {
                disconnect();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            disconnect();
        }
    }

    public final void readChannel(SelectionKey key)
    {
        try {
            SocketChannel sock = (SocketChannel)key.channel();
            // A fresh 131072-byte buffer is used for each read; data beyond that arrives through
            // later reads.
            ByteBuffer buf = ByteBuffer.allocate(131072);
            int sz = sock.read(buf);
            if (sz > 0) {
                readErrors = 0;

                byte[] data = new byte[sz];
                buf.flip();
                buf.get(data);
                listener.write(data, sequence, sz);
            } else if (sz == -1) {
                readErrors += 1;
                if (readErrors > 5) {
                    sock.close();
                    running = false;
                }
            }

            // Write interest is on only while data is waiting, so select does not keep returning
            // for an idle socket that is always writable.
            synchronized (pendingWrites) {
                key.interestOps(pendingWrites.isEmpty() ? SelectionKey.OP_READ
                        : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void writeChannel(SelectionKey key)
    {
        synchronized (pendingWrites) {
            int size = 0;
            while (!pendingWrites.isEmpty()) {
                byte[] data = pendingWrites.peek();
                // All pending writes are joined into writeBuffer, which grows to fit their total.
                if (size + data.length > writeBuffer.length) {
                    writeBuffer = Arrays.copyOf(writeBuffer, Math.max(writeBuffer.length * 2, size + data.length));
                }
                System.arraycopy(data, 0, writeBuffer, size, data.length);
                size += data.length;

                pendingWrites.poll();
            }

            // For example, with queued arrays of 600 and 700 bytes, the 1024-byte buffer grows to
            // max(2048, 1300) = 2048, and one 1300-byte array is written.
            byte[] data = new byte[size];
            System.arraycopy(writeBuffer, 0, data, 0, size);
            ByteBuffer buf = ByteBuffer.wrap(data);

            try {
                int wrote = channel.write(buf);
                if (wrote < size) {
                    // Requeue the unsent tail; give up after repeated short writes
                    byte[] more = new byte[size - wrote];
                    System.arraycopy(data, wrote, more, 0, size-wrote);
                    pendingWrites.add(more);

                    // The sixth short write in a row stops the loop; a complete write resets the
                    // count.
                    writeErrors += 1;
                    if (writeErrors > 5) {
                        running = false;
                    }
                }
                else {
                    writeErrors = 0;
                }

                // Write interest is kept while a requeued tail is pending.
                key.interestOps(pendingWrites.isEmpty() ? SelectionKey.OP_READ
                        : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void send(byte[] data, int timeoutMs)
    {
        synchronized (pendingWrites) {
            pendingWrites.add(data);
            // channel must already be registered with selector, or keyFor returns null; wakeup
            // makes the loop pick up the new interest without waiting up to 200 ms.
            channel.keyFor(selector).interestOps(SelectionKey.OP_WRITE|SelectionKey.OP_READ);
            selector.wakeup();
        }
    }

    public boolean isConnected()
    {
        if (channel != null) {
            return channel.isConnected();
        }
        return false;
    }
}
