/**
 * Base for scene nodes that adds bit 2 to the inherited flags.
 */
public abstract class AbstractSceneNode extends SceneNode {
   public AbstractSceneNode(Engine engine) {
      super(engine);
      this.flags |= 2;
   }
}
