package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for a wireless ultrasound probe (the real device can't be had here). It announces
 * itself the way a probe does (UDP type-0x80 packets to port 52012), accepts the app's TCP link on
 * port 52001, follows the status words the app sends (5A A5 b2 b3: live in bit 7 of b2, depth in
 * bits 0-2, mode in bits 2-3, gain in b3, or the 55 AA B-mode state packet), the 55 AA display
 * packet's dynamic range, the live, gain (0x21) and dynamic parameters (0x28) command packets
 * (5A A5 FF 00 00 len chk cmd ...) and the live, gain, dynamic range and compound bytes of the
 * 512-byte parameter block (55 AA live ...), skips the other command packets, and
 * streams what the app's receive side reads: an 8-byte status word (5A A5 s2 s3 ...) and, while
 * live, frames of 525-byte chunks drawn from a plain synthetic scene (see sample) at the depth of
 * its zoom (see depths), steered in turn while compound is on.
 * It also reads the 5F F5 imaging packet (dynamic range, compound, harmonic, focus), and prints one
 * line for each setting that changes ("stand-in: gain 60").
 * In the Doppler modes (status word mode 2, colour or power as byte 8 of the 58 85 colour packet
 * says, or mode 3, PW, as "SS-6C" sends them) each frame carries 32 more rows drawn from a vessel
 * across the scene whose flow pulses (see doppler): colour velocities, power, or PW audio and
 * spectrum rows.
 * The name and the lines of a frame make the model it plays, e.g. "SS-6C A-0001" 128 (one
 * channel), "SX-1CTS A-0001" 128 (two channels), "SL-6P A-0001" 257 (256 lines and the needle
 * row: the magnetic sensors' reading, see needle; the 5F F5 packet's biopsy enhance byte marks the
 * frames with bit 6 of the steer code, and the A5 5A magnetic read is printed), "XR-2C A-0001" 160
 * (many channels), "UX-2CS A-0001" 256 (image units) and, for the cable
 * driver on the same TCP link, "SL-7H A-0001" 256.
 * <p>
 * Made with beacon set, it plays a probe of the app.ultrasound stack instead (DeviceLinkManager,
 * a model createProfile knows, e.g. "ST-1C WA-0001" 128): its UDP beacon is the 64-byte type-0x80
 * packet DeviceLinkManager parses, its status word the 4-byte 5A A5 word ControllerSetup reads, and
 * its frames are FrameBuffer's 525-byte line packets (frame id at byte 8, line at 9, samples from
 * 10); it follows the same status words (live, mode, zoom, gain) on the same TCP port.
 * <p>
 * Made with cable set, it plays the model plugged in by cable (the device createVariantDevice
 * builds, on the same TCP link): only its steer codes differ.
 * <p>
 * Start it with {@code java standin.ProbeStandIn [name] [lines] [announce-host] [beacon|cable]}
 * (defaults "SS-6C A-0001", 128 lines, 127.0.0.1, Wi-Fi), or in-process with
 * {@code new ProbeStandIn(...).start()}.
 */
public class ProbeStandIn {
    public static final int ANNOUNCE_PORT = 52012;
    public static final int LINK_PORT = 52001;

    public final String name;
    public final int lines;
    public final String announceHost;
    /** Plays a probe of app.ultrasound's DeviceLinkManager rather than of wifi.probe. */
    public final boolean beacon;
    /** A needle probe (SL-6P, SL-5P, SH-2P): each frame's last line is its magnetic sensors' reading. */
    public final boolean needle;

