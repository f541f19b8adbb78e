// Stand-in for MascotCapsule micro3d v3's FigureLayout (the phone's 3D renderer, which no
// registry serves). Only the members the game calls; a plain stand-in that keeps nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {

    public FigureLayout() {
    }

    public void setPerspective(int zNear, int zFar, int width, int height) {
    }

    public void setAffineTrans(AffineTrans trans) {
    }
}
