/*
 * Runs a 16.16 fixed-point particle simulation inside a world scene and can draw each particle as
 * a textured quad laid on the static surface below it. update either runs one step covering all of
 * dt, or adds dt to accumulatedTime, runs as many steps of timeStep as fit and interpolates
 * particles by the leftover fraction. Each step walks the active list. It builds a new velocity
 * from gravity, force and friction and clamps it per axis. It then sweeps the move against
 * neighbouring particles and listener geometry, applies an impulse at the earliest contact and
 * slides along the surface. Recorded contacts are reported to contact listeners only after every
 * active particle has moved. Many Vec3, Contact, box and segment fields are shared scratch space,
 * so a method called while another is still using them overwrites its values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

//a set of particles simulating in a sub-world
public final class ParticleWorld extends WorldScene {
	
	//interpolation settings
	public static final int IT_NONE = 0;//Euler
	/**
	 * In step, the velocity change is the average of the increments at the start and at the end of
	 * the step. The position moves by the average of the old and new velocity.
	 */
	public static final int IT_INTERPOLATE = 1;//averages the start and end of the step
	/**
	 * Selecting this makes step throw a RuntimeException for the first awake active particle.
	 */
	public static final int IT_RUNGE_KUTTA = 2;//not implemented
	
	//particle list
	public Particle[] particles = new Particle[0];
	/**
	 * Number of used slots at the front of particles. Slots from particleCount on are null,
	 * because removal shifts entries down without shrinking the array.
	 */
	public int particleCount;
	
	//timestep
	public int timeStep;
	/**
	 * Time carried between updates. After a fixed-step update with a positive timeStep it is below
	 * timeStep.
	 */
	public int accumulatedTime;
	
	//visual properties
	public Vec3 renderPos = new Vec3();
	public Vec3 scratch = new Vec3();
	/**
	 * A non-null vertexBuffer is what render, addParticle and removeParticle test to know that
	 * particle meshes exist.
	 */
	public VertexBuffer vertexBuffer = null;
	public IndexBuffer indexBuffer = null;
	public Appearance appearance = null;
	/**
	 * Result holder reused by render for each particle's downward probe.
	 */
	public Contact contact = new Contact();
	/**
	 * Distance below a particle's position that the render probe reaches. It is set from iSize in
	 * setupMesh.
	 */
	public int particleSize = 0;
	/**
	 * Added to the hit point's z when placing a mesh.
	 */
	public int zOffset = 0;
	
	//simulation settings
	public byte integrator;
	/**
	 * Replaced by addGravity. step scales it by each particle's gravityScale and by the step's
	 * fixed-point time.
	 */
	public Vec3 gravity = new Vec3();
	/**
	 * Subtracted from a particle's velocity before the drag vector is applied. It stays zero
	 * unless set elsewhere.
	 */
	public Vec3 reference = new Vec3();
	public int subdivisionBits;//grid size exponent
	public int gridSize;//actual size of grid, as a power of 2
	/**
	 * With the default 4 bits, gridSize is 16 and this threshold is 4 (raw 16.16 units).
	 */
	public int halfGridSize;//rounding threshold for clampToGrid, a quarter of the grid size
	/**
	 * Per-axis cap on new velocities. reset sets it to toFixed(1000).
	 */
	public int velocityLimit;
	
	//contact lists
	public Contact[] contacts = new Contact[0];
	
	//particles optimization
	public Particle[] activeParticles = new Particle[0];
	/**
	 * Number of used slots in activeParticles. Only these particles are stepped or found as
	 * neighbours.
	 */
	public int activeCount = 0;
	/**
	 * addActive reallocates this whenever activeParticles grows, so it is at least as long as
	 * activeCount and collectNeighbours cannot overrun it.
	 */
	public Particle[] neighbours = new Particle[0];
	/**
	 * Written by collectNeighbours and read by findContactsWith. findContacts, called from render,
	 * overwrites it.
	 */
	public int neighbourCount = 0;
	public int restThreshold;//movement below which a particle counts as resting
	/**
	 * With the default 4, restCount must exceed 4, so a particle sleeps on its fifth consecutive
	 * resting step and restCount returns to 0.
	 */
	public int sleepFrames;//number of resting steps before a particle sleeps
	
	//simulation callbacks
	public SimListener listener;
	
	//simulation temporaries
	public Vec3 forceAccum = new Vec3();
	/**
	 * Proposed end position of the current move, rewritten on each slide.
	 */
	public Vec3 candidate = new Vec3();
	public Vec3 accel = new Vec3();
	public Vec3 newVel = new Vec3();
	/**
	 * General step temporary: displacement, impulse share, saved damping and resolved contact
	 * point, depending on the phase.
	 */
	public Vec3 delta = new Vec3();
	public Vec3 tmpA = new Vec3();
	public Vec3 tmpB = new Vec3();
	public Vec3 tmpC = new Vec3();
	public Vec3 tmpD = new Vec3();
	public Vec3 tmpE = new Vec3();
	public Vec3 tmpF = new Vec3();
	public Vec3 tmpG = new Vec3();
	/**
	 * Earliest contact for the current move segment in step.
	 */
	public Contact hitContact = new Contact();
	/**
	 * Per-neighbour or listener result inside findContacts and findContactsWith, before merging
	 * into the caller's contact.
	 */
	public Contact probeContact = new Contact();
	/**
	 * Per-primitive result inside pairContact and singleContact.
	 */
	public Contact scratchContact = new Contact();
	public Vec3 scratchPos = new Vec3();
	public Vec3 scratchA = new Vec3();
	public Vec3 scratchB = new Vec3();
	public Vec3 scratchC = new Vec3();
	/**
	 * Query segment reused by findContacts and findContactsWith. frustumB serves curveContact.
	 */
	public Segment frustumA = new Segment();
	public Segment frustumB = new Segment();
	public BoundingBox boundsA = new BoundingBox();
	public BoundingBox boundsScratch = new BoundingBox();
	public BoundingBox boxTmpA = new BoundingBox();
	public BoundingBox boxTmpB = new BoundingBox();
	public BoundingBox boxTmpC = new BoundingBox();
	/**
	 * keyframe and curve are rebuilt per primitive by pairContact and singleContact. curveContact
	 * overwrites keyframe as well.
	 */
	public Keyframe keyframe = new Keyframe();
	public Curve3 curve = new Curve3();
	public Vec3 tmpP = new Vec3();
	public Vec3 tmpQ = new Vec3();
	public Vec3 tmpR = new Vec3();
	public Vec3 tmpS = new Vec3();
	
	/**
	 * Starts in fixed-step mode with 50 units per step. reset applies the default grid, velocity
	 * cap, gravity, integrator and sleep settings.
	 */
	public ParticleWorld(Engine engine) {
		super(engine);
		new BoundingBox();//unused allocation
		timeStep = 50;
		accumulatedTime = 0;
		reset();
	}
	
	/**
	 * Advances the scene, then the particles. Only the timeStep == 0 path calls prepareStep and
	 * saveState; only the fixed-step path calls snapshot and interpolate.
	 */
	public final void update(int dt) {
		super.update(dt);
		// Variable step: one simulation step over the whole dt, followed by saveState and
		// integrate on every particle.
		if(timeStep == 0) {//no interpolation
			for(int i = particleCount-1;i >= 0;--i) {
				Particle t = particles[i];
				t.prepareStep();
			}
			step(dt);
			for(int i = particleCount-1;i >= 0;--i) {
				Particle t = particles[i];
				t.saveState();
				t.integrate(dt);//use delta time for all integration
			}
		} else {
			accumulatedTime += dt;//enough time has passed?
			// Example: timeStep 50, carried 20 and dt 90 give 110, so two steps run and 10 is
			// carried over. snapshot is called once before the batch, not per step.
			if(accumulatedTime >= timeStep) {
				for(int i = particleCount-1;i >= 0;--i) {
					particles[i].snapshot();
				}
				while(accumulatedTime >= timeStep) {//calculate simulation steps
					accumulatedTime -= timeStep;
					step(timeStep);
					for(int i = particleCount-1;i >= 0;--i) {
						Particle t = particles[i];
						t.integrate(timeStep);
					}
				}
			}
			// Fraction of a step left over, in 16.16. For 10 of 50 it is 0.2, about 13107. It is
			// computed and applied even on updates that ran no step.
			int ratio = MathUtil.divFixed(MathUtil.toFixed(accumulatedTime),MathUtil.toFixed(timeStep));
			for(int i = particleCount-1;i >= 0;--i) {//interpolate particles
				particles[i].interpolate(ratio);
			}
		}
	}
	
	/**
	 * For each visible particle, probes straight down by particleSize. A hit on a static particle
	 * shows the mesh there, turned to match the hit normal. Any other case hides the mesh.
	 */
	public final void render(Graphics graphics,Camera camera) {
		if(vertexBuffer != null) {
			for(int i = particleCount-1; i >= 0; --i) {
				Particle t = particles[i];
				if(t.visible) {//place mesh on the surface below the particle if visible
					// renderPos is the probe's end point here. Below it is reused to hold the
					// rotation axis.
					renderPos.set(t.getPosition());
					renderPos.z -= particleSize;
					findContacts(t.getPosition(),renderPos,t,contact);
					// A hit with no other particle (from listener geometry) or on a non-static
					// particle falls through and hides the mesh.
					if(contact.time >= 0 && contact.other != null && contact.other.isStatic()) {//hit a static particle?
    					Mesh mesh = t.mesh;
                    	Vec3 position = contact.point;
                    	Vec3 normal = contact.normal;
                    	mesh.setTranslation(MathUtil.toFloat(position.x),MathUtil.toFloat(position.y),MathUtil.toFloat(position.z + zOffset));
                    	mesh.setRenderingEnable(true);
                    	float angle;
                    	float angleX;
                    	float angleY;
                    	float angleZ;
                    	// An exact UP normal needs no rotation. An exact DOWN normal is a 180
                    	// degree turn about the x axis.
                    	if(normal.equalsVec(MathUtil.UP)) {
                        	angle = 0;
                        	angleX = 0;
                        	angleY = 0;
                        	angleZ = 0;
                    	} else if(normal.equalsVec(MathUtil.DOWN)) {
                        	angle = 180;
                        	angleX = 1;
                        	angleY = 0;
                        	angleZ = 0;
                    	} else {
                        	// renderPos is overwritten with MathUtil.cross of DOWN and the normal.
                        	// Its length feeds both the angle and, as a reciprocal, the axis
                        	// normalization.
                        	MathUtil.cross(renderPos,MathUtil.DOWN,normal);
                        	int iAngle = MathUtil.length(renderPos);
                        	int degrees = MathUtil.toAngle(MathUtil.sqrt(iAngle));
                        	if(iAngle > 0) {
                        		// iAngle becomes the 16.16 reciprocal of the length, which
                        		// normalizes the axis. With zero length it stays 0, renderPos
                        		// becomes zero and the angle below is 0.
                        		iAngle = MathUtil.divFixed(65536,iAngle);
                        	}
                        	renderPos.x = MathUtil.mulFixed(renderPos.x,iAngle);
                        	renderPos.y = MathUtil.mulFixed(renderPos.y,iAngle);
                        	renderPos.z = MathUtil.mulFixed(renderPos.z,iAngle);
                        	// The angle is negated. An axis that ends up all zero gives angle 0,
                        	// so setOrientation applies no rotation.
                        	angle = MathUtil.toFloat(renderPos.equalsVec(MathUtil.ZERO) ? 0 : -degrees);
                        	angleX = MathUtil.toFloat(renderPos.x);
                        	angleY = MathUtil.toFloat(renderPos.y);
                        	angleZ = MathUtil.toFloat(renderPos.z);
                    	}
                    	mesh.setOrientation(angle,angleX,angleY,angleZ);
                    	// Skips the hide call below for meshes placed this frame.
                    	continue;
                	}
				}
				t.mesh.setRenderingEnable(false);
			}
		}
		// Runs after the meshes are placed or hidden, so the scene draws this frame's placement.
		super.render(graphics,camera);
	}
	
	/**
	 * Builds one shared quad, material and texture, and gives every current particle a hidden Mesh
	 * in the world group. Any call while meshes exist takes the second branch, including one with
	 * visible true, and removes them all.
	 */
	public final void setupMesh(String path,boolean visible,int size,int iSize,int offset,int order) {
		particleSize = iSize;
		zOffset = offset;
		if(visible && vertexBuffer == null) {
			try {
				//create vertex buffer
				VertexArray vertices = new VertexArray(4,3,1);
				vertices.set(0,4,new byte[] {-1,-1,0,1,-1,0,-1,1,0,1,1,0});
				VertexArray uvArray = new VertexArray(4,2,1);
				uvArray.set(0,4,new byte[] {1,1,1,0,0,1,0,0});
				vertexBuffer = new VertexBuffer();
				vertexBuffer.setPositions(vertices,MathUtil.toFloat(size),null);
				vertexBuffer.setTexCoords(0,uvArray,1.0f,null);
				//create index buffer
				indexBuffer = new TriangleStripArray(0,new int[] {4});
				//create material
				appearance = new Appearance();
				CompositingMode compositingMode = new CompositingMode();
				// Depth writes are off, so overlapping particle quads do not cull each other by
				// depth. The texture is combined with MODULATE blending.
				compositingMode.setDepthWriteEnable(false);
				compositingMode.setBlending(CompositingMode.MODULATE);
				appearance.setCompositingMode(compositingMode);
				appearance.setLayer(order);
				// Exceptions in this block are caught below, where the buffer is dropped again.
				Image image = Image.createImage(path + ".png");
				Image2D material = new Image2D(Image2D.RGBA,image);
				appearance.setTexture(0,new Texture2D(material));
				//create particle meshes
				for(int i = 0;i < particleCount;++i) {
					Particle t = particles[i];
					t.mesh = new Mesh(vertexBuffer,indexBuffer,appearance);
					t.mesh.setRenderingEnable(false);
					((Group)getWorld()).addChild(t.mesh);
				}
			} catch(Exception e) {
				// With vertexBuffer null, render, addParticle and removeParticle all skip mesh
				// work.
				vertexBuffer = null;
			}
		} else if(vertexBuffer != null) {
			// Teardown: detaches each particle's mesh from the world group and clears it.
			appearance = null;
			indexBuffer = null;
			vertexBuffer = null;
			for(int i = 0;i < particleCount;++i) {
				Particle t = particles[i];
				((Group)getWorld()).removeChild(t.mesh);
				t.mesh = null;
			}
		}
	}
	
	/**
	 * Appends a particle unless the same reference is already listed, so duplicates are ignored.
	 * The array grows by one slot per addition, copying all entries.
	 */
	public final void addParticle(Particle particle) {
		int index = 0;
		while(index < particleCount && particles[index] != particle) {
			index++;//add particle?
		}
		if(index == particleCount) {
			if(particles.length < particleCount+1) {//resize array?
				Particle[] array = new Particle[particleCount+1];
				System.arraycopy(particles,0,array,0,particles.length);
				particles = array;
			}
			particles[particleCount] = particle;//add particle
			particleCount++;
			if(vertexBuffer != null) {//create particle mesh?
				particle.mesh = new Mesh(vertexBuffer,indexBuffer,appearance);
				particle.mesh.setRenderingEnable(false);
				((Group)getWorld()).addChild(particle.mesh);
			}
		}
	}
	
	/**
	 * Removes by reference and keeps the remaining order by shifting later entries down one slot.
	 * Mesh removal runs whenever vertexBuffer is set, whether or not the particle was listed.
	 */
	public final void removeParticle(Particle particle) {
		int index = 0;
		while(index < particleCount && particles[index] != particle) {
			index++;//removing particle?
		}
		if(index != particleCount) {//remove particle
			particles[index] = null;
			// For the last entry the copy length is zero, and the decrement below clears the slot.
			System.arraycopy(particles,index+1,particles,index,particleCount-(index+1));
			particles[--particleCount] = null;
		}
		if(vertexBuffer != null) {//destroy particle mesh?
			((Group)getWorld()).removeChild(particle.mesh);
			particle.mesh = null;
		}
	}
	
	/**
	 * Zero switches update to the variable-step path. accumulatedTime is kept as it is.
	 */
	public final void setTimeStep(int iTimeStep) {
		timeStep = iTimeStep;
	}
	
	/**
	 * Restores defaults: 4 grid bits, velocity cap toFixed(1000), DOWN gravity, Euler integration,
	 * rest threshold 256 and 4 sleep frames.
	 */
	public final void reset() {
		setSubdivision(4);
		setVelocityLimit(MathUtil.toFixed(1000));
		addGravity(MathUtil.DOWN);
		setIntegrator((byte)IT_NONE);
		setRestThreshold(256);
		setSleepFrames(4);
	}
	
	/**
	 * Example: 4 bits give gridSize 16 and halfGridSize 4. These are raw 16.16 units used by the
	 * rest and contact thresholds.
	 */
	public final void setSubdivision(int bits) {
		subdivisionBits = bits;
		gridSize = 1<<subdivisionBits;
		halfGridSize = gridSize>>2;
	}
	
	public final void setIntegrator(byte iIntegrator) {
		integrator = iIntegrator;
	}
	
	public final void setVelocityLimit(int iVelocityLimit) {
		velocityLimit = iVelocityLimit;
	}
	
	/**
	 * Replaces gravity with vec3's components rather than summing. It wakes every active particle
	 * and clears its rest count, so they react to the change.
	 */
	public final void addGravity(Vec3 vec3) {
		gravity.set(vec3);
		for(int i = 0;i < activeCount;++i) {//wake up particles
			activeParticles[i].awake = true;
			activeParticles[i].restCount = 0;
		}
	}
	
	public final void setListener(SimListener iListener) {
		listener = iListener;
	}
	
	public final void setRestThreshold(int iRestThreshold) {
		restThreshold = iRestThreshold;
	}
	
	public final void setSleepFrames(int iSleepFrames) {
		sleepFrames = iSleepFrames;
	}
	
	/**
	 * Appends once per reference and wakes the particle. When the array grows, neighbours is
	 * replaced with an array of the same length; the old contents are dropped, as
	 * collectNeighbours refills it before use.
	 */
	public final void addActive(Particle particle) {
		int index = 0;
		while(index < activeCount && activeParticles[index] != particle) {
			index++;//add active particle?
		}
		if(index == activeCount) {
			if(activeParticles.length < activeCount+1) {//resize array?
				Particle[] array = new Particle[activeCount+1];
				System.arraycopy(activeParticles,0,array,0,activeParticles.length);
				activeParticles = array;
				neighbours = new Particle[activeParticles.length];
			}
			activeParticles[activeCount++] = particle;//add active particle
			particle.awake = true;
			particle.restCount = 0;
		}
	}
	
	/**
	 * First clears every rest link to this particle, its own and those of other active particles,
	 * so none keeps pointing at it. It then removes it with an order-keeping shift.
	 */
	public final void removeActive(Particle particle) {
		particle.restingOn = null;
		particle.pendingRest = null;
		for(int i = 0;i < activeCount;++i) {
			Particle t = activeParticles[i];
			if(t.pendingRest == particle) {
				t.pendingRest = null;//cancel active/resting particle connection?
			}
			if(t.restingOn == particle) {
				t.restingOn = null;
			}
		}
		int index = 0;
		while(index < activeCount && activeParticles[index] != particle) {
			index++;//removing active particle?
		}
		if(index != activeCount) {//remove active particle
			activeParticles[index] = null;
			System.arraycopy(activeParticles,index+1,activeParticles,index,activeCount-(index+1));
			activeParticles[--activeCount] = null;
		}
	}
	
	//calculate single simulation step
	public final void step(int dt) {
		// Temporaries are zeroed so no value from the previous step feeds this one.
		forceAccum.clear();
		candidate.clear();
		accel.clear();
		newVel.clear();
		delta.clear();
		tmpA.clear();
		tmpB.clear();
		tmpC.clear();
		tmpD.clear();
		tmpE.clear();
		tmpF.clear();
		tmpG.clear();
		hitContact.clear();
		boolean firstStep = true;
		boolean stopped = false;
		int iterations = 0;
		int contactCount = 0;
		// dt in fixed-point time. Every velocity and displacement below is scaled by it.
		int unit = MathUtil.fixedTime(dt);
		if(listener != null) {
			listener.beginStep(dt,unit);
		}
		for(int i = 0;i < activeCount;++i) {//iterate active particles
			Particle particle = activeParticles[i];
			if(particle.awake) {//alive?
				if(particle.hasRestitution && listener != null) {
					listener.beforeMove(particle,dt,unit);
				}
				Particle resting = particle.restingOn;
				Vec3 velocity = particle.velocity;
				// tmpC receives the friction against the supporting particle. It is zero when
				// there is no support.
				applyDamping(particle,velocity,resting,unit,tmpC);
				// Reciprocal of invMass in 16.16, since 2^48 / invMass >> 16 is 2^32 / invMass.
				// Example: invMass 131072 (2.0) gives 32768 (0.5). Zero or negative invMass gives
				// 0.
				int inverseMass = particle.invMass > 0 ? (int)(281474976710656L/particle.invMass>>16) : 0;
				if(integrator == IT_NONE) {
					// Euler: gravity times gravityScale times unit, plus (force minus (velocity
					// minus reference minus dragVec) plus friction) times unit times the
					// reciprocal.
					MathUtil.scaleVec(tmpA,gravity,(int)((long)particle.gravityScale*unit>>16));
					MathUtil.addVec(newVel,velocity,tmpA);
					if(particle.invMass != 0) {
						MathUtil.subVec(tmpA,velocity,reference);
						MathUtil.subVec(tmpA,particle.dragVec);
						MathUtil.subVec(tmpA,particle.force,tmpA);
						MathUtil.addVec(tmpA,tmpC);
						MathUtil.scaleVec(tmpA,(int)((long)unit*inverseMass>>16));
						MathUtil.addVec(newVel,tmpA);
					}
				} else if(integrator == IT_INTERPOLATE) {
					// tmpD collects the gravity increment plus the start and end force increments,
					// while tmpE keeps gravity alone. Halving their sum gives v + g + (f1 + f2) /
					// 2. With invMass 0 it reduces to v + g.
					MathUtil.scaleVec(tmpD,gravity,(int)((long)particle.gravityScale*unit>>16));
					tmpE.set(tmpD);
					if(particle.invMass != 0) {
						MathUtil.subVec(tmpB,velocity,reference);
						MathUtil.cross(tmpA,tmpB,particle.dragVec);
						MathUtil.subVec(tmpA,particle.force,tmpA);
						MathUtil.addVec(tmpA,tmpC);
						MathUtil.scaleVec(tmpA,(int)((long)unit*inverseMass>>16));
						MathUtil.addVec(tmpD,tmpA);
						// The damping at the start of the step is saved in delta, to be averaged below
						// with the damping at the end.
						delta.set(tmpC);
						MathUtil.addVec(tmpA,velocity,tmpD);
						// Friction is evaluated again at the trial end velocity. The two friction
						// values are averaged with the 32768 (0.5) scale below.
						applyDamping(particle,tmpA,resting,unit,tmpC);
						MathUtil.addVec(tmpA,tmpB,tmpD);
						MathUtil.subVec(tmpA,particle.dragVec);
						MathUtil.subVec(tmpA,particle.force,tmpA);
						MathUtil.addVec(tmpA,tmpC);
						MathUtil.scaleVec(tmpA,(int)((long)unit*inverseMass>>16));
						MathUtil.addVec(tmpD,tmpA);
						MathUtil.addVec(tmpC,delta);
						MathUtil.scaleVec(tmpC,32768);
					}
					MathUtil.addVec(tmpA,tmpD,tmpE);
					MathUtil.scaleVec(tmpA,32768);
					MathUtil.addVec(newVel,velocity,tmpA);
				} else if(integrator == IT_RUNGE_KUTTA) {
					throw new RuntimeException("IT_RUNGE_KUTTA not implemented");
				}
				// The support receives the friction negated as a force, unless it is static.
				if(resting != null && !resting.isStatic()) {
					MathUtil.scaleVec(delta,tmpC,-65536);
					resting.addForce(delta);
				}
				// Each axis is clamped on its own, so a diagonal speed can exceed velocityLimit in
				// length.
				if(newVel.x > velocityLimit) {
					newVel.x = velocityLimit;//cap horizontal velocity
				}
				if(newVel.x < -velocityLimit) {
					newVel.x = -velocityLimit;
				}
				if(newVel.y > velocityLimit) {
					newVel.y = velocityLimit;//cap vertical velocity
				}
				if(newVel.y < -velocityLimit) {
					newVel.y = -velocityLimit;
				}
				if(newVel.z > velocityLimit) {
					newVel.z = velocityLimit;//cap longitudinal velocity
				}
				if(newVel.z < -velocityLimit) {
					newVel.z = -velocityLimit;
				}
				// forceAccum holds the start position of the move from here on.
				forceAccum.set(particle.position);
				if(integrator == IT_NONE) {
					// Euler moves by the new velocity times unit. The other branch uses the
					// average of old and new velocity, as particle.velocity is still the old one
					// there.
					MathUtil.scaleVec(delta,newVel,unit);
					MathUtil.addVec(candidate,forceAccum,delta);
				} else if(integrator == IT_INTERPOLATE || integrator == IT_RUNGE_KUTTA) {
					MathUtil.scaleVec(tmpD,particle.velocity,unit);
					MathUtil.scaleVec(tmpE,newVel,unit);
					MathUtil.addVec(delta,tmpD,tmpE);
					MathUtil.scaleVec(delta,32768);
					MathUtil.addVec(candidate,forceAccum,delta);
				}
				// The velocity is committed before collision handling, so the impulses below
				// adjust this value.
				particle.velocity.set(newVel);
				particle.finishStep();
				firstStep = true;
				stopped = false;
				if(particle.hasRestitution && listener != null) {
					listener.afterMove(particle,dt,unit);
				}
				// A kind 1 particle skips the neighbour search. findContactsWith then reports no
				// hit, and the loop exits at once.
				if(particle.kind != 1) {//kind 1 particles don't collide
					MathUtil.subVec(delta,candidate,forceAccum);
					if(!isAtRest(delta)) {
						// Multiplying by -65536 (-1.0) turns each negative component into its
						// absolute value.
						if(delta.x < 0) {
							delta.x = (int)((long)delta.x*-65536>>16);
						}
						if(delta.y < 0) {
							delta.y = (int)((long)delta.y*-65536>>16);
						}
						if(delta.z < 0) {
							delta.z = (int)((long)delta.z*-65536>>16);
						}
						// The sweep box is padded on every side by the largest axis displacement
						// plus one grid unit. Example: displacement (3, -40, 10) with gridSize 16
						// gives 56.
						int maxDistance = delta.x;
						if(delta.y > maxDistance) {
							maxDistance = delta.y;
						}
						if(delta.z > maxDistance) {
							maxDistance = delta.z;
						}
						maxDistance += gridSize;
						BoundingBox sweeptest = boundsA;
						sweeptest.set(particle.localBounds);
						MathUtil.expandBox(sweeptest,candidate);
						sweeptest.min.x -= maxDistance;
						sweeptest.min.y -= maxDistance;
						sweeptest.min.z -= maxDistance;
						sweeptest.max.x += maxDistance;
						sweeptest.max.y += maxDistance;
						sweeptest.max.z += maxDistance;
						neighbourCount = collectNeighbours(sweeptest,neighbours);
					} else {
						// A move within one grid unit on every axis is dropped. The particle keeps
						// its position and no contact query runs.
						candidate.set(forceAccum);
						stopped = true;
					}
				}
				iterations = 0;
				// Each pass finds the earliest contact on forceAccum to candidate, applies an
				// impulse and either stops at the contact or slides on.
				while(!stopped) {
					// The first pass relies on the displacement check already made above.
					if(firstStep) {
						firstStep = false;
					} else {
						MathUtil.subVec(delta,candidate,forceAccum);
						if(isAtRest(delta)) {
							stopped = true;
							candidate.set(forceAccum);
							break;
						}
					}
					findContactsWith(particle,forceAccum,candidate,hitContact);
					if(hitContact.time < 0) {
						break;
					}
					// Grounded only for a contact at time 0 against a particle whose invMass is
					// exactly -65536.
					particle.grounded = hitContact.time == 0 && hitContact.other != null && hitContact.other.invMass == -65536;
					// A contact is recorded only when it is not with the current support and
					// either side has a contact listener. offset is the relative velocity.
					// contacts grows by one new Contact at a time, and entries are reused in later
					// steps.
					if(hitContact.other != particle.restingOn && (particle.contactListener != null || hitContact.other.contactListener != null)) {
						hitContact.owner = particle;
						MathUtil.subVec(hitContact.offset,particle.velocity,hitContact.other.velocity);
						if(contacts.length <= contactCount) {
							Contact[] array = new Contact[contactCount+1];
							System.arraycopy(contacts,0,array,0,contacts.length);
							array[array.length-1] = new Contact();
							contacts = array;
						}
						contacts[contactCount].copyFrom(hitContact);
						contactCount++;
					}
					Particle other = hitContact.other;
					// With inertia set, only this particle's restitution is used. Otherwise the
					// two are averaged. Example: 32768 and 16384 give 24576 (0.375).
					int combinedRestitution = particle.inertia ? particle.restitution : (int)(((long)(particle.restitution + other.restitution)<<32)/131072>>16);
					MathUtil.subVec(delta,other.velocity,particle.velocity);
					// Impulse along the normal: (1 + restitution) times the dot of the other's
					// velocity minus this one's with the normal.
					int impulse = (int)((long)(65536 + combinedRestitution)*MathUtil.dot(delta,hitContact.normal)>>16);
					delta.clear();
					// When both masses are non-zero, the impulse is divided by the sum of the
					// reciprocals. Each side then gets that share times its own reciprocal, and a
					// static side gets none.
					if(particle.invMass != 0 && other.invMass != 0) {
						int invMassA = particle.isStatic() ? 0 : (int)(281474976710656L/particle.invMass>>16);
						int invMassB = other.isStatic() ? 0 : (int)(281474976710656L/other.invMass>>16);
						int total = invMassA + invMassB;
						int iStrength = total != 0 ? (int)(((long)impulse<<32)/total>>16) : 0;
						if(!particle.isStatic()) {
							MathUtil.scaleVec(tmpA,hitContact.normal,iStrength);
							MathUtil.scaleVec(tmpA,invMassA);
							MathUtil.addVec(particle.velocity,tmpA);
						}
						// The other particle reacts only if it is not static and this particle is
						// kind 0. Against a static mover it takes twice its normal relative speed.
						if(!other.isStatic() && particle.kind == 0) {
							if(particle.isStatic()) {
								MathUtil.subVec(delta,other.velocity,particle.velocity);
								MathUtil.scaleVec(delta,hitContact.normal,(int)(131072L*MathUtil.dot(delta,hitContact.normal)>>16));
							} else {
								MathUtil.scaleVec(delta,hitContact.normal,iStrength);
								MathUtil.scaleVec(delta,invMassB);
							}
						}
					} else if(other.invMass == 0 && particle.kind == 0) {
						MathUtil.scaleVec(delta,hitContact.normal,impulse);
					} else if(particle.invMass == 0) {
						MathUtil.scaleVec(tmpA,hitContact.normal,impulse);
						MathUtil.addVec(particle.velocity,tmpA);
					}
					// The other's velocity change is applied, and it is woken, only when some axis
					// of the change reaches restThreshold. Smaller changes are dropped.
					if(MathUtil.abs(delta.x) >= restThreshold || MathUtil.abs(delta.y) >= restThreshold || MathUtil.abs(delta.z) >= restThreshold) {
						other.awake = true;
						other.restCount = 0;
						MathUtil.subVec(other.velocity,delta);
					}
					// Resolved point: the contact point pushed off by the grid-snapped normal.
					// Example: normal (0, 0, 65536) with gridSize 16 adds (0, 0, 16). tmpB is the
					// movement left beyond it.
					delta.set(hitContact.normal);
					clampToGrid(delta);
					MathUtil.addVec(delta,hitContact.point);
					MathUtil.subVec(tmpB,candidate,delta);
					// Two contacts in a row with the same kind 0 particle promote pendingRest to
					// restingOn and store the normal that applyDamping uses.
					if(particle.kind == 0 && hitContact.other.kind == 0) {
						if(particle.pendingRest == hitContact.other) {
							particle.restingOn = hitContact.other;
							particle.lastNormal.set(hitContact.normal);
						} else {
							particle.pendingRest = hitContact.other;
							particle.restingOn = null;
						}
					}
					if(isAtRest(tmpB)) {
						candidate.set(delta);
						stopped = true;
						break;
					}
					// The check comes before the increment, so at most six contacts are resolved
					// in one move before the particle stops at the latest one.
					if(iterations > 4) {
						candidate.set(delta);
						break;
					}
					// The slide is skipped when withinRange does not accept the pre-collision
					// velocity and the post-impulse velocity as within gridSize.
					if(!MathUtil.withinRange(newVel,particle.velocity,gridSize)) {
						candidate.set(delta);
						break;
					}
					forceAccum.set(delta);//slide along the contact surface from the contact point
					// newVel is scaled by the length of the leftover movement, and its component
					// along the normal is removed. This leaves a slide along the surface.
					MathUtil.scaleVec(newVel,MathUtil.length(tmpB));
					MathUtil.scaleVec(delta,hitContact.normal,MathUtil.dot(newVel,hitContact.normal));
					MathUtil.subVec(newVel,delta);
					MathUtil.addVec(candidate,forceAccum,newVel);
					stopped = false;
					iterations++;
				}
				// No contact at all this step: restingOn is demoted to pendingRest, so a single
				// later hit on the same particle restores it. A particle at rest ran no query and
				// keeps both.
				if(!stopped && hitContact.time < 0 && iterations == 0) {
					if(particle.restingOn != null && particle.kind == 0 && particle.restingOn.kind == 0) {
						particle.pendingRest = particle.restingOn;
						particle.restingOn = null;
					} else {
						particle.pendingRest = null;
					}
				}
				// Resting is judged per axis against restThreshold between the final position and
				// the position before the step. The default 256 is 1/256 of a unit.
				if(MathUtil.abs(candidate.x - particle.position.x) < restThreshold && MathUtil.abs(candidate.y - particle.position.y) < restThreshold && MathUtil.abs(candidate.z - particle.position.z) < restThreshold) {
					particle.restCount++;
					if(particle.restCount > sleepFrames) {
						particle.awake = false;
						particle.restCount = 0;
					}
				} else {
					particle.restCount = 0;
				}
				// The position is written only after all contact and rest handling.
				particle.setPosition(candidate);
				if(particle.hasRestitution && listener != null) {
					listener.afterCollide(particle,dt,unit);
				}
			}//^ skip sleeping particles
		}//^ iterate active particles
		// Each recorded contact goes first to its owner's listener, then with the sides swapped to
		// the other side's listener. The stored entry keeps the swapped sides.
		for(int i = 0;i < contactCount;++i) {//notify contact listeners
			Contact t = contacts[i];
			ContactListener listener = t.owner.contactListener;
			if(listener != null) {
				listener.onContact(t);
			}
			Particle temp = t.other;
			t.other = t.owner;//swap sides, the other listener gets the reversed contact
			t.owner = temp;
			listener = t.owner.contactListener;
			// The reversed report is made only when the other side is kind 0. Its normal and
			// offset are negated in place first.
			if(temp.kind == 0 && listener != null) {
				MathUtil.negate(t.normal);
				MathUtil.negate(t.offset);
				listener.onContact(t);
			}
		}
		if(listener != null) {//notify simulation listener
			listener.endStep(dt,unit);
		}
	}
	
	//collect and return number of particles around the sweep box
	public final int collectNeighbours(BoundingBox box,Particle[] array) {
		int index = 0;
		for(int i = 0;i < activeCount;++i) {
			if(MathUtil.overlaps(box,activeParticles[i].bounds)) {
				array[index++] = activeParticles[i];//particle within sweep?
			}
		}
		return index;
	}
	
	//clamp coordinate vector components to a grid
	public final void clampToGrid(Vec3 vec3) {
		// Each axis becomes -gridSize, 0 or gridSize. Example with 16 and 4: 5 gives 16, 3 gives 0
		// and -4 gives -16.
		vec3.x = vec3.x >= halfGridSize ? gridSize : vec3.x <= -halfGridSize ? -gridSize : 0;
		vec3.y = vec3.y >= halfGridSize ? gridSize : vec3.y <= -halfGridSize ? -gridSize : 0;
		vec3.z = vec3.z >= halfGridSize ? gridSize : vec3.z <= -halfGridSize ? -gridSize : 0;
	}
	
	//does nothing
	public final void onRest(Vec3 position) {
	}
	
	//check if movement is within one grid unit, and can be considered at rest
	public final boolean isAtRest(Vec3 vec3) {
		// Strict bounds: with gridSize 16, a component of 15 counts as resting and 16 does not.
		return vec3.x < gridSize && vec3.x > -gridSize && vec3.y < gridSize && vec3.y > -gridSize && vec3.z < gridSize && vec3.z > -gridSize;
	}
	
	//find contact with particle or rigid body primitive
	public final void findContacts(Vec3 prevPosition,Vec3 renderingPosition,Particle particle,Contact contact) {
		// -65536 (-1.0) marks no hit. Every caller treats a negative time as a miss.
		contact.time = -65536;
		Segment worldsection = frustumA;
		worldsection.set(prevPosition,renderingPosition);
		BoundingBox sweepTest = boundsScratch;
		sweepTest.set(prevPosition,prevPosition);
		sweepTest.expandBy(renderingPosition);
		neighbourCount = collectNeighbours(sweepTest,neighbours);
		for(int i = 0;i < neighbourCount;++i) {
			Particle other = neighbours[i];
			// The probing particle itself and particles of any kind other than 0 are never hit.
			if(particle != other && other.kind == 0) {
				probeContact.time = -65536;
				singleContact(other,worldsection,probeContact);
				if(probeContact.time >= 0) {
					if(contact.time < 0 || probeContact.time < contact.time) {
						contact.copyFrom(probeContact);
					} else if(contact.time == probeContact.time) {
						MathUtil.addVec(contact.normal,probeContact.normal);
						if(MathUtil.clampVec(contact.normal,gridSize)) {
							continue;
						}
						contact.copyFrom(probeContact);
					}
				}
			}
		}
		if(listener != null) {
			probeContact.time = -65536;
			listener.castSegment(worldsection,probeContact);
			if(probeContact.time >= 0) {
				if(contact.time < 0 || probeContact.time < contact.time) {
					contact.copyFrom(probeContact);
				} else if(contact.time == probeContact.time) {
					MathUtil.addVec(contact.normal,probeContact.normal);
					if(!MathUtil.clampVec(contact.normal,gridSize)) {
						contact.copyFrom(probeContact);
					}
				}
			}
		}
	}
	
	//find contact with another particle or rigid body primitive
	public final void findContactsWith(Particle particle,Vec3 prevPosition,Vec3 newPosition,Contact contact) {
		contact.time = -65536;
		if(particle.kind == 1) {
			return;//kind 1 particles don't collide
		}
		Segment worldsection = frustumA;
		worldsection.set(prevPosition,newPosition);
		for(int i = 0;i < neighbourCount;++i) {
			Particle neighbour = neighbours[i];
			if(particle != neighbour && neighbour.kind == 0) {
				probeContact.time = -65536;
				pairContact(particle,neighbour,worldsection,probeContact);
				if(probeContact.time >= 0) {
					if(contact.time < 0 || probeContact.time < contact.time) {
						contact.copyFrom(probeContact);
					} else if(contact.time == probeContact.time) {
						MathUtil.addVec(contact.normal,probeContact.normal);
						if(MathUtil.clampVec(contact.normal,gridSize)) {
							continue;
						}
						contact.copyFrom(probeContact);
					}
				}
			}
		}
		if(listener != null) {
			probeContact.time = -65536;
			listener.castParticle(worldsection,particle,probeContact);
			if(probeContact.time >= 0) {
				if(contact.time < 0 || probeContact.time < contact.time) {
					contact.copyFrom(probeContact);
				} else if(contact.time == probeContact.time) {
					MathUtil.addVec(contact.normal,probeContact.normal);
					if(!MathUtil.clampVec(contact.normal,gridSize)) {
						contact.copyFrom(probeContact);
					}
				}
			}
		}
	}
	
	//collide particle with another, testing each pair of their primitives
	public final void pairContact(Particle particle,Particle other,Segment worldsection,Contact contact) {
		BoundingBox sweepbox;
		scratchContact.clear();
		scratchContact.other = other;
		Primitive[] partsA = particle.primitives;
		int countA = particle.primitiveCount;
		Primitive[] partsB = other.primitives;
		int countB = other.primitiveCount;
		for(int i = 0;i < countA; ++i) {
			Primitive partA = partsA[i];
			for(int j = 0; j < countB; ++j) {
				Primitive partB = partsB[j];
				//primitive kinds: 0 box, 1 keyframe, 2 curve
				if(partA.kind == 0 && partB.kind == 0) {
					BoundingBox shapeA = partA.box;
					BoundingBox shapeB = partB.box;
                	sweepbox = boxTmpA;
                	sweepbox.set(shapeB);
                	MathUtil.expandBox(sweepbox, other.position);
                	MathUtil.subVec(sweepbox.max, shapeA.min);
                	MathUtil.subVec(sweepbox.min, shapeA.max);
                	boxContact(worldsection,sweepbox,scratchContact);
            	} else if(partA.kind == 0 && partB.kind == 1) {
                	BoundingBox shapeA = partA.box;
                	sweepbox = boxTmpA;
                	// keyframe.time is used as the radius of a box placed at the keyframe
                	// position, then moved by the other's position.
                	sweepbox.setRadius(partB.keyframe.time);
                	MathUtil.expandBox(sweepbox, partB.keyframe.position);
                	MathUtil.expandBox(sweepbox, other.position);
                	MathUtil.subVec(sweepbox.max, shapeA.min);
                	MathUtil.subVec(sweepbox.min, shapeA.max);
                	boxContact(worldsection,sweepbox,scratchContact);
            	} else if(partA.kind == 0 && partB.kind == 2) {
                	BoundingBox shapeA = partA.box;
                	sweepbox = boxTmpA;
                	partB.fillBox(sweepbox);
                	MathUtil.expandBox(sweepbox, other.position);
                	MathUtil.subVec(sweepbox.max, shapeA.min);
                	MathUtil.subVec(sweepbox.min, shapeA.max);
                	boxContact(worldsection,sweepbox,scratchContact);
            	} else if(partA.kind == 1 && partB.kind == 0) {
                	sweepbox = boxTmpA;
                	sweepbox.setRadius(partA.keyframe.time);
                	MathUtil.expandBox(sweepbox, partA.keyframe.position);
                	BoundingBox shapeB = boxTmpB;
                	shapeB.set(partB.box);
                	MathUtil.expandBox(shapeB, other.position);
                	MathUtil.subVec(shapeB.max, sweepbox.min);
                	MathUtil.subVec(shapeB.min, sweepbox.max);
                	boxContact(worldsection,shapeB,scratchContact);
            	} else if(partA.kind == 1 && partB.kind == 1) {
                	Vec3 position = scratchPos;
                	position.set(other.position);
                	MathUtil.subVec(position, partA.keyframe.position);
                	MathUtil.addVec(position, partB.keyframe.position);
                	Keyframe fromB = keyframe;
                	fromB.set(position,partB.keyframe.time + partA.keyframe.time);
                	keyframeContact(worldsection, fromB, scratchContact);
            	} else if(partA.kind == 1 && partB.kind == 2) {
                	Vec3 position = scratchPos;
                	position.set(other.position);
                	MathUtil.subVec(position, partA.keyframe.position);
                	MathUtil.addVec(position, partB.curve.origin);
                	Curve3 fromB = curve;
                	fromB.set(position,partB.curve.delta,partB.curve.bend + partA.keyframe.time);
                	curveContact(worldsection, fromB, scratchContact);
            	} else if(partA.kind == 2 && partB.kind == 0) {
                	sweepbox = boxTmpA;
                	partA.fillBox(sweepbox);
                	BoundingBox shapeB = boxTmpB;
                	shapeB.set(partB.box);
                	MathUtil.expandBox(shapeB, other.position);
                	MathUtil.subVec(shapeB.max, sweepbox.min);
                	MathUtil.subVec(shapeB.min, sweepbox.max);
                	boxContact(worldsection, shapeB, scratchContact);
            	} else if(partA.kind == 2 && partB.kind == 1) {
                	Vec3 position = scratchPos;
                	position.set(other.position);
                	MathUtil.subVec(position, partA.curve.origin);
                	MathUtil.addVec(position, partB.keyframe.position);
                	Curve3 fromB = curve;
                	fromB.set(position, partA.curve.delta, partA.curve.bend + partB.keyframe.time);
                	curveContact(worldsection, fromB, scratchContact);
            	} else if(partA.kind == 2 && partB.kind == 2) {
                	Vec3 position = scratchPos;
                	position.set(other.position);
                	MathUtil.subVec(position, partA.curve.origin);
                	MathUtil.addVec(position, partB.curve.origin);
                	Curve3 fromB = curve;
                    fromB.set(position,partA.curve.delta,partA.curve.bend + partB.curve.bend);
                    curveContact(worldsection, fromB, scratchContact);
            	}
                // The merge rule for equal times matches findContacts.
                if(scratchContact.time < 0) {
                	continue;
            	}
                if(contact.time < 0 || scratchContact.time < contact.time) {
                	contact.copyFrom(scratchContact);
            	} else if(contact.time == scratchContact.time) {
                    MathUtil.addVec(contact.normal, scratchContact.normal);
                    if(MathUtil.clampVec(contact.normal,gridSize)) {
                    	continue;
                	}
                    contact.copyFrom(scratchContact);
            	}
			}
		}
	}
	
	//collide segment with the primitives of a particle
	public final void singleContact(Particle other,Segment worldsection,Contact contact) {
		scratchContact.clear();
		scratchContact.other = other;
		BoundingBox boundingbox;
		Primitive[] array = other.primitives;
		int count = other.primitiveCount;
		for(int i = 0;i < count;++i) {
			Primitive si = array[i];
			switch(si.kind) {
				case 0://box
					boundingbox = boxTmpA;
					boundingbox.set(si.box);
					MathUtil.expandBox(boundingbox,other.position);
					boxContact(worldsection,boundingbox,scratchContact);
        			break;
				case 1://keyframe
					keyframe.set(si.keyframe);
					MathUtil.expandBox(keyframe,other.position);
					keyframeContact(worldsection,keyframe,scratchContact);
					break;
				case 2://curve
					curve.copyFrom(si.curve);
					MathUtil.expandBox(curve,other.position);
					curveContact(worldsection,curve,scratchContact);
					break;
				default:
					break;
			}
			if(scratchContact.time >= 0) {
				if(contact.time < 0 || scratchContact.time < contact.time) {
					contact.copyFrom(scratchContact);
				} else if(contact.time == scratchContact.time) {
					MathUtil.addVec(contact.normal,scratchContact.normal);
					if(MathUtil.clampVec(contact.normal,gridSize)) {
						continue;
					}
					contact.copyFrom(scratchContact);
				}
			}
		}
	}
	
	//test segment against box, face normal will be updated
	public final void boxContact(Segment worldsection,BoundingBox boundingbox,Contact contact) {
		// The box is copied into boxTmpC, so the caller's box is not changed.
		BoundingBox inflated = boxTmpC;
		inflated.set(boundingbox);
		if(MathUtil.overlaps(worldsection.origin,inflated)) {
			int dMinX = Math.abs(worldsection.origin.x - inflated.min.x);
			int dMinY = Math.abs(worldsection.origin.y - inflated.min.y);
			int dMinZ = Math.abs(worldsection.origin.z - inflated.min.z);
			int dMaxX = Math.abs(worldsection.origin.x - inflated.max.x);
			int dMaxY = Math.abs(worldsection.origin.y - inflated.max.y);
			int dMaxZ = Math.abs(worldsection.origin.z - inflated.max.z);
			if(dMinX <= dMinY && dMinX <= dMinZ && dMinX <= dMaxX && dMinX <= dMaxY && dMinX <= dMaxZ) {
				if(MathUtil.dot(worldsection.delta,MathUtil.LEFT) < 0) {
					contact.normal.set(MathUtil.LEFT);
				} else {
					return;
				}
			}
			else if(dMinY <= dMinZ && dMinY <= dMaxX && dMinY <= dMaxY && dMinY <= dMaxZ) {
				if(MathUtil.dot(worldsection.delta,MathUtil.FORWARD) < 0) {
					contact.normal.set(MathUtil.FORWARD);
				} else {
					return;
				}
			}
			else if(dMinZ <= dMaxX && dMinZ <= dMaxY && dMinZ <= dMaxZ) {
				if(MathUtil.dot(worldsection.delta,MathUtil.DOWN) < 0) {
					contact.normal.set(MathUtil.DOWN);
				} else {
					return;
				}
			}
			else if(dMaxX <= dMaxY && dMaxX <= dMaxZ) {
				if(MathUtil.dot(worldsection.delta,MathUtil.RIGHT) < 0) {
					contact.normal.set(MathUtil.RIGHT);
				} else {
					return;
				}
			}
			else if(dMaxY <= dMaxZ) {
				if(MathUtil.dot(worldsection.delta,MathUtil.BACK) < 0) {
					contact.normal.set(MathUtil.BACK);
				} else {
					return;
				}
			}
			else if(MathUtil.dot(worldsection.delta,MathUtil.UP) < 0) {
				contact.normal.set(MathUtil.UP);
			} else {
				return;
			}
			contact.time = 0;
			contact.point.set(worldsection.origin);
		}
		else {
			contact.time = MathUtil.sweepBox(worldsection,inflated,contact.point,contact.normal);
		}
	}
	
	//test segment against a keyframe, pushing out if the origin is already inside
	public final void keyframeContact(Segment worldsection,Keyframe keyframe,Contact contact) {
		// A start inside the keyframe gives a contact at time 0 whose normal points from the
		// keyframe centre to the start, clamped by gridSize. Motion outward with a dot above
		// gridSize counts as no contact.
		if(MathUtil.overlaps(worldsection.origin,keyframe)) {
			Vec3 delta = scratchC;
			delta.set(worldsection.origin);
			MathUtil.subVec(delta,keyframe.position);
			MathUtil.clampVec(delta,gridSize);
			int dot = MathUtil.dot(delta,worldsection.delta);
            if(dot > gridSize) {
            	contact.time = -65536;
            } else {
            	contact.time = 0;
                contact.point.set(worldsection.origin);
                // withinRange writes the normal only for a delta longer than gridSize.
                if(!MathUtil.withinRange(contact.normal,delta,gridSize)) {
                	contact.normal.set(delta);
                }
            }
		} else {
			contact.time = MathUtil.sweepKeyframe(worldsection,keyframe,contact.point,contact.normal);
		}
	}
	
	//test segment against a curve via its closest point
	public final void curveContact(Segment frustum,Curve3 curve3,Contact contact) {
		Vec3 a = scratchA;
		Vec3 centroid = scratchB;
		Segment segment = frustumB;
		segment.origin = curve3.origin;
		segment.delta = curve3.delta;
		MathUtil.sweepSegment(a,centroid,segment,frustum,gridSize);
		keyframe.set(a,curve3.bend);
		keyframeContact(frustum,keyframe,contact);
	}
	
	//apply friction to particle
	public final void applyDamping(Particle particle,Vec3 velocity,Particle resting,int unit,Vec3 damping) {
        damping.set(MathUtil.ZERO);
        if(resting == null || particle.invMass <= 0 || resting.invMass == 0 || particle.frictionScale <= 0 && particle.bounceScale <= 0) {
        	return;
    	}
        Vec3 dragDelta = tmpP;
        dragDelta.set(MathUtil.ZERO);
        Vec3 bounceAcceleration = tmpQ;
        bounceAcceleration.set(MathUtil.ZERO);
        Vec3 opposingBounceAccel = tmpR;
        opposingBounceAccel.set(MathUtil.ZERO);
        Vec3 opposingNormal = tmpS;
        opposingNormal.set(MathUtil.ZERO);
        // Normal load: gravity along lastNormal, times gravityScale and invMass, plus the force
        // along lastNormal.
        int normalGravitatedSpeed = (int)((long)MathUtil.dot(gravity, particle.lastNormal) * particle.gravityScale >> 16);
        normalGravitatedSpeed = (int)((long)normalGravitatedSpeed * particle.invMass >> 16);
        normalGravitatedSpeed += MathUtil.dot(particle.force, particle.lastNormal);
        MathUtil.subVec(dragDelta, velocity, resting.velocity);
        int normalLength = MathUtil.length(dragDelta);
        if(normalGravitatedSpeed == 0 || normalLength <= 0) {
        	return;
    	}
        // Unit direction of the velocity relative to the support. Friction is its direction times
        // the load, times frictionScale and unit.
        MathUtil.divVec(opposingNormal,dragDelta,normalLength);
        MathUtil.scaleVec(bounceAcceleration, opposingNormal, normalGravitatedSpeed);
        MathUtil.scaleVec(damping, bounceAcceleration, particle.frictionScale);
        MathUtil.scaleVec(damping,unit);
        // The opposing term is the negated relative velocity times invMass, plus the force along
        // the direction times unit.
        MathUtil.scaleVec(opposingBounceAccel, dragDelta, -particle.invMass);
        MathUtil.scaleVec(opposingNormal,MathUtil.dot(particle.force, opposingNormal));
        MathUtil.scaleVec(opposingNormal,unit);
        MathUtil.addVec(opposingBounceAccel,opposingNormal);
        // When the opposing term is larger, damping becomes the direction times the load times
        // bounceScale, with no unit scaling. Otherwise damping is the opposing term divided by
        // unit.
        if(MathUtil.magnitude(opposingBounceAccel) > MathUtil.magnitude(damping)) {
        	MathUtil.scaleVec(damping, bounceAcceleration, particle.bounceScale);
        } else {
        	MathUtil.divVec(damping, opposingBounceAccel, unit);
        }
    }
	
}
