// Stand-in for MascotCapsule micro3d v3's Effect3D (the phone's 3D renderer, which no registry
// serves). Only the members the game calls; a plain stand-in that keeps nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

    public Effect3D() {
    }

    public void setSemiTransparentEnabled(boolean enabled) {
    }

    public void setLight(Light light) {
    }
}
