/*
 * Plays short WAV effects and vibrates the phone. The constructor creates one Player for each
 * entry of soundFiles from the /sound/ resources and prefetches it into a static array that all
 * instances share. play starts one player by id, and the static stop methods act on the same
 * array. vibrate goes through GameMIDlet.display, so it needs startApp to have run.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    /**
     * soundFiles and mimeTypes are read in pairs by index, so they must have the same length.
     */
    static String[] soundFiles = {"0.wav", "1.wav", "2.wav", "3.wav","4.wav"};

    static String[] mimeTypes = {"audio/x-wav", "audio/x-wav","audio/x-wav", "audio/x-wav","audio/x-wav"};

    private static Player[] players;

    static boolean soundEnabled = true;

    static boolean vibrateEnabled = true;

    static {
        SoundPlayer.players = new Player[soundFiles.length];
    }

    /**
     * If a file fails to load, the exception is printed and that player may stay null; later
     * players are still created.
     */
    public SoundPlayer() {
    	int i = 0;
    	InputStream inputstream;
        while (i < players.length) {

            inputstream =this.getClass().getResourceAsStream("/sound/" + soundFiles[i]);
     
            try {
                players[i] = Manager.createPlayer(inputstream, mimeTypes[i]);
                players[i].realize();
                players[i].setLoopCount(1);
                players[i].prefetch();
            } catch (Exception e) {
                e.printStackTrace();
            }
            i++;
        }
    }

    /** 播放音效 */
    public void play(int id) {
        if(soundEnabled) {
            try {
                SoundPlayer.players[id].start();
                
               // Effects 0 and 1 also vibrate for 500 ms when vibration is on.
               if (id == 0||id==1) vibrate(500);
            } catch (Exception e) {
            }
        }
    }

    public static final void stop( int i ) {
        try {
            players[i].stop();
        } catch (Exception e) {
        }
    }

    public static final void stopOthers(int id){
        for ( int i = 0; i < players.length; i++ ) {
            if ( i != id ) {
                stop( i );
            }
        }
    }

    public static final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stop( i );
        }
    }

    /**
     * Unlike stop, this call to close is not guarded, so a null player makes it throw
     * NullPointerException.
     */
    public static final void closeAll() {
        for ( int i = 0; i < SoundPlayer.players.length; i++) {
            SoundPlayer.players[i].close();
        }
    }

    public static void vibrate(int millis) {
        if (vibrateEnabled) {
        	  GameMIDlet.display.vibrate(millis);
        }
    }
}
