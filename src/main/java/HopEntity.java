/**
 * A physics body that a PhysicsWorld manages. The constructor throws unless the world's current
 * scene is a PhysicsWorld. The body's shape is the union of its Attachment parts, kept as
 * localBounds and moved by basePos into the world box held in bounds. The body counts as ready
 * only while it is awake and parented to the manager. snapshot saves the position and velocity;
 * interpolate blends from that snapshot to the current state into the drawn position and output,
 * while applyMotion copies the current state directly. Most setters wake the body and reset
 * restCount.
 */
public class HopEntity extends SpriteGroup
{

  public boolean active = true;

  public HopEntity(World world)
  {
    super(world);
    this.reset();
    try
    {
      // A failed cast is turned into null, so the check below reports both a missing scene and a
      // wrong scene type.
      this.manager = (PhysicsWorld)this.world.getScene();
    }
    catch(ClassCastException ex)
    {
      this.manager = null;
    }
    if(this.manager == null)
      throw new RuntimeException("HopEntity: Invalid scene manager");
    this.manager.addBody(this);
  }

  @Override
  public void remove()
  {
    this.manager.removeBody(this);
    super.remove();
  }

  @Override
  public void setParent(SpriteGroup parent)
  {
    // Parenting to the manager puts the body on the manager's active list and passes both corners
    // of its local box to onVector. Any other parent, including null, takes the body off that
    // list.
    if(parent == this.manager)
    {
      this.manager.addActiveBody(this);
      this.manager.onVector(this.localBounds.min);
      this.manager.onVector(this.localBounds.max);
    }
    else
      this.manager.removeActiveBody(this);
    super.setParent(parent);
  }

  @Override
  public void setPosition(Vec3 pos)
  {
    super.setPosition(pos);
    // Explicit moves also reset the base state and the snapshot, so the next interpolate does not
    // blend from the old spot.
    this.resetBase(pos);
    this.prevPos.set(pos);
  }

  @Override
  public void setPositionXyz(int cx, int cy, int cz)
  {
    super.setPositionXyz(cx, cy, cz);
    this.resetBase(this.getPosition());
    this.prevPos.set(this.getPosition());
  }

  public void onDeath()
  {
  }

  public final void setLife(int ticks)
  {
    this.life = ticks;
  }

  public final int getLife()
  {
    return this.life;
  }

  public final void updateActive()
  {
    this.active = this.isReady();
  }

  public final void applyMotion()
  {
    // A body that stopped being ready but was still active at its last snapshot gets one more
    // update.
    if(!this.isReady() && !this.active)
      return;
    super.setPosition(this.getBasePos());
    this.output.set(this.getVelocity());
  }

  public final void snapshot()
  {
    this.prevPos.set(this.getBasePos());
    this.prevVelocity.set(this.getVelocity());
    this.active = this.isReady();
  }

  // Blends the previous and current state; alpha is 16.16 fixed point.
  public final void interpolate(int alpha)
  {
    if((!this.isReady() && !this.active) || this.manager == null)
      return;
    // When a body has just left simulation, it is drawn at its current state rather than blended.
    if(!this.isReady() && this.active)
      alpha = 0x10000;
    // 0x10000 is 1.0: alpha 0 gives the previous state, 0x10000 the current one, and 0x8000 the
    // midpoint. The manager's scratch vectors are shared, so position is applied before they are
    // reused for the velocity.
    Fixed.scale(this.manager.scratchVecA, this.prevPos, 0x10000 - alpha);
    Fixed.scale(this.manager.scratchVecB, this.getBasePos(), alpha);
    Fixed.addInPlace(this.manager.scratchVecA, this.manager.scratchVecB);
    super.setPosition(this.manager.scratchVecA);
    Fixed.scale(this.manager.scratchVecA, this.prevVelocity, 0x10000 - alpha);
    Fixed.scale(this.manager.scratchVecB, this.getVelocity(), alpha);
    Fixed.addInPlace(this.manager.scratchVecA, this.manager.scratchVecB);
    this.output.set(this.manager.scratchVecA);
  }

  public final void tick(int ticks)
  {
    // A life of 0 or less means no countdown. onDeath runs once, when the countdown reaches 0.
    // Example: life 5 with ticks 3 gives 2, and the next tick gives -1, which is clamped to 0
    // before onDeath runs.
    if(this.life <= 0)
      return;
    this.life -= ticks;
    if(this.life <= 0)
    {
      this.life = 0;
      this.onDeath();
    }
  }

  public void reset()
  {
    // mass and gravityScale start at 65536. restitution, damping and friction start at 32768.
    // life, position and parts keep their values.
    this.mass = 65536;
    this.mode = 0;
    this.restitution = 32768;
    this.frozen = false;
    this.damping = 32768;
    this.friction = 32768;
    this.gravityScale = 65536;
    this.drag = 0;
    this.pendingSupport = null;
    this.support = null;
    this.listener = null;
    this.awake = true;
    this.restCount = 0;
    this.locked = false;
  }

  public void setMass(int mass)
  {
    this.mass = mass;
  }

  public int getMass()
  {
    return this.mass;
  }

  public void makeStatic()
  {
    // Overwrites any custom mass. isStatic only matches exactly -65536.
    this.mass = -65536;
  }

  public boolean isStatic()
  {
    return this.mass == -65536;
  }

