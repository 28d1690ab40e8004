package com.belnonex.vpsapviewer.gles;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Wraps the GL context of one surface and hands out buffer and texture names. Must be created and
 * used on the GL thread.
 */
public class GLManager {

    private final GL11 gl;
    private final boolean useVBO;

    /**
     * The surface size and context are not needed for drawing; VBO support is read once here.
     */
    public GLManager(GL11 gl, int width, int height, Context context) {
        this.gl = gl;
        this.useVBO = checkVBOSupport(gl);
    }

    public GL11 getGL() {
        return gl;
    }

    public boolean isUseVBO() {
        return useVBO;
    }

    /**
     * Returns 0 if the GL gave no name.
     */
    public int genBO() {
        int[] names = new int[1];
        gl.glGenBuffers(1, names, 0);
        return names[0];
    }

    public void delBO(int bo) {
        gl.glDeleteBuffers(1, new int[] { bo }, 0);
    }

    /**
     * Returns 0 if the GL gave no name.
     */
    public int genTexture() {
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        return names[0];
    }

    public void delTexture(int texture) {
        gl.glDeleteTextures(1, new int[] { texture }, 0);
    }

    /**
     * ES 1.1 has buffer objects in core; on 1.0 they come only as an extension. A null string
     * counts as no support.
     */
    private static boolean checkVBOSupport(GL11 gl) {
        String version = gl.glGetString(GL10.GL_VERSION);
        if (version != null && version.contains("1.1")) {
            return true;
        }
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        return extensions != null && extensions.contains("vertex_buffer_object");
    }
}
