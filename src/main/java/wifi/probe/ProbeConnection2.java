/*
 * Manages one socket link to the probe. connect opens a SocketConnection, and write copies each
 * incoming block into a queue that a worker thread drains into packetSource's onUpdate, as a map
 * under "socket". While heartbeats run, a timer calls sendHeartbeat every 50 ms after a 500 ms
 * delay, alternating two commands fetched from packetSource and written to the transport. The
 * started and stopped flags track the lifecycle, together with the worker that start2 creates and
 * stop removes; lock guards the creation and removal of that worker.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProbeConnection2 extends Transport implements StreamSink
{
    public final Object lock = new Object();
    public SocketConnection transport;
    public TransportListener stateListener;
    public DataSink packetSource;

    public class SendThread extends Thread
    {
        /**
         * Shared with callers of write, and every access is synchronized on queue; queuedBytes
         * always equals the summed lengths of its entries.
         */
        public ArrayList<byte[]> queue = new ArrayList<>();
        public int queuedBytes = 0;
        public volatile boolean stopRequested = false;

        public void enqueue(byte[] data)
        {
            boolean shouldThrottle = false;
            synchronized (queue) {
                queue.add(data);
                queuedBytes += data.length;
                // Above 84000 queued bytes the caller sleeps 10 ms after adding, which slows
                // producers; the data is still queued and never dropped.
                shouldThrottle = queuedBytes > 7 * 12000;
            }

            if (shouldThrottle) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void shutdown()
        {
            synchronized (queue) {
                // Clearing drops undelivered data; because stopRequested is volatile, the loop
                // sees it on its next pass and exits.
                queue.clear();
                queuedBytes = 0;
            }
            stopRequested = true;
        }

        @Override
        public void run()
        {
            super.run();
            int count = 0;
            // Each pass takes at most one entry, oldest first, and delivers it outside the queue
            // lock, so enqueue is not blocked during onUpdate.
            while (!stopRequested) {
                byte[] data = null;
                synchronized (queue) {
                    if (queue.size() > 0) {
                        data = queue.get(0);
                        queue.remove(0);
                        queuedBytes -= data.length;
                    }
                }

                boolean idle = true;
                if (data != null) {
                    idle = false;
                    if (getPacketSource(ProbeConnection2.this) != null) {
                        Map<String,Object> items = new HashMap<>();
                        items.put("socket", data);
                        getPacketSource(ProbeConnection2.this).onUpdate(items);
                    }
                }

                // Idle: wait 10 ms; busy: pause 1 ms after every tenth packet
                int sleepTime = 10;
                boolean shouldSleep = true;
                if (idle) {
                    count = 0;
                }
                else if (++count >= 10) {
                    count = 0;
                    sleepTime = 1;
                }
                else {
                    sleepTime = 1;
                    shouldSleep = false;
                }

                if (shouldSleep) {
                    try {
                        Thread.sleep(sleepTime);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public final String defaultHost = "192.168.1.1";
    public final int port = 52001;
    public SendThread sendThread = null;
    public String host = defaultHost;
    public boolean started = false;
    public boolean stopped = false;

    public ProbeConnection2()
    {
    }

    public ProbeConnection2(String host)
    {
        this.host = host;
    }

    @Override
    public void start2()
    {
        // Acts only after connect has set started: it clears started, sets stopped (calling
        // startSession only if stopped was not already set) and creates the worker if none exists.
        // Afterwards isStopped() and isBusy() both return true.
        if (started) {
            started = false;
            if (!stopped) {
                stopped = true;
                if (stateListener != null) {
                    stateListener.startSession();
                }
            }

            synchronized (lock) {
                if (null == sendThread) {
                    sendThread = new SendThread();
                    sendThread.start();
                }
            }
        }
    }

    @Override
    public void stop()
    {
        // A call while still started, before start2 has run, only resets both flags and notifies
        // the listener; a call after start2 also stops the heartbeat and shuts down and drops the
        // worker.
        if (started) {
            started = false;
            stopped = false;
            if (stateListener != null) {
                stateListener.stop();
            }
        }

        if (stopped) {
            onStop();
            started = false;
            stopped = false;
            if (stateListener != null) {
                stateListener.stop();
            }

            synchronized (lock) {
                if (sendThread != null) {
                    sendThread.shutdown();
                    sendThread = null;
                }
            }
        }
    }

    @Override
    public void seek(long pos)
    {
    }

    @Override
    public void write(byte[] data, long seq, int length)
    {
        if (length > 0) {
            // The copy detaches the queued bytes from the caller's array; when there is no worker,
            // the copy is discarded.
            byte[] copy = new byte[length];
            System.arraycopy(data, 0, copy, 0, length);

            SendThread worker = this.sendThread;
            if (worker != null) {
                worker.enqueue(copy);
            }
        }

        // While heartbeats run, each incoming block sets the transport read timeout to 5000 again.
        if (heartbeatRunning) {
            transport.setReadTimeout(5000);
        }
    }

    @Override
    public void setParameter(String name, int value)
    {
    }

    @Override
    public void connect(int timeoutSec)
    {
        // connect is ignored once start2 has set stopped, until stop clears it, and also while the
        // transport is already connected.
        if (this.stopped) {
            return;
        }
        if (transport == null) {
            // The SocketConnection is created once and reused until close drops it.
            transport = new SocketConnection(this);
        }
        if (transport.isConnected()) {
            return;
        }
        else {
            started = true;
            this.stopped = false;
            // The probe.host system property points runs and tests at another machine.
            transport.connect(System.getProperty("probe.host", host), port, timeoutSec);
        }
    }

    @Override
    public void close()
    {
        if (transport != null) {
            transport.disconnect();
            transport = null;
        }
    }

    @Override
    public boolean isStopped()
    {
        return stopped;
    }

    @Override
    public boolean isBusy()
    {
        return started || stopped;
    }

    @Override
    public boolean isStarted()
    {
        return started;
    }

    @Override
    public void setStateListener(TransportListener listener)
    {
        this.stateListener = listener;
    }

    @Override
    public void setDataSource(DataSink source)
    {
        packetSource = source;
    }

    /**
     * Static accessor the worker thread uses to read the current packetSource of its outer
     * connection.
     */
    public static DataSink getPacketSource(ProbeConnection2 connection)
    {
        return connection.packetSource;
    }

    public boolean heartbeatRunning = false;
    public Timer heartbeatTimer = null;
    public int heartbeatCount = 0;

    @Override
    public void onStart()
    {
        synchronized (this) {
            // Repeated onStart calls while heartbeats run do nothing; any leftover timer is
            // cancelled so that only one timer schedules heartbeats.
            if (!heartbeatRunning) {
                heartbeatRunning = true;
                if (heartbeatTimer != null) {
                    heartbeatTimer.cancel();
                    heartbeatTimer = null;
                    heartbeatCount = 0;
                }

                heartbeatTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run()
                    {
                        sendHeartbeat();
                    }
                };

                // The first tick comes after 500 ms and then one every 50 ms, so each of the two
                // commands is fetched every 100 ms.
                heartbeatTimer.schedule(task, 500, 50);
                transport.setReadTimeout(5000);
            }
        }
    }

    @Override
    public void onStop()
    {
        synchronized (this) {
            // Cancelling resets heartbeatCount, so the next run starts again with the magnetic
            // command on its first tick, when the count becomes 1 and is odd.
            if (heartbeatRunning) {
                if (heartbeatTimer != null) {
                    heartbeatTimer.cancel();
                    heartbeatTimer = null;
                    heartbeatCount = 0;
                }

                heartbeatRunning = false;
            }
        }
    }

    public void sendHeartbeat()
    {
        // Read once into a local so that a concurrent setDataSource cannot swap it between the
        // null check and the call.
        DataSink source = this.packetSource;
        if (source != null) {
            // Every second tick carries the heartbeat command, the others the magnetic sensors'
            // control (sent only when one of its nodes changed)
            String cmd = Transport.CommandName.MAGNETIC_PARAMS_CONTROL.toString();
            if (((++heartbeatCount) % 2) == 0) {
                cmd = Transport.CommandName.HEART_BEAT.toString();
            }

            byte[] data = source.loadBytes(cmd);
            // Nothing is sent when the transport is gone or loadBytes returns null or an empty
            // array.
            if (transport != null && data != null && data.length > 0) {
                transport.write(data, 1000);
            }
        }
    }
}
