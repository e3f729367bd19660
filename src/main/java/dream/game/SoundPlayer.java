package dream.game;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	// Music Sound players
	private Player player;
	static boolean enabled = true;
	private static String[][] tracks = {
		{"/Snd/menu.mid","audio/midi"},
		{"/Snd/level1.mid","audio/midi"},
		{"/Snd/level2.mid","audio/midi"},
		{"/Snd/level3.mid","audio/midi"}};
	/** 
	 * Turn music on/off.
	 * @param enabled True for enabled music, False to turn if off.
	 * 
	 */
	public static void setEnabled(boolean enabled)
	{
		SoundPlayer.enabled = enabled;
	}

	public final void play(int index, boolean cycle)
	{
		// Playing is skipped entirely while music is disabled.
		if(!enabled)
			return;

		// Stopping first means only one player sounds at a time. The previous player is then
		// closed, which frees its media resources.
		stop();
		if (player != null)
			player.close();
		player = null;

		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(tracks[index][0]), 
					tracks[index][1] );			
			player.prefetch();	
		} catch(Exception e) {
			// Without a new player there is nothing to start.
			e.printStackTrace();
			return;
		}
		try {
			// Loops forever whatever cycle says.
			player.setLoopCount(-1);
			player.start();
		} catch( Exception e) {e.printStackTrace();}

	}

	public final void resume()
	{
		try {
			if(!enabled)
				return;
			if(player==null)
				return;
			player.start();
		} catch( IllegalStateException e) {
			e.printStackTrace();
		} catch(MediaException e1){
			e1.printStackTrace();
		}
	}


	/**
	 * To Stop any running music sound directly.
	 */
	public final void stop()
	{
		if( player == null)
			return;
		try
		{
			player.stop();
		} catch(Exception e) {
		}
	}

}
