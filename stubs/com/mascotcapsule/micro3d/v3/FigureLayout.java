// Stand-in for MascotCapsule micro3d v3's FigureLayout (the phone's 3D renderer, which no
// registry serves). Only the members the game calls; it holds the values it is given.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans affine;
    private int near, far, width, height;

    public FigureLayout() {
    }

    public void setPerspective(int zNear, int zFar, int width, int height) {
        this.near = zNear;
        this.far = zFar;
        this.width = width;
        this.height = height;
    }

    public void setAffineTrans(AffineTrans trans) {
        affine = trans;
    }
}
