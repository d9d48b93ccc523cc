/*
 * Turns touches on the colour image into navigation messages or edits of the ROI rectangle. When
 * ProbeControl reports no multi-touch, a press sends a left or right tap message, and a release
 * sends a swipe message if the movement was mostly horizontal. Otherwise ACTION_DOWN snapshots the
 * ROI and the touch point, and hit tests decide whether the gesture drags the resize bar, turns
 * the steering knob or pans. Each ACTION_MOVE then rewrites the ROI through ProbeControl relative
 * to that snapshot. Pointer events rebase the snapshot, and ColorBoxDelayThread later restores the
 * panning flag that a second finger clears.
 */
package app.colorview;

import android.graphics.PointF;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.mimero.pvus_android.MyApplication;
import com.mimero.pvus_android.ProbeControl;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.GeneralViewer;

import java.util.Date;

public class ColorBoxTouchHandler implements View.OnTouchListener {

    /**
     * Owner of the image view; its handler receives the tap and swipe messages, and its
     * downX/downY hold the single-touch start point.
     */
    private final ColorViewer2 viewer;
    public boolean active;
    /**
     * Start touch point, kept in the same flipped screen space that ACTION_MOVE uses for the
     * current point.
     */
    public float startX, startY;
    /**
     * Fingers currently down in multi-touch mode; only the step back to one finger rebases the
     * gesture.
     */
    public int pointerCount;
    /**
     * ROI bounds captured at gesture start or rebase; drag, resize and pan offsets are applied to
     * these rather than to the live ROI.
     */
    public int startLeft, startRight, startTop, startHeight;
    public float secondStartX, secondStartY;
    public float secondX, secondY;
    public Date touchTime;
    /**
     * Cleared when a second finger lands and restored about 100 ms after the return to one finger,
     * so moves during a pinch do not pan.
     */
    public boolean panning;
    /**
     * Set on ACTION_DOWN when the touch starts near the ROI's rotated bottom-left corner; takes
     * priority over rotating and panning in ACTION_MOVE.
     */
    public boolean dragBar;
    /**
     * Set on ACTION_DOWN when rotation is allowed and the touch starts near the knob below the
     * ROI's bottom centre.
     */
    public boolean rotating;

    /**
     * Returns the value just set. ColorBoxDelayThread calls this from a background thread.
     */
    boolean setPanningFlag(boolean bool) {
        panning = bool;

        return panning;
    }

    public ColorBoxTouchHandler(ColorViewer2 viewer2) {
        this.viewer = viewer2;
        active = false;
        pointerCount = 0;
        panning = false;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Single-touch mode returns true for every event, but it acts only on down and up.
        if(!ProbeControl.isMultiTouch()) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Message msg = new Message();

                    int[] loc = new int[2];
                    // The side reported for the tap depends on where gainLabel sits on screen, not
                    // on where the finger landed.
                    viewer.gainLabel.getLocationOnScreen(loc);
                    if(loc[0] > BaseViewer.containerMiddle()) {  // 右边
                        msg.what = GeneralViewer.MSG_TAP_RIGHT;
                    }else {
                        msg.what = GeneralViewer.MSG_TAP_LEFT;
                    }

                    viewer.handler.sendMessage(msg);

                     // Saved on the viewer so that ACTION_UP can measure the swipe.
                     viewer.downX = event.getX();
                     viewer.downY = event.getY();

                     break;

                case MotionEvent.ACTION_UP:
                    float diffX = event.getX() - viewer.downX;
                    float diffY = event.getY() - viewer.downY;

                    // Only mostly-horizontal movement counts as a swipe. For example, a press at
                    // (100, 200) and a release at (160, 210) give diffX 60 against diffY 10, so
                    // MSG_SWIPE_FORWARD is sent. A mostly-vertical release sends nothing.
                    if(Math.abs(diffX) > Math.abs(diffY)) {

                        if(diffX > 0) {
                            msg = new Message();
                            msg.what = GeneralViewer.MSG_SWIPE_FORWARD;
                        }else {
                            msg = new Message();
                            msg.what = GeneralViewer.MSG_SWIPE_BACKWARD;
                        }

                        viewer.handler.sendMessage(msg);
                    }

                    // Reset after every release, whether or not a swipe was sent.
                    viewer.downX = 0;
                    viewer.downY = 0;
                    break;
            }

