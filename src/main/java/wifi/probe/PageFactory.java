/*
 * Turns the parameter blocks inherited from ProfileBuilder (core, shortSettings, longSettings,
 * extraSettings and the mode flags) into a SettingGroup of ScanNodes for a probe preset.
 * createPage calls selectPlan, which picks one of four builders from the simpleMode, extendedMode
 * and fullMode flags. The simple plan holds only buildPages nodes, the basic plan adds
 * buildHarmonicPages nodes, and the full plan adds colour, pulse and spectrum parameters plus
 * per-mode substates. Substates live in SessionStore recorders attached as children of nodes, each
 * keyed by a mode, harmonic, focus or zoom kind string. All blocks must be filled before
 * createPage, and each call builds new nodes.
 */
package wifi.probe;

public class PageFactory extends ProfileBuilder {

    /**
     * Starts from the basic and harmonic nodes but holds back the one labelled HARMONIC, which
     * appears only inside the MODE_B substate. A mode option carries a recorder mapping MODE_B,
     * MODE_BC, MODE_BP and MODE_BD to their groups, and no entry is stored for MODE_BM. The zoom
     * node, the quadrangle node and the spectrum page then get further recorders for focus and
     * harmonic variants.
     */
    @Override
    public SettingGroup buildFullPlan() {
        SettingGroup plan = new SettingGroup();

        ScanNode[] basicNodes = buildPages();
        for (ScanNode node : basicNodes) {
            plan.add(node);
        }

        ScanNode[] harmonicNodes = buildHarmonicPages();
        SettingTypes.HarmonicSetting harmonicNode = null;
        for (ScanNode node : harmonicNodes) {
            // node.label must be non-null because equals is called on it. If no node carries the
            // HARMONIC label, harmonicNode stays null and goes into the MODE_B group as such.
            if (!node.label.equals(ConfigNode.ImageFeature.HARMONIC.toString())) {
                plan.add(node);
            } else {
                harmonicNode = (SettingTypes.HarmonicSetting) node;
            }
        }
        ScanNode modeNode = new Settings2.ModeOption(new String[]{
                ConfigNode.ImagingMode.MODE_B.toString(), ConfigNode.ImagingMode.MODE_BM.toString(), ConfigNode.ImagingMode.MODE_BC.toString(), ConfigNode.ImagingMode.MODE_BP.toString(), ConfigNode.ImagingMode.MODE_BD.toString()
        }, true, false, ConfigNode.ImagingMode.MODE_B.toString());
        plan.add(modeNode);

        SessionStore modeAStore = new PageRecorderA();
        modeNode.addChild(modeAStore);

        SettingGroup basicState = null;
        // With omitBase, buildPages has left out the shared frame node, so each mode group gets
        // its own base option sized from extraSettings (a here, b for BC and BP, d for BD).
        // extraSettings must then be non-null.
        if (omitBase) {
            ScanNode baseClone = new Settings2.BaseOption(
                    extraSettings.a,
                    core.height,
                    core.sampleRate,
                    core.angle);
            basicState = SettingGroup.of(baseClone, harmonicNode);
        } else {
            basicState = SettingGroup.of(harmonicNode);
        }
        modeAStore.putStream(basicState, ModeKind.MODE_B.toString());

        ScanNode colorGainNode = new PulseParams.ColorF0Param(longSettings.ratio);
        plan.add(colorGainNode);

        // The wall filter spans index 0 to tapCount - 1, so a tapCount of 16 gives 0..15.
        ScanNode colorWallNode = new PulseParams.WallFilterParam(0, longSettings.tapCount - 1, true, false, 0);
        plan.add(colorWallNode);

        ScanNode colorParamNode = new PulseParams.ColorPrfParam(longSettings.frequencies, 0, longSettings.sampleCount - 1, true, false, 0);
        plan.add(colorParamNode);

        ScanNode colorFilterNode = new PulseParams.ColorGainParam(0, 100, true, false, 40);
        plan.add(colorFilterNode);

        // Copies the first order offsets, so offsets needs at least order entries; with order 5
        // the steer values are 0, 7, 12, -7 and -12.
        float[] steerParamValues = new float[longSettings.order];
        for (int i = 0; i < longSettings.order; i++) {
            steerParamValues[i] = longSettings.offsets[i];
        }
        // With width 128, height 512 and spacing 10, this node receives 502 as height - 10 and 127
        // as width - 1. It also receives a final box of 48..80 by 232..280, from centre offsets of
        // 16 and 24.
        ScanNode pulseParamNode = new PulseParams.QuadrangleParam(steerParamValues, 0, longSettings.order - 1, longSettings.spacing, core.height - 10, 0, core.width - 1, longSettings.minSpacing, longSettings.midHeight, longSettings.maxSpacing, longSettings.maxLimit, true, false, 0, core.width / 2 - 16, core.width / 2 + 16, core.height / 2 - 24, core.height / 2 + 24);
        plan.add(pulseParamNode);

        SessionStore modeCStore = new PageRecorderB();
        // The ZOOM node must already be in plan.settings from the nodes added above; if it is
        // missing, zoomCtrlNodes is null and its addChild throws NullPointerException.
        ScanNode zoomCtrlNodes = (Settings2.ZoomOption) plan.settings.get(ConfigNode.ParamKey.ZOOM.toString());
        // The same recorder becomes a child of both the quadrangle node and the zoom node.
        pulseParamNode.addChild(modeCStore);
        zoomCtrlNodes.addChild(modeCStore);

        // The inner arrays allocated here are replaced in the loop, so each preset ends up holding
        // a single value.
        final float[][] steerParamValuePresets = new float[longSettings.levelCount][longSettings.levels.length];
        for (int i = 0; i < longSettings.levelCount; i++) {
            // each preset holds the level truncated to a whole number
            steerParamValuePresets[i] = new float[]{(int) longSettings.levels[i]};
        }
        ScanNode gateBadgeCurve = new PulseParams.ColorFocusParam(steerParamValuePresets, 0, longSettings.levelCount - 1, true, false, 0);
        ((PulseParams.ColorFocusParam) gateBadgeCurve).suppressed = true;
        modeCStore.putStream(SettingGroup.of(gateBadgeCurve), ProfileBuilder.FocusKind.FOCUS_DEFAULT.toString());

        SettingTypes.HarmonicSetting harmonicNodeOn = new SettingTypes.HarmonicSetting(shortSettings.harmonicLow, shortSettings.harmonicHigh, true, false, false);
        // When enabledA is false, the BC/BP harmonic node is suppressed and set not paused;
        // otherwise it stays as constructed.
        if (!longSettings.enabledA) {
            ((SettingTypes.HarmonicSetting) harmonicNodeOn).suppressed = true;
            ((SettingTypes.HarmonicSetting) harmonicNodeOn).setPaused(false);
        }

        SettingGroup modeCState;
        if (omitBase) {
            ScanNode baseClone2 = new Settings2.BaseOption(
                    extraSettings.b,
                    core.height,
                    core.sampleRate,
                    core.angle);
            modeAStore.putStream(SettingGroup.of(baseClone2, harmonicNodeOn), ProfileBuilder.ModeKind.MODE_BC.toString());
            // MODE_BC and MODE_BP get two separate groups that share the same base and harmonic
            // node objects.
            modeCState = SettingGroup.of(baseClone2, harmonicNodeOn);
        } else {
            modeAStore.putStream(SettingGroup.of(harmonicNodeOn), ProfileBuilder.ModeKind.MODE_BC.toString());
            modeCState = SettingGroup.of(harmonicNodeOn);
        }
        modeAStore.putStream(modeCState, ModeKind.MODE_BP.toString());

        // harmonicStore is a child of the harmonic node, the zoom node and the quadrangle node.
        SessionStore harmonicStore = new PageRecorderC();
        harmonicNodeOn.addChild(harmonicStore);
        zoomCtrlNodes.addChild(harmonicStore);
        pulseParamNode.addChild(harmonicStore);

        float[][] steerParamStartValues = shortSettings.primaryTable;
        float[][] steerParamEndValues = shortSettings.secondaryTable;

        // The static counter on FocusSetting is bumped before each pair built in this method,
        // while buildHarmonicPages builds its pair without this call.
        SettingTypes.FocusSetting.incrementCount();
        ScanNode steerParamFilterA = new SettingTypes.FocusSetting(steerParamStartValues, 0, 3, true, false, 0);
        // steerParamFilterB is the same object as steerParamFilterA, so suppressed is set on A; C
        // and D below are likewise one object.
        ScanNode steerParamFilterB = steerParamFilterA;
        ((SettingTypes.FocusSetting) steerParamFilterB).suppressed = true;

        ScanNode steerParamFilterC = new SettingTypes.FocusSetting(steerParamEndValues, 0, 3, true, false, 0);
        ScanNode steerParamFilterD = steerParamFilterC;
        ((SettingTypes.FocusSetting) steerParamFilterD).suppressed = true;

        harmonicStore.putStream(SettingGroup.of(steerParamFilterA), ProfileBuilder.HarmonicKind.HARMONIC_OFF.toString());
        harmonicStore.putStream(SettingGroup.of(steerParamFilterC), ProfileBuilder.HarmonicKind.HARMONIC_ON.toString());

        int[] segmentFrequencyRangeA = new int[longSettings.bandCount];
        int[] segmentFrequencyRangeB = new int[longSettings.bandCount];
        int[] segmentFrequencyRangeC = new int[longSettings.bandCount];

        // The int cast applies before the division, which then truncates: band 1250 gives 1250,
        // 1250 and 156, and band 2500 gives 312 in the third array.
        for (int i = 0; i < longSettings.bandCount; i++) {
            segmentFrequencyRangeA[i] = (int) longSettings.bandFrequencies[i];
            segmentFrequencyRangeB[i] = (int) longSettings.bandFrequencies[i];
            segmentFrequencyRangeC[i] = (int) longSettings.bandFrequencies[i] / longSettings.bandDivider;
        }
        ScanNode segmentFrequencyParam = new PulseParams.PrfParam(segmentFrequencyRangeA, 0, longSettings.bandCount - 1, segmentFrequencyRangeB, segmentFrequencyRangeC, true, false, 0);
        plan.add(segmentFrequencyParam);

        // angles needs at least weightCount entries, since the index spans 0 to weightCount - 1.
        ScanNode segmentAngleWeightParam = new PulseParams.SteerParam(longSettings.angles, 0, longSettings.weightCount - 1, true, false, 0);
        plan.add(segmentAngleWeightParam);

        ScanNode segmentAngleWeightCtrl = new PulseParams.GainParam(0, 100, true, false, 40);
        plan.add(segmentAngleWeightCtrl);

        ScanNode segmentAngleSteerParam = new PulseParams.AngleParam(0.0f);
        plan.add(segmentAngleSteerParam);

        ScanNode segmentSelectionParam = new PulseParams.SingleTaskParam();
        plan.add(segmentSelectionParam);

        ScanNode segmentDynamicRangeCtrl = new PulseParams.DynamicRangeParam(40, 110, true, false, 40);
        plan.add(segmentDynamicRangeCtrl);

        // MODE_BD gets its own harmonic node, separate from the BC/BP one, and gStore below hangs
        // under it.
        ScanNode harmonicNodeOnD = new SettingTypes.HarmonicSetting(shortSettings.harmonicLow, shortSettings.harmonicHigh, true, false, false);
        SettingGroup modeDState = null;
        if (omitBase) {
            ScanNode baseClone3 = new Settings2.BaseOption(
                    extraSettings.d,
                    core.height,
                    core.sampleRate,
                    core.angle);
            modeDState = SettingGroup.of(baseClone3, harmonicNodeOnD);
        } else {
            modeDState = SettingGroup.of(harmonicNodeOnD);
        }
        modeAStore.putStream(modeDState, ModeKind.MODE_BD.toString());

        // This recorder hangs under the zoom node and holds the spectrum page under ZOOM_DEFAULT;
        // that page carries its own recorders for dynamic-range presets and harmonic variants.
        SessionStore modeDStore = new PageRecorderB();
        zoomCtrlNodes.addChild(modeDStore);

        ScanNode volumeParamNodes = buildSpectrumPage();
        modeDStore.putStream(SettingGroup.of(volumeParamNodes), ProfileBuilder.ZoomKind.ZOOM_DEFAULT.toString());

        SessionStore eStore = new PageRecorderB();
        volumeParamNodes.addChild(eStore);

        // Each threshold becomes a one-value preset, so thresholds 6, 12, 20 and 25 give those
        // four floats.
        float[][] dynamicRangeValuePresets = new float[longSettings.sideCount][1];
        for (int i = 0; i < longSettings.sideCount; i++) {
            dynamicRangeValuePresets[i][0] = (float) longSettings.thresholds[i];
        }
        ScanNode dynamicRangeCurve = new PulseParams.FocusParam(dynamicRangeValuePresets, 0, longSettings.sideCount - 1, true, false, 0);
        eStore.putStream(SettingGroup.of(dynamicRangeCurve), ProfileBuilder.PwZoomKind.PWFOCUS_DEFAULT.toString());

        PulseParams.F0Param dynamicRangeCtrl = new PulseParams.F0Param(longSettings.gainScale);
        // Only a gainCount above 1 gives the F0 node the weights and a recorder under the curve.
        // Either way the node is added to the plan, and when this branch is skipped it keeps just
        // the gainScale from its constructor.
        if (longSettings.gainCount > 1) {
            SessionStore fStore = new PageRecorderB();
            dynamicRangeCurve.addChild(fStore);
            dynamicRangeCurve.addChild(fStore);
            dynamicRangeCtrl.setValues(longSettings.weights, longSettings.gainCount);
            fStore.putStream(SettingGroup.of(dynamicRangeCtrl), ProfileBuilder.PwFocusKind.PWFOCUS_DEFAULT.toString());
        }
        plan.add(dynamicRangeCtrl);

        SessionStore gStore = new PageRecorderC();
        volumeParamNodes.addChild(gStore);
        harmonicNodeOnD.addChild(gStore);

        SettingTypes.FocusSetting.incrementCount();
        ScanNode timeGainCurveA = new SettingTypes.FocusSetting(shortSettings.primaryTable, 0, 3, true, false, 0);
        ScanNode timeGainCurveB = timeGainCurveA;
        ((SettingTypes.FocusSetting) timeGainCurveB).suppressed = true;

        ScanNode timeGainCurveC = new SettingTypes.FocusSetting(shortSettings.secondaryTable, 0, 3, true, false, 0);
        ScanNode timeGainCurveD = timeGainCurveC;
        ((SettingTypes.FocusSetting) timeGainCurveD).suppressed = true;

        gStore.putStream(SettingGroup.of(timeGainCurveA), ProfileBuilder.HarmonicKind.HARMONIC_OFF.toString());
        gStore.putStream(SettingGroup.of(timeGainCurveC), ProfileBuilder.HarmonicKind.HARMONIC_ON.toString());

        return plan;
    }

