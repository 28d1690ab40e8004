/*
 * An ImageView that pans its image by drag, keeps panning with a slowing fling, and zooms in steps
 * on a double tap, all through the image matrix. onTouch moves between the modes NONE, DRAG and
 * DOUBLE_TOUCH and records the last two positions and speeds. move offsets a copy of the matrix
 * taken at touch down, and refresh writes the result to the view. ScrollThread and
 * DoubleTouchZoomThread run their own timing loops and post each step to drawHandler, so neither
 * does anything until setDrawHandler has been called. Horizontal panning stops at the image edges,
 * while vertical panning is not limited.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;

/*
 * --------------------------------------------------------------------------------------------
 * 画像の拡大・縮小・移動が可能なImageView
 * --------------------------------------------------------------------------------------------
 *     ・ShapeDrawableはサポートしません。
 *     ・Double Tapを受け付けています。
 *     ・Matrixが利用できるように作成しました。
 *       setScaleType()は、ScaleType.MATRIXとして下さい。
 * --------------------------------------------------------------------------------------------
 */
public class ScalableImageView extends ImageView implements View.OnTouchListener
{

	/**
	--------------------------------------------------------------------------------------------
	* タッチイベント発生時、その内容をActivityへ通知するクラス
	* このクラスを継承して使用してください。
	--------------------------------------------------------------------------------------------
	*/
	public static abstract class OnTouchHandler extends Handler
	{
		protected final static String KEY_ACTION = "ACTION";

		/**
		 * Wraps the action code in a Bundle under KEY_ACTION; a subclass reads it back from the
		 * message data in handleMessage.
		 */
		void sendMessage(int action) {
			Bundle data = new Bundle();
			data.putInt(KEY_ACTION, action);
			Message msg = new Message();
			msg.setData(data);
			sendMessage(msg);
		}
	}
	/*-------------------------------------------------------------------------------------------*/

	protected static final int NONE = 0;
	protected static final int DRAG = 1;
	protected static final int DOUBLE_TOUCH = 2;
	/**
	 * In DOUBLE_TOUCH, onTouch ignores every event until the zoom thread sets the mode back to
	 * NONE.
	 */
	protected int mode = NONE;						// 操作モード

	/*------------------------------------------------------*/
	/* 移動に関する初期化                                   */
	/*------------------------------------------------------*/
	protected Matrix scaleMatrix = new Matrix();	// 累積マトリクス用
	/**
	 * Holds the matrix from the start of the current drag or after the last zoom step; move
	 * rebuilds scaleMatrix from it on every step.
	 */
	protected Matrix moveMatrix = new Matrix();		// 移動量計算用マトリクス

	/**
	 * The touch down position; each move passes the total offset from this point, not a single
	 * step.
	 */
	protected PointF point = new PointF();			// ドラッグしている位置
	protected float moveX = 0;						// ドラッグしている際、横方向の移動量
	/**
	 * The last accepted horizontal offset. It is reused when a move would pass an edge, so the
	 * image stays where it last fitted.
	 */
	protected float moveOldX = 0;					// 1回前の横方向の移動量
	/**
	 * Set by move when the last horizontal step hit an edge; touchCanScroll then reports false.
	 */
	protected boolean isEdge = false;				// 端かどうかを判断する
	protected float moveY = 0;						// ドラッグしている際、縦方向の移動量

	protected OnTouchHandler onTouchHandler;		// OnTouchイベントをActivityへ通知するハンドラ

	/*------------------------------------------------------*/
	/* 滑らかなスクロールのための初期化                     */
	/*------------------------------------------------------*/
	protected final static float ACCELERATION = 0.002f;			// 移動の加速度
    protected final static float MIN_VELOCITY = 0.05f; 			// 移動の最低V(スクロールを停止する目安)
    protected final static float MAX_VELOCITY = 5f;				// 移動の最大V
	protected ScrollThread scrollThread;						// 移動のためのスレッド

	/**
	 * Index 0 holds the latest event and index 1 the one before. They are updated after the switch
	 * in onTouch, so at touch up they still hold the two events before it.
	 */
	protected float[] historyX = new float[2];		// ドラッグしている際のX座標の履歴（2つ前まで）
	protected float[] historyY = new float[2]; 		// ドラッグしている際のY座標の履歴（2つ前まで）
	protected float[] historyVelocity = new float[2]; // ドラッグしている際の移動Vの履歴（2つ前まで）
	/**
	 * Updated at each touch and reset to 0 by stopScroll.
	 */
	protected long historyTime = 0; 				// 最後にドラッグしていた時刻(ms)

