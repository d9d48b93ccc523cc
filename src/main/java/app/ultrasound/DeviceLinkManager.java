/*
 * Keeps one shared link to an ultrasound probe, chooses a probe profile, opens its imaging session
 * and forwards events to registered Android handlers. Two background threads feed it.
 * DeviceWatcher polls once a second for an attached USB device, or else for a name from a UDP
 * beacon or the current Wi-Fi SSID, and turns a new name into a Profile through createProfile and
 * filterProfile. UdpReceiver listens for beacon datagrams and passes them to parseFrame, which
 * stores the device id, name and patient info. setProfile closes the old session, opens the new
 * one and broadcasts the change through dispatch, which all notify methods also use.
 */
package app.ultrasound;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.renderscript.RenderScript;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.AppContextHolder;
import crash.CrashHandler;
import model.Frame;
import device.DeviceManager;

public class DeviceLinkManager {
    // singleton
    public static DeviceLinkManager instance = null;
    public Context context;

    // tasks
    public DeviceWatcher deviceWatcher = null;
    /**
     * Both threads are started and stopped through setRunning, and stop and notifyState also use
     * them; a null field means the thread is not running.
     */
    public UdpReceiver udpReceiver = null;

    public Profile profile = null;
    /**
     * Filled by parseFrame from a beacon frame and applied to the profile after each new session
     * opens; cleared together with the profile.
     */
    public Profile.PatientInfo profileParams = null;
    /**
     * Owned here: setProfile closes it before it replaces it, and reset closes it and sets it to
     * null.
     */
    public ImageMode session = null;

    /**
     * Written by the UDP thread and read by the watcher thread through resolveName; cleared when
     * no beacon has arrived for more than three seconds.
     */
    public String deviceName = "";
    public String deviceId = "";
    /**
     * Models allowed by createProfile; while null, createProfile and findProfileByUsb return null.
     */
    public String[] supportedModels = null;
    /**
     * Values compared with each profile's unit by filterProfile; null turns the filter off.
     */
    public String[] blockedIds = null;

    /**
     * Set when a USB device was seen, so the watcher runs one more profile lookup once the device
     * is gone.
     */
    public boolean pending = false;
    /**
     * Guarded by this object's monitor; changed only by addHandler, removeHandler and
     * clearHandlers, and by release.
     */
    public ArrayList<Handler> handlers;

    public static final int MSG_PROFILE_CHANGED = 8001;
    public static final int MSG_STATE = 8002;
    public static final int MSG_FLAG = 8003;
    public static final int MSG_VALUE = 8004;
    public static final int MSG_EXTRA = 8005;
    public static final int MSG_FRAME = 8006;
    public static final int MSG_LEVEL = 8007;
    public static final int MSG_NAME = 8008;

    /**
     * Returns null when no instance exists and context is null; once the instance exists, later
     * contexts are ignored.
     */
    public static synchronized DeviceLinkManager getInstance(Context context) {

        if (instance == null && context != null) {
            instance = new DeviceLinkManager(context);
            startServices(context);
        }
        return instance;
    }

