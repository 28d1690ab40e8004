/*
 * Parses a line-based text model file into a DFMData, then loads the shape and texture files that
 * its parts name. loadFile reads every line into memory and walks them with one shared cursor. A
 * line whose first word ends in "Begin" opens a block that runs to its matching end word. System
 * blocks set the file version and up axis, each parts block adds one parts record, and
 * Manufacturing blocks fill flow objects, separators, work blocks and groups; other blocks are
 * skipped. After parsing, flow objects are linked to parts by link number minus an offset.
 * loadParts then fetches and caches the files that a work block's parts still need, while a
 * volatile stop flag lets either phase be cancelled.
 */
package com.belnonex.vpsapviewer.importer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.TimingLogger;

import com.belnonex.vpsapviewer.Color;
import com.belnonex.vpsapviewer.Globals;
import com.belnonex.vpsapviewer.MainActivity;
import com.belnonex.vpsapviewer.R;
import com.belnonex.vpsapviewer.Utility;
import com.belnonex.vpsapviewer.VPSAPViewerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the callback target of each SLBFormatImporter it creates, so a nested shape load
 * drives the dialog's secondary bar. The primary bar runs 0 to 50 while parsing and 50 to 100
 * while loading parts.
 */
class DFMFormatImporter implements SLBFormatImporter.SLBFormatImporterCallbacks {
    static final private String TAG = "DFMFormatImporter";

    /**
     * Compared in isInvalidFormat; a FileVersion value that is not a number is stored as -1, so it
     * always fails this check.
     */
    static final private int VALID_MIN_FILE_VERSION = 25;

    /**
     * Used to format the localized error messages and handed to each SLBFormatImporter.
     */
    private Resources res = null;

    //
    // install config
    //
    private final boolean debugPrint = false;
    private final boolean debugSplitWords = false;
    private final boolean debugBlockInfo = false;

    //
    // member valiable
    //
    private String targetPath = "";
    /**
     * Set just before a VPSAPViewerException is thrown. loadFile tests whether it is still empty
     * to tell a texture projection error, which it rethrows as is, apart from any other failure in
     * a parts block, which it wraps as err_detail_103.
     */
    private String errMessage = "";

    /**
     * Volatile so that a stop() call made on another thread is seen by the loops that poll it:
     * after each block in loadFile and before each part in loadParts.
     */
    private volatile boolean stopLoadingFlag = false;
    /**
     * Number of lines read from the stream; the parse loops and the progress ratio both stop or
     * scale against it.
     */
    private int fileLength = 0;
    /**
     * Index of the next line to read. getLine advances it, and every block reader shares it, so
     * each one resumes where the last left off.
     */
    private int loadCompletedLength = 0;

    /**
     * Maps each known begin word to its block type and end word. checkBlockType searches it in
     * order; a begin word not listed here gets an Unknown entry built on the fly.
     */
    private final BlockDefine[] blockDefines = {
        new BlockDefine(DFMDefines.BlockType.System,        "SystemBegin",        "SystemEnd"),
        new BlockDefine(DFMDefines.BlockType.Parts,         "Begin",              "End"),
        new BlockDefine(DFMDefines.BlockType.Relation,      "RelationBegin",      "RelationEnd"),
        new BlockDefine(DFMDefines.BlockType.Human,         "HumanBegin",         "HumanEnd"),
        new BlockDefine(DFMDefines.BlockType.Hand,          "HandBegin",          "HandEnd"),
        new BlockDefine(DFMDefines.BlockType.Tools,         "ToolsBegin",         "ToolsEnd"),
        new BlockDefine(DFMDefines.BlockType.OrgLink,       "OrgLinkBegin",       "OrgLinkEnd"),
        new BlockDefine(DFMDefines.BlockType.Measure,       "MeasureBegin",       "MeasureEnd"),
        new BlockDefine(DFMDefines.BlockType.Harness,       "HarnessBegin",       "HarnessEnd"),
        new BlockDefine(DFMDefines.BlockType.Harness2,      "Harness2Begin",      "Harness2End"),
        new BlockDefine(DFMDefines.BlockType.Anno,          "AnnoBegin",          "AnnoEnd"),
        new BlockDefine(DFMDefines.BlockType.BOM,           "BOMBegin",           "BOMEnd"),
        new BlockDefine(DFMDefines.BlockType.Path,          "PathBegin",          "PathEnd"),
        new BlockDefine(DFMDefines.BlockType.SubPath,       "SubPathBegin",       "SubPathEnd"),
        new BlockDefine(DFMDefines.BlockType.PathComment,   "PathCommentBegin",   "PathCommentEnd"),
        new BlockDefine(DFMDefines.BlockType.SubView,       "SubViewBegin",       "SubViewEnd"),
        new BlockDefine(DFMDefines.BlockType.Manufacturing, "ManufacturingBegin", "ManufacturingEnd")};

    /**
     * Parse result shared by both phases. Cancellation sets it to null, after which getDfmData
     * returns null.
     */
    private DFMData dfmData = new DFMData();

    /**
     * Parsed shapes keyed by ShapeB file name, so parts that share one shape file reuse one
     * SLBFigure and the file is fetched once.
     */
    private Map<String,SLBFigure> figures = new HashMap<>();
    /**
     * Decoded textures keyed by file name, with the same reuse as figures; unlike figures,
     * cancellation does not clear it.
     */
    private final Map<String,Bitmap> textureImages = new HashMap<>();

    public DFMFormatImporter(Resources res) {
        Log.d(TAG, "DFMFormatImporter");

        this.res = res;
    }

