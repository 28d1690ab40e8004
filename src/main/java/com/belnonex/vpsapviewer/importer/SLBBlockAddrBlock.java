package com.belnonex.vpsapviewer.importer;

/**
* @brief SLB format block address block
*/
class SLBBlockAddrBlock {
  /**
   * Each field holds a block position for the SLB format, and all start at 0 until a header is
   * read.
   */
  public int elemNumBlock;    /* Element Number Block */
  public int colorBlock;      /* Color Block */
  public int vertexBlock;     /* Vertex Block */
  public int normalBlock;     /* Normal Block */
  public int segmentBlock;    /* Segment Block */
  public int loopBlock;       /* Loop Block */
  public int faceBlock;       /* Face Block */
  public int axisBlock;       /* Axis Block */
  public int attrBlock;       /* Attribute Block */

  /**
   * @brief Constructor
   */
  public SLBBlockAddrBlock() {
    elemNumBlock = 0;
    colorBlock = 0;
    vertexBlock = 0;
    normalBlock = 0;
    segmentBlock = 0;
    loopBlock = 0;
    faceBlock = 0;
    axisBlock = 0;
    attrBlock = 0;
  }
}
