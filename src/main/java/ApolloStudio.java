public interface ApolloStudio {
	/**
	 * Asked for an extra contact along the body's motion. A contact found sets hit.time to its
	 * time (0..65536), and must set hit.other to the body hit (non-null).
	 */
	void onContact(Lerp motion, HopEntity body, PaintState hit);
	void onStepBegin(int dt, int fixedDt);
	void onStepDone(int dt, int fixedDt);
	/**
	 * Each phase of a locked body's step passes the body and the step time (ms, and seconds in
	 * 16.16).
	 */
	void onBodyBefore(HopEntity body, int dt, int fixedDt);
	void onBodyIntegrated(HopEntity body, int dt, int fixedDt);
	void onBodyDone(HopEntity body, int dt, int fixedDt);
}
