/*
 * Switches a scanner between two imaging modes, 0 and 1, and an auto flag, rebuilding the
 * probe-side objects on each change. setMode and applyAutoEnabled both call selectMode on the
 * BaseCamera profile, resize buffers and recreate helpers from it, then adopt a fresh sub-mode's
 * packets and mark them dirty. Device status frames start or stop running. Holding command 2 for
 * over a second lets a ModeTimer thread flip the mode. buildCommand patches outgoing commands when
 * mode 0 and auto are both on.
 */
package app.ultrasound;

import app.AppContextHolder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动模式控制器
 * 封装基于时间的自动/手动切换逻辑
 */
public class AutoModeController extends ImageMode {
    public int mode = 0; // 限定为 0 或 1
    public boolean autoEnabled = false;
    /**
     * Lets applyAutoEnabled rebuild on an unchanged value this many times; starting at 1, the
     * first such call rebuilds and drops it to 0, and later ones return at once.
     */
    public int toggleBudget = 1;


    /**
     * Only stores the flag and rebuilds nothing; it takes effect at the next setMode, which passes
     * autoEnabled to selectMode.
     */
    public void setAutoEnabled(boolean v) {
        autoEnabled = v;
    }

    /**
     * 更新模式并同步到探头
     */
    public void setMode(int m) {
        // The equality test runs before clamping, so a value such as 5 while mode is already 1
        // still goes through the whole rebuild.
        if (mode == m) {
            return;
        }
        mode = m;
        if (mode < 0) mode = 0;
        else if (mode > 1) mode = 1;
        int t;
        // The mode code is 2 or 3. (An MX9 profile, which takes 1 or 3, is in no file.)
        t = (mode == 0) ? 2 : 3;
        statusPacket.setModeCode((byte) t);
        BaseCamera scanner = this.getScanner();
        // selectMode must run first, because the curve size, depth, start line and sample count
        // read below all come from the scanner in its new mode.
        scanner.selectMode(mode, autoEnabled);
        statusPacket.setLineCount(scanner.getCurveSize());
        allocateBuffers(scanner.getCurveSize(), 32);
        ImageMode m1 = scanner.createImageMode();
        m1.setSubMode(true);
        displaySettings = getScanner().createProbeMode();
        frameProcessor = getScanner().createFrameProcessor();
        setScanDepth(getScanner().getDepthMm());
        imageProcessor = getScanner().createImageSettings();
        frameBuffer = getScanner().createFrameBuffer();
        configureLines(getScanner().getStartLine(), getScanner().getCurveSize());
        setSampleDepth(getScanner().getSampleCount());

        // Marking all three packets dirty makes the next packet build send them even when their
        // fields are unchanged.
        this.configPacket = m1.configPacket;
        probeState = m1.probeState;
        imagingSettings = m1.imagingSettings;
        this.configPacket.setDirty(true);
        probeState.setDirty(true);
        imagingSettings.setDirty(true);

        BaseCamera p = (BaseCamera) this.profile;
        // Display modes 5 and 6 need double-mode support and 7 needs triple-mode support; without
        // it the sub-mode is disabled, though its packets were already adopted above.
        if (displayMode == 5 || displayMode == 6) {
            if (!p.capabilities.doubleModeSupported) {
                m1.setEnabled( false);
            }
        } else if (displayMode == 7) {
            if (!p.capabilities.tripleModeSupported) {
                m1.setEnabled(false);
            }
        }

        // The listener gets the clamped mode, and only after the rebuild has finished.
        if (deviceLink != null) {
            deviceLink.notifyValue(mode);
        }
    }

    /**
     * 更新自动标志并同步到探头
     */
    public void applyAutoEnabled(boolean v) {
        // Example: with autoEnabled false and budget 1, applyAutoEnabled(false) rebuilds and
        // leaves budget 0, and a repeat of that call returns here.
        if (v == autoEnabled) {
            if (toggleBudget <= 0) return;
            toggleBudget--;
        }
        autoEnabled = v;
        BaseCamera scanner = this.getScanner();
        // Always selects mode 0 on the scanner, whatever the mode field holds; the mode field
        // itself is left as is.
        scanner.selectMode(0, autoEnabled);
        statusPacket.setLineCount(scanner.getCurveSize());
        allocateBuffers(scanner.getCurveSize(), 32);
        displaySettings = getScanner().createProbeMode();
        frameProcessor = getScanner().createFrameProcessor();
        setScanDepth(getScanner().getDepthMm());
        imageProcessor = getScanner().createImageSettings();
        frameBuffer = getScanner().createFrameBuffer();
        configureLines(getScanner().getStartLine(), getScanner().getCurveSize());
        setSampleDepth(getScanner().getSampleCount());
        ImageMode m1 = scanner.createImageMode();
        m1.setSubMode(true);

        this.configPacket = m1.configPacket;
        probeState = m1.probeState;
        imagingSettings = m1.imagingSettings;
        this.configPacket.setDirty(true);
        probeState.setDirty(true);
        imagingSettings.setDirty(true);

        BaseCamera p = (BaseCamera) this.profile;
        if (displayMode == 5 || displayMode == 6) {
            if (!p.capabilities.doubleModeSupported) {
                m1.setEnabled(false);
            }
        } else if (displayMode == 7) {
            if (!p.capabilities.tripleModeSupported) {
                m1.setEnabled(false);
            }
        }
    }

