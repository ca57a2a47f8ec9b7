/**
 * Base for tracks that move one value of a sprite: it holds the owner, the driven axis, a min and
 * max range, a state, a step and a mode, read and written through numbered params where 0 is max,
 * 1 min, 2 state, 3 step, 4 mode and 5 the read-only axis. Subclasses implement update and report
 * moves through notifyOwner.
 */
public abstract class PropertyTrack
{

	protected Sprite owner;
	protected int m_step;
	protected int maxValue;
	protected int minValue;
	protected int state;
	protected int mode;
	protected int axis;

	public PropertyTrack(Sprite sprite, int i)
	{
		state = 18;
		axis = 17;
		owner = sprite;
		axis = i;
		// Axes 16 and 15 start with min and max both at the owner's position[1] or position[0].
		switch(i)
		{
			case 16:
				setParam(1, sprite.position[1]);
				setParam(0, sprite.position[1]);
				break;

			case 15:
				setParam(1, sprite.position[0]);
				setParam(0, sprite.position[0]);
				break;

			default:
				setParam(1, 0xc0000000);
				setParam(0, 0x7fffffff);
				break;
		}
	}

	public boolean setParam(int i, int j)
	{
		switch(i)
		{
			case 0:
				maxValue = j;
				// Range changes make the owner lay out its anchors again.
				if(owner != null)
				{
					owner.layoutAnchors();
				}
				return true;

			case 1:
				minValue = j;
				if(owner != null)
				{
					owner.layoutAnchors();
				}
				return true;

			case 2:
				state = j;
				return true;

			case 3:
				m_step = j;
				return true;

			case 4:
				mode = j;
				return true;
		}
		// Unknown indexes return false here and -1 from getParam.
		return false;
	}

	public int getParam(int i)
	{
		switch(i)
		{
			case 0:
				return maxValue;

			case 1:
				return minValue;

			case 2:
				return state;

			case 3:
				return m_step;

			case 4:
				return mode;

			case 5:
				return axis;
		}
		return -1;
	}

	public abstract void update();

	protected final boolean notifyOwner(int i)
	{
		// Without a listener a move is allowed; owner must be non-null here, which invalidate
		// breaks.
		if(owner.listener != null)
		{
			return owner.listener.onSpriteMoved(owner, axis, i);
		}
		return true;
	}

	public final void invalidate()
	{
		owner = null;
	}

	public final boolean isValid()
	{
		return owner != null;
	}

	public void attach(Sprite sprite, int i)
	{
		owner = sprite;
		axis = i;
		state = 18;
	}
}
