package com.belnonex.vpsapviewer.importer;

/**
* @brief SLB format header data
*/
class SLBHeader {
  public short ver;            // File Version
  public short minorVer;       // File Minor Version
  // Prepare 16 bytes (=must be over capacity of the actual array) enough to store the header data to it temporarily.
  public final byte[] data = new byte[16];                // Data

  /**
   * @brief Constructor
   */
  public SLBHeader() {
    // The data buffer is a fixed 16 bytes and is never resized, so header data must fit in it.
    ver = 0;
    minorVer = 0;
  }
}