    /**
     * Holds only the buildPages nodes.
     */
    @Override
    public SettingGroup buildSimplePlan() {
        SettingGroup plan = new SettingGroup();

        ScanNode[] basicNodes = buildPages();
        for (ScanNode node : basicNodes) {
            plan.add(node);
        }
        return plan;
    }

    /**
     * Adds every harmonic node, including the HARMONIC-labelled one that buildFullPlan holds back.
     */
    @Override
    public SettingGroup buildBasicPlan() {
        SettingGroup plan = new SettingGroup();

        ScanNode[] basicNodes = buildPages();
        for (ScanNode node : basicNodes) {
            plan.add(node);
        }

        ScanNode[] harmonicNodes = buildHarmonicPages();
        for (ScanNode node : harmonicNodes) {
            plan.add(node);
        }
        return plan;
    }

    /**
     * createPage then passes a null group to ProbePreset.
     */
    @Override
    public SettingGroup buildNoPlan() {
        return null;
    }

    // Picks the page set from the mode flags.
    @Override
    public SettingGroup selectPlan() {
        // No flag set gives the simple plan, and simpleMode alone gives the basic plan. fullMode
        // gives the full plan whatever the other flags are, and extendedMode without fullMode
        // gives the null plan.
        if (!simpleMode && !extendedMode && !fullMode) {
            return buildSimplePlan();
        } else if (simpleMode && !extendedMode && !fullMode) {
            return buildBasicPlan();
        } else if (fullMode) {
            return buildFullPlan();
        } else if (extendedMode) {
            return buildNoPlan();
        } else {
            return buildSimplePlan();
        }
    }

