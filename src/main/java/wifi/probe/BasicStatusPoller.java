package wifi.probe;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.List;

import app.AppContextHolder;

/**
 * The USB poller of PrinterManager: a probe plugged in by cable announces its name as the USB
 * product name ("MODEL V-serial"); a whitelisted model gives its link, which DeviceFactory turns
 * into the model's USB-keyed device class.
 */
public class BasicStatusPoller implements ResultSink {

    @Override
    public LinkType configure(List<String> whitelist, LinkType current, boolean started, boolean ready) {
        Context context = AppContextHolder.context(null);
        UsbManager usb = context == null ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usb == null) {
            return LinkType.NONE;
        }
        for (UsbDevice device : usb.getDeviceList().values()) {
            String name = device.getProductName();
            int sp = name == null ? -1 : name.indexOf(' ');
            if (sp > 0 && whitelist.contains(name.substring(0, sp))) {
                return LinkType.of(name, LinkType.LinkProtocol.USB.toString(), LinkType.WifiMode.WIFI_AP.toString(), name.substring(0, sp));
            }
        }
        return LinkType.NONE;
    }

    @Override
    public void onReady() {
    }
}
