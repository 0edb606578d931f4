package game.ui;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Музыка игры: MIDI-дорожки из JAR через MMAPI.
 */
public final class SoundManager {
    private static SoundManager instance;
    // Номер дорожки, которую велено играть сейчас (-1, если звук остановлен)
    public int currentTrack = -1;
    // Плеер играющей дорожки или null
    private Player player;
    // Байты MIDI-дорожек, индекс равен номеру дорожки
    private Vector tracks = new Vector();

    /**
     * Возвращает единственный экземпляр менеджера звука.
     */
    public static synchronized SoundManager getInstance() {
        if(instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Читает дорожку из ресурсов jar и возвращает её номер или -1.
     */
    public static synchronized int loadTrack(String name) {
        byte[] data = ResourceLoader.getInstance().readBytes(name);
        if(data == null) {
            return -1;
        }

        getInstance().tracks.addElement(data);
        return getInstance().tracks.size() - 1;
    }

    /**
     * Останавливает текущую музыку и запускает дорожку id с начала (loop — без конца).
     */
    public synchronized void play(int id, boolean loop, boolean resume) {
        this.stop();
        if(id < 0 || id >= this.tracks.size()) {
            return;
        }
        this.currentTrack = id;
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream((byte[])this.tracks.elementAt(id)), "audio/midi");
            this.player.setLoopCount(loop ? -1 : 1);
            this.player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Останавливает музыку и закрывает её плеер.
     */
    public synchronized void stop() {
        this.currentTrack = -1;
        if(this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
