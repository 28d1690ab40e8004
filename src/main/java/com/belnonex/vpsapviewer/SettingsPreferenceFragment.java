/*
 * Builds the settings screen from an XML resource and stops two text entries, a background color
 * and a storage path, from staying empty by writing their defaults back when they are cleared. A
 * change listener is created in onCreate, registered in onResume and removed in onPause, so it
 * reacts only while the screen is in front. Summaries show the stored texts and the version
 * string, and they are refreshed on resume and after every change. The two threshold sliders get
 * their range and default here, before their views are bound.
 */
package com.belnonex.vpsapviewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.EditText;

public class SettingsPreferenceFragment extends PreferenceFragment {

    private static final String TAG = "SettingsPreferenceFrag";
    /**
     * Kept as a field so the same instance registered in onResume can be unregistered in onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定画面のレイアウトを適用する
        addPreferencesFromResource(R.xml.preference);

        // 値の変更リスナを作成
        changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Log.d(TAG, "onSharedPreferenceChanged");

                // 3Dモデルの背景色
                if (key.equals(getString(R.string.pref_key_bgcolor_3d_model))) {
                    EditTextPreference ep = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pref_key_bgcolor_3d_model));
                    String inputText = ep.getText();
                    // 空の場合はデフォルト値(白)を設定する
                    if (inputText.isEmpty()) {
                        ep.setText(Globals.DEFAULT_BG_COLOR_STR);
                    }
                // 保存先ディレクトリ
                }else if (key.equals(getString(R.string.pref_key_storage_path))) {
                    EditTextPreference ep = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pref_key_storage_path));
                    String inputText = ep.getText();
                    // 空の場合はデフォルト値を設定する
                    if (inputText.isEmpty()) {
                        // The default path is read from the shared Globals instance, not from a
                        // constant.
                        ep.setText(Globals.getInstance().defaultStoragePath);
                    }
                }
                // Runs for every key, so summaries follow an edit to any setting on this screen.
                reloadSummary();
            }
        };
        // 3dモデル背景色
        EditTextPreference ep = (EditTextPreference)getPreferenceScreen().findPreference(getString(R.string.pref_key_bgcolor_3d_model));
        EditText et = ep.getEditText();
        // The hint shows the default inside the edit box, which is the value an emptied entry is
        // replaced with.
        et.setHint(Globals.DEFAULT_BG_COLOR_STR);
        // 保存先ディレクトリ
        ep = (EditTextPreference)getPreferenceScreen().findPreference(getString(R.string.pref_key_storage_path));
        et = ep.getEditText();
        et.setHint(Globals.getInstance().defaultStoragePath);
        // 変化しきい値設定スライダーの設定（範囲とデフォルト値）
        SeekBarPreference sb = (SeekBarPreference)getPreferenceScreen().findPreference(getString(R.string.pref_key_outline_view_stopping_threshold));
        // These must be set here because SeekBarPreference reads its maximum and default only when
        // its view is bound. Without them both stay 0 and the bar has no range.
        sb.setMax(Globals.MAX_OUTLINE_VIEW_THRESHOLD_IN_STOPPING);
        sb.setDefault(Globals.DEFAULT_OUTLINE_VIEW_THRESHOLD_IN_STOPPING);
        sb = (SeekBarPreference)getPreferenceScreen().findPreference(getString(R.string.pref_key_outline_view_moving_threshold));
        sb.setMax(Globals.MAX_OUTLINE_VIEW_THRESHOLD_IN_MOVING);
        sb.setDefault(Globals.DEFAULT_OUTLINE_VIEW_THRESHOLD_IN_MOVING);
    }

    @Override
    public void onPause() {
        super.onPause();
        // リスナの解除
        SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadSummary();
        // リスナの登録
        SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
        sharedPrefs.registerOnSharedPreferenceChangeListener(changeListener);
    }

    // 設定項目に表示されるサマリを設定する。
    // 一部、入力値を含むものは個別設定。
    private void reloadSummary() {
        // 3Dモデルの背景色
        EditTextPreference ep = (EditTextPreference)getPreferenceScreen().findPreference(getString(R.string.pref_key_bgcolor_3d_model));
        // The summary is the raw stored text, which for these two entries the listener has just
        // checked for emptiness.
        ep.setSummary(ep.getText());
        // 保存先ディレクトリ
        ep = (EditTextPreference)getPreferenceScreen().findPreference(getString(R.string.pref_key_storage_path));
        ep.setSummary(ep.getText());
        // バージョン番号を設定
        Preference p = getPreferenceScreen().findPreference(getString(R.string.pref_key_version_build));
        Globals g = Globals.getInstance();
        // The version summary comes from the shared user defaults, so it is set again on every
        // refresh along with the text summaries.
        p.setSummary(g.userDefaults.getVersionBuild());
    }
}
