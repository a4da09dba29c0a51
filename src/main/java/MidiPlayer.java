/*
 * Plays MIDI songs held in memory through one shared static Player: load reads a song count
 * followed by length-prefixed byte arrays, play closes any current player and starts the chosen
 * song at full volume looping without end, and stop releases a player only while it is started.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
   static ByteArrayInputStream stream = null;
   static byte[][] songs;
   static Player player = null;
   private static VolumeControl volume;

    MidiPlayer() {
    }

    public static final void play(int aindex, int aloop) {
        // An out-of-range index does nothing and leaves the current song playing.
        if (aindex >= 0 && aindex < songs.length) {
            try {
                if (player != null) {
                    if (player.getState() == Player.STARTED) {
                        try {
                            player.stop();
                        } catch (Exception e) {
                        }
                    }

                    if (player.getState() != Player.CLOSED) {
                        player.deallocate();
                    }

                    player.close();
                    player = null;
                }

                stream = new ByteArrayInputStream(songs[aindex]);
                player = Manager.createPlayer(stream, "audio/midi");
                player.realize();
                volume = (VolumeControl)player.getControl("VolumeControl");
                volume.setLevel(100);
                // Just after realize the state is never STARTED, so the loop count of -1, repeat
                // forever, is always set before start.
                if (player.getState() != Player.STARTED) {
                    player.setLoopCount(-1);
                }

                player.start();
                stream = null;
            } catch (Exception e) {
                // Any failure is only printed, and the song does not start.
                System.out.println("error:" + e);
            }

        }
    }

    public static final void stop() {
        if (null != player && Player.STARTED == player.getState()) {
            player.deallocate();
            player.close();
            player = null;
        }

    }

    public static void load(DataInputStream astream) {
        try {
            // Read errors are swallowed; if the stream ends partway through, later entries of
            // songs stay null.
            songs = new byte[astream.readInt()][];

            for(byte i = 0; i < songs.length; ++i) {
                byte[] data = new byte[astream.readInt()];
                astream.readFully(data);
                songs[i] = data;
            }
        } catch (Exception e) {
        }

    }
}
