/*
 * Wires a device profile to the current data sink: attachSocket stores the profile as the socket
 * and registers one anonymous listener on it. Each listener callback reads dataSink or
 * connectListener when it runs, checks the type and forwards the call. For ScanSession sinks it
 * looks up a node under the TRANSDUCER, LIVE or BUILD_IN_PA key and casts it to a known node type.
 * SocketSession sinks take raw byte writes, and any other sink makes the call a no-op or return a
 * default.
 */
package wifi.probe;

import java.util.HashMap;
import java.util.Map;

public class DeviceController extends ProbeSession {
    public String name = "";
    public String model = "";

    /**
     * A later call replaces both the socket and the listener; because dataSink is read inside each
     * callback, a sink assigned after attaching is still reached.
     */
    @Override
    public void attachSocket(DeviceProfile profile) {
        this.socket = profile;
        this.socket.setSessionListener(new ProbeSession2() {
            // Overwritten on every setEntry call with that call's three arguments.
            public byte lastByte = -1;
            public String lastName = "";
            public String lastValue = "";

            @Override
            public byte[] readPayload() {
                // Stays null when no sink is set.
                byte[] data = null;
                Transport.DataSink sink = DeviceController.this.dataSink;
                if (sink != null) {
                    data = sink.loadBytes("");
                }

                return data;
            }

            // The level reaches the TRANSDUCER node as a raw count only when that node is a
            // NotifyingCount; otherwise it is dropped.
            @Override
            public void setLevel(int level) {
                Transport.DataSink sink = DeviceController.this.dataSink;
                if (sink instanceof ScanSession) {
                    ConfigNode node = ((ScanSession) sink).lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                    if (node instanceof ModeStates.NotifyingCount) {
                        ((ModeStates.NotifyingCount) node).setCountRaw(level);
                    }
                }

            }

            // A level value of -1 selects the mode path: with seconds 5, a level of -1 calls
            // setMode(5), and any other level calls setCountRaw(5).
            @Override
            public void setTimeout(int second) {
                Transport.DataSink sink = DeviceController.this.dataSink;
                if (sink instanceof ScanSession) {
                    ConfigNode node = ((ScanSession) sink).lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                    if (node instanceof ModeStates.NotifyingCount) {
                        ModeStates.NotifyingCount mode = (ModeStates.NotifyingCount) node;
                        int value = mode.getLevelValue();

                        if (value == -1) {
                            mode.setMode(second);
                        } else {
                            mode.setCountRaw(second);
                        }
                    }
                }
            }

            // Bytes go to writeData only for a SocketSession sink and are discarded otherwise.
            @Override
            public void writeBytes(byte[] data) {
                Transport.DataSink sink = DeviceController.this.dataSink;
                if (sink instanceof SocketSession) {
                    SocketSession mode = (SocketSession) sink;
                    mode.writeData(data);
                }
            }

            // Acts only while the profile has a pending state. The data is sent to the sink under
            // the key "socket_state", then pendingState is cleared even when there is no sink, so
            // repeat calls do nothing until it is set again.
            @Override
            public void sendBytes(byte[] data) {
                if (profile.pendingState != null) {
                    Map<String, Object> oldState = new HashMap<>();
                    oldState.put("socket_state", data);

                    Transport.DataSink sink = DeviceController.this.dataSink;
                    if (sink != null) {
                        sink.onUpdate(oldState);
                    }
                    profile.pendingState = null;
                }
            }

            // Uses writeChunk rather than writeData; sinks that are not a SocketSession drop the
            // data.
            @Override
            public void setPayload(byte[] data) {
                Transport.DataSink sink = DeviceController.this.dataSink;
                if (sink instanceof SocketSession) {
                    SocketSession disp = (SocketSession) sink;
                    disp.writeChunk(data);
                }
            }

            // Stores both bytes as bits 0 and 1, then derives the mode: latch 0 with a nonzero
            // toggle picks 1, a nonzero latch with toggle 0 picks 0, and two zeros or two nonzeros
            // leave the mode alone. Example: latch 0, toggle 3 and level 0 call setMode(1). The
            // level checks skip setting a mode that is already current.
            @Override
            public void setPair(byte latch, byte toggle) {
                Transport.DataSink sink = DeviceController.this.dataSink;
                if (sink instanceof ScanSession) {
                    ScanSession drv = (ScanSession) sink;
                    ConfigNode node = drv.lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                    if (node instanceof ImageUnitSelector) {
                        ImageUnitSelector grp = (ImageUnitSelector) node;
                        grp.setBitAt(0, latch);
                        grp.setBitAt(1, toggle);
                        if (latch == 0 && toggle != 0 && grp.getLevelValue() != 1) {
                            grp.setMode(1);
                        }
                        if (latch != 0 && toggle == 0 && grp.getLevelValue() != 0) {
                            grp.setMode(0);
                        }
                    }
                    // Runs for any ScanSession, even when the TRANSDUCER node is not an
                    // ImageUnitSelector.
                    drv.refresh();
                }
            }

            // flagB must not be null, because it becomes lastName, which the next call
            // dereferences; both strings also have isEmpty called on them when the node is an
            // ImageUnitSelector. An empty flagB with a non-empty flagC sets mode 0, the reverse
            // sets mode 1, and checked slots 0 and 1 record which string was empty.
            @Override
            public void setEntry(byte flagA, String flagB, String flagC) {
                if (lastByte == flagA && lastName.equals(flagB)) {
                    lastValue.equals(flagC);
                }
                lastByte = flagA;
                lastName = flagB;
                lastValue = flagC;

                Transport.DataSink disp = DeviceController.this.dataSink;
                if (disp instanceof ScanSession) {
                    ScanSession drv = (ScanSession) disp;
                    ConfigNode node = drv.lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                    if (node instanceof ImageUnitSelector) {
                        ImageUnitSelector grp = (ImageUnitSelector) node;
                        int cnt = grp.count;

                        boolean p0 = flagB.isEmpty();
                        boolean p1 = flagC.isEmpty();
                        if (p0 && !p1) {
                            grp.setMode(0);
                        } else if (!p0 && p1) {
                            grp.setMode(1);
                        }
                        grp.setCheckedAt(0, p0);
                        grp.setCheckedAt(1, p1);
                    }
                    drv.refresh();
                }
            }

            // A LIVE flag without a parent ignores the value.
            @Override
            public void setEnabled(boolean enabled) {
                Transport.DataSink sink = DeviceController.this.dataSink;
                if (sink instanceof ScanSession) {
                    ConfigNode node = ((ScanSession) sink).lookupNode(ConfigNode.ParamKey.LIVE.toString());
                    if (node instanceof ModeStates.NotifyingFlag) {
                        ModeStates.NotifyingFlag mode = (ModeStates.NotifyingFlag) node;

                        if (mode.getParent() != null) {
                            mode.setEnabled(enabled);
                        }
                    }
                }
            }

            // A null map is ignored; otherwise it reaches the sink unchanged.
            @Override
            public void applyOptions(Map<String, Object> options) {
                if (options != null) {
                    Transport.DataSink sink = DeviceController.this.dataSink;
                    if (sink != null) {
                        sink.onUpdate(options);
                    }
                }
            }

            @Override
            public void start() {
                Transport.TransportListener listener = DeviceController.this.connectListener;
                if (listener != null) {
                    listener.startSession();
                }
            }

            // Only refreshes a ScanSession sink; other sinks see nothing.
            @Override
            public void stop() {
                Transport.DataSink disp = DeviceController.this.dataSink;
                if (disp instanceof ScanSession) {
                    ScanSession drv = (ScanSession) disp;
                    drv.refresh();
                }
            }

            @Override
            public void reset() {
                DeviceController.this.resume();
            }

            // Falls back to 0, which callers cannot tell apart from a real level of 0.
            @Override
            public int getStatus() {
                Transport.DataSink disp = DeviceController.this.dataSink;
                if (disp instanceof ScanSession) {
                    ConfigNode node = ((ScanSession) disp).lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
                    if (node instanceof ModeStates.NotifyingCount) {
                        ModeStates.NotifyingCount items = (ModeStates.NotifyingCount) node;

                        return items.getLevelValue();
                    }
                }
                return 0;
            }

            // False unless the sink is a ScanSession whose BUILD_IN_PA node is a BuildInPaOption.
            @Override
            public boolean isConnected() {
                Transport.DataSink sink = DeviceController.this.dataSink;
                if (sink instanceof ScanSession) {
                    ConfigNode node = ((ScanSession) sink).lookupNode(ConfigNode.ParamKey.BUILD_IN_PA.toString());
                    if (node instanceof Settings2.BuildInPaOption) {
                        Settings2.BuildInPaOption items = (Settings2.BuildInPaOption) node;
                        return items.isConnected();
                    }
                }
                return false;
            }

            // Unlike setEnabled, the flag is read whether or not it has a parent.
            @Override
            public boolean isReady() {
                Transport.DataSink sink = DeviceController.this.dataSink;
                if (sink instanceof ScanSession) {
                    ConfigNode node = ((ScanSession) sink).lookupNode(ConfigNode.ParamKey.LIVE.toString());
                    if (node instanceof ModeStates.NotifyingFlag) {
                        ModeStates.NotifyingFlag mode = (ModeStates.NotifyingFlag) node;
                        return mode.isEnabled();
                    }
                }
                return false;
            }
        });
    }
}