            return true;
        }

        // Handle touch for pan and zoom
        int action = event.getAction();
        // Masking strips the pointer index, so down and up events of a second finger match
        // ACTION_POINTER_DOWN/UP.
        switch(action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startLeft = ProbeControl.getRoiLeft();
                startRight = ProbeControl.getRoiRight();
                startTop = ProbeControl.getRoiTop();
                startHeight = ProbeControl.getRoiHeight();
                startX = event.getX();
                startY = event.getY();
                active = true;
                pointerCount = 1;
                panning = true;

                // 检查是否在flipbar的范围内
                int angle = ProbeControl.getColorSteer();
                // Resize-bar hit test: the ROI's bottom-left corner is rotated by the colour steer
                // angle, and the touch must land within five getMmUnitPx() units of it. The
                // distance uses the raw touch point, before any flip is applied.
                PointF fullPoint = new PointF(startLeft, startTop + startHeight);
                PointF full = BaseViewer.imageSource.rotatePoint(fullPoint, angle);

                if(Math.sqrt((full.x - startX) * (full.x - startX) +
                        (full.y - startY) * (full.y - startY)) < MyApplication.getMmUnitPx() * 5 ) {
                    dragBar = true;
                }else {
                    dragBar = false;
                }

                // 检查是否在旋转区
                if(ProbeControl.isRotatable()) {
                    // The knob hit circle has the same radius, but its centre is shifted three
                    // getMmUnitPx() units below the rotated bottom centre. The int division drops
                    // half a unit when left plus right is odd.
                    PointF rotateKnobCoords = new PointF((startLeft + startRight) / 2, startTop + startHeight);

                    PointF rotateKnob = BaseViewer.imageSource.rotatePoint(rotateKnobCoords, angle);

                    if(Math.sqrt(Math.pow((rotateKnob.x) - startX, 2) +
                                    Math.pow(rotateKnob.y + MyApplication.getMmUnitPx() * 3 - startY, 2)) <
                            MyApplication.getMmUnitPx() * 5) {

                        rotating = true;
                    }else {
                        rotating = false;
                    }
                }else {
                    rotating = false;
                }

                // The flips come after both hit tests, so startX/startY end up in the mirrored
                // space that ACTION_MOVE compares against. For example, in a 1000-pixel-wide view
                // a touch at x 300 is stored as 700. The vertical mirror is taken about 0.7 of the
                // view height.
                if(BaseViewer.flipHorizontal) {
                    startX = viewer.imageView.getWidth() - startX;
                }

                if(BaseViewer.flipVertical) {
                    startY = viewer.imageView.getHeight() * 0.7f - startY;
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger rebases the start point and the ROI snapshot to pointer 0, so the
                // gesture continues from the current state.
                pointerCount += 1; 
                startX = event.getX(0);
                startY = event.getY(0);
                if(BaseViewer.flipHorizontal) {
                    startX = viewer.imageView.getWidth() - startX;
                }
                if(BaseViewer.flipVertical) {
                    startY = viewer.imageView.getHeight() * 0.7f - startY;
                }
                startLeft = ProbeControl.getRoiLeft();
                startRight = ProbeControl.getRoiRight();
                startTop = ProbeControl.getRoiTop();
                startHeight = ProbeControl.getRoiHeight();
                secondStartX = event.getX(0);
                secondStartY = event.getY(0);
                secondX = event.getX(1);
                secondY = event.getY(1);
                touchTime = new Date();

                double siz = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) +
                        Math.pow(event.getY(0) - event.getY(1), 2));

                // Any second finger stops panning, while dragBar and rotating keep their
                // ACTION_DOWN values, so a drag or rotation begun with one finger goes on.
                if(pointerCount > 1) {
                    panning = false;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                pointerCount -= 1; 
                // Only the step back to exactly one finger rebases; lifting one of three or more
                // fingers changes just the count.
                if(pointerCount != 1) {
                    break;  
                }
                // With two fingers down, the remaining finger is the pointer whose index differs
                // from the one being lifted.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                startX = event.getX(keep);
                startY = event.getY(keep);
                if(BaseViewer.flipHorizontal) {
                    startX = viewer.imageView.getWidth() - startX;
                }
                if(BaseViewer.flipVertical) {
                    startY = viewer.imageView.getHeight() * 0.7f - startY;
                }
                startLeft = ProbeControl.getRoiLeft();
                startRight = ProbeControl.getRoiRight();
                startTop = ProbeControl.getRoiTop();
                startHeight = ProbeControl.getRoiHeight();
                // Panning is not turned back on here but by the delay thread about 100 ms later.
                ColorBoxDelayThread thread = new ColorBoxDelayThread(this);
                thread.start();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // dragBar, rotating and panning keep their values; the next ACTION_DOWN recomputes
                // them.
                active = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // At most one branch runs, in the order resize bar, rotation, pan; if none is set,
                // the move is ignored.
                if(dragBar) {
                    float currentX = event.getX();
                    float currentY = event.getY();

                    if(BaseViewer.flipHorizontal) {
                        currentX = viewer.imageView.getWidth() - currentX;
                    }

                    if(BaseViewer.flipVertical) {
                        currentY = viewer.imageView.getHeight() * 0.7f - currentY;
                    }


                    // Both points go through toImage so the offsets are in image units, and the
                    // casts below truncate them toward zero.
                    PointF currPoint1 = new PointF(startX, startY);
                    PointF imgCoord1 = BaseViewer.imageSource.toImage(currPoint1);
                    PointF currPoint2 = new PointF(currentX, currentY);
                    PointF imgCoord2 = BaseViewer.imageSource.toImage(currPoint2);

                    int horizontalDiff = (int)(imgCoord2.x - imgCoord1.x);
                    int verticalDiff = (int)(imgCoord2.y - imgCoord1.y);

                    // The width changes symmetrically. A horizontalDiff of 40 moves each edge
                    // inward by 20, and integer division turns a diff of 3 into a shift of 1 on
                    // each side.
                    ProbeControl.setRoiRange(startLeft + horizontalDiff/2, startRight - horizontalDiff/2, true);

                    // The depth resize is skipped once the new height would be 20 or less. For
                    // example, startTop 100, startHeight 50 and verticalDiff 10 give a depth of 95
                    // to 155.
                    if(startHeight + verticalDiff > 20) {
                        ProbeControl.setRoiDepth(startTop - verticalDiff/2, startTop + startHeight + verticalDiff/2, true);
                    }

                    break;
                }else if(rotating) {
                    float currentX = event.getX();
                    float currentY = event.getY();
                    if(BaseViewer.flipHorizontal) {
                        currentX = viewer.imageView.getWidth() - currentX;
                    }
                    if(BaseViewer.flipVertical) {
                        currentY = viewer.imageView.getHeight() * 0.7f - currentY;
                    }
                    // Rotation uses screen-space offsets from the start point, not image
                    // coordinates.
                    double diffX = currentX - startX;
                    double diffY = currentY - startY;

                    double diff = Math.sqrt(diffX * diffX + diffY * diffY);


                    // 判断左右转和正位
                    if(diffY > 0) {
                        int SteeringAngle;
                        // acos(diffX / diff) gives the drag direction between 0 and pi. Within
                        // pi/3 of straight right gives -7, the middle third gives 0, and within
                        // pi/3 of straight left gives 7. For example, diffX 10 and diffY 10 give
                        // pi/4, so -7. Values on a shared boundary fall into the earlier branch.
                        if(0 <= Math.acos(diffX / diff) && Math.acos(diffX / diff) <= Math.PI / 3) {
                            SteeringAngle = -7;
                        }else if(Math.PI / 3 <= Math.acos(diffX / diff) && Math.acos(diffX / diff) <= 2 * Math.PI / 3) {
                            SteeringAngle = 0;
                        }else if(2 * Math.PI / 3 <= Math.acos(diffX / diff) && Math.acos(diffX / diff) < Math.PI) {
                            SteeringAngle = 7;
                        }else {
                            SteeringAngle = 0;
                        }


                        // Unlike the other branches, this one reads the live ROI on each move
                        // rather than the snapshot.
                        int currAngle = ProbeControl.getColorSteer();
                        int left = ProbeControl.getRoiLeft();
                        int right = ProbeControl.getRoiRight();
                        int top = ProbeControl.getRoiTop();
                        int height = ProbeControl.getRoiHeight();
                        // Despite its name, this point is the ROI centre. It is rotated by the
                        // current steer and then steered by SteeringAngle to find the new centre.
                        PointF centerTop = new PointF((left + right) / 2f, top + height / 2f);
                        PointF topTemp = BaseViewer.imageSource.rotatePoint(centerTop, currAngle);
                        PointF afterSteering  = BaseViewer.imageSource.steerPoint(topTemp, SteeringAngle);

                        // The ROI is rebuilt around the new centre with its width and height
                        // unchanged; adding 0.5 before truncation rounds the edges.
                        int newRight = (int)(afterSteering.x + (right - left) / 2d + 0.5);
                        int newLeft = (int)(afterSteering.x - (right - left) / 2d + 0.5);
                        int newTop = (int)(afterSteering.y - (double)height / 2 + 0.5);

                        // Direction code sent to ProbeControl: 1 for -7, 2 for 7 and 0 otherwise.
                        int flipStatus = 0;
                        if(SteeringAngle == -7) {
                            flipStatus = 1;
                        }else if(SteeringAngle == 7) {
                            flipStatus = 2;
                        }else {
                            flipStatus = 0;
                        }
                        ProbeControl.setSteerDirection(flipStatus);
                        ProbeControl.setRoiRange(newLeft, newRight, false);
                        ProbeControl.setRoiDepth(newTop, newTop + height, false);
                    }

                    break;
                }else if(panning) {
                    float currentX = event.getX();
                    float currentY = event.getY();
                    if(BaseViewer.flipHorizontal) {
                        currentX = viewer.imageView.getWidth() - currentX;
                    }
                    if(BaseViewer.flipVertical) {
                        currentY = viewer.imageView.getHeight() * 0.7f - currentY;
                    }

                    PointF currPoint1 = new PointF(startX, startY);
                    PointF imgCoord1 = BaseViewer.imageSource.toImage(currPoint1);
                    PointF currPoint2 = new PointF(currentX, currentY);
                    PointF imgCoord2 = BaseViewer.imageSource.toImage(currPoint2);

                    int horizontalDiff = (int)(imgCoord2.x - imgCoord1.x);
                    int verticalDiff = (int)(imgCoord2.y - imgCoord1.y);

                    // A flipped viewer turns the pan into a symmetric resize with the horizontal
                    // sign reversed, so a horizontalDiff of 40 widens the ROI by 20 on each side.
                    if(viewer.flipped) {
                        ProbeControl.setRoiRange(startLeft - horizontalDiff/2, startRight + horizontalDiff/2, true);

                        if(startHeight + verticalDiff > 20) {
                            ProbeControl.setRoiDepth(startTop - verticalDiff/2, startTop + startHeight + verticalDiff/2, true);
                        }

                    }else {
                        // Otherwise the whole ROI moves by the offsets and keeps its size. For
                        // example, left 50, right 150, top 100, height 60 and offsets (30, -10)
                        // give a range of 80 to 180 and a depth of 90 to 150.
                        ProbeControl.setRoiRange(startLeft + horizontalDiff, startRight + horizontalDiff, false);
                        ProbeControl.setRoiDepth(startTop + verticalDiff, startTop + startHeight + verticalDiff, false);
                    }

                    break;
                }
                break;
        }
        // In multi-touch mode the event is reported as not consumed.
        return false;
    }
}
