/**
 * Receives what happens to a sprite: Sprite.listener.
 */
public interface ActionListener {

	// the sprite has finished, expired or was disposed
	void onItemAdded(Sprite sprite);

	// the sprite's animation was replaced
	void onItemRemoved(Sprite sprite);

	// asked on every advance
	boolean canSelectItem(Sprite sprite);

	// an event of one of the sprite's property tracks
	boolean onItemPointer(Sprite sprite, int format, int value);

	// the sprite's event timer expired
	void onItemSelected(Sprite sprite, int event);
}
