package com.belnonex.vpsapviewer.gles;

import android.graphics.Bitmap;

import com.belnonex.vpsapviewer.Color;
import com.belnonex.vpsapviewer.Texcoord;
import com.belnonex.vpsapviewer.Vector3;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A set of faces sharing one vertex buffer. Each face has its own index list, color and optional
 * normal and texture; triangle meshes are lit, line meshes (outlines) are drawn unlit.
 */
public class Mesh extends GLObject {

    /**
     * Alpha is lowered to at most this while the mesh is transparent.
     */
    private static final float TRANSPARENT_ALPHA = 0.3f;

    private final String name;
    private final VertexBuffer vertexBuffer;
    /**
     * GL_TRIANGLES or GL_LINES.
     */
    private final int mode;
    /**
     * One direct buffer per face; null for a face that cannot be drawn.
     */
    private final Buffer[] indexBuffers;
    /**
     * GL_UNSIGNED_BYTE or GL_UNSIGNED_SHORT.
     */
    private final int indexType;
    private final Vector3[] faceNormals;
    private final Color[] colors;
    /**
     * One entry per face, null where the face has no texture.
     */
    private final Texture[] faceTextures;
    private final List<Texture> textures = new ArrayList<>();

    private boolean hidden = false;
    private boolean transparent = false;

    public Mesh(GLManager glManager, Vector3[] vertices, Vector3[] normals, Texcoord[] texcoords,
                byte[][] indices, Vector3[] faceNormals, Color[] colors, Bitmap[] bitmaps, String name) {
        this(glManager, vertices, normals, texcoords, GL10.GL_TRIANGLES,
                toBuffers(indices), GL10.GL_UNSIGNED_BYTE, faceNormals, colors, bitmaps, name);
    }

    public Mesh(GLManager glManager, Vector3[] vertices, Vector3[] normals, Texcoord[] texcoords,
                short[][] indices, Vector3[] faceNormals, Color[] colors, Bitmap[] bitmaps, String name) {
        this(glManager, vertices, normals, texcoords, GL10.GL_TRIANGLES,
                toBuffers(indices), GL10.GL_UNSIGNED_SHORT, faceNormals, colors, bitmaps, name);
    }

    /**
     * ES 1.1 cannot draw 32-bit indices, so they are narrowed to 16 bits; a face using an index
     * above 65535 is skipped.
     */
    public Mesh(GLManager glManager, Vector3[] vertices, Vector3[] normals, Texcoord[] texcoords,
                int[][] indices, Vector3[] faceNormals, Color[] colors, Bitmap[] bitmaps, String name) {
        this(glManager, vertices, normals, texcoords, GL10.GL_TRIANGLES,
                toBuffers(indices), GL10.GL_UNSIGNED_SHORT, faceNormals, colors, bitmaps, name);
    }

    /**
     * Line mesh: each indices[i] holds pairs of vertex indices, drawn in colors[i].
     */
    public Mesh(GLManager glManager, Vector3[] vertices, int[][] indices, Color[] colors, String name) {
        // Line faces get no normals, texcoords or bitmaps, so they never carry a texture.
        this(glManager, vertices, null, null, GL10.GL_LINES,
                toBuffers(indices), GL10.GL_UNSIGNED_SHORT, null, colors, null, name);
    }

    private Mesh(GLManager glManager, Vector3[] vertices, Vector3[] normals, Texcoord[] texcoords,
                 int mode, Buffer[] indexBuffers, int indexType,
                 Vector3[] faceNormals, Color[] colors, Bitmap[] bitmaps, String name) {
        super();
        setGLManager(glManager);
        this.name = name;
        this.mode = mode;
        this.indexBuffers = indexBuffers;
        this.indexType = indexType;
        this.faceNormals = faceNormals;
        this.colors = colors;
        this.vertexBuffer = new VertexBuffer(glManager, vertices, normals, texcoords);

        // Faces sharing one bitmap share one texture. Without texcoords a bitmap cannot be mapped,
        // so no texture is made.
        faceTextures = new Texture[indexBuffers.length];
        if (texcoords != null && bitmaps != null) {
            Map<Bitmap, Texture> textureByBitmap = new HashMap<>();
            // Faces past the end of bitmaps get no texture, and bitmaps beyond the face count are
            // ignored.
            for (int i = 0; i < faceTextures.length && i < bitmaps.length; i++) {
                Bitmap bitmap = bitmaps[i];
                if (bitmap == null) {
                    continue;
                }
                Texture texture = textureByBitmap.get(bitmap);
                if (texture == null) {
                    texture = new Texture(glManager, bitmap);
                    textureByBitmap.put(bitmap, texture);
                    // Each texture enters this list once, however many faces use it, so dispose
                    // frees it once.
                    textures.add(texture);
                }
                faceTextures[i] = texture;
            }
        }
    }

