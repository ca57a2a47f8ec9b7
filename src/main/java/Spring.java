/**
 * Moves its owner's y coordinate as a body falling under gravity and bouncing off a floor, in
 * BaseCanvas fixed point. Each update steps the position, applies gravity, clamps speed to
 * maxSpeed in either direction and writes the rounded pixel back. Crossing the floor with positive
 * speed reverses the speed minus damping. The body settles when no speed is left or the bounce
 * limit is hit. Owner notifications 8, 9 and 10 mark these events, and a false return ends the
 * update early.
 */
public final class Spring
extends PropertyTrack {

	private int speed;

	private int gravity;

	private int maxSpeed;

	private int damping;

	private int position;

	private int floor;

	private int maxBounces;

	private int lastPixel;

	private int bounceCount;

	private int impulse = 0;

	public Spring(Sprite sprite) {
		super(sprite, 16);
		attach(sprite, 16);
	}

	/**
	 * Defaults: damping 409 and gravity are in raw fixed units, and top speed is 10 pixels. The
	 * floor sits at Integer.MAX_VALUE, so no bounce happens until one is set, and maxBounces is
	 * 127, which update treats as no limit.
	 */
	public final void attach(Sprite sprite, int track) {
		super.attach(sprite, track);
		gravity = BaseCanvas.GRAVITY;
		damping = 409;
		maxSpeed = BaseCanvas.toFixed(10);
		floor = 0x7FFFFFFF;
		maxBounces = 127;
		lastPixel = 0x7FFFFFFF;
		bounceCount = 0;
		setParam(3, 0);
		setParam(2, 90801);
		super.setParam(0, BaseCanvas.fromFixed(floor));
		position = BaseCanvas.toFixed(sprite.position[1]);
	}

	public final void update() {
		if (state == 90800) {
			return;
		}
		if (owner.position[1] != lastPixel) {
			position = BaseCanvas.toFixed(owner.position[1]);
		}
		// Between updates, lastPixel holds the pixel last written, for spotting outside moves.
		// From here on it holds the fixed position before this step, which the bounce uses to
		// measure the distance to the floor.
		lastPixel = position;
		int previousSpeed = speed;
		// When a non-zero impulse is no larger than the speed, the step is the impulse, negated
		// when speed is not positive. Speed 3 px with impulse 1 px steps 1 px; speed -3 px steps
		// -1 px.
		position += ((impulse == 0 || Math.abs(impulse) > Math.abs(speed)) ? speed : (speed > 0 ? impulse : -impulse));
		if (position >= floor && speed > 0) {
			if (bounceCount >= maxBounces && maxBounces != 127) {
				if (getParam(4) == 9) {
					if (!settle(floor)) {
						return;
					}
				} else if (!notifyOwner(10)) {
					return;
				}
			} else {
				// bounce: reverse the speed, minus damping, with gravity for the part of the step before the floor
				int overshoot = position - floor;
				int distance = floor - lastPixel;
				int fraction = 0;
				// fraction is the share of the step taken before reaching the floor, in FIXED_ONE
				// units: 1 px to the floor at 4 px per step gives a quarter.
				fraction = previousSpeed != 0 ? BaseCanvas.divideFixed(distance, previousSpeed) : BaseCanvas.FIXED_ONE;
				speed += Math.abs(BaseCanvas.multiplyFixed(gravity, fraction));
				speed -= damping;
				if (speed <= 0) {
					if (!settle(floor)) {
						return;
					}
					owner.position[1] = BaseCanvas.roundFixed(position);
					return;
				}
				speed = -speed;
				speed += gravity;
				int rebound = 0;
				if (fraction != BaseCanvas.FIXED_ONE) {
					rebound = BaseCanvas.multiplyFixed(gravity, BaseCanvas.FIXED_ONE - fraction);
					speed += Math.abs(rebound);
				}
				if (getParam(2) != 90800) {
					position = floor - overshoot;
					if (!notifyOwner(8)) {
						return;
					}
				}
				bounceCount += 1;
			}
		} else {
			speed += gravity;
		}
		if (speed <= -maxSpeed) {
			speed = -maxSpeed;
		} else if (speed > maxSpeed) {
			speed = maxSpeed;
		}
		owner.position[1] = BaseCanvas.roundFixed(position);
		lastPixel = owner.position[1];
	}

	private final boolean settle(int restPosition) {
		speed = 0;
		position = restPosition;
		setParam(2, 90800);
		return notifyOwner(9);
	}

	public final int getParam(int parameter) {
		switch (parameter) {
			case 3: {
				return BaseCanvas.fromFixed(speed);
			}
			case 21100210: {
				return gravity;
			}
			case 21100211: {
				return damping;
			}
			case 21100212: {
				return maxSpeed;
			}
			case 21100213: {
				return floor;
			}
			case 21100214: {
				return maxBounces;
			}
			case 21100216: {
				return position;
			}
			case 10220220: {
				return speed;
			}
		}
		return super.getParam(parameter);
	}

	public final boolean setParam(int parameter, int value) {
		switch (parameter) {
			case 3: {
				speed = BaseCanvas.toFixed(value);
				return true;
			}
			case 18101001: {
				impulse = BaseCanvas.toFixed(value);
				return true;
			}
			case 10220220: {
				speed = value;
				return true;
			}
			case 2: {
				// Only 90803 is handled here, restarting the bounce count; other state values go
				// to PropertyTrack.
				if (value == 90803) {
					state = 90801;
					bounceCount = 0;
					return true;
				}
				break;
			}
			case 21100210: {
				gravity = value;
				return true;
			}
			case 21100211: {
				damping = value;
				return true;
			}
			case 21100212: {
				maxSpeed = value;
				return true;
			}
			case 21100213: {
				floor = value;
				super.setParam(0, BaseCanvas.fromFixed(floor));
				return true;
			}
			case 21100214: {
				maxBounces = value;
				return true;
			}
			case 21100216: {
				position = value;
				return true;
			}
		}
		return super.setParam(parameter, value);
	}

}
