public interface ApolloStudio {
	/**
	 * Asked for an extra contact along the body's motion. A hit sets model.color to its time
	 * (0..65536), and must set model.fillBrush to the body hit (non-null).
	 */
	void onContact(Lerp engine, HopEntity entity, PaintState model);
	void onStepBegin(int dt, int fixedDt);
	void onStepDone(int dt, int fixedDt);
	/**
	 * Each phase of a locked body's step passes the body and the step time (ms, and seconds in
	 * 16.16).
	 */
	void onBodyBefore(HopEntity target, int dt, int fixedDt);
	void onBodyIntegrated(HopEntity target, int dt, int fixedDt);
	void onBodyDone(HopEntity target, int dt, int fixedDt);
}
