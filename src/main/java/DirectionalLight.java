import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

/**
 * Simplified wrapper around an M3G directional Light.
 */
public class DirectionalLight extends SceneNode
{
	public Vec3      direction = new Vec3();
	public Light     light = new Light();
	public Vec3      right = new Vec3();
	public Vec3      up = new Vec3();
	
	/**
	 * Constructor.
	 */
	public DirectionalLight(Engine owner)
    {
		super(owner);
		
		this.flags |= 0x40;
		
		this.light = new Light();
		
	    this.node = this.light;
	    this.light.setMode(Light.DIRECTIONAL);
    }
	
	/**
	 * Set direction of the light.
	 */
	public void setDirection(Vec3 direction)
	{
		FixedMath.setNormalized(this.direction, direction, 0);

		// Directions parallel to the up vector need no basis; the matrix of an earlier direction
		// is cleared.
		if (this.direction.isEqual(FixedMath.DOWN)) {
			((Transformable)this.node).setOrientation(0, 0, 0, 0);
			((Transformable)this.node).setTransform(null);
		    return;
	    }

		// Opposite of the DOWN case: a 180 degree turn about X reverses the light.
		if (this.direction.isEqual(FixedMath.UP)) {
			((Transformable)this.node).setOrientation(180, 1, 0, 0);
			((Transformable)this.node).setTransform(null);
		    return;
	    }
	    
	    FixedMath.setNormalized(up, FixedMath.UP, 0);
	    
	    // Orthonormal basis: right = direction x up, then up is recomputed from right and
	    // direction so all three are perpendicular.
	    FixedMath.cross(this.right, this.direction, this.up);
	    FixedMath.normalize(this.right, 0);
	    FixedMath.cross(this.up, this.right, this.direction);
	    
	    // Allocated once; element 15 is set to 1 here and the bottom row is never written again.
	    if (this.transform == null) {
        	this.transform = new Transform();
        	this.matrixElements = new float[16];
        	this.matrixElements[15] = 1.0f;
        }

	    // The matrix is row-major, so right, up and -direction fill the first three columns. Local
	    // -Z, the axis an M3G directional light shines along, then maps onto the direction.
	    this.matrixElements[0+4*0] = FixedMath.toFloat(this.right.x);
        this.matrixElements[0+4*1] = FixedMath.toFloat(this.right.y);
        this.matrixElements[0+4*2] = FixedMath.toFloat(this.right.z);

        this.matrixElements[1+4*0] = FixedMath.toFloat(this.up.x);
        this.matrixElements[1+4*1] = FixedMath.toFloat(this.up.y);
        this.matrixElements[1+4*2] = FixedMath.toFloat(this.up.z);

        this.matrixElements[2+4*0] = -FixedMath.toFloat(this.direction.x);
        this.matrixElements[2+4*1] = -FixedMath.toFloat(this.direction.y);
        this.matrixElements[2+4*2] = -FixedMath.toFloat(this.direction.z);

        // Zero translation; only orientation affects a directional light.
        this.matrixElements[3+4*0] = 0;
        this.matrixElements[3+4*1] = 0;
        this.matrixElements[3+4*2] = 0;

        this.transform.set(this.matrixElements);
        // The matrix alone turns the light, so an orientation left by UP is cleared.
        ((Transformable)this.node).setOrientation(0, 0, 0, 0);
        ((Transformable)this.node).setTransform(this.transform);
	}
	
	/**
	 * Set the color of the light.
	 */
	public void setColor(int color)
	{
	    this.light.setColor(color);	
	}
}
