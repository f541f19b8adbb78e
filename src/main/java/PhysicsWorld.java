public final class PhysicsWorld extends SceneRenderer {

    // Body registry
    public HopEntity[] bodies = new HopEntity[0];
    public int bodyCount;

    // Step control (in timeline time units)
    public int stepSize; // fixed step size, 0 for variable rate
    public int accumulator; // time elapsed in current step

    // Scratch objects
    public Vec3 scratchVecA = new Vec3();
    public Vec3 scratchVecB = new Vec3();

    // Configuration
    public byte integratorType; // 0 = Euler, 1 = averaged (midpoint), 2 = Runge-Kutta (unsupported)

    // Default forces
    public Vec3 gravity = new Vec3();
    public Vec3 wind = new Vec3();

    // Precision
    public int precisionShift;
    public int oneUnit;          // 1 << precisionShift
    public int contactThreshold; // oneUnit >> 2

    // Max velocity limit
    public int maxVelocity;

    // Cached events from last step (pooled)
    public PaintState[] events = new PaintState[0];

    public HopEntity[] activeBodies = new HopEntity[0];
    public int activeCount = 0;
    public HopEntity[] broadList = new HopEntity[0];
    public int broadCount = 0;

    // Sleep threshold (below this per-axis, increment age / reset)
    public int velocityEpsilon;

    // Sleep completion threshold (age > this = truly sleeping)
    public int sleepFrames;

    public ApolloStudio listener;

    // Scratch vectors for integrate()
    public Vec3 positionScratch = new Vec3();
    public Vec3 positionEnd = new Vec3();
    public Vec3 positionNew = new Vec3();
    public Vec3 velocityScratch = new Vec3();
    public Vec3 deltaScratch = new Vec3();
    public Vec3 dvScratch = new Vec3();
    public Vec3 tmpVecA = new Vec3();
    public Vec3 tmpVecB = new Vec3();
    public Vec3 tmpVecC = new Vec3();
    public Vec3 tmpVecD = new Vec3();
    public Vec3 tmpVecE = new Vec3();
    public Vec3 tmpVecF = new Vec3();
    public PaintState eventScratch = new PaintState();
    public PaintState eventBest = new PaintState();
    public PaintState eventPairScratch = new PaintState();
    public Vec3 tmpMatrixVec = new Vec3();
    public Vec3 tmpBoxVec = new Vec3();
    public Vec3 tmpCurveVec = new Vec3();
    public Vec3 tmpCurveVecB = new Vec3();

    public Lerp segmentScratch = new Lerp();
    public Lerp curveSegmentScratch = new Lerp();

    public BoundingBox boxScratch = new BoundingBox();
    public BoundingBox boxA = new BoundingBox();
    public BoundingBox boxB = new BoundingBox();
    public BoundingBox boxC = new BoundingBox();
    public BoundingBox boxD = new BoundingBox();

    public Pose sphereScratch = new Pose();

    public Span curveScratch = new Span();

    // Step-local ephemeral scratch (allocation-free)
    public Vec3 aoVec = new Vec3();
    public Vec3 aoVecB = new Vec3();
    public Vec3 aoVecC = new Vec3();
    public Vec3 aoVecD = new Vec3();

    public PhysicsWorld(World world) {
        super(world);
        new BoundingBox();
        // Default fixed step of 50 timeline units. setStepSize(0) switches to variable rate.
        stepSize = 50;  // default fixed timestep
        accumulator = 0;
        initDefaults();
    }

    public final void advanceTime(int deltaTime) {
        super.advanceTime(deltaTime);

        // Variable rate: one integrate over the raw deltaTime, with no interpolation.
        if (stepSize == 0) {
            // Variable rate: single step using actual delta
            for (int i = bodyCount - 1; i >= 0; i--) {
                HopEntity body = bodies[i];
                body.updateActive();
            }
            // Integrate with actual delta time
            integrate(deltaTime);
            // Commit transforms
            for (int i = bodyCount - 1; i >= 0; i--) {
                HopEntity body = bodies[i];
                body.applyMotion();
                body.tick(deltaTime);
            }
        } else {
            // Fixed rate: accumulate and step in fixed increments
            accumulator += deltaTime;

            // Snapshots are taken once per call, and only when at least one step will run, so
            // interpolation blends from the state before this batch.
            if (accumulator >= stepSize) {
                // Capture previous transforms before stepping
                for (int i = bodyCount - 1; i >= 0; i--) {
                    HopEntity body = bodies[i];
                    body.snapshot();
                }
                // Fixed-rate stepping loop
                while (accumulator >= stepSize) {
                    // There is no cap on steps per call; a large deltaTime runs all of them at
                    // once.
                    accumulator -= stepSize;
                    integrate(stepSize);
                    for (int i = bodyCount - 1; i >= 0; i--) {
                        HopEntity body = bodies[i];
                        body.tick(stepSize);
                    }
                }
            }

            // Interpolate visual transforms
            int alpha = Fixed.div(Fixed.fromInt(accumulator), Fixed.fromInt(stepSize));
            // alpha is the fraction of a step left in the accumulator: stepSize 50 with 20
            // remaining gives 0.4. stepSize cannot be zero on this branch.
            for (int i = bodyCount - 1; i >= 0; i--) {
                HopEntity body = bodies[i];
                body.interpolate(alpha);
            }
        }
    }

    // Body registry
    public final void addBody(HopEntity body) {
        // Adding an already registered body does nothing. The array grows by exactly one slot, so
        // each growing add copies the whole array.
        int index = 0;
        while (index < bodyCount && bodies[index] != body) index++;
        if (index == bodyCount) {
            if (bodies.length < bodyCount + 1) {
                HopEntity[] newBodies = new HopEntity[bodyCount + 1];
                System.arraycopy(bodies, 0, newBodies, 0, bodies.length);
                bodies = newBodies;
            }
            bodies[bodyCount] = body;
            bodyCount++;
        }
    }

    /**
     * Removal shifts later bodies down, keeping order, and clears the freed last slot.
     */
    public final void removeBody(HopEntity body) {
        int index = 0;
        while (index < bodyCount && bodies[index] != body) index++;
        if (index != bodyCount) {
            bodies[index] = null;
            System.arraycopy(bodies, index + 1, bodies, index, bodyCount - (index + 1));
            bodyCount--;
            bodies[bodyCount] = null;
        }
    }

    public final void setStepSize(int step) { this.stepSize = step; }

    public final void initDefaults() {
        setPrecision(4);
        setMaxVelocity(Fixed.fromInt(1000));
        setGravity(Fixed.negUnitZ);
        setIntegrator((byte) 0); // Euler
        setVelocityEpsilon(256);
        setSleepFrames(4);
    }

    public final void setPrecision(int precision) {
        precisionShift = precision;
        // Precision 4 gives oneUnit 16 and contactThreshold 4. Below precision 2 the threshold is
        // 0, so clampToUnit snaps a zero axis to +oneUnit.
        oneUnit = 1 << precisionShift;
        contactThreshold = oneUnit >> 2;
    }

    public final void setIntegrator(byte integrator) {
        integratorType = integrator;
    }

    public final void setMaxVelocity(int v) {
        maxVelocity = v;
    }

    public final void setGravity(Vec3 value) {
        // Only active bodies are woken. dirty2 with restCount 0 makes integrate process them on the
        // next step.
        gravity.set(value);
        // Mark all active bodies dirty so gravity change takes effect
        for (int i = 0; i < activeCount; i++) {
            activeBodies[i].dirty2 = true;
            activeBodies[i].restCount = 0;
        }
    }

    public final void setListener(ApolloStudio obs) { listener = obs; }

    // Config setters
    public final void setVelocityEpsilon(int eps) { velocityEpsilon = eps; }
    public final void setSleepFrames(int frames) { sleepFrames = frames; }

    // Active body management
    public final void addActiveBody(HopEntity body) {
        int index = 0;
        while (index < activeCount && activeBodies[index] != body) index++;
        if (index == activeCount) {
            if (activeBodies.length < activeCount + 1) {
                HopEntity[] newBodies = new HopEntity[activeCount + 1];
                System.arraycopy(activeBodies, 0, newBodies, 0, activeBodies.length);
                activeBodies = newBodies;
                // broadList must hold every active body, so it is resized together with
                // activeBodies.
                broadList = new HopEntity[activeBodies.length];
            }
            activeBodies[activeCount] = body;
            activeCount++;
            body.dirty2 = true;
            body.restCount = 0;
        }
    }

    public final void removeActiveBody(HopEntity body) {
        // Links to the removed body are cleared from all active bodies, even if it was never
        // registered, so none keeps it as support.
        body.sibling = null;
        body.pendingSupport = null;
        for (int i = 0; i < activeCount; i++) {
            HopEntity bi = activeBodies[i];
            if (bi.pendingSupport == body) bi.pendingSupport = null;
            if (bi.sibling == body) bi.sibling = null;
        }
        int index = 0;
        while (index < activeCount && activeBodies[index] != body) index++;
        if (index != activeCount) {
            activeBodies[index] = null;
            System.arraycopy(activeBodies, index + 1, activeBodies, index, activeCount - (index + 1));
            activeCount--;
            activeBodies[activeCount] = null;
        }
    }

    public final void integrate(int dt) {
        // Get scratch vecs
        Vec3 pos = positionScratch;
        pos.clear();
        Vec3 posOld = positionEnd;
        posOld.clear();
        Vec3 posNew = positionNew;
        posNew.clear();
        Vec3 velNew = velocityScratch;
        velNew.clear();
        Vec3 delta = deltaScratch;
        delta.clear();
        Vec3 vel1 = dvScratch;
        vel1.clear();
        Vec3 vel2 = tmpVecA;
        vel2.clear();
        Vec3 vel3 = tmpVecB;
        vel3.clear();
        Vec3 posOld2 = tmpVecC;
        posOld2.clear();
        Vec3 velNew2 = tmpVecD;
        velNew2.clear();
        Vec3 posNew2 = tmpVecE;
        posNew2.clear();
        Vec3 posNew3 = tmpVecF;
        posNew3.clear();

        int receiptList1 = 0;
        int receiptList2 = 0;
        int receiptList3 = 0;
        int receiptList4 = 0;
        int receiptList5 = 0;
        Object contactExtent = null;
        Object receiptBody = null;

        PaintState receiptMutable = eventScratch;
        receiptMutable.reset();

        int recCount = 0;

        int sDT = Fixed.toFixedDigits(dt);

        if (listener != null) listener.onStepBegin(dt, sDT);

        for (int i = 0; i < activeCount; i++) {
            HopEntity bi = activeBodies[i];

            // Sleeping bodies are not integrated, but they stay in activeBodies, so moving bodies
            // can still find and hit them.
            if (!bi.dirty2) continue;

            if (bi.locked && listener != null) listener.onBodyBefore(bi, dt, sDT);

            HopEntity parent = bi.sibling;

            applyForce(bi, bi.target, parent, sDT, vel3);

            // Reciprocal of scale2 in 16.16: 2^48 / scale2 >> 16 equals 2^32 / scale2, so scale2 =
            // 131072 (2.0) gives 32768 (0.5). A zero or negative scale2 yields 0.
            int mass = bi.scale2 > 0 ? (int) (281474976710656L / bi.scale2 >> 16) : 0;

            // Gravity scaled by gain adds to the velocity. For nonzero scale2, a force adds too:
            // force, minus drag of (target - wind) by counter, plus the support force, all
            // scaled by dt and the reciprocal of scale2.
            if (integratorType == 0) { // Euler
                // Add gravity acceleration
                Fixed.scale(vel1, gravity, (int) ((long) bi.gain * sDT >> 16));
                Fixed.add(velNew, bi.target, vel1);

                // Add force acceleration
                if (bi.scale2 != 0) {
                    Fixed.subtract(vel1, bi.target, wind);
                    Fixed.scaleInPlace(vel1, bi.counter);
                    Fixed.subtract(vel1, bi.force, vel1);
                    Fixed.addInPlace(vel1, vel3);
                    Fixed.scaleInPlace(vel1, (int) ((long) sDT * mass >> 16));
                    Fixed.addInPlace(velNew, vel1);
                }
            } else if (integratorType == 1) {
                // The midpoint form evaluates the same force at the start and again at the
                // predicted velocity, then averages the two velocity changes. delta keeps the
                // first support force for that average.
                Fixed.scale(posOld2, gravity, (int) ((long) bi.gain * sDT >> 16));
                velNew2.set(posOld2);
                if (bi.scale2 != 0) {
                    Fixed.subtract(vel2, bi.target, wind);
                    Fixed.scale(vel1, vel2, bi.counter);
                    Fixed.subtract(vel1, bi.force, vel1);
                    Fixed.addInPlace(vel1, vel3);
                    Fixed.scaleInPlace(vel1, (int) ((long) sDT * mass >> 16));
                    Fixed.addInPlace(posOld2, vel1);

                    // Re-evaluate the force at the predicted velocity
                    delta.set(vel3);
                    Fixed.add(vel1, bi.target, posOld2);
                    applyForce(bi, vel1, parent, sDT, vel3);
                    Fixed.add(vel1, vel2, posOld2);
                    Fixed.scaleInPlace(vel1, bi.counter);
                    Fixed.subtract(vel1, bi.force, vel1);
                    Fixed.addInPlace(vel1, vel3);
                    Fixed.scaleInPlace(vel1, (int) ((long) sDT * mass >> 16));
                    Fixed.addInPlace(posOld2, vel1);
                    Fixed.addInPlace(vel3, delta);
                    // 32768 is 0.5, so this halves the sum of the two support forces.
                    Fixed.scaleInPlace(vel3, 32768);
                }
                Fixed.add(vel1, posOld2, velNew2);
                Fixed.scaleInPlace(vel1, 32768);
                Fixed.add(velNew, bi.target, vel1);
            } else if (integratorType == 2) {
                throw new RuntimeException("IT_RUNGE_KUTTA not implemented");
            }

            // The support receives the opposite of the force applied to bi, unless the support is
            // static.
            if (parent != null && !parent.isStatic()) {
                Fixed.scale(delta, vel3, -65536);
                parent.applyRotation(delta);
            }

            // Limit velocityNew to maxVelocity per-axis
            if (velNew.z > maxVelocity) velNew.z = maxVelocity;
            // Clamping is per axis, so a diagonal speed can reach about 1.73 times maxVelocity.
            if (velNew.z < -maxVelocity) velNew.z = -maxVelocity;
            if (velNew.y > maxVelocity) velNew.y = maxVelocity;
            if (velNew.y < -maxVelocity) velNew.y = -maxVelocity;
            if (velNew.x > maxVelocity) velNew.x = maxVelocity;
            if (velNew.x < -maxVelocity) velNew.x = -maxVelocity;

            // Euler moves by the new velocity. The midpoint form moves by the mean of old and new
            // velocity, halved with 32768.
            pos.set(bi.basePos);

            // posOld = pos + velocity * sDT
            if (integratorType == 0) {
                Fixed.scale(delta, velNew, sDT);
                Fixed.add(posOld, pos, delta);
            } else if (integratorType == 1 || integratorType == 2) {
                Fixed.scale(posOld2, bi.target, sDT);
                Fixed.scale(velNew2, velNew, sDT);
                Fixed.add(delta, posOld2, velNew2);
                Fixed.scaleInPlace(delta, 32768);
                Fixed.add(posOld, pos, delta);
            }

            // Velocity is stored before contacts, so the impulses below act on the new velocity.
            bi.target.set(velNew);

            bi.clearForce();

            boolean collided = true;
            boolean sleeped = false;

            if (bi.locked && listener != null)
                listener.onBodyIntegrated(bi, dt, sDT);

            // Mode 1 bodies move by integration alone, with no broad pass and no contacts.
            // findEarliestContact also returns early for them.
            if (bi.mode != 1) {
                // If displacement is tiny, there is nothing to sweep
                Fixed.subtract(delta, posOld, pos);
                // A move within one unit on every axis counts as none. The body stays in place and
                // the sweep loop is skipped, so broadCount left over from the previous body is not
                // read.
                if (isNearZero(delta)) {
                    posOld.set(pos);
                    sleeped = true;
                } else {
                    if (delta.z < 0) delta.z = (int) (delta.z * -65536L >> 16);

                    if (delta.y < 0) delta.y = (int) (delta.y * -65536L >> 16);

                    if (delta.x < 0) delta.x = (int) (delta.x * -65536L >> 16);

                    int maxValue = delta.z;

                    if (delta.y > maxValue) maxValue = delta.y;

                    if (delta.x > maxValue) maxValue = delta.x;

                    // The three negations above (×-65536 >> 16) made every component absolute, so
                    // maxValue is the largest absolute move. The sweep box is padded on every side
                    // by that plus one unit.
                    int nBounds = maxValue + oneUnit;
                    BoundingBox box = boxScratch;
                    box.copyFrom(bi.localBounds);
                    Fixed.expandBox(box, posOld);
                    box.min.z -= nBounds;
                    box.min.y -= nBounds;
                    box.min.x -= nBounds;
                    box.max.z += nBounds;
                    box.max.y += nBounds;
                    box.max.x += nBounds;

                    // findOverlapping writes up to activeCount entries into broadList.
                    // addActiveBody keeps broadList as long as activeBodies.
                    broadCount = findOverlapping(box, broadList);
                }
            }

            int step = 0;

            // The first pass reuses the displacement computed above; later passes recompute it
            // after sliding.
            while (!sleeped) {
                if (collided) {
                    collided = false;
                } else {
                    Fixed.subtract(delta, posOld, pos);

                    if (isNearZero(delta)) {
                        posOld.set(pos);
                        break;
                    }
                }

                // Find earliest receipt among eligible neighbors
                findEarliestContact(bi, pos, posOld, receiptMutable);

                PaintState rLocal = receiptMutable;

                // color is the hit time. Negative means no hit, and smaller values are earlier.
                if (rLocal.color < 0) break;

                bi.grounded = rLocal.color == 0 && rLocal.fillBrush != null && rLocal.fillBrush.scale2 == -65536;

                // Record the contact for callbacks, except against the current support body
                if (rLocal.fillBrush != bi.sibling && (bi.listener != null || rLocal.fillBrush.listener != null)) {
                    // Reached only for contacts other than the current support body, and only when
                    // at least one side has a listener.
                    rLocal.strokeBrush = bi;
                    Fixed.subtract(rLocal.velocity, bi.target, rLocal.fillBrush.target);

                    // events grows one slot at a time and is kept between steps. Slots are copied
                    // into, so a callback must not keep a reference to its event past the call.
                    if (events.length <= recCount) {
                        PaintState[] nExt = new PaintState[recCount + 1];
                        System.arraycopy(events, 0, nExt, 0, events.length);
                        nExt[nExt.length - 1] = new PaintState();
                        events = nExt;
                    }
                    events[recCount].copyFrom(rLocal);
                    recCount++;
                }

                // Resolve collision
                HopEntity other = rLocal.fillBrush;
                int weigh;

                // The non-frozen case averages the two weights: shifting left 32, dividing by
                // 131072 and shifting right 16 is (w1 + w2) / 2, so 32768 and 65536 give 49152.
                if (bi.frozen) weigh = bi.weight;
                else weigh = (int) (((long) (bi.weight + other.weight) << 32) / 131072L >> 16);

                Fixed.subtract(delta, other.target, bi.target);

                // Impulse magnitude is (1 + weigh) times the closing speed along the contact
                // normal, in 16.16; bodies already parting (a slide's repeat contact) get none.
                int dbl = (int) ((long) (65536 + weigh) * Math.max(0, Fixed.dot(delta, rLocal.extent)) >> 16);

                // delta collects the impulse for the other body. Clearing it leaves it zero on
                // branches that give the other body nothing, so the wake test below does not fire.
                delta.clear();

                if (bi.scale2 != 0 && other.scale2 != 0) {
                    int m1 = bi.isStatic() ? 0 : (int) (281474976710656L / bi.scale2 >> 16);
                    int m2 = other.isStatic() ? 0 : (int) (281474976710656L / other.scale2 >> 16);
                    // Splits the impulse by inverse scale. A static body contributes 0, and when
                    // both are static alpha is 0, so neither velocity changes.
                    int alpha = m1 + m2 != 0 ? (int) (((long) dbl << 32) / (m1 + m2) >> 16) : 0;

                    if (!bi.isStatic()) {
                        Fixed.scale(vel1, rLocal.extent, alpha);
                        Fixed.scaleInPlace(vel1, m1);
                        Fixed.addInPlace(bi.target, vel1);
                    }
                    if (!other.isStatic() && bi.mode == 0) {
                        if (bi.isStatic()) {
                            Fixed.subtract(delta, other.target, bi.target);
                            // 131072 is 2.0, so a static bi pushes the other body by twice their
                            // relative speed along the normal.
                            Fixed.scale(delta, rLocal.extent, (int) (131072L * Fixed.dot(delta, rLocal.extent) >> 16));
                        } else {
                            Fixed.scale(delta, rLocal.extent, alpha);
                            Fixed.scaleInPlace(delta, m2);
                        }
                    }
                } else if (other.scale2 == 0 && bi.mode == 0) {
                    Fixed.scale(delta, rLocal.extent, dbl);
                } else if (bi.scale2 == 0) {
                    // Only bi receives impulse
                    Fixed.scale(vel1, rLocal.extent, dbl);
                    Fixed.addInPlace(bi.target, vel1);
                }

                // Wake the other body if it receives a noticeable impulse
                if (Fixed.abs(delta.z) >= velocityEpsilon
                        || Fixed.abs(delta.y) >= velocityEpsilon
                        || Fixed.abs(delta.x) >= velocityEpsilon) {
                    // Reached only when the impulse reaches velocityEpsilon on some axis. The
                    // other body is then both woken and given the impulse; smaller impulses are
                    // dropped, not stored.
                    other.dirty2 = true;
                    other.restCount = 0;
                    Fixed.subtractInPlace(other.target, delta);
                }

                // The contact point is the hit origin pushed off the surface by the normal,
                // snapped to whole units on each axis.
                delta.set(rLocal.extent);

                clampToUnit(delta);
                Fixed.addInPlace(delta, rLocal.origin);

                // Displacement still unspent after stopping at the contact point.
                Fixed.subtract(vel2, posOld, delta);

                // The first contact with a body only records it in pendingSupport. A second
                // consecutive contact with the same body promotes it to sibling and stores the
                // contact normal in supportNormal, which applyForce reads.
                if (bi.mode == 0 && rLocal.fillBrush.mode == 0) {
                    if (bi.pendingSupport == rLocal.fillBrush) {
                        bi.sibling = rLocal.fillBrush;
                        bi.supportNormal.set(rLocal.extent);
                    } else {
                        bi.pendingSupport = rLocal.fillBrush;
                        bi.sibling = null;
                    }
                }

                if (isNearZero(vel2)) {
                    posOld.set(delta);
                    break;
                }
                // step is tested before it is incremented, so at most six contacts are resolved
                // per body per step. The body is then left at the last contact point.
                if (step > 4) {
                    posOld.set(delta);
                    break;
                }
                if (!Fixed.limitLengthTo(velNew, bi.target, oneUnit)) {
                    posOld.set(delta);
                    break;
                }

                // Slide along the contact surface with the remaining displacement
                pos.set(delta);
                // The remaining distance is redirected along the velocity direction, and its
                // component along the contact normal is removed, so the next pass slides along the
                // surface.
                Fixed.scaleInPlace(velNew, Fixed.length(vel2));
                Fixed.scale(delta, rLocal.extent, Fixed.dot(velNew, rLocal.extent));
                Fixed.subtractInPlace(velNew, delta);
                Fixed.add(posOld, pos, velNew);

                step++;
            }

            // When there was no contact at all this step, a sibling still in mode 0 drops back to
            // a pendingSupport candidate. Otherwise the body forgets its support. A body that did
            // not move ran no contact query and keeps its support.
            if (!sleeped && receiptMutable.color < 0 && step == 0) {
                if (bi.sibling != null && bi.mode == 0 && bi.sibling.mode == 0) {
                    bi.pendingSupport = bi.sibling;
                    bi.sibling = null;
                } else {
                    bi.pendingSupport = null;
                }
            }

            // Sleep check
            if (Fixed.abs(posOld.z - bi.basePos.z) < velocityEpsilon
                    && Fixed.abs(posOld.y - bi.basePos.y) < velocityEpsilon
                    && Fixed.abs(posOld.x - bi.basePos.x) < velocityEpsilon) {
                // at rest
                bi.restCount++;
                // Rest is judged on this step's displacement, not on velocity. The age must exceed
                // sleepFrames, so with the default 4 a body sleeps after five consecutive quiet
                // steps. setGravity, addActiveBody or an impulse from another body wake it again.
                if (bi.restCount > sleepFrames) {
                    bi.dirty2 = false;
                    bi.restCount = 0;
                }
            } else {
                bi.restCount = 0;
            }

            // Position is committed once, after all contact passes.
            bi.setBasePos(posOld);

            if (bi.locked && listener != null)
                listener.onBodyDone(bi, dt, sDT);
        }

        // Dispatch recorded contacts to both participants
        for (int rIndex = 0; rIndex < recCount; rIndex++) {
            // Contacts are dispatched only after every body has moved. The moving body sees the
            // event as recorded. The bodies are then swapped and the normal and relative velocity
            // negated for the other side, which is notified only in mode 0. The swap and negation
            // remain in the pooled event.
            PaintState contacterEvent = events[rIndex];
            StateListener contactee = contacterEvent.strokeBrush.listener;
            if (contactee != null) contactee.accept(contacterEvent);
            HopEntity tmpEnt = contacterEvent.fillBrush;
            contacterEvent.fillBrush = contacterEvent.strokeBrush;
            contacterEvent.strokeBrush = tmpEnt;
            StateListener otherCallback = contacterEvent.strokeBrush.listener;
            if (tmpEnt.mode == 0 && otherCallback != null) {
                Fixed.negate(contacterEvent.extent);
                Fixed.negate(contacterEvent.velocity);
                otherCallback.accept(contacterEvent);
            }
        }

        if (listener != null) listener.onStepDone(dt, sDT);
    }

    /**
     * Broad-pass: find bodies whose bounds overlap the given box.
     */
    public final int findOverlapping(BoundingBox box, HopEntity[] tResult) {
        int nRes = 0;
        for (int bIndex = 0; bIndex < activeCount; bIndex++) {
            if (Fixed.boxesOverlap(box, activeBodies[bIndex].bounds)) {
                tResult[nRes] = activeBodies[bIndex];
                nRes++;
            }
        }
        return nRes;
    }

    /**
     * Snaps each axis to -oneUnit, 0 or oneUnit. With precision 4, oneUnit is 16 and the threshold
     * 4, so 5 becomes 16, 3 becomes 0 and -4 becomes -16.
     */
    public final void clampToUnit(Vec3 v) {
        v.z = v.z >= contactThreshold ? oneUnit : v.z <= -contactThreshold ? -oneUnit : 0;
        v.y = v.y >= contactThreshold ? oneUnit : v.y <= -contactThreshold ? -oneUnit : 0;
        v.x = v.x >= contactThreshold ? oneUnit : v.x <= -contactThreshold ? -oneUnit : 0;
    }

    public final void onVector(Vec3 v) {
    }

    /**
     * Bounds are strict, so a component of exactly oneUnit counts as movement.
     */
    public final boolean isNearZero(Vec3 v) {
        return v.z < oneUnit && v.z > -oneUnit
                && v.y < oneUnit && v.y > -oneUnit
                && v.x < oneUnit && v.x > -oneUnit;
    }

    // Finds the earliest receipt along a lerp (eligibility filter + segment test)
    public final void findEarliestContact(HopEntity body, Vec3 dst, Vec3 src, PaintState outReceipt) {
        // -65536 marks no contact; callers test color < 0.
        outReceipt.color = -65536;

        if (body.mode == 1) return;

        Lerp sLerp = segmentScratch;

        sLerp.setRange(dst, src);

        for (int bIndex = 0; bIndex < broadCount; bIndex++) {
            // Candidates from broadphase check
            HopEntity other = broadList[bIndex];

            // Eligibility filter
            if (body == other || other.mode != 0) continue;

            eventBest.color = -65536;

            testPairContact(body, other, sLerp, eventBest);

            if (eventBest.color < 0) continue;

            // Later hits are ignored. Equal times sum their normals into outReceipt, and when
            // limitLength returns false the new candidate replaces the combined result.
            if (outReceipt.color >= 0 && eventBest.color >= outReceipt.color) {
                if (outReceipt.color != eventBest.color) continue;
                Fixed.addInPlace(outReceipt.extent, eventBest.extent);
                if (Fixed.limitLength(outReceipt.extent, oneUnit)) continue;
            }

            outReceipt.copyFrom(eventBest);
        }

        // The listener may supply an extra contact, merged by the same rule.
        if (listener != null) {
            eventBest.color = -65536;
            listener.onContact(sLerp, body, eventBest);
            if (eventBest.color < 0) return;

            if (outReceipt.color >= 0 && eventBest.color >= outReceipt.color) {
                if (outReceipt.color != eventBest.color) return;
                Fixed.addInPlace(outReceipt.extent, eventBest.extent);
                if (Fixed.limitLength(outReceipt.extent, oneUnit)) return;
            }

            outReceipt.copyFrom(eventBest);
        }
    }

    public final void testPairContact(HopEntity a, HopEntity b, Lerp sLerp, PaintState outReceipt) {
        PaintState cH = eventPairScratch;
        Vec3 pp2;

        cH.reset();
        cH.fillBrush = b;

        Attachment[] partsA = a.parts;
        int nPartsA = a.partCount;
        Attachment[] partsB = b.parts;
        int nPartsB = b.partCount;

        for (int pA = 0; pA < nPartsA; pA++) {
            Attachment lagA = partsA[pA];

            for (int pB = 0; pB < nPartsB; pB++) {
                Attachment lagB = partsB[pB];

                // box-box
                if (lagA.kind == 0 && lagB.kind == 0) {
                    // Minkowski difference: B's box is placed at b.basePos and shrunk by A's
                    // extent, so A's motion is tested as a point. A's shape is not offset because
                    // the segment already runs through A's position.
                    BoundingBox matA = lagA.box;
                    // boxB, boxC and boxD are shared scratch. A branch that needs two boxes uses
                    // two different ones, and segmentBoxContact uses boxD.
                    BoundingBox matB2 = boxB;
                    matB2.copyFrom(lagB.box);
                    Fixed.expandBox(matB2, b.basePos);

                    // CSO (Minkowski difference)
                    Fixed.subtractInPlace(matB2.max, matA.min);
                    Fixed.subtractInPlace(matB2.min, matA.max);
                    segmentBoxContact(sLerp, matB2, cH);
                }
                // box-arc
                else if (lagA.kind == 0 && lagB.kind == 1) {
                    BoundingBox matA = lagA.box;
                    BoundingBox matB2 = boxB;
                    matB2.setHalfExtent(lagB.pose.angle);
                    Fixed.expandBox(matB2, lagB.pose.position);
                    Fixed.expandBox(matB2, b.basePos);

                    // CSO (Minkowski difference)
                    Fixed.subtractInPlace(matB2.max, matA.min);
                    Fixed.subtractInPlace(matB2.min, matA.max);
                    segmentBoxContact(sLerp, matB2, cH);
                }
                // box-bez
                else if (lagA.kind == 0 && lagB.kind == 2) {
                    BoundingBox matA = lagA.box;
                    BoundingBox matB2 = boxB;
                    lagB.applyTo(matB2);
                    Fixed.expandBox(matB2, b.basePos);

                    // CSO (Minkowski difference)
                    Fixed.subtractInPlace(matB2.max, matA.min);
                    Fixed.subtractInPlace(matB2.min, matA.max);
                    segmentBoxContact(sLerp, matB2, cH);
                }
                // arc-box
                else if (lagA.kind == 1 && lagB.kind == 0) {
                    BoundingBox matA2 = boxB;
                    matA2.setHalfExtent(lagA.pose.angle);
                    Fixed.expandBox(matA2, lagA.pose.position);
                    BoundingBox matB2 = boxC;
                    matB2.copyFrom(lagB.box);
                    Fixed.expandBox(matB2, b.basePos);

                    // CSO (Minkowski difference)
                    Fixed.subtractInPlace(matB2.max, matA2.min);
                    Fixed.subtractInPlace(matB2.min, matA2.max);
                    segmentBoxContact(sLerp, matB2, cH);
                }
                // arc-arc
                else if (lagA.kind == 1 && lagB.kind == 1) {
                    // Two arcs reduce to one pose whose angle is the sum of both, centred at B's
                    // offset relative to A.
                    Vec3 apB = tmpMatrixVec;
                    apB.set(b.basePos);
                    Fixed.subtractInPlace(apB, lagA.pose.position);
                    Fixed.addInPlace(apB, lagB.pose.position);
                    Pose p2 = sphereScratch;
                    p2.set(apB, lagB.pose.angle + lagA.pose.angle);
                    segmentSphereContact(sLerp, p2, cH);
                }
                // arc-bez
                else if (lagA.kind == 1 && lagB.kind == 2) {
                    pp2 = tmpMatrixVec;
                    pp2.set(b.basePos);
                    Fixed.subtractInPlace(pp2, lagA.pose.position);
                    Fixed.addInPlace(pp2, lagB.span.origin);
                    Span sp = curveScratch;
                    sp.setAll(pp2, lagB.span.delta, lagB.span.radius + lagA.pose.angle);
                    segmentCurveContact(sLerp, sp, cH);
                }
                // bez-box
                else if (lagA.kind == 2 && lagB.kind == 0) {
                    BoundingBox a2 = boxB;
                    lagA.applyTo(a2);
                    BoundingBox b2 = boxC;
                    b2.copyFrom(lagB.box);
                    Fixed.expandBox(b2, b.basePos);

                    // CSO (Minkowski difference)
                    Fixed.subtractInPlace(b2.max, a2.min);
                    Fixed.subtractInPlace(b2.min, a2.max);
                    segmentBoxContact(sLerp, b2, cH);
                }
                // bez-arc
                else if (lagA.kind == 2 && lagB.kind == 1) {
                    pp2 = tmpMatrixVec;
                    pp2.set(b.basePos);
                    Fixed.subtractInPlace(pp2, lagA.span.origin);
                    Fixed.addInPlace(pp2, lagB.pose.position);
                    Span sp = curveScratch;
                    sp.setAll(pp2, lagA.span.delta, lagA.span.radius + lagB.pose.angle);
                    segmentCurveContact(sLerp, sp, cH);
                }
                // bez-bez
                else if (lagA.kind == 2 && lagB.kind == 2) {
                    pp2 = tmpMatrixVec;
                    pp2.set(b.basePos);
                    Fixed.subtractInPlace(pp2, lagA.span.origin);
                    Fixed.addInPlace(pp2, lagB.span.origin);
                    Span sp = curveScratch;
                    sp.setAll(pp2, lagA.span.delta, lagA.span.radius + lagB.span.radius);
                    segmentCurveContact(sLerp, sp, cH);
                }

                if (cH.color < 0) continue;

                // If we already have a receipt, check if new one is closer
                if (outReceipt.color >= 0 && cH.color >= outReceipt.color) {
                    if (outReceipt.color != cH.color) continue;
                    Fixed.addInPlace(outReceipt.extent, cH.extent);
                    if (Fixed.limitLength(outReceipt.extent, oneUnit)) continue;
                }

                // Copy receipt data
                outReceipt.copyFrom(cH);
            }
        }
    }

    public final void segmentBoxContact(Lerp aToB, BoundingBox box, PaintState cH) {
        BoundingBox inflated = boxD;
        inflated.copyFrom(box);

        // Start point already inside: push out through the nearest face
        if (Fixed.insideBox(aToB.current, inflated)) {
            // The start lies inside, so the nearest face is chosen, with ties going to the earlier
            // test in the chain. If the motion does not go against that face's normal, the method
            // returns with no contact.
            cH.color = -65536;
            int dMinZ = Math.abs(aToB.current.z - inflated.min.z);
            int dMinY = Math.abs(aToB.current.y - inflated.min.y);
            int dMinX = Math.abs(aToB.current.x - inflated.min.x);
            int dMaxZ = Math.abs(aToB.current.z - inflated.max.z);
            int dMaxY = Math.abs(aToB.current.y - inflated.max.y);
            int dMaxX = Math.abs(aToB.current.x - inflated.max.x);

            if (dMinZ <= dMinY && dMinZ <= dMinX && dMinZ <= dMaxZ && dMinZ <= dMaxY && dMinZ <= dMaxX) {
                if (Fixed.dot(aToB.delta, Fixed.negUnitZ) >= 0) return;
                cH.extent.set(Fixed.negUnitZ);
            } else if (dMinY <= dMinX && dMinY <= dMaxZ && dMinY <= dMaxY && dMinY <= dMaxX) {
                if (Fixed.dot(aToB.delta, Fixed.negUnitY) >= 0) return;
                cH.extent.set(Fixed.negUnitY);
            } else if (dMinX <= dMaxZ && dMinX <= dMaxY && dMinX <= dMaxX) {
                if (Fixed.dot(aToB.delta, Fixed.negUnitX) >= 0) return;
                cH.extent.set(Fixed.negUnitX);
            } else if (dMaxZ <= dMaxY && dMaxZ <= dMaxX) {
                if (Fixed.dot(aToB.delta, Fixed.unitZ) >= 0) return;
                cH.extent.set(Fixed.unitZ);
            } else if (dMaxY <= dMaxX) {
                if (Fixed.dot(aToB.delta, Fixed.unitY) >= 0) return;
                cH.extent.set(Fixed.unitY);
            } else {
                if (Fixed.dot(aToB.delta, Fixed.unitX) >= 0) return;
                cH.extent.set(Fixed.unitX);
            }

            // Contact at time 0, from the start point.
            cH.color = 0;
            cH.origin.set(aToB.current);
            return;
        }

        cH.color = Fixed.rayBoxHit(aToB, inflated, cH.origin, cH.extent);
    }

    // Pose-based overload
    public final void segmentSphereContact(Lerp aToB, Pose pose, PaintState cH) {
        // Starting inside: op is the direction from the centre. Moving along op by more than one
        // unit means moving away and gives no contact. Otherwise contact is at time 0 with op as
        // the normal.
        if (Fixed.insideSphere(aToB.current, pose)) {
            Vec3 op = tmpCurveVecB;
            op.set(aToB.current);
            Fixed.subtractInPlace(op, pose.position);
            Fixed.limitLength(op, oneUnit);

            if (Fixed.dot(op, aToB.delta) > oneUnit) {
                cH.color = -65536;
                return;
            }

            cH.color = 0;
            cH.origin.set(aToB.current);
            if (!Fixed.limitLengthTo(cH.extent, op, oneUnit)) cH.extent.set(op);
        } else {
            cH.color = Fixed.raySphereHit(aToB, pose, cH.origin, cH.extent);
        }
    }

    // Span overload
    public final void segmentCurveContact(Lerp sLerp, Span span, PaintState outReceipt) {
        Vec3 point1 = tmpBoxVec, point2 = tmpCurveVec;
        Lerp curveLerp = curveSegmentScratch;

        // These assign references, so curveLerp shares span's vectors.
        curveLerp.current = span.origin;
        curveLerp.delta = span.delta;

        // The nearest point on the curve segment to the motion becomes the centre of a round test
        // with the span's radius.
        Fixed.closestRaySegment(point1, point2, curveLerp, sLerp, oneUnit);

        Pose centerPose = sphereScratch;
        centerPose.set(point1, span.radius);
        segmentSphereContact(sLerp, centerPose, outReceipt);
    }

    // Computes the constraint force of a body attached to its support
    public final void applyForce(HopEntity body, Vec3 pos, HopEntity parent, int dt, Vec3 outTorque) {
        // The output stays zero unless all the conditions below hold; integrate adds it
        // unconditionally.
        outTorque.set(Fixed.zero);

        // Only a body with positive scale2, with damping or friction, resting on a support with
        // nonzero scale2, gets a support force.
        if (parent != null && body.scale2 > 0 && parent.scale2 != 0 && (body.damping > 0 || body.friction > 0)) {
            int force = 0;
            int total = 0;

            Vec3 perpendicularGravity = aoVec;
            perpendicularGravity.set(Fixed.zero);
            Vec3 velocityAlongNormal = aoVecB;
            velocityAlongNormal.set(Fixed.zero);
            Vec3 tangentialVelocity = aoVecC;
            tangentialVelocity.set(Fixed.zero);
            Vec3 normalDirection = aoVecD;
            normalDirection.set(Fixed.zero);

            // Load along the stored contact normal: gravity times gain times scale2, plus
            // force, each projected on supportNormal.
            int normalForce = (int) ((long) (int) ((long) Fixed.dot(gravity, body.supportNormal) * body.gain >> 16) * body.scale2 >> 16) + Fixed.dot(body.force, body.supportNormal);

            Fixed.subtract(perpendicularGravity, pos, parent.target);

            int vDist = Fixed.length(perpendicularGravity);

            Fixed.divide(normalDirection, perpendicularGravity, vDist);

            if (normalForce != 0 && vDist > 0) {
                Fixed.scale(velocityAlongNormal, normalDirection, normalForce);
                Fixed.scale(outTorque, velocityAlongNormal, body.damping);
                Fixed.scaleInPlace(outTorque, dt);
                Fixed.scale(tangentialVelocity, perpendicularGravity, -body.scale2);
                Fixed.scaleInPlace(normalDirection, Fixed.dot(body.force, normalDirection));
                Fixed.scaleInPlace(normalDirection, dt);
                Fixed.addInPlace(tangentialVelocity, normalDirection);

                // If the correction needed to cancel relative motion exceeds the limit of damping
                // times load, the output is the load along the normal times friction. Otherwise it
                // is the full correction divided by dt.
                if (Fixed.lengthSquared(tangentialVelocity) > Fixed.lengthSquared(outTorque)) {
                    Fixed.scale(outTorque, velocityAlongNormal, body.friction);
                    return;
                }

                Fixed.divide(outTorque, tangentialVelocity, dt);
            }
        }
    }
}
