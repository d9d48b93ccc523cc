/*
 * Turns setting changes into checksummed command packets for a connected device, and turns
 * incoming frame and status blocks into frames and notifications. Setters store a value and raise
 * a dirty flag, or queue a pending value. getBuffer then runs every packet builder in a fixed
 * order, and each builder clears its own pending state, so one change is sent once. The online,
 * acknowledged and retryCount state decides when status packets are built and whether incoming
 * frames are accepted. setConnection registers this object as the connection's listener, and
 * callbacks then arrive through it.
 */
package app.ultrasound;

import java.util.ArrayList;
import java.util.Date;
import model.BData;
import model.Frame;
import wifi.probe.PacketUtil;

public class DeviceCommands extends ImageMode implements Connection.Listener {
    // Параметры команд
    public int focusSetting = 0;    // текущий фокус
    public int depthSetting = 0;    // текущая глубина
    public int modeSetting  = 0;    // текущий режим

    // Флаги «требуется отправка»
    public boolean focusDirty = false;
    public boolean depthDirty = false;
    public boolean modeDirty = false;

    public int pendingFocus = -1;   // не -1 — есть отложенный фокус

    @Override
    public boolean isBusy() {
        // Without a connection the device is never reported busy; otherwise this mirrors
        // connection.isActive().
        return connection == null ? false : connection.isActive();
    }

    @Override
    public void setSpeed(int i) {
        // Calls are ignored until a profile is set, since the extended check below reads it.
        if (this.profile == null) return;

        // Codes 1 to 13 are accepted for every profile, and the nine listed codes only when
        // profile.isExtended() is true; any other value leaves speed unchanged, so a code already
        // queued stays pending.
        if (i > 0 && i <= 13 || this.profile.isExtended() && (i == 149 || i == 153 || i == 157 || i == 161 || i == 165 || i == 36 || i == 40 || i == 44 || i == 48)) {
            this.speed = i;
        }
    }

    @Override
    public void setDepth(boolean b) {
        if (b) {
            this.depthSetting = 1;
        } else {
            this.depthSetting = 0;
        }
        // The flag is raised even when the value did not change, so each call queues one more
        // depth packet.
        this.depthDirty = true;
    }

    @Override
    public void setMode(boolean b) {
        if (b) {
            this.modeSetting = 1;
        } else {
            this.modeSetting = 0;
        }
        // As with setDepth, every call queues a mode packet, whether or not the value changed.
        this.modeDirty = true;
    }

    @Override
    public boolean isReady() {
        // This is true while offline, or while online with no acknowledgement and retries left;
        // once online with acknowledged set or retryCount at zero, it is false.
        return !this.online || !this.acknowledged && this.retryCount > 0;
    }

    @Override
    public byte[] buildFocusPacket(int n) {
        // Returns null when nothing changed; the flag is cleared before the bytes are built, so a
        // focus set once goes out in exactly one getBuffer call.
        if (!this.focusDirty) {
            return null;
        }
        this.focusDirty = false;
        int sum = 0;
        final int[] b = new int[16];
        // Bytes 0 to 3 are a fixed lead and byte 4 equals the packet length (16 here, 24 in the
        // status packet); byte 5 holds zero until the checksum is written, byte 6 differs between
        // packet kinds and the value sits in byte 8.
        b[0] = 85;
        b[1] = 170;
        b[2] = 255;
        b[3] = 0;
        b[4] = 16;
        b[5] = 0;
        b[6] = 130;
        b[8] = (byte) (this.focusSetting & 0xff);
        // With focusSetting 0 the sum is 85 + 170 + 255 + 16 + 130 = 656, so byte 5 becomes -656 &
        // 255 = 112 and the total reaches 768, a multiple of 256.
        for (int length = b.length, i = 0; i < length; ++i) {
            sum += b[i];
        }
        // checksum: all bytes add up to zero modulo 256
        b[5] = (0 - sum & 255);
        return PacketUtil.toBytes(b);
    }

    @Override
    public byte[] buildDepthPacket(int n) {
        // This uses the same layout and checksum as buildFocusPacket, with its own byte 6 and
        // depthSetting (0 or 1 via setDepth) in byte 8.
        if (!this.depthDirty) {
            return null;
        }
        this.depthDirty = false;
        int sum = 0;
        final int[] b = new int[16];
        b[0] = 85;
        b[1] = 170;
        b[2] = 255;
        b[3] = 0;
        b[4] = 16;
        b[5] = 0;
        b[6] = 132;
        b[8] = (byte) (this.depthSetting & 0xff);
        for (int length = b.length, i = 0; i < length; ++i) {
            sum += b[i];
        }
        b[5] = (0 - sum & 255);
        return PacketUtil.toBytes(b);
    }

