/*
 * Shows the snapshots held in the shared Globals list, one per page in a swipeable pager. A
 * thumbnail strip, the toolbar and the system bars are shown or hidden together as one navigation
 * layer. onCreate reads the display style and block name from the launching intent, picks the
 * theme before inflating the layout, and counts pages before the pager adapter is attached so its
 * page count is right. Page changes update the title and, once scrolling settles, the thumbnail
 * strip's current page. When the activity is destroyed it clears the shared snapshot list.
 */
package com.belnonex.vpsapviewer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.belnonex.vpsapviewer.importer.SnapshotData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class SnapshotActivity extends AppCompatActivity{
    private static final String TAG = "SnapshotActivity";
    public static final String KEY_STYLE_POPUP = "popup";
    public static final String KEY_STYLE_OVERLAP = "overlap";
    public static final String KEY_VIEW_PAGE = "PAGE";

    // 自動的に非表示になるまでの時間
    private static final long DELAY_TIME = 4000;
    // タイトル表示文字列
    public static final String FORMAT_WITH_SNAPSHOT_TITLE = "%s : %s";

    // ナビゲーション縦横の画面に対する割合ｎ分の1
    private static final int THUMBNAIL_HORIZONTAL_RATE = 8;
    /**
     * The thumbnail strip's height is the screen height below the status bar divided by these: one
     * eighth in landscape, one twelfth in portrait.
     */
    private static final int THUMBNAIL_VERTICAL_RATE = 12;

    // 表示スタイル
    private String viewStyle;

    // スナップショットの総ページ数
    public int totalPages			= 0;
    /**
     * Index of the last selected page. The thumbnail strip and the image reset in
     * setNavigationDisp both use it.
     */
    private int lastPosition        = 0;

    SnapshotViewPager mViewPager                = null;
    private SnapshotPageFragmentStatePagerAdapter mViewPagerAdapter   = null;

    // 画像の表示倍率
    public float sizeRatio;

    // 画面の高さ
    private int windowHeight;

    // ナビゲーションバーが表示されているか
    public boolean navigationDispFlg 	= false;

    // サムネイルが表示されているか
    private boolean thumbnailVisibility = true;

    // ポップアップか否か
    boolean isPopup					= false;

    // タイトル文字列
    private String blockName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 表示スタイルの取得
        Intent intent = getIntent();
        viewStyle = intent.getStringExtra(Globals.EXTRA_NAME_SNAPSHOT_VIEW_STYLE);
        blockName = intent.getStringExtra(Globals.EXTRA_NAME_SNAPSHOT_VIEW_BLOCK_NAME);
        // ポップアップ指定
        if (viewStyle.equals(KEY_STYLE_POPUP)) {
            isPopup = true;
        }
        // ポップアップ以外はアクションバーなしのテーマを使う
        if (!isPopup){
            // The theme has to be applied before setContentView, or the inflated layout would use
            // the manifest theme.
            setTheme(R.style.AppTheme_NoActionBar);
        }
        setContentView(R.layout.activity_snapshot);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // ポップアップ専用設定
        if (isPopup) {
            toolbar.setTitleTextAppearance(this, R.style.PopupTitleText);
            // A popup is as wide as its content and two thirds of the display height. For a
            // 1920-pixel display, 1920 / 3 * 2 = 1280.
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, SnapshotActivity.getHeightPixel(this) / 3 * 2);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(!isPopup);
        }

        // Cached for getThumbnailHeight. onConfigurationChanged reads it again after a rotation.
        windowHeight = getHeightPixel(this);

        setSnapshotTitle(0);

        // Must run before initViewPager, since the adapter's getCount reads totalPages. It also
        // needs the shared snapshotListData to be filled before this activity starts.
        setTotalPages();
        // On this first call the pager and adapter do not exist yet, and the thumbnail flag
        // already matches. So only the action bar part takes effect, and the image reset is
        // skipped.
        setNavigationDisp(true);	// 最初から表示
        clearSizeRatio();		// 画像の表示倍率を正規化

        initViewPager();			// Viewpage初期化
    }

    // 端末の向き変更処理
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Height changes with orientation, so it is read again before the thumbnail strip is moved
        // to the current page.
        windowHeight = getHeightPixel(this);
        if(navigationDispFlg){
            SnapshotThumbnailFragment thumbnailFragment = (SnapshotThumbnailFragment)getFragmentManager().findFragmentById(R.id.snapshotThumbnail);
            thumbnailFragment.updateCurrentPage(mViewPager.getCurrentItem());
        }
        clearSizeRatio();		// 画像の表示倍率を正規化
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // ツールバー上の戻るボタンを処理する
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Globals g = Globals.getInstance();
        if(g.snapshotListData != null){
            // The shared list is emptied and dropped here, so the data does not outlive this
            // screen. A new SnapshotActivity needs it filled again first.
            g.snapshotListData.removeData();
            g.snapshotListData = null;
        }
    }

    /*******************/
    // 初期化
    /*******************/
    private void setTotalPages(){
        Globals g = Globals.getInstance();
        totalPages = g.snapshotListData.snapshots.size();

        SnapshotThumbnailFragment thumbnailFragment = (SnapshotThumbnailFragment) getFragmentManager().findFragmentById(R.id.snapshotThumbnail);
        thumbnailFragment.totalPages = totalPages;
    }
    // Viewpage初期化
    private void initViewPager(){
        mViewPager = (SnapshotViewPager)findViewById(R.id.snapshotViewPager);
        mViewPagerAdapter = new SnapshotPageFragmentStatePagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        // Viewpagerのイベント処理
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Waiting for the idle state moves the strip once per swipe, to the page the pager
                // settled on, and not during the drag.
                if(state == ViewPager.SCROLL_STATE_IDLE && navigationDispFlg){
                    SnapshotThumbnailFragment thumbnailFragment = (SnapshotThumbnailFragment)getFragmentManager().findFragmentById(R.id.snapshotThumbnail);
                    thumbnailFragment.updateCurrentPage(lastPosition);
                }
            }
            @Override
            public void onPageSelected(int position) {
                // ページが選択され、遷移した場合呼び出される
                lastPosition = position;
                // タイトル設定
                setSnapshotTitle(position);
            }

        });
    }
    private void setSnapshotTitle(int position){
        ArrayList<SnapshotData> datas = getSnapshotList();
        if(datas.size() > position){
            SnapshotData data = datas.get(position);
            String title = data.title;
            // A null or one-character title is treated as absent, and the title then shows the
            // block name alone. With block "A" and title "Front" the result is "A : Front".
            if(title != null && title.length() > 1){
                String titleStr = String.format(FORMAT_WITH_SNAPSHOT_TITLE, blockName, title);
                setTitle(titleStr);
            }else{
                setTitle(blockName);
            }
        }else{
            setTitle(blockName);
        }

    }

    // 画像の表示倍率を正規化
    private void clearSizeRatio(){
        sizeRatio = 0;
    }

    // スナップショット情報リスト取得
    public ArrayList<SnapshotData> getSnapshotList(){
        Globals g = Globals.getInstance();
        if(g.snapshotListData != null){
            return g.snapshotListData.snapshots;
        }else{
            // With no shared data an empty list is returned, so setSnapshotTitle falls back to the
            // block name instead of failing.
            return new ArrayList<SnapshotData>();
        }
    }
    // スナップショットデータ一件取得
    public SnapshotData getSnapshot(int page){
        Globals g = Globals.getInstance();
        if(g.snapshotListData != null && g.snapshotListData.snapshots != null){
            // Returns null only when no data is loaded. An index outside the list still throws
            // from ArrayList.get.
            return g.snapshotListData.snapshots.get(page);
        }else{
            return null;
        }
    }
    // スナップショット削除
    public void removeSnapshot(int page, HashMap<String, AsyncTask> tasks){
        Globals g = Globals.getInstance();
        if(g.snapshotListData != null){
            g.snapshotListData.removeSnapshot(page, tasks);
        }
    }

    /***************************/
    // ナビゲーション表示制御
    /***************************/

    // ナビゲーション全体の表示制御
    public void setNavigationDisp(boolean iFlag){
        setActionBarVisibility(iFlag);
        setThumbnailVisibility(iFlag);
        setNavigationVisibility(iFlag);
        // Set after the three visibility calls. getActionBarHeight and the scroll listener read
        // it.
        navigationDispFlg = iFlag;

        // 拡大率の初期化
        if(mViewPagerAdapter != null){
            // instantiateItem returns the fragment already held for that position or creates one.
            // Each show or hide therefore calls initImagePosition on the page being viewed.
            SnapshotViewPageFragment fragment = (SnapshotViewPageFragment) mViewPagerAdapter.instantiateItem(mViewPager, lastPosition);
            if(fragment != null && fragment.snapshotImageView != null){
                fragment.snapshotImageView.initImagePosition();
            }
        }
    }

    // アクションバーの表示制御
    public void setActionBarVisibility(boolean iVisibility){
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            if (iVisibility){
                actionBar.show();
            }else{
                actionBar.hide();
            }
        }
    }
    // システムバーの表示制御
    public void setNavigationVisibility(boolean iVisibility){
        if(mViewPager == null) return;
        if(iVisibility){
            mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }else{
            // Low profile dims the system bars rather than hiding them.
            mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
    // Thumbnailの表示
    public void setThumbnailVisibility(boolean iVisibility){
        // thumbnailVisibility starts true, so a call that repeats the current value does nothing,
        // including the first call from onCreate.
        if(thumbnailVisibility == iVisibility){
            return;
        }
        View thumbnailView = findViewById(R.id.snapshotThumbnail);
        if(thumbnailView != null){
            if(!iVisibility){
                thumbnailView.setVisibility(View.GONE);
            }else{
                thumbnailView.setVisibility(View.VISIBLE);
                // 現在表示されているページに移動する。
                SnapshotThumbnailFragment thumbnailFragment = (SnapshotThumbnailFragment)getFragmentManager().findFragmentById(R.id.snapshotThumbnail);
                // Showing the strip again scrolls it to the page last selected in the pager.
                thumbnailFragment.updateCurrentPage(lastPosition);
            }
        }
        thumbnailVisibility = iVisibility;
    }


    /***************************/
    // ナビゲーションサイズ取得
    /***************************/

    // サムネイルの高さ計算
    public int getThumbnailHeight(){
        // Example: a window 1920 high with a 72-pixel status bar leaves 1848, so the strip is 231
        // pixels in landscape and 154 in portrait.
        int heightBelowStatusBar = windowHeight - getStatusBarHeight();
        // 横
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            return heightBelowStatusBar / THUMBNAIL_HORIZONTAL_RATE;
        }else{
            return heightBelowStatusBar / THUMBNAIL_VERTICAL_RATE;
        }
    }
    // ステータスバーの高さ取得
    public int getStatusBarHeight(){
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top edge of the visible frame is where content starts below the status bar, and it
        // is taken as the status bar height.
        return rect.top;    // ステータスバーの高さ
    }
    // アクションバーの高さ取得
    public int getActionBarHeight(){
        ActionBar actionBar = getSupportActionBar();
        // 表示されていれば高さ取得
        if(actionBar != null && navigationDispFlg ){
            return actionBar.getHeight();
        }else{
            return 0;
        }
    }

    /***************************/
    // サイズ対処画素を取得する
    /***************************/
    public void setSizeRatio(float ratio) {
        sizeRatio = ratio;
    }

    public static int getHeightPixel(Context context)
    {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        try {
            // Reads the noncompatHeightPixels field through reflection. If the field is absent or
            // the read throws anything, the plain heightPixels of the default display is used
            // instead.
            Class c = Class.forName("android.util.DisplayMetrics");
            Field f = c.getField("noncompatHeightPixels");
            return f.getInt(dm);
        } catch (Throwable e) {
            return dm.heightPixels;
        }
    }

    // PagerAdapter sub-classes //
    private class SnapshotPageFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        public SnapshotPageFragmentStatePagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }
        @Override
        public Fragment getItem(int position) {
            // Each page fragment is built from its position alone. The state adapter may destroy
            // it and build it again as the user swipes.
            return SnapshotViewPageFragment.newInstance(position);
        }
        @Override
        public int getCount() {
            // With no pages the pager still reports one page, so it always holds at least one
            // fragment.
            if(totalPages == 0){
                return 1;
            }else{
                return totalPages;
            }
        }
    }
}
