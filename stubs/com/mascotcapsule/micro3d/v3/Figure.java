// Stand-in for MascotCapsule micro3d v3's Figure (the phone's 3D renderer, which no registry
// serves). Only the members the game calls. Loading opens the named resource and fails, as on the
// phone, when it is absent; the model itself is not read. It holds the texture and posture given.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {
    private Texture[] textures;
    private ActionTable actionTable;
    private int action;
    private int frame;

    public Figure(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null)
            throw new IOException("Figure not found: " + name);
        in.close();
    }

    public void setTexture(Texture t) {
        textures = new Texture[] {t};
    }

    public void setTexture(Texture[] t) {
        textures = t;
    }

    public void setPosture(ActionTable act, int action, int frame) {
        this.actionTable = act;
        this.action = action;
        this.frame = frame;
    }
}
