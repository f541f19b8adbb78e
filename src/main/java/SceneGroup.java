/*
 * Keeps child scene nodes in an array that mirrors an M3G Group, so the engine's tree and the
 * rendered graph change together. addChild detaches the child from any earlier parent, appends it,
 * sets its parent and adds its node to the Group when it has one. removeChild undoes each of those
 * steps.
 */
import javax.microedition.m3g.Group;

public class SceneGroup extends SceneNode {
   public SceneNode[] children = new SceneNode[0];
   public int childCount;
   public Group group;

   public SceneGroup(Engine engine) {
      super(engine);
      this.flags |= 1;
      this.group = new Group();
      this.node = this.group;
   }

   public void dispose() {
      // each child removes itself from this group when disposed
      while(this.childCount > 0) {
         this.children[0].dispose();
      }

      super.dispose();
   }

   public void addChild(SceneNode child) {
      if(child.parent != null) {
         child.parent.removeChild(child);
      }

      // Grows by exactly one slot when full, so capacity equals the largest count reached.
      if(this.children.length < this.childCount + 1) {
         SceneNode[] grown = new SceneNode[this.childCount + 1];
         System.arraycopy(this.children, 0, grown, 0, this.children.length);
         this.children = grown;
      }

      this.children[this.childCount] = child;
      ++this.childCount;
      child.setParent(this);
      if(child.node != null) {
         this.group.addChild(child.node);
      }

   }

   public boolean removeChild(SceneNode child) {
      int index = 0;

      // Children are matched by reference; when the child is absent, index reaches childCount and
      // the method returns false.
      while(index < this.childCount && this.children[index] != child) {
         ++index;
      }

      if(index != this.childCount) {
         this.children[index] = null;
         // Shifts later children down one place to keep their order; removing index 1 of 4 moves
         // entries 2 and 3 to 1 and 2, then clears slot 3.
         System.arraycopy(this.children, index + 1, this.children, index, this.childCount - (index + 1));
         --this.childCount;
         this.children[this.childCount] = null;
         if(child.node != null) {
            this.group.removeChild(child.node);
         }

         child.setParent((SceneGroup)null);
         return true;
      } else {
         return false;
      }
   }

   public final int getChildCount() {
      return this.childCount;
   }

   public final SceneNode getChild(int index) {
      return this.children[index];
   }
}
