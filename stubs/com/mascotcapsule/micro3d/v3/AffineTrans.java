// Stand-in for MascotCapsule micro3d v3's AffineTrans (the phone's 3D renderer, which no registry
// serves). Only the members the game calls. A 3x4 matrix: m00..m22 rotate and scale, 4096 being
// 1.0; m03, m13, m23 translate. The math is real, because the scene code reads its results.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    /** All elements 0. */
    public AffineTrans() {
    }

    public void setIdentity() {
        m00 = m11 = m22 = 4096;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    }

    public void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    /** this = a * b (b applied first). this may be a or b. */
    public void mul(AffineTrans a, AffineTrans b) {
        int n00 = (a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20) >> 12;
        int n01 = (a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21) >> 12;
        int n02 = (a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22) >> 12;
        int n03 = ((a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23) >> 12) + a.m03;
        int n10 = (a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20) >> 12;
        int n11 = (a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21) >> 12;
        int n12 = (a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22) >> 12;
        int n13 = ((a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23) >> 12) + a.m13;
        int n20 = (a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20) >> 12;
        int n21 = (a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21) >> 12;
        int n22 = (a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22) >> 12;
        int n23 = ((a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23) >> 12) + a.m23;
        m00 = n00; m01 = n01; m02 = n02; m03 = n03;
        m10 = n10; m11 = n11; m12 = n12; m13 = n13;
        m20 = n20; m21 = n21; m22 = n22; m23 = n23;
    }

    /** Returns a new vector: this applied to v, translation included. */
    public Vector3D transform(Vector3D v) {
        Vector3D r = new Vector3D();
        r.set(((m00 * v.x + m01 * v.y + m02 * v.z) >> 12) + m03,
              ((m10 * v.x + m11 * v.y + m12 * v.z) >> 12) + m13,
              ((m20 * v.x + m21 * v.y + m22 * v.z) >> 12) + m23);
        return r;
    }

    /**
     * View transform of a camera at position looking along the direction look, with up as its up:
     * view x is right, y down and z along look, all unit length (4096).
     */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        int[] z = unit(look.x, look.y, look.z);
        int[] x = unit((z[1] * up.z - z[2] * up.y) >> 12, (z[2] * up.x - z[0] * up.z) >> 12, (z[0] * up.y - z[1] * up.x) >> 12);
        int[] y = {(z[1] * x[2] - z[2] * x[1]) >> 12, (z[2] * x[0] - z[0] * x[2]) >> 12, (z[0] * x[1] - z[1] * x[0]) >> 12};
        m00 = x[0]; m01 = x[1]; m02 = x[2];
        m10 = y[0]; m11 = y[1]; m12 = y[2];
        m20 = z[0]; m21 = z[1]; m22 = z[2];
        m03 = -((m00 * position.x + m01 * position.y + m02 * position.z) >> 12);
        m13 = -((m10 * position.x + m11 * position.y + m12 * position.z) >> 12);
        m23 = -((m20 * position.x + m21 * position.y + m22 * position.z) >> 12);
    }

    private static int[] unit(int x, int y, int z) {
        long len = (long) Math.sqrt((double) ((long) x * x + (long) y * y + (long) z * z));
        if (len == 0)
            throw new IllegalArgumentException("zero vector");
        return new int[] {(int) ((long) x * 4096 / len), (int) ((long) y * 4096 / len), (int) ((long) z * 4096 / len)};
    }
}
