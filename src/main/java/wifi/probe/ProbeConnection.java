/*
 * Bridges a DeviceProfile to the Transport interface. Device callbacks arrive through a session
 * listener that setTransport installs, and go on either to the state listener (session start and
 * stop) or to the data source (socket state, options, payload reads and node reads on a
 * ScanSession). The connected flag turns true when the device session starts, and false on a
 * device reset or when the app context reports a finished frame. A FrameListener is registered
 * with the app context in the constructor and removed in onStop, which also closes the profile and
 * marks the connection closed.
 */
package wifi.probe;

import java.util.HashMap;
import java.util.Map;

import app.AppContextHolder;

/**
 * Transport over a DeviceProfile. setTransport must run before connect, onStart, onStop, onDone or
 * onFrameLimit, which use the profile without a null check.
 */
public class ProbeConnection extends Transport {
    
    public DeviceProfile transport;
    public Transport.TransportListener stateListener;
    public Transport.DataSink dataSource;
    /**
     * True from session start until a device reset or a finished frame; isConnected reports it.
     */
    public boolean connected;
    /**
     * Set only by onStop or setClosed, and read only through isClosed.
     */
    public boolean closed;
    public FrameListener frameListener;

    public ProbeConnection() {
        this.connected = false;
        this.closed = false;
        this.frameListener = new FrameListener(); 
        AppContextHolder contextHolder = AppContextHolder.getInstance(null);
        // Registering here lets a finished frame reach onDone through FrameListener; onStop
        // removes the same listener object.
        contextHolder.addCallback(this.frameListener);
    }

    @Override
    public void onFrameLimit(int frameLimit) {
        DeviceProfile profile = this.transport;
        profile.requestFrame();
    }

    @Override
    public void onStop() {
        DeviceProfile profile = this.transport;
        // The profile is closed before the callback is removed and closed is set; unlike onDone,
        // the state listener gets no stop notice.
        profile.close();
        AppContextHolder contextHolder = AppContextHolder.getInstance(null);
        contextHolder.removeCallback(this.frameListener);
        this.closed = true;
    }

