// Stand-in for MascotCapsule micro3d v3's Effect3D (the phone's 3D renderer, which no registry
// serves). Only the members the game calls; it holds the values it is given.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private Light light;
    private boolean semiTransparent = true;

    public Effect3D() {
    }

    public void setSemiTransparentEnabled(boolean enabled) {
        semiTransparent = enabled;
    }

    public void setLight(Light light) {
        this.light = light;
    }
}
