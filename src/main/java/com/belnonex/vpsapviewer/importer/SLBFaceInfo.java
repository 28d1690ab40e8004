package com.belnonex.vpsapviewer.importer;

import com.belnonex.vpsapviewer.Vector3;

/**
* @brief Model file information for a face
*/
public class SLBFaceInfo {
  public int faceType;   /* Face Type */
  public short colorIndex;      /* Color Index */
  public int polygonNum;        /* Number of Polygons */
  /* Polygon Indexes(1-Byte Model) (0-based) */
  public byte[] polygonIndices1;
  /* Polygon Indexes(2-Byte Model) (0-based) */
  public short[] polygonIndices2;
  /* Polygon Indexes(4-Byte Model) (0-based) */
  public int[] polygonIndices4;
  public final Vector3 flatFaceNormal = new Vector3();
  
  /**
   * Only one of the three index arrays is expected to be used, chosen by the model's index size;
   * all start as null.
   */
  public SLBFaceInfo() {
    faceType = 0;
    colorIndex = 0;
    polygonNum = 0;
    polygonIndices1 = null;
    polygonIndices2 = null;
    polygonIndices4 = null;
  }
}
