/*
 * Adds two-finger pinch zoom, drag with an inertial fling, and double-tap zoom on top of the swipe
 * view, all driven from one stream of touch events. The parent registers this view as its own
 * touch listener, so each event reaches onTouch first; onTouch returns false, so Android then
 * calls onTouchEvent, which offers the event to a lazily built GestureDetector for taps and double
 * taps before the parent handler. onTouch moves mode between DRAG and ZOOM and rebuilds
 * scaleMatrix from the copy saved in moveMatrix. After each event it records the last two pointer
 * positions, which the next release uses to decide on a fling.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

/**
 * Pinch, pan, fling and double-tap zoom on top of the single-touch swipe view. mode is NONE when
 * idle, DRAG while dragging and ZOOM while pinching.
 */
public class SwipeMultiTouchScalableImageView extends SwipeScalableImageView {

	/**
	 * Mode value for a pinch; onTouch compares mode against this and the parent's NONE and DRAG.
	 */
	private static final int ZOOM = 3;

	/**
	 * Finger distance in pixels below which a second pointer starts no pinch and a move applies no
	 * scale, so the ratio length / initLength never uses a distance this small.
	 */
	private static final float MIN_PINCH_LENGTH	= 30.0f;
	/**
	 * Finger distance when the pinch began; fingers spreading from 100 to 150 pixels give a ratio
	 * of 1.5.
	 */
	private float initLength = 1.0f;
	/**
	 * Midpoint of the two fingers at pinch start, used as the fixed pivot for the whole pinch.
	 */
	private PointF middlePoint = new PointF();

	/**
	 * Created by onTouchEvent on the first touch; null until then.
	 */
	protected GestureDetector gestureDetector;