    /**
     * The shared stores are set up at once on the calling thread. The rendering pipeline is set up
     * on a new thread after a 5 ms pause, so DeviceManager may not be initialised yet when this
     * returns.
     */
    public static void startServices(Context context) {
        PrefsStore.getInstance(context);
        ModuleRegistry.init(context);

        AppContextHolder.getInstance(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                RenderScript rs = RenderScript.create(context);
                CrashHandler.init(context);
                RenderProcessor processor = new RenderProcessor(rs);
                DeviceManager.getInstance().init(rs, processor);

            }
        }).start();
    }

    public DeviceLinkManager(Context context) {
        this.context = context;

        this.handlers = new ArrayList<>();
    }

    /**
     * The shared stores are reset with null, handlers are dropped and the singleton is cleared;
     * the watcher and UDP threads are not stopped here.
     */
    public void release() {
        PrefsStore.getInstance(null).clear();
        AppContextHolder.getInstance(null).release();
        ModuleRegistry.init(null);
        synchronized (this) {
            this.handlers.clear();
        }
        this.instance = null;
    }

    /**
     * Handlers are compared by identity, so adding one twice keeps a single entry and it gets each
     * message only once; null is ignored.
     */
    public synchronized void addHandler(Handler handler) {
        if (handler == null) {
            return;
        }

        for (int index = 0; index < this.handlers.size(); index++) {
            Handler subItem = this.handlers.get(index);

            if (subItem == handler) {
                return;
            }
        }

        this.handlers.add(handler);
    }

    /**
     * Removes only the first entry with the same identity; a handler that was never added is
     * ignored.
     */
    public synchronized void removeHandler(Handler handler) {
        if (handler == null) {
            return;
        }

        for (int index = 0; index < this.handlers.size(); index++) {
            Handler subItem = this.handlers.get(index);

            if (subItem == handler) {
                this.handlers.remove(index);
                return;
            }
        }
    }

    public synchronized void clearHandlers() {
        if (this.handlers != null) {
            this.handlers.clear();
        }
    }

    /**
     * A Message can be queued only once, so each handler gets its own copy obtained from itself,
     * with what, obj and arg1 copied over. Handlers are served in the order they were added; arg2
     * and any data bundle are not copied.
     */
    public final synchronized void dispatch(Message msg) {   //分发广播数据
        for (int index = 0; index < this.handlers.size(); index++) {
            Handler subItem = this.handlers.get(index);

            Message newMsg = subItem.obtainMessage();
            newMsg.what = msg.what;
            newMsg.obj = msg.obj;
            newMsg.arg1 = msg.arg1;
            subItem.sendMessage(newMsg);
        }
    }

    /**
     * Does nothing when the threads are already in the requested state. Stopping flags each thread
     * and drops the field at once, without waiting for the thread to end.
     */
    public synchronized void setRunning(boolean isRefreshing) {
        if (isRefreshing) {
            if (this.deviceWatcher == null) {
                this.deviceWatcher = new DeviceWatcher();
                this.deviceWatcher.start();
            }
            if (this.udpReceiver == null) {
                this.udpReceiver = new UdpReceiver();
                this.udpReceiver.start();
            }
        } else {
            if (this.deviceWatcher != null) {
                this.deviceWatcher.cancel();
                this.deviceWatcher = null;
            }
            if (this.udpReceiver != null) {
                this.udpReceiver.close();
                this.udpReceiver = null;
            }
        }
    }

    /**
     * Stops both threads and closes the session, but the session field keeps its value; setProfile
     * or reset replaces or clears it later.
     */
    public void stop() {
        setRunning(false);
        if (this.session != null) {
            this.session.close();
        }
        if (deviceWatcher != null) {
            deviceWatcher.cancel();
        }
        if (udpReceiver != null) {
            udpReceiver.close();
            udpReceiver = null;
        }
    }

    /**
     * Forgets the probe: the session is closed and the profile, the beacon's info, name and id are
     * cleared, so the watcher picks the probe again from the next pass on.
     */
    public void reset() {
        if (this.session != null) {
            this.session.close();
        }
        this.session = null;
        this.profile = null;
        this.profileParams = null;
        this.deviceName = "";
        this.deviceId = "";
        if (this.deviceWatcher != null) {
            // With lastName empty, the watcher's next pass no longer finds the name already
            // handled and creates the profile again.
            this.deviceWatcher.lastName = "";
        }
    }

    /** Pauses or resumes the open session (ImageMode.onPause, onResume). */
    public void setPaused(boolean paused) {
        if (this.session == null) {
            return;
        }
        if (paused) {
            this.session.onPause();
        } else {
            this.session.onResume();
        }
    }

    public void setScanning(boolean isScanning) {
        DeviceManager.getInstance().setScanning(isScanning);
    }

    /**
     * A null list is ignored, so the previous list stays in force.
     */
    public void setSupportedModels(String[] models) {   //设置可扫描的型号
        if (models != null) {
            this.supportedModels = models;
        }
    }

    public void setModelLists(String[] models, String[] blacklist) {
        if (models != null) {
            this.supportedModels = models;
        }
        // The blacklist is always replaced, so passing null turns the filter off.
        blockedIds = blacklist;
    }

    public boolean isReady() {
        return DeviceManager.getInstance().isReady();
    }

    public ImageMode getSession() {
        return this.session;
    }

    public Profile getProfile() {
        return this.profile;
    }

    /**
     * A non-null profile always counts as a change, even when it is the current one, so the
     * session is reopened. Null clears the profile only when no session exists or the session is
     * not ready. For example, with a profile set and session.isReady() true, setProfile(null)
     * returns false and nothing is broadcast. With no profile at all, null also returns false.
     */
    public boolean setProfile(Profile newProfile) {
        boolean changed = false;

        if (newProfile != null) {
            this.profile = newProfile;
            changed = true;
        }
        else if (this.profile != null) {
            boolean availability = false;

            if (this.session != null) {
                if (this.session.isReady()) {
                    availability = true;
                }
            }

            if (availability == false) {
                this.profile = null;
                this.profileParams = null;
                changed = true;
            }
        }

        if (changed) {
            // The old session is closed before the new one is opened. deviceLink is set before
            // open(), and patient info is applied after it. profileParams may be null here.
            if (this.session != null) {
                this.session.close();
            }

            if (this.profile != null) {
                this.session = this.profile.createImageMode();
                // Only the wireless profiles attach a link themselves; every other session gets
                // one to the host they name (probe.host, read by Connection.open, overrides it).
                if (this.session.connection == null) {
                    Connection link = new Connection(this.session);
                    link.setHost("203.0.113.1");
                    this.session.setConnection(link);
                }
                this.session.deviceLink = this;
                this.session.open();

                // profileParams may still be null here, when no beacon frame has been parsed yet.
                this.profile.setPatientInfo(this.profileParams);
            }
            else {
                this.session = null;
            }
        }

        // Handlers get MSG_PROFILE_CHANGED with the new profile, or null when it was cleared, only
        // when the result is true.
        if (changed) {
            Message message = new Message();
            message.what = DeviceLinkManager.MSG_PROFILE_CHANGED;
            message.obj = this.profile;
            this.dispatch(message);
        }

        return changed;
    }

    /**
     * True sends arg1 = 1. False leaves arg1 at 0 and also starts a UDP receiver when none is
     * running, so beacons are listened for again.
     */
    public void notifyState(boolean state) {
        synchronized (this) {
            Message message = new Message();
            if (state) {
                message.arg1 = 1;
            }
            else {
                if (this.udpReceiver == null) {
                    this.udpReceiver = new UdpReceiver();
                    this.udpReceiver.start();
                }
            }
            message.what = DeviceLinkManager.MSG_STATE;
            message.obj = this.profile;
            this.dispatch(message);
        }
    }

    /**
     * arg1 carries the flag as 1 or 0, since Message has no boolean field.
     */
    public void notifyFlag(boolean flag) {
        Message message = new Message();
        message.what = DeviceLinkManager.MSG_FLAG;
        message.arg1 = 0;
        if (flag) {
            message.arg1 = 1;
        }
        this.dispatch(message);
    }

    public void notifyValue(int value) {
        Message message = new Message();
        message.what = DeviceLinkManager.MSG_VALUE;
        message.arg1 = value;
        this.dispatch(message);
    }

    public void notifyName(String name) {
        Message message = new Message();
        message.what = DeviceLinkManager.MSG_NAME;
        message.obj = name;
        this.dispatch(message);
    }

    public void notifyLevel(int level) {
        Message message = new Message();
        message.what = DeviceLinkManager.MSG_LEVEL;
        message.arg1 = level;
        this.dispatch(message);
    }

    public void notifyPayload(Frame frame) {
        Message message = new Message();
        message.what = DeviceLinkManager.MSG_FRAME;
        message.obj = frame;
        this.dispatch(message);
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Returns null when no model list is set, and, while no USB profile class exists, for every
     * device.
     */
    public Profile findProfileByUsb(int venderId, int productId) {
        if (supportedModels == null) {
            return null;
        }

        Profile profile = null;

        String serialNumber = AppContextHolder.getSerialNumber();
        String tagString = AppContextHolder.getTag();

        String postFix = "BGCA001";
        // A tag longer than three characters gives the part after its first three characters;
        // otherwise the default value is kept.
        if (!tagString.isEmpty() && tagString.length() > 3) {
            postFix = tagString.substring(3);
        }

        // Every USB profile class these entries named (Ul1cUsbProbe, Us1cUsbProbe, Ux1cUsbProbe,
        // Uw1cUsbProbe and, for the shared product id 0xBCFF told apart by serial number, the
        // UL-3C ... UX-8L ones) is in no file, so their branches are left out (the README lists
        // the models) and no USB device maps to a profile yet.
        return profile;
    }

    /**
     * The outer loop walks supportedModels in their order, and the first entry that matches
     * decides the profile. A model matches only when the name starts with it followed by a space.
     * For example, "SX-1C 0042" fails the "SX-1 " test because the fifth character is 'C', so the
     * SX-1C branch is taken. Names that match no allowed model give null, and the result then goes
     * through filterProfile.
     */
    public Profile createProfile(String deviceModel) { //根据设备型号，生成对应的扫描头
        if (this.supportedModels == null) {
            return null;
        }

        Profile profile = null;
        for(int i = 0; i < this.supportedModels.length; i++) {
            if (this.supportedModels[i].equals("HD-1A") && deviceModel.startsWith("HD-1A ")) {
                profile = new WmpProfile(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-2") && deviceModel.startsWith("SL-2 ")) {
                profile = new LinearPreset(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SU-2") && deviceModel.startsWith("SU-2 ")) {
                profile = new ObstetricWupProfile(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-1") && deviceModel.startsWith("SX-1 ")) {
                profile = new ModePreset(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-1C") && deviceModel.startsWith("SX-1C ")) {
                profile = new SxOneProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-2C") && deviceModel.startsWith("SX-2C ")) {
                profile = new Sx2cMode(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-3C") && deviceModel.startsWith("SX-3C ")) {
                profile = new SxThreeProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-5C") && deviceModel.startsWith("SX-5C ")) {
                profile = new Sx5cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-1CT") && deviceModel.startsWith("SX-1CT ")) {
                profile = new Sx1CtProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-8CT") && deviceModel.startsWith("SX-8CT ")) {
                profile = new Sx8ctMode(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UX-1C") && deviceModel.startsWith("UX-1C ")) {
                profile = new ShootingModeScreen(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-2CT") && deviceModel.startsWith("SX-2CT ")) {
                profile = new DualProbeSx2(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-7L") && deviceModel.startsWith("SX-7L ")) {
                profile = new DualProbeSx7(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-5H") && deviceModel.startsWith("SX-5H ")) {
                profile = new SxDualProfile(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UX-8C") && deviceModel.startsWith("UX-8C ")) {
                profile = new UxCompositeProfile(deviceModel); break;
            }
            if (this.supportedModels[i].equals("ST-1C") && deviceModel.startsWith("ST-1C ")) {
                profile = new CardiacStProfile(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-1CTS") && deviceModel.startsWith("SX-1CTS ")) {
                profile = new RemoteProfile(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UX-2D") && deviceModel.startsWith("UX-2D ")) {
                profile = new UxTwoProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UX-8P") && deviceModel.startsWith("UX-8P ")) {
                profile = new DualProbeUx8(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UX-5C") && deviceModel.startsWith("UX-5C ")) {
                profile = new Ux5cProbe(deviceModel); break;
            }
        }
        return this.filterProfile(profile);
    }
    /**
     * The profile's unit is turned into text and compared with each blocked id; any match gives
     * null. For example, a unit of 7 is blocked by the entry "7".
     */
    public final Profile filterProfile(Profile profile) {  //过滤有效的识别头型号
        if (this.blockedIds == null) {
            return profile;
        }

        if (profile == null) {
            return profile;
        }

        for(int i = 0; i < this.blockedIds.length; i++) {
            String blockedId = this.blockedIds[i];

            String deviceId = "" + profile.unit;

            if (blockedId.equals(deviceId)) {
                return null;
            }
        }
        return profile;
    }

    /**
     * Each char is cast to a byte, which keeps only its low 8 bits. Strings longer than 32
     * characters are cut off, and shorter ones leave the rest of the buffer zero.
     */
    public static byte[] toBytes32(String str) {
        final int Frame_Length = 32;
        byte[] buffer = new byte[Frame_Length];
        char[] arr = str.toCharArray();
        for (int i = 0; i < arr.length && i < Frame_Length; i++) {
            buffer[i] = (byte) arr[i];
        }
        return buffer;
    }

    public class DeviceWatcher extends Thread {
        public volatile boolean running = true;
        /**
         * Name of the device whose profile was last applied; a name equal to it is skipped, so a
         * profile is built once for each new name.
         */
        public String lastName = "";

        public DeviceWatcher() {

        }

        public void cancel() {
            this.running = false;
        }

        /**
         * A name taken from a beacon wins over the Wi-Fi network name; it is empty without a
         * context.
         */
        public String resolveName() {
            if (context == null) {
                return "";
            }

            String name = getDeviceName();

            if (!name.isEmpty()) {
                return name;
            }
            return getWifiSsid();
        }

        public final String getWifiSsid() {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Android returns the SSID in double quotes, so they are stripped to match the model
            // names.
            return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        }

        @Override
        public void run() {
            while(this.running) {

                try {
                    sleep(1000);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                AppContextHolder.AttachedDevice device = AppContextHolder.getInstance(context).getAttachedDevice();

                if (device != null) {
                    if (!lastName.equals(device.name)) {
                        UsbDevice dev = device.usbDevice;
                        Profile profile = findProfileByUsb(dev.getVendorId(), dev.getProductId());
                        if (setProfile(profile)) {
                            lastName = device.name;
                        }
                        pending = true;
                    }
                    continue;
                }

                if (pending) {
                    // Zero ids are passed because the device is gone; whatever this returns goes
                    // to setProfile, which with null clears the profile unless its session is
                    // ready.
                    Profile profile = findProfileByUsb(0, 0);

                    if (setProfile(profile)) {
                        lastName = "";
                    }
                    pending = false;
                }

                String name = resolveName();

                if (name.isEmpty()) {
                    continue;
                }

                // Android reports "<unknown ssid>" when no network is joined.
                if (name.toLowerCase().startsWith("<unknown")) {
                    continue;
                }

                if (lastName.equals(name)) {
                    continue;
                }

                Profile profile = createProfile(name);

                if (setProfile(profile)) {
                    lastName = name;
                }
            }
        }
    }

    public class UdpReceiver extends Thread
    {
        public DatagramSocket socket;
        /**
         * Starts at creation time, so the three-second silence timeout also counts from when the
         * thread was built.
         */
        public Date lastReceived = new Date();
        public volatile boolean stopped = false;

        public UdpReceiver() {

        }

        /**
         * Closing the socket makes a blocked receive throw, and the loop then sees stopped and
         * ends.
         */
        public void close() {
            stopped = true;
            if (socket != null) {
                socket.close();
                socket.disconnect();
                socket = null;
            }
        }

        @Override
        public void run() {
            super.run();

            if (socket != null) {
                socket.close();
                socket = null;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                socket = new DatagramSocket(52012);
                socket.setSoTimeout(500);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            while (!stopped) {
                boolean success = false;

                byte[] buffer = new byte[1024];

                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                try {
                    DatagramSocket current = socket;
                    if (current != null) {
                        current.receive(packet);
                        success = true;
                    }
                } catch (IOException e) {
                    // receive timed out or the socket was closed
                }

                if (success) {
                    // Only the received length is copied, so parseFrame sees the real frame size
                    // and not the 1024-byte buffer.
                    byte[] data = Arrays.copyOf(buffer, packet.getLength());
                    onPacket(DeviceLinkManager.this, data);

                    lastReceived = new Date();
                }
                else {
                    long elapse = System.currentTimeMillis() - lastReceived.getTime();
                    // After more than 3000 ms without a packet the beacon name and id are cleared,
                    // so resolveName falls back to the SSID. This repeats on every pass that gets
                    // nothing.
                    if (elapse > 3000) {
                        deviceName = "";
                        setDeviceId(DeviceLinkManager.this, "");
                    }
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A close() that came before the bind above left the socket bound: release the port.
            if (socket != null) {
                socket.close();
            }
        }
    }

    public static void onPacket(DeviceLinkManager manager, byte[] buf) {
        manager.parseFrame(buf);
    }

    public static boolean isPending(DeviceLinkManager manager) {
        return manager.pending;
    }

    public static boolean setPending(DeviceLinkManager manager, boolean value) {
        manager.pending = value;
        return value;
    }

    /**
     * Frames must be at least 8 bytes and start with the header bytes; byte 7 chooses the layout.
     * Code 0 needs 96 bytes: single bytes at 8, 11 and 12, then 16-byte text fields at 16, 32 and
     * 48 and a 32-byte name at 64, all put into a new PatientInfo. Code 0x80 needs 56 bytes: a
     * 16-byte id at 16 and a 24-byte name at 32. Other codes set no fields.
     */
    public final void parseFrame(byte[] frameBytes) {
        // header 55 AA FF 00
        if (frameBytes == null || frameBytes.length < 8) {
            return;
        }
        if (frameBytes[0] != 0x55 || frameBytes[1] != (byte) 0xAA || frameBytes[2] != (byte) 0xFF || frameBytes[3] != 0x00) {
            return;
        }

        int sum = 0;

        // Sums every byte except the last as unsigned values. For example, the header alone gives
        // 0x55 + 0xAA + 0xFF + 0x00 = 0x1FE, whose low byte is 0xFE.
        for (int i = 0; i < frameBytes.length - 1; i++) {
            sum += frameBytes[i] & 0x00FF;
        }
        byte verifyingCode = (byte)sum;
        verifyingCode = (byte)(verifyingCode & 0x00FF);

        int code = frameBytes[7] & 0x00FF;

        if (code == 0) {
            if (frameBytes.length < 96) {
                return;
            }
            int distance = frameBytes[8] & 0x00FF;
            int pressure = frameBytes[11] & 0x00FF;
            int temperature = frameBytes[12] & 0x00FF;
            byte[] softwareVersionBuffer = new byte[16];
            System.arraycopy(frameBytes, 16, softwareVersionBuffer, 0, 16);
            String softwareVersion = bytesToString(softwareVersionBuffer);
            byte[] modelBuffer = new byte[16];
            System.arraycopy(frameBytes, 32, modelBuffer, 0, 16);
            String deviceModel = bytesToString(modelBuffer);
            byte[] idBuffer = new byte[16];
            System.arraycopy(frameBytes, 48, idBuffer, 0, 16);
            deviceId = bytesToString(idBuffer);
            byte[] nameBuffer = new byte[32];
            System.arraycopy(frameBytes, 64, nameBuffer, 0, 32);
            deviceName = bytesToString(nameBuffer);

            profileParams = new Profile.PatientInfo();
            profileParams.code = code;
            profileParams.distance = distance;
            profileParams.pressure = pressure;
            profileParams.temperature = temperature;
            profileParams.softwareVersion = softwareVersion;
            profileParams.deviceModel = deviceModel;
            profileParams.deviceName = deviceName;
            profileParams.deviceId = deviceId;
        }
        else if(code == 0x80) {
            if (frameBytes.length < 56) {
                return;
            }
            byte[] idBuffer = new byte[16];
            System.arraycopy(frameBytes, 16, idBuffer, 0, 16);
            deviceId = bytesToString(idBuffer);
            byte[] nameBuffer = new byte[24];
            System.arraycopy(frameBytes, 32, nameBuffer, 0, 24);
            deviceName = bytesToString(nameBuffer);
        }

        // When the low byte of that sum is zero, the receiver is closed and cleared, so no more
        // beacons are read until notifyState(false) or setRunning(true) starts one again.
        if (verifyingCode == 0) {
            if (udpReceiver != null) {
                udpReceiver.close();
                udpReceiver = null;
            }
        }
    }

    public static String setDeviceId(DeviceLinkManager manager, String id) {
        manager.deviceId = id;
        return id;
    }

    /**
     * Needs at least 44 bytes, or arraycopy throws; reads the 16 bytes from offset 28.
     */
    public final String readName(byte[] frameBytes) {
        byte[] deviceNameBuffer = new byte[16];
        System.arraycopy(frameBytes, 28, deviceNameBuffer, 0, 16);
        return bytesToString(deviceNameBuffer);
    }

    /**
     * Needs at least 28 bytes, or arraycopy throws; reads the 24 bytes from offset 4.
     */
    public final String readKey(byte[] frameBytes) {
        byte[] keyBuffer = new byte[24];
        System.arraycopy(frameBytes, 4, keyBuffer, 0, 24);
        return bytesToString(keyBuffer);
    }

    /**
     * Every zero byte is dropped, not only trailing padding. Because byte is signed, values from
     * 0x80 up become chars U+FF80 to U+FFFF, not Latin-1 characters.
     */
    public final String bytesToString(byte[] buf) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            byte c = buf[i];
            if (c != 0) {
                builder.append((char)c);
            }
        }
        return builder.toString();
    }

    /**
     * Frames need 64 bytes and the first two header bytes. The low byte of the unsigned sum of
     * bytes 0 to 62 must equal byte 63. For example, if bytes 0 to 62 sum to 0x2A3, byte 63 must
     * be 0xA3.
     */
    public final boolean isValidFrame(byte[] frameBytes) {
        if (frameBytes.length < 64) {
            return false;
        }

        if (frameBytes[0] != 0x55) {
            return false;
        }

        if (frameBytes[1] != (byte) 0xAA) {
            return false;
        }

        int sum = 0;

        for (int i = 0; i < 63; i++) {
            sum += frameBytes[i] & 0x00FF;
        }
        byte verifyingCode = (byte)sum;
        verifyingCode = (byte)(verifyingCode & 0x00FF);

        return verifyingCode == frameBytes[63];
    }

}
