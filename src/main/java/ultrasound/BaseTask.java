package ultrasound;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ultrasound.DeviceLinkManager;
import app.ultrasound.Profile;
import model.Frame;

/**
 * Receives the DeviceLinkManager's messages (8001-8008) on the main thread and turns each into a
 * callback; a listener overrides the ones it needs. Register one with
 * DeviceLinkManager.addHandler.
 */
public class BaseTask extends Handler {

    public BaseTask() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DeviceLinkManager.MSG_PROFILE_CHANGED:
                onProfileChanged((Profile) msg.obj);
                break;
            case DeviceLinkManager.MSG_STATE:
                onConnectionChanged(msg.arg1 == 1);
                break;
            case DeviceLinkManager.MSG_FLAG:
                onRunStateChanged(msg.arg1 == 1);
                break;
            case DeviceLinkManager.MSG_VALUE:
                onProbeInfoChanged();
                break;
            case DeviceLinkManager.MSG_EXTRA:
                onButtonMessage((String) msg.obj);
                break;
            case DeviceLinkManager.MSG_FRAME:
                onFrame((Frame) msg.obj);
                break;
            case DeviceLinkManager.MSG_LEVEL:
                onStatusChanged(msg.arg1);
                break;
            case DeviceLinkManager.MSG_NAME:
                onMessage((String) msg.obj);
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /** 8001: a new profile (null once the probe is gone). */
    public void onProfileChanged(Profile profile) {
    }

    /** 8002: the session's link came up (true) or went down. */
    public void onConnectionChanged(boolean connected) {
    }

    /** 8003: the probe started (true) or stopped scanning. */
    public void onRunStateChanged(boolean running) {
    }

    /** 8004: the profile's index or mode changed, so its code and name may have. */
    public void onProbeInfoChanged() {
    }

    /** 8005: a button on the probe, as JSON ({"SAVE_BUTTON":"CLICKED"}). */
    public void onButtonMessage(String message) {
    }

    /** 8006: a frame. */
    public void onFrame(Frame frame) {
    }

    /** 8007: a status code from the probe. */
    public void onStatusChanged(int status) {
    }

    /** 8008: a JSON message from the session (flow values, orientation). */
    public void onMessage(String message) {
    }
}
