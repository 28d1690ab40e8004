/*
 * Holds one imported part's data: its unit, parent link, positions and attitudes, texture
 * settings, geometry, texture image and scene node, plus flags for what has been read.
 */
package com.belnonex.vpsapviewer.importer;

import android.graphics.Bitmap;

import com.belnonex.vpsapviewer.Matrix3;
import com.belnonex.vpsapviewer.Vector3;
import com.belnonex.vpsapviewer.gles.Node;

public class DFMPartsInfo {

    private static final String TAG = "DFMPartsInfo";

    public String name = "";
    public int no = 0;
    public DFMDefines.UnitValue unit = DFMDefines.UnitValue.MM;
    public int type = 0;
    /**
     * 0 means no parent: the parent walk in DFMManufacturingInfo stops at any value of 0 or less.
     */
    public int parentNo = 0;
    public final Vector3 initAbsPosition = new Vector3();
    public final Matrix3                 initAbsAttitude     = new Matrix3();
    public final Vector3                 relPosition         = new Vector3();
    public final Matrix3                 relAttitude         = new Matrix3();
    public String title = "";
    public String shapeB = "";
    public final DFMTextureInfo textureInfo = new DFMTextureInfo();
    public SLBFigure figure = null;
    public int polygonNum = 0;
    public Bitmap textureImage = null;
    public Node partsRootNode = null;
    /**
     * Both object IDs start at Integer.MAX_VALUE until they are assigned.
     */
    public int                           objectID_ASY        = Integer.MAX_VALUE;
    public int                           objectID_PRT        = Integer.MAX_VALUE;

    public float         radius = Float.MAX_VALUE;

    public boolean readFigure = false;
    public boolean readTexture = false;

    private final boolean debugPrint1;

    public DFMPartsInfo() {
        debugPrint1 = false;
    }

    /**
     * Builds a new vector from relPosition, not initAbsPosition, and scales it by the
     * magnification for the part's unit. MM and any unmatched unit keep the factor 1.0, so the
     * vector comes back unscaled, and relPosition itself is not changed.
     */
    public Vector3 getInitPosition() {
        Vector3 pos = new Vector3(relPosition);
        float kUnitMag;

        // Units are compared by their string forms.
        if (unit.getString().equals(DFMDefines.UnitValue.Meter.getString())) {
            kUnitMag = DFMDefines.UnitMag.Meter.getValue();
        } else if (unit.getString().equals(DFMDefines.UnitValue.CM.getString())) {
            kUnitMag = DFMDefines.UnitMag.CM.getValue();
        } else if (unit.getString().equals(DFMDefines.UnitValue.Inch.getString())) {
            kUnitMag = DFMDefines.UnitMag.Inch.getValue();
        } else if (unit.getString().equals(DFMDefines.UnitValue.Foot.getString())) {
            kUnitMag = DFMDefines.UnitMag.Foot.getValue();
        } else {
            kUnitMag = 1.0f;
        }

        if (kUnitMag != 1.0f) {
            pos.x *= kUnitMag;
            pos.y *= kUnitMag;
            pos.z *= kUnitMag;
        }
        return pos;
    }

    /**
     * Returns a new Matrix3 built from relAttitude, so the caller gets its own object.
     */
    public Matrix3 getInitAttitude() {
        return new Matrix3(relAttitude);
    }

    public void setPartsRootNode(Node groupNode) {
        partsRootNode = groupNode;
    }

    public Node getPartsRootNode() {
        return partsRootNode;
    }
}
