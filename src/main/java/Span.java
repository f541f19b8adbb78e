/**
 * Two corners plus a depth. transform() rotates only max.
 */
public final class Span {

	public Vec3 min;
	public Vec3 max;
	public int depth;

	public Span() {
		min = new Vec3();
		max = new Vec3();
	}

	public Span(Span span) {
		min = new Vec3(span.min);
		max = new Vec3(span.max);
		depth = span.depth;
	}

	/**
	 * origin goes into min and velocity into max, each in a newly allocated Vec3.
	 */
	public Span(Vec3 origin, Vec3 velocity, int span) {
		min = new Vec3(origin);
		max = new Vec3(velocity);
		depth = span;
	}

	public final void copyFrom(Span span) {
		min.x = span.min.x;
		min.y = span.min.y;
		min.z = span.min.z;
		max.x = span.max.x;
		max.y = span.max.y;
		max.z = span.max.z;
		depth = span.depth;
	}

	public final void setAll(Vec3 origin, Vec3 velocity, int span) {
		min.x = origin.x;
		min.y = origin.y;
		min.z = origin.z;
		max.x = velocity.x;
		max.y = velocity.y;
		max.z = velocity.z;
		depth = span;
	}

	/**
	 * max is rotated in place. min is left unchanged.
	 */
	public final void transform(Matrix3 rot) {
		Fixed.transformInPlace(max, rot);
	}
}
