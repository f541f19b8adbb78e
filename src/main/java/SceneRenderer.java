/*
 * Draws the scene graph rooted at this group through MascotCapsule Graphics3D, and advances
 * sprite-frame and figure animations. Each frame, renderView turns the camera into perspective
 * settings and then walks the tree with collectNode, which culls nodes, works out world transforms
 * and sorts drawable sprites into four layer queues. flushRenderQueues then draws those queues.
 * The renderer also keeps registries of renderables, sprites and animated figures; advanceTime
 * ticks the last two, and projection and light changes are pushed to every registered renderable.
 * camera and graphics3D are set only for the length of a renderView call.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

public class SceneRenderer extends SpriteGroup
{
    public int elapsedTime = 0;
    /**
     * Four layer queues indexed by Sprite3D.layer, filled by collectNode and emptied by
     * flushRenderQueues; queueCounts holds the number of live entries in each.
     */
    public Sprite3D[][] renderQueues;
    public int[] queueCounts;
    public Graphics3D graphics3D;
    public int centerX;
    public int centerY;
    public Camera camera;
    /**
     * Right shift taken from world units to renderer units; SceneNode setters and updateProjection
     * both apply it.
     */
    public int shift;
    public int cullMask;
    public SpriteGroup viewAlignedGroup;
    public Sprite3D[] renderables = new Sprite3D[0];
    public int renderableCount;
    public SpriteNode[] sprites = new SpriteNode[0];
    public int spriteCount;
    public FigureNode[] animations = new FigureNode[0];
    public int animationCount;
    public byte projectionMode;
    public int viewAngle;
    public int viewAspect;
    public int viewNear;
    public int viewFar;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int screenWidth;
    public int screenHeight;
    public int perspectiveNear;
    public int perspectiveFar;
    public int perspectiveWidth;
    public int perspectiveHeight;
    public LightNode light;
    public int ambientIntensity;
    public Vec3 distanceVector = new Vec3();

    public SceneRenderer(World world)
    {
        // The perspective defaults below stay in use until the first renderView computes real ones
        // from a camera.
        super(world);
        this.viewAlignedGroup = new SpriteGroup(world);
        this.renderQueues = new Sprite3D[4][];
        this.queueCounts = new int[4];

        for (int i = 0; i < 4; ++i)
        {
            this.renderQueues[i] = new Sprite3D[32];
        }

        this.perspectiveNear = 256;
        this.perspectiveFar = 4096;
        this.perspectiveWidth = world.screenWidth << 12;
        this.perspectiveHeight = world.screenHeight << 12;
    }

    public void addRenderable(Sprite3D renderable)
    {
        int i;

        // Linear search; finding the renderable already listed makes the call a no-op, so no
        // renderable is listed twice.
        for (i = 0; i < this.renderableCount && this.renderables[i] != renderable; ++i)
        {
            ;
        }

        if (i == this.renderableCount)
        {
            if (this.renderables.length < this.renderableCount + 1)
            {
                // Grows by exactly one slot, so each new entry after the first copies the whole
                // array.
                Sprite3D[] newItems = new Sprite3D[this.renderableCount + 1];
                System.arraycopy(this.renderables, 0, newItems, 0, this.renderables.length);
                this.renderables = newItems;
            }

            this.renderables[this.renderableCount] = renderable;
            ++this.renderableCount;
            // A newly added renderable gets the current perspective at once, because
            // updateProjection only reaches renderables already listed.
            renderable.layout.setPerspective(this.perspectiveNear, this.perspectiveFar, this.perspectiveWidth, this.perspectiveHeight);
        }
    }

    public void removeRenderable(Sprite3D renderable)
    {
        int i;

        for (i = 0; i < this.renderableCount && this.renderables[i] != renderable; ++i)
        {
            ;
        }

        if (i != this.renderableCount)
        {
            this.renderables[i] = null;
            // Shifts later entries down to keep their order, then clears the freed last slot;
            // removing an object that is not listed does nothing.
            System.arraycopy(this.renderables, i + 1, this.renderables, i, this.renderableCount - (i + 1));
            --this.renderableCount;
            this.renderables[this.renderableCount] = null;
        }
    }

    public final void updateProjection()
    {
        int horizontalScale;
        int verticalSize;
        int verticalExtent;

        // In corner mode viewWidth and viewHeight act as right and bottom edges, so the extent is
        // the edge minus the origin; with viewX 10 and viewWidth 130 the horizontal scale is
        // 130/120.
        if (this.world.clipByCorners)
        {
            horizontalScale = Fixed.div(Fixed.fromInt(this.viewWidth), Fixed.fromInt(this.viewWidth - this.viewX));
            verticalSize = Fixed.fromInt(this.viewHeight);
            verticalExtent = this.viewHeight - this.viewY;
        }
        else
        {
            horizontalScale = Fixed.div(Fixed.fromInt(this.screenWidth), Fixed.fromInt(this.viewWidth));
            verticalSize = Fixed.fromInt(this.screenHeight);
            verticalExtent = this.viewHeight;
        }

        int verticalScale = Fixed.div(verticalSize, Fixed.fromInt(verticalExtent));
        // Half the visible extent at the near plane, near times tan(angle/2).
        int halfExtent = Fixed.mul(this.viewNear, Fixed.tanPoly(this.viewAngle >> 1));
        int width;
        int height;

        // Mode 0 applies the aspect to the height and mode 1 to the width; any other mode throws.
        if (this.projectionMode == 0)
        {
            width = Fixed.mul(horizontalScale, halfExtent) << 1;
            height = Fixed.mul(Fixed.mul(verticalScale, halfExtent) << 1, this.viewAspect);
        }
        else
        {
            if (this.projectionMode != 1)
            {
                throw new RuntimeException("Unknown projection type");
            }

            width = Fixed.mul(Fixed.mul(horizontalScale, halfExtent) << 1, this.viewAspect);
            height = Fixed.mul(verticalScale, halfExtent) << 1;
        }

        this.perspectiveNear = this.viewNear >> this.shift;
        this.perspectiveFar = this.viewFar >> this.shift;
        // Width and height are shifted into renderer units and then moved left by 12 before they
        // go to setPerspective.
        this.perspectiveWidth = width >> this.shift << 12;
        this.perspectiveHeight = height >> this.shift << 12;

        for (int i = 0; i < this.renderableCount; ++i)
        {
            this.renderables[i].layout.setPerspective(this.perspectiveNear, this.perspectiveFar, this.perspectiveWidth, this.perspectiveHeight);
        }
    }

    public int getElapsedTime()
    {
        return this.elapsedTime;
    }

    public final void setShift(int shift)
    {
        this.shift = shift;
    }

    public final void setAmbientColor(int color)
    {
        // Averages the three colour channels and rescales 0..255 to 0..65536; white 0xFFFFFF gives
        // 765/3 = 255, then 65536, which the shift by 4 turns into 4096 for the light.
        this.ambientIntensity = ((color & 0xFF0000) >> 16) + ((color & 0xFF00) >> 8) + (color & 0xFF);
        this.ambientIntensity = this.ambientIntensity / 3;
        this.ambientIntensity = this.ambientIntensity * 65536 / 255;

        if (this.light != null)
        {
            this.light.light.setAmbientIntensity(this.ambientIntensity >> 4);
        }
    }

    public void advanceTime(int delta)
    {
        this.elapsedTime += delta;

        for (int i = 0; i < this.spriteCount; ++i)
        {
            SpriteNode sprite = this.sprites[i];

            // A frame interval of zero leaves the sprite on its current frame.
            if (sprite.frameInterval != 0)
            {
                sprite.frameTimer += delta;

                // Needs strictly more than one interval, and keeps the remainder; even when delta
                // spans several intervals, at most one frame step is made per call.
                if (sprite.frameTimer > sprite.frameInterval)
                {
                    sprite.frameTimer -= sprite.frameInterval;

                    // A target of -1 loops forward through all frames; any other target is stepped
                    // toward one frame per tick from either side.
                    if (sprite.targetFrame == -1)
                    {
                        ++sprite.frame;

                        if (sprite.frame >= sprite.spriteData.frameCount)
                        {
                            if (sprite.removeWhenDone)
                            {
                                // SpriteNode.remove takes the sprite out of its scene's list,
                                // which shifts later entries down; decrementing i makes the loop
                                // revisit this slot.
                                sprite.remove();
                                --i;
                                continue;
                            }

                            sprite.frame = 0;
                        }
                    }
                    else if (sprite.targetFrame < sprite.frame)
                    {
                        --sprite.frame;
                    }
                    else if (sprite.targetFrame > sprite.frame)
                    {
                        ++sprite.frame;
                    }
                    else if (sprite.removeWhenDone)
                    {
                        sprite.remove();
                        --i;
                        continue;
                    }

                    // Also runs when the target has been reached and the sprite is kept, which
                    // just rewrites the same region.
                    sprite.updateFrameRegion();
                }
            }
        }

        int fixedDelta = Fixed.fromInt(delta);

        for (int i = 0; i < this.animationCount; ++i)
        {
            FigureNode animation;

            if (!(animation = this.animations[i]).posed)
            {
                // currentFrame counts frames in units of 1/65536 at 30 frames per second; a
                // product of 100 from delta and speed gives 100*30*65536/1000 = 196608, three
                // frames.
                animation.currentFrame += Fixed.toInt(Fixed.mul(fixedDelta, animation.speed)) * 30 * 65536 / 1000;

                if (animation.currentFrame >= animation.frameCount)
                {
                    if (animation.loop)
                    {
                        // Looping restarts at frame zero and drops any overshoot past the end.
                        animation.currentFrame = 0;
                    }
                    else if (animation.holdLastFrame)
                    {
                        animation.currentFrame = animation.frameCount - 1;
                        // posed makes later ticks skip this figure, so it stays on its last frame.
                        animation.posed = true;
                    }
                    else
                    {
                        animation.clearPosture();
                    }
                }

                if (animation.actionTable != null)
                {
                    animation.figure.setPosture(animation.actionTable, animation.actionId, animation.currentFrame);
                }
            }
        }
    }

    public final void render(Graphics g, Camera camera)
    {
        this.renderView(g, this.world.screenWidth, this.world.screenHeight, camera);
    }

    public final void renderView(Graphics g, int width, int height, Camera camera)
    {
        this.graphics3D = this.world.getGraphics3D();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int x = clipX;
        int y = clipY;
        int w = clipWidth;
        int h = clipHeight;
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();

        // A ready camera supplies its own viewport; otherwise the current clip rectangle is used.
        if (camera.ready)
        {
            x = camera.getViewX();
            y = camera.getViewY();
            w = camera.getViewW();
            h = camera.getViewH();
        }

        this.camera = camera;

        // The projection is rebuilt only when one of these eleven inputs differs from the values
        // cached on the last rebuild.
        if (this.projectionMode != this.camera.mode || this.viewAngle != this.camera.angle || this.viewAspect != this.camera.aspect || this.viewNear != this.camera.near || this.viewFar != this.camera.far || this.viewX != x || this.viewY != y || this.viewWidth != w || this.viewHeight != h || this.screenWidth != width || this.screenHeight != height)
        {
            this.projectionMode = this.camera.mode;
            this.viewAngle = this.camera.angle;
            this.viewAspect = this.camera.aspect;
            this.viewNear = this.camera.near;
            this.viewFar = this.camera.far;
            this.viewX = x;
            this.viewY = y;
            this.viewWidth = w;
            this.viewHeight = h;
            this.screenWidth = width;
            this.screenHeight = height;
            this.updateProjection();
        }

        if (this.world.clipByCorners)
        {
            // In corner mode the clip is narrowed only when this test on the current clip passes;
            // otherwise the caller's clip is kept.
            if (clipHeight - y >= y + h && clipWidth - x >= x + w)
            {
                g.setClip(x, y, x + w + 1, y + h + 1);
            }
        }
        else
        {
            g.setClip(x, y, w, h);
        }

        // Resets the origin so the viewport and center are absolute coordinates; the saved
        // translation and clip are restored after drawing.
        g.translate(-translateX, -translateY);
        this.centerX = x + w / 2;
        this.centerY = y + h / 2;
        this.cullMask = this.camera.getCullMask();

        if (this.light != null)
        {
            AffineTrans view = camera.viewTransform;
            // Transforming the light direction by the view matrix and then subtracting its
            // translation leaves only the rotated direction.
            Vector3D direction = view.transform(this.light.lightDir);
            direction.x -= view.m03;
            direction.y -= view.m13;
            direction.z -= view.m23;
            this.light.light.setParallelLightDirection(direction);
        }

        if (this.viewAlignedGroup.childCount > 0)
        {
            // Children of this group follow the camera rotation only
            AffineTrans groupTransform = this.viewAlignedGroup.worldTransform;
            // Copying the view transform and zeroing its translation makes these children turn
            // with the camera but never move with it.
            groupTransform.set(this.camera.viewTransform);
            groupTransform.m03 = 0;
            groupTransform.m13 = 0;
            groupTransform.m23 = 0;

            for (int i = 0; i < this.viewAlignedGroup.childCount; ++i)
            {
                this.collectNode(this.viewAlignedGroup.children[i]);
            }
        }

        // The renderer itself is the root group; it has no parent, so collectNode bases its
        // transform on the camera view.
        this.collectNode(this);

        try
        {
            this.graphics3D.bind(g);
            this.flushRenderQueues();
        }
        catch (Exception e)
        {
            // If binding or drawing throws, the counts are zeroed so the next frame does not draw
            // stale queue entries.
            for (int i = 0; i < 4; ++i)
            {
                this.queueCounts[i] = 0;
            }
        }
        finally
        {
            // Releases the graphics on every path, including after an exception.
            this.graphics3D.release(g);
        }

        this.camera = null;
        g.translate(translateX, translateY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        this.graphics3D = null;
    }

    public final void collectNode(SceneNode node)
    {
        if ((node.layerMask & this.cullMask) == 0)
        {
            return;
        }

        // The distance cull applies only to direct children of the renderer whose radius is
        // nonzero.
        if (node.parent == this && node.radius != 0)
        {
            this.distanceVector.x = this.camera.offset.x - node.position.x;
            this.distanceVector.y = this.camera.offset.y - node.position.y;
            this.distanceVector.z = this.camera.offset.z - node.position.z;
            int reach = this.camera.distance + node.radius;

            // Compares squared distance from camera.offset with (camera.distance + radius)
            // squared; the products are taken in long and shifted right by 16 so each square fits
            // back in an int.
            if ((int)((long)this.distanceVector.x * (long)this.distanceVector.x >> 16) + (int)((long)this.distanceVector.y * (long)this.distanceVector.y >> 16) + (int)((long)this.distanceVector.z * (long)this.distanceVector.z >> 16) > (int)((long)reach * (long)reach >> 16))
            {
                return;
            }
        }

        Sprite3D sprite;

        if ((node.typeFlags & 1) > 0)
        {
            SpriteGroup group;
            AffineTrans target;
            AffineTrans base;

            // Only a parentless group, in practice this renderer, builds on the camera view; every
            // other group builds on its parent's world transform.
            if ((group = (SpriteGroup)node).parent == null)
            {
                target = node.worldTransform;
                base = this.camera.viewTransform;
            }
            else
            {
                target = node.worldTransform;
                base = node.parent.worldTransform;
            }

            target.mul(base, node.localTransform);

            // Children are visited from last to first.
            for (int i = group.childCount - 1; i >= 0; --i)
            {
                this.collectNode(group.children[i]);
            }
        }
        else if ((node.typeFlags & 2) > 0 && (sprite = (Sprite3D)node).visible)
        {
            if (sprite.cameraRelative)
            {
                // A camera-relative sprite takes the view transform as it is and ignores its own
                // and its parent's transforms.
                sprite.layout.setAffineTrans(this.camera.viewTransform);
            }
            else
            {
                AffineTrans transform;

                if (sprite.untransformed)
                {
                    // An untransformed sprite borrows the parent's world transform, which saves a
                    // matrix multiply.
                    transform = node.parent.worldTransform;
                }
                else
                {
                    node.worldTransform.mul(node.parent.worldTransform, node.localTransform);
                    transform = node.worldTransform;
                }

                sprite.layout.setAffineTrans(transform);
            }

            // A full queue grows by one slot, copying only the live entries.
            if (this.renderQueues[sprite.layer].length < this.queueCounts[sprite.layer] + 1)
            {
                Sprite3D[] newQueue = new Sprite3D[this.queueCounts[sprite.layer] + 1];
                System.arraycopy(this.renderQueues[sprite.layer], 0, newQueue, 0, this.queueCounts[sprite.layer]);
                this.renderQueues[sprite.layer] = newQueue;
            }

            this.renderQueues[sprite.layer][this.queueCounts[sprite.layer]++] = sprite;
        }
    }

    public final void flushRenderQueues()
    {
        for (int layer = 0; layer < 4; ++layer)
        {
            // Each layer is drawn from its last collected sprite to its first, and each slot is
            // cleared so no sprite outlives the frame in the queue.
            for (int i = this.queueCounts[layer] - 1; i >= 0; --i)
            {
                Sprite3D sprite = this.renderQueues[layer][i];
                this.renderQueues[layer][i] = null;
                sprite.render(this.graphics3D, this.centerX, this.centerY);
            }

            if (this.queueCounts[layer] > 0)
            {
                // Flushing after each non-empty layer draws layer 0 first, before higher layers.
                this.graphics3D.flush();
            }

            this.queueCounts[layer] = 0;
        }
    }

    public final void addSprite(SpriteNode spriteNode)
    {
        // addSprite, removeSprite, addAnimation and removeAnimation use the same search,
        // grow-by-one and shift-down steps as the renderable registry.
        int i;

        for (i = 0; i < this.spriteCount && this.sprites[i] != spriteNode; ++i)
        {
            ;
        }

        if (i == this.spriteCount)
        {
            if (this.sprites.length < this.spriteCount + 1)
            {
                SpriteNode[] spriteNodes = new SpriteNode[this.spriteCount + 1];
                System.arraycopy(this.sprites, 0, spriteNodes, 0, this.sprites.length);
                this.sprites = spriteNodes;
            }

            this.sprites[this.spriteCount] = spriteNode;
            ++this.spriteCount;
        }
    }

    public final void removeSprite(SpriteNode spriteNode)
    {
        int i;

        for (i = 0; i < this.spriteCount && this.sprites[i] != spriteNode; ++i)
        {
            ;
        }

        if (i != this.spriteCount)
        {
            this.sprites[i] = null;
            System.arraycopy(this.sprites, i + 1, this.sprites, i, this.spriteCount - (i + 1));
            --this.spriteCount;
            this.sprites[this.spriteCount] = null;
        }
    }

    public final void addAnimation(FigureNode figureNode)
    {
        int i;

        for (i = 0; i < this.animationCount && this.animations[i] != figureNode; ++i)
        {
            ;
        }

        if (i == this.animationCount)
        {
            if (this.animations.length < this.animationCount + 1)
            {
                FigureNode[] figureNodes = new FigureNode[this.animationCount + 1];
                System.arraycopy(this.animations, 0, figureNodes, 0, this.animations.length);
                this.animations = figureNodes;
            }

            this.animations[this.animationCount] = figureNode;
            ++this.animationCount;
        }
    }

    public final void removeAnimation(FigureNode figureNode)
    {
        int i;

        for (i = 0; i < this.animationCount && this.animations[i] != figureNode; ++i)
        {
            ;
        }

        if (i != this.animationCount)
        {
            this.animations[i] = null;
            System.arraycopy(this.animations, i + 1, this.animations, i, this.animationCount - (i + 1));
            --this.animationCount;
            this.animations[this.animationCount] = null;
        }
    }

    public final void setLight(LightNode lightNode)
    {
        if (this.light != null)
        {
            // Only one light is kept; setting a second without removing the first throws.
            throw new RuntimeException("Currently limited to one light!");
        }
        else
        {
            this.light = lightNode;
            this.light.light.setAmbientIntensity(this.ambientIntensity >> 4);

            for (int i = 0; i < this.renderableCount; ++i)
            {
                Sprite3D renderable;

                // Only entries with type bit 2 that are marked lit get the light attached.
                if (((renderable = this.renderables[i]).getTypeFlags() & 2) > 0)
                {
                    if (renderable.lit)
                    {
                        renderable.effect.setLight(this.light.light);
                    }
                }
            }
        }
    }

    public final void removeLight(LightNode lightNode)
    {
        int i;
        Sprite3D renderable;

        // Ignored unless the given node is the current light; lit renderables then have their
        // light detached.
        if (this.light == lightNode)
        {
            this.light = null;

            for (i = 0; i < this.renderableCount; ++i)
            {
                if (((renderable = this.renderables[i]).getTypeFlags() & 2) > 0)
                {
                    if (renderable.lit)
                    {
                        renderable.effect.setLight(null);
                    }
                }
            }
        }
    }
}
