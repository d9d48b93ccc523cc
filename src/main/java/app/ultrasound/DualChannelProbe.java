package app.ultrasound;

/**
 * 双通道探头
 * 内部自动管理两个子探头
 * 命名规则：在名称的第一个空格前插入 'A' / 'B'
 */
public class DualChannelProbe extends SwitchableProbe {

    public DualChannelProbe() {
    }

    @Override
    public boolean isMultiProbe() {
        return true;
    }

    @Override
    public boolean supportsSelection() {
        return true;
    }

    @Override
    public boolean isAdvanced() {
        return true;
    }

    /**
     * Wraps the active sub-probe's image mode, sharing its buffers and tables but reporting this
     * probe as the profile. Because isAdvanced always returns true, a connection is always
     * attached.
     */
    @Override
    public ImageMode createImageMode() {
        PaScanMode m1 = new PaScanMode();

        if(this.isAdvanced()){

            Connection connection = new Connection(m1);
            ProtocolHandler protocol = new ProtocolHandler();

            connection.setHost("203.0.113.1");
            connection.setHandler(protocol);
            m1.setConnection(connection);
        }

        // activeProbe must already be set by selectProbe, which both constructors with a name do.
        ImageMode s = this.activeProbe.createImageMode();

        m1.frameBuffer = s.frameBuffer;
        m1.imageProcessor = s.imageProcessor;
        m1.frameProcessor = s.frameProcessor;
        m1.displaySettings = s.displaySettings;

        m1.setSampleDepth(s.getSampleDepth());
        m1.profile = this;
        m1.setDepth(this.activeProbe.gainCurve.curveSize / 2);
        return m1;
    }

    /**
     * 构造函数
     * 初始化子探头
     */
    public DualChannelProbe(String name) {
        super(name);

        this.buildDisplayName("mx9");

        // The space is found in presetName but the cut is made in name, so both need the space at
        // the same place. With no space, indexOf gives -1 and substring throws. For example, "X 1"
        // gives "XA 1" and "XB 1".
        int p1 = this.presetName.indexOf(" ");
        String a = name.substring(0, p1) + "A" + name.substring(p1);
        String b = name.substring(0, p1) + "B" + name.substring(p1);

        this.probeA = new IndexedProfile(a);
        this.probeB = new IndexedProfile(b);

        // Starts on side A.
        this.selectProbe(0);
    }
}
