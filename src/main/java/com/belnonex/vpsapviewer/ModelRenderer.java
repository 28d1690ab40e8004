/*
 * Drives the OpenGL ES 1.x drawing of one model scene as a GLSurfaceView renderer. The camera is
 * an orbit around a look-at point, stored as three angles (direction, zenith, tilt), a view radius
 * and an eye distance. Touch handlers (rotation, translation, scaling) change those values and
 * rebuild the eye and up vectors, and onDrawFrame turns them into an orthographic projection plus
 * a look-at matrix on every frame. setDFMData only clears the scene; the next onDrawFrame rebuilds
 * it from the model data, which needs the GLManager that onSurfaceChanged creates. The
 * drag-rotation path reads the angles back out of the rotated basis through calcRotateAngle, so
 * that getCameraVector can rebuild the same orientation later.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import com.belnonex.vpsapviewer.gles.GLManager;
import com.belnonex.vpsapviewer.gles.ModelScene;
import com.belnonex.vpsapviewer.importer.DFMData;
import com.belnonex.vpsapviewer.importer.DFMDefines;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * モデルレンダラクラス．
 * 
 */
class ModelRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "ModelRenderer";

    /** カメラ初期化時の真上からの方向角 */
    private static final float AZIMUTH = 45f;

    /** カメラ初期化時の真上からの仰角 */
    private static final float ZENITH_ANGLE = 54f;

    /** 視野サイズからの視点距離の倍率 */
	private static final float BOUND_RATE = 2.5f;

    /** 視野サイズからのクリップ面の奥行き深さの倍率 */
	private static final float FAR_RATE = 5f;

    /** 背景色 */
    private final float[] backColor = { 1.0f, 1.0f, 1.0f, 1.0f };

    /** モデルシーン */
    private ModelScene scene = null;
    
    /** モデルデータ */
    private DFMData dfmData = null;

    /** GLマネージャーオブジェクト */
    private GLManager glManager = null;

    /** 画面幅 */
    private float width = 0f;

    /** 画面高さ */
    private float height = 0f;

    //カメラパラメータ
    private final Vector3 mEyeDirection = new Vector3();
    /**
     * Point the camera orbits and looks at; eye = mLookAtPos + mViewDistance * mEyeDirection, so
     * mEyeDirection is a unit vector pointing from the look-at point back toward the eye.
     */
    private final Vector3 mLookAtPos = new Vector3();
    private final Vector3 mUp = new Vector3();
    private final Vector3 mEye = new Vector3();
    /**
     * Degrees of rotation per pixel of drag, set in onSurfaceChanged as 360 divided by the screen
     * width or height.
     */
    private float mDirDiff = 0f;
    private float mZenDiff = 0f;
    /**
     * Camera angles in degrees; drag rotation keeps each of them in [0, 360).
     */
    private float mDirectAngle = AZIMUTH;
    private float mZenithAngle = ZENITH_ANGLE;
    private float mTiltAngle = 0f;
    /**
     * Half the height or width of the orthographic view volume, whichever is smaller on screen;
     * zooming changes only this value, never mViewDistance.
     */
    private float mViewRadius = 0f;
    private float mViewDistance = 0f;
    /**
     * Near and far clip depths measured from the eye; near is 0 and far is 12.5 times mViewRadius,
     * so the whole bounding sphere fits (it spans 1.5 to 3.5 radii from the eye).
     */
    private float mZNear = 0f;
    private float mZFar = 0f;
    private float mAspect = 1f;

    // 属性
    private Context context = null;
    
    /** デバッグログ用フラグ１ */
    private final boolean debugPrint1 = false;

    /** デバッグ表示用フラグ */
    private final boolean debugFPS = false;

    /** インターバル計測用時刻 */
    private Long intervalOld = 0L;
    private Long intervalNew = intervalOld;


    /**
     * コンストラクタ．
     * @param context  コンテキスト
     */
    public ModelRenderer(Context context) {
        Log.d(TAG, "ModelRenderer");
        this.context = context;
    }

    /**
     * Rendererのコールバックメソッド
     * サーフェスが生成された直後に呼ばれる．
     * @param gl  GL10
     * @param config  EGLConfig
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");

        //GLのバージョンを取得するサンプル
        Log.d(TAG, String.format("GL_VERSION=%s", gl.glGetString(GL10.GL_VERSION)));
        Log.d(TAG, String.format("GL_RENDERER=%s", gl.glGetString(GL10.GL_RENDERER)));
        Log.d(TAG, String.format("GL_VENDOR=%s", gl.glGetString(GL10.GL_VENDOR)));

        //GLの設定値を取得するサンプル
        int[] settingValue = new int[2];
        gl.glGetIntegerv(GL11.GL_MAX_ELEMENTS_INDICES, settingValue, 0);
        Log.d(TAG, String.format("GL_MAX_ELEMENTS_INDICES=%d", settingValue[0]));
        gl.glGetIntegerv(GL11.GL_MAX_ELEMENTS_VERTICES, settingValue, 0);
        Log.d(TAG, String.format("GL_MAX_ELEMENTS_VERTICES=%s", settingValue[0]));
        gl.glGetIntegerv(GL11.GL_MAX_LIGHTS, settingValue, 0);
        Log.d(TAG, String.format("GL_MAX_LIGHTS=%d", settingValue[0]));
        gl.glGetIntegerv(GL11.GL_MAX_MODELVIEW_STACK_DEPTH, settingValue, 0);
        Log.d(TAG, String.format("GL_MAX_MODELVIEW_STACK_DEPTH=%d", settingValue[0]));
        gl.glGetIntegerv(GL11.GL_MAX_PROJECTION_STACK_DEPTH, settingValue, 0);
        Log.d(TAG, String.format("GL_MAX_PROJECTION_STACK_DEPTH=%d", settingValue[0]));
        gl.glGetIntegerv(GL11.GL_MAX_TEXTURE_SIZE, settingValue, 0);
        Log.d(TAG, String.format("GL_MAX_TEXTURE_SIZE=%d", settingValue[0]));
        gl.glGetIntegerv(GL11.GL_MAX_TEXTURE_STACK_DEPTH, settingValue, 0);
        Log.d(TAG, String.format("GL_MAX_TEXTURE_STACK_DEPTH=%d", settingValue[0]));
        gl.glGetIntegerv(GL11.GL_MAX_TEXTURE_UNITS, settingValue, 0);
        Log.d(TAG, String.format("GL_MAX_TEXTURE_UNITS=%d", settingValue[0]));
        gl.glGetIntegerv(GL11.GL_MAX_VIEWPORT_DIMS, settingValue, 0);
        Log.d(TAG, String.format("GL_MAX_VIEWPORT_DIMS=%d,%d", settingValue[0], settingValue[1]));
    }

    /**
     * Rendererのコールバックメソッド
     * サーフェスサイズが変化したときに呼ばれる．
     * @param gl  GL10
     * @param width  サーフェス幅
     * @param height  サーフェス高さ
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged"
                + " width=" + width + ", height=" + height
                + ", glManager=" + glManager);
        // A new GLManager is created on every size change, and convertModel hands it to
        // ModelScene, so a scene can only be built after the first onSurfaceChanged.
        this.width = width;
        this.height = height;

        gl.glViewport(0, 0, width, height);
        mAspect = (float)width / (float)height;
        // Example: width 1080 gives 360/1080 ≈ 0.333 degrees per pixel, so dragging across the
        // full width turns the view one full turn.
        mDirDiff = 360.0f/width;
        mZenDiff = 360.0f/height;

        gl.glEnable(GL11.GL_DEPTH_TEST);
        gl.glEnable(GL11.GL_BLEND);
        gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        //GLManager作成
        glManager = new GLManager((GL11)gl, width, height, context);
    }

    /**
     * Rendererのコールバックメソッド
     * 描画を行う．
     * @param gl  GL10
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClearColor(backColor[0], backColor[1], backColor[2], backColor[3]);
        gl.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        // Builds the scene on the GL thread the first frame after setDFMData; failures are only
        // printed, and drawing continues with the camera state left as it was.
        if ((scene == null) && (dfmData != null)) {

            try{
                // Order matters: convertModel creates the scene, initCamera then resets the angles
                // to their defaults and recomputes the camera from the visible bounds, and only
                // then is the outline mode chosen from the new radius.
                convertModel();
                initCamera();

                changeOutlineViewModeByRadius();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    	//視点を設定
        // カリング
        gl.glEnable(GL11.GL_CULL_FACE);
        gl.glCullFace(GL11.GL_BACK); // 裏側をカリング

        gl.glMatrixMode(GL11.GL_PROJECTION);
        gl.glLoadIdentity();
        // The smaller screen dimension always spans 2 * mViewRadius; e.g. with aspect 1.5 and
        // radius 10, x runs from -15 to 15 and y from -10 to 10. point2Vector uses the same pixel
        // scale.
        if(mAspect >= 1.0f){
            gl.glOrthof(-mViewRadius*mAspect, mViewRadius*mAspect, -mViewRadius, mViewRadius, mZNear, mZFar);
        } else {
            gl.glOrthof(-mViewRadius, mViewRadius, -mViewRadius/mAspect, mViewRadius/mAspect, mZNear, mZFar);
        }
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glLoadIdentity();
        GLU.gluLookAt(gl, mEye.x, mEye.y, mEye.z,
                mLookAtPos.x, mLookAtPos.y, mLookAtPos.z,
                mUp.x, mUp.y, mUp.z);

        //ライティング
        lighting(gl);

        // ライティング有効
        gl.glEnable(GL11.GL_LIGHTING);
        gl.glEnable(GL11.GL_LIGHT0);

        {
            // w = 1 makes LIGHT0 a positional light; because it is set after gluLookAt, the
            // modelview matrix places it at the eye, so the light moves with the camera.
            float[] lightDir = { mEye.x, mEye.y, mEye.z, 1.0f };
            gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_POSITION, lightDir, 0);
        }

        // Before any model is loaded, only the background clear and the camera setup run.
        if (!(scene == null)) {
            scene.draw();
        }
    }

    /*=== よく使うメソッド群 ==============================*/
    /**
     * モデルデータを設定
     * @param dfmData  モデルデータ
     */
    public void setDFMData(final DFMData dfmData) {
        Log.d(TAG, "setDFMData() start. dfmData=" + dfmData);
        if (dfmData != null) {
            // Both branches clear the scene and store the argument, so passing null also drops the
            // model, and the next frame draws nothing.
            this.scene = null;
            this.dfmData = dfmData;
        } else {
            this.scene = null;
            this.dfmData = null;
        }
        Log.d(TAG, "setDFMData() end.");
    }

    /**
     * カメラを初期化
     */
    public void initCamera() {
        // resetRendererParameter runs before setupCameraParameter, so the default angles are used;
        // without a scene the reset still happens but the camera vectors stay zero.
        if (dfmData != null) {
            resetRendererParameter();
            setupCameraParameter();
        }
    }

    /**
     * モデルを回転
     * @param x  x座標
     * @param y  y座標
     * @param xOld  前のx座標
     * @param yOld  前のy座標
     */
    public void rotation(float x, float y, float xOld, float yOld) {
        float dx = x - xOld;
        float dy = y - yOld;
        // Ignores moves shorter than FLT_EPSILON so that atan2 in setCamera never sees a zero
        // vector.
        if((float)Math.sqrt( dx*dx+dy*dy ) > Globals.FLT_EPSILON){
            // Uses the larger degrees-per-pixel value, which belongs to the shorter screen side;
            // e.g. 1080x1920 picks 0.333 over 0.1875.
            if( mDirDiff > mZenDiff ){
                setCamera(dx, dy, mDirDiff, mViewDistance, dfmData.getUpCoord());
            } else {
                setCamera(dx, dy, mZenDiff, mViewDistance, dfmData.getUpCoord());
            }
        }
    }

    /**
     * モデルを平行移動
     * @param x  x座標
     * @param y  y座標
     * @param xOld  前のx座標
     * @param yOld  前のy座標
     */
    public void translation(float x, float y, float xOld, float yOld) {
        float dx = x - xOld;
        float dy = y - yOld;
        if((float)Math.sqrt(dx*dx+dy*dy ) > Globals.FLT_EPSILON){
            // Adding half the screen size turns the drag delta into an offset from the screen
            // center, so point2Vector returns the look-at point moved by -dx, -dy pixels in world
            // units; e.g. radius 10 on a 1000-pixel-wide portrait screen moves it 1 unit per 50
            // pixels.
            Vector3 newLookAtPos = point2Vector(mViewRadius, dx+width/2.0f, dy+height/2.0f, width, height);
            mLookAtPos.set(newLookAtPos);
            setCamera(mViewDistance);
        }
    }

    /**
     * モデルを拡大縮小
     * @param scale  スケール値
     * @param x  x座標
     * @param y  y座標
     */
    public void scaling(float scale, float x, float y) {
        // World point under the finger before the zoom.
        Vector3 anchor = point2Vector(mViewRadius, x, y, width, height);
        Vector3 newLookAtPos = new Vector3();
        // A zero newGaze makes pointZoom only rescale mViewRadius by (1 + scale); e.g. scale -0.5
        // turns radius 10 into 5. It returns false, changing nothing, when scale is about zero or
        // the radius would not stay positive.
        if (pointZoom(scale, anchor, newLookAtPos) == false) return;
        setCamera(mViewDistance);
        // Maps the same screen point with the new radius, then shifts the look-at point by the
        // difference. The anchor stays under the finger: if it was 2 units right of the look-at
        // point, after the halving it maps to 1 unit, and the look-at point moves 1 unit right.
        newLookAtPos = point2Vector(mViewRadius, x, y, width, height);
        if (pointZoom(scale, anchor, newLookAtPos) == false) return;
        setCamera(mViewDistance);
    }

    /**
     * 背景色を設定
     * @param color  背景色
     */
    public void setBackColor(Color color) {
        backColor[0] = color.r;
        backColor[1] = color.g;
        backColor[2] = color.b;
        backColor[3] = color.a;
    }

    /**
     * モデルの移動状態を設定
     * @param moving  移動状態
     */
    public void setMoving(boolean moving) {
        // Requires a built scene; scene is null until the first frame after setDFMData.
        scene.setMoving(moving);
    }
    
    /**
     * モデルの移動状態を取得
     * @return  移動状態
     */
    public boolean isMoving() {
        return scene.isMoving();
    }

    /*=== 以下，privateメソッド群 ============================*/

    public void changeOutlineViewModeByRadius(){
        // Passes the current view radius, so it must run after setupCameraParameter has sized the
        // view.
        scene.changeOutlineViewByRadius(mViewRadius);
    }

    /**
     * モデルデータをシーンに変換する
     */
    private void convertModel() {
        Log.d(TAG, "convertModel dfmData=" + dfmData);
        if (!(dfmData == null)) {
            scene = new ModelScene(glManager, dfmData);
            // These full bounds are only logged; the camera is sized from getVisibleBounds in
            // setupCameraParameter.
            Vector3[] bounds = scene.getBounds();
            
            Log.d(TAG, String.format("convertModel minVec=(%f,%f,%f) maxVec=(%f,%f,%f)",
                                        bounds[0].x, bounds[0].y, bounds[0].z,
                                        bounds[1].x, bounds[1].y, bounds[1].z));

            setupCameraParameter();
        }
    }

    /**
     * カメラパラメータを初期化
     */
    private void setupCameraParameter() {
        // シーンが無ければ無視
        if (scene == null) {
            return;
        }
        Log.d(TAG, "setupCameraParameter");

        Vector3[] bounds = scene.getVisibleBounds();
        Vector3 boundsDiff = new Vector3(bounds[1]);
        boundsDiff.minus(bounds[0]);
        // The radius is half the diagonal of the visible bounding box; e.g. bounds (0,0,0) to
        // (6,8,0) give radius 5, eye distance 12.5 and far plane 62.5, looking at (3,4,0).
        mViewRadius = boundsDiff.length() * 0.5f;
        mViewDistance = mViewRadius * BOUND_RATE;
        mZNear = 0f;
        mZFar = mViewDistance * FAR_RATE;

        // 注視座標
        Vector3 lookAtPos = new Vector3((bounds[1].x + bounds[0].x) * 0.5f,
                                        (bounds[1].y + bounds[0].y) * 0.5f,
                                        (bounds[1].z + bounds[0].z) * 0.5f);
        mLookAtPos.set(lookAtPos);

        setCamera(mViewDistance);
    }

    /**
     * ライティング
     * @param gl  GL10
     */
    private void lighting(GL10 gl) {
        // ライトの構成．
        gl.glLightfv(
                GL11.GL_LIGHT0,
                GL11.GL_DIFFUSE, 
                new float[] { 1.0f, 1.0f, 1.0f, 1.0f }, 
                0);
        gl.glLightfv(
                GL11.GL_LIGHT0,
                GL11.GL_AMBIENT, 
                new float[] { 0.2f, 0.2f, 0.2f, 1.0f }, 
                0);
        gl.glLightfv(
                GL11.GL_LIGHT0,
                GL11.GL_SPECULAR, 
                new float[] { 1.0f, 1.0f, 1.0f, 1.0f }, 
                0);
    }

    /**
     * パラメータをリセット
     */
    private void resetRendererParameter() {
        // Zero vectors here are overwritten by setupCameraParameter, which recomputes the look-at
        // point from the bounds and the direction and up vectors from the default angles 45, 54
        // and 0.
        mEyeDirection.set(0f, 0f, 0f);
        mLookAtPos.set(0f, 0f, 0f);
        mUp.set(0f, 0f, 0f);
        mEye.set(0f, 0f, 0f);
        mDirectAngle = AZIMUTH;
        mZenithAngle = ZENITH_ANGLE;
        mTiltAngle = 0f;
    }

    /**
     * カメラパラメータを設定
     * @param eyeDistance  視点距離
     */
    private void setCamera(float eyeDistance) {
        // The direction and up vectors are rebuilt from the three stored angles, so any drag
        // rotation must first be written back into those angles, as setCamera(dx,...) does.
        getCameraVector(mDirectAngle, mZenithAngle, mTiltAngle, dfmData.getUpCoord(), mEyeDirection, mUp);
        // The eye sits eyeDistance along the direction vector from the look-at point.
        mEye.set( mLookAtPos.x + eyeDistance * mEyeDirection.x,
                  mLookAtPos.y + eyeDistance * mEyeDirection.y,
                  mLookAtPos.z + eyeDistance * mEyeDirection.z);
    }

    /**
     * カメラパラメータを設定
     * @param dx  x方向の移動量
     * @param dy  y方向の移動量
     * @param diff  差分
     * @param eyeDistance  視点距離
     * @param upCoord  上向き座標系
     */
    private void setCamera(float dx, float dy, float diff, float eyeDistance, DFMDefines.UpCoord upCoord) {
        float[] angle = new float[3];
        Vector3 right = new Vector3();
        // Builds the current camera basis as rows: right (up x direction), up and view direction.
        right.cross(mUp, mEyeDirection);
        Matrix3 prevCoord = new Matrix3(right.x, right.y, right.z,
                                        mUp.x, mUp.y, mUp.z,
                                        mEyeDirection.x, mEyeDirection.y, mEyeDirection.z);
        // atan2 gives (-pi, pi], so yaw lands in (0, 2pi] after the wrap; rotMat1 spins the
        // right/up pair about the view axis toward the drag direction.
        double yawRad = 2.0f*Math.PI- Math.atan2(dy, -dx);
        if (yawRad > 2.0f*Math.PI) yawRad -= 2.0f*Math.PI;
        float cos = (float)(Math.cos(yawRad));
        float sin = (float)(Math.sin(yawRad));
        Matrix3 rotMat1 = new Matrix3(
                 cos, -sin,  0,
                 sin,  cos,  0,
                   0,    0,  1);
        Matrix3 multipled = new Matrix3();
        multipled.multiply(rotMat1, prevCoord);
        Vector3 rotVec = new Vector3(-dx, dy, 0);
        // The tilt of the view axis is the degrees-per-pixel value times the drag length; e.g.
        // 0.333 degrees/pixel and a 30-pixel drag give 10 degrees.
        double dRad = diff * (Math.PI / 180.0) * rotVec.length();
        cos = (float)(Math.cos(dRad));
        sin = (float)(Math.sin(dRad));
        Matrix3 rotMat2 = new Matrix3(
                 cos,  0,  sin,
                   0,  1,    0,
                -sin,  0,  cos);
        Matrix3 multipled2 = new Matrix3();
        multipled2.multiply(rotMat2, multipled);
        // The third row of the rotated basis is the new view direction; it is normalized to remove
        // float drift.
        mEyeDirection.set(multipled2.m[2][0], multipled2.m[2][1], multipled2.m[2][2]);
        mEyeDirection.normalize();
        mEye.set( mLookAtPos.x + eyeDistance * mEyeDirection.x,
                  mLookAtPos.y + eyeDistance * mEyeDirection.y,
                  mLookAtPos.z + eyeDistance * mEyeDirection.z);

        // Rebuilds right and up from the new direction so the three vectors stay orthonormal
        // before the angles are read back.
        right = new Vector3();
        right.cross(mUp, mEyeDirection);
        right.normalize();
        mUp.cross(mEyeDirection, right);
        mUp.normalize();

        Matrix3 nextCoord = new Matrix3(right.x, right.y, right.z,
                                        mUp.x, mUp.y, mUp.z,
                                        mEyeDirection.x, mEyeDirection.y, mEyeDirection.z);
        // Stores the basis as angles so that later calls to setCamera(eyeDistance), from
        // translation or zoom, keep this orientation.
        calcRotateAngle(nextCoord, upCoord, angle);
        mDirectAngle = angle[0];
        mZenithAngle = angle[1];
        mTiltAngle = angle[2];
    }

    /**
     * 回転角を算出
     * @param coord  3x3行列
     * @param upCoord 上向き座標系
     * @param angle  回転角配列（方向角，仰角，ひねり角）
     */
    private void calcRotateAngle(Matrix3 coord, DFMDefines.UpCoord upCoord, float[] angle) {
        float direct, zenith, tilt;
        Matrix3 mat = new Matrix3(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        // Each case matrix is the transpose, and so the inverse, of the zupMat that
        // getCameraVector uses for the same upCoord; change the two tables together or the angles
        // will no longer round-trip.
        switch (upCoord) {
        case X:
            mat.m[2][0] = 1;
            mat.m[1][1] = -1;
            mat.m[0][2] = 1;
            break;
        case Y:
            mat.m[0][0] = 1;
            mat.m[2][1] = 1;
            mat.m[1][2] = -1;
            break;
        default: //Z
            mat.m[1][0] = -1;
            mat.m[0][1] = 1;
            mat.m[2][2] = 1;
            break;
        }
        // Only the right (row 0) and view (row 2) axes are needed to recover all three angles.
        Vector3 xDir = new Vector3(coord.m[0][0], coord.m[0][1], coord.m[0][2]);
        Vector3 zDir = new Vector3(coord.m[2][0], coord.m[2][1], coord.m[2][2]);
        xDir.multiply(mat);
        zDir.multiply(mat);

        //方向角の算出
        Vector3 xDirXY = new Vector3(xDir);
        xDirXY.z=0;
        // If the right axis is nearly vertical its XY projection has no usable heading, so the
        // direction angle falls back to 0.
        if (xDirXY.length() > Globals.FLT_EPSILON) {
            Matrix3 xMat = new Matrix3(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f);
            xDirXY.multiply(xMat);
            direct = (float)(Math.atan2(xDirXY.y, xDirXY.x) / Math.PI * 180.0);
            // Snaps tiny results to exactly 0 so that -1e-8 is not wrapped to 360; the next line
            // then maps (-180, 0) into (180, 360).
            if(Math.abs(direct) < Globals.FLT_EPSILON) direct = 0f;
            if (direct < 0) direct += 360.0f; // 0 ~ 360.0にする.
        } else {
            direct = 0f;
        }

        //方向角回転
        double dirRad = -direct * (Math.PI / 180.0);
        float cosD = (float)(Math.cos(dirRad));
        float sinD = (float)(Math.sin(dirRad));
        Matrix3 dirMat = new Matrix3(
                 cosD, -sinD,    0,
                 sinD,  cosD,    0,
                    0,     0,    1);
        xDir.multiply(dirMat);

        //ひねり角の算出
        xDir.y=0;
        // As with the direction angle, a degenerate projection yields tilt 0.
        if (xDir.length() > Globals.FLT_EPSILON) {
            Matrix3 xMat = new Matrix3(1f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f);
            xDir.multiply(xMat);
            tilt = (float)(Math.atan2(xDir.y, xDir.x) / Math.PI * 180.0);
            if(Math.abs(tilt) < Globals.FLT_EPSILON) tilt = 0f;
            if (tilt < 0) tilt += 360.0f; // 0 ~ 360.0にする
        } else {
            tilt = 0f;
        }

        //ひねり角回転
        double tTheta = -tilt * (Math.PI / 180.0);
        float cosT = (float)(Math.cos(tTheta));
        float sinT = (float)(Math.sin(tTheta));
        Matrix3 tMat = new Matrix3(
                 cosT,     0, sinT,
                    0,     1,    0,
                -sinT,     0, cosT);

        //仰角の算出
        zDir.multiply(dirMat);
        // The view axis is brought back by undoing direction and then tilt, so only the zenith
        // rotation about X is left to measure.
        zDir.multiply(tMat);
        zDir.x=0;
        if (zDir.length() > Globals.FLT_EPSILON) {
            Matrix3 zMat = new Matrix3( 0f,  0f, 1f,
                                         0f, -1f, 0f,
                                         1f,  0f, 0f);
            zDir.multiply(zMat);
            zenith = (float)(Math.atan2(zDir.y, zDir.x) / Math.PI * 180.0);
            if(Math.abs(zenith) < Globals.FLT_EPSILON)
                zenith = 0f;
            else if (zenith < 0f)
                zenith += 360.0f;// 0 ~ 360.0にする
        } else {
            zenith = 0f;
        }
        angle[0] = direct;
        angle[1] = zenith;
        angle[2] = tilt;
    }

    /**
     * カメラ方向ベクトルを取得
     * @param directAngle  方向角
     * @param zenithAngle  仰角
     * @param tiltAngle  ひねり角
     * @param upCoord  上向き座標系
     * @param direct  方向ベクトル
     * @param up  上方向ベクトル
     */
    private void getCameraVector(float directAngle, float zenithAngle, float tiltAngle, DFMDefines.UpCoord upCoord, Vector3 direct, Vector3 up) {
        // 仰角
        double zenithRad = zenithAngle * (Math.PI / 180.0);
        // Rotations are applied to the Z-up camera frame in this order: zenith about X, then tilt
        // about Y, then direction about Z.
        float cos = (float)Math.cos(zenithRad);
        float sin = (float)Math.sin(zenithRad);
        Matrix3 zMat = new Matrix3(
                 1,    0,     0,
                 0,  cos, -sin,
                 0,  sin,  cos);

        // ひねり角
        double tiltRad = tiltAngle * (Math.PI / 180.0);
        cos = (float)Math.cos(tiltRad);
        sin = (float)Math.sin(tiltRad);
        Matrix3 tMat = new Matrix3(
                 cos,    0, sin,
                   0,    1,   0,
                -sin,    0, cos);

        // 方向角
        double directRad = directAngle * (Math.PI / 180.0);
        cos = (float)Math.cos(directRad);
        sin = (float)Math.sin(directRad);
        Matrix3 dMat = new Matrix3(
                 cos,  -sin,    0,
                 sin,   cos,    0,
                   0,     0,    1);
        // Maps the Z-up result into the model's up axis; with all angles 0, Z-up gives direction
        // (0,0,1) and up (-1,0,0), and Y-up gives direction (0,1,0) and up (0,0,-1).
        Matrix3 zupMat = new Matrix3(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        switch (upCoord) {
        case X:
            zupMat.m[2][0] = 1;
            zupMat.m[1][1] = -1;
            zupMat.m[0][2] = 1;
            break;
        case Y:
            zupMat.m[0][0] = 1;
            zupMat.m[2][1] = -1;
            zupMat.m[1][2] = 1;
            break;
        default: //Z
            zupMat.m[1][0] = 1;
            zupMat.m[0][1] = -1;
            zupMat.m[2][2] = 1;
            break;
        }
        
        // ベクトルを回転させる
        Vector3 nVec = new Vector3(0, 0, 1); // カメラ先端ベクトル（Z+座標系）
        nVec.multiply(zMat);
        nVec.multiply(tMat);
        nVec.multiply(dMat);
        Vector3 nUp = new Vector3(0, 1, 0); // カメラ上方向ベクトル（Z+座標系）
        nUp.multiply(zMat);
        nUp.multiply(tMat);
        nUp.multiply(dMat);
          
        // Z+座標→各座標系へ
        float x,y,z;
        // Row-by-column product: each output component is one zupMat row dotted with the vector.
        x = zupMat.m[0][0]*nVec.x + zupMat.m[0][1]*nVec.y + zupMat.m[0][2]*nVec.z;
        y = zupMat.m[1][0]*nVec.x + zupMat.m[1][1]*nVec.y + zupMat.m[1][2]*nVec.z;
        z = zupMat.m[2][0]*nVec.x + zupMat.m[2][1]*nVec.y + zupMat.m[2][2]*nVec.z;
        direct.set(x,y,z);
        direct.normalize();

        // Z+座標→各座標系へ
        x = zupMat.m[0][0]*nUp.x + zupMat.m[0][1]*nUp.y + zupMat.m[0][2]*nUp.z;
        y = zupMat.m[1][0]*nUp.x + zupMat.m[1][1]*nUp.y + zupMat.m[1][2]*nUp.z;
        z = zupMat.m[2][0]*nUp.x + zupMat.m[2][1]*nUp.y + zupMat.m[2][2]*nUp.z;
        up.set(x,y,z);
        up.normalize();
    }

    /**
     * ズーム
     * @param scale  スケール値
     * @param anchor  ズーム中心
     * @param newGaze  注視点の新しい座標
     * @return 正常終了ならtrue，異常終了ならfalse
     */
    private boolean pointZoom(float scale, Vector3 anchor, Vector3 newGaze) {
        Vector3 zero = new Vector3();
        // The zero newGaze is a flag meaning "rescale only"; any other newGaze means "shift the
        // look-at point by newGaze - anchor" and leaves the radius alone.
        if (newGaze.equals(zero)) {
            if (Math.abs(scale) <= Globals.DBL_EPSILON) return false;
            float newRadius = mViewRadius + scale * mViewRadius;
            if (newRadius <= 0f) return false;
            mViewRadius = newRadius;
        }
        if (!newGaze.equals(zero)) {
            Vector3 delta = new Vector3(newGaze);
            delta.minus(anchor);
            mLookAtPos.minus(delta);
        }
        return true;
    }

    /**
     * ズーム中心を取得
     * @param radius  モデルの囲む球の半径
     * @param x  スクリーン上の指の座標X
     * @param y  スクリーン上の指の座標Y
     * @param width  スクリーン幅
     * @param height  スクリーン高さ
     * @return アンカー座標
     */
    private Vector3 point2Vector(float radius, float x, float y, float width, float height) {
        float sphereU, sphereV, screenU, screenV;
        float radX, radY;
        // World units per pixel equal the radius over half the shorter screen side, matching the
        // orthographic extent set in onDrawFrame; e.g. radius 10 at width 1000 gives 0.02.
        if ((width / 2.0f) < (height / 2.0f)) {
            radX = radius / (width / 2.0f);
            radY = radX;
        } else {
            radY = radius / (height / 2.0f);
            radX = radY;
        }

        // Offsets are measured from the screen center and are positive to the left and upward;
        // e.g. x = 750 on a 1000-pixel width gives -250 pixels, which is -5 units.
        screenU = (width / 2.0f - x);
        screenV = (height/ 2.0f - y);
        sphereU = radX * screenU;
        sphereV = radY * screenV;

        Vector3 anchor = new Vector3(mLookAtPos);
        Vector3 right = new Vector3();
        // right = direction x up, which points opposite to the up x direction used in setCamera;
        // the sign of screenU accounts for this.
        right.cross(mEyeDirection, mUp);
        float lr = right.length();

        // Division by |right| is skipped when direction and up are almost parallel, which would
        // otherwise blow the offset up.
        if (!(lr <= Globals.FLT_EPSILON)) { //ほぼ真上or真下の場合は除算しない
            sphereU = sphereU/lr;
        }
        anchor.x += right.x * sphereU + mUp.x * sphereV;
        anchor.y += right.y * sphereU + mUp.y * sphereV;
        anchor.z += right.z * sphereU + mUp.z * sphereV;
      
        return anchor;
    }
}
