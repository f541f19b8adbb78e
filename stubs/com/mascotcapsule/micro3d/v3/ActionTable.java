// Stand-in for MascotCapsule micro3d v3's ActionTable (the phone's 3D renderer, which no registry
// serves). Only the members the game calls. Loading opens the named resource and fails, as on the
// phone, when it is absent; the motion data is not read, so every action has no frames.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class ActionTable {
    public ActionTable(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null)
            throw new IOException("Action table not found: " + name);
        in.close();
    }

    /** Frame count of an action, 16.16 as on the phone. */
    public int getNumFrames(int action) {
        return 0;
    }
}
