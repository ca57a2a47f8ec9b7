/*
 * Draws a non-negative integer as a row of digits, each one a frame of a single paused animation
 * whose frame index is the digit, with optional leading-zero hiding, right or centre alignment and
 * a suffix picked from the last digit. getBounds caches the size in m_bounds, and each setter that
 * changes value, spacing or layout drops the cache so the next call recomputes the width.
 */
import javax.microedition.lcdui.Graphics;

public final class NumericDisplay extends Sprite
{

	private int m_numDigits;
	private int m_limit;
	private int m_value;
	private int m_digitWidth;
	private int m_digitOffset;
	private int m_bounds[];
	private int m_textAlign = 0;
	private Animation m_suffix;
	private Sprite m_suffixSprite;
	private int m_hideZeros = 0;
	private int m_direction = 2;

	public NumericDisplay(int i, int j, int k, Animation animation)
	{
		super(i, j);
		setAnimation(animation);
		animation.pause();
		// m_limit is 10 to the digit count: 3 digits give 1000, so 0 to 999 fit.
		m_limit = BaseCanvas.pow(10, k);
		m_numDigits = k;
		m_value = 0;
		animation.initBounds();
		m_digitWidth = animation.getBounds()[2];
		if(m_bounds == null)
		{
			m_bounds = new int[4];
		}
		m_bounds[2] = m_digitWidth * k;
		m_bounds[3] = animation.getBounds()[3];
		setFlag(1024, false);
	}

	public final void setAnimation(Animation animation)
	{
		super.setAnimation(animation);
		animation.initBounds();
		m_digitWidth = animation.getBounds()[2];
		getBounds();
		m_bounds[2] = m_digitWidth * m_numDigits;
		m_bounds[3] = animation.getBounds()[3];
		setOffset(m_digitOffset);
	}

	public final void setValue(int i)
	{
		if(m_direction == 2)
		{
			// With m_direction at 2 values wrap, so 1234 shows as 234; otherwise they clamp to
			// 999. Negatives, which Java's remainder keeps negative, become 0.
			m_value = i % m_limit;
		}
		else
		{
			m_value = i;
			if(m_value >= m_limit)
			{
				m_value = m_limit - 1;
			}
		}
		if(m_value < 0)
		{
			m_value = 0;
		}
		m_bounds = null;
	}

	public final void setOffset(int i)
	{
		m_bounds = null;
		m_digitOffset = i;
		m_digitWidth = animation.getBounds()[2];
		// The step between digits is frame width plus offset: 8 and 1 give 9.
		m_digitWidth += i;
		if(m_suffix != null)
		{
			m_suffixSprite = new Sprite(m_suffix);
			m_suffixSprite.setTop(getBounds()[1]);
			m_bounds[2] = m_digitWidth * m_numDigits + m_suffix.getBounds()[2];
		}
	}

	public final boolean drawFrame(int i, int j, Graphics g)
	{
		int k = i;
		int pow = m_limit / 10;
		int coor = m_value;
		int aniFrame = 0;
		Animation animation = this.animation;
		if(m_textAlign == 2)
		{
			k -= getBounds()[2] / 2;
			if(m_suffix == null)
			{
				k += animation.getBounds()[2] / 2;
			}
		}
		else if(m_textAlign == 1)
		{
			k -= getBounds()[2];
			if(m_suffix == null)
			{
				k += animation.getBounds()[2] / 2;
			}
		}
		// Digits come out most significant first: 42 with a limit of 1000 yields 0, 4, 2. With
		// hidden zeros a zero is skipped only while the value is below ten times its place, so 042
		// drops its leading 0 but 102 keeps its middle 0.
		for(; pow >= 1; pow /= 10)
		{
			aniFrame = coor / pow;
			coor -= aniFrame * pow;
			if(m_hideZeros == 0 || pow == 1 || m_value >= pow * 10 || aniFrame > 0)
			{
				animation.setFrame(aniFrame);
				animation.draw(g, k, j);
				k += m_digitWidth;
			}
		}

		if(m_suffix != null)
		{
			m_suffixSprite.setTop(getBounds()[1]);
			// The suffix frame follows the last digit: 1, 2 and 3 pick frames 0 to 2, anything
			// else frame 3.
			switch(aniFrame)
			{
				case 1:
					m_suffix.setFrame(0);
					break;

				case 2:
					m_suffix.setFrame(1);
					break;

				case 3:
					m_suffix.setFrame(2);
					break;

				default:
					m_suffix.setFrame(3);
					break;
			}
			m_suffix.draw(g, k, j - (animation.getBounds()[3] - m_suffix.getBounds()[3]) / 2);
		}
		return true;
	}

	public final void hideLeadingZeros(int i)
	{
		m_hideZeros = 1;
		m_bounds = null;
	}

	public final int[] getBounds()
	{
		if(m_bounds != null)
		{
			switch(m_textAlign)
			{
				case 1:
					m_bounds[0] = position[0] - m_bounds[2];
					break;

				case 2:
					m_bounds[0] = position[0] - m_bounds[2] / 2;
					break;

				default:
					m_bounds[0] = position[0] + animation.getBounds()[0];
					break;
			}
			m_bounds[1] = position[1] + animation.getBounds()[1];
			return m_bounds;
		}
		m_bounds = new int[4];
		m_bounds[0] = position[0] + animation.getBounds()[0];
		m_bounds[1] = position[1] + animation.getBounds()[1];
		int i = m_numDigits;
		if(m_hideZeros == 1)
		{
			i = 1;
			// With hidden zeros the width counts the value's digits, at least one: 305 needs 3.
			// The trailing offset is dropped, so 3 digits at step 9 with offset 1 span 26.
			for(int j = m_value; j >= 10; j /= 10)
			{
				i++;
			}

		}
		m_bounds[2] = i * m_digitWidth - m_digitOffset;
		m_bounds[3] = animation.getBounds()[3];
		if(m_textAlign == 2)
		{
			m_bounds[0] = position[0] - m_bounds[2] / 2;
		}
		else if(m_textAlign == 1)
		{
			m_bounds[0] = position[0] - m_bounds[2];
		}
		return m_bounds;
	}

	public final void setCentered(int i)
	{
		m_textAlign = 2;
		m_bounds = null;
	}
}
