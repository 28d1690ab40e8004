/*
 * Wraps a SharedPreferences store with typed getters and setters for viewer settings, the last
 * opened file, the saved file list and two one-time flags. Every key is a string resource looked
 * up through Globals on each call, so Globals must be ready before any method runs. The
 * constructor writes defaults for the seven display and storage settings, and their getters fall
 * back to the same defaults. Paths go through Utility.getShortenedPath before saving and
 * Utility.getRealPath after loading, and these read the storage path back through Globals'
 * userDefaults, so the path methods need that instance already assigned.
 */
package com.belnonex.vpsapviewer;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserDefaults {

    private static final String TAG = "UserDefaults";
    /**
     * Backing store supplied by the caller; every read and write in this class goes through it.
     */
    private SharedPreferences pref;

    /**
     * Seeds a default only for keys with no stored value yet, so values the user already chose are
     * kept.
     */
    public UserDefaults(SharedPreferences pref) {
        this.pref = pref;

        // Keys come from string resources, so changing a resource value moves the setting to a new
        // key and the old stored value is no longer read.
        Resources rsrc = Globals.getInstance().getResources();
        if (!pref.contains(rsrc.getString(R.string.pref_key_bgcolor_3d_model))) {
            // Each key gets its own editor and apply(), which updates the in-memory store at once
            // and writes to disk in the background.
            SharedPreferences.Editor editor = this.pref.edit();
            editor.putString(rsrc.getString(R.string.pref_key_bgcolor_3d_model), Globals.DEFAULT_BG_COLOR_STR);
            editor.apply();
        }

        if (!pref.contains(rsrc.getString(R.string.pref_key_load_all_first_in_parts))) {
            SharedPreferences.Editor editor = this.pref.edit();
            editor.putBoolean(rsrc.getString(R.string.pref_key_load_all_first_in_parts), Globals.DEFAULT_LOAD_ALL_FIRST_IN_PARTS);
            editor.apply();
        }

        if (!pref.contains(rsrc.getString(R.string.pref_key_outline_view_stopping))) {
            SharedPreferences.Editor editor = this.pref.edit();
            editor.putBoolean(rsrc.getString(R.string.pref_key_outline_view_stopping), Globals.DEFAULT_OUTLINE_VIEW_ENABLED_IN_STOPPING);
            editor.apply();
        }

        if (!pref.contains(rsrc.getString(R.string.pref_key_outline_view_moving))) {
            SharedPreferences.Editor editor = this.pref.edit();
            editor.putBoolean(rsrc.getString(R.string.pref_key_outline_view_moving), Globals.DEFAULT_OUTLINE_VIEW_ENABLED_IN_MOVING);
            editor.apply();
        }

        if (!pref.contains(rsrc.getString(R.string.pref_key_outline_view_stopping_threshold))) {
            SharedPreferences.Editor editor = this.pref.edit();
            editor.putFloat(rsrc.getString(R.string.pref_key_outline_view_stopping_threshold), Globals.DEFAULT_OUTLINE_VIEW_THRESHOLD_IN_STOPPING);
            editor.apply();
        }

        if (!pref.contains(rsrc.getString(R.string.pref_key_outline_view_moving_threshold))) {
            SharedPreferences.Editor editor = this.pref.edit();
            editor.putFloat(rsrc.getString(R.string.pref_key_outline_view_moving_threshold), Globals.DEFAULT_OUTLINE_VIEW_THRESHOLD_IN_MOVING);
            editor.apply();
        }

        if (!pref.contains(rsrc.getString(R.string.pref_key_storage_path))) {
            SharedPreferences.Editor editor = this.pref.edit();
            // The default comes from Globals, so its defaultStoragePath must be set before this
            // object is built.
            editor.putString(rsrc.getString(R.string.pref_key_storage_path), Globals.getInstance().defaultStoragePath);
            editor.apply();
        }
    }

    public String getVersionBuild() {
        Resources rsrc = Globals.getInstance().getResources();
        // Returns an empty string when nothing has been saved; Utility.getVersionBuild() never
        // yields an empty string, since its format always adds the build number in parentheses.
        return this.pref.getString(rsrc.getString(R.string.pref_key_version_build), "");
    }

    public void setVersionBuild(String versionBuild) {
        Resources rsrc = Globals.getInstance().getResources();

        SharedPreferences.Editor editor = this.pref.edit();
        editor.putString(rsrc.getString(R.string.pref_key_version_build), versionBuild);
        editor.apply();
    }

    public Color getBGColor3DModel() {
        Resources rsrc = Globals.getInstance().getResources();

        // The stored value is a bare hex RGB string; hexStringToUIColor turns text it cannot parse
        // into white.
        String hexString = this.pref.getString(rsrc.getString(R.string.pref_key_bgcolor_3d_model), Globals.DEFAULT_BG_COLOR_STR);
        return Utility.hexStringToUIColor(hexString);
    }

    public boolean getLoadAllFirstInParts() {
        Resources rsrc = Globals.getInstance().getResources();

        // Each getter passes the same default the constructor seeds, so the fallback only applies
        // if the key has been removed since construction.
        return this.pref.getBoolean(rsrc.getString(R.string.pref_key_load_all_first_in_parts), Globals.DEFAULT_LOAD_ALL_FIRST_IN_PARTS);
    }

    // アウトライン表示（停止時）
    public boolean getOutlineViewEnabledInStopping() {
        Resources rsrc = Globals.getInstance().getResources();

        return this.pref.getBoolean(rsrc.getString(R.string.pref_key_outline_view_stopping), Globals.DEFAULT_OUTLINE_VIEW_ENABLED_IN_STOPPING);
    }

    // アウトライン表示（移動時）
    public boolean getOutlineViewEnabledInMoving() {
        Resources rsrc = Globals.getInstance().getResources();

        return this.pref.getBoolean(rsrc.getString(R.string.pref_key_outline_view_moving), Globals.DEFAULT_OUTLINE_VIEW_ENABLED_IN_MOVING);
    }

    // アウトライン表示閾値（停止時）
    public float getOutlineViewThresholdInStopping() {
        Resources rsrc = Globals.getInstance().getResources();

        // Stored with putFloat, so it must be read with getFloat; reading it as another type
        // throws ClassCastException.
        return this.pref.getFloat(rsrc.getString(R.string.pref_key_outline_view_stopping_threshold), Globals.DEFAULT_OUTLINE_VIEW_THRESHOLD_IN_STOPPING);
    }

    // アウトライン表示閾値（移動時）
    public float getOutlineViewThresholdInMoving() {
        Resources rsrc = Globals.getInstance().getResources();

        return this.pref.getFloat(rsrc.getString(R.string.pref_key_outline_view_moving_threshold), Globals.DEFAULT_OUTLINE_VIEW_THRESHOLD_IN_MOVING);
    }

    // ファイル保存先
    public String getStoragePath() {
        Resources rsrc = Globals.getInstance().getResources();

        return this.pref.getString(rsrc.getString(R.string.pref_key_storage_path), Globals.getInstance().defaultStoragePath);
    }

    // 最後に開いたURL
    public String getLastSvgUrl()
    {
        Resources rsrc = Globals.getInstance().getResources();

        // Null when no file has been opened yet; otherwise the saved placeholder prefix is
        // expanded with the current storage or app data path, so changing the storage path changes
        // where this points.
        String lastUrl = this.pref.getString(rsrc.getString(R.string.pref_key_last_svg_url), null);
        if(lastUrl != null)
            lastUrl = Utility.getRealPath(lastUrl);

        return lastUrl;
    }

    // 最後に開いたURLを保存
    public void setLastSvgUrl(String lastUrl)
    {
        Resources rsrc = Globals.getInstance().getResources();

        lastUrl = Utility.getShortenedPath(lastUrl);

        SharedPreferences.Editor editor = this.pref.edit();
        editor.putString(rsrc.getString(R.string.pref_key_last_svg_url), lastUrl);
        editor.apply();
    }

    // URLリスト、URL-名称辞書、URL-更新日時辞書を取得（辞書はURLリストが保存されている場合のみ）
    public void getUrlList(List<String> urlList, Map<String, String> urlNameDict, Map<String, Date> urlDateDict) {
        // Fills the three caller-owned containers in place; a container is cleared and refilled
        // only when its JSON is stored and parses to non-null, otherwise its current contents
        // stay.
        Gson gson = new Gson();

        Resources rsrc = Globals.getInstance().getResources();

        String jsonStr;

        // urlList
        jsonStr = this.pref.getString(rsrc.getString(R.string.pref_key_url_list), null);
        if (jsonStr != null) {
            // 注意 型変換の警告
            List<String> tempList = gson.fromJson(jsonStr, new TypeToken<List<String>>() {
            }.getType());
            if (tempList != null) {
                urlList.clear();
                // Each stored path is expanded with getRealPath, so entries follow the current
                // storage path setting.
                for (String url : tempList)
                    urlList.add(Utility.getRealPath(url));
            }

            // urlNameDict
            jsonStr = this.pref.getString(rsrc.getString(R.string.pref_key_url_name_dict), null);
            if (jsonStr != null) {
                // 注意 型変換の警告
                Map<String, String> tempMap = gson.fromJson(jsonStr, new TypeToken<Map<String, String>>() {
                }.getType());
                if (tempMap != null) {
                    urlNameDict.clear();
                    // If two stored keys expand to the same real path, the one iterated later
                    // overwrites the earlier.
                    for (String url : tempMap.keySet())
                        urlNameDict.put(Utility.getRealPath(url), tempMap.get(url));
                }
            }

            // urlDateDict
            jsonStr = this.pref.getString(rsrc.getString(R.string.pref_key_url_date_dict), null);
            // Dates are rebuilt by Gson from the JSON that setUrlList wrote with Gson, so both
            // sides use the same default date handling.
            if (jsonStr != null) {
                // 注意 型変換の警告
                Map<String, Date> tempMap = gson.fromJson(jsonStr, new TypeToken<Map<String, Date>>() {
                }.getType());
                if (tempMap != null) {
                    urlDateDict.clear();
                    for (String url : tempMap.keySet())
                        urlDateDict.put(Utility.getRealPath(url), tempMap.get(url));
                }
            }
        }
    }

    // urlList、urlNameDict、urlDateDictを保存
    public void setUrlList(List<String> urlList, Map<String, String> urlNameDict, Map<String, Date> urlDateDict) {
        // A null argument skips its key and leaves whatever was stored before; each non-null
        // collection is shortened and written as JSON under its own key with a separate apply().
        Gson gson = new Gson();
        Resources rsrc = Globals.getInstance().getResources();

        String jsonStr;

        // urlList
        if (urlList != null) {
            // Paths are shortened into a new list so the caller's list is not modified.
            List<String> temp = new ArrayList<>();
            for (String url : urlList)
                temp.add(Utility.getShortenedPath(url));

            jsonStr = gson.toJson(temp);

            SharedPreferences.Editor editor = this.pref.edit();
            editor.putString(rsrc.getString(R.string.pref_key_url_list), jsonStr);
            editor.apply();
        }

        // urlNameDict
        if (urlNameDict != null) {
            Map<String, String> temp = new HashMap<>();
            for (String url : urlNameDict.keySet())
                temp.put(Utility.getShortenedPath(url), urlNameDict.get(url));

            jsonStr = gson.toJson(temp);

            SharedPreferences.Editor editor = this.pref.edit();
            editor.putString(rsrc.getString(R.string.pref_key_url_name_dict), jsonStr);
            editor.apply();
        }

        // urlDateDict
        if (urlDateDict != null) {
            Map<String, Date> temp = new HashMap<>();
            for (String url : urlDateDict.keySet())
                temp.put(Utility.getShortenedPath(url), urlDateDict.get(url));

            jsonStr = gson.toJson(temp);

            SharedPreferences.Editor editor = this.pref.edit();
            editor.putString(rsrc.getString(R.string.pref_key_url_date_dict), jsonStr);
            editor.apply();
        }
    }

    // サンプルデータの解凍
    public boolean getSampleUnzip() {

        Resources rsrc = Globals.getInstance().getResources();

        // Defaults to false, so the sample data counts as not yet unzipped until
        // setSampleUnzip(true) is called.
        return this.pref.getBoolean(rsrc.getString(R.string.pref_key_sample_unzip), false);
    }

    // サンプルデータを既に解凍済みとして保存
    public void setSampleUnzip(boolean sampleUnzip) {
        Resources rsrc = Globals.getInstance().getResources();

        SharedPreferences.Editor editor = this.pref.edit();
        editor.putBoolean(rsrc.getString(R.string.pref_key_sample_unzip), sampleUnzip);
        editor.apply();
    }

    // urlListをクリアすべきかフラグ
    public boolean shouldClearUrlList() {
        Resources rsrc = Globals.getInstance().getResources();

        // Defaults to true, so the list counts as needing a clear until the flag is saved as
        // false.
        return this.pref.getBoolean(rsrc.getString(R.string.pref_key_should_clear_url_list), true);
    }

    // urlListをクリアすべきかフラグを保存
    public void setShouldClearUrlList(boolean value) {
        Resources rsrc = Globals.getInstance().getResources();

        SharedPreferences.Editor editor = this.pref.edit();
        editor.putBoolean(rsrc.getString(R.string.pref_key_should_clear_url_list), value);
        editor.apply();
    }

}
