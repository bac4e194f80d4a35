/*
 * Clears the canvas's current track when a player reaches end of media, unless the canvas is
 * looping, then detaches itself from that player.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

//music ended listener, resets the current track unless looping
public final class MusicEndListener implements PlayerListener, Updatable {
    
    public MidiCanvas screen;
    
    public MusicEndListener(MidiCanvas screen) {
        this.screen = screen;
    }
    
    public final void playerUpdate(Player p, String event, Object data) {
        if (event == PlayerListener.END_OF_MEDIA) {
            if (!screen.looping) {
                screen.currentTrack = -1;
            }
            // Detaching here limits this listener to one end-of-media event per player.
            p.removePlayerListener(this);
        }
    }
}