	private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e){
			// The thread posts zoom steps through drawHandler until zoom() clears isActive; a zoom
			// still running from an earlier double tap is stopped first.
			if (doubleTouchThread != null) {
				doubleTouchThread.interrupt();
			}
			// The double-tap point becomes the fixed pivot for every zoom step of the new thread.
			doubleTouchThread = new DoubleTouchZoomThread(e.getX(), e.getY());
			doubleTouchThread.start();
			// Returning false keeps this listener from marking the event handled, so the parent
			// handler can still see it.
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(onTouchHandler != null) {
				// Only the action code of the confirmed single tap is passed on.
				onTouchHandler.sendMessage(e.getAction());
			}
			return false;
		}

	};


	public SwipeMultiTouchScalableImageView(Context context){
		super(context, null, 0);
	}

	public SwipeMultiTouchScalableImageView(Context context, AttributeSet attrs){
		super(context, attrs, 0);
	}

	public SwipeMultiTouchScalableImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), onGestureListener);
		}

		// When the detector reports the event handled, the parent onTouchEvent is skipped for it.
		return (gestureDetector.onTouchEvent(event) || super.onTouchEvent(event));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Matrix values from before this event; the snap-back checks on release compare against
		// this scale.
		float[] values = new float[9];
		scaleMatrix.getValues(values);

		int intrinsicWidth	= 0;
		int intrinsicHeight	= 0;
		int imageWidth		= 0;
		int imageHeight		= 0;
		int containerWidth  = 0;
		int containerHeight = 0;

		try{
			Drawable drawable 	= this.getDrawable();
			intrinsicWidth		= drawable.getIntrinsicWidth();
			intrinsicHeight		= drawable.getIntrinsicHeight();
			// values[MSCALE_X] and values[MSCALE_Y] are the X and Y scale, so these are the on-screen
			// image size. For example, 800 x 0.5 gives 400.
			imageWidth	  		= (int)(intrinsicWidth  * values[Matrix.MSCALE_X]);
			imageHeight		 	= (int)(intrinsicHeight * values[Matrix.MSCALE_Y]);
		} catch (NullPointerException e) {
			// With no drawable, handling ends here, before mode or the position history can
			// change.
			return false;
		}
		containerWidth  	= getWidth();
		containerHeight 	= getHeight();

		// mode: NONE = 待機, DRAG = 移動, ZOOM = 拡大縮小
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:

			// Halts any fling still running from the last drag, so the image stops under the
			// finger.
			this.stopScroll();

			mode = DRAG;

			// Each ACTION_MOVE passes its total offset from this saved point to move().
			point.set(event.getX(), event.getY());
			moveMatrix.set(scaleMatrix);

			break;

		// A second finger lifting ends the gesture the same way as the last finger lifting.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:

			// A fling starts only if the last two recorded positions differ, so a finger that
			// stopped before lifting does not coast.
			if(mode == DRAG
					&& (historyX[0] != historyX[1] || historyY[0] != historyY[1])){
				// Averages the last two speeds, e.g. 2 and 4 give 3; this must exceed MIN_VELOCITY
				// and is then capped at MAX_VELOCITY.
				float velocity = (historyVelocity[0] + historyVelocity[1]) / 2.0f;

				if(velocity > MIN_VELOCITY){
					velocity = (velocity > MAX_VELOCITY ? MAX_VELOCITY : velocity);
					stopScroll();
					// Direction comes from the last step between recorded positions; the last two
					// arguments are the total offset since touch down.
					scrollThread = new ScrollThread(velocity, ACCELERATION, historyX[0]-historyX[1], historyY[0]-historyY[1],
							event.getX() - this.point.x, event.getY() - this.point.y);
					scrollThread.start();
				}
			}

			// An image left smaller than the view along its fitting axis snaps to the fit scale
			// and is centred: a 1000x800 view showing a 1200x1600 image at 0.25 (400 high) resets
			// to 800/1600 = 0.5, with x = (1000 - 600) / 2 = 200.
			if(mode == ZOOM){
				// Landscape views fit by height; portrait and square views fit by width.
				if(containerWidth > containerHeight){
					if(containerHeight > imageHeight){
						float scale	 = (float)containerHeight / (float)intrinsicHeight;
						scaleMatrix.setScale(scale, scale);
						this.setImageMatrix(scaleMatrix);
						scaleMatrix.getValues(values);
						values[Matrix.MTRANS_X] = (containerWidth  - intrinsicWidth  * scale) / 2.0f;
						values[Matrix.MTRANS_Y] = (containerHeight - intrinsicHeight * scale) / 2.0f;
						scaleMatrix.setValues(values);
						this.setImageMatrix(scaleMatrix);
						refresh(false);
					}
				} else {
					if(containerWidth > imageWidth){
						float scale  = (float)containerWidth / (float)intrinsicWidth;
						scaleMatrix.setScale(scale, scale);
						this.setImageMatrix(scaleMatrix);
						scaleMatrix.getValues(values);
						values[Matrix.MTRANS_X] = (containerWidth  - intrinsicWidth  * scale) / 2.0f;
						values[Matrix.MTRANS_Y] = (containerHeight - intrinsicHeight * scale) / 2.0f;
						scaleMatrix.setValues(values);
						this.setImageMatrix(scaleMatrix);
						refresh(false);
					}
				}
				// Reports the reset scale after a snap, otherwise the scale read at the top of
				// this event.
				snapshotActivity.setSizeRatio(values[Matrix.MSCALE_X]);						}

			mode = NONE;
			break;

		// A second finger starts a pinch only when the two are more than MIN_PINCH_LENGTH apart;
		// otherwise mode stays as it was.
		case MotionEvent.ACTION_POINTER_DOWN:
			stopScroll();
			initLength = getLength(event);
			if (initLength > MIN_PINCH_LENGTH) {
				// Each move rescales this saved start state, so pinch ratios do not compound.
				moveMatrix.set(scaleMatrix);
				mode = ZOOM;
				setMiddle(event);
			}
			break;

		case MotionEvent.ACTION_MOVE:

			if (mode == DRAG) {
				this.move(event.getX() - point.x, event.getY() - point.y, false);
			} else if (mode == ZOOM) {
				float length = getLength(event);
				if (length > MIN_PINCH_LENGTH) {
					pinch(length / initLength);
				}
			}

			// 慣性スクロールで使う移動速度の計測
			historyVelocity[1] = historyVelocity[0];
			// The previous speed shifts into slot 1 so the release can average two samples.
			historyVelocity[0] = this.getVelocity(event);
			break;

		case MotionEvent.ACTION_CANCEL:

			// A cancelled pinch gets the same snap-back as a release, but a cancelled drag starts
			// no fling.
			if(mode == ZOOM){
				if(containerWidth > containerHeight){
					if(containerHeight > imageHeight){
						float scale	 = (float)containerHeight / (float)intrinsicHeight;
						scaleMatrix.setScale(scale, scale);
						this.setImageMatrix(scaleMatrix);
						scaleMatrix.getValues(values);
						values[Matrix.MTRANS_X] = (containerWidth  - intrinsicWidth  * scale) / 2.0f;
						values[Matrix.MTRANS_Y] = (containerHeight - intrinsicHeight * scale) / 2.0f;
						scaleMatrix.setValues(values);
						this.setImageMatrix(scaleMatrix);
						refresh(false);
					}
				} else {
					if(containerWidth > imageWidth){
						float scale  = (float)containerWidth / (float)intrinsicWidth;
						scaleMatrix.setScale(scale, scale);
						this.setImageMatrix(scaleMatrix);
						scaleMatrix.getValues(values);
						values[Matrix.MTRANS_X] = (containerWidth  - intrinsicWidth  * scale) / 2.0f;
						values[Matrix.MTRANS_Y] = (containerHeight - intrinsicHeight * scale) / 2.0f;
						scaleMatrix.setValues(values);
						this.setImageMatrix(scaleMatrix);
						refresh(false);
					}
				}
				snapshotActivity.setSizeRatio(values[Matrix.MSCALE_X]);						}

			mode = NONE;
			break;

		}

		// Runs after every event, even ones no case handled; slot 0 is this event and slot 1 the
		// one before.
		historyX[1] = historyX[0];
		historyX[0] = event.getX();
		historyY[1] = historyY[0];
		historyY[0] = event.getY();
		historyTime = new Date().getTime();

		// Always false, so onTouchEvent still runs and the gesture detector sees the same event.
		return false;
	}

	/**
	 * Distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50; with one pointer both
	 * indices are 0 and the result is 0.
	 */
	private float getLength(MotionEvent event) {
		int pointerIndexTwo = 0;
		if (event.getPointerCount() >= 2) {
			pointerIndexTwo = 1;
		}
		float x = event.getX(pointerIndexTwo) - event.getX(0);
		float y = event.getY(pointerIndexTwo) - event.getY(0);

		return (float)Math.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of pointers 0 and 1, e.g. (100,200) and (300,400) give (200,300); with one pointer
	 * it is that pointer.
	 */
	private void setMiddle(MotionEvent event) {
		int pointerIndexTwo = 0;
		if (event.getPointerCount() >= 2) {
			pointerIndexTwo = 1;
		}

		float x = event.getX(0) + event.getX(pointerIndexTwo);
		float y = event.getY(0) + event.getY(pointerIndexTwo);

		middlePoint.set(x / 2, y / 2);
	}

	/**
	 * Applies ratio to the scale saved at pinch start, pivoting on middlePoint; a step that would
	 * reach MAX_SCALE or MIN_SCALE, or a ratio of exactly 1, is dropped, leaving the last applied
	 * scale on screen.
	 */
	private synchronized void pinch(float ratio){
		float[] values = new float[9];
		moveMatrix.getValues(values);
		float currentRatio = values[Matrix.MSCALE_X];
		if(ratio > 1.0f && currentRatio * ratio < MAX_SCALE
				|| ratio < 1.0f && currentRatio * ratio > MIN_SCALE){

			scaleMatrix.set(moveMatrix);
			scaleMatrix.postScale(ratio, ratio, middlePoint.x, middlePoint.y);
			refresh(false);
		}
	}
}
