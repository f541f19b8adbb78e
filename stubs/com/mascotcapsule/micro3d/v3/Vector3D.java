// Stand-in for MascotCapsule micro3d v3's Vector3D (the phone's 3D renderer, which no registry
// serves). Only the members the game calls. Coordinates are ints; 4096 is 1.0 for unit vectors.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
