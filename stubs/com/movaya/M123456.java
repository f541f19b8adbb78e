// Stand-in for com.movaya.M123456, the maker's try-and-buy wrapper around the MIDlet, which no
// registry serves. Only the members the game calls. It holds no purchase record and never reports
// a purchase: the check always answers "not bought", so the game starts as the trial. No key,
// setting or property changes that answer.
package com.movaya;

import javax.microedition.midlet.MIDlet;

public abstract class M123456 extends MIDlet {

    protected M123456() {
        constructor_123456();
    }

    /** The MIDlet's own set-up, run once when the MIDlet is built. */
    public abstract void constructor_123456();

    /** The MIDlet's own start, run once the purchase check has answered. */
    public abstract void startApp_123456();

    /**
     * The purchase check, called from the MIDlet's startApp. Not bought: the game starts as the
     * trial.
     */
    protected void tryNBuy_123456() {
        startApp_123456();
    }
}
