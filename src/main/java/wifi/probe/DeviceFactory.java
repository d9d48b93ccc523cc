/*
 * Picks a concrete probe device for a link by matching a model prefix at the start of the link's
 * name. There are two independent tables: createDevice holds the standard set, and
 * createVariantDevice holds an alternate set. The alternate set reuses several of the same
 * prefixes with different classes and adds a few prefixes of its own. Both pass the full name to
 * the chosen constructor and fall back to the shared ProbeBase.DEFAULT. Both copy a non-empty link
 * suffix onto the new device afterwards. getInstance hands out one lazily created factory that
 * callers share.
 */
package wifi.probe;

/**
 * 设备工厂类，用于创建不同类型的探测设备实例
 */
public class DeviceFactory {
    // 设备工厂的单例实例
    public static DeviceFactory instance;

    /**
     * 获取DeviceFactory的单例实例
     *
     * @return DeviceFactory的实例
     */
    public static DeviceFactory getInstance() {
        // The first call creates the factory. Later calls return that same object for as long as
        // nothing assigns the public field directly.
        if (instance == null) {
            instance = new DeviceFactory();
        }
        return instance;
    }

    /**
     * 根据设备链接类型创建相应的探测设备实例
     *
     * @param link 设备链接类型
     * @return 相应的探测设备实例
     */
    public ProbeBase createDevice(LinkType link) {
        // When no prefix matches, the shared ProbeBase.DEFAULT is returned, so the result is never
        // null. The suffix is not written onto that shared object.
        ProbeBase device = ProbeBase.DEFAULT;

        // Every prefix ends in a space, so a model code matches only as a whole word. For example,
        // "SS-6CT 01" fails the "SS-6C " test because its sixth character is 'T', not a space, and
        // it goes on to the SS-6CT branch. Tests run top to bottom and the first match wins. A
        // null name throws NullPointerException at this first startsWith call.
        if (link.getName().startsWith("AS200 ")) {
            // The constructor receives the whole name, prefix included, not just the part after
            // the model code.
            device = new AspDevice(link.getName());
        } else if (link.getName().startsWith("EX-32 ")) {
            device = new ExperimentalProbe(link.getName());
        } else if (link.getName().startsWith("SX-1CTS ")) {
            device = new WifiProbe2(link.getName());
        } else if (link.getName().startsWith("SL-6C ")) {
            device = new WifiProbe4(link.getName());
        } else if (link.getName().startsWith("SS-6C ")) {
            device = new WapDevice(link.getName());
        } else if (link.getName().startsWith("SL-7C ")) {
            device = new Sl7cPrinter(link.getName());
        } else if (link.getName().startsWith("SX-6C ")) {
            device = new WifiProbeProfile(link.getName());
        } else if (link.getName().startsWith("SH-1C ")) {
            device = new WhpWifiDevice(link.getName());
        } else if (link.getName().startsWith("SS-6H ")) {
            device = new WifiProbeDevice3(link.getName());
        } else if (link.getName().startsWith("SH-2C ")) {
            device = new ShDevice(link.getName());
        } else if (link.getName().startsWith("WB-2 ")) {
            device = new WbWifiDevice(link.getName());
        } else if (link.getName().startsWith("SS-6CT ")) {
            device = new SsDevice(link.getName());
        } else if (link.getName().startsWith("SL-6P ")) {
            device = new WifiProbe(link.getName());
        } else if (link.getName().startsWith("SL-5P ")) {
            // "SL-5P " and the later "SL-5HS " cannot both match one name because of the trailing
            // space, so moving either branch does not change the result.
            device = new WlpProbe2(link.getName());
        } else if (link.getName().startsWith("SL-6H ")) {
            device = new WlpDevice(link.getName());
        } else if (link.getName().startsWith("SL-7H ")) {
            device = new Sl7hDevice(link.getName());
        } else if (link.getName().startsWith("DW-C1S ")) {
            device = new DwpDevice(link.getName());
        } else if (link.getName().startsWith("DW-L1S ")) {
            device = new DwL1sDevice(link.getName());
        } else if (link.getName().startsWith("DW-L2S ")) {
            device = new DwL2sDevice(link.getName());
        } else if (link.getName().startsWith("SL-5HS ")) {
            device = new SlSteerDevice(link.getName());
        } else if (link.getName().startsWith("E8200 ")) {
            device = new WifiProbeDevice9(link.getName());
        } else if (link.getName().startsWith("E8500 ")) {
            device = new WifiProbe3(link.getName());
        } else if (link.getName().startsWith("XR-1C ")) {
            device = new ProbeDevice3(link.getName());
        } else if (link.getName().startsWith("XR-2C ")) {
            device = new WifiDevice(link.getName());
        } else if (link.getName().startsWith("SH-2P ")) {
            device = new WifiProbeDevice7(link.getName());
        } else if (link.getName().startsWith("UL-1H ")) {
            // "UL-1H " never matches a "UL-1HS ..." name, because the sixth character there is
            // 'S', not a space. That name reaches the next branch.
            device = new UlProbeDevice(link.getName());
        } else if (link.getName().startsWith("UL-1HS ")) {
            device = new UlcProbe(link.getName());
        } else if (link.getName().startsWith("SC-1C ")) {
            device = new WcpDevice(link.getName());
        } else if (link.getName().startsWith("UX-8H ")) {
            device = new WifiProbeSource(link.getName());
        } else if (link.getName().startsWith("XR-8C ")) {
            device = new WifiModuleProfile(link.getName());
        } else if (link.getName().startsWith("SH-3C ")) {
            device = new WhpDevice6(link.getName());
        } else if (link.getName().startsWith("SH-4C ")) {
            device = new ShC4Device(link.getName());
        } else if (link.getName().startsWith("SL-3H ")) {
            device = new LabelPrinterDriver(link.getName());
        } else if (link.getName().startsWith("UX-8HS ")) {
            // "UX-8HS " is tested after "UX-8H ", but the trailing space keeps the two apart, so
            // their order has no effect.
            device = new WifiProbeSource2(link.getName());
        } else if (link.getName().startsWith("UX-8L ")) {
            device = new WifiProbeLink(link.getName());
        } else if (link.getName().startsWith("UX-2H ")) {
            device = new UxWifiDevice(link.getName());
        } else if (link.getName().startsWith("UX-2L ")) {
            device = new UxlDevice(link.getName());
        } else if (link.getName().startsWith("SH-2S ")) {
            device = new WhpDevice4(link.getName());
        } else if (link.getName().startsWith("UX-2CS ")) {
            device = new WifiProbeDevice(link.getName());
        } else if (link.getName().startsWith("SX-1CH ")) {
            device = new WifiProbeDevice6(link.getName());
        } else if (link.getName().startsWith("SX-2CH ")) {
            device = new WxpDevice(link.getName());
        } else if (link.getName().startsWith("SH-2R ")) {
            device = new WhpDevice3(link.getName());
        } else if (link.getName().startsWith("RC-90 ")) {
            device = new Rc90Device(link.getName());
        } else if (link.getName().startsWith("SH-2CS ")) {
            device = new ProbeDevice2(link.getName());
        } else if (link.getName().startsWith("US-2A ")) {
            device = new UsbProbe2(link.getName());
        }

        // The suffix is copied only after the constructor has run, so it replaces whatever suffix
        // the new device already had. A null or empty link suffix leaves device.suffix as the
        // constructor set it.
        if (device != ProbeBase.DEFAULT && link.getSuffix() != null && link.getSuffix().length() > 0) {
            device.suffix = link.getSuffix();
        }
        // The caller can compare the result with ProbeBase.DEFAULT by identity to detect an
        // unrecognised model.
        return device;
    }

