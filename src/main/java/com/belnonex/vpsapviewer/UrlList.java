package com.belnonex.vpsapviewer;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved documents: URLs in list order, with a name and a date for each. Stored through
 * UserDefaults with shortened paths.
 */
public class UrlList {

    private static final String TAG = "UrlList";

    /** 一覧に載せるファイルの拡張子 */
    public static final String[] LISTUP_FILE_EXTS = { ".svg", ".SVG" };

    private final List<String> urls = new ArrayList<>();
    private final Map<String, String> urlNameDict = new HashMap<>();
    private final Map<String, Date> urlDateDict = new HashMap<>();

    public void loadFromUserDefaults() {
        Globals.getInstance().userDefaults.getUrlList(urls, urlNameDict, urlDateDict);
    }

    // Each flag picks one of the three stores; a false flag leaves that store as it is.
    public void saveToUserDefaults(boolean list, boolean names, boolean dates) {
        Globals.getInstance().userDefaults.setUrlList(list ? urls : null,
                names ? urlNameDict : null,
                dates ? urlDateDict : null);
    }

    public int getCount() {
        return urls.size();
    }

    /** Returns -1 for a URL that is not in the list. */
    public int getIndex(String url) {
        return urls.indexOf(normalize(url));
    }

    public UrlInfo getUrlInfo(int index) {
        String url = urls.get(index);
        return new UrlInfo(url, urlNameDict.get(url), urlDateDict.get(url), Utility.getShortenedPath(url));
    }

    public String getName(String url) {
        return urlNameDict.get(normalize(url));
    }

    public void setName(String url, String name) {
        url = normalize(url);
        if (urls.contains(url)) {
            urlNameDict.put(url, name);
        }
    }

    /**
     * Adds an opened document at the end of the list, named after its file (a sample keeps the
     * sample prefix); a listed one only gets the new date.
     */
    public void addUrl(String url, Date date) {
        url = normalize(url);
        if (!urls.contains(url)) {
            String name = Utility.getFilenameFromPath(url, true);
            if (Utility.isSampleUrl(url)) {
                name = Globals.getInstance().getSampleNamePrefix() + name;
            }
            urls.add(url);
            urlNameDict.put(url, name);
        }
        urlDateDict.put(url, date);
    }

    /**
     * Unzips the bundled sample the first time, then puts each sample file first in the list.
     * @return true when at least one sample was inserted
     */
    public boolean insertSampleUrlsToFirst() {
        Globals g = Globals.getInstance();
        if (!g.userDefaults.getSampleUnzip()) {
            try {
                InputStream is = g.getAssets().open(Globals.SAMPLE_ZIP_FILE);
                Utility.unzip(is, new File(g.appDataPath), g.getResources());
                g.userDefaults.setSampleUnzip(true);
            } catch (IOException | VPSAPViewerException e) {
                Log.d(TAG, "insertSampleUrlsToFirst: " + e.getMessage());
                return false;
            }
        }

        Date now = new Date();
        int index = 0;
        for (String path : Utility.getSampleDataList()) {
            if (urls.contains(path)) {
                continue;
            }
            urls.add(index++, path);
            urlNameDict.put(path, g.getSampleNamePrefix() + Utility.getFilenameFromPath(path, true));
            urlDateDict.put(path, now);
        }
        return index > 0;
    }

    // The same form the list is stored and loaded in: no file scheme, placeholders expanded.
    private static String normalize(String url) {
        return Utility.getRealPath(Utility.getShortenedPath(url));
    }
}
