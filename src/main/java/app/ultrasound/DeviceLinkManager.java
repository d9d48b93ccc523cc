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

import imaging.CrashHandler;
import model.Frame;
import usb.AppContextHolder;
import device.DeviceManager;

public class DeviceLinkManager {
    // singleton
    public static DeviceLinkManager instance = null;
    public Context context;

    // tasks
    public DeviceWatcher deviceWatcher = null;
    public UdpReceiver udpReceiver = null;

    public ScanProfile profile = null;
    public ScanProfile.PatientInfo profileParams = null;
    public ImageMode session = null;

    public String deviceName = "";
    public String deviceId = "";
    public String[] supportedModels = null;
    public String[] blockedIds = null;

    public boolean pending = false;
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
     * Synchronized so that concurrent first calls create one instance and start services once. A
     * null context never creates an instance; it returns the existing one or null.
     */
    public static synchronized DeviceLinkManager getInstance(Context context) {

        if (instance == null && context != null) {
            instance = new DeviceLinkManager(context);
            startServices(context);
        }
        return instance;
    }

    /**
     * The RenderScript and DeviceManager setup runs on a new thread after a 5 ms sleep, so
     * getInstance returns before DeviceManager.init has run. Inside the thread, the order is
     * RenderScript context, then crash handler, then processor built on that context, then
     * DeviceManager.init with both.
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
                CrashHandler.install(context);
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
     * Clears the static instance. The next getInstance with a context then builds a new manager
     * and runs startServices again.
     */
    public void release() {
        PrefsStore.getInstance(null).clear();
        AppContextHolder.getInstance(null).release();
        ModuleRegistry.init(null);
        this.handlers.clear();
        this.instance = null;
    }

