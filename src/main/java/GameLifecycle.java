/**
 * Declares the start, stop and pause callbacks that an implementing class must provide.
 */
public interface GameLifecycle {

	void onStart();

	void onStop();

	void onPause();

}