    /**
     * Parses the whole stream; the url only supplies the folder for later shape and texture loads
     * and the path shown in error messages. Throws when the version check fails or a parts block
     * fails. Returns early, with dfmData set to null, if stop() was seen between blocks.
     */
    public void loadFile(InputStream is, String url) throws VPSAPViewerException {
        Log.d(TAG, "loadFile() start.");

        // Cleared so a stop() from an earlier load does not abort this one.
        stopLoadingFlag = false;

        // The decoded form is used only in error messages.
        String decodeUrl = Uri.decode(url);

        BufferedReader br = null;
        try {
            // InputStreamReader without a charset decodes with the platform default charset.
            br = new BufferedReader(new InputStreamReader(is), 1024 * 1000);
            // Folder part of the url; shape and texture file names are appended to it later.
            targetPath = Utility.getUrlByDeletingLastPathComponent(url);

            // BOM削除
            try {
                // mark(1) lets one char be read and taken back. If that char is not the byte-order
                // mark U+FEFF, reset rewinds so the first line keeps its first char; if it is the
                // mark, it stays consumed.
                br.mark(1);
                if (('\ufeff' != br.read())) {
                    br.reset();
                }
            }
            catch (IOException ignored) {
                ignored.printStackTrace();
            }

            List<String> lines = new ArrayList<>();
            String line;
            // A read error ends reading here, but the lines read so far are still parsed.
            try {
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                }
            }
            catch (IOException ignored) {
                ignored.printStackTrace();
            }
            fileLength = lines.size();
            loadCompletedLength = 0;

            // Parsing reports up to 50 on this 0 to 100 scale, and loadParts fills the rest.
            MainActivity.progressDialog.setMax(100);
            MainActivity.progressDialog.setProgress(0);

            // Each pass reads one non-blank, non-comment line. A line outside any block whose
            // first word does not end in "Begin" is skipped alone. A block reader then consumes
            // lines through its end word and leaves the cursor after it.
            while (loadCompletedLength < fileLength) {
                String currentLine = getLine(lines);
                if (currentLine == null) {
                    break;
                }
                if (isSkipLine(currentLine)) {
                    continue;
                }

                String[] words = getWords(currentLine);

                String tagName = words[0];
                if (!tagName.endsWith("Begin")){
                    Log.d(TAG, String.format("line is not block start. skip line = %d", loadCompletedLength));
                    continue;
                }

                BlockDefine blockDefine = checkBlockType(tagName);
                // The version is checked as soon as the System block is read, so a too-old file is
                // rejected before any parts are parsed.
                if (blockDefine.type.equals(DFMDefines.BlockType.System)) {
                    readSystemInfoBlock(lines, blockDefine);
                    if (isInvalidFormat()) {
                        decodeUrl = Utility.getShortenedPath(decodeUrl);
                        errMessage = String.format(res.getString(R.string.err_detail_102), dfmData.systemInfo.fileVersion, decodeUrl);
                        Log.d(TAG, errMessage);
                        throw new VPSAPViewerException(errMessage);
                    }
                } else if (blockDefine.type.equals(DFMDefines.BlockType.Parts)) {
                    // Checked again before each parts block, so parts are only parsed once
                    // fileVersion passes; if no System block came first, the outcome rests on
                    // DFMData's initial version.
                    if (isInvalidFormat()) {
                        decodeUrl = Utility.getShortenedPath(decodeUrl);
                        errMessage = String.format(res.getString(R.string.err_detail_102), dfmData.systemInfo.fileVersion, decodeUrl);
                        Log.d(TAG, errMessage);
                        throw new VPSAPViewerException(errMessage);
                    }
                    // A line "Begin 101" names the part "101"; a Name tag inside the block
                    // overrides it.
                    String name = "";
                    if (words.length > 1) {
                        name = words[1]; // BeginからName取得
                    }
                    // Number format errors are caught line by line inside the reader. So an
                    // exception that reaches here with errMessage still empty came from something
                    // other than the projection check, and it is reported as a generic parts
                    // error.
                    try {
                        readPartsInfoBlock(lines, blockDefine, name);
                    }
                    catch (Exception e) {
                        if (errMessage.isEmpty()) {
                            decodeUrl = Utility.getShortenedPath(decodeUrl);
                            errMessage = String.format(res.getString(R.string.err_detail_103), decodeUrl);
                            Log.d(TAG, errMessage);
                            throw new VPSAPViewerException(errMessage);
                        } else {
                            throw e;
                        }
                    }
                } else if (blockDefine.type.equals(DFMDefines.BlockType.Manufacturing)) {
                    readManufacturingBlock(lines, blockDefine);
                } else if (blockDefine.type.equals(DFMDefines.BlockType.Unknown)) {
                    // Unknown blocks and known blocks without a reader here are consumed the same
                    // way, up to their end word.
                    skipBlock(lines, blockDefine);
                } else {
                    skipBlock(lines, blockDefine);
                }
                // Progress and cancellation are checked once per block, not once per line.
                if (checkCancelAndUpdateProgress()){
                    return;
                }
            }  // blocks

            // Catches files in which no System or parts block triggered a check, such as a file
            // with only Manufacturing blocks.
            if (isInvalidFormat()){
                decodeUrl = Utility.getShortenedPath(decodeUrl);
                errMessage = String.format(res.getString(R.string.err_detail_102), dfmData.systemInfo.fileVersion, decodeUrl);
                Log.d(TAG, errMessage);
                throw new VPSAPViewerException(errMessage);
            }

            // PartInfoからDFMWorkBlockInfo辞書を作成
            for (DFMManufacturingInfo.MFGFlowObject flowObject : dfmData.manufacturingInfo.flowObjects){
                int partsIndex = searchPartsInfoByVpsLinkNo(flowObject.vpsLinkNo);
                if (partsIndex < 0){ continue; }
                if (flowObject.flowObjectType.equals(DFMDefines.ManufacturingTag.ASY.getString())){
                    dfmData.partsInfos.get(partsIndex).objectID_ASY = flowObject.objectID;
                }else if (flowObject.flowObjectType.equals(DFMDefines.ManufacturingTag.PRT.getString())){
                    dfmData.partsInfos.get(partsIndex).objectID_PRT = flowObject.objectID;
                }else if (flowObject.flowObjectType.equals(DFMDefines.ManufacturingTag.PRO.getString())){
                    // no use
                }
            }
            // Runs last, once every parts record and flow-object link is in place.
            dfmData.createWorkBlockInfoDict();

        } finally {
            // Closing the BufferedReader also closes the InputStreamReader and the stream passed
            // in.
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only on success; a cancelled or failed parse leaves the bar where it was.
        MainActivity.progressDialog.setProgress(50);
        Log.d(TAG, "loadFile() end.");
    }

