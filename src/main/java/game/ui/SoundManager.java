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
    // Плеер последней запрошенной дорожки или null, если устройство не смогло его создать
    private Player player;
    // false, если MIDI-устройства нет (плеер создан закрытым): новые плееры больше не создаются
    private boolean deviceAvailable = true;
    // Байты MIDI-дорожек и их плееры (повторно используются), индекс равен номеру дорожки
    private Vector tracks = new Vector();
    private Vector players = new Vector();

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
        getInstance().players.addElement(null);
        return getInstance().tracks.size() - 1;
    }

    /**
     * Останавливает текущую музыку и запускает дорожку id (loop — без конца, resume — с места остановки).
     */
    public synchronized void play(int id, boolean loop, boolean resume) {
        this.stop();
        this.player = null;
        if(id < 0 || id >= this.tracks.size()) {
            return;
        }
        this.currentTrack = id;
        Player p = (Player)this.players.elementAt(id);
        try {
            if(p != null && p.getState() != Player.CLOSED && !resume) {
                p.setMediaTime(0L);
            } else if(p == null || p.getState() == Player.CLOSED) {
                if(!this.deviceAvailable) {
                    return;
                }
                p = Manager.createPlayer(new ByteArrayInputStream((byte[])this.tracks.elementAt(id)), "audio/midi");
                if(p == null || p.getState() == Player.CLOSED) {
                    this.deviceAvailable = false;
                    throw new IllegalStateException("MIDI device unavailable");
                }
                this.players.setElementAt(p, id);
                p.realize();
                p.prefetch();
            }
            this.player = p;
            p.setLoopCount(loop ? -1 : 1);
            p.start();
        } catch (Throwable e) {
            this.player = null;
            this.players.setElementAt(null, id);
            if(p != null) {
                try {
                    p.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Останавливает музыку, оставляя плеер для продолжения с того же места.
     */
    public synchronized void stop() {
        this.currentTrack = -1;
        if(this.player != null && this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            } catch (Throwable e) {
            }
        }
    }
}
