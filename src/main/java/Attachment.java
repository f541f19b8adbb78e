/**
 * Holds one shape at a time. kind selects which of matrix, offset or pose applyTo reads; the other
 * fields may be null.
 */
public final class Attachment
{
  static final byte KIND_BOUNDING_BOX = 0;
  static final byte KIND_POSE = 1;
  static final byte KIND_SPAN = 2;

  public BoundingBox matrix;
  public Pose offset;
  public Span pose;
  public byte kind;
  public HopEntity owner;

  public Attachment()
  {
    this.matrix = new BoundingBox();
    this.kind = KIND_BOUNDING_BOX;
  }

  public Attachment(BoundingBox matrix)
  {
    this.matrix = new BoundingBox(matrix);
    this.kind = KIND_BOUNDING_BOX;
  }

  public Attachment(Pose pose)
  {
    this.offset = new Pose(pose);
    this.kind = KIND_POSE;
  }

  public Attachment(Span pose)
  {
    this.pose = new Span(pose);
    this.kind = KIND_SPAN;
  }

  /**
   * Switches to the span kind and drops the other shapes. An existing Span is reused. The owner's
   * merged bounds are then rebuilt.
   */
  public final void setPose(Span pose)
  {
    this.matrix = null;
    this.offset = null;
    if(this.pose == null)
      this.pose = new Span(pose);
    else
      this.pose.copyFrom(pose);
    this.kind = KIND_SPAN;
    if(this.owner != null)
      this.owner.rebuildBounds();
  }

  public final Span getPose()
  {
    return this.pose;
  }

  public final void applyTo(BoundingBox bbox)
  {
    switch(this.kind) {
      case KIND_BOUNDING_BOX:
        bbox.copyFrom(this.matrix);
        return;
      case KIND_SPAN: {
        int r = this.pose.depth;
        Vec3 off = this.pose.max;
        // Each axis spans min(0, off) - r to max(0, off) + r before pose.min is applied. Example:
        // off.x = -3, r = 2 gives -5..2.
        bbox.min.x = (off.x < 0)?off.x - r:-r;
        bbox.max.x = (off.x < 0)?r:off.x + r;
        bbox.min.y = (off.y < 0)?off.y - r:-r;
        bbox.max.y = (off.y < 0)?r:off.y + r;
        bbox.min.z = (off.z < 0)?off.z - r:-r;
        bbox.max.z = (off.z < 0)?r:off.z + r;
        Fixed.expandBox(bbox, this.pose.min);
        return;
      }
      case KIND_POSE: {
        int r = this.offset.angle;
        // Cube with half-size angle, then combined with position.
        bbox.min.x = bbox.min.y = bbox.min.z = -r;
        bbox.max.x = bbox.max.y = bbox.max.z = r;
        Fixed.expandBox(bbox, this.offset.position);
        return;
      }
    }
  }
}
