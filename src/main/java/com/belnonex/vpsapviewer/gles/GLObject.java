package com.belnonex.vpsapviewer.gles;

/**
 * Base of everything drawn or held in GL: keeps the manager that gives access to the GL context.
 */
public abstract class GLObject {

    private GLManager glManager = null;

    public void setGLManager(GLManager glManager) {
        this.glManager = glManager;
    }

    public GLManager getGLManager() {
        return glManager;
    }

    public abstract void bind();

    public abstract void unbind();

    /**
     * Releases the GL names this object owns.
     */
    public abstract void dispose();
}
