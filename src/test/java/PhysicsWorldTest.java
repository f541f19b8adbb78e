/*
 * Tests a physics world in 16.16 fixed point, in which box bodies move under gravity of -10 along
 * z over a static lane, collide, are pushed out of overlap and keep their support. setUp builds
 * the world, sets gravity, installs a listener that counts step starts and contact queries, and
 * adds the lane. Each test adds bodies through body(), logs the contacts each body reports through
 * recorder(), and calls advanceTime(50) repeatedly. It then checks contact normals, times and
 * positions.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class PhysicsWorldTest
{
    /**
     * 16.16 fixed point: ONE is 1.0, so ONE / 10 is 0.1 (6553).
     */
    static final int ONE = 65536;

    World world;
    PhysicsWorld physics;
    HopEntity lane;
    /**
     * Counters bumped by the listener; JUnit builds a fresh test instance per test, so each test
     * starts them at 0.
     */
    int stepsBegun;
    int contactQueries;

    @Before
    public void setUp()
    {
        world = new World(176, 220, true);
        physics = new PhysicsWorld(world);
        world.setScene(physics);
        physics.setGravity(new Vec3(0, 0, -10 * ONE));
        physics.setListener(new ApolloStudio()
        {
            public void onContact(Lerp motion, HopEntity body, PaintState hit) { contactQueries++; }
            public void onStepBegin(int dt, int fixedDt) { stepsBegun++; }
            public void onStepDone(int dt, int fixedDt) { }
            public void onBodyBefore(HopEntity body, int dt, int fixedDt) { }
            public void onBodyIntegrated(HopEntity body, int dt, int fixedDt) { }
            public void onBodyDone(HopEntity body, int dt, int fixedDt) { }
        });
        // The lane: a static box (static, no gravity) with its top at z = 0, running along +y.
        lane = body(new BoundingBox(-ONE / 2, 0, -ONE / 2, ONE / 2, 20 * ONE, 0), 0, ONE, 0);
        // Made static and given gravity scale 0, so the lane neither moves on contact nor falls
        // under the -10 z gravity.
        lane.makeStatic();
        lane.setGravityScale(0);
    }

    /**
     * Adds a body with one box part to the physics scene, then places it at (x, y, z).
     */
    HopEntity body(BoundingBox shape, int x, int y, int z)
    {
        HopEntity b = new HopEntity(world);
        b.addPart(new Attachment(shape));
        physics.addChild(b);
        b.setPosition(new Vec3(x, y, z));
        return b;
    }

    /** Records copies of the contacts a body is told of. */
    static StateListener recorder(final Vector log)
    {
        return new StateListener()
        {
            public void accept(PaintState state)
            {
                // The log keeps its own copy, so an entry stays as it was reported, separate from
                // the object passed in.
                PaintState copy = new PaintState();
                copy.copyFrom(state);
                log.addElement(copy);
            }
        };
    }

    /**
     * Returns the first logged contact whose other body is the given one, or null if none was
     * logged.
     */
    static PaintState contactWith(Vector log, HopEntity other)
    {
        for (int i = 0; i < log.size(); i++)
            if (((PaintState) log.elementAt(i)).other == other)
                return (PaintState) log.elementAt(i);
        return null;
    }

    @Test
    public void ballRollingOnTheLaneKnocksThePinForward()
    {
        int r = ONE / 10;
        // Both rest just above the lane; the ball rolls at 5 units/s toward the pin 2 units away.
        HopEntity ball = body(new BoundingBox(-r, -r, -r, r, r, r), 0, ONE, r + 64);
        // The pin is 0.05 wide in x and y and 0.4 tall. Its centre at 2r + 64 puts its bottom 64
        // (about 0.001) above the lane's top.
        HopEntity pin = body(new BoundingBox(-r / 2, -r / 2, -2 * r, r / 2, r / 2, 2 * r), 0, 3 * ONE, 2 * r + 64);
        Vector ballLog = new Vector(), pinLog = new Vector();
        ball.setListener(recorder(ballLog));
        pin.setListener(recorder(pinLog));
        ball.setVelocity(new Vec3(0, 5 * ONE, 0));

        for (int i = 0; i < 40; i++)
            physics.advanceTime(50);

        // One step begins per advanceTime call.
        assertEquals(40, stepsBegun);
        assertTrue(contactQueries > 0);
        PaintState hit = contactWith(ballLog, pin);
        assertNotNull(hit);
        // Each side's normal points from the other body toward itself: -y for the ball behind the
        // pin, +y for the pin.
        assertEquals(-ONE, hit.normal.y);
        hit = contactWith(pinLog, ball);
        assertNotNull(hit);
        assertEquals(ONE, hit.normal.y);
        // The pin must have moved more than 0.25 past its start at y = 3.
        assertTrue(pin.getBasePos().y > 3 * ONE + ONE / 4);
        // Both stayed on the lane's top.
        assertTrue(ball.getBasePos().z >= r && pin.getBasePos().z >= 2 * r);
    }

    @Test
    public void bodyAtRestOnItsSupportKeepsItWhateverMovedBeforeIt()
    {
        int r = ONE / 20;
        BoundingBox shape = new BoundingBox(-r, -r, -r, r, r, r);
        // Added before the resting body, so it is handled first in the step.
        HopEntity flying = body(shape, 0, 10 * ONE, 5 * ONE); // moves first, touching nothing
        flying.setGravityScale(0);
        flying.setVelocity(new Vec3(ONE, 0, 0));
        HopEntity resting = body(shape, 0, ONE, r); // on the lane, as still as the lane
        resting.setGravityScale(0);
        // The support is set directly, with no step having run yet.
        resting.support = lane;

        physics.advanceTime(50);

        // One step must leave the support as set, whatever the earlier body did.
        assertSame(lane, resting.support);
    }

    @Test
    public void bodyStartingInsideTheLaneNearItsTopIsPushedUp()
    {
        int r = ONE / 20;
        // Centre 0.02 below the lane's top (as seen by a body of half-size r): the top face is nearest.
        int z = r - ONE / 50;
        HopEntity b = body(new BoundingBox(-r, -r, -r, r, r, r), 0, 10 * ONE, z);
        Vector log = new Vector();
        b.setListener(recorder(log));

        for (int i = 0; i < 20; i++)
            physics.advanceTime(50);

        PaintState hit = contactWith(log, lane);
        assertNotNull(hit);
        // Time 0: the overlap is already there when the step starts.
        assertEquals(0, hit.time);
        assertEquals(0, hit.normal.x);
        assertEquals(ONE, hit.normal.z);
        assertTrue(b.getBasePos().z > z);
    }
}
