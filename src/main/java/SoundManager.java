/*
 * Plays MIDI from one packed resource, with trackOffsets giving the byte boundaries inside it. The
 * first five spans become long-lived effect players, and the spans after them are tracks loaded
 * one at a time into currentPlayer. Sound numbers 0 to 7 act on the current track, and 8 to 12 act
 * on effect players 0 to 4. Every media exception is caught inside these methods.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager{

    Game game;
    public Player[] players;
    public Player currentPlayer;
    /**
     * Fourteen boundaries give thirteen spans: spans 0 to 4 hold effects, and spans 5 to 12 hold
     * tracks 0 to 7.
     */
    public final int[] trackOffsets = { 0, 144, 704, 792, 898, 1069, 1839, 2633, 3208, 4220, 4729, 5672, 9363, 10608 };

    public SoundManager(Game g) {
        this.game = g;
        try {
            players = new Player[5];

            for (int i = 0; i < 5; i++) {
                // Span i runs from trackOffsets[i] to trackOffsets[i + 1]; for i equal to 1 that
                // is 560 bytes starting at offset 144.
                byte[] m = game.loadResource("/s/sounds.dat", trackOffsets[i],
                        trackOffsets[i + 1] - trackOffsets[i]);

                players[i] = Manager.createPlayer(new ByteArrayInputStream(m), "audio/midi");
            }
        } catch (Exception e) {
        }
    }

    public final void loadTrack(int track, boolean loop) {
        try {
            byte[] m = game.loadResource("/s/sounds.dat", trackOffsets[5 + track],
                    trackOffsets[5 + track + 1] - trackOffsets[5 + track]);
            // The previous track player is closed before it is replaced, so only one track player
            // is held at a time.
            if (currentPlayer != null) {
                currentPlayer.close();
            }
            currentPlayer = Manager.createPlayer(new ByteArrayInputStream(m), "audio/midi");
            if (loop) {
                // A loop count of -1 makes the track repeat without end.
                currentPlayer.setLoopCount(-1);
            }
            // Realizing and prefetching here means startSound can begin the track without doing
            // that setup.
            currentPlayer.realize();
            currentPlayer.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopSound(int slot) {
        try {
            switch (slot) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    currentPlayer.deallocate();
                    currentPlayer.stop();
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    players[slot - 8].stop();
                    break;
            }
        } catch (Exception e) {
        }
    }

    public final void startSound(int sound, int volume) {
        // Nothing plays unless volume is exactly 1.
        if (volume != 1) {
            return;
        }
        try {
            switch (sound) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    currentPlayer.start();
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    players[sound - 8].start();
                    break;
            }
        } catch (Exception e) {
        }
    }

}
