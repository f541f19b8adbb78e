// Stand-in for MascotCapsule micro3d v3's Figure (the phone's 3D renderer, which no registry
// serves). Only the members the game calls. Loading opens the named resource and fails, as on the
// phone, when it is absent; the model itself is not read, and texture and posture are not kept.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {

    public Figure(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null)
            throw new IOException("Figure not found: " + name);
        in.close();
    }

    public void setTexture(Texture t) {
    }

    public void setTexture(Texture[] t) {
    }

    public void setPosture(ActionTable act, int action, int frame) {
    }
}