    /**
     * Only sets the flag. loadFile notices it after the current block and loadParts before the
     * next part; a shape or texture file already being read is not interrupted.
     */
    public void stop() {
        stopLoadingFlag = true;
    }

    //
    // LoadParts
    //
    public void loadParts(String url, int workBlockId) throws VPSAPViewerException {
        // Loads the shape and texture of every part that the chosen work block, or every work
        // block if the load-all setting is on, shows but has not yet read. Already cached files
        // are reused. If stop() has been called, it drops the parsed data and returns.
        Log.d(TAG, "loadParts: url=" + url + " workBlockId=" + workBlockId);

        if (stopLoadingFlag) {
            dfmData = null;
            return;
        }

        // Records which work block the loaded data is for.
        dfmData.workBlockId = workBlockId;
        List<Integer> loadNeedsParts = getLoadNeedsParts(workBlockId);

        int progress = 0;
        for (Integer partsNo : loadNeedsParts) {
            if (stopLoadingFlag) {
                dfmData = null;
                return;
            }

            DFMPartsInfo partsInfo = dfmData.getPartsInfoDictByNo().get(partsNo);

            loadShape(partsInfo, url);
            loadTexture(partsInfo, url);

            progress++;
            // Example: 3 parts and the second finished gives 66.6. After loadFile has run
            // (fileLength above 0) this maps to 50 + 33.3, cast to 83; with no parsed lines, such
            // as data given through setDfmData, parts use the full 0 to 100 range.
            double pg = (double) progress / loadNeedsParts.size() * 100d;
            if (fileLength > 0){ pg = 50 + pg * 0.5; }
            MainActivity.progressDialog.setProgress((int) pg);
        }
        // Set to 100 even when no part needed loading.
        MainActivity.progressDialog.setProgress(100);
    }

    /**
     * With the load-all setting, it merges every work block's list and keeps each part number
     * once, in first-seen order. Otherwise it returns only the given block's list, which can hold
     * a number twice if the part is in both the show and trans lists.
     */
    private List<Integer> getLoadNeedsParts(int workBlockId){
        Globals global = Globals.getInstance();
        List<Integer> loadNeedsParts = new ArrayList<>();

        if (global.userDefaults.getLoadAllFirstInParts()) {
            for (Integer wbid : dfmData.getWorkBlockIds()){
                List<Integer> parts = getUnloadPartsNoList(wbid);
                for (Integer partsNo : parts) {
                    if (!loadNeedsParts.contains(partsNo)){
                        loadNeedsParts.add(partsNo);
                    }
                }
            }
        }else{
            loadNeedsParts = getUnloadPartsNoList(workBlockId);
        }

        return loadNeedsParts;
    }

    /**
     * A part qualifies if it names a shape not yet read or a texture not yet read. showList parts
     * come first, then transList parts. An unknown work block ID gives an empty list.
     */
    private List<Integer> getUnloadPartsNoList(int workBlockId){

        List<Integer> loadNeedsParts = new ArrayList<>();
        DFMWorkBlockInfo wbInfo = dfmData.getWorkBlockInfo(workBlockId);
        if (wbInfo!= null){
            Map<Integer, DFMPartsInfo> infoDict = dfmData.getPartsInfoDictByNo();
            for (Integer partsNo : wbInfo.showList) {
                DFMPartsInfo parts = infoDict.get(partsNo);
                if ((!parts.shapeB.isEmpty() && !parts.readFigure) ||
                        (!parts.textureInfo.fileName.isEmpty() && !parts.readTexture)){
                    loadNeedsParts.add(partsNo);
                }
            }
            for (Integer partsNo : wbInfo.transList) {
                DFMPartsInfo parts = infoDict.get(partsNo);
                if ((!parts.shapeB.isEmpty() && !parts.readFigure) ||
                        (!parts.textureInfo.fileName.isEmpty() && !parts.readTexture)){
                    loadNeedsParts.add(partsNo);
                }
            }
        }

        return loadNeedsParts;
    }

    /**
     * Null after a cancelled load or a cancelled loadParts.
     */
    public DFMData getDfmData() {
        return dfmData;
    }

    /**
     * Lets previously parsed data be handed back in so loadParts can run again.
     */
    public void setDfmData(DFMData dfmData) {
        this.dfmData = dfmData;
    }

