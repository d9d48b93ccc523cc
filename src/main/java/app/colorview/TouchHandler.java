/*
 * Turns touches on the colour viewer's image into view selection, swipes and ROI edits. When
 * ProbeControl reports the ROI as not editable, a press picks the left or right viewer, a mostly
 * horizontal release sends a swipe message through the viewer's uiHandler, and the event is
 * consumed. Otherwise ACTION_DOWN stores the ROI bounds and the mirrored touch point and decides
 * whether a corner handle is grabbed. ACTION_MOVE then drags that corner, steers or pans,
 * measuring from the stored down point. A second finger stops panning, and DelayThread restores it
 * shortly after a finger lifts.
 */
package app.colorview;

import android.graphics.PointF;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.mimero.pvus_android.ColorexFragment;
import com.mimero.pvus_android.MyApplication;
import com.mimero.pvus_android.ProbeControl;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.GeneralViewer;

import java.util.Arrays;
import java.util.Date;

public class TouchHandler implements View.OnTouchListener {
	private final ColorViewer viewer;
	/**
	 * Fingers down in ROI-edit mode; set to 1 on ACTION_DOWN and changed by the pointer down and
	 * up cases.
	 */
	public int pointerCount;
	/**
	 * Raw, unmirrored positions of the first two pointers, stored when a second finger lands.
	 */
	public float pointer0X, pointer0Y, pointer1X, pointer1Y;
	public boolean panning;
	/**
	 * Down point in image-view pixels, already mirrored when the display is flipped, so that moves
	 * compare like with like.
	 */
	public float downX;
	public float downY;
	public Date downTime;
	public boolean touchActive;
	/**
	 * Grabbed ROI corner, 1 to 4 as numbered in ACTION_DOWN, or -1 for none; a positive value
	 * makes ACTION_MOVE drag that corner.
	 */
	public int activeHandle;
	public boolean handleGrabbed;
	public boolean scrolling;
	/**
	 * ROI bounds copied from ProbeControl at each down, pointer down and pointer up; drags add
	 * their offsets to these, so offsets do not compound across move events.
	 */
	public int startLeft;
	public int startRight;
	public int startTop;
	public int startHeight;
	
	public TouchHandler(ColorViewer viewer){
		this.viewer = viewer;
		pointerCount = 0;
		panning = false;
		activeHandle = -1;
		touchActive = false;
	}
	
