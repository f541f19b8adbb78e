/**
 * Holds one shape at a time. kind selects which of box, pose or span applyTo reads; the other
 * fields may be null.
 */
public final class Attachment
{
  static final byte KIND_BOUNDING_BOX = 0;
  static final byte KIND_POSE = 1;
  static final byte KIND_SPAN = 2;

  public BoundingBox box;
  public Pose pose;
  public Span span;
  public byte kind;
  public HopEntity owner;

  public Attachment()
  {
    this.box = new BoundingBox();
    this.kind = KIND_BOUNDING_BOX;
  }

  public Attachment(BoundingBox box)
  {
    this.box = new BoundingBox(box);
    this.kind = KIND_BOUNDING_BOX;
  }

  public Attachment(Pose pose)
  {
    this.pose = new Pose(pose);
    this.kind = KIND_POSE;
  }

  public Attachment(Span span)
  {
    this.span = new Span(span);
    this.kind = KIND_SPAN;
  }

  /**
   * Switches to the span kind and drops the other shapes. An existing Span is reused. The owner's
   * merged bounds are then rebuilt.
   */
  public final void setSpan(Span span)
  {
    this.box = null;
    this.pose = null;
    if(this.span == null)
      this.span = new Span(span);
    else
      this.span.copyFrom(span);
    this.kind = KIND_SPAN;
    if(this.owner != null)
      this.owner.rebuildBounds();
  }

  public final Span getSpan()
  {
    return this.span;
  }

  public final void applyTo(BoundingBox bbox)
  {
    switch(this.kind) {
      case KIND_BOUNDING_BOX:
        bbox.copyFrom(this.box);
        return;
      case KIND_SPAN: {
        int r = this.span.radius;
        Vec3 off = this.span.delta;
        // Each axis spans min(0, off) - r to max(0, off) + r before span.origin is applied.
        // Example: off.x = -3, r = 2 gives -5..2.
        bbox.min.x = (off.x < 0)?off.x - r:-r;
        bbox.max.x = (off.x < 0)?r:off.x + r;
        bbox.min.y = (off.y < 0)?off.y - r:-r;
        bbox.max.y = (off.y < 0)?r:off.y + r;
        bbox.min.z = (off.z < 0)?off.z - r:-r;
        bbox.max.z = (off.z < 0)?r:off.z + r;
        Fixed.expandBox(bbox, this.span.origin);
        return;
      }
      case KIND_POSE: {
        int r = this.pose.radius;
        // Cube with half-size radius, then combined with position.
        bbox.min.x = bbox.min.y = bbox.min.z = -r;
        bbox.max.x = bbox.max.y = bbox.max.z = r;
        Fixed.expandBox(bbox, this.pose.position);
        return;
      }
    }
  }
}
