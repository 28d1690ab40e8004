/*
 * Builds a tree of Node objects from the parts in DFMData, hides every part, then reveals only the
 * parts listed for the data's work block, some of them translucent. Each part node is paired with
 * its DFMPartsInfo in a map. changeOutlineViewByRadius walks that map and switches small visible
 * parts to outline-only drawing, using a threshold that depends on whether the view is moving.
 * draw renders the whole tree through the root node. The outline settings are read from
 * UserDefaults once, in the constructor, before any radius is computed.
 */
package com.belnonex.vpsapviewer.gles;

import android.util.Log;

import com.belnonex.vpsapviewer.Globals;
import com.belnonex.vpsapviewer.Matrix3;
import com.belnonex.vpsapviewer.UserDefaults;
import com.belnonex.vpsapviewer.Vector3;
import com.belnonex.vpsapviewer.importer.DFMData;
import com.belnonex.vpsapviewer.importer.DFMPartsInfo;
import com.belnonex.vpsapviewer.importer.DFMWorkBlockInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ModelScene {

    private static final String TAG = "ModelScene";

    // =========================================================================
    //  Variables
    private Node rootNode = null;
    private DFMData dfmData = null;
    /**
     * Holds one entry for each part node, keyed by its Node. The synthetic root node has no entry,
     * so lookups on it return null.
     */
    private final Map<Node, DFMPartsInfo> partsInfoDictByNode = new HashMap<>();

    // Debug flags
    private final boolean debugNodeInfo = false;
    private final boolean debugNodeInfo2 = false;
    private final boolean debugAddNodeInfo = false;

    /**
     * Selects which threshold and enable flag changeOutlineViewByRadius applies. It only takes
     * effect on the next call to that method.
     */
    private boolean moving = false;
    private boolean outlineViewEnabledInStopping = Globals.DEFAULT_OUTLINE_VIEW_ENABLED_IN_STOPPING;
    private boolean outlineViewEnabledInMoving = Globals.DEFAULT_OUTLINE_VIEW_ENABLED_IN_MOVING;
    private float outlineViewThresholdInStopping = Globals.DEFAULT_OUTLINE_VIEW_THRESHOLD_IN_STOPPING;
    private float outlineViewThresholdInMoving = Globals.DEFAULT_OUTLINE_VIEW_THRESHOLD_IN_MOVING;

    // =========================================================================
    //  Initializer/Finalizer
    public ModelScene(GLManager glManager, DFMData dfmData) {
        this.dfmData = dfmData;

        // This must run before the loop, because the loop reads the outline flags to decide
        // whether part radii are needed.
        setModelSceneParameter();

        // Create Node from DFMPartsInfo * n
        rootNode = new Node(glManager, "rootNode");
        // A parent is found only if it was created earlier in partsInfos. A part whose parentNo
        // has not been seen yet, or does not exist, is attached directly to the root.
        Map<Integer, Node> nodeDictByDFMNo = new HashMap<>();
        for (DFMPartsInfo partsInfo : dfmData.partsInfos) {
            Node childNode = new Node(glManager, partsInfo);
            partsInfo.setPartsRootNode(childNode);
            Node parentNode = nodeDictByDFMNo.get(partsInfo.parentNo);
            if (parentNode != null) {
                parentNode.addChildNode(childNode);
            } else {
                rootNode.addChildNode(childNode);
            }
            // Radii are computed only when at least one outline mode is on.
            // changeOutlineViewByRadius returns early in the other case, so it never reads radii
            // that were left uncomputed.
            if (outlineViewEnabledInStopping || outlineViewEnabledInMoving) {
                partsInfo.radius = calcNodeRadius(childNode);
            }

            partsInfoDictByNode.put(childNode, partsInfo);
            nodeDictByDFMNo.put(partsInfo.no, childNode);
        }

        // Hide all nodes.
        hideAllNode();

        // The order matters: setupNodeHideAndTrans only unhides parts. Without the hide-all step,
        // parts missing from the work block's lists would stay visible.
        setupNodeHideAndTrans(dfmData.workBlockId);
    }

    public void draw() {
        if (rootNode != null) {
            rootNode.bind();
            // The same tree is drawn twice in one bind/unbind pair, first with false and then with
            // true.
            rootNode.draw(false);
            rootNode.draw(true);
            rootNode.unbind();
        }
    }

    // =========================================================================
    //  General Methods
    public Vector3[] getBounds() {
        // The returned array is used as [0] = minimum corner and [1] = maximum corner, which is
        // how calcNodeRadius and printNodePose read it.
        return rootNode.getBounds();
    }

    public  Vector3[] getVisibleBounds() {
        return rootNode.getVisibleBounds();
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }

    /**
     * Example: with the stopping threshold at 10, not moving, and scale 0.5, the threshold becomes
     * 5. A visible part of radius 3 hides its flat and curved faces and shows its outline. A part
     * of radius 8 shows its faces and hides its outline.
     */
    public void changeOutlineViewByRadius(float scale) {
        // 変更なし
        if (!outlineViewEnabledInStopping && !outlineViewEnabledInMoving) {
            return;
        }

        float threshold;

        boolean flatFaceHidden;
        boolean curvedFaceHidden;
        boolean outlineHidden;

        // When the current state has outline mode off, the threshold is 0. Since radii are half a
        // vector length and so not negative, the radius < 0 test fails and every visible part gets
        // faces shown and outline hidden.
        if ((!moving && outlineViewEnabledInStopping) ||
                (moving && outlineViewEnabledInMoving)) {
            // アウトライン（エッジ）表示
            threshold = (!moving) ? outlineViewThresholdInStopping : outlineViewThresholdInMoving;
            threshold = threshold * scale;
            flatFaceHidden = true;
            curvedFaceHidden = true;
            outlineHidden = false;
        }
        else {
            // アウトライン表示なし
            threshold = 0.0f;
            flatFaceHidden = false;
            curvedFaceHidden = false;
            outlineHidden = true;
        }

        for (Map.Entry<Node, DFMPartsInfo> entry : partsInfoDictByNode.entrySet()) {
            Node node = entry.getKey();
            DFMPartsInfo partsInfo = entry.getValue();
            // Hidden parts are skipped and keep whatever face flags they had. They are updated
            // only once they are visible and this method runs again.
            if (!node.getHidden()) {
                if (partsInfo.radius < threshold) {
                    node.setFlatFaceHidden(flatFaceHidden);
                    node.setCurvedFaceHidden(curvedFaceHidden);
                    node.setOutlineFaceHidden(outlineHidden);
                } else {
                    node.setFlatFaceHidden(false);
                    node.setCurvedFaceHidden(false);
                    node.setOutlineFaceHidden(true);
                }
            }
        }
    }

    // =========================================================================
    //  Private Methods
    private void setModelSceneParameter() {
        UserDefaults userDefaults = Globals.getInstance().userDefaults;
        outlineViewEnabledInStopping = userDefaults.getOutlineViewEnabledInStopping();
        outlineViewEnabledInMoving = userDefaults.getOutlineViewEnabledInMoving();
        outlineViewThresholdInStopping = userDefaults.getOutlineViewThresholdInStopping();
        outlineViewThresholdInMoving = userDefaults.getOutlineViewThresholdInMoving();
    }

    /**
     * Returns half the bounding-box diagonal. Example: min (0,0,0) and max (2,2,1) give a size of
     * (2,2,1), a length of 3, and a radius of 1.5.
     */
    private float calcNodeRadius(Node node) {
        Vector3[] bounds = node.getBounds();

        Vector3 size = new Vector3(bounds[1]);
        size.minus(bounds[0]);
        return 0.5f * size.length();
    }

    private void hideAllNode() {
        for(Integer key : dfmData.getPartsInfoDictByNo().keySet()) {
            hideNodeByPartsNo(key, true);
        }
    }

    /**
     * Part numbers that are not in the dictionary, or whose part has no node, are ignored. Hiding
     * or showing applies to the whole subtree under the part's node.
     */
    private void hideNodeByPartsNo(int partsNo, boolean isHide) {
        if (dfmData.getPartsInfoDictByNo().containsKey(partsNo)) {
            DFMPartsInfo partsInfo = dfmData.getPartsInfoDictByNo().get(partsNo);
            Node node = partsInfo.partsRootNode;
            if (node != null) {
                applyHiddenNode(node, isHide);
                // Showing a part also clears hidden on every ancestor up to the root. Only the
                // ancestors themselves change; their other children keep their state.
                if (!isHide) {
                    // 親ノードもすべて表示する
                    Node pNode = node.getParentNode();
                    while (null != pNode) {
                        pNode.setHidden(isHide);
                        pNode = pNode.getParentNode();
                    }
                }
            }
        }

    }

    /**
     * Transparency is applied recursively, so it also overrides any flag set earlier on
     * descendants of this part.
     */
    private void transparentNodeByPartsNo(int partsNo, boolean isTransparent) {
        if (dfmData.getPartsInfoDictByNo().containsKey(partsNo)) {
            DFMPartsInfo partsInfo = dfmData.getPartsInfoDictByNo().get(partsNo);
            Node node = partsInfo.getPartsRootNode();
            if (node != null) {
                if (isTransparent) {
                    enableTransparentNode(node);
                } else {
                    disableTransparentNode(node);
                }
            }
        }
    }

    private void setupNodeHideAndTrans(int workBlockID) {
        List<Integer> showPartsList =  getShowPartsList(workBlockID);
        List<Integer> transPartsList = getTransPartsList(workBlockID);

        // まず半透明
        for (int partsNo : transPartsList) {
            hideNodeByPartsNo(partsNo, false);
            transparentNodeByPartsNo(partsNo, true);
        }

        // 次に通常表示
        for (int partsNo : showPartsList) {
            hideNodeByPartsNo(partsNo, false);
            transparentNodeByPartsNo(partsNo, false);
        }
    }

    /**
     * Logs the subtree depth first, one line per node indented two spaces per level, followed by
     * its pose and bounds.
     */
    private void printNode(Node node, int level) {
        DFMPartsInfo partsInfo = partsInfoDictByNode.get(node);

        int partsNo = 0;
        int ASY = Integer.MAX_VALUE;
        int PRT = Integer.MAX_VALUE;
        // Only nodes with parts info supply real values. For the root, partsNo stays 0, so the
        // partsNo field is left out of its line.
        if (partsInfo != null) {
            partsNo = partsInfo.no;
            ASY = partsInfo.objectID_ASY;
            PRT = partsInfo.objectID_PRT;
        }

        StringBuilder str = new StringBuilder();
        str.append(String.format(Locale.US, "[%d]", level));
        for (int i = 0; i < level; i++) {
            str.append("  ");
        }
        String name = node.getName();
        if (name != null && !name.isEmpty()) {
            str.append(String.format("node name=%s", name));
        }
        if (partsNo > 0) {
            str.append(String.format(Locale.US, ", partsNo=%d", partsNo));
        }
        if (PRT >= 0) {
            str.append(String.format(Locale.US, ", PRT=%d", PRT));
        }
        if (ASY >= 0) {
            str.append(String.format(Locale.US, ", ASY=%d", ASY));
        }
        str.append(String.format(Locale.US, ", totalMeshCount=%d", node.getTotalMeshCount()));
        str.append(String.format(", hidden=%b", node.getHidden()));
        Log.d(TAG, str.toString());

        printNodePose(node, level);

        List<Node> childNodes = node.getChildNodes();
        for (Node childNode : childNodes) {
            printNode(childNode, level + 1);
        }
    }

    /**
     * Writes the pose as a 4x4 matrix, one row per log line. The attitude fills the upper-left
     * 3x3, the position fills the last column, and the bottom row is fixed at 0, 0, 0, 1. The
     * bounding-box minimum and maximum follow.
     */
    private void printNodePose(Node node, int level) {
        Matrix3 attitude = node.getAttitude();
        Vector3 position = node.getPosition();

        StringBuilder str = new StringBuilder();
        str.append(String.format(Locale.US, "[%d]", level));
        for (int i = 0; i < level; i++) {
            str.append("  ");
        }
        str.append(String.format(Locale.US, "  transform=(%f, %f, %f, %f,", attitude.m[0][0], attitude.m[0][1], attitude.m[0][2], position.x));
        Log.d(TAG, str.toString());

        // Resetting the length reuses the builder, so each log line starts from just the level
        // prefix.
        str.setLength(0);
        str.append(String.format(Locale.US, "[%d]", level));
        for (int i = 0; i < level; i++) {
            str.append("  ");
        }
        str.append(String.format(Locale.US, "             %f, %f, %f, %f,", attitude.m[1][0], attitude.m[1][1], attitude.m[1][2], position.y));
        Log.d(TAG, str.toString());

        str.setLength(0);
        str.append(String.format(Locale.US, "[%d]", level));
        for (int i = 0; i < level; i++) {
            str.append("  ");
        }
        str.append(String.format(Locale.US, "             %f, %f, %f, %f,", attitude.m[2][0], attitude.m[2][1], attitude.m[2][2], position.z));
        Log.d(TAG, str.toString());

        str.setLength(0);
        str.append(String.format(Locale.US, "[%d]", level));
        for (int i = 0; i < level; i++) {
            str.append("  ");
        }
        str.append(String.format(Locale.US, "             %f, %f, %f, %f)", 0f, 0f, 0f, 1f));
        Log.d(TAG, str.toString());

        Vector3[] bounds = node.getBounds();

        str.setLength(0);
        str.append(String.format(Locale.US, "[%d]", level));
        for (int i = 0; i < level; i++) {
            str.append("  ");
        }
        str.append(String.format(Locale.US, "  bboxMin=(%f, %f, %f)", bounds[0].x, bounds[0].y, bounds[0].z));
        Log.d(TAG, str.toString());

        str.setLength(0);
        str.append(String.format(Locale.US, "[%d]", level));
        for (int i = 0; i < level; i++) {
            str.append("  ");
        }
        str.append(String.format(Locale.US, "  bboxMax=(%f, %f, %f)", bounds[1].x, bounds[1].y, bounds[1].z));
        Log.d(TAG, str.toString());
    }

    private void disableTransparentNode(Node node) {
        node.setTransparent(false);
        List<Node> childNodes = node.getChildNodes();
        for (Node childNode : childNodes) {
            disableTransparentNode(childNode);
        }
    }

    private void enableTransparentNode(Node node) {
        node.setTransparent(true);
        List<Node> childNodes = node.getChildNodes();
        for (Node childNode : childNodes) {
            enableTransparentNode(childNode);
        }
    }

    private void applyHiddenNode(Node node, boolean isHide) {
        node.setHidden(isHide);
        List<Node> childNodes = node.getChildNodes();
        for (Node childNode : childNodes) {
            applyHiddenNode(childNode, isHide);
        }
    }

    /**
     * When the work block is unknown, only part number 1 is shown, as long as such a part exists.
     */
    private List<Integer> getShowPartsList(int workBlockID) {
        List<Integer> showPartsList = new ArrayList<>();
        DFMWorkBlockInfo workBlockInfo = dfmData.getWorkBlockInfo(workBlockID);
        if (workBlockInfo != null) {
            showPartsList.addAll(workBlockInfo.showList);
        } else {
            // 先頭のパーツのみを表示
            showPartsList.add(1);
        }
        return showPartsList;
    }

    /**
     * An unknown work block gives an empty list, so no part is made translucent.
     */
    private List<Integer> getTransPartsList(int workBlockID) {
        List<Integer> transPartsList = new ArrayList<>();
        DFMWorkBlockInfo workBlockInfo = dfmData.getWorkBlockInfo(workBlockID);
        if (workBlockInfo != null) {
            transPartsList.addAll(workBlockInfo.transList);
        }
        return transPartsList;
    }
}