    /**
     * Reads the shape file on first use only, attaches the cached figure to the part and marks it
     * read. A part with no ShapeB is left untouched, with readFigure still false.
     */
    public void loadShape(DFMPartsInfo partsInfo, String url) throws VPSAPViewerException {

        // Recomputed because loadShapeFile builds its path from targetPath, and this method can be
        // called without loadFile.
        targetPath = Utility.getUrlByDeletingLastPathComponent(url);

        if (!partsInfo.shapeB.isEmpty()) {
            if (!figures.containsKey(partsInfo.shapeB)) {
                loadShapeFile(partsInfo.shapeB);
            }
            partsInfo.figure = figures.get(partsInfo.shapeB);
            partsInfo.readFigure = true;

            // 生成したついでにポリゴン数カウント
            partsInfo.polygonNum = 0;
            for (SLBFaceInfo faceInfo : partsInfo.figure.getFlatFaceInfos()) {
                partsInfo.polygonNum += faceInfo.polygonNum;
            }
            for (SLBFaceInfo faceInfo : partsInfo.figure.getCurvedFaceInfos()) {
                partsInfo.polygonNum += faceInfo.polygonNum;
            }
        }
    }

    /**
     * Reads the texture file on first use only, attaches the cached bitmap and marks it read. A
     * part with an empty texture file name is left untouched.
     */
    public void loadTexture(DFMPartsInfo partsInfo, String url) throws VPSAPViewerException {

        // Recomputed for the same reason as in loadShape.
        targetPath = Utility.getUrlByDeletingLastPathComponent(url);

        if (!partsInfo.textureInfo.fileName.isEmpty()) {
            if (!textureImages.containsKey(partsInfo.textureInfo.fileName)) {
                loadTextureFile(partsInfo.textureInfo.fileName);
            }
            partsInfo.textureImage = textureImages.get(partsInfo.textureInfo.fileName);
            partsInfo.readTexture = true;
        }
    }

    /**
     * Returns the list index of the first part whose No equals the link number minus the
     * manufacturing offset, or -1 if none matches. Example: offset 100 and link number 107 match
     * the part with No 7.
     */
    private int searchPartsInfoByVpsLinkNo(int vpsLinkNo){
        int result = -1;
        for (int i = 0; i < dfmData.partsInfos.size(); i++){
            DFMPartsInfo targetParts = dfmData.partsInfos.get(i);
            if (targetParts.no == vpsLinkNo - dfmData.manufacturingInfo.header.offsetSize){
                result =i;
                break;
            }
        }
        return  result;
    }

    private boolean checkCancelAndUpdateProgress() {
        // Parsing fills half the bar; for example, 400 of 1000 lines read gives 0.4 × 100 × 0.5 =
        // 20.
        double pg = (double) loadCompletedLength / fileLength * 100d * 0.5;
        MainActivity.progressDialog.setProgress((int) pg);

        if (stopLoadingFlag) {
            Log.d(TAG, "cancel loading");

            // On cancel the caches and parsed data are released. This importer then cannot load
            // parts again until setDfmData and a new loadFile are called; the emptied shape cache
            // stays in place for them.
            figures.clear();
            dfmData = null;
            return true;
        }
        return false;
    }

    // 次の1行を前後の空白を除いて取得(終端ならnull)
    private String getLine(List<String> lines) {
        // The cursor counts raw lines, blank and comment lines included, so it doubles as the
        // 1-based number of the line just returned.
        if (loadCompletedLength >= lines.size()) {
            return null;
        }

        int completedLength = loadCompletedLength;
        loadCompletedLength++;

        return lines.get(completedLength).trim();
    }

    // 行単位の文字から1つづつ語句を取り出す
    // 空白で分離
    private String[] getWords(String line) {
        return Utility.getWordsFromString(line);
    }

    // 空行とコメント行をスキップ
    private boolean isSkipLine(String line) {
        if (line.isEmpty()) {
            return true;
        }

        // 先頭#ならコメントとしてスキップ
        if (line.startsWith("#")) {
            return true;
        }

        return false;
    }

    // 残りのデータをスキップ
    private void skipBlock(List<String> lines, BlockDefine blockDefine) {
        // Consumes lines through the first line whose first word is this block's end word, so any
        // block nested inside is skipped with it. With no end word, it reads to the end of the
        // file.
        while (loadCompletedLength < fileLength) {
            String currentLine = getLine(lines);
            if (currentLine == null) {
                break;
            }

            if (isSkipLine(currentLine)) {
                continue;
            }

            String[] words = getWords(currentLine);

            if (words[0].equals(blockDefine.end)) {
                return;
            }
        }
    }

    // ####################################################################################################
    // ####################################################################################################
    // # ブロックの設定データ読み込み処理
    // ####################################################################################################
    // ####################################################################################################
    // ################################ SYSTEM ################################

    private void readSystemInfoBlock(List<String> lines, BlockDefine blockDefine) {
        // Reads FileVersion and UpCoord until the block's end word and ignores any other tag. A
        // tag with no value leaves the field as it was.
        while (loadCompletedLength < fileLength) {

            String currentLine = getLine(lines);
            if (currentLine == null) {
                break;
            }

            if (isSkipLine(currentLine)) {
                continue;
            }
            String[] words = getWords(currentLine);

            //ブロック終了
            if (words[0].equals(blockDefine.end)) {
                break;
            }

            String tagName = words[0];
            if (tagName.equals(DFMDefines.SystemTag.FileVersion.getString())) {
                if (words.length > 1) {
                    try {
                        dfmData.systemInfo.fileVersion = Integer.parseInt(words[1]);
                    }
                    catch(NumberFormatException e){
                        // "null"の場合、-1をセット
                        dfmData.systemInfo.fileVersion = -1;
                    }
                }
            } else if (tagName.equals(DFMDefines.SystemTag.UpCoord.getString())) {
                if (words.length > 1) {
                    try{
                        int upCoord = Integer.parseInt(words[1]);
                        // 0 maps to X and 2 to Z; every other number, 1 included, maps to Y.
                        switch (upCoord) {
                            case 0:
                                dfmData.systemInfo.upCoord = DFMDefines.UpCoord.X;
                                break;
                            case 2:
                                dfmData.systemInfo.upCoord = DFMDefines.UpCoord.Z;
                                break;
                            default:
                                dfmData.systemInfo.upCoord = DFMDefines.UpCoord.Y;
                                break;
                        }
                    }
                    catch(NumberFormatException e){
                        // "null"の場合、YをセットDefault値)
                        dfmData.systemInfo.upCoord = DFMDefines.UpCoord.Y;
                    }
                }
            }
        }
    }