    public volatile boolean live;
    public volatile int gain = 80;
    public volatile int zoom;
    public volatile int mode;
    /** Power rather than colour in Doppler mode 2. */
    public volatile boolean power;
    /** The colour box the app sends: its first and last line, first sample and sample count. */
    public volatile int boxLeft, boxRight, boxTop, boxSamples;
    /** The PW gate the app sends: its line and first sample. */
    public volatile int gateLine, gateSample;
    public volatile int trans;
    public volatile boolean compound;
    public volatile int dynamicRange;
    public volatile boolean harmonic;
    public volatile int focus;
    /** Biopsy enhance as the 5F F5 imaging packet sends it (bit 7 on, bits 0-6 the angle); 0 off. */
    public volatile int biopsy;
    /** The magnetic read flag of the last A5 5A sensor command (command 0x10). */
    public volatile int magneticRead;
    /**
     * The steer codes (straight, +7, -7 degrees) that frames carry in turn while compound is on,
     * as each model's device reads them: 0x80, 0x90, 0xA0 (SL-7H's steer curve and most others);
     * 0x80, 0x84, 0x8C for the decoders of the needle probes, SL-3H and SL-5HS (mode in bits 2-5);
     * 0x80, 0x81, 0x83 for XR-2C's and the others that read the low bits; 0x80, 0x81, 0x82 for
     * UX-2L; 0x80, 0x01, 0x02 for UX-2CS (its table reads the code without bit 7). By cable
     * (DeviceFactory.createVariantDevice's devices): 0x80, 0x01, 0x03 for SH-3C; 0x80, 0x81, 0x83
     * for SS-6H, SH-1C, SH-2C, the 64CH160 boards, SH-2S, UX-2CS, SH-2CS, US-2A, UX-8L, UX-8H and
     * UX-8HS; 0x80, 0x90, 0xA0 for the rest.
     */
    public int[] steerCodes = {0x80, 0x90, 0xA0};
    /** The scene's 512 samples span 160 mm (SS-6C's zoom 1). */
    public static final float SCENE_DEPTH = 160;
    /**
     * The depth in mm of a frame's 512 samples at each zoom, as the model's ZOOM node has it
     * ("SS-6C": 90, 160, 240, 300), so the scene keeps its size in mm; null for the other models,
     * whose frames show the scene as it is at every zoom.
     */
    public float[] depths;
    public volatile int statusWords;
    public volatile int framesSent;
    public volatile boolean running;

    public ServerSocket server;
    public Socket link;
    public Thread announcer;
    public Thread acceptor;

    public ProbeStandIn(String name, int lines, String announceHost) {
        this(name, lines, announceHost, false);
    }

    public ProbeStandIn(String name, int lines, String announceHost, boolean beacon) {
        this(name, lines, announceHost, beacon, false);
    }

    public ProbeStandIn(String name, int lines, String announceHost, boolean beacon, boolean cable) {
        this.name = name;
        this.lines = lines;
        this.announceHost = announceHost;
        this.beacon = beacon;
        this.needle = name.matches("(SL-6P|SL-5P|SH-2P) .*");
        if (cable && name.startsWith("SH-3C ")) {
            steerCodes = new int[]{0x80, 0x01, 0x03};
        } else if (cable) {
            if (name.matches("(SS-6H|SH-1C|SH-2C|64CH160V3F800|64CH160V3F001|SH-2S|UX-2CS|SH-2CS|US-2A|UX-8L|UX-8H|UX-8HS) .*")) {
                steerCodes = new int[]{0x80, 0x81, 0x83};
            }
        } else if (needle || name.matches("(SL-3H|SL-5HS) .*")) {
            steerCodes = new int[]{0x80, 0x84, 0x8C};
        } else if (name.matches("(XR-2C|SC-1C|E8200|XR-8C|UX-8L|US-2A|SX-6C|SX-1CH|UX-8H|UX-8HS) .*")) {
            steerCodes = new int[]{0x80, 0x81, 0x83};
        } else if (name.startsWith("UX-2L ")) {
            steerCodes = new int[]{0x80, 0x81, 0x82};
        } else if (name.startsWith("UX-2CS ")) {
            steerCodes = new int[]{0x80, 0x01, 0x02};
        }
        this.depths = name.startsWith("SS-6C ") ? new float[]{90, 160, 240, 300} : null;
    }

