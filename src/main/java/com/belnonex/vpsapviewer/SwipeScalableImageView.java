/*
 * Adds fit-to-view placement and an animated double-tap zoom to the scalable image view.
 * initImagePosition fits the image by height in a landscape area and by width otherwise, centres
 * any axis that falls short, writes the result to scaleMatrix and reports the scale to
 * snapshotActivity. A DoubleTouchZoomThread picks zoom in or out once, then posts repeated zoom
 * steps to drawHandler; each step multiplies moveMatrix's scale by that ratio around the tap point
 * until a bound is reached. beforeRatio, beforeScale and zoomDefault carry the direction and end
 * scale across double taps. snapshotActivity must be set before these paths run, as they call it
 * without a null check.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

public class SwipeScalableImageView extends ScalableImageView{

	Context context;

	/**
	 * Passed to ScrollThread by the fling the subclass starts on release.
	 */
	protected static final float ACCELERATION = 0.01f;

	/**
	 * Multiples of the fit scale: a zoom-in that crosses twice the fit scale lands exactly on it,
	 * and no double-tap step reaches four times the fit scale.
	 */
	protected static final int DOUBLE_TOUCH_ZOOM_NORMAL_SCALE = 2;
	protected static final int DOUBLE_TOUCH_ZOOM_MAX_SCALE = 4;

	/**
	 * Current double-tap animation, kept so a new double tap can interrupt it.
	 */
	protected DoubleTouchZoomThread doubleTouchThread;

	/**
	 * Last area passed to initImagePosition(int, int); static, so every instance shares them.
	 */
	public static int displayWidth;
	public static int displayHeight;

	/**
	 * Direction of the last double tap, reused when a tap lands at the scale where that animation
	 * ended.
	 */
	private float beforeRatio;
	/**
	 * Scale where the last double-tap animation ended, written after its loop stops.
	 */
	protected float beforeScale;
	/**
	 * True after an animation ended at the fit or twice-fit scale, false after it stopped at a
	 * bound; only when true can a matching beforeScale repeat beforeRatio.
	 */
	private boolean zoomDefault;
	public SnapshotActivity snapshotActivity;
	/**
	 * onSizeChanged refits the image only once this is true.
	 */
	public boolean initFlg = false;

	public SwipeScalableImageView(Context context){
		this(context, null);
	}

	public SwipeScalableImageView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public SwipeScalableImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.context = context;
		scaleMatrix = new Matrix();
		beforeRatio = DOUBLE_TOUCH_ZOOMIN_RATIO;
		beforeScale = 1;
		zoomDefault = true;
		// Registers this view as its own touch listener, so touches reach onTouch.
		this.setOnTouchListener(this);
	}

	/**
	 * Runs one double-tap animation; the matrix changes happen in zoom(), which runs on the thread
	 * of drawHandler.
	 */
	protected class DoubleTouchZoomThread extends Thread{

		private volatile boolean isActive = false;
		/**
		 * Per-step factor chosen once in run() and read by each posted step.
		 */
		private float ratio;

		private float x;
		private float y;

		public DoubleTouchZoomThread(float x, float y){
			this.x = x;
			this.y = y;
		}

		@Override
		public void run(){
			// 画像なしの場合はnullとなる
			if(SwipeScalableImageView.this.getDrawable() == null) {
				return;
			}

			int imageWidth			= SwipeScalableImageView.this.getDrawable().getIntrinsicWidth();
			int imageHeight	    	= SwipeScalableImageView.this.getDrawable().getIntrinsicHeight();
			int frameWidth			= SwipeScalableImageView.this.getWidth();
			int frameHeight			= SwipeScalableImageView.this.getHeight();
			// Fit scale and four times it, the same bounds zoom() recomputes on each step.
			float maxScale 			= 1.0f;
			float normalScale 		= 1.0f;
			if(frameWidth > frameHeight) {
				maxScale = (float)frameHeight / imageHeight;
				maxScale = maxScale * DOUBLE_TOUCH_ZOOM_MAX_SCALE;
				normalScale = (float)frameHeight / imageHeight;
			} else {
				maxScale = (float)frameWidth / imageWidth;
				maxScale = maxScale * DOUBLE_TOUCH_ZOOM_MAX_SCALE;
				normalScale = (float)frameWidth / imageWidth;
			}

			if(drawHandler == null){
				return;
			}

			float[] values = new float[9];
			scaleMatrix.getValues(values);
			float nowScale = values[Matrix.MSCALE_X];

			// Zoom out if one more step in would reach four times the fit scale, else zoom in.
			if(nowScale * DOUBLE_TOUCH_ZOOMIN_RATIO >= maxScale) {
				ratio = DOUBLE_TOUCH_ZOOMOUT_RATIO;
			} else {
				ratio = DOUBLE_TOUCH_ZOOMIN_RATIO;
			}
			// At or below the fit scale the zoom always goes in; otherwise, if the last animation
			// ended at exactly this scale with zoomDefault set, its direction is kept.
			if (nowScale <= normalScale) {
				ratio = DOUBLE_TOUCH_ZOOMIN_RATIO;
			} else if(zoomDefault && nowScale == beforeScale) {
				ratio = beforeRatio;
			}
			beforeRatio = ratio;
			isActive = true;
			// isActive is written from the handler thread; it is volatile, so this loop sees it.
			while(isActive){
				try{
					// A step is posted on each pass whether or not earlier ones have run; the loop
					// ends only when a step clears isActive or the thread is interrupted.
					drawHandler.post(new Runnable(){
						@Override
						public void run(){
							zoom(ratio);
						}
					});
					sleep(DRAW_INTERVAL);
				} catch(InterruptedException e){
					isActive = false;
				}
			}

			float[] valuesm = new float[9];
			scaleMatrix.getValues(valuesm);
			// Stored for the next double tap; read from this worker thread after the loop.
			beforeScale = valuesm[Matrix.MSCALE_X];
		}

		/**
		 * One animation step: starting from moveMatrix, it snaps to the fit scale, lands on
		 * exactly twice fit, scales by ratio around the tap point, or stops at a bound. Each path
		 * that ends the animation clears isActive and sets mode to NONE.
		 */
		private synchronized void zoom(float ratio){

			// 画像なしの場合はnullとなる
			if(SwipeScalableImageView.this.getDrawable() == null) {
				return;
			}

			int imageWidth		= SwipeScalableImageView.this.getDrawable().getIntrinsicWidth ();
			int imageHeight	    = SwipeScalableImageView.this.getDrawable().getIntrinsicHeight();
			int frameWidth		= SwipeScalableImageView.this.getWidth();
			int frameHeight		= SwipeScalableImageView.this.getHeight();

			scaleMatrix.set(moveMatrix);

			float[] values = new float[9];
			scaleMatrix.getValues(values);
			float nowScale = values[Matrix.MSCALE_X];

			// 取り得る拡大率の最大値と最小値を計算
			float minScale 			= 1.0f;
			float maxScale 			= 1.0f;
			float normalScale 		= 1.0f;
			float doubleScale 		= 1.0f;
			boolean zoomJust = false;
			// Landscape frames measure fit by height, others by width; the two branches otherwise
			// match.
			if(frameWidth > frameHeight) {
				minScale = (float)frameHeight / imageHeight;
				maxScale = (float)frameHeight / imageHeight;
				maxScale = maxScale * DOUBLE_TOUCH_ZOOM_MAX_SCALE;
				normalScale = (float)frameHeight / imageHeight;
				doubleScale = normalScale * DOUBLE_TOUCH_ZOOM_NORMAL_SCALE;
				// Marks the zoom-in step that would cross twice the fit scale: with fit 0.5, a
				// step from 0.9 that would pass 1.0 lands on 1.0 instead.
				if (ratio == DOUBLE_TOUCH_ZOOMIN_RATIO && nowScale < doubleScale && nowScale*ratio >= doubleScale) {
					zoomJust = true;
				}

				// Zooming out past the fit scale snaps to it and centres the image, ending the
				// animation.
				if(nowScale*ratio < minScale && ratio == DOUBLE_TOUCH_ZOOMOUT_RATIO){
					scaleMatrix.setScale(minScale, minScale);
					SwipeScalableImageView.this.setImageMatrix(scaleMatrix);
					scaleMatrix.getValues(values);
					values[Matrix.MTRANS_X] = (frameWidth  - imageWidth  * minScale) / 2.0f;
					values[Matrix.MTRANS_Y] = (frameHeight - imageHeight * minScale) / 2.0f;
					scaleMatrix.setValues(values);
					SwipeScalableImageView.this.setImageMatrix(scaleMatrix);
					isActive = false;
					mode = NONE;
					zoomDefault = true;
					refresh(false);
					snapshotActivity.setSizeRatio(minScale);
					return;
				}

			} else {
				minScale = (float)frameWidth / imageWidth;
				maxScale = (float)frameWidth / imageWidth;
				maxScale = maxScale * DOUBLE_TOUCH_ZOOM_MAX_SCALE;
				normalScale = (float)frameWidth / imageWidth;
				doubleScale = normalScale * DOUBLE_TOUCH_ZOOM_NORMAL_SCALE;
				if (ratio == DOUBLE_TOUCH_ZOOMIN_RATIO && nowScale < doubleScale && nowScale*ratio >= doubleScale) {
					zoomJust = true;
				}

				if(nowScale*ratio < minScale && ratio == DOUBLE_TOUCH_ZOOMOUT_RATIO){
					scaleMatrix.setScale(minScale, minScale);
					SwipeScalableImageView.this.setImageMatrix(scaleMatrix);
					scaleMatrix.getValues(values);
					values[Matrix.MTRANS_X] = (frameWidth  - imageWidth  * minScale) / 2.0f;
					values[Matrix.MTRANS_Y] = (frameHeight - imageHeight * minScale) / 2.0f;
					scaleMatrix.setValues(values);
					SwipeScalableImageView.this.setImageMatrix(scaleMatrix);
					isActive = false;
					mode = NONE;
					zoomDefault = true;
					refresh(false);
					snapshotActivity.setSizeRatio(minScale);
					return;
				}
			}

			if(zoomJust) {

				// Scaling by doubleScale / nowScale around the tap point lands exactly on
				// doubleScale, e.g. 1.0 / 0.9 from 0.9.
				scaleMatrix.postScale(doubleScale / nowScale, doubleScale / nowScale, x, y);
				refresh(false);
				moveMatrix.set(scaleMatrix);
				isActive = false;
				mode = NONE;
				zoomDefault = true;
				snapshotActivity.setSizeRatio(doubleScale);
				return;

			} else {
				// A step is applied only while the result stays strictly between the fit scale and
				// four times it; the first step that would reach a bound stops without moving and
				// leaves zoomDefault false.
				if(ratio > 1.0f && nowScale*ratio <  maxScale
						|| ratio < 1.0f && nowScale*ratio > minScale){

					scaleMatrix.postScale(ratio, ratio, x, y);
					refresh(false);
					// Saves this step so the next posted step builds on it.
					moveMatrix.set(scaleMatrix);

				}else{
					isActive = false;
					mode = NONE;
					zoomDefault = false;
				}
			}

			float[] valuesm = new float[9];
			scaleMatrix.getValues(valuesm);
			// Reports the scale after this step, also when the animation stopped at a bound.
			snapshotActivity.setSizeRatio(valuesm[Matrix.MSCALE_X]);

		}
	}

	public void initImagePosition(){
		// Scale 0 selects the refit path; true chooses the height correction that leaves out the
		// action bar.
		initImagePosition(0, true);
	}
	public void initImagePosition(float scale){
		initImagePosition(scale, false);
	}
	/**
	 * With scale 0, the measured height is corrected for the action bar and thumbnail strip,
	 * passed to the fitting overload, and the scale is then read from snapshotActivity.sizeRatio;
	 * a measured size of 0 on either axis leaves the image untouched.
	 */
	public void initImagePosition(float scale, boolean isSpean){

		// 画像なしの場合はnullとなる
		if(this.getDrawable() == null) {
	        return ;
		}

		if(scale == 0) {
			int displayWidth = this.getMeasuredWidth();
			float displayHeight = this.getMeasuredHeight();
			if(displayWidth == 0 || displayHeight == 0) {
				return;
			}
			if (snapshotActivity.navigationDispFlg) {
				if (isSpean) {
					displayHeight -= snapshotActivity.getThumbnailHeight();
				} else {
					displayHeight -= (snapshotActivity.getActionBarHeight() + snapshotActivity.getThumbnailHeight());
				}
			} else {
				displayHeight += snapshotActivity.getActionBarHeight();
			}
			initImagePosition(displayWidth,(int)displayHeight);
			scale = snapshotActivity.sizeRatio;
		}
		this.stopScroll();
		int imageWidth		= this.getDrawable().getIntrinsicWidth ();
		int imageHeight	    = this.getDrawable().getIntrinsicHeight();
		scaleMatrix.setScale(scale, scale);

		setImageMatrix(scaleMatrix);

		float[] values = new float[9];
		scaleMatrix.getValues(values);
		// These use the static display fields, since the measured locals end with the if block; an
		// image wider than the area is pinned at 0, otherwise centred, e.g. 1080 wide with 800
		// pixels at 1.0 gives x 140.
		values[Matrix.MTRANS_Y] = imageHeight * scale > displayHeight ? 0: (displayHeight - imageHeight * scale) / 2.0f;
		values[Matrix.MTRANS_X] = imageWidth * scale > displayWidth ?   0: (displayWidth  - imageWidth  * scale) / 2.0f;
		scaleMatrix.setValues(values);

		setImageMatrix(scaleMatrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Refits to the new size once initFlg is set.
		if(initFlg) {
			initImagePosition(w, h);
		}
	}

	/**
	 * Example: a 1920x1080 area with a 1000x2000 image gives scale 1080/2000 = 0.54, a width of
	 * 540 centred at x = 690, and y = 0 because the height fills exactly.
	 */
	public void initImagePosition(int displayWidth, int displayHeight){

		// 画像なしの場合はnullとなる
		if(this.getDrawable() == null) {
	        return ;
		}

		this.stopScroll();
		SwipeScalableImageView.displayWidth  = displayWidth;
		SwipeScalableImageView.displayHeight = displayHeight;

		int imageWidth		= this.getDrawable().getIntrinsicWidth ();
		int imageHeight	    = this.getDrawable().getIntrinsicHeight();
		float scale;

		if (displayWidth > displayHeight) {
			scale = (float)displayHeight / (float)imageHeight;
			scaleMatrix.setScale(scale, scale);

			setImageMatrix(scaleMatrix);
		} else {
			scale = (float)displayWidth / (float)imageWidth;
			scaleMatrix.setScale(scale, scale);

			setImageMatrix(scaleMatrix);
		}

		float[] values = new float[9];
		scaleMatrix.getValues(values);
		values[Matrix.MTRANS_Y] = imageHeight * scale > displayHeight ? 0: (displayHeight - imageHeight * scale) / 2.0f;
		values[Matrix.MTRANS_X] = imageWidth * scale > displayWidth ?   0: (displayWidth  - imageWidth  * scale) / 2.0f;
		scaleMatrix.setValues(values);

		setImageMatrix(scaleMatrix);
        snapshotActivity.setSizeRatio(scale);
	}
}
