// Stand-in for MascotCapsule micro3d v3's Light (the phone's 3D renderer, which no registry
// serves). Only the members the game calls; it holds the values it is given.
package com.mascotcapsule.micro3d.v3;

public class Light {
    private Vector3D direction = new Vector3D();
    private int directionalIntensity;
    private int ambientIntensity;

    public Light() {
    }

    public void setParallelLightDirection(Vector3D dir) {
        direction = dir;
    }

    public void setParallelLightIntensity(int intensity) {
        directionalIntensity = intensity;
    }

    public void setAmbientIntensity(int intensity) {
        ambientIntensity = intensity;
    }
}
