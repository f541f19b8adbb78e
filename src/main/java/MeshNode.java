/*
 * Draws a flat, double-sided coloured quad as an M3G Mesh stretched from a start point to an end
 * point, like a ribbon or beam. build creates the mesh, attaches it to the parent's Group if there
 * is one, stores both points and calls updateTransform. updateTransform rebuilds an orthonormal
 * frame whose Z axis runs along the segment, then scales the quad to the segment's length and to
 * size across. The node is hidden when the segment has zero length or points straight up or down.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class MeshNode extends AbstractSceneNode {
   public Mesh mesh;
   public Appearance appearance;
   public int size;
   public Vec3 offset;
   public Vec3 endPoint;
   public Vec3 axisZ;
   public Vec3 axisY;
   public Vec3 axisX;

   /**
    * Bit 128 is added on top of bit 2 set by AbstractSceneNode; culling is turned off so the quad
    * shows from both sides, and layer 1 sets its place in M3G's render order.
    */
   public MeshNode(Engine engine) {
      super(engine);
      this.appearance = new Appearance();
      this.size = 65536;
      this.offset = new Vec3();
      this.endPoint = new Vec3();
      this.axisZ = new Vec3();
      this.axisY = new Vec3();
      this.axisX = new Vec3();
      this.flags |= 128;
      PolygonMode mode;
      (mode = new PolygonMode()).setCulling(PolygonMode.CULL_NONE);
      this.appearance.setPolygonMode(mode);
      this.appearance.setLayer(1);
   }

   public void dispose() {
      this.clearMesh();
      super.dispose();
   }

   public void setVisible(boolean visible) {
      // Needs a built mesh: node is null before build and after clearMesh.
      this.node.setRenderingEnable(visible);
   }

   public void build(int color, boolean flag, String name, int size, Vec3 start, Vec3 end) {
      this.clearMesh();
      VertexBuffer buffer = new VertexBuffer();
      VertexArray positions;
      // unit quad in the XZ plane, x in [-1, 1] and z in [0, 1]
      (positions = new VertexArray(4, 3, 1)).set(0, 4, new byte[]{1, 0, 0, -1, 0, 0, 1, 0, 1, -1, 0, 1});
      // Scale 1.0 with no bias keeps the byte coordinates as they are.
      buffer.setPositions(positions, 1.0F, (float[])null);
      buffer.setDefaultColor(color);
      // One strip of four vertices forms the two triangles of the quad.
      TriangleStripArray strip = new TriangleStripArray(0, new int[]{4});
      this.mesh = new Mesh(buffer, strip, this.appearance);
      this.node = this.mesh;
      // addChild attached only the node that existed at that time, so a new mesh must join the
      // parent's Group here.
      if(this.parent != null) {
         this.parent.group.addChild(this.node);
      }

      this.offset.set(start);
      this.endPoint.set(end);
      this.size = size;
      this.updateTransform();
   }

   /**
    * Detaches the node from whatever Group holds it before dropping both references, so build
    * never leaves an old quad in the scene.
    */
   public final void clearMesh() {
      if(this.node != null && this.node.getParent() != null) {
         ((Group)this.node.getParent()).removeChild(this.node);
      }

      this.node = null;
      this.mesh = null;
   }

   public void setEndPoint(Vec3 end) {
      this.endPoint.set(end);
      this.updateTransform();
   }

   // Orients the quad so its Z axis runs from offset to endPoint and stretches it to that length
   public final void updateTransform() {
      // axisZ becomes endPoint minus offset; its length is kept for the final scale.
      MathUtil.sub(this.axisZ, this.endPoint, this.offset);
      int length;
      // With zero length there is no direction, so the node is hidden and its previous transform
      // is left in place.
      if((length = MathUtil.length(this.axisZ)) == 0) {
         this.setVisible(false);
      } else {
         MathUtil.divide(this.axisZ, length);
         // A direction exactly along up or down would make the cross product with up zero, so that
         // case is hidden instead.
         if(!this.axisZ.isEqual(MathUtil.up) && !this.axisZ.isEqual(MathUtil.down)) {
            this.setVisible(true);
            MathUtil.cross(this.axisX, this.axisZ, MathUtil.up);
            MathUtil.normalize(this.axisX, 0);
            MathUtil.cross(this.axisY, this.axisX, this.axisZ);
            // The Transform and its 16-float array are created once and reused on every update;
            // element 15 is set to 1 and 12 to 14 stay 0, giving the bottom row 0, 0, 0, 1.
            if(this.transform == null) {
               this.transform = new Transform();
               this.matrixElements = new float[16];
               this.matrixElements[15] = 1.0F;
            }

            // Transform.set reads row-major values, so columns 0, 1 and 2 take axisX, axisY and
            // axisZ, and column 3 takes offset as the translation.
            this.matrixElements[0] = MathUtil.toFloat(this.axisX.x);
            this.matrixElements[4] = MathUtil.toFloat(this.axisX.y);
            this.matrixElements[8] = MathUtil.toFloat(this.axisX.z);
            this.matrixElements[1] = MathUtil.toFloat(this.axisY.x);
            this.matrixElements[5] = MathUtil.toFloat(this.axisY.y);
            this.matrixElements[9] = MathUtil.toFloat(this.axisY.z);
            this.matrixElements[2] = MathUtil.toFloat(this.axisZ.x);
            this.matrixElements[6] = MathUtil.toFloat(this.axisZ.y);
            this.matrixElements[10] = MathUtil.toFloat(this.axisZ.z);
            this.matrixElements[3] = MathUtil.toFloat(this.offset.x);
            this.matrixElements[7] = MathUtil.toFloat(this.offset.y);
            this.matrixElements[11] = MathUtil.toFloat(this.offset.z);
            this.transform.set(this.matrixElements);
            // The quad's local z in [0, 1] is scaled by length, so it ends exactly at endPoint;
            // for example a segment of length 3 maps z = 1 to 3 units along axisZ, and x in [-1,
            // 1] spans twice size.
            this.transform.postScale(MathUtil.toFloat(this.size), 1.0F, MathUtil.toFloat(length));
            ((Transformable)this.node).setTransform(this.transform);
         } else {
            this.setVisible(false);
         }
      }
   }
}
