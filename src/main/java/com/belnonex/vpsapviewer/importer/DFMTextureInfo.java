/*
 * Holds a part's texture settings: file name, projection, an inv value, and boxed offset and scale
 * values that the constructor sets to zero.
 */
package com.belnonex.vpsapviewer.importer;

public class DFMTextureInfo {
    public String fileName = "";
    public DFMDefines.TextureProjection projection = DFMDefines.TextureProjection.L_PROJ_LABEL;
    public int inv = 0;
    public Float offsetS, offsetT, scaleS, scaleT;

    public DFMTextureInfo() {
        offsetS = 0.0f;
        offsetT = 0.0f;
        scaleS = 0.0f;
        scaleT = 0.0f;
    }
}
