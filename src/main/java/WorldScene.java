import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Wrapper around the M3G World object.
 */
public class WorldScene extends SceneGroup
{
    /**
     * Child of the world, moved to the camera position on each render.
     */
    public SceneGroup          anchor;
    public World               world;
    public int                 time = 0;
    /**
     * Arrays grow by exactly one slot when full. Only the first spriteCount or animationCount
     * entries are live; the rest are null.
     */
    public AnimatedSprite[]    sprites = new AnimatedSprite[0];
    public int                 spriteCount;
    public Animation[]         animations = new Animation[0];
    public int                 animationCount;
    public Light               ambientLight;
    
    /**
     * Constructor.
     */
    public WorldScene(Engine owner)
    {
    	super(owner);

    	this.anchor = new SceneGroup(owner);

    	this.world = new World();
    	// The World serves as both group and node, so SceneGroup operations act on it.
    	this.group = this.world;
    	this.node = this.group;
   
    	// Clear only the depth buffer; what is already drawn stays visible.
    	Background background = new Background();
	    background.setDepthClearEnable(true);
	    background.setColorClearEnable(false);
    	this.world.setBackground(background);

    	this.world.addChild(this.anchor.node);
    }
    
    /**
     * Get the current time.
     */
    public int getTime()
    {
    	return this.time;
    }
    
    /**
     * Set the color of the ambient light. A color of 0 or less removes any
     * previous scene ambient light.
     */
    public final void setAmbientColor(int color)
    {
        if (color > 0) {
            if (this.ambientLight == null) {
                this.ambientLight = new Light();
                this.ambientLight.setMode(Light.AMBIENT);
                this.world.addChild(this.ambientLight);
            }
            this.ambientLight.setColor(color);
        } else {
            if (this.ambientLight != null) {
                this.world.removeChild(this.ambientLight);
                this.ambientLight = null;
            }
        }
    }
    