  public void setMode(byte mode)
  {
    this.mode = mode;
  }

  public byte getMode()
  {
    return this.mode;
  }

  /**
   * Moves the world box to pos, wakes the body and clears its links and support normal.
   */
  public void resetBase(Vec3 pos)
  {
    this.basePos.set(pos);
    Fixed.moveBox(this.bounds, this.localBounds, this.basePos);
    this.awake = true;
    this.restCount = 0;
    this.pendingSupport = null;
    this.support = null;
    this.supportNormal.clear();
    this.grounded = false;
  }

  public Vec3 getBasePos()
  {
    return this.basePos;
  }

  public void setVelocity(Vec3 velocity)
  {
    this.velocity.set(velocity);
    this.awake = true;
    this.restCount = 0;
    // prevVelocity and output are set as well, so no blend from the old velocity happens.
    this.prevVelocity.set(velocity);
    this.output.set(velocity);
  }

  public Vec3 getVelocity()
  {
    return this.velocity;
  }

  public void addForce(Vec3 force)
  {
    Fixed.add(this.force, this.force, force);
    this.awake = true;
    this.restCount = 0;
  }

  public Vec3 getForce()
  {
    return this.force;
  }

  public void clearForce()
  {
    this.force.set(Fixed.zero);
  }

  public void setRestitution(int restitution)
  {
    this.restitution = restitution;
  }

  public void setFrozen(boolean frozen)
  {
    this.frozen = frozen;
  }

  public void setDamping(int damping)
  {
    this.damping = damping;
  }

  public void setFriction(int friction)
  {
    this.friction = friction;
  }

  public void setGravityScale(int gravityScale)
  {
    this.gravityScale = gravityScale;
    this.awake = true;
    this.restCount = 0;
  }

  public void addPart(Attachment part)
  {
    this.awake = true;
    this.restCount = 0;
    // The array grows by exactly one slot each time it is full, so every addPart past its capacity
    // copies the whole array.
    if(this.parts.length < this.partCount + 1)
    {
      Attachment[] np = new Attachment[this.partCount + 1];
      System.arraycopy(this.parts, 0, np, 0, this.parts.length);
      this.parts = np;
    }
    this.parts[this.partCount] = part;
    ++this.partCount;
    part.owner = this;
    this.rebuildBounds();
  }

  public void removePart(Attachment part)
  {
    this.awake = true;
    this.restCount = 0;
    int i = 0;
    // Parts are matched by identity.
    for(i = 0; i < this.partCount && this.parts[i] != part; ++i)
    {
    }
    // When the part is absent, the array is left alone, but its owner is still cleared and the
    // bounds are still rebuilt.
    if(i != this.partCount)
    {
      this.parts[i] = null;
      // Later parts shift down one slot. Example: removing b from [a, b, c] copies c into index 1,
      // sets the count to 2 and clears slot 2.
      System.arraycopy(this.parts, i + 1, this.parts, i, this.partCount - (i + 1));
      --this.partCount;
      this.parts[this.partCount] = null;
    }
    part.owner = null;
    this.rebuildBounds();
  }

  public Attachment getPart(int index)
  {
    return this.parts[index];
  }

  public int getPartCount()
  {
    return this.partCount;
  }

  public void setListener(StateListener listener)
  {
    this.listener = listener;
  }

  public boolean isReady()
  {
    // True only while awake and parented to the manager. Nothing shown here clears awake.
    if(this.awake && this.parent == this.manager)
      return true;
    return false;
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  /**
   * Unlike resetBase, links and the awake flag are left untouched.
   */
  public void setBasePos(Vec3 pos)
  {
    this.basePos.set(pos);
    Fixed.moveBox(this.bounds, this.localBounds, this.basePos);
  }

  // Merges the bounds of all parts, then moves them to the base position.
  public void rebuildBounds()
  {
    // With no parts, the local box falls back to Fixed.box.
    if(this.partCount == 0)
      this.localBounds.copyFrom(Fixed.box);
    else
    {
      // The first part seeds the box, and each further part is written into partBounds and merged
      // in.
      this.parts[0].applyTo(this.localBounds);
      for(int i = 1; i < this.partCount; ++i)
      {
        this.parts[i].applyTo(this.partBounds);
        this.localBounds.expandTo(this.partBounds);
      }
    }
    Fixed.moveBox(this.bounds, this.localBounds, this.basePos);
  }
  public Vec3 force = new Vec3();
  public Vec3 velocity = new Vec3();
  public Vec3 basePos = new Vec3();
  public int mass;
  public byte mode;
  public BoundingBox localBounds = new BoundingBox();
  public BoundingBox bounds = new BoundingBox();
  public BoundingBox partBounds = new BoundingBox();
  public int restitution;
  public boolean frozen;
  public int damping;
  public int friction;
  public int gravityScale;
  public int drag;
  public Attachment[] parts = new Attachment[0];
  public int partCount;
  public Vec3 output = new Vec3();
  public boolean awake;
  public int restCount;
  public StateListener listener;
  public HopEntity pendingSupport;
  public HopEntity support;
  public boolean grounded;
  public Vec3 supportNormal = new Vec3();
  public boolean locked;
  public int life;
  public PhysicsWorld manager;
  public Vec3 prevPos = new Vec3();
  public Vec3 prevVelocity = new Vec3();
}
