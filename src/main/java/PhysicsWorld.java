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
        // Only active bodies are woken. awake with restCount 0 makes integrate process them on the
        // next step.
        gravity.set(value);
        // Wake all active bodies so the gravity change takes effect
        for (int i = 0; i < activeCount; i++) {
            activeBodies[i].awake = true;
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
            body.awake = true;
            body.restCount = 0;
        }
    }

    public final void removeActiveBody(HopEntity body) {
        // Links to the removed body are cleared from all active bodies, even if it was never
        // registered, so none keeps it as support.
        body.support = null;
        body.pendingSupport = null;
        for (int i = 0; i < activeCount; i++) {
            HopEntity bi = activeBodies[i];
            if (bi.pendingSupport == body) bi.pendingSupport = null;
            if (bi.support == body) bi.support = null;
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
        Vec3 posEnd = positionEnd;
        posEnd.clear();
        positionNew.clear();
        Vec3 velNew = velocityScratch;
        velNew.clear();
        Vec3 delta = deltaScratch;
        delta.clear();
        Vec3 dv = dvScratch;
        dv.clear();
        Vec3 tmp = tmpVecA;
        tmp.clear();
        Vec3 supportForce = tmpVecB;
        supportForce.clear();
        Vec3 avgA = tmpVecC;
        avgA.clear();
        Vec3 avgB = tmpVecD;
        avgB.clear();
        tmpVecE.clear();
        tmpVecF.clear();

        PaintState hit = eventScratch;
        hit.reset();

        int eventCount = 0;

        int sDT = Fixed.toFixedDigits(dt);

        if (listener != null) listener.onStepBegin(dt, sDT);

        for (int i = 0; i < activeCount; i++) {
            HopEntity bi = activeBodies[i];

            // Sleeping bodies are not integrated, but they stay in activeBodies, so moving bodies
            // can still find and hit them.
            if (!bi.awake) continue;

            if (bi.locked && listener != null) listener.onBodyBefore(bi, dt, sDT);

            HopEntity support = bi.support;

            applyForce(bi, bi.velocity, support, sDT, supportForce);

            // Reciprocal of mass in 16.16: 2^48 / mass >> 16 equals 2^32 / mass, so mass =
            // 131072 (2.0) gives 32768 (0.5). A zero or negative mass yields 0.
            int inverseMass = bi.mass > 0 ? (int) (281474976710656L / bi.mass >> 16) : 0;

            // Gravity scaled by gravityScale adds to the velocity. For nonzero mass, a force adds too:
            // force, minus drag of (velocity - wind) by drag, plus the support force, all
            // scaled by dt and the reciprocal of mass.
            if (integratorType == 0) { // Euler
                // Add gravity acceleration
                Fixed.scale(dv, gravity, (int) ((long) bi.gravityScale * sDT >> 16));
                Fixed.add(velNew, bi.velocity, dv);

                // Add force acceleration
                if (bi.mass != 0) {
                    Fixed.subtract(dv, bi.velocity, wind);
                    Fixed.scaleInPlace(dv, bi.drag);
                    Fixed.subtract(dv, bi.force, dv);
                    Fixed.addInPlace(dv, supportForce);
                    Fixed.scaleInPlace(dv, (int) ((long) sDT * inverseMass >> 16));
                    Fixed.addInPlace(velNew, dv);
                }
            } else if (integratorType == 1) {
                // The midpoint form evaluates the same force at the start and again at the
                // predicted velocity, then averages the two velocity changes. delta keeps the
                // first support force for that average.
                Fixed.scale(avgA, gravity, (int) ((long) bi.gravityScale * sDT >> 16));
                avgB.set(avgA);
                if (bi.mass != 0) {
                    Fixed.subtract(tmp, bi.velocity, wind);
                    Fixed.scale(dv, tmp, bi.drag);
                    Fixed.subtract(dv, bi.force, dv);
                    Fixed.addInPlace(dv, supportForce);
                    Fixed.scaleInPlace(dv, (int) ((long) sDT * inverseMass >> 16));
                    Fixed.addInPlace(avgA, dv);

                    // Re-evaluate the force at the predicted velocity
                    delta.set(supportForce);
                    Fixed.add(dv, bi.velocity, avgA);
                    applyForce(bi, dv, support, sDT, supportForce);
                    Fixed.add(dv, tmp, avgA);
                    Fixed.scaleInPlace(dv, bi.drag);
                    Fixed.subtract(dv, bi.force, dv);
                    Fixed.addInPlace(dv, supportForce);
                    Fixed.scaleInPlace(dv, (int) ((long) sDT * inverseMass >> 16));
                    Fixed.addInPlace(avgA, dv);
                    Fixed.addInPlace(supportForce, delta);
                    // 32768 is 0.5, so this halves the sum of the two support forces.
                    Fixed.scaleInPlace(supportForce, 32768);
                }
                Fixed.add(dv, avgA, avgB);
                Fixed.scaleInPlace(dv, 32768);
                Fixed.add(velNew, bi.velocity, dv);
            } else if (integratorType == 2) {
                throw new RuntimeException("IT_RUNGE_KUTTA not implemented");
            }

            // The support receives the opposite of the force applied to bi, unless the support is
            // static.
            if (support != null && !support.isStatic()) {
                Fixed.scale(delta, supportForce, -65536);
                support.addForce(delta);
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

            // posEnd = pos + velocity * sDT
            if (integratorType == 0) {
                Fixed.scale(delta, velNew, sDT);
                Fixed.add(posEnd, pos, delta);
            } else if (integratorType == 1 || integratorType == 2) {
                Fixed.scale(avgA, bi.velocity, sDT);
                Fixed.scale(avgB, velNew, sDT);
                Fixed.add(delta, avgA, avgB);
                Fixed.scaleInPlace(delta, 32768);
                Fixed.add(posEnd, pos, delta);
            }

            // Velocity is stored before contacts, so the impulses below act on the new velocity.
            bi.velocity.set(velNew);

            bi.clearForce();

            boolean firstPass = true;
            boolean stopped = false;

            if (bi.locked && listener != null)
                listener.onBodyIntegrated(bi, dt, sDT);

            // Mode 1 bodies move by integration alone, with no broad pass and no contacts.
            // findEarliestContact also returns early for them.
            if (bi.mode != 1) {
                // If displacement is tiny, there is nothing to sweep
                Fixed.subtract(delta, posEnd, pos);
                // A move within one unit on every axis counts as none. The body stays in place and
                // the sweep loop is skipped, so broadCount left over from the previous body is not
                // read.
                if (isNearZero(delta)) {
                    posEnd.set(pos);
                    stopped = true;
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
                    int padding = maxValue + oneUnit;
                    BoundingBox box = boxScratch;
                    box.copyFrom(bi.localBounds);
                    Fixed.expandBox(box, posEnd);
                    box.min.z -= padding;
                    box.min.y -= padding;
                    box.min.x -= padding;
                    box.max.z += padding;
                    box.max.y += padding;
                    box.max.x += padding;

                    // findOverlapping writes up to activeCount entries into broadList.
                    // addActiveBody keeps broadList as long as activeBodies.
                    broadCount = findOverlapping(box, broadList);
                }
            }

            int step = 0;

            // The first pass reuses the displacement computed above; later passes recompute it
            // after sliding.
            while (!stopped) {
                if (firstPass) {
                    firstPass = false;
                } else {
                    Fixed.subtract(delta, posEnd, pos);

                    if (isNearZero(delta)) {
                        posEnd.set(pos);
                        break;
                    }
                }

                // Find the earliest contact among eligible neighbors
                findEarliestContact(bi, pos, posEnd, hit);

                // time is the hit time. Negative means no hit, and smaller values are earlier.
                if (hit.time < 0) break;

                bi.grounded = hit.time == 0 && hit.other != null && hit.other.mass == -65536;

                // Record the contact for callbacks, except against the current support body
                if (hit.other != bi.support && (bi.listener != null || hit.other.listener != null)) {
                    // Reached only for contacts other than the current support body, and only when
                    // at least one side has a listener.
                    hit.body = bi;
                    Fixed.subtract(hit.velocity, bi.velocity, hit.other.velocity);

                    // events grows one slot at a time and is kept between steps. Slots are copied
                    // into, so a callback must not keep a reference to its event past the call.
                    if (events.length <= eventCount) {
                        PaintState[] newEvents = new PaintState[eventCount + 1];
                        System.arraycopy(events, 0, newEvents, 0, events.length);
                        newEvents[newEvents.length - 1] = new PaintState();
                        events = newEvents;
                    }
                    events[eventCount].copyFrom(hit);
                    eventCount++;
                }

                // Resolve collision
                HopEntity other = hit.other;
                int combinedRestitution;

                // The non-frozen case averages the two restitutions: shifting left 32, dividing by
                // 131072 and shifting right 16 is (rA + rB) / 2, so 32768 and 65536 give 49152.
                if (bi.frozen) combinedRestitution = bi.restitution;
                else combinedRestitution = (int) (((long) (bi.restitution + other.restitution) << 32) / 131072L >> 16);

                Fixed.subtract(delta, other.velocity, bi.velocity);

                // Impulse magnitude is (1 + combinedRestitution) times the closing speed along the
                // contact normal, in 16.16; bodies already parting (a slide's repeat contact) get
                // none.
                int impulse = (int) ((long) (65536 + combinedRestitution) * Math.max(0, Fixed.dot(delta, hit.normal)) >> 16);

                // delta collects the impulse for the other body. Clearing it leaves it zero on
                // branches that give the other body nothing, so the wake test below does not fire.
                delta.clear();

                if (bi.mass != 0 && other.mass != 0) {
                    int invMassA = bi.isStatic() ? 0 : (int) (281474976710656L / bi.mass >> 16);
                    int invMassB = other.isStatic() ? 0 : (int) (281474976710656L / other.mass >> 16);
                    // Splits the impulse by inverse mass. A static body contributes 0, and when
                    // both are static alpha is 0, so neither velocity changes.
                    int alpha = invMassA + invMassB != 0 ? (int) (((long) impulse << 32) / (invMassA + invMassB) >> 16) : 0;

                    if (!bi.isStatic()) {
                        Fixed.scale(dv, hit.normal, alpha);
                        Fixed.scaleInPlace(dv, invMassA);
                        Fixed.addInPlace(bi.velocity, dv);
                    }
                    if (!other.isStatic() && bi.mode == 0) {
                        if (bi.isStatic()) {
                            Fixed.subtract(delta, other.velocity, bi.velocity);
                            // 131072 is 2.0, so a static bi pushes the other body by twice their
                            // relative speed along the normal.
                            Fixed.scale(delta, hit.normal, (int) (131072L * Fixed.dot(delta, hit.normal) >> 16));
                        } else {
                            Fixed.scale(delta, hit.normal, alpha);
                            Fixed.scaleInPlace(delta, invMassB);
                        }
                    }
                } else if (other.mass == 0 && bi.mode == 0) {
                    Fixed.scale(delta, hit.normal, impulse);
                } else if (bi.mass == 0) {
                    // Only bi receives impulse
                    Fixed.scale(dv, hit.normal, impulse);
                    Fixed.addInPlace(bi.velocity, dv);
                }

                // Wake the other body if it receives a noticeable impulse
                if (Fixed.abs(delta.z) >= velocityEpsilon
                        || Fixed.abs(delta.y) >= velocityEpsilon
                        || Fixed.abs(delta.x) >= velocityEpsilon) {
                    // Reached only when the impulse reaches velocityEpsilon on some axis. The
                    // other body is then both woken and given the impulse; smaller impulses are
                    // dropped, not stored.
                    other.awake = true;
                    other.restCount = 0;
                    Fixed.subtractInPlace(other.velocity, delta);
                }

                // The contact point is the hit point pushed off the surface by the normal,
                // snapped to whole units on each axis.
                delta.set(hit.normal);

                clampToUnit(delta);
                Fixed.addInPlace(delta, hit.point);

                // Displacement still unspent after stopping at the contact point.
                Fixed.subtract(tmp, posEnd, delta);

                // The first contact with a body only records it in pendingSupport. A second
                // consecutive contact with the same body promotes it to support and stores the
                // contact normal in supportNormal, which applyForce reads.
                if (bi.mode == 0 && hit.other.mode == 0) {
                    if (bi.pendingSupport == hit.other) {
                        bi.support = hit.other;
                        bi.supportNormal.set(hit.normal);
                    } else {
                        bi.pendingSupport = hit.other;
                        bi.support = null;
                    }
                }

                if (isNearZero(tmp)) {
                    posEnd.set(delta);
                    break;
                }
                // step is tested before it is incremented, so at most six contacts are resolved
                // per body per step. The body is then left at the last contact point.
                if (step > 4) {
                    posEnd.set(delta);
                    break;
                }
                if (!Fixed.limitLengthTo(velNew, bi.velocity, oneUnit)) {
                    posEnd.set(delta);
                    break;
                }

                // Slide along the contact surface with the remaining displacement
                pos.set(delta);
                // The remaining distance is redirected along the velocity direction, and its
                // component along the contact normal is removed, so the next pass slides along the
                // surface.
                Fixed.scaleInPlace(velNew, Fixed.length(tmp));
                Fixed.scale(delta, hit.normal, Fixed.dot(velNew, hit.normal));
                Fixed.subtractInPlace(velNew, delta);
                Fixed.add(posEnd, pos, velNew);

                step++;
            }

            // When there was no contact at all this step, a support still in mode 0 drops back to
            // a pendingSupport candidate. Otherwise the body forgets its support. A body that did
            // not move ran no contact query and keeps its support.
            if (!stopped && hit.time < 0 && step == 0) {
                if (bi.support != null && bi.mode == 0 && bi.support.mode == 0) {
                    bi.pendingSupport = bi.support;
                    bi.support = null;
                } else {
                    bi.pendingSupport = null;
                }
            }

            // Sleep check
            if (Fixed.abs(posEnd.z - bi.basePos.z) < velocityEpsilon
                    && Fixed.abs(posEnd.y - bi.basePos.y) < velocityEpsilon
                    && Fixed.abs(posEnd.x - bi.basePos.x) < velocityEpsilon) {
                // at rest
                bi.restCount++;
                // Rest is judged on this step's displacement, not on velocity. The age must exceed
                // sleepFrames, so with the default 4 a body sleeps after five consecutive quiet
                // steps. setGravity, addActiveBody or an impulse from another body wake it again.
                if (bi.restCount > sleepFrames) {
                    bi.awake = false;
                    bi.restCount = 0;
                }
            } else {
                bi.restCount = 0;
            }

            // Position is committed once, after all contact passes.
            bi.setBasePos(posEnd);

            if (bi.locked && listener != null)
                listener.onBodyDone(bi, dt, sDT);
        }

        // Dispatch recorded contacts to both participants
        for (int rIndex = 0; rIndex < eventCount; rIndex++) {
            // Contacts are dispatched only after every body has moved. The moving body sees the
            // event as recorded. The bodies are then swapped and the normal and relative velocity
            // negated for the other side, which is notified only in mode 0. The swap and negation
            // remain in the pooled event.
            PaintState contacterEvent = events[rIndex];
            StateListener contactee = contacterEvent.body.listener;
            if (contactee != null) contactee.accept(contacterEvent);
            HopEntity tmpEnt = contacterEvent.other;
            contacterEvent.other = contacterEvent.body;
            contacterEvent.body = tmpEnt;
            StateListener otherCallback = contacterEvent.body.listener;
            if (tmpEnt.mode == 0 && otherCallback != null) {
                Fixed.negate(contacterEvent.normal);
                Fixed.negate(contacterEvent.velocity);
                otherCallback.accept(contacterEvent);
            }
        }

        if (listener != null) listener.onStepDone(dt, sDT);
    }

    /**
     * Broad-pass: find bodies whose bounds overlap the given box.
     */
    public final int findOverlapping(BoundingBox box, HopEntity[] result) {
        int nRes = 0;
        for (int bIndex = 0; bIndex < activeCount; bIndex++) {
            if (Fixed.boxesOverlap(box, activeBodies[bIndex].bounds)) {
                result[nRes] = activeBodies[bIndex];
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

    // Finds the earliest contact along a lerp (eligibility filter + segment test)
    public final void findEarliestContact(HopEntity body, Vec3 from, Vec3 to, PaintState result) {
        // -65536 marks no contact; callers test time < 0.
        result.time = -65536;

        if (body.mode == 1) return;

        Lerp motion = segmentScratch;

        motion.setRange(from, to);

        for (int bIndex = 0; bIndex < broadCount; bIndex++) {
            // Candidates from broadphase check
            HopEntity other = broadList[bIndex];

            // Eligibility filter
            if (body == other || other.mode != 0) continue;

            eventBest.time = -65536;

            testPairContact(body, other, motion, eventBest);

            if (eventBest.time < 0) continue;

            // Later hits are ignored. Equal times sum their normals into result, and when
            // limitLength returns false the new candidate replaces the combined result.
            if (result.time >= 0 && eventBest.time >= result.time) {
                if (result.time != eventBest.time) continue;
                Fixed.addInPlace(result.normal, eventBest.normal);
                if (Fixed.limitLength(result.normal, oneUnit)) continue;
            }

            result.copyFrom(eventBest);
        }

        // The listener may supply an extra contact, merged by the same rule.
        if (listener != null) {
            eventBest.time = -65536;
            listener.onContact(motion, body, eventBest);
            if (eventBest.time < 0) return;

            if (result.time >= 0 && eventBest.time >= result.time) {
                if (result.time != eventBest.time) return;
                Fixed.addInPlace(result.normal, eventBest.normal);
                if (Fixed.limitLength(result.normal, oneUnit)) return;
            }

            result.copyFrom(eventBest);
        }
    }

    public final void testPairContact(HopEntity a, HopEntity b, Lerp motion, PaintState result) {
        PaintState hit = eventPairScratch;
        Vec3 relPos;

        hit.reset();
        hit.other = b;

        Attachment[] partsA = a.parts;
        int nPartsA = a.partCount;
        Attachment[] partsB = b.parts;
        int nPartsB = b.partCount;

        for (int pA = 0; pA < nPartsA; pA++) {
            Attachment partA = partsA[pA];

            for (int pB = 0; pB < nPartsB; pB++) {
                Attachment partB = partsB[pB];

                // box-box
                if (partA.kind == Attachment.KIND_BOUNDING_BOX && partB.kind == Attachment.KIND_BOUNDING_BOX) {
                    // Minkowski difference: B's box is placed at b.basePos and shrunk by A's
                    // extent, so A's motion is tested as a point. A's shape is not offset because
                    // the segment already runs through A's position.
                    BoundingBox shapeA = partA.box;
                    // boxB, boxC and boxD are shared scratch. A branch that needs two boxes uses
                    // two different ones, and segmentBoxContact uses boxD.
                    BoundingBox shapeB = boxB;
                    shapeB.copyFrom(partB.box);
                    Fixed.expandBox(shapeB, b.basePos);

                    // CSO (Minkowski difference)
                    Fixed.subtractInPlace(shapeB.max, shapeA.min);
                    Fixed.subtractInPlace(shapeB.min, shapeA.max);
                    segmentBoxContact(motion, shapeB, hit);
                }
                // box-arc
                else if (partA.kind == Attachment.KIND_BOUNDING_BOX && partB.kind == Attachment.KIND_POSE) {
                    BoundingBox shapeA = partA.box;
                    BoundingBox shapeB = boxB;
                    shapeB.setHalfExtent(partB.pose.radius);
                    Fixed.expandBox(shapeB, partB.pose.position);
                    Fixed.expandBox(shapeB, b.basePos);

                    // CSO (Minkowski difference)
                    Fixed.subtractInPlace(shapeB.max, shapeA.min);
                    Fixed.subtractInPlace(shapeB.min, shapeA.max);
                    segmentBoxContact(motion, shapeB, hit);
                }
                // box-bez
                else if (partA.kind == Attachment.KIND_BOUNDING_BOX && partB.kind == Attachment.KIND_SPAN) {
                    BoundingBox shapeA = partA.box;
                    BoundingBox shapeB = boxB;
                    partB.applyTo(shapeB);
                    Fixed.expandBox(shapeB, b.basePos);

                    // CSO (Minkowski difference)
                    Fixed.subtractInPlace(shapeB.max, shapeA.min);
                    Fixed.subtractInPlace(shapeB.min, shapeA.max);
                    segmentBoxContact(motion, shapeB, hit);
                }
                // arc-box
                else if (partA.kind == Attachment.KIND_POSE && partB.kind == Attachment.KIND_BOUNDING_BOX) {
                    BoundingBox shapeA = boxB;
                    shapeA.setHalfExtent(partA.pose.radius);
                    Fixed.expandBox(shapeA, partA.pose.position);
                    BoundingBox shapeB = boxC;
                    shapeB.copyFrom(partB.box);
                    Fixed.expandBox(shapeB, b.basePos);

                    // CSO (Minkowski difference)
                    Fixed.subtractInPlace(shapeB.max, shapeA.min);
                    Fixed.subtractInPlace(shapeB.min, shapeA.max);
                    segmentBoxContact(motion, shapeB, hit);
                }
                // arc-arc
                else if (partA.kind == Attachment.KIND_POSE && partB.kind == Attachment.KIND_POSE) {
                    // Two arcs reduce to one pose whose radius is the sum of both, centred at B's
                    // offset relative to A.
                    Vec3 apB = tmpMatrixVec;
                    apB.set(b.basePos);
                    Fixed.subtractInPlace(apB, partA.pose.position);
                    Fixed.addInPlace(apB, partB.pose.position);
                    Pose sphere = sphereScratch;
                    sphere.set(apB, partB.pose.radius + partA.pose.radius);
                    segmentSphereContact(motion, sphere, hit);
                }
                // arc-bez
                else if (partA.kind == Attachment.KIND_POSE && partB.kind == Attachment.KIND_SPAN) {
                    relPos = tmpMatrixVec;
                    relPos.set(b.basePos);
                    Fixed.subtractInPlace(relPos, partA.pose.position);
                    Fixed.addInPlace(relPos, partB.span.origin);
                    Span sp = curveScratch;
                    sp.setAll(relPos, partB.span.delta, partB.span.radius + partA.pose.radius);
                    segmentCurveContact(motion, sp, hit);
                }
                // bez-box
                else if (partA.kind == Attachment.KIND_SPAN && partB.kind == Attachment.KIND_BOUNDING_BOX) {
                    BoundingBox shapeA = boxB;
                    partA.applyTo(shapeA);
                    BoundingBox shapeB = boxC;
                    shapeB.copyFrom(partB.box);
                    Fixed.expandBox(shapeB, b.basePos);

                    // CSO (Minkowski difference)
                    Fixed.subtractInPlace(shapeB.max, shapeA.min);
                    Fixed.subtractInPlace(shapeB.min, shapeA.max);
                    segmentBoxContact(motion, shapeB, hit);
                }
                // bez-arc
                else if (partA.kind == Attachment.KIND_SPAN && partB.kind == Attachment.KIND_POSE) {
                    relPos = tmpMatrixVec;
                    relPos.set(b.basePos);
                    Fixed.subtractInPlace(relPos, partA.span.origin);
                    Fixed.addInPlace(relPos, partB.pose.position);
                    Span sp = curveScratch;
                    sp.setAll(relPos, partA.span.delta, partA.span.radius + partB.pose.radius);
                    segmentCurveContact(motion, sp, hit);
                }
                // bez-bez
                else if (partA.kind == Attachment.KIND_SPAN && partB.kind == Attachment.KIND_SPAN) {
                    relPos = tmpMatrixVec;
                    relPos.set(b.basePos);
                    Fixed.subtractInPlace(relPos, partA.span.origin);
                    Fixed.addInPlace(relPos, partB.span.origin);
                    Span sp = curveScratch;
                    sp.setAll(relPos, partA.span.delta, partA.span.radius + partB.span.radius);
                    segmentCurveContact(motion, sp, hit);
                }

                if (hit.time < 0) continue;

                // If we already have a contact, check if new one is closer
                if (result.time >= 0 && hit.time >= result.time) {
                    if (result.time != hit.time) continue;
                    Fixed.addInPlace(result.normal, hit.normal);
                    if (Fixed.limitLength(result.normal, oneUnit)) continue;
                }

                // Copy contact data
                result.copyFrom(hit);
            }
        }
    }

    public final void segmentBoxContact(Lerp motion, BoundingBox box, PaintState hit) {
        BoundingBox inflated = boxD;
        inflated.copyFrom(box);

        // Start point already inside: push out through the nearest face
        if (Fixed.insideBox(motion.current, inflated)) {
            // The start lies inside, so the nearest face is chosen, with ties going to the earlier
            // test in the chain. If the motion does not go against that face's normal, the method
            // returns with no contact.
            hit.time = -65536;
            int dMinZ = Math.abs(motion.current.z - inflated.min.z);
            int dMinY = Math.abs(motion.current.y - inflated.min.y);
            int dMinX = Math.abs(motion.current.x - inflated.min.x);
            int dMaxZ = Math.abs(motion.current.z - inflated.max.z);
            int dMaxY = Math.abs(motion.current.y - inflated.max.y);
            int dMaxX = Math.abs(motion.current.x - inflated.max.x);

            if (dMinZ <= dMinY && dMinZ <= dMinX && dMinZ <= dMaxZ && dMinZ <= dMaxY && dMinZ <= dMaxX) {
                if (Fixed.dot(motion.delta, Fixed.negUnitZ) >= 0) return;
                hit.normal.set(Fixed.negUnitZ);
            } else if (dMinY <= dMinX && dMinY <= dMaxZ && dMinY <= dMaxY && dMinY <= dMaxX) {
                if (Fixed.dot(motion.delta, Fixed.negUnitY) >= 0) return;
                hit.normal.set(Fixed.negUnitY);
            } else if (dMinX <= dMaxZ && dMinX <= dMaxY && dMinX <= dMaxX) {
                if (Fixed.dot(motion.delta, Fixed.negUnitX) >= 0) return;
                hit.normal.set(Fixed.negUnitX);
            } else if (dMaxZ <= dMaxY && dMaxZ <= dMaxX) {
                if (Fixed.dot(motion.delta, Fixed.unitZ) >= 0) return;
                hit.normal.set(Fixed.unitZ);
            } else if (dMaxY <= dMaxX) {
                if (Fixed.dot(motion.delta, Fixed.unitY) >= 0) return;
                hit.normal.set(Fixed.unitY);
            } else {
                if (Fixed.dot(motion.delta, Fixed.unitX) >= 0) return;
                hit.normal.set(Fixed.unitX);
            }

            // Contact at time 0, from the start point.
            hit.time = 0;
            hit.point.set(motion.current);
            return;
        }

        hit.time = Fixed.rayBoxHit(motion, inflated, hit.point, hit.normal);
    }

    // Pose-based overload
    public final void segmentSphereContact(Lerp motion, Pose sphere, PaintState hit) {
        // Starting inside: op is the direction from the centre. Moving along op by more than one
        // unit means moving away and gives no contact. Otherwise contact is at time 0 with op as
        // the normal.
        if (Fixed.insideSphere(motion.current, sphere)) {
            Vec3 op = tmpCurveVecB;
            op.set(motion.current);
            Fixed.subtractInPlace(op, sphere.position);
            Fixed.limitLength(op, oneUnit);

            if (Fixed.dot(op, motion.delta) > oneUnit) {
                hit.time = -65536;
                return;
            }

            hit.time = 0;
            hit.point.set(motion.current);
            if (!Fixed.limitLengthTo(hit.normal, op, oneUnit)) hit.normal.set(op);
        } else {
            hit.time = Fixed.raySphereHit(motion, sphere, hit.point, hit.normal);
        }
    }

    // Span overload
    public final void segmentCurveContact(Lerp motion, Span span, PaintState result) {
        Vec3 point1 = tmpBoxVec, point2 = tmpCurveVec;
        Lerp curveLerp = curveSegmentScratch;

        // These assign references, so curveLerp shares span's vectors.
        curveLerp.current = span.origin;
        curveLerp.delta = span.delta;

        // The nearest point on the curve segment to the motion becomes the centre of a round test
        // with the span's radius.
        Fixed.closestRaySegment(point1, point2, curveLerp, motion, oneUnit);

        Pose centerPose = sphereScratch;
        centerPose.set(point1, span.radius);
        segmentSphereContact(motion, centerPose, result);
    }

    // Computes the constraint force of a body attached to its support
    public final void applyForce(HopEntity body, Vec3 velocity, HopEntity support, int dt, Vec3 outForce) {
        // The output stays zero unless all the conditions below hold; integrate adds it
        // unconditionally.
        outForce.set(Fixed.zero);

        // Only a body with positive mass, with damping or friction, resting on a support with
        // nonzero mass, gets a support force.
        if (support != null && body.mass > 0 && support.mass != 0 && (body.damping > 0 || body.friction > 0)) {
            Vec3 relVelocity = aoVec;
            relVelocity.set(Fixed.zero);
            Vec3 slideLoad = aoVecB;
            slideLoad.set(Fixed.zero);
            Vec3 correction = aoVecC;
            correction.set(Fixed.zero);
            Vec3 slideDirection = aoVecD;
            slideDirection.set(Fixed.zero);

            // Load along the stored contact normal: gravity times gravityScale times mass, plus
            // force, each projected on supportNormal.
            int normalForce = (int) ((long) (int) ((long) Fixed.dot(gravity, body.supportNormal) * body.gravityScale >> 16) * body.mass >> 16) + Fixed.dot(body.force, body.supportNormal);

            Fixed.subtract(relVelocity, velocity, support.velocity);

            int relSpeed = Fixed.length(relVelocity);

            Fixed.divide(slideDirection, relVelocity, relSpeed);

            if (normalForce != 0 && relSpeed > 0) {
                Fixed.scale(slideLoad, slideDirection, normalForce);
                Fixed.scale(outForce, slideLoad, body.damping);
                Fixed.scaleInPlace(outForce, dt);
                Fixed.scale(correction, relVelocity, -body.mass);
                Fixed.scaleInPlace(slideDirection, Fixed.dot(body.force, slideDirection));
                Fixed.scaleInPlace(slideDirection, dt);
                Fixed.addInPlace(correction, slideDirection);

                // If the correction needed to cancel relative motion exceeds the limit of damping
                // times load, the output is the load along the normal times friction. Otherwise it
                // is the full correction divided by dt.
                if (Fixed.lengthSquared(correction) > Fixed.lengthSquared(outForce)) {
                    Fixed.scale(outForce, slideLoad, body.friction);
                    return;
                }

                Fixed.divide(outForce, correction, dt);
            }
        }
    }
}
