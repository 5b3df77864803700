package se.pridatra.lp.util;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;

/**
 * Plays a queue of sounds on its own thread. playIndexes hands over the indexes and wakes the
 * thread. The thread builds a Player per index, and each END_OF_MEDIA event starts the next one.
 */
public class SoundPlayer extends SoundBank implements PlayerListener, Runnable
{
	private byte[] soundIndexes = null;
	private int count = 0;
	/**
	 * A null slot ends the queue, so a batch must hold fewer than 25 sounds: players[count] is
	 * also written.
	 */
	private Player[] players = new Player[25];
	private Object lock = new Object();
	private Player current = null;
	/**
	 * -2 means idle, 0 or more is the position of the playing sound, and -1 means a batch was
	 * loaded while a sound was still playing. Its first sound then starts at the next
	 * END_OF_MEDIA.
	 */
	private int index = -2;
	private boolean stopped = false;
	private boolean soundPending = false;

	protected SoundPlayer()
	{
		(new Thread(this)).start();
	}

	public void stop()
	{
		stopped = true;

		synchronized (this)
		{
			this.notify();
		}
	}

	protected boolean isPlaying()
	{
		return index != -2;
	}

	private void checkAllowed() throws Exception
	{
		if (Lightpilot.soundDisabled) throw new Exception("no play");
		return;
	}

	protected void playIndexes(byte[] indexes, int count)
	{

		if (!Lightpilot.soundDisabled)
		{
			this.soundIndexes = indexes;
			this.count = count;

			synchronized (this)
			{
				soundPending = true;
				this.notify();
			}

		}
		else
		{
			Lightpilot.log("do not play", null);
		}
		return;
	}

	/**
	* Called to indicate a change in or information about the state of the
	* player.
	*
	* @param player the Player that generated the PlayerListener
	* @param event a String that will be either one of the string constants
	* defined in this interface or some other string that extends this
	* interface used to indicate either a state change or other information
	* about the player.
	* @param eventData intended to be used to provide more information about
	* the event.  For example, with an "endOfMedia" event, it would indicate
	* the duration of the media when it reached end of media.
	*/
	public void playerUpdate(Player player, String event, Object eventData)
	{
		// Only end-of-media events move the queue on; all other events are ignored.
		if (event == PlayerListener.END_OF_MEDIA)
		{
			try
			{
				synchronized (lock)
				{

					if (this.current != null)
					{
						this.current.stop();
						this.current.deallocate();
						this.current.close();
						this.current = null;
					}

					// From -1 this reaches slot 0 of a freshly loaded batch. From 0 it reaches
					// slot 1, because slot 0 was already taken and nulled.
					index++;

					current = players[index];
					// Clearing the slot means each Player is started once, and its only reference
					// is then current.
					players[index] = null;

					if (current != null)
					{
						checkAllowed();
						this.current.start();
						((Canvas) Lightpilot.getInstance()).serviceRepaints();
					}
					else
					{
						index = -2;
						System.gc();
					}
				}
			}
			catch (Throwable th)
			{
				// Any failure, including disabled sound, drops back to idle.
				Lightpilot.log("S ERROR 3", th);
				if (current != null) current.close();
				current = null;
				index = -2;
			}
			return;
		}
	}

	public void run()
	{
		while (!this.stopped)
		{
			try
			{
				byte[] names = null;
				Player p = null;
				int count = 0;
				synchronized (this)
				{
					while (!soundPending && !stopped)
					{
						this.wait();
					}
					soundPending = false;
					// Both fields are copied under the monitor, so a later playIndexes cannot
					// change this pass.
					names = this.soundIndexes;
					count = this.count;
				}

				// stop() wakes the thread too, so the flag is checked again before building
				// players.
				if (!stopped)
				{

					// Locks are always taken in this order: Lightpilot.soundLock, then lock.
					synchronized (Lightpilot.soundLock)
					{

						synchronized (lock)
						{

							Class clz = this.getClass();

							// Clips of an earlier batch that have not started give way to this one.
							for (int i = 0; i < this.players.length; i++)
							{
								if (this.players[i] != null) this.players[i].close();
								this.players[i] = null;
							}

							for (int i = 0; i < count; i++)
							{
								// Throws while sound is disabled, abandoning the whole batch
								// through the catch below.
								checkAllowed();

								p = Manager.createPlayer(clz.getResourceAsStream("/snd/" + SoundBank.soundNames[names[i]] + ".amr"), "audio/amr");
								p.addPlayerListener(this);
								p.prefetch();
								((VolumeControl)((Controllable) p).getControl("VolumeControl")).setLevel(Settings.alertDistance);

								this.players[i] = p;
								p = null;
							}

							this.players[count] = null;

							if (this.current == null)
							{
								this.current = this.players[0];
								this.players[0] = null;
								checkAllowed();
								this.current.start();
								this.index = 0;
							}
							else
							{
								this.index = -1;
							}
						}
					}
				}
			}
			catch (Throwable th)
			{
				synchronized (lock)
				{
					if (this.current != null) this.current.close();
					for (int i = 0; i < this.players.length; i++)
					{
						if (this.players[i] != null) this.players[i].close();
						this.players[i] = null;
					}
				}
				this.current = null;
				this.index = -2;
				Lightpilot.log("S ERROR 7", th);
			}

		}
		return;
	}
}
