/*
 * Plays MIDI resources, named by track number, through one static Player shared by all instances
 * of this full-screen canvas. playTrack stops the current player, then creates and starts the new
 * one; loadTrack only prepares a player, which resumeTrack later starts. playIfIdle starts a track
 * only when none is recorded. Every exception is swallowed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class MidiCanvas extends GameCanvas implements Updatable
{
    /**
     * Means no track is recorded; passing it to playTrack only stops the current track.
     */
    private static final int TRACK_NONE = -1;

    public static Player player;
    public boolean suspended;

    public MusicEndListener playerListener;

    public int currentTrack;
    public boolean looping;

    public MidiCanvas()
    {
        // False keeps key events delivered to the key-event callbacks.
        super(false);
        setFullScreenMode(true);

        currentTrack = TRACK_NONE;
        playerListener = new MusicEndListener(this);
    }

    public final void playTrack(int track, boolean loop)
    {
        stopTrack();

        if (track == TRACK_NONE)
            return;

        try
        {
            // The resource name is built from the number, so track 3 loads "/3.mid"; currentTrack
            // and looping are set only after start succeeds.
            player = Manager.createPlayer(getClass().getResourceAsStream('/' + Integer.toString(track) + ".mid"), "audio/midi");
            // A loop count of -1 repeats without end.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            currentTrack = track;
            looping = loop;
            player.addPlayerListener(playerListener);
        }
        catch (Exception e)
        {
        }
    }

    public final void loadTrack(int track)
    {
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream('/' + Integer.toString(track) + ".mid"), "audio/midi");
            // Not started here; resumeTrack starts it.
            player.setLoopCount(1);
            currentTrack = track;
            player.addPlayerListener(playerListener);
        }
        catch (Exception e)
        {
        }
    }

    public final void resumeTrack()
    {
        try
        {
            player.start();
            player.addPlayerListener(playerListener);
        }
        catch (Exception e)
        {
        }
    }

    public final void playIfIdle(int track)
    {
        // True only after stopTrack or before any track was recorded.
        if (currentTrack == TRACK_NONE)
        {
            stopTrack();
            try
            {
                player = Manager.createPlayer(getClass().getResourceAsStream('/' + Integer.toString(track) + ".mid"), "audio/midi");
                player.setLoopCount(1);
                player.start();
                currentTrack = track;
                player.addPlayerListener(playerListener);
            }
            catch (Exception e)
            {
            }
        }
    }

    public final void stopTrack()
    {
        try
        {
            // The track state is reset before the player calls, so it is cleared even when player
            // is null and stop throws.
            MySims.display.vibrate(0);
            currentTrack = TRACK_NONE;
            looping = false;
            player.stop();
            player.removePlayerListener(playerListener);
            player.close();
            player = null;
            Thread.sleep(20);
        }
        catch (Exception e)
        {
        }
    }

    public final void releasePlayer()
    {
        if (player == null)
            return;

        try
        {
            player.stop();
            player.close();
            player = null;
        }
        catch (Exception e)
        {
            // Clearing player first makes the recursive call return at the null check.
            player = null;
            releasePlayer();
        }
    }

    public static void vibrate(int duration)
    {
        MySims.display.vibrate(duration);
    }
}
