/**
 * A start point and a vector, plus a radius. transform() rotates only delta.
 */
public final class Span {

	public Vec3 origin;
	public Vec3 delta;
	public int radius;

	public Span() {
		origin = new Vec3();
		delta = new Vec3();
	}

	public Span(Span span) {
		origin = new Vec3(span.origin);
		delta = new Vec3(span.delta);
		radius = span.radius;
	}

	/**
	 * start goes into origin and vector into delta, each in a newly allocated Vec3.
	 */
	public Span(Vec3 start, Vec3 vector, int r) {
		origin = new Vec3(start);
		delta = new Vec3(vector);
		radius = r;
	}

	public final void copyFrom(Span span) {
		origin.x = span.origin.x;
		origin.y = span.origin.y;
		origin.z = span.origin.z;
		delta.x = span.delta.x;
		delta.y = span.delta.y;
		delta.z = span.delta.z;
		radius = span.radius;
	}

	public final void setAll(Vec3 start, Vec3 vector, int r) {
		origin.x = start.x;
		origin.y = start.y;
		origin.z = start.z;
		delta.x = vector.x;
		delta.y = vector.y;
		delta.z = vector.z;
		radius = r;
	}

	/**
	 * delta is rotated in place. origin is left unchanged.
	 */
	public final void transform(Matrix3 rot) {
		Fixed.transformInPlace(delta, rot);
	}
}
