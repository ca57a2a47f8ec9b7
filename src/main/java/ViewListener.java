/**
 * Makes the views that an Anchor shows one at a time.
 */
public interface ViewListener {

	int[] getViewBounds();

	Sprite createView(int id, int index, int base);

	boolean initView(int id, Sprite view);

	void onViewChanged(int id);
}