    /**
     * Returns four nodes when omitBase is set and five otherwise, with the frame node first.
     * core.gains needs at least six entries because index 5 is read. Without a sixth gain, the
     * first four gains, delays and scales are copied into new arrays, so the counter gets four
     * presets.
     */
    @Override
    public ScanNode[] buildPages() {
        ScanNode frameParams = new Settings2.BaseOption(core.width, core.height, core.sampleRate, core.angle);
        ScanNode grayMapParam = new Settings2.GrayMapOption(core.grayMap);
        ScanNode dynamicRangeCtrl = new Settings2.IntOption(30, 105, true, false, 80);
        float[] dynamicRangeGainPresets = new float[4];
        System.arraycopy(core.gains, 0, dynamicRangeGainPresets, 0, 4);
        int[] dynamicRangeDelayPresets = new int[4];
        System.arraycopy(core.delays, 0, dynamicRangeDelayPresets, 0, 4);
        float[] dynamicRangeSpanPresets = new float[4];
        System.arraycopy(core.scales, 0, dynamicRangeSpanPresets, 0, 4);
        // a sixth gain entry means the full tables are used instead of the first four
        if (core.gains[5] > 0) {
            dynamicRangeGainPresets = core.gains;
            dynamicRangeDelayPresets = core.delays;
            dynamicRangeSpanPresets = core.scales;
        }
        ScanNode timeGainCurve = new ModeStates.NotifyingCounter(dynamicRangeGainPresets.length, dynamicRangeGainPresets, dynamicRangeDelayPresets, dynamicRangeSpanPresets, true, false, 2);

        // The line defaults to half of core.width and moves to half of extraSettings.a when that
        // block is present, so a = 256 gives 128.
        Settings2.BmLineOption dynamicRangeLineParam = new Settings2.BmLineOption(core.width / 2);
        if (extraSettings != null) {
            ((Settings2.BmLineOption) dynamicRangeLineParam).setLine(extraSettings.a / 2);
        }

        if (omitBase) {
            ScanNode[] finalNodes = {grayMapParam, dynamicRangeCtrl, timeGainCurve, dynamicRangeLineParam};
            return finalNodes;
        } else {
            ScanNode[] finalNodes = {frameParams, grayMapParam, dynamicRangeCtrl, timeGainCurve, dynamicRangeLineParam};
            return finalNodes;
        }
    }