    public static void main(String[] args) throws Exception {
        ProbeStandIn probe = new ProbeStandIn(args.length > 0 ? args[0] : "SS-6C A-0001",
                args.length > 1 ? Integer.parseInt(args[1]) : 128, args.length > 2 ? args[2] : "127.0.0.1",
                args.length > 3 && args[3].equals("beacon"), args.length > 3 && args[3].equals("cable"));
        probe.start();
        System.out.println("probe stand-in " + probe.name + " on port " + LINK_PORT);
        Thread.currentThread().join();
    }

    /**
     * The scene: a 512-sample line of a uniform medium fading with depth, with a bright layer at
     * sample 200, a dark round cyst in the middle and a dark vessel across all lines at samples 247
     * to 265; gain scales it (80 is unity).
     */
    public static int sample(int line, int s, int lines, int gain) {
        int v = 160 - s / 4;
        if (s >= 196 && s < 204) {
            v = 240;
        }
        int dl = line - lines / 2;
        int ds = (s - 330) / 4;
        if (dl * dl + ds * ds < (lines / 8) * (lines / 8)) {
            v = 10;
        }
        if (velocity(s, 0) != 0) {
            v = 20;
        }
        return Math.max(0, Math.min(255, v * gain / 80));
    }

    /** The vessel's peak flow in frame n: a pulse every 16 frames, rising fast to 105, falling to 30. */
    /**
     * Byte s of the needle line: 16 sensors 2.4 mm apart along the face, three field components
     * each as little-endian int32 quarters. A magnetised needle runs from 10 mm deep under sensor 4
     * to 20 mm under sensor 12; a sensor's field is 1e6 / depth^3 (the x component), the others
     * feel none.
     */
    public static int needle(int s) {
        int sensor = s / 12, component = s % 12 / 4;
        if (s >= 192 || component != 0 || sensor < 4 || sensor > 12) {
            return 0;
        }
        double depth = 10 + (sensor - 4) * 1.25;
        int quarters = (int) Math.round(4 * 1000000 / (depth * depth * depth));
        return (quarters >> (8 * (s % 4))) & 0xFF;
    }

    public static int flow(int n) {
        int phase = n % 16;
        return phase < 4 ? 30 + 25 * phase : Math.max(30, 105 - 10 * (phase - 3));
    }

    /** The flow at sample s in frame n: fastest at the vessel's centre (256), none at its wall. */
    public static int velocity(int s, int n) {
        int d = s - 256;
        return d * d < 100 ? flow(n) * (100 - d * d) / 100 : 0;
    }

    /**
     * Byte s of Doppler row r (of the 32 rows after the lines) in frame n. Mode 2: each row a line
     * through the colour box, holding the velocity at each sample (a signed byte), or with power
     * twice its speed. Mode 3 (PW, the gate in the vessel): rows 0-7 are 512-byte audio frames,
     * rows 8-31 four 128-bin spectrum lines each; the first two audio frames (a tone whose pitch
     * follows the flow) and the lines of row 8 (in the probe's bin order: bin 0 the zero, the first
     * half toward the probe; bright from bin 0 up to the flow) carry the flow, the others are FF,
     * which the app skips as empty.
     */
    public static int doppler(int mode, boolean power, int r, int s, int n) {
        if (mode != 3) {
            return power ? 2 * Math.abs(velocity(s, n)) : velocity(s, n);
        }
        if (r < 2) {
            return 128 + (int) Math.round(100 * Math.sin((r * 512 + s) * flow(n) / 512.0));
        }
        if (r == 8) {
            return s % 128 <= flow(n) / 2 ? 200 : 16;
        }
        return 0xFF;
    }

    public synchronized void start() throws IOException {
        running = true;
        server = new ServerSocket(LINK_PORT);
        acceptor = new Thread(this::acceptLoop, "stand-in link");
        acceptor.start();
        announcer = new Thread(this::announceLoop, "stand-in announce");
        announcer.start();
    }

    public synchronized void stop() {
        running = false;
        close(server);
        close(link);
        if (announcer != null) {
            announcer.interrupt();
        }
    }