    /**
     * Update and animate the scene.
     */
    public void update(int time)
    {
    	// Sum of all elapsed times passed in; this is the world time given to animate.
    	this.time += time;

    	for (int s = 0; s < this.spriteCount; ++s) {
    		AnimatedSprite sprite = this.sprites[s];
    		// frameTime 0 marks a sprite with no automatic frame changes.
    		if (sprite.frameTime == 0) {
    			continue;
    		}
    		
    		sprite.elapsed += time;
    		
    		// At most one frame step per update, and the remainder carries over. With frameTime
    		// 100 and elapsed 250, one step leaves 150 and the next update steps again. Elapsed
    		// equal to frameTime does not step yet.
    		if (sprite.elapsed > sprite.frameTime) {
    			sprite.elapsed -= sprite.frameTime;
    			// targetFrame -1 plays forward; otherwise the frame moves one step toward
    			// targetFrame per period.
    			if (sprite.targetFrame == -1) {
    				++sprite.currentFrame;
    				if (sprite.currentFrame >= sprite.entry.frameCount) {
    					// With removeWhenDone false the frames wrap to 0 and repeat. With it true
    					// the sprite is disposed after its last frame.
    					if (!sprite.removeWhenDone) {
    					    sprite.currentFrame = 0;
    					} else {
                            // dispose removes the sprite from this list, shifting later entries
                            // down.
                            sprite.dispose();
                            --s;  // The next sprite now stands in this slot.
    						continue;  // Sprite gone!
    					}
    				}
    			} else {
    				if (sprite.targetFrame < sprite.currentFrame) {
    					--sprite.currentFrame;
    				} else if (sprite.targetFrame > sprite.currentFrame) {
    					++sprite.currentFrame;
    				} else {
    					// On reaching the target, a removeWhenDone sprite is disposed; otherwise it
    					// stays on that frame.
    					if (sprite.removeWhenDone) {
    					    sprite.dispose();
    					    --s;
    						continue;  // Sprite gone!
    					}
    				}
    			}
    			
    			sprite.updateCrop();
    		}
    	}
    	
        for (int a = 0; a < this.animationCount; ++a) {
            Animation an = this.animations[a];
            if (an.activeIndex == -1) {
                continue;
            }
            AnimationController controller = an.controllers[an.activeIndex];
            // Animation time runs at speed (16.16) from startTime. With startTime 1000, time 1600
            // and speed 0.5 (32768), at is 1000 + 300 = 1300.
            int at = an.startTime + FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(this.time - an.startTime), an.speed));
            if (at >= controller.getActiveIntervalEnd() + an.startTime) {
                if (an.repeat) {
                    // A repeating animation restarts from position 0 at the current world time.
                    controller.setPosition(0, this.time);
                    an.startTime = this.time;
                } else {
                    // finish is called at most once per animation.
                    if (!an.finished) {
                        an.finish();
                    }
                }
            }
        }
        
    	this.world.animate(this.time);
    }
    
    /**
     * Render the scene.
     */
    public void render(Graphics g, Camera camera)
    {
    	Graphics3D graphics3D = this.owner.getGraphics3D();

    	// Remember current clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Set new clip.
        int x = clipX, y = clipY, width = clipWidth, height = clipHeight;
        final int tx = g.getTranslateX();
        final int ty = g.getTranslateY();
        
        // Graphics3D output stays inside the clip, so the clip is narrowed to the camera viewport
        // when one is set.
        if (camera.useViewport) {
            x = camera.getViewportX();
            y = camera.getViewportY();
            width = camera.getViewportWidth();
            height = camera.getViewportHeight();
        }

        // Account for world translation...
        g.setClip(x, y, width, height);
        g.translate(-tx, -ty);

        // Elements 3, 7 and 11 are the translation column of the camera's row-major matrix, so the
        // anchor follows the camera position.
        if (this.anchor.childCount > 0 && camera.matrixElements != null) {
            ((Transformable)this.anchor.node).setTranslation(camera.matrixElements[3],
                                                             camera.matrixElements[7],
                                                             camera.matrixElements[11]);
        }
        
        try {
            graphics3D.bindTarget(g);
            graphics3D.render(this.world);
        } catch (Exception e) {
            // Rendering errors are ignored.
        } finally {
            // Released in finally so the Graphics3D is never left bound; binding an already bound
            // Graphics3D throws.
            graphics3D.releaseTarget();	
        }
            
        // Restore translation.
        g.translate(tx, ty);
        
         // Restore original clip.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Get the world for this scene
     */
    public final World getWorld()
    {
    	return this.world;
    }

    /**
     * Add a sprite to be animated.
     * This forms an implicit association with the AnimatedSprite's lifetime.
     */
    public final void addSprite(AnimatedSprite sprite)
    {
    	// Adding an element already in the list does nothing.
    	int s = 0;
    	for(; s < this.spriteCount; ++s) {
    		if (this.sprites[s] == sprite) {
    			break;
    		}
    	}
    	
        if (s == this.spriteCount) {
        	if (this.sprites.length < this.spriteCount + 1) {
        		AnimatedSprite[] tmp = this.sprites;
        		this.sprites = new AnimatedSprite[this.spriteCount + 1];
        		System.arraycopy(tmp, 0, this.sprites, 0, tmp.length);
        	}
            this.sprites[this.spriteCount] = sprite;
            ++this.spriteCount;
        }
    }
    
    /**
     * Remove a sprite.
     */
    public final void removeSprite(AnimatedSprite sprite)
    {
    	int s = 0;
    	for(; s < this.spriteCount; ++s) {
    		if (this.sprites[s] == sprite) {
    			break;
    		}
    	}

    	if (s != this.spriteCount) {
    		// Later entries shift down to keep the order, and the freed last slot is nulled. An
    		// element not in the list is ignored.
    		this.sprites[s] = null;
    		System.arraycopy(this.sprites, s+1, this.sprites, s,
    				         this.spriteCount - (s + 1));
    		--this.spriteCount;
    		this.sprites[this.spriteCount] = null;
    	}
    }

    /**
     * Add an animation to be updated.
     * This forms an implicit association with the animations's lifetime.
     */
    public final void addAnimation(Animation animation)
    {
    	int s = 0;
    	for(; s < this.animationCount; ++s) {
    		if (this.animations[s] == animation) {
    			break;
    		}
    	}
    	
        if (s == this.animationCount) {
        	if (this.animations.length < this.animationCount + 1) {
        		Animation[] tmp = this.animations;
        		this.animations = new Animation[this.animationCount + 1];
        		System.arraycopy(tmp, 0, this.animations, 0, tmp.length);
        	}
        	this.animations[this.animationCount] = animation;
            ++this.animationCount;
        }
    }

    /**
     * Remove an animation.
     */
    public final void removeAnimation(Animation animation)
    {
    	int s = 0;
    	for(; s < this.animationCount; ++s) {
    		if (this.animations[s] == animation) {
    			break;
    		}
    	}

    	// Same order-preserving removal as removeSprite.
    	if (s != this.animationCount) {
    		this.animations[s] = null;
    		System.arraycopy(this.animations, s+1, this.animations, s,
    				         this.animationCount - (s + 1));
    		--this.animationCount;
    		this.animations[this.animationCount] = null;
    	}
    }
    
}
