/*
 * Packs vertex positions, optional normals and optional texture coordinates into native-order
 * direct float buffers. When the GLManager reports VBO use, each buffer is uploaded into its own
 * array buffer object and the client-side copy is dropped. The constructor issues GL calls through
 * the manager, so it needs that GL to be usable. bind points the fixed-function vertex, normal and
 * texcoord arrays either at the buffer objects (offset 0) or at the retained float buffers, and
 * unbind disables the same client states. dispose deletes the buffer objects through the manager.
 */
package com.belnonex.vpsapviewer.gles;

import com.belnonex.vpsapviewer.Texcoord;
import com.belnonex.vpsapviewer.Vector3;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class VertexBuffer extends GLObject {

    private static final String TAG = "VertexBuffer";
    /**
     * Float.SIZE is 32 bits, so each float takes 4 bytes; a vertex then takes 3 * 4 = 12 bytes and
     * a texcoord 2 * 4 = 8.
     */
    private static final int BUFFER_UNIT_SIZE = Float.SIZE / 8;
    private static final int NUM_COORDINATES_PER_VERTEX = 3;
    private static final int NUM_TEXCOORDINATES_PER_VERTEX = 2;
    private static final int BUFFER_VERTEX_SIZE = BUFFER_UNIT_SIZE * NUM_COORDINATES_PER_VERTEX;
    private static final int BUFFER_TEXCOORD_SIZE = BUFFER_UNIT_SIZE * NUM_TEXCOORDINATES_PER_VERTEX;

    private boolean hasNormal = false;
    private boolean hasTexcoord = false;

    private FloatBuffer bufferVertices = null;
    private FloatBuffer bufferNormals = null;
    private FloatBuffer bufferTexcoords = null;

    /**
     * A value of 0 means no buffer object is held, and dispose skips deletion for it.
     */
    private int handleVBO = 0;
    private int handleNormalVBO = 0;
    private int handleTexcoordVBO = 0;

    /**
     * vertices must be non-null with no null element. normals and texcoords may be null, which
     * leaves their flags false, so bind and unbind never touch those arrays. Each array is sized
     * by its own length, and the lengths are not compared with one another.
     */
    public VertexBuffer(GLManager glManager, Vector3[] vertices, Vector3[] normals, Texcoord[] texcoords) {
        setGLManager(glManager);
        GL11 gl = glManager.getGL();

        // Creation of Vertex Buffer
        int numVtxs = vertices.length;
        if (glManager.isUseVBO()) {
            handleVBO = glManager.genBO();
        }
        // For 100 vertices this allocates 1200 bytes, viewed as 300 floats in native byte order.
        bufferVertices = ByteBuffer.allocateDirect(BUFFER_VERTEX_SIZE * numVtxs).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // Flattens into x,y,z triples, so vertex i lands at indices 3i to 3i+2.
        float[] vtxs = new float[NUM_COORDINATES_PER_VERTEX * numVtxs];
        int pos = 0;
        for (Vector3 v : vertices) {
            vtxs[pos + 0] = v.x;
            vtxs[pos + 1] = v.y;
            vtxs[pos + 2] = v.z;
            pos += NUM_COORDINATES_PER_VERTEX;
        }
        // put leaves the position at the end, so the next line rewinds it to 0 and the upload or
        // pointer reads from the first float.
        bufferVertices.put(vtxs);
        ((Buffer) bufferVertices).position(0);
        if (glManager.isUseVBO()) {
            gl.glDisable(GL10.GL_CULL_FACE);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, handleVBO);
            // The size is in bytes while capacity counts floats: 300 floats * 4 = 1200. The
            // binding is reset to 0 afterwards so no buffer stays bound.
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, bufferVertices.capacity() * BUFFER_UNIT_SIZE, bufferVertices, GL11.GL_STATIC_DRAW);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            // After the upload the client copy is released, so bind must take the VBO branch.
            // isUseVBO therefore has to answer the same at bind time as it did here.
            bufferVertices = null;
        }

        // Creation of Normal Buffer
        if (normals != null) {
            hasNormal = true;
            int numNorms = normals.length;
            if (glManager.isUseVBO()) {
                handleNormalVBO = glManager.genBO();
            }
            bufferNormals = ByteBuffer.allocateDirect(BUFFER_VERTEX_SIZE * numNorms).order(ByteOrder.nativeOrder()).asFloatBuffer();

            float[] normals2 = new float[NUM_COORDINATES_PER_VERTEX * numNorms];
            pos = 0;
            for (Vector3 v : normals) {
                normals2[pos + 0] = v.x;
                normals2[pos + 1] = v.y;
                normals2[pos + 2] = v.z;
                pos += NUM_COORDINATES_PER_VERTEX;
            }
            bufferNormals.put(normals2);
            ((Buffer) bufferNormals).position(0);
            if (glManager.isUseVBO()) {
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, handleNormalVBO);
                gl.glBufferData(GL11.GL_ARRAY_BUFFER, bufferNormals.capacity() * BUFFER_UNIT_SIZE, bufferNormals, GL11.GL_STATIC_DRAW);
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
                bufferNormals = null;
            }
        }

        // Creation of Texcoord Buffer
        if (texcoords != null) {
            hasTexcoord = true;
            int numTexcoords = texcoords.length;
            if (glManager.isUseVBO()) {
                handleTexcoordVBO = glManager.genBO();
            }
            bufferTexcoords = ByteBuffer.allocateDirect(BUFFER_TEXCOORD_SIZE * numTexcoords).order(ByteOrder.nativeOrder()).asFloatBuffer();

            float[] tex = new float[NUM_TEXCOORDINATES_PER_VERTEX * numTexcoords];
            pos = 0;
            for (Texcoord v : texcoords) {
                tex[pos + 0] = v.s;
                tex[pos + 1] = v.t;
                pos += NUM_TEXCOORDINATES_PER_VERTEX;
            }
            bufferTexcoords.put(tex);
            ((Buffer) bufferTexcoords).position(0);
            if (glManager.isUseVBO()) {
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, handleTexcoordVBO);
                gl.glBufferData(GL11.GL_ARRAY_BUFFER, bufferTexcoords.capacity() * BUFFER_UNIT_SIZE, bufferTexcoords, GL11.GL_STATIC_DRAW);
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
                bufferTexcoords = null;
            }
        }
    }

    /**
     * In the VBO path the last pointer argument is a byte offset into the currently bound buffer,
     * so each buffer is bound just before its pointer call. The stride there equals one packed
     * element (12 or 8 bytes), which gives the same layout as stride 0 in the client-array path.
     */
    @Override
    public void bind() {
        GLManager glManager = getGLManager();
        GL11 gl = glManager.getGL();
        // 頂点配列
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        if (glManager.isUseVBO()) {
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, handleVBO);
            gl.glVertexPointer(NUM_COORDINATES_PER_VERTEX, GL10.GL_FLOAT, BUFFER_VERTEX_SIZE, 0);
        } else {
            gl.glVertexPointer(NUM_COORDINATES_PER_VERTEX, GL10.GL_FLOAT, 0, bufferVertices);
        }
        // 法線配列
        if (hasNormal) {
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            if (glManager.isUseVBO()) {
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, handleNormalVBO);
                gl.glNormalPointer(GL10.GL_FLOAT, BUFFER_VERTEX_SIZE, 0);
            } else {
                gl.glNormalPointer(GL10.GL_FLOAT, 0, bufferNormals);
            }
        }
        // テクスチャ座標配列
        if (hasTexcoord) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            if (glManager.isUseVBO()) {
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, handleTexcoordVBO);
                gl.glTexCoordPointer(NUM_TEXCOORDINATES_PER_VERTEX, GL10.GL_FLOAT, BUFFER_TEXCOORD_SIZE, 0);
            } else {
                gl.glTexCoordPointer(NUM_TEXCOORDINATES_PER_VERTEX, GL10.GL_FLOAT, 0, bufferTexcoords);
            }
        }
    }

    /**
     * Uses the constructor's flags, so it disables exactly the states bind enabled.
     */
    @Override
    public void unbind() {
        GLManager glManager = getGLManager();
        GL11 gl = glManager.getGL();
        // 頂点配列
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        // 法線配列
        if (hasNormal) {
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        }
        // テクスチャ座標配列
        if (hasTexcoord) {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }

        if (glManager.isUseVBO()) {
            // バインドを解除
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Does nothing unless VBOs are in use. Each handle is zeroed after deletion, so a repeated
     * call deletes nothing.
     */
    @Override
    public void dispose() {
        GLManager glManager = getGLManager();
        if (glManager.isUseVBO()) {
            if (handleVBO != 0) {
                glManager.delBO(handleVBO);
                handleVBO = 0;
            }
            if (handleNormalVBO != 0) {
                glManager.delBO(handleNormalVBO);
                handleNormalVBO = 0;
            }
            if (handleTexcoordVBO != 0) {
                glManager.delBO(handleTexcoordVBO);
                handleTexcoordVBO = 0;
            }
        }
    }

}
