/*
 * Tests that the scene renderer draws the figures within the camera's view and culls those beyond
 * it, using the 3D stubs, which only count draws through an overridden render. setUp loads the
 * model, sets shift 9, adds a light and a camera at y = -1 looking along +y. Each test places
 * figures with figureAt(), renders once or more into a Graphics that tracks only its clip, and
 * compares the draw count.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import org.junit.Before;
import org.junit.Test;

public class SceneRenderTest
{
    static final int ONE = 65536;

    World world;
    SceneRenderer scene;
    Camera camera;
    int drawn;

    @Before
    public void setUp() throws IOException
    {
        world = new World(176, 220, true);
        world.loadModel("/ball-mascot", true);
        scene = new SceneRenderer(world);
        // Shift 9 maps 1.0 (65536) to 65536 >> 9 = 128 renderer units, the value checked in the
        // culling test.
        scene.setShift(9);
        world.setScene(scene);
        LightNode light = new LightNode(world);
        light.setDirection(new Vec3(-ONE, ONE, -ONE));
        light.setColor(0xFFFFFF);
        scene.addChild(light);
        camera = new Camera(world);
        camera.setLimits(Fixed.scaleAngle(Fixed.fromInt(45)), ONE, Fixed.toFixedDigits(100), Fixed.toFixedDigits(2000));
        scene.addChild(camera);
        camera.setViewport(0, 0, 176, 220);
        // At y = -1 looking along +y, z up: it sees about 0.1 to 2 units ahead.
        camera.updateCamera(new Vec3(0, -ONE, 0), Fixed.unitY, Fixed.unitZ);
    }

    /** The screen's Graphics, of which the scene uses only the clip and translation. */
    static Graphics screen()
    {
        return new Graphics()
        {
            // setClip replaces the whole array, so the getters always return the last clip set.
            int[] clip = {0, 0, 176, 220};
            public int getClipX() { return clip[0]; }
            public int getClipY() { return clip[1]; }
            public int getClipWidth() { return clip[2]; }
            public int getClipHeight() { return clip[3]; }
            public void setClip(int x, int y, int w, int h) { clip = new int[] {x, y, w, h}; }
        };
    }

    /**
     * Each figure counts its own draws in the shared field drawn before rendering. It has radius
     * 0.1 and stands at (0, y, 0).
     */
    FigureNode figureAt(int y)
    {
        FigureNode f = new FigureNode(world)
        {
            public void render(Graphics3D g, int x, int y)
            {
                drawn++;
                super.render(g, x, y);
            }
        };
        f.setFigure("/ball-mascot");
        f.startMotion(0, true, 0x4000, false);
        f.radius = ONE / 10;
        f.setPositionXyz(0, y, 0);
        scene.addChild(f);
        return f;
    }

    @Test
    public void figureInViewIsDrawnAndOneOutsideIsCulled()
    {
        FigureNode near = figureAt(0);
        // At 10 units ahead, beyond the camera's 2-unit range, so it must be culled.
        FigureNode far = figureAt(10 * ONE);

        scene.advanceTime(50);
        scene.render(screen(), camera);
        assertEquals(1, drawn);
        // The figure's place in view: 1 unit ahead of the camera, 128 renderer units at shift 9.
        assertEquals(128, near.worldTransform.m23);

        // Moved to 0.5, within range, so the next render draws both.
        far.setPositionXyz(0, ONE / 2, 0);
        drawn = 0;
        scene.render(screen(), camera);
        assertEquals(2, drawn);
    }

    @Test
    public void moreFiguresThanAQueueFirstHeldAreAllDrawn()
    {
        // All 40 stand at the same in-view spot, so every one must be drawn.
        for (int i = 0; i < 40; i++)
            figureAt(0);
        scene.render(screen(), camera);
        assertEquals(40, drawn);
    }

    @Test
    public void missingModelFailsToLoad()
    {
        try
        {
            // The stub throws IOException when the resource is absent.
            world.loadModel("/no-such-model", false);
            fail();
        }
        catch (IOException expected)
        {
        }
        try
        {
            // setFigure is expected to surface the missing model as a RuntimeException.
            figureAt(0).setFigure("/no-such-model");
            fail();
        }
        catch (RuntimeException expected)
        {
        }
    }
}