    @Override
    public void bind() {
        vertexBuffer.bind();
    }

    /**
     * Draws every face; must run between bind and unbind.
     */
    public void draw() {
        GL11 gl = getGLManager().getGL();
        boolean lines = (mode == GL10.GL_LINES);
        if (lines) {
            // Lighting is off so outlines show their plain color whatever the light direction.
            gl.glDisable(GL10.GL_LIGHTING);
        } else {
            // Lets glColor4f set the ambient and diffuse material, so colors show under lighting.
            gl.glEnable(GL10.GL_COLOR_MATERIAL);
        }
        if (transparent) {
            // Transparent faces must not hide what is drawn behind them later.
            gl.glDepthMask(false);
        }

        for (int i = 0; i < indexBuffers.length; i++) {
            Buffer indexBuffer = indexBuffers[i];
            // A null buffer comes from null indices or from a face dropped for an index above
            // 65535. An empty one would draw nothing.
            if (indexBuffer == null || indexBuffer.capacity() == 0) {
                continue;
            }
            // With no color for a face, GL keeps its current color, so the face takes the color of
            // the face drawn before it. The same holds for the normal below.
            Color color = (colors != null && i < colors.length) ? colors[i] : null;
            if (color != null) {
                // Example: alpha 1.0 draws at 0.3 while transparent, and alpha 0.2 stays 0.2.
                float alpha = transparent ? Math.min(color.a, TRANSPARENT_ALPHA) : color.a;
                gl.glColor4f(color.r, color.g, color.b, alpha);
            }
            if (faceNormals != null && i < faceNormals.length && faceNormals[i] != null) {
                Vector3 n = faceNormals[i];
                gl.glNormal3f(n.x, n.y, n.z);
            }
            Texture texture = faceTextures[i];
            if (texture != null) {
                texture.bind();
            }
            // Capacity counts elements, so it is the index count for byte and short buffers alike:
            // a two-triangle face gives 6.
            gl.glDrawElements(mode, indexBuffer.capacity(), indexType, indexBuffer);
            if (texture != null) {
                texture.unbind();
            }
        }

        // Depth writes are turned back on so objects drawn after this one write depth again.
        if (transparent) {
            gl.glDepthMask(true);
        }
        // Lighting is switched on after a line mesh even if it was off before draw.
        if (lines) {
            gl.glEnable(GL10.GL_LIGHTING);
        } else {
            gl.glDisable(GL10.GL_COLOR_MATERIAL);
        }
    }

    @Override
    public void unbind() {
        vertexBuffer.unbind();
    }

    @Override
    public void dispose() {
        vertexBuffer.dispose();
        for (Texture texture : textures) {
            texture.dispose();
        }
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * Byte values are read by GL as unsigned, so they are copied unchanged.
     */
    private static Buffer[] toBuffers(byte[][] indices) {
        // A null entry stays null, and its face is skipped at draw time.
        Buffer[] buffers = new Buffer[indices.length];
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] != null) {
                // GL reads the indices from native memory, so the buffer is direct and in native
                // byte order.
                ByteBuffer buffer = ByteBuffer.allocateDirect(indices[i].length).order(ByteOrder.nativeOrder());
                buffer.put(indices[i]);
                // Rewinds to the start after put, or GL would read from the end. The call goes
                // through Buffer because ByteBuffer's own position override exists only from Java
                // 9.
                buffers[i] = ((Buffer) buffer).position(0);
            }
        }
        return buffers;
    }

    private static Buffer[] toBuffers(short[][] indices) {
        Buffer[] buffers = new Buffer[indices.length];
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] != null) {
                buffers[i] = newShortBuffer(indices[i]);
            }
        }
        return buffers;
    }

    private static Buffer[] toBuffers(int[][] indices) {
        Buffer[] buffers = new Buffer[indices.length];
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] == null) {
                continue;
            }
            short[] shorts = new short[indices[i].length];
            boolean fits = true;
            // The loop stops at the first index outside 0..65535, and the whole face is left null
            // rather than drawn in part.
            for (int j = 0; j < shorts.length && fits; j++) {
                int index = indices[i][j];
                fits = (index >= 0 && index <= 0xFFFF);
                // 65535 casts to -1 as a short, which GL reads as unsigned 65535 again.
                shorts[j] = (short) index;
            }
            if (fits) {
                buffers[i] = newShortBuffer(shorts);
            }
        }
        return buffers;
    }

    private static Buffer newShortBuffer(short[] values) {
        // Two bytes per index.
        ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(values);
        return ((Buffer) buffer).position(0);
    }
}
