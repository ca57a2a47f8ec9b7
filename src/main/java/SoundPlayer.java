/*
 * Plays sounds through MMAPI players: each loaded sound becomes a prefetched Player appended to an
 * array, and its index is the handle that play takes. play stops the currently tracked player
 * before starting the requested one, so one player is tracked at a time. A looping request is
 * remembered so a deviceAvailable event can restart it when m_resumeLoop is set, and the volume is
 * stored and pushed to every player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener, Layout
{

	private boolean m_loopPlaying;
	private int m_loopingSound;
	private int m_setVolume;
	private int m_setMedia;
	private boolean m_resumeLoop;
	private Player m_players[];
	private int m_currentPlayer;
	private BaseCanvas m_baseCanvas;

	public SoundPlayer(BaseCanvas basecanvas)
	{
		m_loopPlaying = false;
		m_loopingSound = -1;
		m_setVolume = 100;
		m_players = new Player[0];
		m_currentPlayer = -1;
		m_baseCanvas = basecanvas;
		m_setMedia = 0;
		m_resumeLoop = m_setMedia == 0x70006;
	}

	public final int loadSound(byte data[], int type)
	{
		return createPlayer(data, 0, 1);
	}

	/**
	 * Returns the new index, -1 for type 5, or -2 when creation fails, in which case any created
	 * player is closed. Each load copies the array into one a slot larger.
	 */
	private int createPlayer(byte data[], int i, int type)
	{
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
		bytearrayinputstream.skip(0L);
		Player player = null;
		try
		{
			switch(type)
			{
				case 1:
					player = Manager.createPlayer(bytearrayinputstream, "audio/midi");
					break;

				case 3:
					player = Manager.createPlayer(bytearrayinputstream, "audio/x-tone-seq");
					break;

				case 4:
					player = Manager.createPlayer(bytearrayinputstream, "audio/x-wav");
					break;

				case 5:
					return -1;

				case 6:
					player = Manager.createPlayer(bytearrayinputstream, "audio/amr");
					break;

				default:
					break;
			}
			player.prefetch();
			Control control = player.getControl("VolumeControl");
			// Players without a VolumeControl are left at their own level.
			if(control != null)
			{
				((VolumeControl) control).setLevel(m_setVolume);
			}
			player.addPlayerListener(this);
			Player aplayer[] = new Player[m_players.length + 1];
			System.arraycopy(m_players, 0, aplayer, 0, m_players.length);
			aplayer[m_players.length] = player;
			m_players = aplayer;
			return m_players.length - 1;
		}
		catch(Exception ex)
		{
			if(player != null)
			{
				player.close();
			}
			return -2;
		}
	}

	public final void play(int sound, int loops)
	{
		// Disabled sound or a negative handle from a failed load does nothing.
		if(!BaseCanvas.soundEnabled || sound < 0)
		{
			return;
		}
		// A loop count of 0 means loop forever: it becomes -1 for setLoopCount and the sound is
		// remembered as the looping one.
		if(loops == 0)
		{
			loops = -1;
			m_loopPlaying = true;
			m_loopingSound = sound;
		}
		else
		{
			m_loopPlaying = false;
			m_loopingSound = -1;
		}
		try
		{
			// The previously started player is stopped first, so starting a sound cuts off the
			// last one.
			if(m_currentPlayer >= 0 && m_players[m_currentPlayer].getState() == Player.STARTED)
			{
				if(m_setMedia == 0xc0001)
				{
					m_players[m_currentPlayer].setMediaTime(0L);
				}
				m_players[m_currentPlayer].stop();
			}
			m_currentPlayer = sound;
			if(m_setMedia == 0x70006 || m_setMedia == 0xc0001)
			{
				m_players[sound].setMediaTime(0L);
			}
			m_players[sound].setLoopCount(loops);
			m_players[sound].start();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Stops every player, ignoring errors from any of them, and forgets the looping sound.
	 */
	public final void stopAll()
	{
		for(int i = 0; i < m_players.length; i++)
		{
			try
			{
				if(i >= 0)
				{
					m_players[i].stop();
				}
			}
			catch(Exception _ex) { }
			if(i == m_loopingSound)
			{
				m_loopPlaying = false;
				m_loopingSound = -1;
			}
		}

		m_loopPlaying = false;
		m_loopingSound = -1;
	}

	public final void enterFullScreen(Canvas canvas)
	{
		canvas.setFullScreenMode(true);
	}

	public final void playerUpdate(Player player, String s, Object obj)
	{
		if(s.equals("endOfMedia"))
		{
		}
		else if(s.equals("stopped"))
		{
		}
		else if(s.equals("closed"))
		{
		}
		else if(s.equals("started"))
		{
		}
		else if(s.equals("deviceUnavailable"))
		{
			// Clears the playing flag but keeps m_loopingSound, which the deviceAvailable branch
			// replays with play(m_loopingSound, 0).
			m_loopPlaying = false;
		}
		else if(s.equals("deviceAvailable"))
		{
			if(m_resumeLoop && !m_loopPlaying & m_loopingSound >= 0)
			{
				play(m_loopingSound, 0);
			}
		}
	}

	public final void setVolume(int volume)
	{
		// Stored so players created later start at this level too.
		m_setVolume = volume;
		for(int j = 0; j < m_players.length; j++)
		{
			Control control = m_players[j].getControl("VolumeControl");
			if(control != null)
			{
				((VolumeControl) control).setLevel(volume);
			}
		}
	}
}
