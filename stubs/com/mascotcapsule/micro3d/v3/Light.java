// Stand-in for MascotCapsule micro3d v3's Light (the phone's 3D renderer, which no registry
// serves). Only the members the game calls; a plain stand-in that keeps nothing.
package com.mascotcapsule.micro3d.v3;

public class Light {

    public Light() {
    }

    public void setParallelLightDirection(Vector3D dir) {
    }

    public void setParallelLightIntensity(int intensity) {
    }

    public void setAmbientIntensity(int intensity) {
    }
}
