/*
 * Static helpers for strings, URLs, paths, colors, file listing and zip extraction, with no state
 * of their own. The path helpers swap the storage and app data folder prefixes for placeholders
 * and back, reading the storage path through Globals' userDefaults and the app data path from
 * Globals, so both must be set first. getFileList walks folders recursively, and getSampleDataList
 * applies it to the sample folder. unzip writes a zip stream under a target folder, skipping
 * entries that resolve outside it, and reports failures as VPSAPViewerException.
 */
package com.belnonex.vpsapviewer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.util.TimingLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utility {

    private static final String TAG = "Utility";

    /**
     * Returns e.g. "1.2.0 (42)"; Locale.US keeps the number in ASCII digits, and the result is
     * null if the package lookup fails.
     */
    public static String getVersionBuild() {
        String result = null;
        try {
            PackageInfo packageInfo = Globals.getInstance().getPackageManager().getPackageInfo(Globals.getInstance().getApplicationContext().getPackageName(), 0);
            result = String.format(Locale.US, "%s (%d)", packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes depth first: children go before their folder because File.delete only removes empty
     * folders. Does nothing when the path does not exist.
     */
    public static void removeAllFile(File path) {
        if (!path.exists())
            return;

        if (path.isDirectory()) {
            for (File file : path.listFiles())
                removeAllFile(file);
        }

        path.delete();
    }

    // 文字列をクオートを考慮して区切り文字で分割
    public static String[] getWordsFromString(String src) {
        // Splits on spaces and tabs, keeping quoted text as one word, e.g. a "b c" "" gives a, b c
        // and an empty word. After each step end equals i + 1, so start..end is always the current
        // word.
        List<String> wordList = new ArrayList<>();
        int len = src.length();
        int start = 0;
        int end = 0;
        boolean quoted = false;
        for (int i = 0; i < len; i++) {
            char ch = src.charAt(i);
            // Inside quotes whitespace is kept and only a closing quote ends the word; an empty
            // pair still yields an empty word.
            if (quoted) {
                if ("\"".indexOf(ch) >= 0) {
                    if (end - start > 0)
                        wordList.add(src.substring(start, end));
                    else
                        wordList.add("");

                    end += 1;
                    quoted = false;
                    start = end;
                } else {
                    end += 1;
                }
            } else {
                // Runs of whitespace add nothing, since a word is added only when it has
                // characters.
                if (" \t".indexOf(ch) >= 0) {
                    if (end - start > 0)
                        wordList.add(src.substring(start, end));

                    end += 1;
                    start = end;
                } else if ("\"".indexOf(ch) >= 0) {
                    end += 1;
                    quoted = true;
                    start = end;
                } else {
                    end += 1;
                }
            }
        }

        // An unclosed quote still yields its text, and a lone trailing quote yields an empty word.
        if (end - start > 0)
            wordList.add(src.substring(start, end));
        else if (quoted)
            wordList.add("");

        return wordList.isEmpty() ? new String[]{} : wordList.toArray(new String[wordList.size()]);
    }

    // 文字列からURLパラメータ抽出
    public static Map<String, String> getUrlParams(String src) {
        // Only the part after the first '?' is parsed, e.g. "m.svg?x=1&y=a%20b&z" gives x=1 and
        // y="a b"; z has no '=' and is dropped.
        Map<String, String> result = new HashMap<>();
        int start = src.indexOf("?");
        if (start >= 0) {
            String[] params = src.substring(start + 1).split("&");
            for (String param : params) {
                // Limit 2 keeps later '=' in the value, so "k=a=b" maps k to "a=b". Keys are not
                // decoded, and a repeated key keeps its last value.
                String[] tokens = param.split("=", 2);
                if (tokens.length >= 2) {
                    String key = tokens[0];
                    String value = tokens[1];
                    try {
                        result.put(key, URLDecoder.decode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    // URLに付いているGETパラメータを削除する
    public static String getUrlWithoutParams(String src) {
        // Returns src unchanged when it has no '?'.
        String result = src;
        int start = result.indexOf("?");
        if (start >= 0)
            result = result.substring(0, start);
        return result;
    }

    private static String getUrlWithoutFileProtocol(String url) {
        if (isUrlSchemeFile(url))
            url = url.substring(7);

        return url;
    }

    /**
     * Returns src unchanged when it has no '/', even with exceptExt set; otherwise "d/m.v.svg"
     * gives "m.v.svg", or "m.v" with exceptExt, since only the last dot is cut.
     */
    public static String getFilenameFromPath(String src, boolean exceptExt) {
        String result = src;
        int start = result.lastIndexOf("/");
        if (start >= 0) {
            result = result.substring(start + 1);
            if (exceptExt) {
                start = result.lastIndexOf(".");
                if (start >= 0)
                    result = result.substring(0, start);
            }
        }
        return result;
    }

    /**
     * Keeps the trailing slash, e.g. "a/b/c.svg" gives "a/b/"; without any '/' src is returned as
     * is.
     */
    public static String getUrlByDeletingLastPathComponent(String src) {
        String result = src;
        int start = result.lastIndexOf("/");
        if (start >= 0)
            result = result.substring(0, start + 1);
        return result;
    }

    /**
     * Accepts "0x1F" (31) or bare "ff" (255) and returns 0 for anything that fails to parse,
     * including values above 0x7FFFFFFF, which neither parser accepts as an int.
     */
    public static int hexStringToUInt32(String src) {
        int result = 0;
        try {
            if (src.startsWith("0x") || src.startsWith("0X"))
                result = Integer.decode(src);
            else
                result = Integer.parseInt(src, 16);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Reads a bare hex RGB string, e.g. "FF8000" gives r 1.0, g 128/255 ≈ 0.502, b 0, with alpha
     * fixed at 1. Bits above the low 24 are masked off; a "#" or "0x" prefix or other unparsable
     * text leaves white.
     */
    public static Color hexStringToUIColor(String hexString) {
        Color color = new Color(1.0f, 1.0f, 1.0f, 1.0f);
        try {
            int hexValue = Integer.parseInt(hexString, 16);
            float r = (float) ((hexValue & 0xff0000) >> 16) / 255.0f;
            float g = (float) ((hexValue & 0xff00) >> 8) / 255.0f;
            float b = (float) ((hexValue & 0xff) >> 0) / 255.0f;
            color = new Color(r, g, b, 1.0f);
        } catch (NumberFormatException e) {
        }
        return color;
    }

    /**
     * Lists files under path recursively, keeping those whose full path ends with one of the
     * extensions; matching is case sensitive, empty extensions are skipped and null extensions
     * keep every file.
     */
    public static List<String> getFileList(String path, String[] extensions) {
        List<String> result = new ArrayList<>();

        File fileInfo = new File(path);
        if (!fileInfo.exists())
            return result;

        File[] files = fileInfo.listFiles();
        // listFiles returns null for a regular file or an unreadable folder, giving an empty list.
        if (files == null)
            return result;

        for (File file : files) {
            String absolutePath = file.getPath();
            if (file.isDirectory()) {
                List<String> internalList = getFileList(absolutePath, extensions);
                if (!internalList.isEmpty())
                    result.addAll(internalList);
            } else {
                if (extensions != null) {
                    for (String extension : extensions) {
                        if (extension.isEmpty())
                            continue;
                        if (absolutePath.endsWith(extension)) {
                            result.add(absolutePath);
                            // The break keeps a file that matches several extensions from being
                            // added twice.
                            break;
                        }
                    }
                } else {
                    result.add(absolutePath);
                }
            }
        }

        return result;
    }

    public static List<String> getSampleDataList() {
        return Utility.getFileList(Globals.getInstance().appDataPath + "/" + Globals.SAMPLE_DIR, UrlList.LISTUP_FILE_EXTS);
    }

    /**
     * Placeholders saved in place of the folder prefixes, so stored paths expand to whatever those
     * folders are at load time.
     */
    private static final String STORAGE_SHORTENED_STR = "[StoragePath]";
    private static final String APPDATA_SHORTENED_STR = "[AppDataPath]";

    /**
     * Expands a leading placeholder, e.g. "[StoragePath]/a.svg" with storage path "/s" gives
     * "/s/a.svg"; paths without a placeholder come back unchanged.
     */
    public static String getRealPath(String shortenedPath) {
        String path = shortenedPath;

        if (path.startsWith(STORAGE_SHORTENED_STR))
            path = Globals.getInstance().userDefaults.getStoragePath() + path.substring(STORAGE_SHORTENED_STR.length());

        else if (path.startsWith(APPDATA_SHORTENED_STR))
            path = Globals.getInstance().appDataPath + path.substring(APPDATA_SHORTENED_STR.length());

        return path;
    }

    public static String getShortenedPath(String url) {
        String path = url;

        path = getUrlWithoutFileProtocol(path);

        Globals globals = Globals.getInstance();

        String storagePath = globals.userDefaults.getStoragePath();
        // Storage path is tested before app data path, so a path under both gets the storage
        // placeholder. It is a plain prefix test: with "/s", "/s2/a" becomes "[StoragePath]2/a",
        // which still expands back to "/s2/a".
        if (path.startsWith(storagePath)) {
            path = path.substring(storagePath.length());
            path = STORAGE_SHORTENED_STR + path;
            return path;
        }

        String appDataPath = globals.appDataPath;
        if (path.startsWith(appDataPath)) {
            path = path.substring(appDataPath.length());
            path = APPDATA_SHORTENED_STR + path;
            return path;
        }

        // Paths under neither folder come back without the file scheme but otherwise unchanged.
        return path;
    }

    public static boolean isUrlSchemeHttp(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private static boolean isUrlSchemeFile(String url) {
        return url.startsWith("file://");
    }

    public static String addFileSchemeToUrl(String url) {
        String result = url;
        if (!isUrlSchemeFile(result) && !isUrlSchemeHttp(result))
            result = "file://" + result;
        return result;
    }

    // サンプルデータURLか
    public static boolean isSampleUrl(String url) {
        return url.startsWith(Globals.getInstance().appDataPath);
    }

    // ストレージフォルダのURLか
    public static boolean isStoragePathUrl(String url) {
        return url.startsWith(Globals.getInstance().userDefaults.getStoragePath());
    }

    // ZIPストリームを指定フォルダに解凍
    public static void unzip(InputStream inputStream, File toDir, Resources rsrc) throws VPSAPViewerException {
        // Extracts each entry into toDir, overwriting existing files. toDir must already exist,
        // else err_detail_402 with its path is thrown; any I/O failure becomes err_detail_403.
        // Closing the zip stream at the end also closes inputStream.
        Log.d(TAG, String.format("unzip start. toDir=%s", toDir.getPath()));

        if (!toDir.exists()) {
            String errorMsg = String.format(rsrc.getString(R.string.err_detail_402), toDir.getPath());
            Log.d(TAG, errorMsg);
            throw new VPSAPViewerException(errorMsg);
        }

        TimingLogger timings = new TimingLogger("TAG_TIME", "Utility.unzip");

        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try {
            // The trailing separator makes the prefix test match whole folder names, so target
            // "/out" does not accept "/out2/x".
            String toDirPath = toDir.getCanonicalPath() + File.separator;

            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File outFile = new File(toDir, zipEntry.getName());
                Log.d(TAG, String.format("unzip: outFile=%s", outFile.getPath()));

                // 解凍先フォルダの外を指すエントリは無視
                if (!outFile.getCanonicalPath().startsWith(toDirPath)) {
                    zipInputStream.closeEntry();
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    // mkdirs also creates missing parents; an already existing folder is not an
                    // error.
                    if (!outFile.exists() && !outFile.mkdirs()) {
                        String errorMsg = rsrc.getString(R.string.err_detail_403);
                        Log.d(TAG, errorMsg);
                        throw new VPSAPViewerException(errorMsg);
                    }
                } else {
                    BufferedOutputStream outputStream = null;
                    try {
                        // The parent folder must exist by now, e.g. from an earlier directory
                        // entry, or FileOutputStream throws and unzip fails with err_detail_403.
                        outputStream = new BufferedOutputStream(new FileOutputStream(outFile, false));
                        byte[] buffer = new byte[4096];
                        int size;
                        // read returns -1 at the end of the current entry, which ends the copy for
                        // that file.
                        while ((size = zipInputStream.read(buffer, 0, buffer.length)) > 0)
                            outputStream.write(buffer, 0, size);
                        outputStream.flush();
                    } catch (IOException e) {
                        String errorMsg = rsrc.getString(R.string.err_detail_403);
                        Log.d(TAG, errorMsg);
                        throw new VPSAPViewerException(errorMsg);
                    } finally {
                        // Closed in finally so the file handle is released even when the copy
                        // throws.
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                    // Records elapsed time per extracted file; dumpToLog writes all splits after
                    // the last entry.
                    timings.addSplit(zipEntry.getName());
                }

                // closeEntry skips any unread data of the entry before getNextEntry.
                zipInputStream.closeEntry();
            }

            timings.dumpToLog();
        } catch (IOException e) {
            String errorMsg = rsrc.getString(R.string.err_detail_403);
            Log.d(TAG, errorMsg);
            throw new VPSAPViewerException(errorMsg);
        } finally {
            try {
                zipInputStream.close();
            } catch (IOException e) {
            }
        }

        Log.d(TAG, "unzip end.");
    }

    /**
     * Returns the app data path plus fileName only if that file exists, else null.
     */
    private static String getSampleUrl(String fileName) {
        String path = Globals.getInstance().appDataPath + "/" + fileName;
        if (new File(path).exists())
            return path;
        return null;
    }

    /**
     * Smallest index width in bytes that can hold objectCount: 255 gives 1, 256 gives 2, 65536
     * gives 4; zero or negative gives 1.
     */
    public static int getIndexSize(int objectCount) {
        if (objectCount <= 0xff)
            return 1;
        else if (objectCount <= 0xffff)
            return 2;
        else
            return 4;
    }

}
