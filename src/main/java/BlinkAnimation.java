/**
 * Moves its sprite along one axis (15 x, 16 y) by a fixed number of pixels per tick.
 * Mode 7 wraps from one bound to the other, 10 moves freely, otherwise it bounces between the bounds.
 */
public final class BlinkAnimation extends PropertyTrack {

	public BlinkAnimation(Sprite sprite, int axis) {
		super(sprite, axis);
	}

	public final void update() {
		if (owner == null || state == 9) {
			return;
		}
		// Param 5 picks the axis: 16 moves y, anything else x.
		int coord = getParam(5) == 16 ? 1 : 0;
		int p = owner.position[coord] + m_step;
		int upper = getParam(0);
		int lower = getParam(1);
		switch (mode) {
			case 7:
				// Wrapping happens only past the bound the step is heading towards.
				if (m_step < 0 && p < lower) {
					p = upper;
				} else if (m_step > 0 && p > upper) {
					p = lower;
				}
				break;
			case 10:
				break;
			default:
				if (p < lower || p > upper) {
					m_step = -m_step;
					// Lower 0, upper 100, position 98 and step 5 gives 100 with step -5.
					p = p < lower ? lower : upper;
					notifyOwner(8);
				}
				break;
		}
		owner.position[coord] = p;
	}
}