    // ************************************ PARTS ***********************************
    private void readPartsInfoBlock(List<String> lines, BlockDefine blockDefine, String inputPartsName) throws VPSAPViewerException {
        // Builds one part from the block's tags. A value that fails to parse is logged and that
        // field keeps its default, while the rest of the block is still read. The part is added
        // even if the end word is missing and the file simply ends.
        DFMPartsInfo partsInfo = new DFMPartsInfo();
        partsInfo.name = inputPartsName;

        while (loadCompletedLength < fileLength) {

            String currentLine = getLine(lines);
            if (currentLine == null) {
                break;
            }

            if (isSkipLine(currentLine)) {
                continue;
            }
            String[] words = getWords(currentLine);

            //ブロック終了
            if (words[0].equals(blockDefine.end)) {
                break;
            }

            String tagName = words[0];
            try {
                if (tagName.equals(DFMDefines.PartsTag.Name.getString())) {        // <Name 101>
                    if (words.length > 1) {
                        partsInfo.name = words[1];
                    }
                }
                else if (tagName.equals(DFMDefines.PartsTag.No.getString())) { // <No 1234>
                    if (words.length > 1) {
                        partsInfo.no = Integer.parseInt(words[1]);
                    }
                }
                else if (tagName.equals(DFMDefines.PartsTag.Unit.getString())) { // <Unit M>
                    if (words.length > 1) {
                        // Takes the last word of the line rather than the second, so extra words
                        // between the tag and the unit are passed over.
                        partsInfo.unit = DFMDefines.UnitValue.getEnum(words[words.length - 1]);
                    }
                }
                else if (tagName.equals(DFMDefines.PartsTag.PartsType.getString())) { // <PartsType 1>
                    if (words.length > 1) {
                        partsInfo.type = Integer.parseInt(words[1]);
                    }
                }
                else if (tagName.equals(DFMDefines.PartsTag.ParentNo.getString())) { // <ParentNo -1>
                    if (words.length > 1) {
                        partsInfo.parentNo = Integer.parseInt(words[1]);
                    }
                }
                else if (tagName.equals(DFMDefines.PartsTag.InitAbsPosition.getString())) { // <InitAbsPosition 2550 9107 -900>
                    // Needs at least three coordinates; with fewer, the position keeps its
                    // default, and words past the third are ignored.
                    if (words.length > 3) {
                        partsInfo.initAbsPosition.x = Float.parseFloat(words[1]);
                        partsInfo.initAbsPosition.y = Float.parseFloat(words[2]);
                        partsInfo.initAbsPosition.z = Float.parseFloat(words[3]);
                    }
                }
                else if (tagName.equals(DFMDefines.PartsTag.InitAbsAttitude.getString())) { // <InitAbsAttitude  1.542290e-04 -1.000000e+00 -8.038086e-04 1.000000e+00 1.542664e-04 -3.032684e-04 -3.031684e-04 -8.037877e-04 -9.999995e-01>
                    if (words.length > 9) {
                        // Nine values fill the 3x3 matrix row by row: words 1 to 3 form row 0, 4
                        // to 6 row 1, and 7 to 9 row 2.
                        partsInfo.initAbsAttitude.m[0][0] = Float.parseFloat(words[1]);
                        partsInfo.initAbsAttitude.m[0][1] = Float.parseFloat(words[2]);
                        partsInfo.initAbsAttitude.m[0][2] = Float.parseFloat(words[3]);
                        partsInfo.initAbsAttitude.m[1][0] = Float.parseFloat(words[4]);
                        partsInfo.initAbsAttitude.m[1][1] = Float.parseFloat(words[5]);
                        partsInfo.initAbsAttitude.m[1][2] = Float.parseFloat(words[6]);
                        partsInfo.initAbsAttitude.m[2][0] = Float.parseFloat(words[7]);
                        partsInfo.initAbsAttitude.m[2][1] = Float.parseFloat(words[8]);
                        partsInfo.initAbsAttitude.m[2][2] = Float.parseFloat(words[9]);
                    }
                }
                else if (tagName.equals(DFMDefines.PartsTag.RelPosition.getString())) { // <RelPosition 2550 9107 -900>
                    if (words.length > 3) {
                        partsInfo.relPosition.x = Float.parseFloat(words[1]);
                        partsInfo.relPosition.y = Float.parseFloat(words[2]);
                        partsInfo.relPosition.z = Float.parseFloat(words[3]);
                    }
                }
                else if (tagName.equals(DFMDefines.PartsTag.RelAttitude.getString())) { // <RelAttitude  1.542290e-04 -1.000000e+00 -8.038086e-04 1.000000e+00 1.542664e-04 -3.032684e-04 -3.031684e-04 -8.037877e-04 -9.999995e-01>
                    if (words.length > 9) {
                        partsInfo.relAttitude.m[0][0] = Float.parseFloat(words[1]);
                        partsInfo.relAttitude.m[0][1] = Float.parseFloat(words[2]);
                        partsInfo.relAttitude.m[0][2] = Float.parseFloat(words[3]);
                        partsInfo.relAttitude.m[1][0] = Float.parseFloat(words[4]);
                        partsInfo.relAttitude.m[1][1] = Float.parseFloat(words[5]);
                        partsInfo.relAttitude.m[1][2] = Float.parseFloat(words[6]);
                        partsInfo.relAttitude.m[2][0] = Float.parseFloat(words[7]);
                        partsInfo.relAttitude.m[2][1] = Float.parseFloat(words[8]);
                        partsInfo.relAttitude.m[2][2] = Float.parseFloat(words[9]);
                    }
                }
                else if (tagName.equals(DFMDefines.PartsTag.Title.getString())) { // <Title テープ>
                    if (words.length > 1) {
                        partsInfo.title = words[1];
                    }
                }
                else if (tagName.equals(DFMDefines.PartsTag.ShapeB.getString())) { // <ShapeB 3d_f51.so>
                    if (words.length > 1) {
                        partsInfo.shapeB = words[1];
                    }
                }
                else if (tagName.equals(DFMDefines.PartsTag.Texture.getString())) { // <Texture font_tape.bmp 2 0 0.000000 -0.000000 42.333329 42.333336>
                    // Needs the file name plus six numbers: projection, inv, offset S and T, and
                    // scale S and T.
                    if (words.length > 7) {
                        partsInfo.textureInfo.fileName = words[1];
                        int projection = Integer.parseInt(words[2]);
                        partsInfo.textureInfo.projection =  DFMDefines.TextureProjection.getEnum(projection);

                        // Only label projection is accepted. Any other value sets errMessage and
                        // throws, so loadFile passes the error on unchanged and this part is never
                        // added.
                        if (projection != DFMDefines.TextureProjection.L_PROJ_LABEL.getValue()) {
                            errMessage = String.format(res.getString(R.string.err_detail_106), projection);
                            Log.d(TAG, errMessage);
                            throw new VPSAPViewerException(errMessage);
                        }
                        partsInfo.textureInfo.inv = Integer.parseInt(words[3]);
                        partsInfo.textureInfo.offsetS = Float.parseFloat(words[4]);
                        partsInfo.textureInfo.offsetT = Float.parseFloat(words[5]);
                        partsInfo.textureInfo.scaleS = Float.parseFloat(words[6]);
                        partsInfo.textureInfo.scaleT = Float.parseFloat(words[7]);
                    }
                }
            }
            catch (NumberFormatException ex) {
                // The cursor already points past the failing line, so the logged number is that
                // line's 1-based number.
                Log.d(TAG, String.format("line=%d, tagName=%s, message=%s", loadCompletedLength, tagName, ex.getMessage()));
            }
        }

        // Parts are appended in file order; searchPartsInfoByVpsLinkNo returns indexes into this
        // list.
        dfmData.partsInfos.add(partsInfo);
    }