    @Override
    public byte[] buildStatusPacket(int n) {
        // A packet is built on every call while retries remain, and otherwise only for even n; an
        // odd n with no retries returns null. Example: retryCount 2 is decremented and the packet
        // carries 1 in byte 14, while retryCount 0 with n = 4 first copies online into
        // acknowledged.
        if (this.retryCount > 0 || n % 2 == 0) {
            if (this.retryCount > 0) {
                --this.retryCount;
            } else {
                this.acknowledged = this.online;
            }
            int sum = 0;
            // The 24-value status packet carries retryCount in byte 14 and acknowledged in byte
            // 15, the low byte of modeValue in byte 17 and the low two bits of flags in byte 19;
            // byte 5 gets the same zero-sum checksum.
            final int[] b = { 85, 170, 255, 0, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, this.retryCount & 255, this.acknowledged ? 1 : 0, 1, this.modeValue & 255, 1, this.flags & 3, 0, 0, 0, 0 };
            for (int length = b.length, i = 0; i < length; ++i) {
                sum += b[i];
            }
            b[5] = (0 - sum & 255);
            return PacketUtil.toBytes(b);
        }
        return null;
    }

    @Override
    public byte[] buildPendingPacket(int n) {
        // A negative value means nothing is queued, so setPendingFocus with a negative number
        // sends nothing; pendingFocus is reset only after the bytes are built.
        if (this.pendingFocus < 0) {
            return null;
        }
        int sum = 0;
        final int[] b = new int[16];
        b[0] = 85;
        b[1] = 170;
        b[2] = 255;
        b[3] = 0;
        b[4] = 16;
        b[5] = 0;
        b[6] = 133;
        b[8] = (byte) (this.pendingFocus & 0xff);
        for (int length = b.length, i = 0; i < length; ++i) {
            sum += b[i];
        }
        b[5] = (0 - sum & 255);
        final byte[] bytes = PacketUtil.toBytes(b);
        this.pendingFocus = -1;
        return bytes;
    }

    @Override
    public byte[] buildModePacket(int n) {
        if (!this.modeDirty) {
            return null;
        }
        this.modeDirty = false;
        int sum = 0;
        final int[] b = new int[16];
        b[0] = 85;
        b[1] = 170;
        b[2] = 255;
        b[3] = 0;
        b[4] = 16;
        b[5] = 0;
        b[6] = 242;
        b[8] = (byte) (this.modeSetting & 0xff);
        for (int length = b.length, i = 0; i < length; ++i) {
            sum += b[i];
        }
        b[5] = (0 - sum & 255);
        return PacketUtil.toBytes(b);
    }

    @Override
    public byte[] buildSpeedPacket(int n) {
        // A speed of 0 means no code is queued; the code is copied and speed reset before
        // building, so each accepted setSpeed is sent once, with the code in byte 8 as an int
        // without a byte cast.
        if (this.speed > 0) {
            int speedCode = this.speed;
            this.speed = 0;
            int sum = 0;
            final int[] array = new int[16];
            array[0] = 85;
            array[1] = 170;
            array[2] = 255;
            array[3] = 0;
            array[4] = 16;
            array[5] = 0;
            array[6] = 129;
            array[7] = 0;
            array[8] = speedCode;
            for (int length = array.length, i = 0; i < length; ++i) {
                sum += array[i];
            }
            array[5] = (0 - sum & 255);
            return PacketUtil.toBytes(array);
        }
        return null;
    }

    @Override
    public void setFocus(int n) {
        this.focusSetting = n;
        this.focusDirty = true;
    }

    @Override
    public void setPendingFocus(int n) {
        // This overwrites any value not yet sent, so only the last one set before getBuffer goes
        // out.
        this.pendingFocus = n;
    }

    @Override
    public void setConnection(Connection s) {
        // s must be non-null because addListener is called on it directly; calling this again
        // registers this object with the new connection, and nothing here detaches it from the old
        // one.
        this.connection = s;
        s.addListener(this);
    }

    @Override
    public byte[] getBuffer(int n) {
        // Java evaluates the arguments left to right, so the builders run in the order focus,
        // mode, depth, pending, speed, status, and the bytes are joined in that order; every
        // builder runs on each call.
        return ImageMode.concatBytes(this.buildFocusPacket(n), ImageMode.concatBytes(this.buildModePacket(n), ImageMode.concatBytes(this.buildDepthPacket(n), ImageMode.concatBytes(this.buildPendingPacket(n), ImageMode.concatBytes(this.buildSpeedPacket(n), this.buildStatusPacket(n))))));
    }

