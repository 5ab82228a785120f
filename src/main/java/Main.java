/*
 * MIDlet entry point that starts the game: it opens the resource pack, builds the GameScreen2
 * canvas, loads device info, keys and config, then reads /bin/sms.bin and copies the intro logos,
 * colours, delays, about text and extra menu entries into SharedState before switching to the
 * intro state and starting the canvas. Later screen changes replace the intro, menu or gameplay
 * object held on gameView and set the static GameScreen2.state. All music goes through one static
 * SoundPlayer2. playMusic replaces whatever is playing, and stopMusic releases it. pauseApp and
 * startApp coordinate through the canvas's paused flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {

    /**
     * Set once in the constructor; startApp uses it to check and restore the current screen.
     */
    private static Display display;
    GameScreen2 gameView;
    /**
     * Assigned first in the constructor, so the app-property reads below can already go through
     * it.
     */
    public static Main instance;
    /**
     * Null whenever nothing is playing; every path that stops it also releases it and sets it back
     * to null.
     */
    public static SoundPlayer2 musicPlayer;
    private static byte lastState;
    private boolean paused;

    private static Image[] images;

    public Main() {
        instance = this;
        display = Display.getDisplay(this);
        // Opened before the canvas and the loaders below are created.
        ResourcePack.open("/00");
        this.gameView = new GameScreen2(display);
        DeviceInfo.load();
        DeviceInfo.debug = false;
        DeviceInfo.touchEnabled = false;
        KeyMap.loadKeys();
        String strNets;
        if ((strNets = instance.getAppProperty("net")) != null) {
            strNets.equals("0");
        }

        String ump;
        if ((ump = instance.getAppProperty("ump")) != null) {
            ump.equals("1");
        }
        ConfigLoader.load();
        // The script text is searched by key name; only the values assigned to SharedState are
        // kept from these lookups.
        String game = ScriptParser.readText("/bin/sms.bin");
        SharedState.introFiles = ScriptParser.getStringArray(game, "logo");
        SharedState.bgColors = ScriptParser.getIntArray(game, "logoBgColor");
        SharedState.frameDelays = ScriptParser.getShortArray(game, "logoTime");
        SharedState.aboutText = ScriptParser.extractBlock(game, "aboutus:", "aboutusEnd");
        ScriptParser.getStringArray(game, "smsCommand");
        ScriptParser.getString(game, "smsPhoneNum");
        ScriptParser.getString(game, "smsPrice");
        ScriptParser.getInt(game, "smsCommandUseType");
        SharedState.serverHost = ScriptParser.getString(game, "smsMsg");
        ScriptParser.getInt(game, "mode");
        ScriptParser.getString(game, "smsPrefix");
        ScriptParser.getString(game, "channelId");
        ScriptParser.getString(game, "gameId");
        ScriptParser.getInt(game, "needCount");
        ScriptParser.getInt(game, "maxPayTotal");
        ScriptParser.getBoolean(game, "isKemu");
        ScriptParser.getBoolean(game, "isFree");
        String useFreeCode;
        if ((useFreeCode = instance.getAppProperty("useFreeCode")) != null) {
            useFreeCode.equals("1");
        }

        String needCopyRight;
        // Only "1" turns the flag on and any other value turns it off; if the property is absent,
        // DeviceInfo keeps its own value.
        if ((needCopyRight = instance.getAppProperty("needCopyRight")) != null) {
            if (needCopyRight.equals("1"))
                DeviceInfo.needCopyRight = true;
            else
                DeviceInfo.needCopyRight = false;
        }

        String net;
        if ((net = instance.getAppProperty("net")) != null) {
            net.equals("0");
        }
        String version;
        // The version is appended only when the script had an aboutus block, so aboutText stays
        // null without one.
        if ((version = instance.getAppProperty("MIDlet-Version")) != null && SharedState.aboutText != null) {
            SharedState.aboutText += "Phiên bản: " + version;
        }
        SharedState.vibrationEnabled = ScriptParser.getBoolean(game, "isBbx");
        SharedState.extraMenuLabel = ScriptParser.getString(game, "addMenu");
        SharedState.extraMenuLink = ScriptParser.getString(game, "addMenuLink");
        ScriptParser.readText("/subChannels.txt", false);

        String cid = getAppProperty("cid");
        getAppProperty("sid");
        if (cid != null)
            cid.length();
        SaveManager.loadSnConfig();
        SaveManager.loadSlotMeta(SaveManager.smsSaveStore);
        // Each axis is overridden separately, and only by a positive value, so an entry of 0 keeps
        // the canvas's own size for that axis.
        if (DeviceInfo.screenSize != null) {
            if (DeviceInfo.screenSize[0] > 0)
                this.gameView.screenWidth = DeviceInfo.screenSize[0];
            if (DeviceInfo.screenSize[1] > 0)
                this.gameView.screenHeight = DeviceInfo.screenSize[1];
        }
        // The intro state is set before start(), so the canvas begins in STATE_INTRO.
        startIntro();

        // start() shows the canvas; showing it again while it is current queues a late
        // hideNotify on MicroEmulator, which pauses the game for good.
        this.gameView.start();
    }

    private static void showMusicPrompt() {
        GameScreen2.state = GameScreen2.STATE_MUSIC_PROMPT;
    }

    /**
     * A new IntroPlayer is created with its state field set to 2 each time, so a repeated intro
     * starts from the same point.
     */
    public final void startIntro() {
        gameView.introPlayer = new IntroPlayer();
        gameView.introPlayer.state = 2;
        GameScreen2.state = GameScreen2.STATE_INTRO;
    }

    /**
     * Drops the gameplay and intro objects before the menu is allocated so they can be garbage
     * collected; on the L6 and L7 models it also forces a collection and waits 200 ms first.
     */
    public final void showTitleMenu() {
        gameView.gameplayScreen = null;
        gameView.introPlayer = null;
        if (DeviceInfo.model != null && (DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7"))) {
            System.gc();
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        gameView.titleMenu = new MainMenu();
        gameView.titleMenu.start();
        GameScreen2.state = GameScreen2.STATE_TITLE_MENU;
    }

    /**
     * Stops and frees music, compacts the resource cache unless the model is N7610, preloads the
     * first-load images, and only then builds the gameplay screen. The menu is dropped after the
     * new screen has started.
     */
    public final void startNewGame() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
        if (!DeviceInfo.model.equals("N7610"))
            ResourceCache.compact();

        // preload the images listed for the first load
        for (int i = 0; ConfigLoader.firstLoad != null && i < ConfigLoader.firstLoad.length;) {
            ResourceCache.loadImageScoped(ConfigLoader.firstLoad[i], 1);
            i++;
        }

        gameView.gameplayScreen = new GameplayScreen();
        gameView.gameplayScreen.start();
        gameView.titleMenu = null;
        GameScreen2.state = GameScreen2.STATE_PLAYING;
    }

    /**
     * Same switch to gameplay without cache compaction or preloading; here the menu is dropped
     * before the gameplay screen is created.
     */
    private void startNewGameWithoutPreload() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
        gameView.titleMenu = null;
        gameView.gameplayScreen = new GameplayScreen();
        gameView.gameplayScreen.start();
        GameScreen2.state = GameScreen2.STATE_PLAYING;
    }

    protected void startApp() {
        // Only a resume after pauseApp shows the canvas again (see the constructor). Setting the
        // current screen again would hide it once more, so that is done only when it is not shown.
        if (gameView != null && gameView.paused) {
            gameView.paused = false;
            if (display.getCurrent() != gameView) display.setCurrent(gameView);
        }
    }

    /**
     * Declines to pause while a gameplay dialog is open and GamePhase.current is 7. Otherwise it
     * marks the canvas paused so startApp will show it again, frees the music, calls the gameplay
     * screen's onPause, and moves to STATE_INTERRUPTED.
     */
    protected void pauseApp() {
        if (GameScreen2.state == GameScreen2.STATE_PLAYING && GameScreen2.instance.gameplayScreen != null
                && GameScreen2.instance.gameplayScreen.mode == 2 && GameScreen2.instance.gameplayScreen.activeDialog != null
                && GamePhase.current == 7)
            return;
        if (gameView != null) {
            if (GameScreen2.instance.gameplayScreen != null && GameScreen2.instance.gameplayScreen.activeDialog != null
                    && GamePhase.current == 7)
                return;
            gameView.paused = true;
            stopMusic();
            if (this.gameView.gameplayScreen != null) {
                this.gameView.gameplayScreen.onPause();
            }
            GameScreen2.state = GameScreen2.STATE_INTERRUPTED;
        }

    }

    /**
     * Does nothing when sound is off or the path is null or empty. An existing player is stopped,
     * released and reused for the new track, which loops without end (-1) at the given volume.
     */
    public static void playMusic(String path, int type, int volume) {
        if (DeviceInfo.soundEnabled) {
            if (path != null && !path.equals("")) {
                if (musicPlayer == null) {
                    musicPlayer = new SoundPlayer2();
                } else {
                    musicPlayer.stop();
                    musicPlayer.release();
                }
                musicPlayer.load(path);
                musicPlayer.setLoopCount(-1);
                musicPlayer.setVolume(volume);
                musicPlayer.play();
            }
        }
    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * Stops the canvas and waits 200 ms before clearing the resource cache and telling the
     * platform the MIDlet has ended.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (gameView != null) {
            gameView.stop();
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ResourceCache.clearAll();
        notifyDestroyed();
    }

    /**
     * Same stop as destroyApp but with a 2 s wait, and without clearing the cache or ending the
     * MIDlet.
     */
    public final void stopGameLoopAndWait() {
        if (gameView != null) {
            gameView.stop();
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
