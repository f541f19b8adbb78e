/*
 * Shows a ball-selection screen: a 3D viewport of a BallMarker lit by one directional and one
 * ambient light, framed by the ball's name, weight and special ability from BallData. A left or
 * right key press starts a spin counter at 1000, and tick events count it down by the elapsed
 * amount. paintContent turns the counter into a sideways camera swing and spin hint images, and
 * handleKey steps the selected index once the counter falls below 500. The screen owns its
 * WorldScene: it installs it on the shared engine on construction and in onShow, detaches it in
 * onHide, and disposes it in release.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BallScreen extends Screen
{
	public Engine             engine;
    public WorldScene         scene;
    public Camera             camera;
    public BallMarker         selector;
    public DirectionalLight   light;
    
    /**
     * Reused on every paint to hold the camera eye position.
     */
    public Vec3               eyePos   = new Vec3();
    /**
     * Countdown of a spin toward the previous ball: 1000 when started, 0 when idle, reduced by
     * each tick's key value.
     */
    public int                leftSpin = 0;
    /**
     * Countdown of a spin toward the next ball, kept the same way as leftSpin; at most one of the
     * two is non-zero.
     */
    public int                rightSpin = 0;

    /**
     * Constructor
     */
    public BallScreen(String title, byte state, int selected)
    {
        super((byte) 8);
        
        this.state = state;

        setTitle(title);

        this.engine = ConcreteApplication.instance.engine;
        this.scene = new WorldScene(this.engine);

        // Installed here so the scene is live before the first show; onShow installs it again
        // after an onHide has cleared it.
        this.engine.setScene(this.scene);

        this.light = new DirectionalLight(this.engine);
        // The vector (-1, 1, -1) is in 16.16 fixed point, where 65536 is 1.0; setDirection
        // normalizes it.
        this.light.setDirection(new Vec3(-65536, 65536, -65536));
        this.light.setColor(0xffffff);
        this.scene.addChild(this.light);
        // A positive colour makes setAmbientColor create the scene's ambient Light.
        this.scene.setAmbientColor(0x2f2f2f);

        this.camera = new Camera(this.engine);
        // 45 degree field of view, aspect 1.0 (65536), and near and far planes at 0.1 and 2.0
        // units. The eye set in paintContent is between 1 and about 1.41 units from the origin,
        // inside that range.
        this.camera.setPerspective(FixedMath.toRadians(FixedMath.toFixed(45)), 65536,
                                   FixedMath.fromThousandths(100),
                                   FixedMath.fromThousandths(2000));
        this.scene.addChild(this.camera);
        
        this.selector = new BallMarker(this.engine);
        this.selector.setup(0, true, 16384, false);
        // Any index outside 0..BallData.count-1, such as the -1 that handleKey can produce, is
        // painted as "New Ball" with no 3D view.
        this.selector.setIndex(selected);

        this.scene.addChild(this.selector);
        
        // Move whole screen down to make room for title.
        getUi().contentOffset = 20;
    }

    /**
     * Release resources
     */
    public void release()
    {
        // Disposes the scene and detaches it from the engine, then drops all references; the null
        // checks in onShow and onHide make those hooks do nothing afterwards.
        if (this.scene != null) {
        	this.scene.dispose();
        }
        if (this.engine != null) {
	        this.engine.setScene(null);
        }

        this.scene = null;
        this.camera = null;
        this.selector = null;
        this.light = null;
        this.engine = null;    	
    }
        
    /**
     * Paint the screen.
     */
    public void paintContent(final Graphics g)
    {
        super.paintContent(g);
        
        int selected = this.selector.getIndex();
        
        // Paint in untranslated coordinates; the translation is restored at the end.
        final int tx = g.getTranslateX();
        final int ty = g.getTranslateY();
        g.translate(-tx, -ty);

        // Paint title above viewport.
        {
        	final String title;
        	if (selected >= 0 && selected < BallData.count) {
        		title = BallData.names[selected];
        	} else {
        		title = "New Ball";
        	}
        	this.getUi().drawTextAligned(g, title,
        	                             Layout.titleRect[0], Layout.titleRect[1],
        	                             Layout.titleRect[2],(byte)Layout.titleRect[3]);
        	// Slide image at y 40, beneath the title.
        	this.getUi().drawImageClipped(g, 0, 40,
        	                              Layout.slideRect[0], Layout.slideRect[1],
        	                              Layout.slideRect[2], Layout.slideRect[3],
        	                              this.getUi().loadImage(Layout.slideRect[4]));
        }

        // Render contents of the ball viewport.
        if (selected >= 0 && selected < BallData.count) {
            // The viewport is set on every paint, and the 3D view is only rendered for a valid
            // ball index.
            camera.setViewport(Layout.scoreRect[0], Layout.scoreRect[1],
                               Layout.scoreRect[2], Layout.scoreRect[3]);
            
            // Ease the camera sideways while a spin is running
            // (205887 is PI in 16.16 fixed point).
            int move = 0;
            if (this.leftSpin > 0 || this.rightSpin > 0) {
                int e;
                if (this.leftSpin > 0) {
                    e = FixedMath.fromThousandths(this.leftSpin);
                } else {
                    e = FixedMath.fromThousandths(this.rightSpin);
                }                    
                // e runs from 1.0 when a spin starts to near 0 at its end, so f sweeps from 2π
                // down to π and cos(f) from 1 to -1. move = cos/2 + 0.5 therefore falls from 1.0
                // to 0 and passes 0.5 when the counter is 500. Example: a counter of 750 gives f =
                // 1.75π, cos ≈ 0.707 and move ≈ 0.854.
                int f = 205887 + FixedMath.mul(e, 205887);
                int wave = FixedMath.cos(f);
                move = (wave  / 2) + FixedMath.fromThousandths(500);
                // A left spin above 500 maps move to -(1 - move), which runs from 0 to -0.5. At
                // 500 or below, the unchanged move brings it from +0.5 back to 0. A right spin
                // mirrors this, with 0 to 0.5 and then -0.5 to 0. The jump at 500 matches the tick
                // where handleKey changes the index; with the 750 example a left spin gives
                // -0.146.
                if (this.leftSpin > 500) {
                    move = -(65536 - move);
                } else if (this.leftSpin <= 0) {
                    if (this.rightSpin > 500) {
                        move = 65536 - move;
                    } else if (this.rightSpin > 0) {
                        move = -move;
                    }
                }
            }
            // 131072 is 2.0, so the eye's x spans -1 to 1 while y stays at -1.0.
            this.eyePos.set(FixedMath.mul(move, 131072),
            		          -65536, 0);
            camera.lookAt(eyePos, FixedMath.ORIGIN, FixedMath.UP);
            
            this.engine.getScene().render(g, this.camera);
        }
        
        // Paint box around the viewport.
        {
            // Black outline drawn along the four edges of the viewport rectangle.
            g.setColor(0x000000);
            g.drawLine(Layout.scoreRect[0], Layout.scoreRect[1],
                       Layout.scoreRect[0] + Layout.scoreRect[2], Layout.scoreRect[1]);
            g.drawLine(Layout.scoreRect[0], Layout.scoreRect[1],
                       Layout.scoreRect[0], Layout.scoreRect[1] + Layout.scoreRect[3]);
            g.drawLine(Layout.scoreRect[0], Layout.scoreRect[1] + Layout.scoreRect[3],
                       Layout.scoreRect[0] + Layout.scoreRect[2],
                       Layout.scoreRect[1] + Layout.scoreRect[3]);
            g.drawLine(Layout.scoreRect[0] + Layout.scoreRect[2], Layout.scoreRect[1],
                       Layout.scoreRect[0] + Layout.scoreRect[2],
                       Layout.scoreRect[1] + Layout.scoreRect[3]);
        }

        // Render spin hints.
        {            
            // The curve hint replaces the aim hint only during the first 200 units of a left spin,
            // while the counter is above 800.
            if (this.leftSpin > 800) {
                this.getUi().drawImageAligned(g,
                                              Layout.dotRect[0], Layout.dotRect[1],
                                              Layout.curveRect[0], Layout.curveRect[1],
                                              Layout.curveRect[2], Layout.curveRect[3],
                                              this.getUi().loadImage(Layout.curveRect[4]),
                                              Graphics.HCENTER | Graphics.VCENTER);
            } else {
                this.getUi().drawImageAligned(g,
                                              Layout.dotRect[0], Layout.dotRect[1],
                                              Layout.aimRect[0], Layout.aimRect[1],
                                              Layout.aimRect[2], Layout.aimRect[3],
                                              this.getUi().loadImage(Layout.aimRect[4]),
                                              Graphics.HCENTER | Graphics.VCENTER);
            }

            // Same rule as the left hint, for a right spin.
            if (this.rightSpin > 800) {
                this.getUi().drawImageAligned(g,
                                              Layout.dotRectAlt[0], Layout.dotRectAlt[1],
                                              Layout.curveRectAlt[0], Layout.curveRectAlt[1],
                                              Layout.curveRectAlt[2], Layout.curveRectAlt[3],
                                              this.getUi().loadImage(Layout.curveRectAlt[4]),
                                              Graphics.HCENTER | Graphics.VCENTER);
            } else {
                this.getUi().drawImageAligned(g,
                                              Layout.dotRectAlt[0], Layout.dotRectAlt[1],
                                              Layout.aimRectAlt[0], Layout.aimRectAlt[1],
                                              Layout.aimRectAlt[2], Layout.aimRectAlt[3],
                                              this.getUi().loadImage(Layout.aimRectAlt[4]),
                                              Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // Render weight text.
        {
        	// Slide images at y 200 and 240 frame the weight row.
        	this.getUi().drawImageClipped(g, 0, 200,
        			                      Layout.slideRect[0], Layout.slideRect[1],
        			                      Layout.slideRect[2], Layout.slideRect[3],
        			                      this.getUi().loadImage(Layout.slideRect[4]));
            this.getUi().drawTextAligned(g, "Weight",
            		                     Layout.leftArrowRect[0], Layout.leftArrowRect[1],
            		                     Layout.leftArrowRect[2], (byte)Layout.leftArrowRect[3]);

            final String weight;
            // Weights are only looked up for a valid index; other indices show "? lbs".
            if (selected >= 0 && selected < BallData.count) {
                weight = BallData.weights[selected] + " " + "lbs";
            } else {
                weight = "? lbs";
            }
            this.getUi().drawTextAligned(g, weight,
            		                     Layout.leftArrowRectAlt[0], Layout.leftArrowRectAlt[1],
            		                     Layout.leftArrowRectAlt[2], (byte)Layout.leftArrowRectAlt[3]);

        	this.getUi().drawImageClipped(g, 0, 240,
                                          Layout.slideRect[0], Layout.slideRect[1],
                                          Layout.slideRect[2], Layout.slideRect[3],
                                          this.getUi().loadImage(Layout.slideRect[4]));        		
        }
        
        // Render the special ability, if the ball has one.
        {
            // A special value of 0 means no ability. Positive values index
            // ConcreteApplication.abilityNames directly.
            if (selected >= 0 && selected < BallData.count && BallData.specials[selected] > 0) {
                this.getUi().drawTextAligned(g, "Special",
                                             Layout.rightArrowRect[0], Layout.rightArrowRect[1],
                                             Layout.rightArrowRect[2], (byte)Layout.rightArrowRect[3]);

                final String abilityName = ConcreteApplication.abilityNames[BallData.specials[selected]];
                this.getUi().drawTextAligned(g, abilityName, Layout.rightArrowRectAlt[0],
                                             Layout.rightArrowRectAlt[1], Layout.rightArrowRectAlt[2],
                                             (byte)Layout.rightArrowRectAlt[3]);

                this.getUi().drawImageClipped(g, 0, 280,
                                              Layout.slideRect[0], Layout.slideRect[1],
                                              Layout.slideRect[2], Layout.slideRect[3],
                                              this.getUi().loadImage(Layout.slideRect[4]));        		
            }
        }

        // Restore translation.
        g.translate(tx, ty);
    }

    /**
     * Handle key press and tick events.
     * @return true if event handled
     */
    public boolean handleKey(byte type, int key, int digit)
    {
        // The base Screen gets first refusal on every event.
        if (super.handleKey(type, key, digit)) {
            return true;
        }

        // A selected menu item takes the event.
        final MenuItem item = this.getSelectedItem();
        // While a menu item is selected it receives every event, ticks included, so spins neither
        // start nor count down.
        if (item != null) {
            return item.handleKey(type, key, digit);
        }

        // Type 1 is a key press.
        if (type == 1) {
            if (key == Canvas.LEFT) {
                this.startLeftSpin();
                return true;
            } else if (key == Canvas.RIGHT) {
                this.startRightSpin();
                return true;
            } else if (this.state == 16
                                      && key == Canvas.FIRE) {
                // FIRE confirms and moves to the application's next screen only in state 16.
                ConcreteApplication.instance.showScreen(ConcreteApplication.instance.nextScreen, this);
                return true;
            }
        } else if (type == 2) {
        	// Type 2 is a tick whose key argument is the elapsed time; it advances the scene's
        	// animations and counts the active spin down.
        	if (this.engine.getScene() != null) {
        		this.engine.getScene().update(key);
        	}
        	if (this.leftSpin > 0) {
        		leftSpin -= key;
        		// True only on the tick that takes the counter from at least 500 to below it, so
        		// each spin changes the index once, however large the tick.
        		if (leftSpin < 500 && leftSpin + key >= 500) {
        			int selected = this.selector.getIndex();
   			        --selected;
   			        	
   			        // limit is the lowest allowed index. It is -1, the "New Ball" slot, unless
   			        // state is 16 or there are at least 8 balls, in which case it is 0.
   			        int limit = -1;
   			        if (this.state == 16) {
   			        	limit = 0;
   			        }
   			        if (BallData.count >= 8) {
   			        	limit = 0;
   			        }
   			        
   			        // Example: with 5 balls outside state 16, index 0 steps to -1 and -1 wraps to
   			        // 4.
   			        if (selected < limit) {
   			        	selected = BallData.count - 1;
   			        }

   			        this.selector.setIndex(selected);
        		}
        		// Clamped so that startLeftSpin sees exactly 0 once the spin is over.
        		if (leftSpin < 0) {
        			leftSpin = 0;
        		}
        	}
        	if (this.rightSpin > 0) {
        		rightSpin -= key;
        		if (rightSpin < 500 && rightSpin + key >= 500) {
        			int selected = this.selector.getIndex();
   			        ++selected;
   			          
   			        int limit = -1;
   			        if (this.state == 16) {
   			        	limit = 0;
   			        }
   			        if (BallData.count >= 8) {
   			        	limit = 0;
   			        }
   			        
   			        // Stepping past the last ball wraps to limit. For example, index 4 of 5 goes
   			        // to -1, or to 0 when -1 is not allowed.
   			        if (selected >= BallData.count) {
   			        	selected = limit;
   			        }

                    this.selector.setIndex(selected);
        		}
        		// Clamped for the same idle test in startRightSpin.
        		if (rightSpin < 0) {
        			rightSpin = 0;
        		}
        	}
            // Every tick repaints, so the camera swing and hints follow the counter.
            repaint();
            return true;
        }

        // Event types other than 1 and 2 are left unhandled.
        return false;
    }
    
    /**
     * Get the index of the currently highlighted ball
     */
    public int getSelectedIndex()
    {
    	return this.selector.getIndex();
    }

    /**
     * Set the index of the currently high-lighted ball
     */
    public void setSelectedIndex(int index)
    {
    	this.selector.setIndex(index);
    }
    
    /**
     * Start a spin towards the previous ball, unless a spin is running.
     */
    public void startLeftSpin()
    {
    	// Ignored while either spin is running, so a press during a spin is dropped rather than
    	// queued.
    	if (this.leftSpin == 0 && this.rightSpin == 0) {
    		this.leftSpin = 1000;
    	}
    }

    /**
     * Start a spin towards the next ball, unless a spin is running.
     */
    public void startRightSpin()
    {
    	if (this.leftSpin == 0 && this.rightSpin == 0) {
    		this.rightSpin = 1000;    	
    	}
    }
    
    /**
     * Hook to handle onShow notifications.
     */
    public void onShow() {
    	// Activate our animations.
    	if (this.engine != null) {
    		// Restores the scene that onHide removed from the engine.
    		this.engine.setScene(this.scene);
    	}
    	if (this.selector != null) {
    		this.selector.activate();
    	}
    }
    
    /**
     * Hook to handle onHide notifications.
     */
    public void onHide() {
    	// De-activate our animations.
    	if (this.selector != null) {
    		// Mirrors onShow: the selector stops and the engine drops the scene.
    		this.selector.deactivate();
    	}
		if (this.engine != null) {
    		this.engine.setScene(null);
    	}
    }
}
