/*
 * Runs one shared connection manager that picks a device type, opens its transport and forwards
 * events to registered PrinterListener objects. startPolling starts a loop on the static executor
 * that calls openConnection every 2.5 seconds while polling is true. openConnection asks
 * basicPoller for a LinkType, falls back to contextPoller on NONE, builds a ProbeBase through
 * DeviceFactory and connects its transport with a 10000 timeout. The overridden callbacks then
 * drive the session: startSession creates the BaseDevice through that probe and reports it
 * connected, and stop closes the transport and resets the link fields. The shared fields are kept
 * consistent by synchronizing on the instance.
 */
package wifi.probe;

import android.content.Context;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import model.Frame;
import app.AppContextHolder;

public class PrinterManager implements Transport.TransportListener, BaseDevice.Listener {
    /**
     * Must be set through setExecutor before startPolling, which calls executor.isShutdown() and
     * hands the loop to it.
     */
    public static ExecutorService executor;
    public static PrinterManager instance;

    public List<PrinterListener> listeners;
    public Timer pollTimer;
    public ProbeBase probe;
    /**
     * Both pollers are created lazily on the first openConnection and are kept for later calls.
     */
    public ResultSink contextPoller = null;
    public ResultSink basicPoller = null;
    public boolean polling;
    public Context context;
    public LinkType status = LinkType.NONE;
    public Transport transport = Transport.IDLE;
    public boolean started;
    public BaseDevice state;
    public int attempts;
    /**
     * Replaced on every startPolling and passed to both pollers on each connection attempt.
     */
    public List<String> targets;

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static void setExecutor(ExecutorService executorService) {
        executor = executorService;
    }

    public PrinterManager(Context context) {
        // CopyOnWriteArrayList iterates over a snapshot, so callbacks can loop over listeners
        // while other threads add or remove them.
        this.listeners = new CopyOnWriteArrayList();
        this.started = false;
        this.state = BaseDevice.EMPTY;
        this.context = context;
    }

    /**
     * Only the first call's context is kept, and later contexts are ignored. After dispose clears
     * instance, the next call builds a new manager.
     */
    public static synchronized PrinterManager getInstance(Context context) {
        PrinterManager manager;
        if (instance == null) {
            manager = new PrinterManager(context);
            instance = manager;
        }

        manager = instance;
        return manager;
    }