    /**
     * Handlers are compared by identity. Null and already-registered handlers are ignored, so each
     * handler gets one copy per dispatch.
     */
    public void addHandler(Handler handler) {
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
     * Removes only the first identity match. Null and unknown handlers are ignored.
     */
    public void removeHandler(Handler handler) {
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

    public void clearHandlers() {
        if (this.handlers != null) {
            this.handlers.clear();
        }
    }

    /**
     * Each handler gets its own Message from obtainMessage, because one Message cannot be queued
     * twice. Only what, obj and arg1 are copied, so arg2 and Bundle data are not delivered. obj is
     * shared by reference among all receivers. Sending happens on the caller's thread, which here
     * is often a worker thread.
     */
    public final void dispatch(Message msg) {   //分发广播数据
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
     * Idempotent. Passing true starts only the workers that are missing; passing false signals
     * both and drops their references. A cancelled DeviceWatcher may still complete one more pass
     * after its sleep.
     */
    public void setRunning(boolean isRefreshing) {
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
     * setRunning(false) already clears both worker fields. The session is closed, but the session
     * field still refers to it.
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

    public void setScanning(boolean isScanning) {
        DeviceManager.getInstance().setScanning(isScanning);
    }

    /**
     * A null list is ignored and the previous models stay in place.
     */
    public void setSupportedModels(String[] models) {   //设置可扫描的型号
        if (models != null) {
            this.supportedModels = models;
        }
    }

    /**
     * A null model list keeps the previous one. A null blacklist clears blockedIds, after which
     * filterProfile lets every profile through.
     */
    public void setModelLists(String[] models, String[] blacklist) {
        if (models != null) {
            this.supportedModels = models;
        }
        blockedIds = blacklist;
    }

    public boolean isReady() {
        return DeviceManager.getInstance().isReady();
    }

    public ImageMode getSession() {
        return this.session;
    }

    public ScanProfile getProfile() {
        return this.profile;
    }

    /**
     * A non-null profile always counts as a change, even if it is the same object, so the session
     * is closed and rebuilt. A null profile clears the current one only when there is no session
     * or the session is not ready. A ready session keeps its profile and the method returns false.
     * Null with no current profile also returns false.
     */
    public boolean setProfile(ScanProfile newProfile) {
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
            // The old session is closed before the new one is opened. linkManager is set before
            // open(), and patient info is applied after it. profileParams may be null here.
            if (this.session != null) {
                this.session.close();
            }

            if (this.profile != null) {
                this.session = this.profile.createImageMode();
                this.session.linkManager = this;
                this.session.open();

                this.profile.setPatientInfo(this.profileParams);
            }
            else {
                this.session = null;
            }
        }

        // Listeners receive MSG_PROFILE_CHANGED with the new profile as obj, which is null after a
        // clear.
        if (changed) {
            Message message = new Message();
            message.what = DeviceLinkManager.MSG_PROFILE_CHANGED;
            message.obj = this.profile;
            this.dispatch(message);
        }

        return changed;
    }

    /**
     * arg1 is 1 for true and 0 for false. A false state also starts a UDP receiver if none exists,
     * so network discovery resumes. The method is synchronized on this manager.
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
     * arg1 is always set, to 1 for true and 0 for false.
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
     * Returns null when no model list is set. Entries are tried in list order, and the first match
     * wins.
     */
    public ScanProfile findProfileByUsb(int venderId, int productId) {
        if (supportedModels == null) {
            return null;
        }

        ScanProfile profile = null;

        String serialNumber = AppContextHolder.getSerialNumber();
        String tagString = AppContextHolder.getTag();

        // The name suffix is the tag without its first three characters; for example, tag "XYZ007"
        // gives "007". A tag of three characters or fewer keeps "BGCA001".
        String postFix = "BGCA001";
        if (!tagString.isEmpty() && tagString.length() > 3) {
            postFix = tagString.substring(3);
        }

        for (int i = 0; i < this.supportedModels.length; i++) {
            if (this.supportedModels[i].equals("UL-1C")) {
                // All four of these models use vendor 0x4B4 and are told apart by product id
                // alone.
                if (venderId == 0x4B4 && productId == 0xBC01) {
                    profile = new Ul1cUsbProbe("UL-1C " + postFix); break;
                }
            }
            else if (this.supportedModels[i].equals("US-1C")) {
                if (venderId == 0x4B4 && productId == 0xBC0C) {
                    profile = new Us1cUsbProbe("US-1C " + postFix); break;
                }
            }
            else if (this.supportedModels[i].equals("UX-1C")) {
                if (venderId == 0x4B4 && productId == 0xBC1C) {
                    profile = new Ux1cUsbProbe("UX-1C " + postFix); break;
                }
            }
            else if (this.supportedModels[i].equals("UW-1C")) {
                if (venderId == 0x4B4 && productId == 0xBC08) {
                    profile = new Uw1cUsbProbe("UW-1C " + postFix); break;
                }
            }
            else if (venderId == 0x4B4 && productId == 0xBCFF) {
                // Without a serial number the shared product id cannot be mapped, so this entry is
                // skipped and the next one is tried.
                if (serialNumber.isEmpty()) {
                    continue;
                }

                if (this.supportedModels[i].equals("UL-3C") && serialNumber.startsWith("UL-3C")) {
                    profile = new Ul3cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("US-3C") && serialNumber.startsWith("US-3C")) {
                    profile = new Us3cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("US-2C") && serialNumber.startsWith("US-2C")) {
                    profile = new Us2cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("UX-8C") && serialNumber.startsWith("UX-8C")) {
                    profile = new Ux8cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("US-2T") && serialNumber.startsWith("US-2T")) {
                    profile = new Us2tUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("PL-1C") && serialNumber.startsWith("PL-1C")) {
                    profile = new Pl1cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("UL-1H") && serialNumber.startsWith("UL-1H")) {
                    profile = new Ul1hUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("EU-1C") && serialNumber.startsWith("EU-1C")) {
                    profile = new Eu1cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("UL-1E") && serialNumber.startsWith("UL-1E")) {
                    profile = new Ul1eUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("US-1E") && serialNumber.startsWith("US-1E")) {
                    profile = new Us1eUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("PA-2C") && serialNumber.startsWith("PA-2C")) {
                    profile = new Pa2cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("UX-2D") && serialNumber.startsWith("UX-2D")) {
                    profile = new Ux2dUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("UX-8P") && serialNumber.startsWith("UX-8P")) {
                    profile = new Ux8pUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("SS-6C") && serialNumber.startsWith("SS-6C")) {
                    profile = new Ss6cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("UX-2C") && serialNumber.startsWith("UX-2C")) {
                    profile = new Ux2cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("KW-1C") && serialNumber.startsWith("KW-1C")) {
                    profile = new Kw1cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("PA-3C") && serialNumber.startsWith("PA-3C")) {
                    profile = new Pa3cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("UX-5C") && serialNumber.startsWith("UX-5C")) {
                    profile = new Ux5cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("UX-8T") && serialNumber.startsWith("UX-8T")) {
                    profile = new Ux8tUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("US-1H") && serialNumber.startsWith("US-1H")) {
                    profile = new Us1hUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("PA-4C") && serialNumber.startsWith("PA-4C")) {
                    profile = new Pa4cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("MX6") && serialNumber.startsWith("MX6")) {
                    profile = new Mx6UsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("SW-2C") && serialNumber.startsWith("SW-2C")) {
                    profile = new Sw2cUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("UX-8A") && serialNumber.startsWith("UX-8A")) {
                    profile = new Ux8aUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("SS-5HS") && serialNumber.startsWith("SS-5HS")) {
                    profile = new Ss5hsUsbProbe(serialNumber + " " + postFix); break;
                }
                if (this.supportedModels[i].equals("UX-8L") && serialNumber.startsWith("UX-8L")) {
                    profile = new Ux8lUsbProbe(serialNumber + " " + postFix); break;
                }
            }
        }

        return profile;
    }

    /**
     * Each prefix includes a trailing space so that a shorter model name does not match a longer
     * one. For example, entry "SL-2" matches "SL-2 01" but not "SL-2S 01". The first matching
     * entry of supportedModels wins, and the result still goes through filterProfile. Returns null
     * when no model list is set.
     */
    public ScanProfile createProfile(String deviceModel) { //根据设备型号，生成对应的扫描头
        if (this.supportedModels == null) {
            return null;
        }

        ScanProfile profile = null;
        for(int i = 0; i < this.supportedModels.length; i++) {
            if (this.supportedModels[i].equals("SV-1") && deviceModel.startsWith("SV-1 ")) {
                profile = new Sv1Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SV-1S") && deviceModel.startsWith("SV-1S ")) {
                profile = new Sv1sProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SV-1A") && deviceModel.startsWith("SV-1A ")) {
                profile = new Sv1aProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SV-1SA") && deviceModel.startsWith("SV-1SA ")) {
                profile = new DefaultTransport(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SV-2") && deviceModel.startsWith("SV-2 ")) {
                profile = new Sv2Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("HD-1A") && deviceModel.startsWith("HD-1A ")) {
                profile = new WmpProfile(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-1") && deviceModel.startsWith("SS-1 ")) {
                profile = new Ss1Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-2") && deviceModel.startsWith("SS-2 ")) {
                profile = new Ss2Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-1A") && deviceModel.startsWith("SS-1A ")) {
                profile = new Ss1aProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-1S") && deviceModel.startsWith("SS-1S ")) {
                profile = new Ss1sProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-2S") && deviceModel.startsWith("SS-2S ")) {
                profile = new Ss2sProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-3S") && deviceModel.startsWith("SS-3S ")) {
                profile = new Ss3sProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-1") && deviceModel.startsWith("SL-1 ")) {
                profile = new Sl1Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-2") && deviceModel.startsWith("SL-2 ")) {
                profile = new LinearPreset(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-3") && deviceModel.startsWith("SL-3 ")) {
                profile = new Sl3Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-1S") && deviceModel.startsWith("SL-1S ")) {
                profile = new Sl1sProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-2S") && deviceModel.startsWith("SL-2S ")) {
                profile = new Sl2sProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-3S") && deviceModel.startsWith("SL-3S ")) {
                profile = new Sl3sProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-2C") && deviceModel.startsWith("SL-2C ")) {
                profile = new Sl2cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-3C") && deviceModel.startsWith("SS-3C ")) {
                profile = new Ss3cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-3V") && deviceModel.startsWith("SL-3V ")) {
                profile = new Sl3vProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SC-1S") && deviceModel.startsWith("SC-1S ")) {
                profile = new Sc1sProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("SC-2S") && deviceModel.startsWith("SC-2S ")) {
                profile = new Sc2sProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("SF-1") && deviceModel.startsWith("SF-1 ")) {
                profile = new Sf1Probe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("SF-1A") && deviceModel.startsWith("SF-1A ")) {
                profile = new Sf1aProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("SF-1B") && deviceModel.startsWith("SF-1B ")) {
                profile = new Sf1bProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("SU-1") && deviceModel.startsWith("SU-1 ")) {
                profile = new Su1Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SU-2") && deviceModel.startsWith("SU-2 ")) {
                profile = new ObstetricWupProfile(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-1") && deviceModel.startsWith("SX-1 ")) {
                profile = new ModePreset(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-2T") && deviceModel.startsWith("SL-2T ")) {
                profile = new Sl2tProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-3T") && deviceModel.startsWith("SL-3T ")) {
                profile = new Sl3tProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("KL-1") && deviceModel.startsWith("KL-1 ")) {
                profile = new Kl1Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("KL-2") && deviceModel.startsWith("KL-2 ")) {
                profile = new ExperimentalProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("KC-1") && deviceModel.startsWith("KC-1 ")) {
                profile = new Kc1Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-3T") && deviceModel.startsWith("SS-3T ")) {
                profile = new Ss3tProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-2H") && deviceModel.startsWith("SL-2H ")) {
                profile = new Sl2hProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-5C") && deviceModel.startsWith("SL-5C ")) {
                profile = new Sl5cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-1C") && deviceModel.startsWith("SX-1C ")) {
                profile = new SxOneProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-5C") && deviceModel.startsWith("SS-5C ")) {
                profile = new Ss5cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-5H") && deviceModel.startsWith("SS-5H ")) {
                profile = new Ss5hProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("KL-3C") && deviceModel.startsWith("KL-3C ")) {
                profile = new Kl3cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("KL-4C") && deviceModel.startsWith("KL-4C ")) {
                profile = new Kl4cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("KC-3C") && deviceModel.startsWith("KC-3C ")) {
                profile = new Kc3cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("KC-1C") && deviceModel.startsWith("KC-1C ")) {
                profile = new Kc1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("KC-2C") && deviceModel.startsWith("KC-2C ")) {
                profile = new Kc2cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-3C") && deviceModel.startsWith("SL-3C ")) {
                profile = new Sl3cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-3H") && deviceModel.startsWith("SS-3H ")) {
                profile = new Ss3hProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-2C") && deviceModel.startsWith("SX-2C ")) {
                profile = new Sx2cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-3C") && deviceModel.startsWith("SX-3C ")) {
                profile = new Sx3cProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("SX-4C") && deviceModel.startsWith("SX-4C ")) {
                profile = new Sx4cProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("SX-5C") && deviceModel.startsWith("SX-5C ")) {
                profile = new Sx5cProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("SX-1T") && deviceModel.startsWith("SX-1T ")) {
                profile = new Sx1tProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SC-2C") && deviceModel.startsWith("SC-2C ")) {
                profile = new Sc2cProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("SS-3HS") && deviceModel.startsWith("SS-3HS ")) {
                profile = new Ss3hsProbe(deviceModel); break;
            }

            // This prefix has no trailing space, so any name starting with "KC-3CS" matches,
            // including longer model names.
            if (this.supportedModels[i].equals("KC-3CS") && deviceModel.startsWith("KC-3CS")) {
                profile = new Kc3csProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-1CS") && deviceModel.startsWith("SX-1CS ")) {
                profile = new Sx1csProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-2CS") && deviceModel.startsWith("SX-2CS ")) {
                profile = new Sx2csProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-1CT") && deviceModel.startsWith("SX-1CT ")) {
                profile = new Sx1CtProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("KW-1C") && deviceModel.startsWith("KW-1C ")) {
                profile = new Kw1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("PA-1C") && deviceModel.startsWith("PA-1C ")) {
                profile = new Pa1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SA-1C") && deviceModel.startsWith("SA-1C ")) {
                profile = new Sa1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SW-1C") && deviceModel.startsWith("SW-1C ")) {
                profile = new Sw1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SW-2C") && deviceModel.startsWith("SW-2C ")) {
                profile = new Sw2cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-8CT") && deviceModel.startsWith("SX-8CT ")) {
                profile = new Sx8ctProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-5V") && deviceModel.startsWith("SL-5V ")) {
                profile = new Sl5vProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("DM-1L") && deviceModel.startsWith("DM-1L ")) {
                profile = new Sl5vProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("KX-1C") && deviceModel.startsWith("KX-1C ")) {
                profile = new Kx1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("KX-1CT") && deviceModel.startsWith("KX-1CT ")) {
                profile = new BaseProbeDevice(deviceModel); break;
            }
            if (this.supportedModels[i].equals("US-1C") && deviceModel.startsWith("US-1C ")) {
                profile = new Us1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("US-1H") && deviceModel.startsWith("US-1H ")) {
                profile = new Us1hProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UL-1C") && deviceModel.startsWith("UL-1C ")) {
                profile = new Ul1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UX-1C") && deviceModel.startsWith("UX-1C ")) {
                profile = new Ux1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-3SA") && deviceModel.startsWith("SS-3SA ")) {
                profile = new Ss3saProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SR-1C") && deviceModel.startsWith("SR-1C ")) {
                profile = new Sr1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SR-2C") && deviceModel.startsWith("SR-2C ")) {
                profile = new Sr2cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-4CS") && deviceModel.startsWith("SX-4CS ")) {
                profile = new Sx4csProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-2CT") && deviceModel.startsWith("SX-2CT ")) {
                profile = new DualProbeSx2(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-1B") && deviceModel.startsWith("SS-1B ")) {
                profile = new Ss1bProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-7C") && deviceModel.startsWith("SX-7C ")) {
                profile = new Sx7cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-7L") && deviceModel.startsWith("SX-7L ")) {
                profile = new Sx7lProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UL-3C") && deviceModel.startsWith("UL-3C ")) {
                profile = new Ul3cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("US-3C") && deviceModel.startsWith("US-3C ")) {
                profile = new Us3cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("US-2C") && deviceModel.startsWith("US-2C ")) {
                profile = new Us2cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-5HS") && deviceModel.startsWith("SS-5HS ")) {
                profile = new Ss5hsProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-5H") && deviceModel.startsWith("SL-5H ")) {
                profile = new Sl5hProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UX-2C") && deviceModel.startsWith("UX-2C ")) {
                profile = new Ux2cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-5H") && deviceModel.startsWith("SX-5H ")) {
                profile = new Sx5hProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UX-8C") && deviceModel.startsWith("UX-8C ")) {
                profile = new Ux8cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("US-2T") && deviceModel.startsWith("US-2T ")) {
                profile = new Us2tProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("EQ-1") && deviceModel.startsWith("EQ-1 ")) {
                profile = new Eq1Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SU-3") && deviceModel.startsWith("SU-3 ")) {
                profile = new Su3Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SU-4") && deviceModel.startsWith("SU-4 ")) {
                profile = new Transport(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SV-3") && deviceModel.startsWith("SV-3 ")) {
                profile = new Sv3Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("HD-2") && deviceModel.startsWith("HD-2 ")) {
                profile = new Hd2Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SV-1E") && deviceModel.startsWith("SV-1E ")) {
                profile = new Sv1eProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SU-3A") && deviceModel.startsWith("SU-3A ")) {
                profile = new Su3aProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("PL-1C") && deviceModel.startsWith("PL-1C ")) {
                profile = new Pl1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UL-1H") && deviceModel.startsWith("UL-1H ")) {
                profile = new Ul1hProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("EQ-2") && deviceModel.startsWith("EQ-2 ")) {
                profile = new PowerTable(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SF-2") && deviceModel.startsWith("SF-2 ")) {
                profile = new Sf2Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("EQ-3") && deviceModel.startsWith("EQ-3 ")) {
                profile = new Eq3Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("EU-1C") && deviceModel.startsWith("EU-1C ")) {
                profile = new Eu1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("US-3D") && deviceModel.startsWith("US-3D ")) {
                profile = new Us3dProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("US-1E") && deviceModel.startsWith("US-1E ")) {
                profile = new Us1eProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UL-1E") && deviceModel.startsWith("UL-1E ")) {
                profile = new Ul1eProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("PA-2C") && deviceModel.startsWith("PA-2C ")) {
                profile = new Pa2cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("ST-1C") && deviceModel.startsWith("ST-1C ")) {
                profile = new St1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("EX-1C") && deviceModel.startsWith("EX-1C ")) {
                profile = new Ex1cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-8CX") && deviceModel.startsWith("SX-8CX ")) {
                profile = new Sx8cxProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-1X") && deviceModel.startsWith("SX-1X ")) {
                profile = new Sx1xProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-1SA") && deviceModel.startsWith("SS-1SA ")) {
                profile = new Ss1saProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("AS200") && deviceModel.startsWith("AS200 ")) {
                profile = new ArrayFactory(deviceModel); break;
            }
            if (this.supportedModels[i].equals("AS300") && deviceModel.startsWith("AS300 ")) {
                profile = new As300Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("EX-32") && deviceModel.startsWith("EX-32 ")) {
                profile = new Ex32Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("MT-50") && deviceModel.startsWith("MT-50 ")) {
                profile = new Mt50Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-7T") && deviceModel.startsWith("SX-7T ")) {
                profile = new Sx7tProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-1CSS") && deviceModel.startsWith("SX-1CSS ")) {
                profile = new Sx1cssProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SL-5CS") && deviceModel.startsWith("SL-5CS ")) {
                profile = new Sl5csProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-5CS") && deviceModel.startsWith("SS-5CS ")) {
                profile = new Ss5csProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SX-1CTS") && deviceModel.startsWith("SX-1CTS ")) {
                profile = new Sx1ctsProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("AS600") && deviceModel.startsWith("AS600 ")) {
                profile = new As600Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UX-2D") && deviceModel.startsWith("UX-2D ")) {
                profile = new Ux2dProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("UX-8P") && deviceModel.startsWith("UX-8P ")) {
                profile = new DualProbeUx8(deviceModel); break;
            }
            if (this.supportedModels[i].equals("SS-6C") && deviceModel.startsWith("SS-6C ")) {
                profile = new Ss6cProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("DW-C1") && deviceModel.startsWith("DW-C1 ")) {
                profile = new ModuleConfig(deviceModel); break;
            }
            if (this.supportedModels[i].equals("DW-L1") && deviceModel.startsWith("DW-L1 ")) {
                profile = new Dwl1Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("DW-X1") && deviceModel.startsWith("DW-X1 ")) {
                profile = new Dwx1Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("DW-C2") && deviceModel.startsWith("DW-C2 ")) {
                profile = new Dwc2Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("DW-L2") && deviceModel.startsWith("DW-L2 ")) {
                profile = new ProbeTable(deviceModel); break;
            }
            if (this.supportedModels[i].equals("DW-P1") && deviceModel.startsWith("DW-P1 ")) {
                profile = new Dwp1Probe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("AL200") && deviceModel.startsWith("AL200 ")) {
                profile = new CompoundParamSource(deviceModel); break;
            }
            if (this.supportedModels[i].equals("BC-5B") && deviceModel.startsWith("BC-5B ")) {
                profile = new RadioSettings(deviceModel); break;
            }
            if (this.supportedModels[i].equals("BC-5C") && deviceModel.startsWith("BC-5C ")) {
                profile = new Bc5cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("BC-5H") && deviceModel.startsWith("BC-5H ")) {
                profile = new RadioSettingsCompound(deviceModel); break;
            }
            if (this.supportedModels[i].equals("BD-51H") && deviceModel.startsWith("BD-51H ")) {
                profile = new Bd51hProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("BL-1B") && deviceModel.startsWith("BL-1B ")) {
                profile = new Bl1bProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("BL-1C") && deviceModel.startsWith("BL-1C ")) {
                profile = new RadioStream(deviceModel); break;
            }
            if (this.supportedModels[i].equals("BL-1H") && deviceModel.startsWith("BL-1H ")) {
                profile = new DbConverter(deviceModel); break;
            }
            if (this.supportedModels[i].equals("BL-4C") && deviceModel.startsWith("BL-4C ")) {
                profile = new Bl4cProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("PA-3C") && deviceModel.startsWith("PA-3C ")) {
                profile = new Pa3cProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("UX-5C") && deviceModel.startsWith("UX-5C ")) {
                profile = new Ux5cProbe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("UX-8T") && deviceModel.startsWith("UX-8T ")) {
                profile = new Ux8tProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("US-1H") && deviceModel.startsWith("US-1H ")) {
                profile = new Us1hProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("PA-4C") && deviceModel.startsWith("PA-4C ")) {
                profile = new Pa4cProbe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("MX9") && deviceModel.startsWith("MX9 ")) {
                profile = new Mx9Probe(deviceModel); break;
            }
            if (this.supportedModels[i].equals("MX6") && deviceModel.startsWith("MX6 ")) {
                profile = new Mx6Probe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("S3") && deviceModel.startsWith("S3 ")) {
                profile = new S3Probe(deviceModel); break;
            }

            if (this.supportedModels[i].equals("UX-8A") && deviceModel.startsWith("UX-8A ")) {
                profile = new Ux8aProbe(deviceModel); break;
            }
        }
        return this.filterProfile(profile);
    }
    /**
     * blockedIds entries are compared with the string form of profile.unit; for example, unit 12
     * matches "12". A null blacklist or a null profile passes through unchanged.
     */
    public final ScanProfile filterProfile(ScanProfile profile) {  //过滤有效的识别头型号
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
     * Always returns 32 bytes. Characters past the 32nd are dropped and unused bytes stay zero.
     * Only the low 8 bits of each char are kept, so "AB" gives 0x41 0x42 followed by 30 zero
     * bytes. A null string throws NullPointerException.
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
        public boolean running = true;
        public String lastName = "";

        public DeviceWatcher() {

        }

        public void cancel() {
            this.running = false;
        }

        /**
         * deviceName, filled from UDP frames, takes precedence over the Wi-Fi SSID. An empty
         * result means neither is available.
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
            // Android reports the SSID in double quotes when it decodes as UTF-8. Stripping the
            // quotes lets it match model prefixes such as "SL-2 ".
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        }

        @Override
        public void run() {
            // Polls once per second, sleeping first, so the first check happens one second after
            // start. cancel() takes effect only at the next loop check.
            while(this.running) {

                try {
                    sleep(1000);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // An attached USB device takes priority. While one is present, the loop continues
                // before network names are looked at.
                AppContextHolder.AttachedDevice device = AppContextHolder.getInstance(context).getAttachedDevice();

                if (device != null) {
                    // lastName changes only when setProfile reports a change, so an unmatched or
                    // refused device is retried every second.
                    if (!lastName.equals(device.name)) {
                        UsbDevice dev = device.usbDevice;
                        ScanProfile profile = findProfileByUsb(dev.getVendorId(), dev.getProductId());
                        if (setProfile(profile)) {
                            lastName = device.name;
                        }
                        // pending records that a USB device was seen, so its removal is handled
                        // once below.
                        pending = true;
                    }
                    continue;
                }

                // findProfileByUsb(0, 0) never matches vendor 0x4B4, so it returns null.
                // setProfile(null) then clears the profile unless the open session reports ready.
                // pending is reset either way, so this runs once per removal, and the same pass
                // then goes on to the network name.
                if (pending) {
                    ScanProfile profile = findProfileByUsb(0, 0);

                    if (setProfile(profile)) {
                        lastName = "";
                    }
                    pending = false;
                }

                String name = resolveName();

                if (name.isEmpty()) {
                    continue;
                }

                if (name.startsWith("<UNKONW")) {
                    continue;
                }

                // A name equal to the last applied one is skipped, so a profile is built only when
                // the name changes.
                if (lastName.equals(name)) {
                    continue;
                }

                ScanProfile profile = createProfile(name);

                if (setProfile(profile)) {
                    lastName = name;
                }
            }
        }
    }

    public class UdpReceiver extends Thread
    {
        public DatagramSocket socket;
        public Date lastReceived = new Date();
        public boolean stopped = false;

        public UdpReceiver() {

        }

        /**
         * Closing the socket makes a receive blocked in run() throw. The loop treats that like a
         * timeout and then exits because stopped is set.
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

            // A socket left from an earlier run of this object is closed first. The 100 ms pause
            // comes before the port is bound again.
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
                // Binds UDP port 52012, and each receive waits at most 500 ms. If binding fails,
                // socket stays null and the loop only sleeps. The 3 s timeout still clears the
                // name and id in that case.
                socket = new DatagramSocket(52012);
                socket.setSoTimeout(500);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            while (!stopped) {
                boolean success = false;

                // A new 1024-byte buffer is used for each receive, so a longer datagram is cut to
                // 1024 bytes.
                byte[] buffer = new byte[1024];

                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                try {
                    if (socket!=null) {
                        socket.receive(packet);
                        success = true;
                    }
                } catch (IOException e) {
                    // receive timed out or the socket was closed
                }

                if (success) {
                    // Only packet.getLength() bytes are copied, so parseFrame's length checks see
                    // the real datagram size, not the buffer size.
                    byte[] data = Arrays.copyOf(buffer, packet.getLength());
                    onPacket(DeviceLinkManager.this, data);

                    lastReceived = new Date();
                }
                else {
                    // lastReceived starts at construction time. With no traffic, the name and id
                    // are cleared about 3 s after the receiver starts, and again on every later
                    // empty poll. An empty deviceName makes DeviceWatcher fall back to the Wi-Fi
                    // SSID.
                    long elapse = System.currentTimeMillis() - lastReceived.getTime();
                    if (elapse > 3000) {
                        deviceName = "";
                        setDeviceId(DeviceLinkManager.this, "");
                    }
                }

                // This pause also follows a successful receive. Combined with the 500 ms timeout,
                // each pass takes 0.5–1 s and at most about two datagrams are read per second. The
                // rest wait in the socket buffer.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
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

    public final void parseFrame(byte[] frameBytes) {
        // header 55 AA FF 00
        if (frameBytes == null || frameBytes.length < 8) {
            return;
        }
        // Values above 0x7F are cast to byte before comparing because Java bytes are signed. For
        // example, 0xAA is stored as -86.
        if (frameBytes[0] != 0x55 || frameBytes[1] != (byte) 0xAA || frameBytes[2] != (byte) 0xFF || frameBytes[3] != 0x00) {
            return;
        }

        // The checksum is the low byte of the sum of every byte except the last. The 0xFF mask
        // makes each byte count as 0..255, so negative Java bytes add as positive values. For the
        // header bytes alone, 0x55 + 0xAA + 0xFF + 0x00 = 0x1FE, which has low byte 0xFE. The
        // receiver passes at most 1024 bytes, so the int sum stays below 261,000.
        int sum = 0;

        for (int i = 0; i < frameBytes.length - 1; i++) {
            sum += frameBytes[i] & 0x00FF;
        }
        byte verifyingCode = (byte)sum;
        verifyingCode = (byte)(verifyingCode & 0x00FF);

        int code = frameBytes[7] & 0x00FF;

        // Code 0 layout: byte 8 is distance, byte 11 pressure, byte 12 temperature, bytes 16–31
        // software version, 32–47 model, 48–63 id and 64–95 name, each byte read as 0..255. The
        // name ends at index 95, which is why 96 bytes are required. A shorter frame is dropped
        // before any field changes.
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

            // Every accepted code-0 frame replaces PatientInfo with a fresh object. setProfile
            // applies it to the next profile it opens, and clearing the profile sets it back to
            // null.
            profileParams = new ScanProfile.PatientInfo();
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

        // When that low byte is zero, the UDP receiver is closed and the field is cleared. This
        // step runs after either payload branch and also for codes that have no branch. Frames
        // that fail a length check never reach it. notifyState(false) or setRunning(true) creates
        // a new receiver.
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
     * The name occupies bytes 28–43. The array needs at least 44 bytes, or System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    public final String readName(byte[] frameBytes) {
        byte[] deviceNameBuffer = new byte[16];
        System.arraycopy(frameBytes, 28, deviceNameBuffer, 0, 16);
        return bytesToString(deviceNameBuffer);
    }

    /**
     * The key occupies bytes 4–27. The array needs at least 28 bytes, or System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    public final String readKey(byte[] frameBytes) {
        byte[] keyBuffer = new byte[24];
        System.arraycopy(frameBytes, 4, keyBuffer, 0, 24);
        return bytesToString(keyBuffer);
    }

    /**
     * Every zero byte is dropped, not just trailing padding, so 'A', 0, 'B' yields "AB". Each byte
     * becomes a char by sign extension, so bytes 0x80–0xFF become U+FF80–U+FFFF.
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

    public final boolean isValidFrame(byte[] frameBytes) {
        // Fewer than 64 bytes returns false before index 63 is read. Only the first two header
        // bytes are checked here, whereas parseFrame checks four.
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

        for (int i = 0; i < frameBytes.length - 1; i++) {
            sum += frameBytes[i] & 0x00FF;
        }
        byte verifyingCode = (byte)sum;
        verifyingCode = (byte)(verifyingCode & 0x00FF);

        return verifyingCode == frameBytes[63];
    }

}