    @Override
    public void onFrame(byte[] data) {
        // Frames are dropped while offline, and while online with retries left and no
        // acknowledgement.
        if (this.online && (this.acknowledged || this.retryCount <= 0)) {
            // 67725 is 129 blocks of 525 bytes; a block of any other length is dropped silently.
            if (data.length != 67725)
                return;

            final ArrayList<Byte> list = new ArrayList<Byte>();
            // Block 0 is skipped, and blocks 1 to 128 each give the 512 bytes that start 12 bytes
            // into the block; block 1, for example, reads data[537..1048]. That makes 65536 bytes
            // in all.
            for (int i = 1; i <= 128; ++i) {
                final byte[] array = new byte[512];
                for (int j = 0; j < 512; ++j) {
                    array[j] = (byte) (data[i * 525 + 12 + j] & 255);
                }
                PacketUtil.appendBytes(list, array, 512);
            }
            // profile must be set before frames arrive, since the frame's code, name and every
            // curve value below are read from it.
            Frame mFrame = new Frame();
            mFrame.date = new Date();
            mFrame.code = this.profile.code;
            mFrame.displayName = this.profile.displayName;

            Profile.GainCurve gainCurve = this.profile.gainCurve;
            BData mBData = new BData();
            mBData.data = new byte[list.size()];
            for (int i = 0; i < mBData.data.length; ++i) {
                mBData.data[i] = list.get(i);
            }
            // The frame id is read from frameBuffer as it stands; it is not advanced here.
            mBData.frameId = this.frameBuffer.currentFrameId;
            mBData.curveSize = this.profile.getCurveSize();
            mBData.sampleCount = this.profile.getSampleCount();
            mBData.range = gainCurve.scale;
            mBData.angleRad = gainCurve.angle;
            mBData.curveFactor = gainCurve.curveTable;
            mBData.value = this.getValue();
            // getRangeIndex must be a valid index into gainTableA and gainTableB; the presets
            // fill 0..3.
            mBData.lineSize = gainCurve.gainTableA[this.getRangeIndex()];
            mBData.depth = gainCurve.gainTableB[this.getRangeIndex()];
            mBData.factor = this.profile.getCurveFactor(this.getRangeIndex());
            mFrame.data.put("b_data", mBData);
            // filterMode 1 replaces the frame with the result of filterFrame; any other value
            // passes the unfiltered frame on.
            Frame filtered = this.filterMode == 1 ? this.filterFrame(mFrame, this.getFilterIndex()) : mFrame;

            // Without a deviceLink the built frame is discarded.
            if (this.deviceLink != null) {
                this.deviceLink.notifyPayload(filtered);
            }
        }
    }

    @Override
    public void onStatus(final byte[] data) {
        // Only 512-byte status blocks are read; others leave online, value and level untouched.
        if (data.length != 512) {
            return;
        }
        // level is the low seven bits of byte 11 and value is the whole of byte 12; online is true
        // when either low bit of byte 10 is set, so 0x02 means online and 0x04 means offline.
        final int level = (data[11] & 255 & 127);
        final int value = (data[12] & 255);
        final boolean online = this.online;
        this.online = ((data[10] & 255 & 3) > 0);
        this.value = value;
        this.level = level;
        // The old state was saved first, so notifyFlag fires only on a change and reports the new
        // state.
        if (online != this.online && this.deviceLink != null) {
            this.deviceLink.notifyFlag(this.online);
        }
    }

    @Override
    public void onFreeze(final boolean frozen) {
        // The freeze state is passed on before the profile's zoom and gain are reapplied;
        // unfreezing reapplies nothing, and freezing needs a non-null profile.
        if (this.deviceLink != null) {
            this.deviceLink.notifyState(frozen);
        }
        if (frozen) {
            final int zoom = this.profile.zoom;
            final int gain = this.profile.gain;
            this.setZoom(zoom);
            this.setGain(gain);
        }
    }

    @Override
    public void onStart() {
        // onStart and onStop both only refresh the connection, and each does nothing when there is
        // none.
        if (this.connection != null) {
            this.connection.refresh();
        }
    }

    @Override
    public void onStop() {
        if (this.connection != null) {
            this.connection.refresh();
        }
    }

    @Override
    public void onPause() {
        if (this.connection == null) {
            return;
        }
        this.connection.pause();
    }
}