    @Override
    public void startSession() {
        // The started flag makes a repeat call do nothing. probe must already be set by
        // openConnection, because createConnection is called on it. Listeners are notified while
        // the lock is held.
        synchronized(this) {
            if (!this.started) {
                this.started = true;
                this.state = this.probe.createConnection(this.transport);
                this.state.setListener(this);
                Iterator iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    PrinterManager.PrinterListener listener = (PrinterManager.PrinterListener)iterator.next();
                    listener.onConnectionState(true, this.state);
                }
            }

        }
    }

    @Override
    public void onEnabled(boolean enabled) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            PrinterListener listener = (PrinterManager.PrinterListener)iterator.next();
            listener.onPower(enabled);
        }

    }

    @Override
    public void onItems(List<String> items) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            PrinterManager.PrinterListener listener = (PrinterManager.PrinterListener)iterator.next();
            listener.onDevices(items);
        }

    }

    /**
     * The transport is closed and reset on every call. Listeners hear onConnectionState(false,
     * EMPTY) only when a session had been started.
     */
    @Override
    public void stop() {
        synchronized(this) {
            this.transport.close();
            this.transport = Transport.IDLE;
            this.status = LinkType.NONE;
            if (this.started) {
                this.started = false;
                this.state = BaseDevice.EMPTY;
                Iterator iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    PrinterManager.PrinterListener listener = (PrinterManager.PrinterListener)iterator.next();
                    listener.onConnectionState(false, this.state);
                }
            }

        }
    }

    /**
     * The notice value is cast to Map and raw_image to Frame. A wrong type there throws
     * ClassCastException. Both keys can arrive in one call, and the notice is then sent first.
     */
    @Override
    public void onData(Map<String, Object> data) {
        Iterator iterator;
        if (data.containsKey("notice")) {
            Map notice = (Map)data.get("notice");
            iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                PrinterManager.PrinterListener listener = (PrinterManager.PrinterListener)iterator.next();
                listener.onNotice(notice);
            }
        }

        if (data.containsKey("raw_image")) {
            Frame frame = (Frame)data.get("raw_image");
            iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                PrinterManager.PrinterListener listener = (PrinterManager.PrinterListener)iterator.next();
                listener.onRawImage(frame);
            }
        }

    }

    public LinkType getStatus() {
        return this.status;
    }

    public BaseDevice getState() {
        // While not started, this returns EMPTY even if state still holds an older device.
        return !this.started ? BaseDevice.EMPTY : this.state;
    }

    public void removeListener(PrinterManager.PrinterListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Returns true in both cases; a listener already present is not added a second time.
     */
    public boolean addListener(PrinterManager.PrinterListener listener) {
        if (this.listeners.contains(listener)) {
            return true;
        } else {
            this.listeners.add(listener);
            return true;
        }
    }

    /**
     * Stops polling and drops every listener. Closing the probe and transport is left to release.
     */
    public void dispose() {
        instance = null;
        this.stopPolling();
        this.listeners.clear();
    }

    public synchronized void release() {
        if (this.probe != null) {
            this.probe.close();
        }

        if (this.transport != null) {
            this.transport.close();
        }

    }

    public Context getContext() {
        return this.context;
    }

    public boolean isConnected() {
        synchronized(this) {
            boolean connected = this.started;
            return connected;
        }
    }

    public final void openConnection() {
        if (this.basicPoller == null) {
            basicPoller = new BasicStatusPoller();
        }

        if (this.contextPoller == null) {
            contextPoller = new WifiDeviceLink(context);
        }
        if (AppContextHolder.context(null) == null) {
            AppContextHolder.context(this.context);
        }

        synchronized(this) {
            // A new attempt runs only while the transport is neither busy nor closed. IDLE is the
            // initial value. Otherwise the context poller is told onReady and nothing is rebuilt.
            if (!this.transport.isBusy() && !this.transport.isClosed()) {
                ProbeBase device;
                LinkType linkType = this.status;
                // The current status is passed in as the previous link type, and the result
                // overwrites status at once.
                linkType = this.basicPoller.configure(this.targets, linkType, this.started, this.state.isReady());
                this.status = linkType;
                // fall back to the context poller when the basic one finds no link
                if (linkType == LinkType.NONE) {
                    linkType = this.contextPoller.configure(this.targets, linkType, this.started, this.state.isReady());
                    this.status = linkType;
                    // A NONE from the basic poller sends the type from the context poller to
                    // createDevice. Any other type goes to createVariantDevice instead.
                    device = DeviceFactory.getInstance().createDevice(linkType);
                } else {
                    device = DeviceFactory.getInstance().createVariantDevice(linkType);
                }

                this.probe = device;
                Iterator iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    PrinterManager.PrinterListener listener = (PrinterManager.PrinterListener)iterator.next();
                    listener.onStatus(this.status);
                }

                // Listeners receive onStatus before the new transport exists. This manager becomes
                // its state listener before connect, so its callbacks can arrive.
                this.transport = this.probe.createTransport();
                this.transport.setStateListener(this);
                this.transport.connect(10000);
                return;
            }

            this.contextPoller.onReady();
        }
    }

    /**
     * Every call replaces targets. The loop is started only when not already polling, so repeat
     * calls just change what later attempts use.
     */
    public synchronized void startPolling(String[] names) {
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
        List<String> targetList = Arrays.asList(names);
        this.targets = targetList;

        if (!this.polling && !executor.isShutdown()) {
            this.polling = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // polling is checked before each sleep. A stopPolling during the sleep still
                    // lets one more openConnection run. An interrupt during the sleep ends the
                    // loop with a RuntimeException.
                    while(PrinterManager.this.polling) {
                        try {
                            Thread.sleep(2500L);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }

                        openConnection();
                    }

                }
            });
        }

    }

    /**
     * Clears polling so the loop exits, and tells each poller that has been created onReady.
     */
    public synchronized void stopPolling() {
        this.polling = false;
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }

        if (this.contextPoller != null) {
            this.contextPoller.onReady();
        }

        if (this.basicPoller != null) {
            this.basicPoller.onReady();
        }

    }

    /**
     * onStatus and onConnectionState are called while the manager's lock is held. onPower,
     * onDevices, onRawImage and onNotice are called without it.
     */
    public interface PrinterListener {
        void onPower(boolean enabled);

        void onDevices(List<String> devices);

        void onConnectionState(boolean connected, BaseDevice device);

        void onStatus(LinkType status);

        void onRawImage(Frame frame);

        void onNotice(Map<String, Object> notice);
    }
}
