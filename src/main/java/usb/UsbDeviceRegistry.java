package usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** The USB probes the app knows (vendor and product ids), and which of them is attached. */
public class UsbDeviceRegistry {
    public static UsbDeviceRegistry instance;

    public static class DeviceId {
        public int vendorId;
        public int productId;
    }

    public final Context context;
    public final List<DeviceId> devices = new ArrayList<>();
    public boolean logging = true;

    public UsbDeviceRegistry(Context context) {
        this.context = context;
    }

    /** The registry; a null context gives the existing one. */
    public static synchronized UsbDeviceRegistry getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new UsbDeviceRegistry(context.getApplicationContext());
        }
        return instance;
    }

    public void addDevice(DeviceId id) {
        devices.add(id);
        if (logging) {
            Log.i("UsbDeviceRegistry", "probe " + id.vendorId + ":" + id.productId);
        }
    }

    public void setLogging(boolean on) {
        logging = on;
    }

    /** An attached USB device of a known probe; null without one. */
    public UsbDevice findAttached() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (DeviceId id : devices) {
                if (device.getVendorId() == id.vendorId && device.getProductId() == id.productId) {
                    return device;
                }
            }
        }
        return null;
    }
}
