/*
 * Runs a TCP link through a single reader thread that is created for each connect: the thread
 * opens the socket, writes queued bytes, reads replies and reports all of this to a
 * SocketListener. connect closes any open socket and replaces the reader. write only queues bytes
 * in the reader, and setReadTimeout sets the socket timeout and arms one read, so neither does
 * anything until a reader exists. socketLock guards the socket and threadLock guards which reader
 * is current. The reader stops on a write error, end of stream, 4000 ms of timed-out reads,
 * interruption or a lost socket, and then closes the link, which reports onDisconnected.
 */
package app.ultrasound;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnection extends ProbeSetup {
    public ReaderThread reader;
    public String host;
    public int port;
    public int timeout;
    public Socket socket;
    public OutputStream output;
    public InputStream input;
    public SocketListener listener;
    public Object socketLock;
    public Object threadLock;

    public SocketConnection(SocketListener listener) {
        this.socketLock = new Object();
        this.threadLock = new Object();
        this.listener = listener;
        this.mode = 0;
        this.socket = null;
    }

    @Override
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
            this.timeout = connectTimeout;
            // The old reader is interrupted but not awaited; when it finishes it sees that it is
            // no longer the current reader and does not call close.
            if (this.reader != null) {
                this.reader.interrupt();
            }
            this.reader = new ReaderThread();
            // Priority 5 is Thread.NORM_PRIORITY.
            this.reader.setPriority(5);
            this.reader.start();
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            synchronized (this.socketLock) {
                if (this.socket != null) {
                    try {
                        this.socket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    this.socket = null;
                }
            }
            synchronized (this.threadLock) {
                if (this.reader != null && this.reader.isAlive()) {
                    this.reader.interrupt();
                    this.reader = null;
                }
            }
        }
        this.listener.onDisconnected(this);
    }

    @Override
    public synchronized boolean isConnected() {
        Socket current = this.socket;
        // The isClosed check is needed because Socket.isConnected stays true after a socket that
        // once connected is closed.
        return current != null && !current.isClosed() && current.isConnected();
    }

    @Override
    public void setReadTimeout(int timeout) {
        synchronized (this.threadLock) {
            if (this.reader != null) {
                this.reader.setReadTimeout(timeout);
            }
        }
    }

    @Override
    public void write(byte[] data, int length) {
        synchronized (this.threadLock) {
            if (this.reader != null) {
                this.reader.append(data, length);
            }
        }
    }

    public class ReaderThread extends Thread {
        public static final int BUFFER_SIZE = 8192;
        public byte[] readBuffer;
        /**
         * Set by setReadTimeout and cleared just before each read, so one request gives one read
         * unless that read times out.
         */
        public volatile boolean pollRequested = false;
        /**
         * -1 until the first setReadTimeout, so the first call always reaches setSoTimeout; a
         * timeout of 0 makes reads block with no limit, and then the idle limit below never builds
         * up.
         */
        public volatile int timeoutMs = -1;
        public volatile int idleMillis = 0;
        public byte[] pendingData = new byte[BUFFER_SIZE];
        public int pendingLength = 0;

        public void setReadTimeout(int timeout) {
            synchronized (SocketConnection.this.socketLock) {
                if (SocketConnection.this.socket != null) {
                    if (this.timeoutMs != timeout) {
                        this.timeoutMs = timeout;
                        try {
                            SocketConnection.this.socket.setSoTimeout(timeout);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    this.pollRequested = true;
                }
            }
        }

        /**
         * A chunk that would bring the queue to 8192 bytes or more is dropped whole; for example,
         * with 8000 bytes queued, a 192-byte chunk is discarded. The lock on pendingData is shared
         * with run, which takes the queued bytes.
         */
        public synchronized void append(byte[] data, int length) {
            synchronized (this.pendingData) {
                if (length + this.pendingLength < BUFFER_SIZE) {
                    System.arraycopy(data, 0, this.pendingData, this.pendingLength, length);
                    this.pendingLength += length;
                }
            }
        }

        @Override
        public void run() {
            boolean connected;
            boolean active;
            byte[] outgoing;
            // Connecting holds socketLock, so close and setReadTimeout wait for up to the connect
            // timeout. The receive buffer is requested before connect and raised to 29200
            // afterwards; each read delivers at most 14600 bytes.
            synchronized (SocketConnection.this.socketLock) {
                SocketConnection.this.socket = new Socket();
                InetSocketAddress address = new InetSocketAddress(SocketConnection.this.host, SocketConnection.this.port);
                try {
                    SocketConnection.this.socket.setReceiveBufferSize(14600);
                    this.readBuffer = new byte[14600];
                    SocketConnection.this.socket.connect(address, SocketConnection.this.timeout);
                    if (SocketConnection.this.socket.getReceiveBufferSize() != 29200) {
                        SocketConnection.this.socket.setReceiveBufferSize(29200);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        SocketConnection.this.socket.close();
                    } catch (Exception ex3) {
                        ex3.printStackTrace();
                    }
                    // A failed connect leaves the socket null, and the thread ends without calling
                    // onConnected or onDisconnected.
                    SocketConnection.this.socket = null;
                }
                Socket current = SocketConnection.this.socket;
                connected = current != null && current.isConnected();
                if (connected) {
                    try {
                        SocketConnection.this.input = SocketConnection.this.socket.getInputStream();
                        SocketConnection.this.output = SocketConnection.this.socket.getOutputStream();
                    } catch (Exception ex4) {
                        ex4.printStackTrace();
                    }
                }
            }
            if (connected) {
                SocketConnection.this.listener.onConnected(SocketConnection.this);
                synchronized (SocketConnection.this.socketLock) {
                    active = (isInterrupted() || SocketConnection.this.socket == null || !SocketConnection.this.socket.isConnected()) ? false : true;
                    outgoing = null;
                }
                while (active) {
                    // All queued bytes are taken as one array and the queue is emptied; that array
                    // is kept until a write succeeds.
                    if (outgoing == null) {
                        synchronized (this.pendingData) {
                            if (!(SocketConnection.this.output == null || this.pendingLength <= 0)) {
                                outgoing = new byte[this.pendingLength];
                                System.arraycopy(this.pendingData, 0, outgoing, 0, this.pendingLength);
                                this.pendingLength = 0;
                            }
                        }
                    }
                    if (outgoing != null) {
                        try {
                            OutputStream out = SocketConnection.this.output;
                            if (out != null) {
                                out.write(outgoing);
                                outgoing = null;
                            }
                        } catch (SocketTimeoutException e2) {
                            // the pending data is kept and sent again on the next pass
                            e2.printStackTrace();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                            break;
                        }
                    }
                    // Reads happen only when armed. Because a read blocks for up to timeoutMs,
                    // queued writes wait until it returns; when no read is armed, the loop sleeps
                    // 5 ms and checks for writes again.
                    if (this.pollRequested) {
                        this.pollRequested = false;
                        try {
                            InputStream in = SocketConnection.this.input;
                            if (in != null) {
                                // Blocks for up to timeoutMs. An end-of-stream result of -1
                                // ends the loop.
                                int read = in.read(this.readBuffer);
                                if (read < 0) {
                                    break;
                                }
                                if (read > 0) {
                                    // The same readBuffer is reused for the next read, so its
                                    // contents are overwritten then.
                                    SocketConnection.this.listener.onData(SocketConnection.this, this.readBuffer, read);
                                }
                                this.idleMillis = 0;
                            }
                        } catch (SocketTimeoutException ex5) {
                            ex5.printStackTrace();
                            // The read is armed again after a timeout. With a 500 ms timeout and
                            // no data, eight timeouts reach 4000 ms and end the loop; any
                            // successful read resets the count.
                            this.pollRequested = true;
                            this.idleMillis += this.timeoutMs;
                            if (this.idleMillis >= 4000) {
                                break;
                            }
                        } catch (Exception ex6) {
                            ex6.printStackTrace();
                            break;
                        }
                    } else {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ex7) {
                            // An interrupt during the sleep ends the loop.
                            ex7.printStackTrace();
                            break;
                        } catch (Exception ex8) {
                            ex8.printStackTrace();
                        }
                    }
                    synchronized (SocketConnection.this.socketLock) {
                        active = (isInterrupted() || SocketConnection.this.socket == null || !SocketConnection.this.socket.isConnected()) ? false : true;
                    }
                }
                // Every way out of the loop closes the connection, which reports onDisconnected,
                // unless a newer reader has taken over.
                boolean current;
                synchronized (SocketConnection.this.threadLock) {
                    current = SocketConnection.this.reader == null || SocketConnection.this.reader == this;
                }
                if (current) {
                    SocketConnection.this.close();
                }
            }
        }
    }
}
