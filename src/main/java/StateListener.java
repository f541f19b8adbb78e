/**
 * Callback interface that receives a PaintState contact record through accept.
 */
public interface StateListener {
    void accept(PaintState state);
}
