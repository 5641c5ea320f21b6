/*
 * Loads every MIDI track from the /music resource folder into memory once, at construction, and
 * plays them through a single MIDP Player. playTrack either resumes the existing player when the
 * same track is asked for again, or closes it and builds a new one from the cached bytes through
 * startPlayer. stop halts and deallocates the player but keeps it for reuse. Nothing plays when
 * sound is off or volume is zero, and all media errors are swallowed.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener 
{
	
	private byte[][] musicData = null;
	private Player player = null;
	private static boolean soundEnabled = true;
	public int volume = 3;

	//trackNames is zero-indexed and so are all references to track
	private final String[] trackNames = {"/title.mid", "/main1.mid", "/main2.mid", "/main3.mid", "/main4.mid", "/main5.mid"};
	/**
	 * Each size must match its file's byte length, because readFully fills exactly this many
	 * bytes; a shorter resource throws, the error is swallowed and the rest of the array stays
	 * zero.
	 */
	private final int[] trackSizes = {1405, 2930, 2739, 1913, 3696, 5171};
	/**
	 * -1 means no track has been played yet, so the first playTrack always builds a player.
	 */
	private int currentTrack = -1;
	
	public final void playerUpdate(Player player, String event, Object eventData) {}
	
	public MusicPlayer()
	{
		if (musicData == null) 
		{
			musicData = new byte[trackNames.length][];
			DataInputStream dis = null;
			for (int i = 0; i < trackNames.length; i++) 
			{
				musicData[i] = new byte[trackSizes[i]];
				try {
					dis = new DataInputStream(getClass().getResourceAsStream("/music" + trackNames[i]));
					dis.readFully(musicData[i]);
					dis.close();
					dis = null;
				} catch (Exception e) {} finally {
					if (dis != null) {
						try { dis.close(); dis = null; } catch (Exception e) {}
					}
				}
			}
		}
	}
	
    public final synchronized void stop() 
    {
       if (player != null) {
          try {
              player.stop();
              player.deallocate();
          } catch (MediaException me) {
              // Ignore
          }
       }
    }

    public final synchronized void playTrack(int trackID) 
    {
		if (soundEnabled && volume != 0) 
		{
		    try 
		    {
		    	// A started player is never interrupted, even when another track is asked for;
		    	// call stop first to switch tracks.
		    	if (player != null && player.getState() == Player.STARTED) 
                {
		    		return;
		    	}
                // Example: after stop, playTrack(2) on track 2 resumes the same player, while
                // playTrack(3) closes it and builds a new player from musicData[3].
                if (currentTrack != trackID || player == null) 
                {
                    if (player != null) 
                    {
                        player.close();
                        player = null;
                        System.gc();
                    }
                    currentTrack = trackID;
                    startPlayer(musicData[trackID], "audio/midi");
                }
                else if (currentTrack == trackID) 
                {
                	player.start();
                }

		    } catch (Exception e) {}
		}
    }
    
    private void startPlayer(byte[] data, String type) 
    {
    	ByteArrayInputStream bais;
    	try 
    	{
    		bais = new ByteArrayInputStream(data);
    		player = Manager.createPlayer(bais, type);
    		player.addPlayerListener(this);
    		player.realize();
    		player.prefetch();
    		player.start();
    		bais.close();
    	} 
    	catch (IOException ioe) 
    	{

    	} 
    	catch (MediaException ex) 
    	{

    	} 
    	catch (SecurityException se) 
    	{

    	}
    }
}
