/*
 * Tests the swing-detecting Session on pictures from the camera stub, steered by the static
 * CapturePlayer.swingAfter and swingSpeed. Before each test a supported session is started. Each
 * test calls watch(), polls with await until the session is ready or has a nonzero power, and
 * checks getPower. It ends by calling release().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.CapturePlayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** Session's rules, on the stand-in camera's generated pictures. */
public class SessionTest {

    /** Image.createImage needs MicroEmulator's device: set up as org.microemu.app.Headless does. */
    @BeforeClass
    public static void device() throws Exception {
        DeviceFactory.setDevice(DeviceImpl.create(Phone.context(), SessionTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    private Session session;

    @Before
    public void camera() {
        session = new Session();
        assertTrue(session.isSupported());
        session.setSleepTimes(5, 0);
        session.start();
    }

    /** Waits up to 5 s for the session to be ready or to have seen a swing. */
    private void await(boolean forPower) throws InterruptedException {
        // Polls every 10 ms up to 500 times (5 s). It stops early once power is nonzero, or once
        // the session is ready when forPower is false.
        for (int i = 0; i < 500 && (forPower ? session.getPower() == 0 : !session.isReady()); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void heldStillThenBackwardSweepIsNoSwing() throws Exception {
        // With swingAfter at -1 the session sees no swing: it becomes ready and power stays 0.
        CapturePlayer.swingAfter = -1;
        session.watch();
        await(false);
        assertTrue(session.isReady());
        // Leaves time for any late swing to register before power is checked.
        Thread.sleep(300);
        assertEquals(0, session.getPower());
        CapturePlayer.swingAfter = 2;
        // A negative speed sweeps backward, which must still give power 0.
        CapturePlayer.swingSpeed = -12;
        session.watch();
        await(false);
        Thread.sleep(300);
        assertTrue(session.isReady());
        assertEquals(0, session.getPower());
        session.release();
    }

    @Test
    public void forwardSweepIsSwingAndHarderIsStronger() throws Exception {
        CapturePlayer.swingAfter = 2;
        CapturePlayer.swingSpeed = 8;
        session.setSleepTimes(200, 0);
        session.watch();
        await(true);
        int soft = session.getPower();
        assertTrue(soft > 0);
        session.reset();
        CapturePlayer.swingSpeed = 12;
        session.watch();
        await(true);
        // Speed 12 must give at least 15 more power than speed 8. The message shows both values.
        assertTrue(session.getPower() + " vs " + soft, session.getPower() >= soft + 15);
        session.release();
    }

    @Test
    public void resetDropsTheSwingAndNextThrowStartsAfresh() throws Exception {
        CapturePlayer.swingAfter = 2;
        CapturePlayer.swingSpeed = 12;
        // The camera is kept across reset, so the second watch continues on the same session.
        session.setKeepCamera(true);
        session.watch();
        await(true);
        assertTrue(session.getPower() > 0);
        session.reset();
        assertEquals(0, session.getPower());
        assertTrue(!session.isReady());
        // Waiting after reset shows that no leftover frames bring power back.
        Thread.sleep(100);
        assertEquals(0, session.getPower());
        session.watch();
        await(true);
        assertTrue(session.isReady());
        assertTrue(session.getPower() > 0);
        session.release();
    }
}
