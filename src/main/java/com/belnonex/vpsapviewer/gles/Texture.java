/*
 * Uploads a bitmap as an OpenGL 2D texture when constructed, with repeat wrapping and nearest
 * filtering. Afterwards it unbinds, so the caller's texture binding is left at zero. bind enables
 * texturing and binds this texture, and unbind reverses both.
 */
package com.belnonex.vpsapviewer.gles;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL11;

class Texture extends GLObject {
    private static final String TAG = "Texture";

    private int texture;

    public Texture(GLManager glManager, Bitmap bitmap) {
        super();
        
        setGLManager(glManager);
        
        GL11 gl11 = getGLManager().getGL();

        texture = glManager.genTexture();
        gl11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        
        GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);
        gl11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        gl11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        gl11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        gl11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // Unbinding here keeps later draws from using this texture by accident.
        gl11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    @Override
    public void bind() {
        GL11 gl11 = getGLManager().getGL();
        gl11.glEnable(GL11.GL_TEXTURE_2D);
        gl11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    @Override
    public void unbind() {
        GL11 gl11 = getGLManager().getGL();
        gl11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        gl11.glDisable(GL11.GL_TEXTURE_2D);
    }

    @Override
    public void dispose() {
        // Zeroing the name turns a second dispose into a no-op.
        if (texture != 0) {
            getGLManager().delTexture(texture);
            texture = 0;
        }
    }
}