	/**
	 * Called from DelayThread's own thread after its pause; returns the value it set.
	 */
	boolean setPanning(boolean panning){
		this.panning = panning;
		return panning;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Read-only mode: only selection and swipes, and the event is always consumed.
		if (!ProbeControl.isRoiEditable()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Message mSelectView = new Message();
				int[] temp = new int[2];
				viewer.gainLabel.getLocationOnScreen(temp);
				// The side is decided by where the viewer's gain label sits on screen, compared
				// with the container's middle.
				if (temp[0] > BaseViewer.containerMiddle()) {
					mSelectView.what = GeneralViewer.MSG_TAP_RIGHT;
				} else {
					mSelectView.what = GeneralViewer.MSG_TAP_LEFT;
				}
				viewer.uiHandler.sendMessage(mSelectView);
				// In this mode the down point is kept on the viewer, not on this handler, and is
				// not mirrored.
				viewer.downX = event.getX();
				viewer.downY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				float dx = event.getX() - viewer.downX;
				float dy = event.getY() - viewer.downY;
				// A swipe needs more horizontal than vertical travel and an image that is not
				// frozen; a rightward drag (dx > 0) sends forward and a leftward one backward.
				// Outside the DSCOR view type it is also dropped while a measurement mark is
				// active.
				if (Math.abs(dx) > Math.abs(dy) && !viewer.frozen) {
					if (viewer.viewType.equals(GeneralViewer.VIEW_DSCOR_TYPE)) {
						if (dx > 0) {
							mSelectView = new Message();
							mSelectView.what = GeneralViewer.MSG_SWIPE_FORWARD;
						} else {
							mSelectView = new Message();
							mSelectView.what = GeneralViewer.MSG_SWIPE_BACKWARD;
						}
						viewer.uiHandler.sendMessage(mSelectView);
					} else if (viewer.measureView.markGroup.layoutHelper.activeItem == null) {
						if (dx > 0) {
							mSelectView = new Message();
							mSelectView.what = GeneralViewer.MSG_SWIPE_FORWARD;
						} else {
							mSelectView = new Message();
							mSelectView.what = GeneralViewer.MSG_SWIPE_BACKWARD;
						}
						viewer.uiHandler.sendMessage(mSelectView);
					}
				}
				viewer.downX = viewer.downY = 0;
				break;
			default:
				break;
			}
			return true;
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		switch(action & MotionEvent.ACTION_MASK) {
		// A second finger refreshes the ROI snapshot and stops panning. These coordinates are
		// flipped, as in ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_DOWN:
			++pointerCount;
			
			this.downX = event.getX(0);
			this.downY = event.getY(0);
			if (BaseViewer.flipHorizontal) {
				downX = viewer.imageView.getWidth() - downX;
			}
			if (BaseViewer.flipVertical) {
				downY = viewer.imageView.getHeight() - downY;
			}
			startLeft = ProbeControl.getRoiLeft();
			startRight = ProbeControl.getRoiRight();
			startTop = ProbeControl.getRoiTop();
			startHeight = ProbeControl.getRoiHeight();
			
			this.pointer0X = event.getX(0);
			this.pointer0Y = event.getY(0);
			this.pointer1X = event.getX(1);
			this.pointer1Y = event.getY(1);
			this.downTime = new Date();
			if (pointerCount > 1) {
				panning = false;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			Message mSelectView = new Message();
			int[] temp = new int[2];
			viewer.gainLabel.getLocationOnScreen(temp);
			if (temp[0] > BaseViewer.containerMiddle()) {
				mSelectView.what = GeneralViewer.MSG_TAP_RIGHT;
			} else {
				mSelectView.what = GeneralViewer.MSG_TAP_LEFT;
			}
			viewer.uiHandler.sendMessage(mSelectView);
			
			// The snapshot and the mirrored down point taken here are the origin for every move
			// until the next press or pointer change.
			startLeft = ProbeControl.getRoiLeft();
			startRight = ProbeControl.getRoiRight();
			startTop = ProbeControl.getRoiTop();
			startHeight = ProbeControl.getRoiHeight();
			this.downX = event.getX();
			this.downY = event.getY();
			
			if (BaseViewer.flipHorizontal) {
				downX = viewer.imageView.getWidth() - downX;
			}
			if (BaseViewer.flipVertical) {
				downY = viewer.imageView.getHeight() - downY;
			}
			// Corner handles in ROI units: 1 and 2 at depth top + height, 3 and 4 at top, odd
			// numbers on the left edge. Each is mapped to screen pixels to measure its distance
			// from the touch.
			int beamStart = ProbeControl.getBeamStart();
			PointF left0 = new PointF(startLeft, 
					startTop + startHeight);
			PointF right0 = new PointF(startRight, 
					startTop + startHeight);
			PointF left1 = new PointF(startLeft, 
					startTop);
			PointF right1 = new PointF(startRight, 
					startTop);
			PointF screenLeft0 = viewer.imageView.toScreen(left0, 
					beamStart);
			PointF screenRight0 = viewer.imageView.toScreen(right0, 
					beamStart);
			PointF screenLeft1 = viewer.imageView.toScreen(left1, 
					beamStart);
			PointF screenRight1 = viewer.imageView.toScreen(right1, 
					beamStart);
			
			double left0distance = Math.sqrt(
					(screenLeft0.x - downX) * (screenLeft0.x - downX) + 
					(screenLeft0.y - downY) * (screenLeft0.y - downY));
			double right0distance = Math.sqrt(
					(screenRight0.x - downX) * (screenRight0.x - downX) + 
					(screenRight0.y - downY) * (screenRight0.y - downY));
			double left1distance = Math.sqrt(
					(screenLeft1.x - downX) * (screenLeft1.x - downX) + 
					(screenLeft1.y - downY) * (screenLeft1.y - downY));
			double right1distance = Math.sqrt(
					(screenRight1.x - downX) * (screenRight1.x - downX) + 
					(screenRight1.y - downY) * (screenRight1.y - downY));
			
			// a touch within 5 mm of a ROI corner grabs that corner
			if (left0distance < 5 * MyApplication.getMmUnitPx()) {
				// Corners are tested in order 1 to 4, so when two lie within 5 mm of the touch the
				// lower number wins.
				handleGrabbed = true;
				activeHandle = 1;
			} else if (right0distance < 5 * MyApplication.getMmUnitPx()) {
				handleGrabbed = true;
				activeHandle = 2;
			} else if (left1distance < 5 * MyApplication.getMmUnitPx()) {
				handleGrabbed = true;
				activeHandle = 3;
			} else if (right1distance < 5 * MyApplication.getMmUnitPx()) {
				handleGrabbed = true;
				activeHandle = 4;
			} else {
				activeHandle = -1;
				handleGrabbed = false;
			}
			// A fresh press resets the finger count and starts panning; a drag away from the
			// corners pans, or resizes the ROI when markLocked is set.
			pointerCount = 1;
			panning = true;
			touchActive = true;
			break;
		case MotionEvent.ACTION_UP:
			// Clearing panning stops further moves until the next press, which also reassigns
			// activeHandle.
			viewer.imageView.setTouching(false);
			panning = false;
			touchActive = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Corner drag: both points go through imageSource.toImage, so the shift is in image
			// units, and half of it goes to the grabbed edges. An xShift of 10 on handle 1 moves
			// the left edge to startLeft + 5, and -3 moves it by -1 because integer division
			// truncates toward zero.
			if (activeHandle > 0) {
				float currentX = event.getX();
				float currentY = event.getY();
				
				// 如果设置了翻转方式，调整当前点坐标
				if (BaseViewer.flipHorizontal) {
					currentX = viewer.imageView.getWidth() - currentX;
				}
				if (BaseViewer.flipVertical) {
					currentY = viewer.imageView.getHeight() - currentY;
				}
				
				PointF downMapedPoint = new PointF(downX, downY);
				PointF downMappedPoint = BaseViewer.imageSource.toImage(downMapedPoint);
				PointF currentMapedPoint = new PointF(currentX, currentY);
				PointF currentMapedPoint2 = BaseViewer.imageSource.toImage(currentMapedPoint);
				
				int xShift = (int) (currentMapedPoint2.x - downMappedPoint.x);
				int yShift = (int) (currentMapedPoint2.y - downMappedPoint.y);
				
				int handle = activeHandle;
				// Handles 1 and 3 move the left edge, 2 and 4 the right edge.
				switch (handle) {
				case 1:
				case 3:
					ProbeControl.setRoiRange(startLeft + xShift / 2, 
							startRight, true);
					break;
				case 2:
				case 4:
					ProbeControl.setRoiRange(startLeft, 
							startRight + xShift / 2, true);
					break;
				}
				
				if (ProbeControl.getRoiMode() > 0) {
					ProbeControl.getRoiMode();
				}
				
				handle = activeHandle;
				// Handles 1 and 2 move the edge at top + height, 3 and 4 the top edge.
				switch (handle) {
				case 1:
				case 2:
					ProbeControl.setRoiDepth(startTop, 
							startTop + startHeight + yShift / 2, true);
					break;
				case 3:
				case 4:
					ProbeControl.setRoiDepth(startTop + yShift / 2, 
							startTop + startHeight, true);
					break;
				}
				
			} else if (scrolling) {
				// 记录当前点的坐标
				float currentX = event.getX();
				float currentY = event.getY();
				
				// 如果设置了水平反转方式，调整当前点坐标
				if (BaseViewer.flipHorizontal) {
					currentX = viewer.imageView.getWidth() - currentX;
				}
				if (BaseViewer.flipVertical) {
					currentY = viewer.imageView.getHeight() - currentY;
				}
				double xOffset = currentX - downX;
				double yOffset = currentY - downY;
				// a downward drag picks the steer angle from the horizontal offset
				if (yOffset > 0) {
					// Builds steerListLabel so that entry i is the position of the i-th smallest
					// angle within the array from the second getSteerAngles call; a duplicated
					// angle maps to its first matching position.
					int[] steerList = ProbeControl.getSteerAngles();
					int[] steerListLabel = new int[steerList.length];
					int len = steerList.length;
					Arrays.sort(steerList);
					int[] steerListSource = ProbeControl.getSteerAngles();
					for (int i = 0; i < steerList.length; i++) {
						for (int j = 0; j < steerList.length; j++) {
							if (steerList[i] == steerListSource[j]) {
								steerListLabel[i] = j;
								break;
							}
						}
					}
					int setSteerLabel = 0;
					// An offset within 10 mm either way picks the middle sorted angle; beyond 10
					// mm to the right it picks the smallest angle, and beyond 10 mm to the left
					// the largest. An offset of exactly 10 mm matches no branch and keeps index 0.
					if (Math.abs(xOffset) < MyApplication.getMmUnitPx() * 10) {
						setSteerLabel = steerListLabel[(len)/2];
					} else if (xOffset > MyApplication.getMmUnitPx() * 10) {
						setSteerLabel = steerListLabel[0];
					} else if (xOffset < -MyApplication.getMmUnitPx() * 10) {
						setSteerLabel = steerListLabel[len - 1];
					}
					
					int newSteer = ProbeControl.toColorSteer(setSteerLabel);
					int steerBeamStart = ProbeControl.getBeamStart();
					int left = ProbeControl.getRoiLeft();
					int right = ProbeControl.getRoiRight();
					int top = ProbeControl.getRoiTop();
					int height = ProbeControl.getRoiHeight();
					int maxWidth = ProbeControl.getLineCount();
					
					// Recentres the ROI on where its centre lands after steering, keeping its
					// width and clamping it to 0..lineCount-1. Width 20 with a steered x of 5
					// gives left (int)(5 - 10.5 + 0.5) = -5, clamped to 0..20; with 128 lines and
					// x 125 it gives 115..135, clamped to 107..127.
					PointF fromPoint = new PointF(
							(float)((left + right + 1) / 2.0), 
							(float)(top + height / 2.0));
					PointF fromScreen = BaseViewer.imageSource.toScreen(fromPoint, steerBeamStart);
					PointF toPoint = BaseViewer.imageSource.steerPoint(fromScreen, newSteer);
					int width = right - left;
					left = (int) (toPoint.x - 
							(float)(width + 1) / 2.0 + 0.5);
					right = left + width;
					if (left < 0) {
						right = width + 0;
						left = 0;
					}
					if (right >= maxWidth) {
						right = maxWidth - 1;
						left = right - width;
					}
					ColorexFragment.getInstance().colorSteerValue.setText(newSteer+"");
					ProbeControl.setColorSteerIndex(setSteerLabel);
					ProbeControl.setRoiRange(left, right, true);
				}
			} else if (panning) {
				float currentX = event.getX();
				float currentY = event.getY();
				
				// 如果设置了水平反转方式，调整当前点坐标
				if (BaseViewer.flipHorizontal) {
					currentX = viewer.imageView.getWidth() - currentX;
				}
				if (BaseViewer.flipVertical) {
					currentY = viewer.imageView.getHeight() - currentY;
				}
				
				PointF downMapedPoint = new PointF(downX, downY);
				PointF downMappedPoint = BaseViewer.imageSource.toImage(downMapedPoint);
				PointF currentMapedPoint = new PointF(currentX, currentY);
				PointF currentMapedPoint2 = BaseViewer.imageSource.toImage(currentMapedPoint);
				
				int xShift = (int) (currentMapedPoint2.x - downMappedPoint.x);
				int yShift = (int) (currentMapedPoint2.y - downMappedPoint.y);
				
				// With the mark locked, a drag resizes the ROI symmetrically around the snapshot.
				// An xShift of 10 narrows it by 5 on each side, and a positive yShift widens the
				// depth range by half on each side, but only while startHeight + yShift stays
				// above 20.
				if (viewer.markLocked) {
					ProbeControl.setRoiRange(startLeft + xShift / 2, startRight - xShift / 2, true);
					if (startHeight + yShift > 20) {
						ProbeControl.setRoiDepth(startTop - yShift / 2, startTop + startHeight + yShift / 2, true);
					}
				} else {
					// Otherwise the image itself moves, and the down point is reset so that each
					// move event applies only its own increment.
					viewer.imageView.moveImage(xShift, yShift, false);
					this.downX = currentX;
					this.downY = currentY;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When one finger remains, its index is whichever of 0 and 1 did not lift. Its
			// mirrored position and a new ROI snapshot become the origin for further moves, and
			// panning comes back after DelayThread's pause.
			--pointerCount;
			if (pointerCount == 1) {
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				downX = event.getX(remaining);
				downY = event.getY(remaining);
				if (BaseViewer.flipHorizontal) {
					downX = viewer.imageView.getWidth() - downX;
				}
				if (BaseViewer.flipVertical) {
					downY = viewer.imageView.getHeight() - downY;
				}
				startLeft = ProbeControl.getRoiLeft();
				startRight = ProbeControl.getRoiRight();
				startTop = ProbeControl.getRoiTop();
				startHeight = ProbeControl.getRoiHeight();
				new DelayThread(this).start();
			}
			break;
		default:
			break;
		}
		// Returning false in edit mode lets the event continue to the image view's own touch
		// handling.
		return false;
	}
}
