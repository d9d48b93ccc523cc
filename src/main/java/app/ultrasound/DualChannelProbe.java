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
    public boolean isWireless() {
        return true;
    }

    /**
     * Wraps the active sub-probe's image mode, sharing its buffers and tables but reporting this
     * probe as the profile. Because isWireless always returns true, a connection is always
     * attached.
     */
    @Override
    public ImageMode createImageMode() {
        PaScanMode m1 = new PaScanMode();

        if(this.isWireless()){

            Connection connection = new Connection(m1);
            ProtocolHandler protocol = new ProtocolHandler();

            connection.setIp("203.0.113.1");
            connection.setProtocol(protocol);
            m1.setConnection(connection);
        }

        // activeProbe must already be set by selectProbe, which both constructors with a name do.
        BaseScanMode s = (BaseScanMode) this.activeProbe.createImageMode();

        m1.frameBuffer = s.frameBuffer;
        m1.acousticParams = s.acousticParams;
        m1.brightnessTable = s.brightnessTable;
        m1.timeGainTable = s.timeGainTable;

        m1.setSampleDepth(s.getSampleDepth());
        m1.profile = this;
        m1.setCenterLine(this.activeProbe.gainCurve.lineCount / 2);
        return m1;
    }

    /**
     * 构造函数
     * 初始化子探头
     */
    public DualChannelProbe(String name) {
        super(name);

        this.buildDisplayName("mx9");

        // The space is found in modelName but the cut is made in name, so both need the space at
        // the same place. With no space, indexOf gives -1 and substring throws. For example, "X 1"
        // gives "XA 1" and "XB 1".
        int p1 = this.modelName.indexOf(" ");
        String a = name.substring(0, p1) + "A" + name.substring(p1);
        String b = name.substring(0, p1) + "B" + name.substring(p1);

        this.probeA = new DualProbeSideA(a);
        this.probeB = new DualProbeSideB(b);

        // Starts on side A.
        this.selectProbe(0);
    }
}
