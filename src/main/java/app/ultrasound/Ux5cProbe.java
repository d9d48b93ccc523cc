/*
 * Profile with two switchable sub-probes, A and B, whose names come from the model name with 'A'
 * or 'B' inserted before its first space; selectProbe picks the active one. createImageMode wraps
 * the active sub-probe's mode in a PaScanMode that shares its buffers and helpers but reports this
 * probe as the profile.
 */
package app.ultrasound;

public class Ux5cProbe extends SwitchableProbe {

    public Ux5cProbe() {
    }

    /**
     * Copies the switch index and both sides' sub-indexes, then reselects so the copy's active
     * probe matches. The model name must start with "UX-5C " or the copy has no sub-probes.
     */
    @Override
    public BaseCamera copy() {
        Ux5cProbe p = new Ux5cProbe(this.presetName);
        p.switchIndex = this.switchIndex;
        final IndexedProfile pA = (IndexedProfile) this.probeA;
        final IndexedProfile pNewA = (IndexedProfile) p.probeA;
        pNewA.setIndex(pA.profileIndex);
        ((IndexedProfile) p.probeB).setIndex(((IndexedProfile) this.probeB).profileIndex);
        p.selectProbe(this.switchIndex);
        return p;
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
    public ImageMode createImageMode() {
        PaScanMode m1 = new PaScanMode();
        ImageMode s = this.activeProbe.createImageMode();
        m1.frameBuffer = s.frameBuffer;
        m1.imageProcessor = s.imageProcessor;
        m1.frameProcessor = s.frameProcessor;
        m1.displaySettings = s.displaySettings;

        m1.setSampleDepth(s.getSampleDepth());
        m1.profile = this;
        // Depth is half the active sub-probe's curve size, for example 64 for a size of 128.
        m1.setDepth(this.activeProbe.gainCurve.curveSize / 2);
        return m1;
    }

    /**
     * 构造函数
     * 初始化子探头
     */
    public Ux5cProbe(String name) {
        super(name);

        // Any other name returns before the sub-probes are created or selected.
        if (!name.startsWith("UX-5C ")) return;

        this.buildDisplayName("UXC");

        // The space is looked up in presetName but the cut is made in name, so both need it at the
        // same index.
        int p1 = this.presetName.indexOf(" ");
        String a = name.substring(0, p1) + "A" + name.substring(p1);
        String b = name.substring(0, p1) + "B" + name.substring(p1);

        this.probeA = new IndexedProfile(a);
        this.probeB = new IndexedProfile(b);

        this.selectProbe(0);
    }
}
