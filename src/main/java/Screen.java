public interface Screen {
	void onAttach(Lerp engine, HopEntity entity, PaintState model);
	void onScroll(int scrollX, int scrollY);
	void onResize(int width, int height);
	/**
	 * Each drag phase passes the target entity and pointer coordinates.
	 */
	void onDragStart(HopEntity target, int pointX, int pointY);
	void onDragMove(HopEntity target, int pointX, int pointY);
	void onDragEnd(HopEntity target, int pointX, int pointY);
}
