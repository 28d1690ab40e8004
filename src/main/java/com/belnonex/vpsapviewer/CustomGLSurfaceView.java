package com.belnonex.vpsapviewer;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.belnonex.vpsapviewer.importer.DFMData;

/**
 * GLSurfaceView that turns touch gestures into renderer camera operations. One finger rotates, two
 * fingers translate or scale, and a double tap resets the camera. It redraws only on
 * requestRender().
 */
public class CustomGLSurfaceView extends GLSurfaceView {
    private final static String TAG = "CustomGLSurfaceView";

    private ModelRenderer renderer = null;
    private GestureDetector gestureDetector = null;

    // ピンチ操作で使用するジェスチャー範囲の検知用オブジェクト
    // Object for detection of the gesture range which is used
    // in the pinching
    private ScaleGestureDetector scaleGestureDetector = null;

    // アクションの要素となるポインター情報
    // Pointer information which are elements of the action
    private int pointerIndex1 = -1;
    /**
     * -1 marks an empty slot. Index fields are positions inside one MotionEvent, while ID fields
     * stay stable for a finger across events.
     */
    private int pointerIndex2 = -1;
    private int pointerID1 = -1;
    private int pointerID2 = -1;

    // ポインター座標情報
    // Pointer coordinates information
    private final PointF oldLocationP1 = new PointF(-1.0f, -1.0f);
    /**
     * (-1, -1) means no recorded location for that slot.
     */
    private final PointF oldLocationP2 = new PointF(-1.0f, -1.0f);

    private enum OperationType {
        None,
        Rotate,
        Scale,
        Translate
    }

    // 現在行っている操作
    // Action which is running now
    private OperationType operationType = OperationType.None;

    // 回転/平行移動の判定に使われる移動回数
    // Movement count which is used in the decision
    // of either rotating or moving in parallel.
    private final int DECIDE_OPERATION_WAIT_MOVE_COUNT = 2;
    /**
     * Counts changed ACTION_MOVE events while no operation is chosen. It is reset only on
     * ACTION_UP or ACTION_CANCEL. With a wait count of 2, moves 1 and 2 are swallowed and move 3
     * decides.
     */
    private int moveCount = 0;

    // 拡大縮小操作用の倍率
    // Magnification used in the scaling operation
    private final float SCALING_FACTOR = 2.0f;

    /**
     * CustomGLSurfaceViewの引数Constructor
     * Argument Constructor of CustomGLSurfaceView
     */
    public CustomGLSurfaceView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * CustomGLSurfaceViewの引数Constructor
     * Argument Constructor of CustomGLSurfaceView
     */
    public CustomGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * DFMDataインスタンスをレンダラー＝Rendererに渡して3Dモデルを表示させる
     * Pass DFMData instance to the renderer, and display 3D model.
     * @param dfmData DFM形式モデルデータ　DFM format model's data
     */
    public void setDFMData(DFMData dfmData) {
        Log.d(TAG, "setDFMData() start.");
        if(renderer != null) {
            renderer.setDFMData(dfmData);
            requestRender();
        }
        Log.d(TAG, "setDFMData() end.");
    }

