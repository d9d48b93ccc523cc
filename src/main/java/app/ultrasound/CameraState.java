/*
 * Keeps the probe state decoded from status frames (power, level, zoom, reported flag, status and
 * info codes) and queues outgoing four-byte control packets. setPower, setZoom, sendHalfPress and
 * record only store the wanted values and raise commandPending; buildCommand then packs power,
 * zoom and a one-shot command code into each packet it returns until the pending command runs out.
 * onStatus parses the newest complete status frame, updates the fields and tells the device link
 * when power or the info code changes. setHarmonic and setDynamicRange send a different value
 * first when asked for an unchanged one, and getBuffer sends the wanted value afterwards.
 */
package app.ultrasound;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraState extends ImageMode {
    public boolean powerOn;
    public int level;
    public int zoomLevel;
    public boolean pendingPower;
    public int repeatCount;
    public int commandCode;
    public int zoomCommand;
    public boolean commandPending;
    public boolean reportedFlag;
    public int statusCode;
    public int infoCode;
    public boolean harmonicState;
    public boolean harmonicValue;
    public boolean harmonicPending;
    public int drValue;
    public int drState;
    public boolean drPending;

    @Override
    public void setPower(boolean on) {
        // The requested power is repeated in the next eight packets. buildCommand counts
        // repeatCount down to 0; the ninth packet carries the reported powerOn again and clears
        // commandPending, so one setPower yields nine packets. When nothing was pending, the code
        // is cleared and the zoom is taken from the reported level so the packets leave zoom
        // unchanged.
        this.pendingPower = on;
        this.repeatCount = 8;
        if (!this.commandPending) {
            this.commandCode = 0;
            this.zoomCommand = this.zoomLevel;
            this.commandPending = true;
        }
    }

    @Override
    public void setZoom(int level) {
        // Levels outside 0..3 are ignored. repeatCount is not reset, so when it is already 0 the
        // next buildCommand sends a single packet with this zoom and clears commandPending.
        if (level >= 0 && level <= 3) {
            this.zoomCommand = level;
            if (!this.commandPending) {
                this.pendingPower = this.powerOn;
                this.commandCode = 0;
            }
            this.commandPending = true;
        }
    }

    @Override
    public void togglePower() {
        setPower(!this.powerOn);
    }

    @Override
    public boolean isBusy() {
        // Busy while the probe reports power off, or while a power-off request is still being
        // repeated. For example, after setPower(false) on a running probe, pendingPower is false
        // and repeatCount is 8, so this stays true until buildCommand has counted down.
        return !this.powerOn || (!this.pendingPower && this.repeatCount > 0);
    }

    @Override
    public byte[] buildCommand(int type) {
        // Returns null when no command is queued; callers get a packet only after one of the
        // setters above.
        if (!this.commandPending) {
            return null;
        }
        if (this.repeatCount <= 0) {
            this.commandPending = false;
        }
        byte[] commandBytes = {90, -91, 0, 0};
        // Once the repeats are used up, the packet carries the reported power state rather than
        // the requested one.
        if (this.repeatCount <= 0) {
            this.pendingPower = this.powerOn;
        } else {
            this.repeatCount--;
        }
        // Byte 2 holds power in bit 7 and the zoom level in its low two bits; byte 3 holds the low
        // seven bits of the command code.
        if (this.pendingPower) {
            commandBytes[2] = (byte) (commandBytes[2] | 0x80);
        }
        commandBytes[2] = (byte) (commandBytes[2] | (this.zoomCommand & 3) & 255);
        byte b = commandBytes[3];
        int code = this.commandCode;
        commandBytes[3] = (byte) (b | (code & 0x7f) & 255);
        // The command code goes out in one packet only. For example, after sendHalfPress byte 3 is
        // 85 in the next packet and 0 in the packets after it.
        if (code != 0) {
            this.commandCode = 0;
        }
        return commandBytes;
    }

    @Override
    public int getRoundedStatus() {
        // Rounds down to a multiple of ten, so 47 gives 40. The result passes through a byte, so
        // values from 130 upward come back negative (200 gives -56).
        return (byte) ((this.statusCode / 10) * 10);
    }

    @Override
    public boolean isReportedFlag() {
        return this.reportedFlag;
    }

    @Override
    public void sendHalfPress() {
        // The code is sent once by the next buildCommand. When nothing else is pending, power and
        // zoom are copied from the reported state so the packet does not change them.
        this.commandCode = 85;
        if (!this.commandPending) {
            this.pendingPower = this.powerOn;
            this.zoomCommand = this.zoomLevel;
        }
        this.commandPending = true;
    }

    @Override
    public void zoomOut() {
        // Steps from the reported zoomLevel, not from the queued zoomCommand, so two calls before
        // a status update both ask for the same level.
        if (this.zoomLevel > 0) {
            setZoom(this.zoomLevel - 1);
        }
    }

    @Override
    public byte[] getBuffer(int type) {
        // Completes a two-step send started by setHarmonic or setDynamicRange once the parent
        // returns a buffer. The flag is cleared after the call, and the setter now takes its
        // direct path because the stored value was changed on the first step.
        byte[] buffer = super.getBuffer(type);
        if (buffer != null) {
            if (this.harmonicPending) {
                setHarmonic(this.harmonicValue);
                this.harmonicPending = false;
            }
            if (this.drPending) {
                setDynamicRange(this.drState);
                this.drPending = false;
            }
        }
        return buffer;
    }

    @Override
    public void loadJson(JSONObject settings) {
        try {
            // The keys are read as strings and parsed as integers, and missing or null keys are
            // skipped. Only JSONException is caught, so a value that is not an integer string
            // throws NumberFormatException out of this method, after the earlier keys have already
            // been applied.
            getLevel();
            if (!settings.isNull("gain")) {
                setGain(Integer.parseInt(settings.getString("gain")));
            }
            if (!settings.isNull("harmonic")) {
                boolean value = false;
                // "1" turns harmonic on and any other number turns it off; a value is sent only
                // when it differs from the flag the probe last reported.
                if (Integer.parseInt(settings.getString("harmonic")) == 1) {
                    value = true;
                }
                if (isReportedFlag() != value) {
                    setHarmonic(value);
                }
            }
            if (!settings.isNull("dr")) {
                setDynamicRange(Integer.parseInt(settings.getString("dr")));
            }
            if (!settings.isNull("enhance")) {
                setEnhance(Integer.parseInt(settings.getString("enhance")));
            }
            if (!settings.isNull("focus")) {
                setFocus(Integer.parseInt(settings.getString("focus")));
            }
            if (!settings.isNull("zoom")) {
                setZoom(Integer.parseInt(settings.getString("zoom")));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getLevel() {
        return this.level;
    }

    @Override
    public int getZoomLevel() {
        return this.zoomLevel;
    }

    @Override
    public void record() {
        // Same pattern as sendHalfPress, with code 90.
        this.commandCode = 90;
        if (!this.commandPending) {
            this.pendingPower = this.powerOn;
            this.zoomCommand = this.zoomLevel;
        }
        this.commandPending = true;
    }

    // Sending an unchanged value sends a neighbouring one first; the wanted value follows with the next packet.
    @Override
    public void setDynamicRange(int value) {
        if (value != this.drValue) {
            super.setDynamicRange(value);
            this.drValue = value;
            return;
        }
        // For example, with drValue 40, setDynamicRange(40) sends 41 now and stores 40 in drState;
        // the next getBuffer calls setDynamicRange(40), which differs from 41 and is sent
        // directly.
        this.drPending = true;
        this.drState = value;
        this.drValue = this.drValue + 1;
        super.setDynamicRange(this.drValue);
    }

    @Override
    public void zoomIn() {
        // Uses the reported level, like zoomOut; 3 is the highest level accepted by setZoom.
        if (this.zoomLevel < 3) {
            setZoom(this.zoomLevel + 1);
        }
    }

    @Override
    public boolean isPowerOn() {
        return this.powerOn;
    }

    // Sending an unchanged value sends the opposite one first; the wanted value follows with the next packet.
    @Override
    public void setHarmonic(boolean enabled) {
        if (enabled != this.harmonicState) {
            super.setHarmonic(enabled);
            this.harmonicState = enabled;
            return;
        }
        // For example, with harmonicState false, setHarmonic(false) sends true now and remembers
        // false; the next getBuffer sends false, which now differs from the stored state.
        this.harmonicPending = true;
        this.harmonicValue = enabled;
        this.harmonicState = !this.harmonicState;
        super.setHarmonic(this.harmonicState);
    }

    @Override
    public void onStatus(byte[] rawData) {
        // Previous values are kept so that notifications fire only for changes made by this frame.
        boolean previousPower = this.powerOn;
        int previousInfo = this.infoCode;
        // Input shorter than 12 bytes, or with no header found, leaves every field unchanged.
        if (rawData.length >= 12) {
            int startIndex = -1;
            int length = rawData.length;
            int index = length - 12;
            // search backwards for the last 0xAB 0xBA header that still leaves a full 12-byte frame
            while (true) {
                if (index < 0) {
                    break;
                } else if (rawData[index] == -85 && rawData[index + 1] == -70) {
                    startIndex = index;
                    break;
                } else {
                    index--;
                }
            }
            boolean found = true;
            byte[] frame;
            // The frame runs from the header to the end of the input, so it may be longer than 12
            // bytes.
            if (startIndex >= 0) {
                int length2 = length - startIndex;
                byte[] tmp = new byte[length2];
                for (int i = 0; i < length2; i++) {
                    tmp[i] = rawData[startIndex + i];
                }
                frame = tmp;
            } else {
                found = false;
                frame = rawData;
            }
            if (found) {
                if ((frame[2] & 0x80) != 0) {
                    this.powerOn = true;
                } else {
                    this.powerOn = false;
                }
                // The low six bits are scaled onto 30..105 and rounded: a raw value of 0 gives 30,
                // 63 gives 105, and 32 gives 32 / 63 * 75 + 30.5 = 68.6, which is 68.
                this.level = (int) ((float) (frame[4] & 0x3f) / 63.0 * 75.0 + 30.0 + 0.5);
                this.zoomLevel = frame[5] & 3;
                if (frame[6] != 0) {
                    this.reportedFlag = true;
                } else {
                    this.reportedFlag = false;
                }
                this.statusCode = frame[7] & 0xff;
                this.infoCode = frame[3] & 0xff;
            }
        }
        boolean currentPower = this.powerOn;
        // On a power change, the subclass hook runs before the device link is told the new state.
        if (previousPower != currentPower) {
            onPowerChanged(currentPower);
            DeviceLinkManager manager = this.deviceLink;
            if (manager != null) {
                manager.notifyFlag(this.powerOn);
            }
        }
        int newInfo = this.infoCode;
        if (previousInfo != newInfo) {
            DeviceLinkManager manager2 = this.deviceLink;
            if (manager2 != null) {
                manager2.notifyLevel(newInfo);
            }
        }
    }

    public int getInfoCode() {
        return this.infoCode;
    }

    @Override
    public void setGain(int value) {
    }
}
