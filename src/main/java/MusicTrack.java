import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// One music resource, /NAME.mid, played through MMAPI. Without a player (no sound on the
// machine, or no such resource) play and stop do nothing.
public class MusicTrack {
    private Player player;

    public MusicTrack(String name) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
        } catch (Throwable t) {
            player = null;
        }
    }

    // loops: how many times to play; -1 plays until stopped.
    public void play(int loops) {
        try {
            // Stopping and rewinding first makes play restart from the beginning even while the
            // track is playing; a null player throws here and is ignored.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable t) {}
    }

    public void stop() {
        try {
            player.stop();
        } catch (Throwable t) {}
    }
}
