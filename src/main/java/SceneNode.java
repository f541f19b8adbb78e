/*
 * Holds one scene-graph node's position, rotation and per-axis scale, both as plain values and
 * baked into localTransform, which SceneRenderer composes with the parent's worldTransform when
 * drawing. Each setter rewrites its part of the matrix at once and clears untransformed. Positions
 * are shifted right by the scene's shift when they are set, so that shift must be in place first.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;

public class SceneNode
{
    public World world;
    /**
     * Bit flags tested by SceneRenderer.collectNode: bit 1 marks a group whose children are
     * walked, bit 2 a drawable Sprite3D.
     */
    public int typeFlags;
    /**
     * Zero turns off the distance cull in SceneRenderer.collectNode.
     */
    public int radius = 0;
    /**
     * Stays true until a position, rotation or scale is set; while true the renderer reuses the
     * parent's world transform and skips the multiply by localTransform.
     */
    public boolean untransformed = true;
    public AffineTrans localTransform = new AffineTrans();
    public SpriteGroup parent;
    public Vec3 position = new Vec3();
    public Matrix3 rotation = new Matrix3();
    public Vec3 scale = new Vec3(65536, 65536, 65536);
    /**
     * All bits are set, so by default the node passes any camera cull mask.
     */
    public int layerMask = -1;
    public boolean cameraRelative;
    public AffineTrans worldTransform = new AffineTrans();
    public boolean removed;

    public SceneNode(World world)
    {
        if (this.world == null)
        {
            this.world = world;
        }

        this.localTransform.setIdentity();
    }

    public final int getTypeFlags()
    {
        return this.typeFlags;
    }

    public void remove()
    {
        if (this.parent != null)
        {
            this.parent.removeChild(this);
        }

        this.removed = true;
    }

    public void setParent(SpriteGroup parent)
    {
        this.parent = parent;
    }

    public void setPosition(Vec3 newPosition)
    {
        this.position.copyFrom(newPosition);
        // The shift lowers world coordinates to the renderer's smaller unit before they enter the
        // matrix; with shift 4, for example, an x of 1600 becomes 100.
        int shift = this.world.getScene().shift;
        this.localTransform.m03 = this.position.x >> shift;
        this.localTransform.m13 = this.position.y >> shift;
        this.localTransform.m23 = this.position.z >> shift;
        this.untransformed = false;
    }

    public void setPositionXyz(int x, int y, int z)
    {
        this.position.set(x, y, z);
        int shift = this.world.getScene().shift;
        this.localTransform.m03 = this.position.x >> shift;
        this.localTransform.m13 = this.position.y >> shift;
        this.localTransform.m23 = this.position.z >> shift;
        this.untransformed = false;
    }

    public final Vec3 getPosition()
    {
        return this.position;
    }

    public void setRotation(Matrix3 newRotation)
    {
        this.rotation.copyFrom(newRotation);
        // Each rotation column is multiplied by the matching scale component, and the shift right
        // by 4 goes from 16 fractional bits (scale uses 65536 for one) to the 12 that AffineTrans
        // uses for one (4096).
        this.localTransform.m00 = Fixed.mul(this.rotation.get(0, 0), this.scale.x) >> 4;
        this.localTransform.m10 = Fixed.mul(this.rotation.get(1, 0), this.scale.x) >> 4;
        this.localTransform.m20 = Fixed.mul(this.rotation.get(2, 0), this.scale.x) >> 4;
        this.localTransform.m01 = Fixed.mul(this.rotation.get(0, 1), this.scale.y) >> 4;
        this.localTransform.m11 = Fixed.mul(this.rotation.get(1, 1), this.scale.y) >> 4;
        this.localTransform.m21 = Fixed.mul(this.rotation.get(2, 1), this.scale.y) >> 4;
        this.localTransform.m02 = Fixed.mul(this.rotation.get(0, 2), this.scale.z) >> 4;
        this.localTransform.m12 = Fixed.mul(this.rotation.get(1, 2), this.scale.z) >> 4;
        this.localTransform.m22 = Fixed.mul(this.rotation.get(2, 2), this.scale.z) >> 4;
        this.untransformed = false;
    }

    public final Matrix3 getRotation()
    {
        return this.rotation;
    }

    public void setScale(int scaleX, int scaleY, int scaleZ)
    {
        this.scale.set(scaleX, scaleY, scaleZ);
        // Rebuilds the same nine entries as setRotation, so scale and rotation stay combined in
        // one matrix whichever is set last.
        this.localTransform.m00 = Fixed.mul(this.rotation.get(0, 0), this.scale.x) >> 4;
        this.localTransform.m10 = Fixed.mul(this.rotation.get(1, 0), this.scale.x) >> 4;
        this.localTransform.m20 = Fixed.mul(this.rotation.get(2, 0), this.scale.x) >> 4;
        this.localTransform.m01 = Fixed.mul(this.rotation.get(0, 1), this.scale.y) >> 4;
        this.localTransform.m11 = Fixed.mul(this.rotation.get(1, 1), this.scale.y) >> 4;
        this.localTransform.m21 = Fixed.mul(this.rotation.get(2, 1), this.scale.y) >> 4;
        this.localTransform.m02 = Fixed.mul(this.rotation.get(0, 2), this.scale.z) >> 4;
        this.localTransform.m12 = Fixed.mul(this.rotation.get(1, 2), this.scale.z) >> 4;
        this.localTransform.m22 = Fixed.mul(this.rotation.get(2, 2), this.scale.z) >> 4;
        this.untransformed = false;
    }

    public final void setLayerMask(int layerMask)
    {
        this.layerMask = layerMask;
    }

    public final int getLayerMask()
    {
        return this.layerMask;
    }
}
