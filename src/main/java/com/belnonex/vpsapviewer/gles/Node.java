/*
 * Builds one node of a model tree and draws it with fixed-function OpenGL ES. From an imported
 * part's figure it creates up to three meshes: flat faces with one normal per face, curved faces
 * with per-vertex normals, and an optional outline of the part's box. It also keeps an
 * axis-aligned box in the node's own frame. addChildNode links nodes and adds the child's mesh
 * count and box to this node and every ancestor, converting each box through the child's attitude
 * and position. Drawing goes depth-first: bind pushes the GL matrix and applies the node's
 * placement, draw renders this node's meshes for the requested pass and then each child inside
 * that child's own bind/unbind, and unbind pops the matrix.
 */
package com.belnonex.vpsapviewer.gles;

import android.graphics.Bitmap;

import com.belnonex.vpsapviewer.Color;
import com.belnonex.vpsapviewer.Globals;
import com.belnonex.vpsapviewer.Matrix3;
import com.belnonex.vpsapviewer.Texcoord;
import com.belnonex.vpsapviewer.Vector3;
import com.belnonex.vpsapviewer.importer.DFMPartsInfo;
import com.belnonex.vpsapviewer.importer.SLBFaceInfo;
import com.belnonex.vpsapviewer.importer.SLBFigure;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Node extends GLObject {
    private static final String TAG = "Node";
    
    private final static String FLAT_FACE_MESH_NAME = "flatFace";
    private final static String CURVED_FACE_MESH_NAME = "curvedFace";
    private final static String OUTLINE_FACE_MESH_NAME = "outlineFace";
    
    private final boolean debugNodeInfo = false;
    
    private final String name;
    /**
     * Part number taken from the import data; nodes built by name alone leave it at zero.
     */
    private int no;
    /**
     * Set only through addChildNode and null for roots; addChildNode walks it upward to push
     * counts and boxes to ancestors.
     */
    private Node parentNode;
    private final List<Node> childNodes;
    /**
     * This node's own meshes, each optional, in the order flat, curved, outline; their names tag
     * the kind so the hide setters below can find them.
     */
    private final List<Mesh> meshs;
    /**
     * Meshes in this node plus all meshes in subtrees attached so far; zero also marks a box that
     * holds no real geometry yet.
     */
    private int totalMeshCount;
    /**
     * Index 0 is the minimum corner and index 1 the maximum, both in this node's frame.
     */
    private Vector3[] bounds;
    /**
     * Stays null for name-only nodes and figure-less parts; it is read only when meshs is
     * non-empty, which needs a figure.
     */
    private Vector3[] figureBounds;
    private boolean hidden;

    /**
     * Position and attitude place this node in its parent's frame; bind and the parent's box
     * merging both use them.
     */
    private Vector3 position;
    private Matrix3 attitude;

    /**
     * A part with no figure ends up with no meshes, a zero mesh count and the zero box at the
     * origin.
     */
    public Node(GLManager glManager, DFMPartsInfo partsInfo) {
        super();
        
        childNodes = new ArrayList<Node>();
        meshs = new ArrayList<Mesh>();
        totalMeshCount = 0;
        bounds = new Vector3[] { new Vector3(), new Vector3() };
        hidden = false;
        position = new Vector3();
        attitude = new Matrix3();
        
        setGLManager(glManager);

        name = partsInfo.name;
        no = partsInfo.no;
        // These replace the defaults assigned above, so the part's initial placement wins.
        position = partsInfo.getInitPosition();
        attitude = partsInfo.getInitAttitude();
        
        SLBFigure figure = partsInfo.figure;
        if (figure != null) {
            Vector3[] vertices = figure.getVertices();
            Vector3[] normals = figure.getNormals();
            // The byte width of each polygon index; it decides which of the per-face index arrays
            // the meshes are built from.
            int indexSize = figure.getIndexSize();

            // Computed once and shared by the flat and curved meshes; null when the part has no
            // texture image.
            Texcoord[] texcoords = createTexcoords(vertices, partsInfo);

            // Flat faces pass one normal per face and null for per-vertex normals; the curved mesh
            // below does the opposite.
            if (figure.getFlatFaceInfos().length > 0) {
                Color[] colors = createFaceColors(figure, figure.getFlatFaceInfos());
                Vector3[] flatFaceNormals = createFlatFaceNormals(figure.getFlatFaceInfos());
                Bitmap[] bitmaps = createFaceBitmaps(partsInfo.textureImage, figure.getFlatFaceInfos());

                Mesh flatFaceMesh;
                // A width of 1 uses byte indices and 2 uses short; 4 and any other value, such as
                // 3, fall through to int indices.
                switch (indexSize) {
                    case 1 :
                        byte[][] bIndices = createFaceIndicesArray1(figure.getFlatFaceInfos());
                        flatFaceMesh = new Mesh(
                                glManager,
                                vertices, null, texcoords,
                                bIndices, flatFaceNormals, colors, bitmaps,
                                FLAT_FACE_MESH_NAME);
                        break;

                    case 2 :
                        short[][] sIndices = createFaceIndicesArray2(figure.getFlatFaceInfos());
                        flatFaceMesh = new Mesh(
                                glManager,
                                vertices, null, texcoords,
                                sIndices, flatFaceNormals, colors, bitmaps,
                                FLAT_FACE_MESH_NAME);
                        break;

                    case 4 :
                    default :
                        int[][] iIndices = createFaceIndicesArray4(figure.getFlatFaceInfos());
                        flatFaceMesh = new Mesh(
                                glManager,
                                vertices, null, texcoords,
                                iIndices, flatFaceNormals, colors, bitmaps,
                                FLAT_FACE_MESH_NAME);
                        break;
                }
                meshs.add(flatFaceMesh);
            }

            if (figure.getCurvedFaceInfos().length > 0) {
                Color[] colors = createFaceColors(figure, figure.getCurvedFaceInfos());
                Bitmap[] bitmaps = createFaceBitmaps(partsInfo.textureImage, figure.getCurvedFaceInfos());

                Mesh curvedFaceMesh;
                switch (indexSize) {
                    case 1 :
                        byte[][] bIndices = createFaceIndicesArray1(figure.getCurvedFaceInfos());
                        curvedFaceMesh = new Mesh(
                                glManager,
                                vertices, normals, texcoords,
                                bIndices, null, colors, bitmaps,
                                CURVED_FACE_MESH_NAME);
                        break;

                    case 2 :
                        short[][] sIndices = createFaceIndicesArray2(figure.getCurvedFaceInfos());
                        curvedFaceMesh = new Mesh(
                                glManager,
                                vertices, normals, texcoords,
                                sIndices, null, colors, bitmaps,
                                CURVED_FACE_MESH_NAME);
                        break;

                    case 4 :
                    default :
                        int[][] iIndices = createFaceIndicesArray4(figure.getCurvedFaceInfos());
                        curvedFaceMesh = new Mesh(
                                glManager,
                                vertices, normals, texcoords,
                                iIndices, null, colors, bitmaps,
                                CURVED_FACE_MESH_NAME);
                        break;
                }
                meshs.add(curvedFaceMesh);
            }

            bounds = figure.getBounds();
            // bounds grows with the children; the box of this node's own meshes is kept apart.
            figureBounds = figure.getBounds();
            // The outline is added only if one of the outline settings is on when the node is
            // built and the figure has at least one face; changing the settings later never adds
            // it to existing nodes.
            if ((Globals.getInstance().userDefaults.getOutlineViewEnabledInStopping() ||
                    Globals.getInstance().userDefaults.getOutlineViewEnabledInMoving()) &&
                    (figure.getFlatFaceInfos().length > 0 || figure.getCurvedFaceInfos().length > 0)) {
                // Corners 0–3 lie on the max-y plane and corners 4–7 on the min-y plane, with
                // corner i+4 directly below corner i. The vertical edge pairs 0-4 to 3-7 rely on
                // this layout.
                Vector3[] outlineVertices = {
                        new Vector3(bounds[0].x, bounds[1].y, bounds[1].z),
                        new Vector3(bounds[1].x, bounds[1].y, bounds[1].z),
                        new Vector3(bounds[1].x, bounds[1].y, bounds[0].z),
                        new Vector3(bounds[0].x, bounds[1].y, bounds[0].z),
                        new Vector3(bounds[0].x, bounds[0].y, bounds[1].z),
                        new Vector3(bounds[1].x, bounds[0].y, bounds[1].z),
                        new Vector3(bounds[1].x, bounds[0].y, bounds[0].z),
                        new Vector3(bounds[0].x, bounds[0].y, bounds[0].z),
                };
                int[][] indices = createOutlineFaceIndices();
                Color[] colors = createOutlineFaceColors(figure, indices);
                
                Mesh outlineFaceMesh = new Mesh(
                        glManager,
                        outlineVertices, indices, colors,
                        OUTLINE_FACE_MESH_NAME);
                meshs.add(outlineFaceMesh);
            }
            // At this point the count covers only this node's meshes; addChildNode adds the
            // descendants' counts later.
            totalMeshCount = meshs.size();
        }
    }

    /**
     * Builds a grouping node with no meshes, a zero count, the zero box at the origin and a null
     * figureBounds; it gets a box only when children that have meshes are attached.
     */
    public Node(GLManager glManager, String name) {
        super();
        
        this.childNodes = new ArrayList<Node>();
        this.meshs = new ArrayList<Mesh>();
        this.totalMeshCount = 0;
        this.bounds = new Vector3[] { new Vector3(), new Vector3() };
        this.hidden = false;
        this.position = new Vector3();
        this.attitude = new Matrix3();
        
        setGLManager(glManager);
        this.name = name;
    }
    
    public Vector3[] getBounds() {
        return bounds;
    }

    /**
     * Returns the box of what draw would render, in this node's frame, or null if nothing would be
     * drawn. It recurses on every call and, unlike the cached bounds, skips hidden children. It
     * checks node-level hiding only, not hidden meshes.
     */
    public Vector3[] getVisibleBounds() {
        if (hidden) {
            return null;
        } else if (childNodes.isEmpty()) {
            if (totalMeshCount == 0) {
                return null;
            } else {
                return bounds;
            }
        } else {
            Vector3[] visibleBounds = new Vector3[2];

            int count = 0;
            // The node's own meshes are drawn along with its children, so their box is merged too.
            if (!meshs.isEmpty()) {
                visibleBounds[0] = new Vector3(figureBounds[0]);
                visibleBounds[1] = new Vector3(figureBounds[1]);
                ++count;
            }
            for (Node child : childNodes) {
                Vector3[] childBounds = child.getVisibleBounds();
                if (childBounds != null) {
                    // The child's box is converted into this node's frame before merging.
                    childBounds = getChildAbsBounds(childBounds, child.attitude, child.position);
                    if (count == 0) {
                        visibleBounds[0] = new Vector3(childBounds[0]);
                        visibleBounds[1] = new Vector3(childBounds[1]);
                    } else {
                        // The merge takes the per-axis minimum and maximum; for example,
                        // (0,0,0)-(1,1,1) merged with (-2,0.5,0)-(0.5,3,1) gives (-2,0,0)-(1,3,1).
                        visibleBounds[0] = new Vector3(
                                Math.min(visibleBounds[0].x, childBounds[0].x),
                                Math.min(visibleBounds[0].y, childBounds[0].y),
                                Math.min(visibleBounds[0].z, childBounds[0].z));
                        visibleBounds[1] = new Vector3(
                                Math.max(visibleBounds[1].x, childBounds[1].x),
                                Math.max(visibleBounds[1].y, childBounds[1].y),
                                Math.max(visibleBounds[1].z, childBounds[1].z));
                    }
                    ++count;
                }
            }

            // Without meshes of its own, falls back to the cached bounds when every child is hidden
            // or empty; these still include contributions from hidden children.
            if (count == 0) {
                if (totalMeshCount == 0) {
                    return null;
                } else {
                    return bounds;
                }
            } else {
                return visibleBounds;
            }
        }
    }

    public int getMeshCount() {
        return meshs.size();
    }

    /**
     * The flag picks which meshes this pass draws, so a full frame needs a call with each value.
     * This node's own placement is not applied here: the parent's loop binds each child, so a
     * root's placement counts only if the caller binds the root. A hidden node skips its whole
     * subtree.
     */
    public void draw(boolean transparent) {
        if (hidden) {
            return;
        }

        if (transparent) {
            for (Mesh mesh : meshs) {
                if (!mesh.isHidden() && mesh.isTransparent()) {
                    // Each mesh is bound, drawn and unbound alone, so its state does not carry
                    // over to the next mesh.
                    mesh.bind();
                    mesh.draw();
                    mesh.unbind();
                }
            }
        } else {
            for (Mesh mesh : meshs) {
                if (!mesh.isHidden() && !mesh.isTransparent()) {
                    mesh.bind();
                    mesh.draw();
                    mesh.unbind();
                }
            }
        }

        // Children are always visited in both passes. Each child gets its own push and pop, so
        // siblings do not pick up each other's placement.
        for (Node child : childNodes) {
            child.bind();
            child.draw(transparent);
            child.unbind();
        }
    }

    /**
     * Counts and boxes are added only when the child is attached; later changes to a child's
     * position or attitude do not update any cached bounds. A child with no meshes is still linked
     * but changes no count or box.
     */
    public void addChildNode(Node childNode) {
        childNodes.add(childNode);
        childNode.setParent(this);
        if (childNode.totalMeshCount > 0) {
            // An empty node drops whatever box it held and starts from an inverted infinite box.
            // That way the first merge copies the child's box exactly. For example, a child box of
            // (-1,-1,-1)-(1,1,1) at position (5,0,0) with identity attitude becomes
            // (4,-1,-1)-(6,1,1), and the box does not stretch back to the origin.
            if (this.totalMeshCount == 0) {
                this.bounds[0] = new Vector3(
                        Float.POSITIVE_INFINITY,
                        Float.POSITIVE_INFINITY,
                        Float.POSITIVE_INFINITY);
                this.bounds[1] = new Vector3(
                        Float.NEGATIVE_INFINITY,
                        Float.NEGATIVE_INFINITY,
                        Float.NEGATIVE_INFINITY);
            }
            this.totalMeshCount += childNode.totalMeshCount;
            this.updateBounds(childNode);

            // Each ancestor gains the same mesh count and re-merges the node one level below it,
            // whose box has just grown. Because of this, a subtree filled in after it was linked
            // still reaches the root.
            Node parent = this.parentNode;
            Node child = this;
            while (parent != null) {
                if (parent.totalMeshCount == 0) {
                    parent.bounds[0] = new Vector3(
                            Float.POSITIVE_INFINITY,
                            Float.POSITIVE_INFINITY,
                            Float.POSITIVE_INFINITY);
                    parent.bounds[1] = new Vector3(
                            Float.NEGATIVE_INFINITY,
                            Float.NEGATIVE_INFINITY,
                            Float.NEGATIVE_INFINITY);
                }
                parent.totalMeshCount += childNode.totalMeshCount;
                parent.updateBounds(child);
                child = parent;
                parent = parent.parentNode;
            }
        }
    }

    public String getName() {
        return name;
    }
    
    public int getNo() {
        return no;
    }
    
    public Node getParentNode() {
        return parentNode;
    }
    
    public List<Node> getChildNodes() {
        return childNodes;
    }
    
    public Vector3 getPosition() {
        return position;
    }
    
    public Matrix3 getAttitude() {
        return attitude;
    }
    
    public int getTotalMeshCount() {
        return totalMeshCount;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Only this node's own meshes change; children keep their setting.
     */
    public void setTransparent(boolean transparent) {
        for (Mesh mesh : meshs) {
            mesh.setTransparent(transparent);
        }
    }

    /**
     * Finds meshes by the name tag given in the constructor and affects only this node's meshes; a
     * node without that kind of mesh is left unchanged.
     */
    public void setFlatFaceHidden(boolean hidden) {
        for (Mesh mesh : meshs) {
            if (FLAT_FACE_MESH_NAME.equals(mesh.getName())) {
                mesh.setHidden(hidden);
            }
        }
    }

    public void setCurvedFaceHidden(boolean hidden) {
        for (Mesh mesh : meshs) {
            if (CURVED_FACE_MESH_NAME.equals(mesh.getName())) {
                mesh.setHidden(hidden);
            }
        }
    }

    public void setOutlineFaceHidden(boolean hidden) {
        for (Mesh mesh : meshs) {
            if (OUTLINE_FACE_MESH_NAME.equals(mesh.getName())) {
                mesh.setHidden(hidden);
            }
        }
    }

    @Override
    public void dispose() {
    }

    private void setParent(Node parentNode) {
        this.parentNode = parentNode;
    }

    /**
     * One colour per face, looked up in the figure by the face's colour index.
     */
    private Color[] createFaceColors(SLBFigure sfigure, SLBFaceInfo[] faceInfos) {
        Color[] colors = new Color[faceInfos.length];
        for (int i = 0; i < faceInfos.length; i++) {
            colors[i] = sfigure.getColor(faceInfos[i].colorIndex);
        }
        return colors;
    }

    /**
     * One colour per index row, always the figure's colour 0.
     */
    private Color[] createOutlineFaceColors(SLBFigure sfigure, int[][] lineIndices) {
        Color[] colors = new Color[lineIndices.length];
        for (int i = 0; i < lineIndices.length; i++) {
            colors[i] = sfigure.getColor(0);
        }
        return colors;
    }

    /**
     * Every face gets the same bitmap object; null when there is no texture, which matches the
     * null texture coordinates.
     */
    private Bitmap[] createFaceBitmaps(Bitmap textureImage, SLBFaceInfo[] faceInfos) {
        if (textureImage == null) {
            return null;
        }

        Bitmap[] bitmaps = new Bitmap[faceInfos.length];
        for (int i = 0; i < faceInfos.length; i++) {
            bitmaps[i] = textureImage;
        }
        return bitmaps;
    }

    /**
     * The rows are the face infos' own index arrays, not copies, so later changes to either side
     * show in both. The short and int variants below work the same way.
     */
    private byte[][] createFaceIndicesArray1(SLBFaceInfo[] faceInfos) {
        byte[][] indicesArray = new byte[faceInfos.length][];
        for (int i = 0; i < faceInfos.length; i++) {
            indicesArray[i] = faceInfos[i].polygonIndices1;
        }
        return indicesArray;
    }

    private short[][] createFaceIndicesArray2(SLBFaceInfo[] faceInfos) {
        short[][] indicesArray = new short[faceInfos.length][];
        for (int i = 0; i < faceInfos.length; i++) {
            indicesArray[i] = faceInfos[i].polygonIndices2;
        }
        return indicesArray;
    }

    private int[][] createFaceIndicesArray4(SLBFaceInfo[] faceInfos) {
        int[][] indicesArray = new int[faceInfos.length][];
        for (int i = 0; i < faceInfos.length; i++) {
            indicesArray[i] = faceInfos[i].polygonIndices4;
        }
        return indicesArray;
    }

    /**
     * The 24 indices are 12 edges as pairs: the top ring, the bottom ring, then the four
     * verticals. All 24 rows refer to this one array.
     */
    private int[][] createOutlineFaceIndices() {
        int[] indices = {
                0, 1, 1, 2, 2, 3, 3, 0,
                4, 5, 5, 6, 6, 7, 7, 4,
                0, 4, 1, 5, 2, 6, 3, 7
        };
        int[][] indicesArray = new int[24][];
        for (int i = 0; i < indicesArray.length; ++i) {
            indicesArray[i] = indices;
        }
        return indicesArray;
    }

    /**
     * One normal per face, taken as stored in each face info.
     */
    private Vector3[] createFlatFaceNormals(SLBFaceInfo[] faceInfos) {
        Vector3[] normals = new Vector3[faceInfos.length];
        for (int i = 0; i < faceInfos.length; i++) {
            normals[i] = faceInfos[i].flatFaceNormal;
        }
        return normals;
    }

    /**
     * Maps each vertex onto the texture by planar projection across the part's vertex box. A part
     * that is flat along a used axis has zero size there, and float division then gives NaN or
     * infinity instead of throwing.
     */
    private Texcoord[] createTexcoords(Vector3[] vertices, DFMPartsInfo partsInfo) {
        if (partsInfo.textureImage == null) {
            return null;
        }

        int vertexCount = vertices.length;

        Vector3 min = new Vector3(
                Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY);
        Vector3 max = new Vector3(
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY);
        for (Vector3 vertex : vertices) {
            if (vertex.x < min.x) {
                min.x = vertex.x;
            }
            if (vertex.y < min.y) {
                min.y = vertex.y;
            }
            if (vertex.z < min.z) {
                min.z = vertex.z;
            }

            if (vertex.x > max.x) {
                max.x = vertex.x;
            }
            if (vertex.y > max.y) {
                max.y = vertex.y;
            }
            if (vertex.z > max.z) {
                max.z = vertex.z;
            }
        }
        Vector3 size = new Vector3(
                max.x - min.x,
                max.y - min.y,
                max.z - min.z);

        Texcoord[] texcoords = new Texcoord[vertexCount];
        // X projection uses (z, y), Y uses (x, z), and Z or any other value uses (x, y). u is
        // measured from the minimum, so it runs from 0 to 1. v is measured from the maximum, so it
        // runs from -1 to 0: with y from 0 to 10, y=10 gives v=0 and y=0 gives v=-1.
        switch (partsInfo.textureInfo.projection) 
        {
            case L_PROJ_X:
                for (int i = 0; i < vertexCount; ++i) {
                    texcoords[i] = new Texcoord(
                            (vertices[i].z - min.z) / size.z,
                            (vertices[i].y - max.y) / size.y);
                }
                break;
            case L_PROJ_Y:
                for (int i=0; i < vertexCount; ++i) {
                    texcoords[i] = new Texcoord(
                            (vertices[i].x - min.x) / size.x,
                            (vertices[i].z - max.z) / size.z);
                }
                break;
            case L_PROJ_Z:
                for (int i = 0; i < vertexCount; ++i) {
                    texcoords[i] = new Texcoord(
                            (vertices[i].x - min.x) / size.x,
                            (vertices[i].y - max.y) / size.y);
                }
                break;
            default:
                for (int i = 0; i < vertexCount; ++i) {
                    texcoords[i] = new Texcoord(
                            (vertices[i].x - min.x) / size.x,
                            (vertices[i].y - max.y) / size.y);
                }
                break;
        }
        return texcoords;
    }

    /**
     * Widens this node's box in place to include the child's box in this node's frame. A child
     * with no meshes is skipped, since its zero box would drag the origin in.
     */
    private void updateBounds(Node child) {
        if (child.totalMeshCount == 0) {
            return;
        }

        Vector3[] absBounds = getChildAbsBounds(
                child.getBounds(), child.attitude, child.position);
        if (absBounds[0].x < bounds[0].x) {
            bounds[0].x = absBounds[0].x;
        }
        if (absBounds[0].y < bounds[0].y) {
            bounds[0].y = absBounds[0].y;
        }
        if (absBounds[0].z < bounds[0].z) {
            bounds[0].z = absBounds[0].z;
        }
        if (absBounds[1].x > bounds[1].x) {
            bounds[1].x = absBounds[1].x;
        }
        if (absBounds[1].y > bounds[1].y) {
            bounds[1].y = absBounds[1].y;
        }
        if (absBounds[1].z > bounds[1].z) {
            bounds[1].z = absBounds[1].z;
        }
    }

    /**
     * Only the two stored corners are moved, each by attitude and then by position; the results
     * are reordered per axis so that index 0 is the minimum again. For example, a half turn about
     * y on (-1,0,-2)-(3,1,2) gives (1,0,2) and (-3,1,-2), which becomes (-3,0,-2)-(1,1,2).
     */
    private Vector3[] getChildAbsBounds(Vector3[] childBounds, Matrix3 childAttitude, Vector3 childPosition) {
        Vector3[] absBounds = {
                new Vector3(childBounds[0]),
                new Vector3(childBounds[1])
        };
        absBounds[0].multiply(childAttitude);
        absBounds[0].plus(childPosition);
        absBounds[1].multiply(childAttitude);
        absBounds[1].plus(childPosition);

        return new Vector3[] {
                new Vector3(
                        Math.min(absBounds[0].x, absBounds[1].x),
                        Math.min(absBounds[0].y, absBounds[1].y),
                        Math.min(absBounds[0].z, absBounds[1].z)),
                new Vector3(
                        Math.max(absBounds[0].x, absBounds[1].x),
                        Math.max(absBounds[0].y, absBounds[1].y),
                        Math.max(absBounds[0].z, absBounds[1].z))
        };
    }
    
    /**
     * Pushes the current matrix and multiplies it by this node's placement. Each call must be
     * paired with unbind to keep the GL matrix stack balanced.
     */
    @Override
    public void bind() {
        GL10 gl10 = getGLManager().getGL();
        gl10.glPushMatrix();
        gl10.glMultMatrixf(attitude.toFloatArray16(position), 0);
    }

    @Override
    public void unbind() {
        GL10 gl10 = getGLManager().getGL();
        gl10.glPopMatrix();
    }
}