    // ************************************ Manufacturing ***********************************

    private void readManufacturingBlock(List<String> lines, BlockDefine blockDefine){
        // Reads manufacturing tags up to the end word. A number that fails to parse drops the rest
        // of that one line, which is logged, and never ends the block. Separators lines also
        // consume the lines that follow them through the shared cursor.
        while (loadCompletedLength < fileLength) {

            String currentLine = getLine(lines);
            if (currentLine == null) {
                break;
            }

            if (isSkipLine(currentLine)) {
                continue;
            }
            String[] words = getWords(currentLine);

            //ブロック終了
            if (words[0].equals(blockDefine.end)) {
                break;
            }

            String tagName = words[0];
            try {
                // Header version number of the manufacturing data.
                if (tagName.equals(DFMDefines.ManufacturingTag.ManufacturingDataFileVersion.getString())) {        // <ManufacturingDataFileVersion 2>
                    if (words.length > 1) {
                        dfmData.manufacturingInfo.header.version = Integer.parseInt(words[1]);
                    }
                } else if (tagName.equals(DFMDefines.ManufacturingTag.FlowFolder.getString())) {    // <FlowFolder 7>
                    if (words.length > 1) {
                        dfmData.manufacturingInfo.header.productObjectID = Integer.parseInt(words[1]);
                    }
                } else if (tagName.equals(DFMDefines.ManufacturingTag.VpsLinkNo_offset.getString())) {    // <VpsLinkNo_offset 10000000>
                    if (words.length > 1) {
                        // Offset that searchPartsInfoByVpsLinkNo subtracts from each flow object's
                        // link number to get a part No.
                        dfmData.manufacturingInfo.header.offsetSize = Integer.parseInt(words[1]);
                    }
                }else if(tagName.equals(DFMDefines.ManufacturingTag.ASY.getString())
                        || tagName.equals(DFMDefines.ManufacturingTag.PRT.getString())
                        || tagName.equals(DFMDefines.ManufacturingTag.PRO.getString())
                        || tagName.equals(DFMDefines.ManufacturingTag.HNS.getString())){   // <ASY 100 00000001 ffffffff -1 3 0 0 0 6 1 3 NG NG NG 0 A6A6A6>
                    // ASY, PRT, PRO and HNS lines share one layout and are all recorded; only ASY
                    // and PRT are later linked to parts.
                    analyzeMFGFlowObjectBlock(tagName,words);
                }else if(tagName.equals(DFMDefines.ManufacturingTag.Separators.getString())){
                    // 2以降はID。RecordCountで指定された数のIDが登録されるが、複数行に渡る場合もある！
                    analyzeMFGSeparatorsBlock(lines,words);
                }else if (tagName.equals(DFMDefines.ManufacturingTag.WorkBlock.getString())) {
                    // <WorkBlock 4 00000009 作業ブロック_03 001 ffffffff 0 ffffffff 0 ffffffff 0 1 0 ffffffff 00ff00>
                    analyzeMFGWorkBlockBlock(words);
                } else if (tagName.equals(DFMDefines.ManufacturingTag.WorkBlock_Group.getString())) {
                    // <WorkBlock_Group 0 3 00000000 4 00000009>
                    analyzeMFGWorkBlockGroupBlock(words);
                }
            } catch (NumberFormatException ex) {
                // Any parse failure inside the helpers lands here too, so one bad line never
                // aborts the block.
                Log.d(TAG, String.format("line=%d, tagName=%s, message=%s", loadCompletedLength, tagName, ex.getMessage()));
            }
        }

    }

