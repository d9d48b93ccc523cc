/*
 * Runs a TCP link across three threads. A one-off connect thread waits for the previous writer and
 * poller to finish, opens the socket, and starts a WriteThread that sends queued bytes every 25 ms
 * and a PollThread that reads when asked and passes the data to the SocketListener. write and
 * setReadTimeout forward to the current threads and do nothing until those threads exist. Each
 * worker closes the link when it stops, and close reports onDisconnected only when a socket was
 * open. In mode 2 the poller reads only bytes that are already available and paces itself by the
 * measured throughput.
 */
package app.ultrasound;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ThreadedConnection extends ProbeSetup {
    public String host;
    public InputStream input;
    public OutputStream output;
    public PollThread poller;
    public int port;
    public Socket socket;
    public WriteThread writer;
    public SocketListener listener;
    /**
     * Requested as the receive buffer before connect and doubled afterwards; it is also the size
     * of the poller's read buffer, so one read delivers at most 65536 bytes.
     */
    public int bufferSize = 65536;
    public final Object socketLock = new Object();
    public final Object readLock = new Object();
    public final Object writeLock = new Object();
    public final Object timeoutLock = new Object();
    public int timeout;

    public ThreadedConnection(SocketListener listener) {
        this.listener = listener;
        this.mode = 0;
        this.socket = null;
    }

    @Override
    public void connect(String host, int port, int connectTimeout) {
        final Thread previousWriter;
        final Thread previousPoller;
        synchronized (this.socketLock) {
            previousWriter = this.writer;
            previousPoller = this.poller;
            if (this.socket != null && this.socket.isConnected()) {
                try {
                    this.socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                this.socket = null;
            }
            this.host = host;
            this.port = port;
            this.timeout = connectTimeout;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected;
                // The old workers must finish first, because each calls close() as it exits; if
                // that happened after the new socket was made, it would close the new socket. They
                // exit because the old socket is now null or closed.
                awaitExit(previousWriter);
                awaitExit(previousPoller);
                // Connecting holds socketLock, so close and the poller's setReadTimeout wait for
                // up to the connect timeout.
                synchronized (ThreadedConnection.this.socketLock) {
                    ThreadedConnection.this.socket = new Socket();
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(ThreadedConnection.this.host, ThreadedConnection.this.port);
                    try {
                        ThreadedConnection.this.socket.setReceiveBufferSize(ThreadedConnection.this.bufferSize);
                        ThreadedConnection.this.socket.connect(inetSocketAddress, ThreadedConnection.this.timeout);
                        if (ThreadedConnection.this.socket.getReceiveBufferSize() != ThreadedConnection.this.bufferSize * 2) {
                            ThreadedConnection.this.socket.setReceiveBufferSize(ThreadedConnection.this.bufferSize * 2);
                        }
                    } catch (ConnectException e) {
                        e.printStackTrace();
                        // close() here finds the new, non-null socket, so a failed connect reports
                        // onDisconnected; it does so while this thread still holds socketLock.
                        ThreadedConnection.this.close();
                    } catch (SocketTimeoutException ex2) {
                        ex2.printStackTrace();
                        ThreadedConnection.this.close();
                    } catch (UnknownHostException e2) {
                        e2.printStackTrace();
                        ThreadedConnection.this.close();
                    } catch (Exception e3) {
                        e3.printStackTrace();
                        ThreadedConnection.this.close();
                    }
                    connected = ThreadedConnection.this.socket != null && ThreadedConnection.this.socket.isConnected();
                    if (connected) {
                        try {
                            ThreadedConnection.this.input = ThreadedConnection.this.socket.getInputStream();
                            ThreadedConnection.this.output = ThreadedConnection.this.socket.getOutputStream();
                        } catch (Exception ex3) {
                            ThreadedConnection.this.close();
                            connected = false;
                            ex3.printStackTrace();
                        }
                        if (connected) {
                            // The workers start while socketLock is held, so their first socket
                            // check waits until this block ends.
                            ThreadedConnection.this.writer = new WriteThread();
                            ThreadedConnection.this.writer.start();
                            ThreadedConnection.this.poller = new PollThread();
                            ThreadedConnection.this.poller.start();
                        }
                    }
                }
                if (connected) {
                    // Called after the lock is released; the writer may already have sent queued
                    // bytes by then.
                    ThreadedConnection.this.listener.onConnected(ThreadedConnection.this);
                }
            }
        }).start();
    }

    @Override
    public void close() {
        boolean wasOpen;
        synchronized (this.socketLock) {
            wasOpen = this.socket != null;
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                this.socket = null;
            }
            if (this.writer != null && this.writer.isAlive()) {
                this.writer.interrupt();
                this.writer = null;
            }
            if (this.poller != null && this.poller.isAlive()) {
                this.poller.interrupt();
                this.poller = null;
            }
        }
        if (wasOpen) {
            this.listener.onDisconnected(this);
        }
    }

    @Override
    public synchronized boolean isConnected() {
        Socket current = this.socket;
        // isClosed is checked because Socket.isConnected stays true after close; the method locks
        // this object rather than socketLock, so it does not wait for a connect in progress.
        return current != null && !current.isClosed() && current.isConnected();
    }

    private static void awaitExit(Thread thread) {
        // Null means there was no earlier thread. The join has no timeout, and an interrupt
        // restores the flag and stops waiting.
        if (thread == null) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void setReadTimeout(int timeout) {
        synchronized (this.timeoutLock) {
            if (this.poller != null) {
                this.poller.setReadTimeout(timeout);
            }
        }
    }

    @Override
    public void write(byte[] data, int length) {
        synchronized (this.writeLock) {
            WriteThread current = this.writer;
            if (current != null) {
                current.append(data, length);
            }
        }
    }

    public class WriteThread extends Thread {
        public static final int BUFFER_SIZE = 8192;
        public byte[] buffer = new byte[BUFFER_SIZE];
        public int bufferedLength = 0;

        /**
         * A chunk that would bring the buffer to 8192 bytes or more is dropped whole.
         */
        public synchronized void append(byte[] data, int length) {
            synchronized (this.buffer) {
                if (length + this.bufferedLength < BUFFER_SIZE) {
                    System.arraycopy(data, 0, this.buffer, this.bufferedLength, length);
                    this.bufferedLength += length;
                }
            }
        }

        @Override
        public void run() {
            boolean active;
            byte[] pending;
            synchronized (ThreadedConnection.this.socketLock) {
                active = (isInterrupted() || ThreadedConnection.this.socket == null || !ThreadedConnection.this.socket.isConnected()) ? false : true;
                pending = null;
            }
            while (true) {
                if (!active) {
                    break;
                }
                if (pending == null) {
                    synchronized (this.buffer) {
                        if (!(ThreadedConnection.this.output == null || this.bufferedLength <= 0)) {
                            pending = new byte[this.bufferedLength];
                            System.arraycopy(this.buffer, 0, pending, 0, this.bufferedLength);
                            this.bufferedLength = 0;
                        }
                    }
                }
                if (pending != null) {
                    try {
                        OutputStream out = ThreadedConnection.this.output;
                        if (out != null) {
                            out.write(pending);
                            pending = null;
                        }
                    } catch (SocketTimeoutException ex) {
                        ex.printStackTrace();
                        break;
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                        break;
                    }
                }
                // An interrupt during the sleep is swallowed and clears the interrupt flag, so the
                // loop stops through the socket check; close sets the socket to null before it
                // interrupts.
                try {
                    Thread.sleep(25);
                } catch (Exception e) {
                }
                synchronized (ThreadedConnection.this.socketLock) {
                    active = (isInterrupted() || ThreadedConnection.this.socket == null || !ThreadedConnection.this.socket.isConnected()) ? false : true;
                }
            }
            ThreadedConnection.this.close();
        }
    }

    public class PollThread extends Thread {
        public byte[] readBuffer;
        /**
         * Cleared only after a read returns data, so once armed the poller keeps reading until
         * data arrives.
         */
        public volatile boolean readRequested = false;
        /**
         * -1 until the first setReadTimeout; a value of 0 means reads block with no limit.
         */
        public volatile int timeoutMs = -1;
        public volatile int idleMillis = 0;

        public PollThread() {
        }

        /**
         * setSoTimeout is called only when the value changes, and reading is armed on every call.
         */
        public void setReadTimeout(int timeout) {
            synchronized (ThreadedConnection.this.socketLock) {
                if (ThreadedConnection.this.socket != null) {
                    if (this.timeoutMs != timeout) {
                        this.timeoutMs = timeout;
                        try {
                            ThreadedConnection.this.socket.setSoTimeout(timeout);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    this.readRequested = true;
                }
            }
        }

        @Override
        public void run() {
            boolean active;
            this.readBuffer = new byte[ThreadedConnection.this.bufferSize];
            synchronized (ThreadedConnection.this.socketLock) {
                active = (isInterrupted() || ThreadedConnection.this.socket == null || !ThreadedConnection.this.socket.isConnected()) ? false : true;
            }
            System.currentTimeMillis();
            // Pacing state for mode 2: the pause starts at 13 ms and throttling is on until the
            // check below turns it off.
            int packetCount = 0;
            int bytesSinceSample = 0;
            int maxRead = 0;
            long sampleStart = 0L;
            boolean throttling = true;
            int delay = 13;
            while (active) {
                if (this.readRequested) {
                    try {
                        InputStream in = ThreadedConnection.this.input;
                        if (in != null) {
                            int read = in.available();
                            // In mode 2 a read is made only when bytes are already buffered, so it
                            // never blocks; a result of 0 resets idleMillis, so the 4000 ms idle
                            // limit does not apply in that mode. Other modes block for up to
                            // timeoutMs.
                            if (ThreadedConnection.this.mode == 2) {
                                if (read > 0) {
                                    read = ThreadedConnection.this.input.read(this.readBuffer);
                                }
                            } else {
                                read = ThreadedConnection.this.input.read(this.readBuffer);
                            }
                            if (read < 0) {
                                break;
                            }
                            if (read > 0) {
                                this.readRequested = false;
                                ThreadedConnection.this.listener.onData(ThreadedConnection.this, this.readBuffer, read);
                                // in mode 2, pause after each read and adapt the pause to the measured throughput (KB/s)
                                if (ThreadedConnection.this.mode == 2 && throttling) {
                                    Thread.sleep(delay);
                                    // Measuring starts at packet 10 and repeats every ten packets.
                                    // Packet 10 only starts the clock; at packet 20, the bytes of
                                    // packets 11 to 20 are divided by the elapsed ms. For example,
                                    // 300000 bytes over 100 ms gives 3000 * 1000 / 1024 = 2929, so
                                    // the pause becomes 8 ms. A rate of exactly 2100 leaves the
                                    // pause unchanged.
                                    if (++packetCount >= 10) {
                                        bytesSinceSample += read;
                                        if (packetCount % 10 == 0) {
                                            if (sampleStart > 0L) {
                                                int rate = (int) (bytesSinceSample / (System.currentTimeMillis() - sampleStart) * 1000L / 1024L);
                                                if (rate < 1200) {
                                                    delay = 20;
                                                } else if (rate < 2100) {
                                                    delay = 13;
                                                } else if (rate > 2100) {
                                                    delay = 8;
                                                }
                                            }
                                            sampleStart = System.currentTimeMillis();
                                            bytesSinceSample = 0;
                                        }
                                        if (read > maxRead) {
                                            maxRead = read;
                                        }
                                        // maxRead covers reads from packet 10 on; if none of them
                                        // reached 20000 bytes by packet 31, throttling stops for
                                        // good.
                                        if (packetCount > 30 && maxRead < 20000) {
                                            throttling = false;
                                        }
                                    }
                                }
                            }
                            this.idleMillis = 0;
                        }
                    } catch (SocketTimeoutException ex2) {
                        ex2.printStackTrace();
                        // Same rule as in SocketConnection: each timeout adds timeoutMs, and 4000
                        // ms in total ends the loop.
                        this.readRequested = true;
                        this.idleMillis += this.timeoutMs;
                        if (this.idleMillis >= 4000) {
                            break;
                        }
                    } catch (Exception ex3) {
                        ex3.printStackTrace();
                        break;
                    }
                } else {
                    try {
                        // When no read is armed, the loop checks again every 5 ms.
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                }
                synchronized (ThreadedConnection.this.socketLock) {
                    active = (isInterrupted() || ThreadedConnection.this.socket == null || !ThreadedConnection.this.socket.isConnected()) ? false : true;
                }
            }
            ThreadedConnection.this.close();
        }
    }
}