    public static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * 55 AA FF 00, type 0x80 at 7, id at 16..31, name at 32..55; all bytes but the last sum to 0
     * (the beacon: 64 bytes, byte 63 holding the low byte of the sum of the others).
     */
    public byte[] announcement() {
        byte[] p = new byte[beacon ? 64 : 57];
        p[0] = 0x55;
        p[1] = (byte) 0xAA;
        p[2] = (byte) 0xFF;
        p[7] = (byte) 0x80;
        byte[] id = name.substring(name.indexOf(' ') + 1).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, p, 16, Math.min(16, id.length));
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(n, 0, p, 32, Math.min(24, n.length));
        int sum = 0;
        for (int i = 0; i < p.length - 1; i++) {
            sum += p[i] & 0xFF;
        }
        if (!beacon) {
            p[8] = (byte) -sum;
        } else {
            // DeviceLinkManager's beacon: byte 63 is the low byte of that sum (isValidFrame), which
            // must not be 0, since a zero sum closes the manager's receiver (parseFrame).
            p[9] = (byte) ((sum & 0xFF) == 0 ? 1 : 0);
            p[63] = (byte) (sum + p[9]);
        }
        return p;
    }

    public void announceLoop() {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] p = announcement();
            while (running) {
                socket.send(new DatagramPacket(p, p.length, InetAddress.getByName(announceHost), ANNOUNCE_PORT));
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // stopped
        }
    }

    public void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                link = s;
                Thread reader = new Thread(() -> readLoop(s), "stand-in commands");
                reader.start();
                streamLoop(s);
            } catch (IOException e) {
                // link or server closed
            }
        }
    }

    /**
     * Follows the app's commands: status words, command packets (5A A5 FF 00 00, length in byte
     * 5), 16-byte settings packets (5F F5, 5E E5, 58 85, 59 95), 4-byte Wi-Fi channel packets
     * (5C C5), 55 AA FF 00 framed packets, which carry their length in byte 4, and 512-byte
     * parameter blocks (55 AA, live in byte 2, gain in 4, dynamic range in 12, compound in 14).
     */
    public void readLoop(Socket s) {
        byte[] buf = new byte[0];
        try {
            InputStream in = s.getInputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                byte[] all = new byte[buf.length + n];
                System.arraycopy(buf, 0, all, 0, buf.length);
                System.arraycopy(chunk, 0, all, buf.length, n);
                int pos = 0;
                while (all.length - pos >= 4) {
                    int a = all[pos] & 0xFF;
                    int b = all[pos + 1] & 0xFF;
                    int size;
                    if (a == 0x5A && b == 0xA5 && all[pos + 2] == (byte) 0xFF && all[pos + 3] == 0) {
                        // command packet 5A A5 FF 00 00 len chk cmd: cmd 0x10 is live, flag at 8;
                        // 0x21 the gain, at 9; 0x28 the dynamic parameters: compound at 9, dynamic
                        // range at 10
                        size = all.length - pos >= 6 ? Math.max(8, all[pos + 5] & 0xFF) : 8;
                        if (all.length - pos >= size && all[pos + 7] == 0x10) {
                            live = all[pos + 8] != 0;
                            statusWords++;
                        } else if (all.length - pos >= size && size >= 10 && all[pos + 7] == 0x21) {
                            gain = changed("gain", gain, all[pos + 9] & 0xFF);
                        } else if (all.length - pos >= size && size >= 11 && all[pos + 7] == 0x28) {
                            compound = changed("compound", compound ? 1 : 0, all[pos + 9]) != 0;
                            dynamicRange = changed("dynamic range", dynamicRange, all[pos + 10] & 0xFF);
                        }
                    } else if (a == 0x5A && b == 0xA5) {
                        size = 4;
                        applyStatusWord(all[pos + 2] & 0xFF, all[pos + 3] & 0xFF);
                    } else if (a == 0x5F && b == 0xF5) {
                        // imaging packet: dynamic range at 6, compound at 8, harmonic at 10, focus at 11
                        size = 16;
                        if (all.length - pos >= size) {
                            dynamicRange = changed("dynamic range", dynamicRange, all[pos + 6] & 0xFF);
                            compound = changed("compound", compound ? 1 : 0, all[pos + 8]) != 0;
                            harmonic = changed("harmonic", harmonic ? 1 : 0, all[pos + 10]) != 0;
                            focus = changed("focus", focus, all[pos + 11]);
                            biopsy = changed("biopsy enhance", biopsy, all[pos + 5] & 0xFF);
                        }
                    } else if (a == 0x58 && b == 0x85) {
                        // colour packet: colour (0) or power (1) at 8; the box's samples (halved)
                        // at 4 and 5, its lines at 12 and 13
                        size = 16;
                        if (all.length - pos >= size) {
                            power = changed("power", power ? 1 : 0, all[pos + 8]) != 0;
                            boxTop = changed("box top", boxTop, (all[pos + 4] & 0xFF) * 2);
                            boxSamples = changed("box samples", boxSamples, (all[pos + 5] & 0xFF) * 2);
                            boxLeft = changed("box left", boxLeft, all[pos + 12] & 0xFF);
                            boxRight = changed("box right", boxRight, all[pos + 13] & 0xFF);
                        }
                    } else if (a == 0x59 && b == 0x95) {
                        // PW packet: the gate's line at 4, its first sample (halved) at 6
                        size = 16;
                        if (all.length - pos >= size) {
                            gateLine = changed("gate line", gateLine, all[pos + 4] & 0xFF);
                            gateSample = changed("gate sample", gateSample, (all[pos + 6] & 0xFF) * 2);
                        }
                    } else if (a == 0x5E && b == 0xE5) {
                        size = 16;
                    } else if (a == 0xA5 && b == 0x5A) {
                        // the magnetic sensors' command A5 5A len(2, big-endian) cmd chk payload:
                        // 0x10 reads (flag at 6), 0x11 sets the calibration
                        size = all.length - pos >= 4 ? Math.max(6, ((all[pos + 2] & 0xFF) << 8) | (all[pos + 3] & 0xFF)) : 6;
                        if (all.length - pos >= size && all[pos + 4] == 0x10) {
                            magneticRead = changed("magnetic read", magneticRead, all[pos + 6]);
                        }
                    } else if (a == 0x5C && b == 0xC5) {
                        size = 4;
                    } else if (a == 0x55 && b == 0xAA && all[pos + 2] != (byte) 0xFF) {
                        // 512-byte parameter block 55 AA live zoom gain ..., the gain (30 to 105 dB as
                        // 0 to 127) at 4, the dynamic range at 12, compound at 14, its image unit at 24
                        // (the stand-in plays unit trans)
                        size = 512;
                        if (all.length - pos >= size) {
                            live = all[pos + 2] != 0;
                            if (all[pos + 24] == trans) {
                                gain = changed("gain", gain, Math.round(30 + (all[pos + 4] & 0xFF) * 75f / 127));
                                dynamicRange = changed("dynamic range", dynamicRange, all[pos + 12] & 0xFF);
                                compound = changed("compound", compound ? 1 : 0, all[pos + 14] != 0 ? 1 : 0) != 0;
                            }
                            statusWords++;
                        }
                    } else if (a == 0x55 && b == 0xAA && all.length - pos >= 5) {
                        size = Math.max(5, all[pos + 4] & 0xFF);
                        if (!beacon && size >= 24 && all.length - pos >= size && all[pos + 6] == 0) {
                            // B-mode state: mode at 13, live at 15, gain at 17, zoom at 19
                            live = changed("live", live ? 1 : 0, all[pos + 15] != 0 ? 1 : 0) != 0;
                            mode = changed("mode", mode, all[pos + 13]);
                            gain = changed("gain", gain, all[pos + 17] & 0x7F);
                            zoom = changed("zoom", zoom, all[pos + 19] & 0x03);
                            statusWords++;
                        } else if (!beacon && size >= 24 && all.length - pos >= size && all[pos + 6] == 0x10) {
                            // display state: dynamic range at 8
                            dynamicRange = changed("dynamic range", dynamicRange, all[pos + 8] & 0xFF);
                        }
                    } else {
                        size = 1;
                    }
                    if (all.length - pos < size) {
                        break;
                    }
                    pos += size;
                }
                buf = new byte[all.length - pos];
                System.arraycopy(all, pos, buf, 0, buf.length);
            }
        } catch (IOException e) {
            // link closed
        }
    }

    public void applyStatusWord(int b2, int b3) {
        live = changed("live", live ? 1 : 0, (b2 & 0x80) != 0 ? 1 : 0) != 0;
        mode = changed("mode", mode, (b2 >> 2) & 0x03);
        zoom = changed("zoom", zoom, b2 & 0x03);
        gain = changed("gain", gain, b3 & 0x7F);
        statusWords++;
    }

    /** Prints a setting that changes, with its new value; returns the new value. */
    public int changed(String what, int old, int value) {
        if (old != value) {
            System.out.println("stand-in: " + what + " " + value);
        }
        return value;
    }

    /**
     * 5A A5 s2 s3 s4 0 0 0: s2 live, transducer code (index + 1) and zoom, s3 gain, s4 the
     * transducer code again for probes that read it there.
     */
    public byte[] statusWord() {
        if (beacon) {
            // ControllerSetup's word: mode in bits 2-3 and zoom in bits 4-6 of byte 2
            return new byte[]{0x5A, (byte) 0xA5, (byte) (((mode & 0x03) << 2) | ((zoom & 0x07) << 4)), 0};
        }
        return new byte[]{0x5A, (byte) 0xA5, (byte) ((live ? 0x80 : 0) | ((trans + 1) << 4) | (zoom & 0x03)),
                (byte) gain, (byte) (trans + 1), 0, 0, 0};
    }

    /**
     * One frame: lines of the scene, then, in the colour and PW modes, 32 more rows (the Doppler
     * rows, zeros for the beacon). While compound is on, each frame carries the next steer code in
     * c9.
     */
    public byte[] frame() {
        int rows = lines + (mode == 0 ? 0 : 32);
        int steer = compound ? steerCodes[framesSent % steerCodes.length] : 0;
        byte[] out = new byte[rows * 525];
        for (int l = 0; l < rows; l++) {
            int o = l * 525;
            out[o] = 0x5A;
            out[o + 1] = (byte) 0xA5;
            out[o + 2] = (byte) 0xFF;
            out[o + 4] = 0x5A;
            out[o + 5] = (byte) 0xA5;
            out[o + 6] = (byte) 0xFF;
            if (beacon) {
                // FrameBuffer's line packet: frame id at 8, line at 9, samples from 10
                out[o + 8] = (byte) framesSent;
                out[o + 9] = (byte) l;
            } else {
                out[o + 8] = (byte) (l == 0 ? 0xFF : 0);
                // bit 6 of the steer code: the frame is taken for biopsy enhance
                out[o + 9] = (byte) (steer | (biopsy != 0 ? 0x40 : 0));
                out[o + 10] = (byte) trans;
            }
            for (int s = 0; s < 512 && l < lines; s++) {
                out[o + (beacon ? 10 : 13) + s] = (byte) (needle && l == lines - 1 ? needle(s) : sample(l, sceneSample(s), lines, gain));
            }
            for (int s = 0; s < 512 && l >= lines && !beacon; s++) {
                out[o + 13 + s] = (byte) doppler(mode, power, l - lines, mode == 3 ? s : sceneSample(s), framesSent);
            }
        }
        return out;
    }

    /** The scene's sample that sample s of a frame shows at the probe's zoom. */
    public int sceneSample(int s) {
        return depths == null ? s : Math.round(s * depths[zoom] / SCENE_DEPTH);
    }

    public void streamLoop(Socket s) throws IOException {
        OutputStream out = s.getOutputStream();
        while (running && !s.isClosed()) {
            out.write(statusWord());
            if (live) {
                out.write(frame());
                framesSent++;
            }
            out.flush();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