    /**
     * 背景色設定要求
     * 背景色をレンダラー＝Rendererに渡す
     * Background color setting request
     * - Pass background color to renderer
     * @param color　指定されたColorインスタンス　Specified Color instance
     */
    public void setBackColor(Color color) {
        Log.d(TAG, "setBackColor");
        if(renderer != null) {
            renderer.setBackColor(color);
            requestRender();
        }
    }
    /**
     * タッチイベント処理関数
     * Touch event handler
     * ACTION_DOWN         : 1本目の指を登録  Register the first finger
     * ACTION_POINTER_DOWN : 2本目の指を登録  Register the second finger
     * ACTION_MOVE         : 回転、平行移動、拡大縮小を実行  Rotate, translate or scale
     * ACTION_POINTER_UP   : 離された指の登録を解除  Unregister the released finger
     * ACTION_UP / CANCEL  : タッチ状態クリア  Clear the touch state
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Events consumed by the double tap listener clear the pointer slots. They leave
        // operationType, moveCount and the stored locations untouched.
        if(gestureDetector.onTouchEvent(e)) {
            pointerIndex1 = -1;
            pointerIndex2 = -1;
            pointerID1 = -1;
            pointerID2 = -1;
            return true;
        }
        // アクションを引き起こしたポインターのインデックスとアクションのタイプ
        // Index of the pointer which caused the event, and action type
        int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = e.getPointerId(pointerIndex);
        int action = e.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = e.getPointerCount();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointerIndex1 = pointerIndex;
                pointerIndex2 = -1;
                pointerID1 = pointerId;
                pointerID2 = -1;
                oldLocationP1.set(e.getX(pointerIndex), e.getY(pointerIndex));
                requestRender();
                return true;

            // 2nd finger touched
            case MotionEvent.ACTION_POINTER_DOWN:
                // 空いている方のポインタとして登録する
                // Register the finger in whichever pointer slot is free
                if (pointerID2 == -1) {
                    // A third finger finds both slots taken and is ignored.
                    pointerIndex2 = pointerIndex;
                    pointerID2 = pointerId;
                    oldLocationP2.set(e.getX(pointerIndex), e.getY(pointerIndex));
                } else if (pointerID1 == -1) {
                    // Slot 1 can be free here only after the first finger was lifted while the
                    // second stayed down.
                    pointerIndex1 = pointerIndex;
                    pointerID1 = pointerId;
                    oldLocationP1.set(e.getX(pointerIndex), e.getY(pointerIndex));
                }
                // Reset from the Rotation Operation to the Translation Operation.
                // 回転操作から平行移動操作へリセット
                if(operationType == OperationType.Rotate) operationType = OperationType.Translate;
                return true;

            case MotionEvent.ACTION_MOVE:
                // A registered finger missing from the event keeps (-1, -1). With one finger, P2
                // stays -1 on both sides, so the exact float comparison below still works.
                PointF newLocationP1 = new PointF(-1.0f, -1.0f);
                PointF newLocationP2 = new PointF(-1.0f, -1.0f);

                // 登録済みの指の現在座標を取得
                // Get the current coordinates of the registered fingers
                for (int i = 0; i < pointerCount; i++) {
                    int nowpointerId = e.getPointerId(i);
                    if (nowpointerId == pointerID1) {
                        newLocationP1.set(e.getX(i), e.getY(i));
                    } else if (nowpointerId == pointerID2) {
                        newLocationP2.set(e.getX(i), e.getY(i));
                    }
                }
                // タッチイベントが生じだけで位置は変化なし
                // Touched but the position is not changed. Nothing to be done.
                if (newLocationP1.x == oldLocationP1.x
                        && newLocationP1.y == oldLocationP1.y
                        && newLocationP2.x == oldLocationP2.x
                        && newLocationP2.y == oldLocationP2.y) return true;
                // ポインターの移動回数が指定数未満ならまだ操作を決めず移動回数を加算する
                // 指定数に達したら操作を決定する
                // While the movement count is below the specified number, only count up.
                // Once it is reached, decide the operation.
                if(operationType == OperationType.None) {
                    // The wait returns before the coordinate update at the end of this case. The
                    // decision vectors therefore span the whole distance since the fingers went
                    // down.
                    if (moveCount < DECIDE_OPERATION_WAIT_MOVE_COUNT) {
                        moveCount++;
                        return true;
                    } else {
                        // 2本指が平行に動いた場合は平行移動、それ以外は拡大縮小
                        // Two fingers moving in parallel -> translation, otherwise scaling
                        if(pointerCount >= 2) {
                            // pointerCount includes any unregistered extra fingers.
                            PointF moveVector1 = new PointF(
                                    newLocationP1.x - oldLocationP1.x,
                                    newLocationP1.y - oldLocationP1.y);
                            PointF moveVector2 = new PointF(
                                    newLocationP2.x - oldLocationP2.x,
                                    newLocationP2.y - oldLocationP2.y);
                            // 内積計算
                            // Inner product calculation
                            float dotVal =
                                    moveVector1.x * moveVector2.x
                                            + moveVector1.y * moveVector2.y;
                            // Dividing by both lengths gives the cosine of the angle between the
                            // two moves. Both moving (10, 0) gives 100 / 10 / 10 = 1.0, which
                            // means Translate. (10, 0) against (-10, 0) gives -1.0, which means
                            // Scale. If either vector is zero the dot is 0, which also means
                            // Scale.
                            if(moveVector1.length() != 0) dotVal /= moveVector1.length();
                            if(moveVector2.length() != 0) dotVal /= moveVector2.length();
                            if (dotVal < 0.9f) {
                                operationType = OperationType.Scale;
                            } else {
                                operationType = OperationType.Translate;
                            }
                        } else {
                            // 1指しか来ていないため回転
                            // Rotation because the event is only from 1st finger
                            operationType = OperationType.Rotate;
                        }
                    }
                }
                // 各アクションにより　動作を実施
                // Perform the action by each operation type
                PointF pivot = new PointF();
                // pivot stays (0, 0) if the event's first pointer is in neither slot.
                switch(operationType) {
                    case Rotate:
                        // In ACTION_MOVE, pointerId and pointerIndex refer to the pointer at index 0.
                        // Rotation and translation follow only that finger, from its stored
                        // location to its current one.
                        if(pointerId == pointerID1) {
                            pivot = oldLocationP1;
                        } else if(pointerId == pointerID2) {
                            pivot = oldLocationP2;
                        }
                        renderer.rotation(pivot.x, pivot.y, e.getX(pointerIndex), e.getY(pointerIndex));
                        renderer.setMoving(true);
                        renderer.changeOutlineViewModeByRadius();
                        requestRender();
                        break;
                    case Scale:
                        // The scale detector is fed only MOVE events while in Scale mode with two
                        // or more pointers, plus POINTER_UP while in Scale mode.
                        if(pointerCount >= 2) scaleGestureDetector.onTouchEvent(e);
                        break;
                    case Translate:
                        if(pointerId == pointerID1) {
                            pivot = oldLocationP1;
                        } else if(pointerId == pointerID2) {
                            pivot = oldLocationP2;
                        }
                        renderer.translation(pivot.x, pivot.y, e.getX(pointerIndex), e.getY(pointerIndex));
                        renderer.setMoving(true);
                        renderer.changeOutlineViewModeByRadius();
                        requestRender();
                        break;
                    case None:
                    default:
                        break;
                }
                // 座標情報アップデート
                // Update the coordinate information
                for (int i = 0; i < pointerCount; i++) {
                    // Stored after the operation so the next move's deltas are measured from this
                    // event.
                    int nowpointerId = e.getPointerId(i);
                    if (nowpointerId == pointerID1) {
                        oldLocationP1.set(e.getX(i), e.getY(i));
                    } else if (nowpointerId == pointerID2) {
                        oldLocationP2.set(e.getX(i), e.getY(i));
                    }
                }
                return true;

            case  MotionEvent.ACTION_UP:
            case  MotionEvent.ACTION_CANCEL:
                // Full reset so the next ACTION_DOWN starts a new decision from scratch.
                pointerIndex1 = -1;
                pointerIndex2 = -1;
                pointerID1 = -1;
                pointerID2 = -1;
                oldLocationP1.set(-1.0f,-1.0f);
                oldLocationP2.set(-1.0f,-1.0f);
                // 次ユーザ入力のために操作状態初期化
                operationType = OperationType.None;
                // 指定数以内の移動カウント
                // The movement count within the specified number
                moveCount = 0;

                renderer.setMoving(false);
                renderer.changeOutlineViewModeByRadius();
                requestRender();
                return true;

            // 1本の指を離す
            // Remove 1 Finger
            case MotionEvent.ACTION_POINTER_UP:
                // Forwarded before the slots change, so the detector sees the lifted finger.
                if(operationType == OperationType.Scale) scaleGestureDetector.onTouchEvent(e);
                // 離された指の登録を解除し、残った指の座標を保持する
                // Unregister the released finger and keep the coordinates of the remaining one
                if (pointerId == pointerID1) {
                    pointerIndex1 = -1;
                    pointerID1   = -1;
                    oldLocationP1.set(-1.0f,-1.0f);
                    // The remaining finger's location is re-read so its next delta starts from
                    // where it is now.
                    if(pointerIndex2 >= 0 && pointerIndex2 <= e.getPointerCount()-1) oldLocationP2.set(e.getX(pointerIndex2), e.getY(pointerIndex2));
                    else                                                            oldLocationP2.set(-1.0f,-1.0f);
                } else if (pointerId == pointerID2) {
                    pointerIndex2 = -1;
                    pointerID2   = -1;
                    if(pointerIndex1 >= 0 && pointerIndex1 <= e.getPointerCount()-1) oldLocationP1.set(e.getX(pointerIndex1), e.getY(pointerIndex1));
                    else                                                            oldLocationP1.set(-1.0f,-1.0f);
                    oldLocationP2.set(-1.0f,-1.0f);
                }
                // 平行移動は2本指の操作のため、1本指になったら回転に戻す
                // Translation needs two fingers, so fall back to rotation
                if(operationType == OperationType.Translate) operationType = OperationType.Rotate;
                return true;

            default:
                // Returning false leaves other actions unhandled by this view.
                return false;
        }
    }

    /**
     * Constructor内部処理メソッド
     * Inner processing method of the constructor.
     * @param context ActivityオブジェクトのContext　Activity object's context
     */
    private void initialize(Context context) {
        // onTouchEvent assumes the detectors and renderer exist, so every constructor calls this.
        // The GLSurfaceView calls below must run in this order: the depth-buffer config chooser
        // before setRenderer, and the render mode after it. RENDERMODE_WHEN_DIRTY is why every
        // state change above calls requestRender().
        Log.d(TAG, "initialize");
        // GestureDetector初期化
        // Initialize the GestureDetector
        gestureDetector = new GestureDetector(context, onGestureListener);
        scaleGestureDetector = new ScaleGestureDetector(context, onScaleGestureListener);
        // レンダラー＝Rendererインスタンス作成
        // Create the renderer object
        renderer = new ModelRenderer(context);
        // EGLコンテキストの設定
        // Set the EGL context
        super.setEGLConfigChooser(true);
        // レンダラーを設定
        // Set the model renderer
        super.setRenderer(renderer);
        // 描画をリクエストがあった時のみに変更
        // Make it changed to be rendered only when requested
        super.setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * ダブルタップ検知用リスナー
     * Listener for detecting double taps
     */
    private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Only onDoubleTapEvent is overridden. It returns true for each event of the second tap,
        // so those events skip onTouchEvent's own handling.
        private static final String TAG = "SimpleOnGestureListener";

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            // 画面をダブルタップするとカメラを初期位置に戻す
            // Double tap resets the camera
            Log.d(TAG, "onDoubleTapEvent");
            renderer.initCamera();
            renderer.setMoving(false);
            renderer.changeOutlineViewModeByRadius();
            requestRender();
            return true;
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // スケーリング操作
            // Scaling operation
            float sf = (detector.getScaleFactor() - 1f) * SCALING_FACTOR;
            // Inverted so spreading the fingers gives a negative value. A factor of 1.1 gives (0.1
            // * 2) * -1 = -0.2, and 0.9 gives +0.2. Scaling is centred on the view, not on the
            // gesture focus.
            sf *= -1;
            float centerXPos = getWidth() / 2f;
            float centerYPos = getHeight() / 2f;

            renderer.scaling(sf, centerXPos, centerYPos);
            renderer.setMoving(true);
            renderer.changeOutlineViewModeByRadius();
            requestRender();
            return true;
        }

        // 2本の指でのタッチが認識された時のイベントです
        // This event is fired when touch with 2 fingers are detected
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to deliver onScale.
            Log.d(TAG, "onScaleBegin");
            return true;
        }

        @Override
        public  void onScaleEnd(ScaleGestureDetector detector) {
            Log.d(TAG, "onScaleEnd");
            super.onScaleEnd(detector);
        }
    };
}