    public boolean isAutoEnabled() {
        return autoEnabled;
    }

    /**
     * profile must be a BaseCamera, otherwise the cast throws ClassCastException.
     */
    public BaseCamera getScanner() {
        return (BaseCamera) profile;
    }

    public AutoModeController() {
        super();
        callback = new ImageMode.Callback();
        AppContextHolder.getInstance(null)
                .register(callback);
    }

    /**
     * 收到指令 2 后开始计时，超过 1 秒仍未被指令 1 停止则切换模式
     */
    public ModeTimer idleTimer;

    /**
     * Counts from startTime and flips the controller's mode once after more than 1000 ms, polling
     * every 50 ms, so the flip and its rebuild run on this thread. setStopped and the flip share
     * the timer's monitor, so a stop either lands first and prevents the flip or waits until it
     * has finished.
     */
    public class ModeTimer extends Thread {
        public volatile boolean stopped = false;
        public long startTime;

        public synchronized void setStopped(boolean b) {
            this.stopped = b;
        }

        public void setStartTime(long l) {
            this.startTime = l;
        }

        @Override
        public void run() {
            super.run();
            while (!stopped) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    // An interrupt is only printed; the loop keeps polling until stopped is set.
                    ex.printStackTrace();
                }

                // A start time of 0 means none was set, so the first tick records the current time
                // and the full second counts from there.
                if (this.startTime == 0) {
                    this.startTime = System.currentTimeMillis();
                    continue;
                }

                if ((System.currentTimeMillis() - this.startTime) > 1000) {
                    synchronized (this) {
                        if (!stopped) {
                            if (mode == 0) setMode(1);
                            else setMode(0);
                        }
                        // This is set even when the flip was skipped, so the loop ends after the
                        // first timeout in either case.
                        this.stopped = true;
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 读取 JSON 中的 enablePA 设置
     */
    @Override
    public void loadJson(JSONObject o) {
        if (o == null) return;
        try {
            // A missing or null enablePA leaves the flag alone, 0 turns it off, and any other
            // integer turns it on. A non-numeric value is logged, and super.loadJson still runs.
            if (!o.isNull("enablePA")) {
                if (o.getInt("enablePA") == 0) {
                    applyAutoEnabled(false);
                } else {
                    applyAutoEnabled(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.loadJson(o);
    }

    /**
     * 模式 0 且自动标志开启时改写指令第 5 字节
     */
    @Override
    public byte[] buildCommand(int y) {
        // Byte 5 is changed only in mode 0 with auto on, to 3. (An MX9 profile, which takes 5, is
        // in no file.) A null command passes through.
        byte[] a = super.buildCommand(y);
        if (a != null) {
            if (!(mode == 0 && autoEnabled)) {
                return a;
            }
            a[5] = 3;
        }
        return a;
    }

    /**
     * 解析指令帧，驱动运行标志的翻转
     */
    @Override
    public void onStatus(byte[] d) {
        if (d != null) {
            // This local shadows the mode field. Frames without the 5A A5 header count as 0. The
            // run state reaches the listener through setRunning (switchMode), only when it changes.
            int mode = 0;
            if (d[0] == (byte) 0x5A && d[1] == (byte) 0xA5) {
                mode = d[2];
            }
            // After a device pause, a command 1 only clears pausedByDevice and stays stopped.
            // Trace: while running, 2 stops and sets the flag; 1 clears it; a second 1 calls
            // setRunning(true).
            if (mode == 1 && !isRunning()) {
                if (pausedByDevice) {
                    pausedByDevice = false;
                } else {
                    setRunning(true);
                }
            } else if (mode == 2 && isRunning()) {
                pausedByDevice = true;
                setRunning(false);
            }

            if (mode == 2) {
                // Repeated 2 frames don't restart the count. After a timer fires the field still
                // holds it, so a new timer needs a command 1 first.
                if (this.idleTimer == null) {
                    this.idleTimer = new ModeTimer();
                    this.idleTimer.setStartTime(System.currentTimeMillis());
                    this.idleTimer.start();
                }
            } else if (mode == 1) {
                if (this.idleTimer != null) {
                    this.idleTimer.setStopped(true);
                    this.idleTimer = null;
                }
            }
        }
    }
}
