package com.belnonex.vpsapviewer;

/**
 * 3D vector, default (0, 0, 0). The arithmetic methods change this vector in place.
 */
public class Vector3 {

    public float x = 0.0f;
    public float y = 0.0f;
    public float z = 0.0f;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public Vector3(Vector3 v) {
        set(v);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    public void plus(Vector3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void minus(Vector3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Scales to unit length; a zero vector is left as it is.
     */
    public void normalize() {
        float len = length();
        if (len > 0.0f) {
            x /= len;
            y /= len;
            z /= len;
        }
    }

    /**
     * Sets this to a × b; either argument may be this vector.
     */
    public void cross(Vector3 a, Vector3 b) {
        float cx = a.y * b.z - a.z * b.y;
        float cy = a.z * b.x - a.x * b.z;
        float cz = a.x * b.y - a.y * b.x;
        set(cx, cy, cz);
    }

    /**
     * Sets this to m · this, treating this as a column vector.
     */
    public void multiply(Matrix3 m) {
        float nx = m.m[0][0] * x + m.m[0][1] * y + m.m[0][2] * z;
        float ny = m.m[1][0] * x + m.m[1][1] * y + m.m[1][2] * z;
        float nz = m.m[2][0] * x + m.m[2][1] * y + m.m[2][2] * z;
        set(nx, ny, nz);
    }

    /**
     * Compares the components as Float.equals does, so NaN equals NaN and 0 differs from -0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Vector3)) {
            return false;
        }
        Vector3 v = (Vector3) o;
        return Float.compare(x, v.x) == 0
                && Float.compare(y, v.y) == 0
                && Float.compare(z, v.z) == 0;
    }

    @Override
    public int hashCode() {
        int result = Float.hashCode(x);
        result = 31 * result + Float.hashCode(y);
        result = 31 * result + Float.hashCode(z);
        return result;
    }
}
