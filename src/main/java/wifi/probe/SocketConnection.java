/*
 * Keeps one TCP client connection whose socket is opened, written and read by a background
 * ReaderThread, with received bytes passed to a StreamSink. connect stores the target and starts a
 * new reader; the reader connects under socketLock, calls listener.start2, then loops, sending
 * bytes queued by write and reading only after setReadTimeout has requested a read, sleeping 5 ms
 * otherwise. socketLock guards the socket and its streams, and threadLock guards which reader is
 * current, so a replaced reader stops without touching the new socket. When the loop ends on end
 * of stream, four seconds of read timeouts, an I/O error or a closed socket, the current reader
 * calls disconnect, which closes the socket, interrupts the reader and stops the listener.
 */
package wifi.probe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnection {

    /**
     * Receives the start2 and stop calls and every chunk of bytes read from the socket.
     */
    public StreamSink listener;
    /**
     * Passed to listener.write with each chunk; nothing in this class changes it from 0.
     */
    public int state;
    public String host;
    public int port;
    /**
     * Milliseconds handed to Socket.connect by the reader; 0 waits without limit.
     */
    public int connectTimeout;
    public Socket socket;
    /**
     * setReadTimeout nests socketLock inside threadLock, and no method here takes the two in the
     * opposite order.
     */
    public final Object socketLock = new Object();
    public final Object threadLock = new Object();
    public ReaderThread readerThread;
    public InputStream input;
    public OutputStream output;

    public SocketConnection(StreamSink listener) {
        this.listener = listener;
        this.state = 0;
        this.socket = null;
    }

    /**
     * Returns before the connection exists, because the new ReaderThread opens the socket. A
     * socket that is connected is closed first, and a previous reader thread is interrupted.
     */
    public synchronized void connect(String host, int port, int connectTimeout) {
        synchronized (this.socketLock) {
            if (this.socket != null && this.socket.isConnected()) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                this.socket = null;
            }
        }

        synchronized (this.threadLock) {
            this.host = host;
            this.port = port;
            this.connectTimeout = connectTimeout;

            // The old reader is interrupted but not joined, so it may still be running when the
            // new one starts; isCurrent keeps it away from the new socket.
            if (this.readerThread != null) {
                this.readerThread.interrupt();
            }
            this.readerThread = new ReaderThread();
            this.readerThread.start();
        }
    }

    /**
     * Closing the socket first makes a blocked read or write in the reader throw, ending its loop.
     * The reader is cleared only if still alive, and listener.stop runs outside both locks on
     * every call, even when nothing was open.
     */
    public void disconnect() {
        synchronized (this) {
            synchronized (this.socketLock) {
                if (this.socket != null) {
                    try {
                        this.socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    this.socket = null;
                }
            }

            synchronized (this.threadLock) {
                if (this.readerThread != null && this.readerThread.isAlive()) {
                    this.readerThread.interrupt();
                    this.readerThread = null;
                }
            }
        }

        this.listener.stop();
    }

    /**
     * Socket.isConnected stays true after close, so isClosed is checked as well.
     */
    public synchronized boolean isConnected() {
        return this.socket != null && !this.socket.isClosed() && this.socket.isConnected();
    }

    public void setReadTimeout(int readTimeout) {
        synchronized (this.threadLock) {
            if (this.readerThread != null) {
                this.readerThread.setTimeout(readTimeout);
            }

        }
    }

    /**
     * Bytes are only queued here and go out on the reader's next pass; with no reader they are
     * dropped.
     */
    public void write(byte[] writeBuffer, int writeLength) {
        synchronized (this.threadLock) {
            if (this.readerThread != null) {
                this.readerThread.appendWrite(writeBuffer, writeLength);
            }

        }
    }

    public class ReaderThread extends Thread {
        public static final int BUFFER_SIZE = 8192;
        public byte[] readBuffer;
        public int idleCount;
        /**
         * Set by setTimeout and again after a read timeout, and cleared before each read attempt,
         * so each setReadTimeout call yields at most one completed read.
         */
        public volatile boolean readRequested = false;
        public volatile int timeoutMs = -1;
        /**
         * Sum of consecutive read timeouts in milliseconds, reset after each completed read.
         */
        public int elapsedMs = 0;
        public byte[] writeBuffer = new byte[8192];
        public int writeLength = 0;
        public int retryLimit = 20;
        public int retryCount = 0;

        /**
         * Does nothing until run has created the socket. setSoTimeout is called only when the
         * value changes, but a read is requested on every call, and a setSoTimeout failure is
         * printed while the stored timeout still changes.
         */
        public void setTimeout(int timeoutMs) {
            synchronized (socketLock) {
                if (socket != null) {
                    if (this.timeoutMs != timeoutMs) {
                        this.timeoutMs = timeoutMs;

                        try {
                            socket.setSoTimeout(timeoutMs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    readRequested = true;
                }
            }
        }

        /**
         * A chunk that would bring the queue to 8192 bytes or more is dropped whole and without
         * notice: with 8000 bytes queued, a 192-byte chunk is refused while a 191-byte one fits.
         */
        public synchronized void appendWrite(byte[] data, int length) {
            synchronized (this.writeBuffer) {
                if ((data.length + this.writeLength) < BUFFER_SIZE) {
                    System.arraycopy(data, 0, this.writeBuffer, this.writeLength, data.length);
                    this.writeLength += data.length;
                }
            }
        }

        @Override
        public void run() {
            boolean isConnected = false;
            boolean failed = false;
            synchronized (socketLock) {
                // Creating and connecting the socket while holding socketLock makes disconnect and
                // setTimeout wait for the connect attempt, for up to connectTimeout.
                socket = new Socket();
                InetSocketAddress endpoint = new InetSocketAddress(host, port);

                try {
                    readBuffer = new byte[29200];

                    socket.setReceiveBufferSize(29200);
                    socket.connect(endpoint, connectTimeout);

                    if (socket.getReceiveBufferSize() != 58400) {
                        socket.setReceiveBufferSize(58400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the check below fails and disconnect() runs once socketLock is
                    // released, so run() ends and the listener is stopped without being started.
                    failed = true;
                }

                // Streams are fetched once; if that fails isConnected stays true, but null streams
                // make the loop skip every write and read.
                if (!failed && socket != null && socket.isConnected()) {
                    isConnected = true;

                    try {
                        input = socket.getInputStream();
                        output = socket.getOutputStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (failed && isCurrent()) {
                disconnect();
            }

            if (isConnected) {
                // start2 runs outside socketLock and before the first write or read.
                listener.start2();

                byte[] buffer = null;
                boolean running;

                synchronized (socketLock) {
                    running = !isInterrupted() && socket != null && socket.isConnected();
                }

                while (true) {
                    //Write
                    // An older reader whose interrupt a sleep swallowed stops here too once a
                    // newer one has taken over, so it never reads or writes the new socket.
                    if (!running || !isCurrent()) {
                        break;
                    }
                    if (buffer == null) {
                        // The queue is copied out and emptied under its own lock, so write can
                        // keep appending while the copy is sent.
                        synchronized (writeBuffer) {
                            if (output != null && writeLength > 0) {
                                buffer = new byte[writeLength];
                                System.arraycopy(writeBuffer, 0, buffer, 0, writeLength);
                                writeLength = 0;
                            }
                        }
                    }


                    //Send pending data, then read socket
                    try {
                        // A copied chunk stays in buffer until it is written, so no new bytes are
                        // taken from the queue before it goes out.
                        if (buffer != null) {
                            OutputStream out = output;
                            if (out != null) {
                                out.write(buffer);
                                buffer = null;
                                idleCount = 0;
                            }
                        }
                        if (readRequested) {
                            readRequested = false;

                            try {
                                if (input != null) {
                                    // A negative count means end of stream and ends the loop; a
                                    // zero count passes nothing to the listener but still resets
                                    // elapsedMs.
                                    int readCount = input.read(readBuffer);
                                    if (readCount < 0) {
                                        break;
                                    }
                                    if (readCount > 0) {
                                        listener.write(readBuffer, state, readCount);
                                    }

                                    elapsedMs = 0;
                                }
                            } catch (SocketTimeoutException e) {
                                e.printStackTrace();
                                // The timeout re-requests the read, so retries need no further
                                // setReadTimeout call; with a 500 ms timeout, the eighth timeout
                                // in a row brings elapsedMs to 4000.
                                readRequested = true;
                                elapsedMs += timeoutMs;
                                // give up once the read timeouts add up to four seconds
                                if (elapsedMs >= 4000) {
                                    break;
                                }
                            }
                        } else {
                            try {
                                // Keeps the loop from spinning while no read is requested. An
                                // interrupt here is caught and clears the flag, so the loop then
                                // stops only once the socket is nulled or a newer reader runs.
                                sleep(5L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure, such as a write error or a socket closed by
                        // disconnect, ends the loop.
                        e.printStackTrace();
                        break;
                    }

                    synchronized (socketLock) {
                        // Re-checked on each pass, so a socket nulled by disconnect stops the loop
                        // by the next pass.
                        running = !isInterrupted() && socket != null && socket.isConnected();
                    }

                }

                // Always reached after the loop, so every exit closes the socket and stops the
                // listener, unless a newer reader has taken over.
                if (isCurrent()) {
                    disconnect();
                }
            }
        }

        /**
         * True when this thread is the registered reader or when none is registered, as after
         * disconnect has cleared it; a reader replaced by connect gets false and leaves the new
         * connection alone.
         */
        private boolean isCurrent() {
            synchronized (threadLock) {
                return readerThread == null || readerThread == this;
            }
        }
    }


}
