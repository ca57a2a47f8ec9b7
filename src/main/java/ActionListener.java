/**
 * Receives what happens to a sprite: Sprite.listener.
 */
public interface ActionListener {

	// the sprite has finished, expired or was disposed
	void onSpriteExpired(Sprite sprite);

	// the sprite's animation was replaced
	void onAnimationChange(Sprite sprite);

	// asked on every advance
	boolean keepsSprite(Sprite sprite);

	// an event of one of the sprite's property tracks
	boolean onSpriteMoved(Sprite sprite, int axis, int value);

	// the sprite's event timer expired
	void onItemSelected(Sprite sprite, int event);
}
