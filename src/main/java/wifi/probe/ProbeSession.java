/*
 * Adapts a DeviceProfile to the Transport interface: connect, resume, stop and close pass through
 * to the profile's session calls, while the callback that attachSocket installs turns the
 * profile's events into listener calls and into reads or writes on the data sink. Only that
 * callback sets or clears the connected flag, setting it on start and clearing it on reset. When
 * the sink is a ScanSession, the callback also reads and writes its TRANSDUCER and LIVE nodes. The
 * constructor registers sessionListener with the app context, close unregisters it, and an app
 * pause calls stop. socket must be set, as attachSocket does, before connect, resume, stop or
 * close run, because they call it with no null check.
 */
package wifi.probe;

import java.util.HashMap;
import java.util.Map;

import app.AppContextHolder;

public class ProbeSession extends Transport {

    /**
     * Receives startSession when the profile reports a start and stop when stop() runs. It may
     * stay null, and every use checks for that.
     */
    public TransportListener connectListener;

    public DataSink dataSink;

    public DeviceProfile socket;

    /**
     * Kept in a field so that close can unregister the same instance the constructor registered.
     */
    public SessionListener sessionListener = new SessionListener();

    /**
     * In this file connected becomes true only in the callback's start and false only in its
     * reset. connect itself leaves it unchanged.
     */
    public boolean connected=false;
    /**
     * Set by close or setStopped. stop() leaves it as it is.
     */
    public boolean stopped =false;

    public ProbeSession() {
        super();
        // A session that is stopped but never closed stays registered, so each later pause calls
        // stop again.
        AppContextHolder.getInstance(null).register(sessionListener);
    }

    /**
     * The argument i is ignored. Success is reported later, through the callback's start.
     */
    @Override
    public void connect(int i) {
        socket.startSession();
    }

    /**
     * Unlike stop(), this does not notify connectListener.
     */
    @Override
    public void close() {
        socket.stopSession();
        AppContextHolder.getInstance(null).unregister(sessionListener);
        stopped = true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void resume() {
        socket.resumeSession();
    }

    @Override
    public void setStateListener(TransportListener transportListener) {
        this.connectListener = transportListener;
    }

    @Override
    public void setDataSource(DataSink dataSink) {
        this.dataSink = dataSink;
    }

    /**
     * The profile is stopped before the listener hears of it. The stopped flag is not touched, so
     * isStopped stays false unless close or setStopped has run.
     */
    @Override
    public void stop() {
        socket.stopSession();
        if (connectListener != null) {
            connectListener.stop();
        }
    }

    public DeviceProfile getSocket() {
        return socket;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void attachSocket(DeviceProfile socket) {

        this.socket = socket;

        // The callback reads dataSink and connectListener through ProbeSession.this on every call,
        // so it still uses a sink that setDataSource sets later.
        socket.setSessionListener(new ProbeSession2() {

            @Override
            public void setEnabled(boolean enabled) {

            }

            // Reports false whatever the link state is. The state this session tracks is in
            // ProbeSession.connected.
            @Override
            public boolean isConnected() {
                return false;
            }

            @Override
            public void start() {
                ProbeSession.this.connected=true;
                if (ProbeSession.this.connectListener != null) {
                    ProbeSession.this.connectListener.startSession();
                }
            }

            @Override
            public void stop() {

            }

            @Override
            public void reset() {
                ProbeSession.this.connected =false;
                // Cleared before stop, so the listener's stop sees the session as
                // disconnected.
                ProbeSession.this.stop();
            }

            // Returns the TRANSDUCER node's level when the sink is a ScanSession and that node is
            // a NotifyingCount. Any other sink or node type gives 0.
            @Override
            public int getStatus() {
                if (ProbeSession.this.dataSink instanceof ScanSession) {
                    ScanSession s = (ScanSession) ProbeSession.this.dataSink;
                    ConfigNode node = (s).lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                    if (node instanceof ModeStates.NotifyingCount) {
                        return ((ModeStates.NotifyingCount) node).getLevelValue();
                    }
                }
                return 0;
            }

            @Override
            public byte[] readPayload() {
                // Gives null when no sink is set. The driver asks once a poll, the link's
                // heartbeat, and the block encoders answer only the heartbeat command.
                if (ProbeSession.this.dataSink != null) {
                    return ProbeSession.this.dataSink.loadBytes(Transport.CommandName.HEART_BEAT.toString());
                }
                return null;
            }


            @Override
            public void setPayload(byte[] dataPack) {

            }

            @Override
            public void writeBytes(byte[] bytes) {

            }

            @Override
            public void setPair(byte first, byte second) {

            }

            @Override
            public void setEntry(byte  address, String symbol, String value) {

            }

            // Gives true only for an enabled LIVE node of type NotifyingFlag. A missing sink,
            // another sink type or another node type gives false.
            @Override
            public boolean isReady() {
                if (ProbeSession.this.dataSink instanceof ScanSession) {
                    ConfigNode node = ((ScanSession) ProbeSession.this.dataSink).lookupNode(ConfigNode.ParamKey.LIVE.toString());
                    if (node instanceof ModeStates.NotifyingFlag) {
                        return ((ModeStates.NotifyingFlag) node).isEnabled();
                    }
                }
                return false;
            }

            // Writes the raw count into the same TRANSDUCER node that getStatus reads. When the
            // sink or the node does not match, the level is dropped with no error.
            @Override
            public void setLevel(int level) {
                if (ProbeSession.this.dataSink instanceof ScanSession) {
                    ScanSession s = (ScanSession) ProbeSession.this.dataSink;
                    ConfigNode node = (s).lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                    if (node instanceof ModeStates.NotifyingCount) {
                        ((ModeStates.NotifyingCount) node).setCountRaw(level);
                    }
                }
            }

            @Override
            public void sendBytes(byte[] bytes) {
                // forward the state once while one is pending, then clear it
                if (socket.pendingState != null) {
                    // The bytes go under the "socket_state" key. pendingState is cleared even when
                    // no sink is set, so that state is lost rather than kept for later.
                    Map<String, Object> map = new HashMap<>();
                    map.put("socket_state", bytes);
                    if (ProbeSession.this.dataSink != null) {
                        ProbeSession.this.dataSink.onUpdate(map);
                    }
                    socket.pendingState = null;
                }
            }

            // The options map is passed on unchanged. A null map, or a missing sink, drops it.
            @Override
            public void applyOptions(Map<String, Object> opts) {
                if (opts != null) {
                    if (ProbeSession.this.dataSink != null) {
                        ProbeSession.this.dataSink.onUpdate(opts);
                    }
                }
            }

            // The seconds value becomes the TRANSDUCER node's bound index, under the same type
            // checks as setLevel.
            @Override
            public void setTimeout(int seconds) {
                if (ProbeSession.this.dataSink instanceof ScanSession) {
                    ScanSession s = (ScanSession) ProbeSession.this.dataSink;
                    ConfigNode node = (s).lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                    if (node instanceof ModeStates.NotifyingCount) {
                        ((ModeStates.NotifyingCount) node).setBoundIndex(seconds);
                    }
                }
            }
        });
    }


    /** Listener registered with the app context; stops this session when notified. */
    public class SessionListener implements AppContextHolder.LifecycleListener {
        /**
         * Does nothing, so a session stopped by a pause stays stopped until resume or connect is
         * called.
         */
        @Override
        public void onResume(){}
        @Override
        public void onPause(){ ProbeSession.this.stop(); }
    }
}
