/*
 * Viewer for the case with no image: it ignores frames, shows a frozen state with gain "--" and
 * count "0/0", and can run a clock label. startClock's timer thread posts a message every second
 * to handler, which updates the time label on the handler's thread. Freezing makes the time and
 * gain text opaque, and unfreezing hides it.
 */
package app.colorview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.view.BaseViewer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import model.FrameEvent;

public class NullViewer extends BaseViewer {
    public TextView timeLabel;

    public TextView gainLabel;
    /**
     * Message code that handler acts on; messages with any other code are ignored.
     */
    public final int UPDATE_TIME_MSG = 100001;

    public static synchronized NullViewer create(Activity activity) {
        return new NullViewer(activity);
    }

    public NullViewer(Activity activity) {
        super(activity);
    }

    @Override
    public void initViews(Activity activity) {
        // The base setup runs first, then rootView is replaced by this viewer's own layout.
        super.initViews(activity);

        this.rootView = this.activity.getLayoutInflater().inflate(R.layout.null_viewer, null);
        timeLabel = rootView.findViewById(R.id.null_timelabel);
        gainLabel = rootView.findViewById(R.id.null_gainlabel);
        liveLabel = rootView.findViewById(R.id.null_live_label);
        countLabel = rootView.findViewById(R.id.null_count_label);
        infoLayout = rootView.findViewById(R.id.null_information);

        gainLabel.setText("--");

        String freeze = rootView.getResources().getString(R.string.freeze);
        liveLabel.setText(freeze);
        countLabel.setText("0/0");
    }

    @Override
    public void drawFrame(FrameEvent e) {

    }

    @Override
    public void onFreezeChanged(boolean isFreeze) {
        super.onFreezeChanged(isFreeze);
        // 10 gives full opacity when frozen; 0 makes the text fully transparent when live.
        this.setClockAlpha(isFreeze ? 10 : 0);
    }

    public void setClockAlpha(int alpha) {
        // Uses the same integer 0–10 scale, so 10 gives 255 and 0 gives 0.
        float r = 255 * alpha / 10;
        this.timeLabel.setTextColor(Color.argb((int) r, 255, 255, 255));
        this.gainLabel.setTextColor(Color.argb((int) r, 255, 255, 255));
    }

    @Override
    public void resetMarks() {
        //nothing
    }

    /**
     * Each call starts a new Timer that fires immediately and then every 1000 ms, and nothing here
     * stops it.
     */
    public void startClock() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = UPDATE_TIME_MSG;
                handler.sendMessage(message);
            }
        }, 0, 1000);
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs this viewer, and updateTime runs there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UPDATE_TIME_MSG) {
                updateTime();
            }
        }
    };

    public void updateTime() {
        // The pattern gives local time as year-month-day and 24-hour hours, minutes and seconds.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String timeString = sDateFormat.format(date);
        timeLabel.setText(timeString);
    }
}