	// 移動量を画面に反映させるためのハンドラ
	protected Handler drawHandler;

	/*------------------------------------------------------*/
	/* ダブルタップタップに関する初期化                     */
	/*------------------------------------------------------*/
	protected final static float MAX_SCALE = 10f;		// 最大拡大率
	protected final static float MIN_SCALE = 0.2f;		// 最小縮小率

	protected final static float DOUBLE_TOUCH_ZOOMIN_RATIO = 1.1f;	// ダブルタップ時の拡大倍率
	protected final static float DOUBLE_TOUCH_ZOOMOUT_RATIO = 0.9f;	// ダブルタップ時の縮小倍率
	protected final static float DOUBLE_TOUCH_ZOOMIN_MAX_SCALE = 5.0f;		// ダブルタップ時の拡大最大倍率
	protected final static float DOUBLE_TOUCH_ZOOMOUT_MIN_SCALE = 0.5f;		// ダブルタップ時の縮小最小倍率

	// ダブルタップ時の拡大・縮小スレッド
	protected ScalableImageView.DoubleTouchZoomThread doubleTouchThread;

	protected boolean isDoubleTouchZoom = false;		// ダブルタップ可能か
	protected long doubleTouchTime = 0;				// タップした時刻
	protected float doubleTouchX = 0;					// タップした位置
	protected float doubleTouchY = 0;

	/**
	 * A second touch down within this many ms of the first counts as a double tap,
	 */
	private final static long LIMIT_DOUBLE_TOUCH_TIME = 500;	// タップ判定の制限時間
	/**
	 * provided it also lands within this many pixels of the first on both axes.
	 */
	private final static float LIMIT_DOUBLE_TOUCH_LENGTH = 30f;	// タップ判定の範囲

	/**
	 * Milliseconds between the steps of both threads, which gives about 30 steps per second.
	 */
	protected final static long DRAW_INTERVAL = 33;		// 画面再描画のインターバル


	// *************************************************************************
	/**
	 * コンストラクタ
	 *
	 */
	// *************************************************************************
	public ScalableImageView(Context context) {
		this(context, null, 0);
	}
	public ScalableImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		scaleMatrix = new Matrix();
		scaleMatrix.setScale(1, 1);