    @Override
    public ScanNode[] buildHarmonicPages() {
        ScanNode frequencyParamNodeA = new SettingTypes.ImageSetting(0, 4, true, false, 0);
        ScanNode volumeParamNodeA = new SettingTypes.RangeSetting(40, 110, true, false, 80);
        ScanNode pulseParamNodeA;
        // options defaults to a one-element array holding 0, and only variant 3 swaps in
        // variantValues. More than one entry selects the flag setting form whose first and last
        // flags are true.
        int[] options = new int[1];
        if (shortSettings.variant == 3) {
            options = shortSettings.variantValues;
        }
        if (options.length > 1) {
            pulseParamNodeA = new SettingTypes.FlagArraySetting(options, true, false, true);
        } else {
            pulseParamNodeA = new SettingTypes.FlagArraySetting(options, false, false, false);
        }
        // Starts with eight values of 128, with the bounds 0..255 and 0..7 passed alongside.
        ScanNode pulseParamNodeB = new SettingTypes.VectorSetting(0, 255, 0, 7, true, false, new int[]{128, 128, 128, 128, 128, 128, 128, 128});
        ScanNode harmonicNode = new SettingTypes.HarmonicSetting(shortSettings.harmonicLow, shortSettings.harmonicHigh, true, false, false);

        // The recorder maps harmonic off to a focus setting over primaryTable and harmonic on to
        // one over secondaryTable, each indexed 0 to 3.
        SessionStore harmonicStore = new PageRecorderC();
        harmonicNode.addChild(harmonicStore);

        float[][] presetValuesA = shortSettings.primaryTable;
        float[][] presetValuesB = shortSettings.secondaryTable;
        ScanNode xAxisModelA = new SettingTypes.FocusSetting(presetValuesA, 0, 3, true, false, 0);
        ScanNode xAxisModelB = new SettingTypes.FocusSetting(presetValuesB, 0, 3, true, false, 0);
        harmonicStore.putStream(SettingGroup.of(xAxisModelA), ProfileBuilder.HarmonicKind.HARMONIC_OFF.toString());
        harmonicStore.putStream(SettingGroup.of(xAxisModelB), ProfileBuilder.HarmonicKind.HARMONIC_ON.toString());

        // The harmonic node is placed last, and buildFullPlan finds it by label, not by position.
        ScanNode[] finalNodes = {
                frequencyParamNodeA,
                volumeParamNodeA,
                pulseParamNodeA,
                pulseParamNodeB,
                harmonicNode
        };
        return finalNodes;
    }

