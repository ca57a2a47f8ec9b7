/**
 * Moves its owner sprite in a straight line toward a target at constant speed, keeping the
 * sub-pixel position in BaseCanvas fixed point and writing rounded pixels back to the owner on
 * each update. Setting either target coordinate re-reads the owner's place and recomputes velocity
 * from direction times speed. In mode 9 the movement ends once the sprite is within one step or
 * lands on the target pixel; it then sets param 2 to 9 and notifies the owner with 9. Target
 * values are fixed point, and speed is set in whole pixels through id 3 or as raw fixed point
 * through 10220220.
 */
public final class Glider
extends PropertyTrack {

	private int[] velocity = new int[2];

	private int[] direction = new int[2];

	private int[] fixedPosition = new int[2];

	private int[] pixelPosition = new int[2];

	private int[] target = new int[2];

	private int[] targetPixel = new int[2];

	private int speed;

	public Glider(Sprite sprite) {
		super(sprite, 17);
		setParam(4, 9);
		setParam(3, 5);
		// The range limits start at the owner's coordinate on whichever axis this track is
		// anchored to.
		if (owner.xAnchor == this) {
			maxValue = owner.position[0];
			minValue = owner.position[0];
		} else {
			maxValue = owner.position[1];
			minValue = owner.position[1];
		}
		fixedPosition[0] = BaseCanvas.toFixed(owner.position[0]);
		fixedPosition[1] = BaseCanvas.toFixed(owner.position[1]);
		pixelPosition[0] = owner.position[0];
		pixelPosition[1] = owner.position[1];
	}

	public final void update() {
		if (state == 9) {
			return;
		}
		// the owner was moved from outside: restart from its new place
		if (owner.position[0] != pixelPosition[0] || owner.position[1] != pixelPosition[1]) {
			fixedPosition[0] = BaseCanvas.toFixed(owner.position[0]);
			fixedPosition[1] = BaseCanvas.toFixed(owner.position[1]);
			recomputeVelocity();
		}
		// i flags arrival: either the snap below or the rounded pixels matching targetPixel sets
		// it, and the state change happens only after the owner has been moved.
		int i = 0;
		if (mode == 9) {
			// closer than one step: snap onto the target
			if (BaseCanvas.vectorLength(BaseCanvas.vectorSubtract(fixedPosition, target)) < speed) {
				fixedPosition[0] = target[0];
				fixedPosition[1] = target[1];
				velocity[0] = 0;
				velocity[1] = 0;
				i = 1;
			}
		}
		fixedPosition[0] += velocity[0];
		fixedPosition[1] += velocity[1];
		pixelPosition[0] = BaseCanvas.roundFixed(fixedPosition[0]);
		pixelPosition[1] = BaseCanvas.roundFixed(fixedPosition[1]);
		if (i == 0 && mode == 9) {
			if (pixelPosition[0] == targetPixel[0] && pixelPosition[1] == targetPixel[1]) {
				i = 1;
			}
		}
		// pixelPosition mirrors what is written here, so the next update can tell an outside move
		// apart from its own.
		owner.position[0] = pixelPosition[0];
		owner.position[1] = pixelPosition[1];
		if (i != 0) {
			setParam(2, 9);
			notifyOwner(9);
		}
	}

	public final boolean setParam(int paramId, int paramValue) {
		switch (paramId) {
			case 3: {
				speed = BaseCanvas.toFixed(paramValue);
				int[] speeds = new int[] {
					speed,
					speed
				};
				velocity = BaseCanvas.vectorMultiply(direction, speeds);
				return true;
			}
			case 10220220: {
				speed = paramValue;
				int[] speeds = new int[] {
					speed,
					speed
				};
				velocity = BaseCanvas.vectorMultiply(direction, speeds);
				return true;
			}
			case 10220212: {
				// Only this axis is re-read from the owner; the other axis keeps its sub-pixel
				// value.
				fixedPosition[0] = BaseCanvas.toFixed(owner.position[0]);
				target[0] = paramValue;
				targetPixel[0] = BaseCanvas.roundFixed(paramValue);
				recomputeVelocity();
				return true;
			}
			case 10220213: {
				fixedPosition[1] = BaseCanvas.toFixed(owner.position[1]);
				target[1] = paramValue;
				targetPixel[1] = BaseCanvas.roundFixed(paramValue);
				recomputeVelocity();
				return true;
			}
		}
		return super.setParam(paramId, paramValue);
	}

	public final int getParam(int paramId) {
		switch (paramId) {
			case 3: {
				return BaseCanvas.fromFixed(speed);
			}
			case 10220220: {
				return speed;
			}
			case 2011021: {
				return velocity[0];
			}
			case 2011022: {
				return velocity[1];
			}
			case 10220212: {
				return target[0];
			}
			case 10220213: {
				return target[1];
			}
		}
		return super.getParam(paramId);
	}

	private void recomputeVelocity() {
		direction = BaseCanvas.vectorDirection(fixedPosition, target);
		int[] speeds = new int[] {
			speed,
			speed
		};
		velocity = BaseCanvas.vectorMultiply(direction, speeds);
	}

}
