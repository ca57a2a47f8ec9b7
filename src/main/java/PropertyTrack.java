public abstract class PropertyTrack
{

	protected Sprite owner;
	protected int m_step;
	protected int maxValue;
	protected int minValue;
	protected int state;
	protected int mode;
	protected int m_format;

	public PropertyTrack(Sprite sprite, int i)
	{
		state = 18;
		m_format = 17;
		owner = sprite;
		m_format = i;
		switch(i)
		{
			case 16: // '\020'
				setParam(1, ((Sprite) (sprite)).position[1]);
				setParam(0, ((Sprite) (sprite)).position[1]);
				break;

			case 15: // '\017'
				setParam(1, ((Sprite) (sprite)).position[0]);
				setParam(0, ((Sprite) (sprite)).position[0]);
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
			case 0: // '\0'
				maxValue = j;
				if(owner != null)
				{
					owner.layoutAnchors();
				}
				return true;

			case 1: // '\001'
				minValue = j;
				if(owner != null)
				{
					owner.layoutAnchors();
				}
				return true;

			case 2: // '\002'
				state = j;
				return true;

			case 3: // '\003'
				m_step = j;
				return true;

			case 4: // '\004'
				mode = j;
				return true;
		}
		return false;
	}

	public int getParam(int i)
	{
		switch(i)
		{
			case 0: // '\0'
				return maxValue;

			case 1: // '\001'
				return minValue;

			case 2: // '\002'
				return state;

			case 3: // '\003'
				return m_step;

			case 4: // '\004'
				return mode;

			case 5: // '\005'
				return m_format;
		}
		return -1;
	}

	public abstract void update();

	protected final boolean notifyOwner(int i)
	{
		if(owner.listener != null)
		{
			return owner.listener.onSpriteMoved(owner, m_format, i);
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
		m_format = i;
		state = 18;
	}
}
