/*
 * Plays preloaded MMAPI sounds one at a time on its own thread, steered by the shared mode field:
 * 0 asks the thread to stop the current player, 1 is idle and 2 starts the sound named in
 * soundName. Callers never stop a player directly: startPlayback first sets mode 0 and waits on
 * lock until the thread has stopped the old sound and notified, then stores the new name, loop
 * flag, priority and duration and sets mode 2. A request with lower priority than the current one
 * is dropped.
 */
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable {

    private Object lock = new Object();
    /**
     * 0 stop, 1 idle, 2 play; written both by callers and by the run thread.
     */
    private int mode = 0;
    private Hashtable sounds = new Hashtable();
    private boolean enabled = true;
    private Player player;
    /**
     * Priority of the sound last started; the stop step in run resets it to 0.
     */
    private int priority;
    private int volume;
    private String soundName;
    private boolean looping = false;

    private Thread thread;
    private volatile boolean running;

    // milliseconds
    private int maxPlayTime = 0;

    public SoundManager() {
        this.volume = 100;
        this.start();
    }

    /**
     * Creates the thread only once; later calls would only reset running and mode.
     */
    private void start() {
        running = true;
        mode = 0;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Disabling also requests a stop of the current sound, and startPlayback then ignores all
     * requests until re-enabled.
     */
    public final void setEnabled(boolean on) {
        enabled = on;
        if (!enabled) {
			this.stop();
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * The player is realized here, so playback later only needs prefetch. Any failure becomes a
     * RuntimeException carrying the file name. Loading under a name already in use replaces the
     * earlier player, which is closed.
     */
    public final void load(String name, String fileName, String mimeType) {
        try {
            byte[] buf = ResourceManager.loadBytes(fileName);
            Player p = Manager.createPlayer(new ByteArrayInputStream(buf), mimeType);
            p.realize();
            Player old = (Player) sounds.put(name, p);
            if (old != null) {
                old.close();
            }

        } catch (Exception ex) {
            throw new RuntimeException("Unable to load sound: " + fileName);
        }
    }

    /**
     * A duration of -1 means loop until stopped; any other value becomes the one-shot limit, e.g.
     * 500 lets a later stop request wait up to 500 ms from the start.
     */
    public final void play(String name, int priority, int durationMs) {
        boolean loop = false;
        if (durationMs == -1) {
            loop = true;
        }
        this.startPlayback(name, loop, priority, durationMs);
    }

    /**
     * When a player has been used before, a stop is requested and this caller blocks, waking at
     * least every 50 ms, until run has moved mode to 1; the timed wait also covers a notify sent
     * before this wait began.
     */
    private void startPlayback(String name, boolean loop, int priority, int duration) {
        if (!enabled) {
            return;
        }
        if (priority < this.priority) {
            return;
        }
        try {
            if (player != null) {
                mode = 0;
                while (mode == 0) {
                    synchronized (lock) {
                        lock.wait(50);
                    }
                }
            }
            maxPlayTime = duration;
            soundName = name;
            looping = loop;
            this.priority = priority;
            mode = 2;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rewinding with setMediaTime(0) replays a reused player from its start; a player that cannot
     * rewind raises MediaException and the sound is not started. soundName is cleared once the
     * sound has started.
     */
    private void playCurrent() throws Exception {
        player = (Player) sounds.get(soundName);
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(volume);
        }
        player.prefetch();


        // -1 loops without end, 1 plays once.
        player.setLoopCount(looping ? -1 : 1);
        try {
            player.setMediaTime(0);
        } catch (Exception ex) {
            System.out.println("setMediaTime not supported");
            throw new MediaException();
        }

        player.start();
        soundName = null;
    }

    /**
     * Only records the request; the run thread does the stopping.
     */
    public final void stop() {
        mode = 0;
    }

    /**
     * Single worker loop; t1 keeps the start time of the last sound started in mode 2.
     */
    public final void run() {
        long t1 = -1;
        while (running) {
            switch (mode) {
                case 0: //stop mode
                    try {
                        if (player != null) { // while something is playing, we might need to stop it
                            // A looping sound is stopped at once, but a one-shot sound keeps
                            // playing until more than maxPlayTime ms have passed since it started,
                            // so a stop request can block startPlayback for up to that long. The
                            // loop also ends when the player leaves STARTED on its own.
                            while (player.getState() == Player.STARTED) {
                                if (looping) {
                                    player.stop();
                                }
                                else if (System.currentTimeMillis() - t1 > maxPlayTime) {
                                    player.stop();
                                }

                                try {
                                    Thread.sleep(20);
                                } catch (Exception ex) {
                                }
                            }
                            looping = false;
                            priority = 0;
                        }
                    } catch (Exception ex) {
                        System.out.println("ERR DEALLOC: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                    // Idle is entered and the waiting caller notified even when stopping failed,
                    // so an error here still releases it.
                    mode = 1;
                    synchronized (lock) {
                        lock.notify();
                    }
                    break;
                case 1: //idle mode
                    try {
                        // Idle polls every 100 ms for a new mode.
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                    break;
                case 2:
                    // Idle is set before the sound starts, so a stop request made meanwhile is kept.
                    mode = 1;
                    try {
                        if (soundName != null) {
                            playCurrent();
                            t1 = System.currentTimeMillis();
                        }
                    } catch (Exception ex) {
                        System.out.println("ERR PLAY: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                    break;
            }
        }
        System.out.println("MMAPI Sound Manager Thread ended");
    }

}