		// Touches reach onTouch through this listener.
		this.setOnTouchListener(this);
    }

	/**
	 ********************************************************************
	 * タッチイベントが発生した場合に呼び出されます。
	 * このクラスで、移動や拡大・縮小のイベントを処理しています。
	 *
	 * @param motionEvent イベント情報
	 *
	 ********************************************************************
	 */
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent)
	{
		// ダブルタップ時の処理
		if (this.mode == DOUBLE_TOUCH) {
			// 現在ダブルタップ処理中のため無視
			return false;
		}
		else if(isDoubleTouchZoom(motionEvent)) {
			// 一定の時間範囲内でTOUCH DOWNが同じ位置で発生した場合は拡大・縮小処理をする
			this.mode = DOUBLE_TOUCH;

			// Double Tap
			this.doubleTouchThread = new DoubleTouchZoomThread(motionEvent.getX(), motionEvent.getY());
			// The thread posts zoom steps until a scale limit is reached, and only then sets the
			// mode back to NONE.
			this.doubleTouchThread.start();

			return false;
		}
		else {

			// Activity側から指定されていたら、OnTouchイベントを通知する
			if (this.onTouchHandler != null) {
				// Only touches outside a double tap reach the handler; the end of a double tap is
				// sent from zoom as ACTION_UP.
				this.onTouchHandler.sendMessage(motionEvent.getAction());
			}

			// OnTouchイベント処理開始
			switch (motionEvent.getAction()) {
				// ステートDRAG（１点のみタッチ）の場合
				case MotionEvent.ACTION_DOWN:
					// 現在、移動量をゼロにするスレッドが動作していれば停止する
					stopScroll();

					// 現在の移動原点を取得する
					this.mode = DRAG;
					this.point.set(motionEvent.getX(), motionEvent.getY());
					// 移動 どこまで移動したかを初期化 (here, not at TOUCH UP: a fling after the drag
					// still repeats the last step at an edge)
					this.moveOldX = 0;
					// Copies the current matrix so every move in this drag is applied to the same
					// starting state.
					this.moveMatrix.set(this.scaleMatrix);
					break;

				// ステートDRAG（１点のみのタッチ移動）の場合
				case MotionEvent.ACTION_MOVE:
					// 現在の位置を計算するための移動量を計算
					if (this.mode == DRAG) {
						float x = motionEvent.getX() - this.point.x;
						float y = motionEvent.getY() - this.point.y;

						// For example, with touch down at (100,200) and the finger now at
						// (60,210), move gets (-40,10), the full offset since touch down.
						this.move(x, y, false);
					}

					// 移動Vの履歴を保存
					this.historyVelocity[1] = this.historyVelocity[0];
					// getVelocity compares against historyX/Y[0], which still hold the previous
					// event because the history is updated after the switch.
					this.historyVelocity[0] = getVelocity(motionEvent);
					break;

				// ステートNONEの場合
				case MotionEvent.ACTION_UP:
					// 移動後のスクロール実行時に使用する移動量を計算
					if (this.mode == DRAG) {
						// 同じ座標ではだった場合は無視
						if (this.historyX[0] != this.historyX[1] || this.historyY[0] != this.historyY[1]) {
							// Averages the last two speeds, so 0.4 and 0.6 px/ms give 0.5. Below
							// 0.05 no fling starts, and above 5 the speed is capped.
							float velocity = (this.historyVelocity[0] + this.historyVelocity[1]) / 2;
							if (velocity > MIN_VELOCITY) {
								velocity = (velocity > MAX_VELOCITY) ? MAX_VELOCITY : velocity;

								// スクロールを実行
								stopScroll();
								// The direction comes from the last two recorded positions, and
								// the start offsets are the total drag offset, so the fling
								// carries on from where the drag ended. The check above ensures
								// the two positions differ, so the direction is never zero length.
								scrollThread = new ScrollThread(
										velocity,
										ACCELERATION,
										this.historyX[0] - this.historyX[1],
										this.historyY[0] - this.historyY[1],
										motionEvent.getX() - this.point.x,
										motionEvent.getY() - this.point.y
								);

								scrollThread.start();
							}
						}
					}

					// ステートをNONE（何も触っていない）に設定
					this.mode = NONE;
					break;
			}

			// TOUCH UP処理に必要な情報を保存する
			this.historyX[1] = this.historyX[0];
			this.historyX[0] = motionEvent.getX();
			this.historyY[1] = this.historyY[0];
			this.historyY[0] = motionEvent.getY();

			// The time of this event, used by getVelocity on the next move.
			this.historyTime = new Date().getTime();

			// 他にコントロールが反応できるように、Falseを戻す
			return false;
		}
	}

	/**
	 ********************************************************************
	 * Activity側でOnTouchイベントに応じた処理をするためのハンドラを設定
	 *
	 * @param handler onTouchイベントに応じて何か処理がしたい場合はハンドラを設定する
	 *
	 ********************************************************************
	 */
	public void setOnTouchHandler(OnTouchHandler handler)
	{
		this.onTouchHandler = handler;
	}

	/**
	 ********************************************************************
	 * ドローイベントをActivityへ通知するハンドラを設定します。
	 * メインスレッドで、このクラスに関する画面描画がなされます。
	 *
	 * @param handler 画面を描画するスレッドとして利用されます
	 *
	 ********************************************************************
	 */
	public void setDrawHandler(Handler handler)
	{
		this.drawHandler = handler;
	}

	/**
	 ********************************************************************
	 * タッチ移動による図の移動とズームが可能か
	 * @return true で、移動またはズームが可能
	 *         false で、移動とズームの両方が見えていて移動処理は不可
	 ********************************************************************
	 */
	public boolean touchCanScroll() {
		// イメージがない場合は非活動
		if (this.getDrawable() == null) {
			return false;
		}

		// 画像のサイズより表示部分が大きくて、かつエッジ上でない場合のみ移動可
		float scale[] = new float[9];
		this.scaleMatrix.getValues(scale);
		// For example, a width of 400 at scale 1.5 gives 600, which fits in a 720 px view, so
		// there is nothing to pan. The cast truncates toward zero.
		if ((int)(this.getDrawable().getIntrinsicWidth() * scale[Matrix.MSCALE_X]) < this.getWidth()) {
			return false;
		}
		if (this.isEdge) {
			return false;
		}

		return true;
	}

	/**
	 ********************************************************************
	 * ImageViewをダブルタップで拡大・縮小する処理
	 *
	 ********************************************************************
	 */
	protected boolean isDoubleTouchZoom(MotionEvent motionEvent)
	{
		// タップした位置と、時刻を取得
		float x = motionEvent.getX();
		float y = motionEvent.getY();
		long touchTime = new Date().getTime();

		// 一定時間 一定範囲で同じ位置でのタッチを確認
		if (this.isDoubleTouchZoom && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			// 時間を判定
			if (touchTime - this.doubleTouchTime < LIMIT_DOUBLE_TOUCH_TIME) {
				// 範囲を判定
				if (x >= this.doubleTouchX - LIMIT_DOUBLE_TOUCH_LENGTH
						&& x <= this.doubleTouchX + LIMIT_DOUBLE_TOUCH_LENGTH) {
					if (y >= this.doubleTouchY - LIMIT_DOUBLE_TOUCH_LENGTH
							&& y <= this.doubleTouchY + LIMIT_DOUBLE_TOUCH_LENGTH) {
						// 時間範囲 位置範囲内 → ダブルTAP
						this.isDoubleTouchZoom = false;
						// The pair is used up: the flag was cleared above, so a third tap only
						// arms a new pair.
						return true;
					}
				}
			}
		}

		// 時間または範囲をはみだしていた場合、ダブルTAPの状態を初期化
		// TOUCH DOWNだった場合は、初期情報を保存
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			// Any touch down that is not a second tap arms detection with its own time and place.
			// For example, after a first down at (100,100), a down 300 ms later at (120,90) is
			// within 500 ms and 30 px, so it zooms; one at (140,100) is 40 px away and only
			// re-arms.
			this.isDoubleTouchZoom = true;
			this.doubleTouchTime = new Date().getTime();
			this.doubleTouchX = x;
			this.doubleTouchY = y;
		}
		// Any event, moves included, that strays more than 30 px from the armed point cancels
		// detection, so a drag that leaves this square cannot pair with the next tap.
		if (x < this.doubleTouchX - LIMIT_DOUBLE_TOUCH_LENGTH
				|| x > this.doubleTouchX + LIMIT_DOUBLE_TOUCH_LENGTH
				|| y < this.doubleTouchY - LIMIT_DOUBLE_TOUCH_LENGTH
				|| y > this.doubleTouchY + LIMIT_DOUBLE_TOUCH_LENGTH) {
			this.isDoubleTouchZoom = false;
		}
		return false;
	}

	/**
	 ********************************************************************
	 * 移動の速度を取得します。
	 * ドラッグ移動のスクロールを滑らかにする場合に利用します。
	 *
	 * @param event イベント情報
	 * @return 移動の速度（px/msec）
	 *
	 ********************************************************************
	 */
	protected float getVelocity(MotionEvent event)
	{
		// Divides the distance from the previously recorded event by the ms since then, so 30 px
		// over 10 ms is 3 px/ms; zero elapsed time gives 0.
		float x = event.getX() - this.historyX[0];
		float y = event.getY() - this.historyY[0];
		long time = new Date().getTime() - this.historyTime;

		float velocity = (float) Math.sqrt(x * x + y * y);
		velocity = (time > 0) ? velocity / time : 0;

		return velocity;
	}

	/**
	 ********************************************************************
	 * スクロール中のスレッドがあれば停止します。
	 *
	 ********************************************************************
	 */
	protected void stopScroll()
	{
		// Synchronized with move, so a stop cannot interleave with a frame being applied.
		synchronized (this) {
			if (this.scrollThread != null) {
				// The thread ends on its next sleep, and move() checks isScrollStop to drop late
				// posts.
				this.scrollThread.stopScroll();
				// Clears the speed history so the next fling is measured only from new moves.
				this.historyVelocity[0] = 0;
				this.historyVelocity[1] = 0;
				this.historyTime = 0;
			}
		}
	}

	/**
	 ********************************************************************
	 * ドラッグよる移動イベントが発生した場合は、一旦度の位置が移動したかを
	 * 計算します。
	 *
	 * 画像のエッジでは移動制限をします。
	 *
	 * @param x X方向の移動量
	 * @param y Y方向の移動量
	 * @param fromScrollThread true でスクロールスレッドからの呼び出し（スクロール停止済みなら移動しない）
	 *
	 ********************************************************************
	 */
	protected void move(float x, float y, boolean fromScrollThread)
	{
		synchronized (this) {

			if (this.getDrawable() == null) {
				return;
			}

			// スクロール中のメソッドだった場合、現在スクロール中でなければ中止 画像を動かさない
			if (fromScrollThread == true) {
				// Frames posted before stopScroll are dropped here, because the thread's flag is
				// already false.
				if (this.scrollThread != null && this.scrollThread.isScrollStop()) {
					return;
				}
			}

			// 最新の移動マトリクスに、拡大・縮小マトリクスを取得・設定
			this.scaleMatrix.set(this.moveMatrix);

			// Xの移動量を計算
			float scale[] = new float[9];
			this.scaleMatrix.getValues(scale);

			// The translation the image would have after this offset.
			float moveNewX = scale[Matrix.MTRANS_X] + x;
			this.isEdge = false;
			// 移動後の位置が、画像の左端を超えていないかを判定
			if (x > 0) {
				// Dragging right is allowed only while the image's left edge stays to the left of
				// the view's left side.
				if (moveNewX < 0) {
					moveX = x;
				}
				else {
					// Past the edge, the last accepted offset is applied again, so the image holds
					// its position.
					moveX = this.moveOldX;
					this.isEdge = true;
				}
			}
			// 移動後の位置が、画像の右端を超えていないかを判定
			else {
				float currentRight = this.getDrawable().getIntrinsicWidth() * scale[Matrix.MSCALE_X];
				// Dragging left is allowed only while the view's right side stays inside the
				// scaled width. For example, a width of 1000 at scale 2 is 2000 px; with
				// translation 0 in an 800 px view, x = -1000 gives 1800 < 2000 and is accepted,
				// while x = -1300 gives 2100 and falls back to the last accepted offset.
				if (Math.abs(moveNewX) + this.getWidth() < currentRight) {
					moveX = x;
				}
				else {
					moveX = this.moveOldX;
					this.isEdge = true;
				}
			}
			// Stored so that the next move past an edge repeats it; touch down resets it to 0.
			this.moveOldX = moveX;

			// Yの移動量を計算
			moveY = y;

			// 移動量を画面に反映する
			this.refresh(false);
		}
	}

	/**
	 ********************************************************************
	 * 移動・ズームの量を画面に反映します。
	 *
	 * @param startFromThread 未使用
	 *
	 ********************************************************************
	 */
	protected void refresh(boolean startFromThread)
	{
		float scale[] = new float[9];
		this.scaleMatrix.getValues(scale);

		if (this.getDrawable() == null) {
			return;
		}

		// 移動させるべき量をセット
		scale[Matrix.MTRANS_X] = scale[Matrix.MTRANS_X] + this.moveX;
		scale[Matrix.MTRANS_Y] = scale[Matrix.MTRANS_Y] + this.moveY;

		// Matrixを更新、ImageViewに再適用
		this.scaleMatrix.setValues(scale);
		this.setImageMatrix(this.scaleMatrix);

		// 移動量をクリア
		this.moveX = 0;
		// Pending offsets are cleared so a later refresh, such as the one from zoom, does not
		// apply them twice.
		this.moveY = 0;

		return;
	}

	/**
	--------------------------------------------------------------------------------------------
	* ダブルタップでの拡大・縮小を処理するスレッド
	--------------------------------------------------------------------------------------------
	*/
	protected class DoubleTouchZoomThread extends Thread
	{
		/**
		 * Cleared by zoom when a scale limit is reached, which ends the posting loop.
		 */
		private boolean isActive = false;
		private float x = 0;		// ズームの基準位置
		private float y = 0;
		private float ratio;		// 拡大率

		/**
		 **************************************************************
		 * コンストラクタ
		 * ズーム位置を基準とするので、引数で保持しておきます。
		 *
		 * @param x ズーム位置のX座標
		 * @param y ズーム位置のY座標
		 *
		 **************************************************************
		 */
		DoubleTouchZoomThread(float x, float y)
		{
			// The tap point, used as the pivot of each scale step.
			this.x = x;
			this.y = y;
		}
		/**
		 **************************************************************
		 * スレッドの実行
		 **************************************************************
		 */
		public void run()
		{
			// Activityのハンドラが設定されていなければ、何もしない（タッチは再び受け付ける）
			if (drawHandler == null) {
				// Resetting the mode lets touches be handled again, because onTouch ignores them
				// while in DOUBLE_TOUCH.
				mode = NONE;
				return;
			}

			// スケーリングの倍率を決定
			float[] scale = new float[9];
			scaleMatrix.getValues(scale);
			this.ratio = DOUBLE_TOUCH_ZOOMIN_RATIO;
			// Picks the direction from the current scale: at or below 1 it zooms in by 1.1 per
			// step, and above 1 it zooms out by 0.9.
			if (scale[Matrix.MSCALE_X] > 1.0f) {
				this.ratio = DOUBLE_TOUCH_ZOOMOUT_RATIO;
			}

			this.isActive  = true;
			while(this.isActive){
				try {
					// Each step runs zoom on drawHandler's thread, once every DRAW_INTERVAL ms.
					drawHandler.post(new Runnable() {
						public void run() {
							zoom(ratio);
						}
					});

					sleep(DRAW_INTERVAL);
				} catch(InterruptedException e){
					this.isActive  = false;
				}
			}
		}
		/**
		 **************************************************************
		 * ズーム処理を実行します。
		 * Activity側のスレッドから処理されます。
		 *
		 * @param ratio 拡大率（縮小の場合は1以下に設定）
		 **************************************************************
		 */
		private synchronized void zoom(float ratio)
		{
			// 最新の移動マトリクスに、拡大・縮小マトリクスを取得・設定
			scaleMatrix.set(moveMatrix);

			float[] scale = new float[9];
			scaleMatrix.getValues(scale);
			if (ratio > 1.0f) {
				// 最大倍率を超えていなかったら、倍率更新
				if ((scale[Matrix.MSCALE_X] * ratio) < DOUBLE_TOUCH_ZOOMIN_MAX_SCALE) {
					// Scaling around the tap point keeps that point of the image fixed on screen.
					scaleMatrix.postScale(ratio, ratio, this.x, this.y);
					// After refresh applies the step, the result is stored in moveMatrix so the
					// next step and the next drag start from the zoomed state.
					refresh(false);

					// 最新のマトリクスを取得
					moveMatrix.set(scaleMatrix);
				}
				else {
					// 最大値まで変更したので停止
					this.isActive = false;
					// Setting the mode to NONE re-enables touch handling, and the ACTION_UP below
					// tells the handler the gesture has ended.
					mode = NONE;

					// TOUCH UPを通知
					if (onTouchHandler != null) {
						onTouchHandler.sendMessage(MotionEvent.ACTION_UP);
					}
				}
			}
			else {
				// From scale 2, 0.9 to the 13th power gives about 0.51 and to the 14th about 0.46,
				// so thirteen steps run and the scale stops above 0.5.
				if ((scale[Matrix.MSCALE_X] * ratio) > DOUBLE_TOUCH_ZOOMOUT_MIN_SCALE) {
					scaleMatrix.postScale(ratio, ratio, this.x, this.y);
		        	refresh(false);

		        	// 最新のマトリクスを取得
		        	moveMatrix.set(scaleMatrix);
				}
				else {
					// 最小値まで変更したので停止
					this.isActive = false;
					mode = NONE;

					// TOUCH UPを通知
					if (onTouchHandler != null) {
						onTouchHandler.sendMessage(MotionEvent.ACTION_UP);
					}
				}
			}
		}
	}

	/**
	--------------------------------------------------------------------------------------------
	* スクロールを処理するスレッド
	--------------------------------------------------------------------------------------------
	*/
	protected class ScrollThread extends Thread
	{
		/**
		 * Volatile, so a stop from the UI thread is seen at once by both this loop and posted
		 * frames checking isScrollStop.
		 */
		private volatile boolean isActive = false;
		private float velocity;			// 移動Vの初期値（px/msec）
		private float acceleration;		// 加速度
		/**
		 * The thread's own field, shadowing the view's historyTime; 0 means no frame has been
		 * timed yet.
		 */
		private long historyTime = 0;	// 1回前の移動時刻
		private float ratioX;			// X方向の割合 X(px) : Y(px)
		private float ratioY;			// Y方向の割合 X(px) : Y(px)
		/**
		 * The total offset from the drag's touch down; each frame adds to it and passes the sum to
		 * move.
		 */
		private float sumX;				// 合計のX
		private float sumY;				// 合計のY

		/**
		 **************************************************************
		 * コンストラクタ
		 *
		 * @param velocity Vの初期値 px/msec
		 * @param acceleration 加速度
		 * @param distributeX X方向の過去の移動Px値（方向を判断するために必要）
		 * @param distributeY Y方向の過去の移動Px値（方向を判断するために必要）
		 * @param sumX X方向の移動量の初期値
		 * @param sumY Y方向の移動量の初期値
		 *
		 **************************************************************
		 */
		ScrollThread(
				float velocity,
				float acceleration,
				float distributeX, float distributeY,
				float sumX, float sumY)
		{
			// 初期値を保存
			this.velocity = velocity;
			this.acceleration = acceleration;

			// ratioX is the share of the squared X step and ratioY the rest, each signed by
			// direction. For example, a last step of (3,-4) gives 9/25 = 0.36 and -0.64.
			float sum = (distributeX * distributeX) + (distributeY * distributeY);
			this.ratioX = (distributeX * distributeX) / sum;
			this.ratioY = 1 - this.ratioX;

			this.ratioX = (distributeX > 0) ? this.ratioX : this.ratioX * -1;
			this.ratioY = (distributeY > 0) ? this.ratioY : this.ratioY * -1;

			// 移動量の初期値を保存
			this.sumX = sumX;
			this.sumY = sumY;
		}

		/**
		 **************************************************************
		 * スレッドの実行
		 **************************************************************
		 */
		public void run()
		{
			// Activityのハンドラが設定されていなければ、何もしない
			if (drawHandler == null) {
				return;
			}

			this.isActive  = true;
			while(this.isActive){
				try {
					/*------------------------------------------------------*/
					/* X・Y座標の平行移動量をmsecでの時間から計算 			*/
					/*------------------------------------------------------*/
					long currentTime = new Date().getTime();
					// The first pass only records the time, so the first move comes one interval
					// later.
					if (this.historyTime > 0) {
						long milliSecond = currentTime - this.historyTime;
						if (milliSecond > 0) {
							// Speed falls by 0.002 px/ms for each ms, which is 0.066 per 33 ms
							// frame, so a fling starting at the 5 px/ms cap lasts about 75 frames,
							// some 2.5 s.
							this.velocity = this.velocity - (this.acceleration * milliSecond);
						}

						// 移動量が最低値以下になったら、スレッドを終了
						if (this.velocity < MIN_VELOCITY ) {
							this.isActive = false;
							return;
						}

						// 移動量の最小値が最低値以上なので、移動する
						float distance = this.velocity * milliSecond;
						this.sumX += (this.ratioX * distance);
						this.sumY += (this.ratioY * distance);

						// The Runnable reads sumX and sumY when it runs, and move skips it if
						// scrolling has been stopped in the meantime.
						drawHandler.post(new Runnable() {
							public void run()
							{
								move(sumX, sumY, true);
							}
						});
					}
					// This assigns the thread's own field, not the view's.
					historyTime = currentTime;

					// 次の描画まで待機
					sleep(DRAW_INTERVAL);
				} catch(InterruptedException e){
					this.isActive  = false;
				}
			}
		}

		/**
		 **************************************************************
		 * スクロールが停止しているかを返します。
		 *
		 * @return true なら、既にスクロールが停止されている
		 *
		 **************************************************************
		 */
		boolean isScrollStop()
		{
			// Also reports stopped before run has set the flag, and after run has returned because
			// no draw handler was set.
			if(this.isActive) {
				return false;
			}
			return true;
		}

		/**
		 **************************************************************
		 * スクロールを中断します。
		 *
		 **************************************************************
		 */
		void stopScroll()
		{
			// Frames already posted see the flag at once; the thread itself ends through the
			// InterruptedException from sleep.
			this.isActive = false;
			this.interrupt();
		}
	}
}