    /**
     * 根据设备链接类型创建相应的可变探测设备实例
     *
     * @param link 设备链接类型
     * @return 相应的可变探测设备实例
     */
    public ProbeBase createVariantDevice(LinkType link) {
        // Alternate table. SL-7C, SS-6H, SH-1C, SH-2C and other prefixes shared with createDevice
        // map here to different classes. US-1C and the two 64CH160 prefixes appear only in this
        // table. A prefix known only to createDevice, such as "AS200 ", gets DEFAULT here.
        ProbeBase device = ProbeBase.DEFAULT;
        // Matching follows the same rules as in createDevice: whole, space-terminated prefixes
        // tested in order, with the first match winning.
        if (link.getName().startsWith("SL-7C ")) {
            device = new Sl7cDevice(link.getName());
        } else if (link.getName().startsWith("SS-6H ")) {
            device = new WifiProfile(link.getName());
        } else if (link.getName().startsWith("SH-1C ")) {
            device = new WhpDevice2(link.getName());
        } else if (link.getName().startsWith("SH-2C ")) {
            device = new WifiProbeDevice5(link.getName());
        } else if (link.getName().startsWith("SL-6H ")) {
            device = new ProbeDevice(link.getName());
        } else if (link.getName().startsWith("SL-7H ")) {
            device = new WhpDevice(link.getName());
        } else if (link.getName().startsWith("US-1C ")) {
            device = new UscProbe(link.getName());
        } else if (link.getName().startsWith("SL-6C ")) {
            device = new WlpProbe(link.getName());
        } else if (link.getName().startsWith("64CH160V3F800 ")) {
            // These long codes still need a trailing space, so a bare "64CH160V3F800" name with
            // nothing after it falls through to DEFAULT.
            device = new WifiProbeSession(link.getName());
        } else if (link.getName().startsWith("64CH160V3F001 ")) {
            device = new WifiProbeDevice4(link.getName());
        } else if (link.getName().startsWith("DW-C1S ")) {
            device = new DwC1sDevice(link.getName());
        } else if (link.getName().startsWith("DW-L1S ")) {
            device = new DwDevice(link.getName());
        } else if (link.getName().startsWith("UL-1HS ")) {
            device = new UsbProbe3(link.getName());
        } else if (link.getName().startsWith("UX-8H ")) {
            device = new ProbeSession3(link.getName());
        } else if (link.getName().startsWith("UX-8HS ")) {
            device = new ProbeProfile(link.getName());
        } else if (link.getName().startsWith("SH-2S ")) {
            device = new WhpDevice5(link.getName());
        } else if (link.getName().startsWith("SH-3C ")) {
            device = new Sh3cDevice(link.getName());
        } else if (link.getName().startsWith("UX-2CS ")) {
            device = new WifiProbeDevice2(link.getName());
        } else if (link.getName().startsWith("SH-2CS ")) {
            device = new Sh2csDevice(link.getName());
        } else if (link.getName().startsWith("UX-8L ")) {
            device = new ModemProfile(link.getName());
        } else if (link.getName().startsWith("SL-5HS ")) {
            device = new WlpProbeDevice(link.getName());
        } else if (link.getName().startsWith("US-2A ")) {
            device = new Us2aPrinter(link.getName());
        }
        // This is the same suffix rule as in createDevice. A non-empty suffix replaces the
        // constructor's value on new devices only.
        if (device != ProbeBase.DEFAULT && link.getSuffix() != null && link.getSuffix().length() > 0) {
            device.suffix = link.getSuffix();
        }
        return device;
    }
}
