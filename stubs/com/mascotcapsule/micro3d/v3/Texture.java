// Stand-in for MascotCapsule micro3d v3's Texture (the phone's 3D renderer, which no registry
// serves). Only the members the game calls. Loading opens the named resource and fails, as on the
// phone, when it is absent; the image itself is not read.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
    public Texture(String name, boolean isForModel) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null)
            throw new IOException("Texture not found: " + name);
        in.close();
    }
}
