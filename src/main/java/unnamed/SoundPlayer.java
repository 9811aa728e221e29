package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MMAPI players by id (their index in a Vector). Id -1, unknown and closed ids are ignored and
 * host exceptions are swallowed, so a phone without sound still runs the game.
 */
public final class SoundPlayer {

    private Vector players = new Vector();

    public SoundPlayer() {
    }

    /** Creates, realizes and prefetches a player; type 0 is MIDI, 4 is 3GPP. Returns its id or -1. */
    public int load(byte[] data, int type) {
        if (data == null) {
            return -1;
        }
        try {
            // Type 4 is 3GPP; any other type plays as MIDI.
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), type == 4 ? "audio/3gpp" : "audio/midi");
            // Realizing and prefetching here moves the loading cost out of play. Any failure
            // returns -1 and adds nothing.
            p.realize();
            p.prefetch();
            players.addElement(p);
            // The id is the Vector index. close only sets a slot to null, so ids are never reused
            // and later ids stay valid.
            return players.size() - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    private Player get(int id) {
        if (id < 0 || id >= players.size()) {
            return null;
        }
        return (Player) players.elementAt(id);
    }

    public boolean isPlaying(int id) {
        Player p = get(id);
        try {
            return p != null && p.getState() == Player.STARTED;
        } catch (Exception e) {
            return false;
        }
    }

    /** Plays from the start, loopCount times (-1 forever). */
    public void play(int id, int loopCount) {
        Player p = get(id);
        if (p == null) {
            return;
        }
        try {
            // A running sound is stopped first so the rewind and the new loop count apply to a
            // fresh start.
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
            p.setMediaTime(0);
            p.setLoopCount(loopCount);
            p.start();
        } catch (Exception e) {
        }
    }

    public void stop(int id) {
        Player p = get(id);
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Exception e) {
        }
    }

    public void deallocate(int id) {
        Player p = get(id);
        if (p == null) {
            return;
        }
        try {
            // The player stays in its slot, so the id still works with play.
            p.deallocate();
        } catch (Exception e) {
        }
    }

    /** Closes the player; its id is then ignored. */
    public void close(int id) {
        Player p = get(id);
        if (p == null) {
            return;
        }
        // The slot is cleared before close, so the id is ignored even if close throws.
        players.setElementAt(null, id);
        try {
            p.close();
        } catch (Exception e) {
        }
    }
}
