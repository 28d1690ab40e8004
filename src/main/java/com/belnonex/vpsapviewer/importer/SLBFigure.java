package com.belnonex.vpsapviewer.importer;

import com.belnonex.vpsapviewer.Color;
import com.belnonex.vpsapviewer.Vector3;

/**
 * @brief SLD/SPH format figure
 */
public class SLBFigure {
  private String name = "";
  private Vector3[] vertices = null;
  private Vector3[] normals = null;
  private Color[] colors = null;
  private SLBFaceInfo[] flatFaceInfos = null;
  private SLBFaceInfo[] curvedFaceInfos = null;
  /**
   * Index width in bytes, 1, 2 or 4, matching the polygonIndices1, polygonIndices2 or
   * polygonIndices4 arrays of SLBFaceInfo.
   */
  private int indexSize = 1;

  /**
   * @brief This method creates arrays.
   *
   * @param vertexNum Number of vertexes
   * @param normalNum Number of normals
   * @param colorNum Number of colors
   * @param flatFaceNum Number of polygon faces
   * @param curvedFaceNum Number of polygon curved surfaces
   */
  public void createArrays(int vertexNum, int normalNum, int colorNum, int flatFaceNum, int curvedFaceNum) {
    // Every slot is filled with a fresh object so getters never return null entries; a negative
    // count throws NegativeArraySizeException.
    vertices = new Vector3[vertexNum];
    for (int i = 0; i < vertexNum; i++) {
      vertices[i] = new Vector3();
    }

    normals = new Vector3[normalNum];
    for (int i = 0; i < normalNum; i++) {
      normals[i] = new Vector3();
    }

    colors = new Color[colorNum];
    for (int i = 0; i < colorNum; i++) {
      colors[i] = new Color();
    }

    flatFaceInfos = new SLBFaceInfo[flatFaceNum];
    for (int i = 0; i < flatFaceNum; i++) {
      flatFaceInfos[i] = new SLBFaceInfo();
    }

    curvedFaceInfos = new SLBFaceInfo[curvedFaceNum];
    for (int i = 0; i < curvedFaceNum; i++) {
      curvedFaceInfos[i] = new SLBFaceInfo();
    }
  }

  /**
   * @brief This method sets the name.
   * @param n name
   */
  public void setName(String n) {
      name = n;
  }

  /**
   * @brief This method sets the vertex.
   * @param i The vertex Index
   * @param v The vector3 object
   */
  public void setVertex(int i, Vector3 v) {
      // Replaces the element at i, so the caller's object is stored, not copied; an index outside
      // createArrays' sizes throws.
      vertices[i] = v;
  }

  /**
   * @brief This method sets the normal vector.
   * @param i The normal index
   * @param v The vector3 object
   */
  public void setNormal(int i, Vector3 v) {
      normals[i] = v;
  }

  /**
   * @brief This method sets the color value.
   * @param i The color index
   * @param c The color vector
   */
  public void setColor(int i, Color c) {
      colors[i] = c;
  }

  /**
   * @brief This method sets the face info.
   * @param i The face type and info index
   * @param fi The SLB face info
   */
  public void setFlatFaceInfo(int i, SLBFaceInfo fi) {
      flatFaceInfos[i] = fi;
  }

  /**
   * @brief This method sets the face info to draw a curved surface.
   * @param i The face type and info index
   * @param fi The SLB face info
   */
  public void setCurvedFaceInfo(int i, SLBFaceInfo fi) {
      curvedFaceInfos[i] = fi;
  }

  /**
   * @brief This method sets the size of the index used for SLB.
   * @param s The index size
   */
  public void setIndexSize(int s) {
      indexSize = s;
  }

  /**
   * @brief This method gets the vertex.
   * @return The vertex
   */
  public Vector3[] getVertices() {
      return vertices;
  }

  /**
   * @brief This method gets the normal vector.
   * @return The normal vector
   */
  public Vector3[] getNormals() {
      return normals;
  }

  /**
   * @brief This method gets the SLB face info to draw a polygon.
   * @return The SLB face info
   */
  public SLBFaceInfo[] getFlatFaceInfos() {
      return flatFaceInfos;
  }

  /**
   * @brief This method gets the SLB face info to draw a curved surface.
   * @return The SLB face info
   */
  public SLBFaceInfo[] getCurvedFaceInfos() {
      return curvedFaceInfos;
  }

  /**
   * @brief This method gets the size of the index used for SLB.
   * @return The index size
   */
  public int getIndexSize() {
      return indexSize;
  }
  
  public Color getColor(int index) {
    return colors[index];
  }

  public String getName() {
    return name;
  }
  
	/**
	 * Calculate a bounding box of the face object (polygon and curve) itself in its model coordinate system.
	 * The result depends on the vertices stored in this object.
	 * @return An array of left-bottom-far and right-top-near corner points, in the vector3 objects.
	 * 		   If no vertices are stored in this object, all components of the vertices are assigned with 0.
	 */
    public Vector3[] getBounds() {
        // Set initial values to their peak values.
        Vector3 v0 = new Vector3(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);	// Initialize by +infinite values.
        // Starting at plus and minus infinity lets the first vertex set both corners. For the
        // vertices (1,5,0) and (3,2,4), the result is (1,2,0) and (3,5,4).
        Vector3 v1 = new Vector3(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);	// Initialize by -infinite values.
        
        Vector3[] bounds = new Vector3[2];
        // Throws NullPointerException if createArrays has not been called, because vertices is
        // then still null.
        if(vertices.length == 0){						// No vertices exist.
    		v0.set(0.0f, 0.0f, 0.0f);
    		v1.set(0.0f, 0.0f, 0.0f);
    		
    		bounds[0] = v0;
    		bounds[1] = v1;
            
            return bounds;
        }

        /// Set the extreme points of a part.
        for (Vector3 a : vertices) {
        	// Compare the vertices to find the extreme points, on each element.
            if(a.x < v0.x) v0.x = a.x;
            if(a.y < v0.y) v0.y = a.y;
            if(a.z < v0.z) v0.z = a.z;
            
            if(a.x > v1.x) v1.x = a.x;
            if(a.y > v1.y) v1.y = a.y;
            if(a.z > v1.z) v1.z = a.z;
        }
        
        bounds[0] = v0;
        bounds[1] = v1;
        
        return bounds;
    }
}
