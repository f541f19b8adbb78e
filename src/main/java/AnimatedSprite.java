import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Sprite3D;

/**
 * Sprite with frame based animation.
 */
public class AnimatedSprite extends AbstractSceneNode
{
	public Appearance    appearance = new Appearance();
    public boolean       ownsSprite;
    public Sprite3D      sprite;
    public String        name;
    public int        	frameWidth;
	public int        	frameHeight;
	public int        	frameTime;
	public int        	currentFrame;
	public int        	targetFrame;
	public int        	elapsed;
	public boolean    	removeWhenDone;
	public SpriteEntry 	entry;
	public int        	imageWidth;
    public CompositingMode compositing;
    public WorldScene    scene;
    
    /**
     * Constructor.
     */
    public AnimatedSprite(Engine owner)
    {
    	super(owner);

        this.flags |= 8;
        // -1 means no target, so frames advance forward.
        this.targetFrame = -1;

        this.setLayer(2);
    	
        // The engine must have a current scene at construction. The sprite stays registered with
        // that scene until disposed, even if the engine's scene changes later.
        this.scene = this.owner.getScene();
        this.scene.addSprite(this);
    }
    
    /**
     * Dispose of resources used by this sprite.
     */
    public void dispose()
    {
    	// Detach from scene implict reference.
        if (this.scene != null) {
            // Leaving the scene list first stops further frame updates for this sprite.
            this.scene.removeSprite(this);	
        }
        // Detach from shared sprite.
        this.releaseSprite();

        super.dispose();
    }
    
    /**
     * Load an existing sprite from the cache.
     */
    public void loadSprite(int scaleX, int scaleY, String name)
    {
    	this.releaseSprite();
    	    
    	this.name = name;

    	this.entry = this.owner.getCachedSprite(name);
        // The name must be cached in the engine before loading, or this throws.
        if (this.entry == null) {
        	throw new RuntimeException("Sprite " + name + " not cached");
        }
        	
        // Non-shared entries get their own Sprite3D. Shared entries reuse a
        // cached Sprite3D when the engine has one, and are scaled.
        if (!this.entry.shared) {
            this.imageWidth = this.entry.imageWidth;
            this.frameWidth = this.entry.frameWidth;
            this.frameHeight = this.entry.frameHeight;
            // Non-shared entries get a new unscaled Sprite3D that is never handed to the sprite
            // cache.
            this.sprite = new Sprite3D(false, this.entry.image, this.appearance);
            this.ownsSprite = false;
        } else {
            this.imageWidth = this.entry.imageWidth;
            this.frameWidth = this.entry.frameWidth;
            this.frameHeight = this.entry.frameHeight;
            // A Sprite3D taken from the cache is marked ownsSprite so that releaseSprite returns
            // it there. A newly created scaled one is not cached on release.
            this.sprite = this.owner.findSharedSprite(name);
            if (this.sprite == null) {
            	// Scaled mode: the size follows the node scale set below.
            	this.sprite = new Sprite3D(true, this.entry.image, this.appearance);
            	this.ownsSprite = false;
            } else {
                // The reused sprite takes this object's appearance in place of its previous one.
                this.sprite.setAppearance(this.appearance);
                this.ownsSprite = true;
            }
            this.sprite.setScale(FixedMath.toFloat(scaleX),
                                 FixedMath.toFloat(scaleY), 1.0f);
        }

        this.node = this.sprite;
        // releaseSprite detached the old node, so the new node takes its place under the same
        // parent.
        if (this.parent != null) {
            this.parent.group.addChild(this.node);
        }

        this.currentFrame = 0;
        this.frameTime = 0;
        this.elapsed = 0;
        this.removeWhenDone = false;
        
        this.sprite.setCrop(0, 0, this.frameWidth, this.frameHeight);

        this.setFrame(0);
    }
    
    /**
     * Release the sprite.
     */
    public final void releaseSprite()
    {
    	if (this.node != null && this.node.getParent() != null) {
    		((Group)this.node.getParent()).removeChild(this.node);
    	}
        this.node = null;
        
    	// Returns a cache-provided Sprite3D so another AnimatedSprite can reuse it.
    	if (this.ownsSprite) {
    		this.owner.cacheSprite(this.name, this.sprite);
    	}
    	
    	this.ownsSprite = false;
    	this.sprite = null;
    }
    
    /**
     * Set the frame change time.
     */
    public void setFrameTime(int time)
    {
    	// 0 stops automatic frame changes in WorldScene.update.
    	this.frameTime = time;
    }
    
    /**
     * Set the current frame.
     */
    public void setFrame(int frame)
    {
    	// No range check; any frame number maps to some grid cell.
    	this.currentFrame = frame;
    	this.updateCrop();
    }

    /**
     * Set whether the sprite is disposed when its animation is done.
     */
    public void setRemoveWhenDone(boolean removeWhenDone)
    {
    	// In WorldScene.update, false wraps frames to 0, and true disposes the sprite after the
    	// last frame or on reaching targetFrame.
    	this.removeWhenDone = removeWhenDone;
    }
    
    /**
     * Set the layer determined by the appearance.
     */
    public void setLayer(int layer)
    {
        this.appearance.setLayer(layer);
    }

    /**
     * Set the blending state.
     */
    public void setBlend(boolean on, boolean additive)
    {
        if (this.compositing == null) {
            this.compositing = new CompositingMode();
        }
        // Blending on and additive gives ALPHA_ADD, on alone gives ALPHA, off gives REPLACE.
        this.compositing.setBlending(on ? (additive ? CompositingMode.ALPHA_ADD :
                                           CompositingMode.ALPHA) :
                                           CompositingMode.REPLACE);
        this.appearance.setCompositingMode(this.compositing);
        // A sprite must be loaded first, since it is dereferenced here; the same holds for
        // setAlphaTest.
        this.sprite.setAppearance(this.appearance);
    }

    /**
     * Set the alpha test state.
     */
    public void setAlphaTest(boolean on)
    {
        if (this.compositing == null) {
            this.compositing = new CompositingMode();
        }
        this.compositing.setAlphaThreshold(on ? 0.5f : 0.0f);
        this.appearance.setCompositingMode(this.compositing);
        this.sprite.setAppearance(this.appearance);
    }

    /**
     * Update the crop region describing the current frame.
     */
    public final void updateCrop()
    {
    	// No sprite is loaded before loadSprite or after releaseSprite; the crop is then left
    	// alone.
    	if (this.sprite == null) {
    		return;
    	}

        // Example: imageWidth 128 and frameWidth 32 give 4 columns. currentFrame 5 with
        // frameOffset 2 is cell 7, so px = 96 and py = frameHeight. A frameWidth of 0 throws here,
        // and one above imageWidth makes f zero so the modulo throws.
        final int f = this.imageWidth / this.frameWidth;
        final int px = ((this.currentFrame + this.entry.frameOffset) % f) * this.frameWidth;
        final int py = ((this.currentFrame + this.entry.frameOffset) / f) * this.frameHeight;
        
    	this.sprite.setCrop(px, py, this.frameWidth, this.frameHeight);
    }
}