    /**
     * Word 1 is the decimal link number, words 2 and 3 are the object and parent IDs in hex, and
     * word 4 is the decimal tree depth. A line with fewer than five words is ignored. propertyID
     * stays 0 unless the type is ASY and there are at least fifteen words.
     */
    private void analyzeMFGFlowObjectBlock(String flowObjectType, String[] words) {
        // <ASY 100 00000001 ffffffff -1 3 0 0 0 6 1 3 NG NG NG 0 A6A6A6 ............. ............ 0B>
        if (words.length > 4) {
            int vpsLinkNo = Integer.parseInt(words[1]);
            int objectID = Utility.hexStringToUInt32(words[2]);
            int parentObjectID = Utility.hexStringToUInt32(words[3]);
            int treeDepth = Integer.parseInt(words[4]);
            int propertyID = 0;
            // propertyIDはASYのみ
            if (flowObjectType.equals(DFMDefines.ManufacturingTag.ASY.getString())){
                if (words.length > 14){
                    propertyID = Utility.hexStringToUInt32(words[14]);
                }
            }

            dfmData.manufacturingInfo.addMFGFlowObjectBlock(flowObjectType, objectID, parentObjectID, treeDepth, vpsLinkNo, propertyID);
        }
    }
    /**
     * Word 1 is the line-assembly object ID in hex and word 2 is the decimal record count. Words
     * after the count on this same line are not read.
     */
    private void analyzeMFGSeparatorsBlock(List<String> lines, String[] words) {
        // <Separators 00000000 6 00000006 00000007 00000006 00000007 00000006 00000007 00000006 >

        if (words.length > 2) {
            int lineAssemblyObjectID = Utility.hexStringToUInt32(words[1]);
            int recordCount = Integer.parseInt(words[2]);

            // IDは後続の行から読み、recordCount個になるまで複数行に渡って取得する
            String[] lineWords = new String[0];
            int separatorsIdIndex = 0;
            List<Integer> separatorsIds = new ArrayList<>();
            for (int i = 0; i < recordCount; i++){
                if (separatorsIdIndex == lineWords.length){
                    String currentLine = getLine(lines);
                    lineWords = Utility.getWordsFromString(currentLine);
                    separatorsIdIndex = 0;
                }

                int id = Utility.hexStringToUInt32(lineWords[separatorsIdIndex]);
                separatorsIds.add(id);
                separatorsIdIndex++;
            }

            dfmData.manufacturingInfo.addMFGSeparatorsBlock(lineAssemblyObjectID, recordCount, separatorsIds);
        }
    }

    /**
     * Layout: hex work block ID, hex line-assembly ID, work name, group name, a decimal selection
     * count with that many decimal selections, a decimal set-line count with that many hex IDs,
     * and finally a colour. Example: "WorkBlock 4 9 A G 2 1 0 1 9 00ff00" gives selections [1, 0],
     * set_line [9] and colour 00ff00. A line with six words or fewer is ignored.
     */
    private void analyzeMFGWorkBlockBlock(String[] words){
        if (words.length > 5) {
            // <WorkBlock 4 00000009 作業ブロック_03 001 ffffffff 0 ffffffff 0 ffffffff 0 1 0 ffffffff 00ff00>
            int workBlockID = Utility.hexStringToUInt32(words[1]);
            int lineAssemblyObjectID = Utility.hexStringToUInt32(words[2]);
            String work_name = words[3];
            String group_name = words[4];
            int selections_num = Integer.parseInt(words[5]);
            int index = 6;
            List<Integer> selections = new ArrayList<>();
            // The index advances even when words run out, so a short line yields fewer selections
            // than selections_num, and selections_num is still passed on as written.
            for (int i = 0; i < selections_num; i++){
                if (words.length > index) {
                    int val = Integer.parseInt(words[index]);
                    selections.add(val);
                }
                index++;
            }
            int set_line_num = 0;
            // Without a set-line count, set_line stays empty and the colour is looked for at this
            // same index.
            if (words.length > index) {
                set_line_num = Integer.parseInt(words[index]);
                index++;
            }
            List<Integer> set_line = new ArrayList<>();
            for (int i = 0; i < set_line_num; i++ ){
                if (words.length > index) {
                    int val = Utility.hexStringToUInt32(words[index]);
                    set_line.add(val);
                }
                index++;
            }

            // The default Color is kept when the line has no colour word.
            Color workBlockColor = new Color();
            if (words.length > index) {
                workBlockColor = Utility.hexStringToUIColor(words[index]);
            }

            dfmData.manufacturingInfo.addMFGWorkBlockBlock(workBlockID,
                    lineAssemblyObjectID,
                    work_name,
                    group_name,
                    selections_num,
                    selections,
                    set_line,
                    workBlockColor);
        }

    }