    /**
     * Starts the driver, which links and then starts the session (ProbeSession2.start).
     */
    @Override
    public void connect(int timeout) {
        this.transport.open();
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void onStart() {
        DeviceProfile profile = this.transport;
        profile.open();
    }

    @Override
    public void setStateListener(Transport.TransportListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void setDataSource(Transport.DataSink dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void onDone() {
        // Reached from a finished frame or a device reset.
        DeviceProfile profile = this.transport;
        // The profile is closed first, then the state listener is told to stop; a null listener
        // just skips the notice. A device reset and FrameListener.onFrameDone both clear connected
        // before calling this.
        profile.close();
        Transport.TransportListener listener = this.stateListener;
        if (listener != null) {
            listener.stop();
        }
    }

    public DeviceProfile getTransport() {
        return this.transport;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Each call installs a new session listener on the given profile. That listener reads
     * pendingState from the captured profile, not from the field, so it keeps serving the profile
     * it was built for.
     */
    public void setTransport(final DeviceProfile transport) {
        this.transport = transport;
        
        // 전송 계층에 콜백을 등록합니다.
        transport.setSessionListener(new ProbeSession2() {

            @Override
            public void setPair(byte bytev1, byte bytev2) {}
            @Override
            public void start() {
                // connected is set before the listener runs, so isConnected already reads true
                // inside startSession.
                ProbeConnection.this.connected = true;
                if (ProbeConnection.this.stateListener != null) {
                    ProbeConnection.this.stateListener.startSession();
                }
            }
            @Override
            public void writeBytes(byte[] bytes) {}
            @Override
            public void sendBytes(byte[] bytes) {
                // Forwards only while a socket state request is pending, then clears it, so each
                // request gets one update.
                if (transport.pendingState != null) {
                    // The bytes reach the data source under the key socket_state;
                    // ScanSession.onUpdate then passes them to its data handler with that key.
                    Map<String, Object> map = new HashMap<>();
                    map.put("socket_state", bytes);
                    if (ProbeConnection.this.dataSource != null) {
                        ProbeConnection.this.dataSource.onUpdate(map);
                    }
                    // Cleared even when no data source is set, so the request is used up either
                    // way.
                    transport.pendingState = null;
                }
            }
            @Override
            public void reset() {
                // Clears connected before onDone, so anything the stop notice reads through
                // isConnected sees false.
                ProbeConnection.this.connected = false;
                ProbeConnection.this.onDone();
            }
            @Override
            public void setPayload(byte[] bArr) {}
            
            @Override
            public byte[] readPayload() {
                // Asks the data source for bytes under an empty key. For a ScanSession this goes
                // through the active preset's pipeline filter and can still return null.
                if (ProbeConnection.this.dataSource != null) {
                    return ProbeConnection.this.dataSource.loadBytes("");
                }
                return null;
            }
            
            @Override
            public void stop() {}
            @Override
            public void setEntry(byte ordinal, String key, String value) {}
            
            @Override
            public void setTimeout(int ms) {
                // The value goes to the TRANSDUCER node's setBoundIndex. Without a ScanSession, or
                // when that node is another type, the call does nothing.
                if (ProbeConnection.this.dataSource instanceof ScanSession) {
                    ScanSession session = (ScanSession) ProbeConnection.this.dataSource;
                    ConfigNode node = session.lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                    if (node instanceof ModeStates.NotifyingCount) {
                        ((ModeStates.NotifyingCount) node).setBoundIndex(ms);
                    }
                }
            }
            
            @Override
            public boolean isReady() {
                // Reads the LIVE node; a missing session, node or type mismatch gives false.
                if (ProbeConnection.this.dataSource instanceof ScanSession) {
                    ScanSession session = (ScanSession) ProbeConnection.this.dataSource;
                    ConfigNode node = session.lookupNode(ConfigNode.ParamKey.LIVE.toString());
                    if (node instanceof ModeStates.NotifyingFlag) {
                        return ((ModeStates.NotifyingFlag) node).isEnabled();
                    }
                }
                return false;
            }
            
            @Override
            public boolean isConnected() {
                if (ProbeConnection.this.dataSource instanceof ScanSession) {
                    ScanSession session = (ScanSession) ProbeConnection.this.dataSource;
                    // Reads the same BUILD_IN_PA option that ScanSession uses to choose between
                    // primary and secondary presets.
                    ConfigNode node = session.lookupNode(ConfigNode.ParamKey.BUILD_IN_PA.toString());
                    if (node instanceof Settings2.BuildInPaOption) {
                        return ((Settings2.BuildInPaOption) node).isConnected();
                    }
                }
                return false;
            }
            
            @Override
            public void setEnabled(boolean z) {}
            
            @Override
            public int getStatus() {
                // Returns the TRANSDUCER level, which ScanSession.getProbeSet also uses as its
                // channel index; 0 when it can't be read.
                if (ProbeConnection.this.dataSource instanceof ScanSession) {
                    ScanSession session = (ScanSession) ProbeConnection.this.dataSource;
                    ConfigNode node = session.lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                    if (node instanceof ModeStates.NotifyingCount) {
                        return ((ModeStates.NotifyingCount) node).getLevelValue();
                    }
                }
                return 0;
            }
            
            @Override
            public void setLevel(int level) {
                if (ProbeConnection.this.dataSource instanceof ScanSession) {
                    ScanSession session = (ScanSession) ProbeConnection.this.dataSource;
                    // Writes the raw count of that same TRANSDUCER node.
                    ConfigNode node = session.lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                    if (node instanceof ModeStates.NotifyingCount) {
                        ((ModeStates.NotifyingCount) node).setCountRaw(level);
                    }
                }
            }
            
            @Override
            public void applyOptions(Map<String, Object> options) {
                // Null options are dropped. ScanSession.onUpdate casts every value to byte[], so
                // any other value type throws ClassCastException there.
                if (options != null && ProbeConnection.this.dataSource != null) {
                    ProbeConnection.this.dataSource.onUpdate(options);
                }
            }
        });
    }

    /**
     * Callback kept in the app context from construction until onStop; frame errors cause no
     * action.
     */
    public class FrameListener implements AppContextHolder.FrameCallback {
        public FrameListener() {
        }

        @Override
        public void onFrameDone() {
            // Same sequence as a device reset: clear connected, then close and notify through
            // onDone.
            ProbeConnection.this.connected = false;
            ProbeConnection.this.onDone();
        }

        @Override
        public void onFrameError() {}
    }
}
