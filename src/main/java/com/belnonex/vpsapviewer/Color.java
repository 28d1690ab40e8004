package com.belnonex.vpsapviewer;

/**
 * RGBA color with each channel from 0 to 1. The default is opaque black, so a color that is never
 * filled in still draws visibly on the white background.
 */
public class Color {

    public float r = 0.0f;
    public float g = 0.0f;
    public float b = 0.0f;
    public float a = 1.0f;

    public Color() {
    }

    public Color(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /**
     * Packs the channels as 0xAARRGGBB, each rounded to 0..255 after clamping to 0..1.
     */
    public int toARGB() {
        return (toByte(a) << 24) | (toByte(r) << 16) | (toByte(g) << 8) | toByte(b);
    }

    private static int toByte(float value) {
        float clamped = Math.max(0.0f, Math.min(1.0f, value));
        return Math.round(clamped * 255.0f);
    }
}