    /**
     * Scales each of the phaseCount tones by factor = 770000 / clockHz, so tones needs at least
     * phaseCount entries. With clockHz at 40,000,000 the factor is 0.01925, and tone 255 scales to
     * about 4.909.
     */
    @Override
    public PulseParams.VolumeParam buildSpectrumPage() {
        int n = longSettings.phaseCount;
        int[] srcVolumeValues = new int[n];
        float[] scaledVolumeValues = new float[n];
        // If clockHz is 0, this double division gives infinity instead of throwing.
        double factor = 770000.0d / core.clockHz;
        double threshold = factor * core.ratios[3];
        // The maximum starts at 0, so when no scaled tone is positive the bottom stays at height -
        // 1.
        float maxScaledVolumeValue = 0.0f;

        for (int i = 0; i < longSettings.phaseCount; i++) {
            srcVolumeValues[i] = longSettings.tones[i];
            scaledVolumeValues[i] = (float) (factor * srcVolumeValues[i]);
            if (scaledVolumeValues[i] > maxScaledVolumeValue) {
                maxScaledVolumeValue = scaledVolumeValues[i];
            }
        }

        // leave room at the bottom for the largest scaled value
        int volumeParamValuesBottom = core.height - 1 - ((int) (maxScaledVolumeValue / threshold + 0.5d));
        int volumeParamValuesTop = (int) (0 + ((volumeParamValuesBottom - 0) / 3.0d));
        PulseParams.VolumeParam volumeParamNodes = new ModeStates.NotifyingLevels(
                srcVolumeValues,
                scaledVolumeValues,
                0,
                longSettings.phaseCount - 1,
                0,
                volumeParamValuesBottom,
                0,
                core.width - 1,
                true,
                false,
                (float) (factor * core.ratios[0]),
                0,
                volumeParamValuesTop,
                (core.width - 1) / 2
        );
        return volumeParamNodes;
    }

    /**
     * The flags are read and a new plan with fresh nodes is built on every call.
     */
    @Override
    public ProbePreset createPage(String name) {
        SettingGroup pages = selectPlan();
        return new ProbePreset(name, pages);
    }
}
