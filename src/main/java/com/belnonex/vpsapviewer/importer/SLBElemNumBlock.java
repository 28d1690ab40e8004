package com.belnonex.vpsapviewer.importer;

/**
* @brief SLB format element number block
*/
class SLBElemNumBlock {
  /**
   * Counts of the SLB elements, all 0 until read; colorNum is a short, unlike the other counts.
   */
  public int allocMemorySize;   /* Allocated Memory Size */
  public short colorNum;        /* Number of Colors */
  public int vertexNum;         /* Number of Vertex Points */
  public int normalNum;         /* Number of Normals */
  public int segmentNum;        /* Number of Segments */
  public int loopNum;           /* Number of Loops */
  public int flatFaceNum;       /* Number of Flat Faces */
  public int curvedFaceNum;     /* Number of Curved Faces */
  public int axisNum;           /* Number of Curve Controls */

  /**
   * @brief Constructor
   */
  public SLBElemNumBlock() {
    allocMemorySize = 0;
    colorNum = 0;
    vertexNum = 0;
    normalNum = 0;
    segmentNum = 0;
    loopNum = 0;
    flatFaceNum = 0;
    curvedFaceNum = 0;
    axisNum = 0;
  }
}