    /**
     * Layout: hex group ID, hex parallel flag, decimal reference count, then that many hex work
     * block references. Example: "WorkBlock_Group 1 0 2 4 9" gives group 1, flag 0 and refs [4,
     * 9]. References missing from a short line are skipped, so refs can be shorter than the count.
     */
    private void analyzeMFGWorkBlockGroupBlock(String[] words){
        if (words.length > 3) {
            // <WorkBlock_Group 0 3 00000000 4 00000009>
            int workBlockGroupID = Utility.hexStringToUInt32(words[1]);
            int parallelFlag = Utility.hexStringToUInt32(words[2]);
            int refs_num = Integer.parseInt(words[3]);

            List<Integer> refs = new ArrayList<>();
            for (int i = 0; i < refs_num; i++ ){
                if (words.length > 4 + i) {
                    int val = Utility.hexStringToUInt32(words[4 + i]);
                    refs.add(val);
                }
            }

            dfmData.manufacturingInfo.addMFGWorkBlockGroupBlock(workBlockGroupID, parallelFlag, refs);
        }
    }

    //
    // internals
    //
    private BlockDefine checkBlockType(String startName) {
        // Matching is exact, so the bare word "Begin" selects the Parts block. For an unlisted
        // word, the end word is made by cutting at the first "Begin": "FooBegin" becomes "FooEnd",
        // and "XBeginYBegin" becomes "XEnd".
        for (BlockDefine define : blockDefines) {
            if (define.start.equals(startName)) {
                return define;
            }
        }

        String endName = startName;
        int index = startName.indexOf("Begin");
        if (index >= 0){
            endName = startName.substring(0,index) + "End";
        }
        // 不明ブロックとしてreturn
        Log.d(TAG, String.format("Unknown block: %s", startName));
        return new BlockDefine(DFMDefines.BlockType.Unknown, startName, endName);
    }

    private boolean isInvalidFormat(){
        // True whenever the version is below 25, including the -1 stored for a value that is not a
        // number.
        return dfmData.systemInfo.fileVersion < VALID_MIN_FILE_VERSION;
    }

    private void loadShapeFile(String fileName) throws VPSAPViewerException {
        // Fetches one shape file relative to targetPath and parses it with SLBFormatImporter,
        // which reports through setMaxProgress and updateProgress. The figure is cached only if
        // the importer produced one. Importer errors and I/O errors are both rethrown as
        // err_detail_107 with the file name, I/O errors with the err_detail_212 text as their
        // detail.
        Log.d(TAG, String.format("loadShapeFile fileName=%s", fileName));

        //
        // load file
        //
        String path = targetPath + Uri.encode(fileName, Globals.ALLOWED_URI_CHARS);
        InputStream is = null;
        try {
            URL url = new URL(path);
            URLConnection con = url.openConnection();
            con.connect();
            // URLConnection returns -1 when the length is unknown; the value is passed to the
            // importer as is.
            int fileSize = con.getContentLength();

            is = con.getInputStream();

            TimingLogger timings = new TimingLogger("TAG_TIME", "DFMFormatImporter.loadShapeFile");
            SLBFormatImporter importer = new SLBFormatImporter(res);
            importer.setCallbacks(this);
            importer.loadFile(is, fileSize, path);
            timings.dumpToLog();

            if (importer.getConvertObject() != null) {
                figures.put(fileName, importer.getConvertObject());
            }
        }
        catch (VPSAPViewerException ex) {
            errMessage = String.format(res.getString(R.string.err_detail_107), ex.getMessage(), fileName);
            Log.d(TAG, errMessage);
            throw new VPSAPViewerException(errMessage);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            errMessage = String.format(res.getString(R.string.err_detail_107), res.getString(R.string.err_detail_212), fileName);
            Log.d(TAG, errMessage);
            throw new VPSAPViewerException(errMessage);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ignored) {
                }
            }
        }

        // Resets the secondary bar only after a successful load; on an error the method throws
        // before reaching this line.
        MainActivity.progressDialog.setSecondaryProgress(0);
    }

    private void loadTextureFile(String fileName) throws VPSAPViewerException {
        // Fetches and decodes one texture file relative to targetPath. BitmapFactory.decodeStream
        // returns null for data it cannot decode, and that null is still stored, so the file is
        // not fetched again. Only an I/O error throws, as err_detail_108.
        Log.d(TAG, String.format("loadTextureFile fileName=%s", fileName));

        //
        // load file
        //
        String path = targetPath + Uri.encode(fileName, Globals.ALLOWED_URI_CHARS);
        InputStream is = null;
        try {
            URL url = new URL(path);
            is = url.openStream();

            Bitmap bmp = BitmapFactory.decodeStream(is);
            textureImages.put(fileName, bmp);

            is.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            errMessage = String.format(res.getString(R.string.err_detail_108), fileName);
            Log.d(TAG, errMessage);
            throw new VPSAPViewerException(errMessage);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void setMaxProgress(int maxProgress) {
        MainActivity.progressDialog.setSecondaryMax(maxProgress);
        MainActivity.progressDialog.setSecondaryProgress(0);
    }

    @Override
    public void updateProgress(int progress){
        MainActivity.progressDialog.setSecondaryProgress(progress);
    }

    /**
     * Pairs a block type with its begin and end words. skipBlock and the block readers stop on the
     * end word, so it must be the exact first word of the closing line.
     */
    class BlockDefine {
        public DFMDefines.BlockType type = DFMDefines.BlockType.Unknown;
        public String start = "";
        public String end = "";

        BlockDefine(DFMDefines.BlockType type, String start, String end) {
            this.type = type;
            this.start = start;
            this.end = end;
        }
    }

}
