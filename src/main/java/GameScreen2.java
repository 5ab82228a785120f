/*
 * Full-screen canvas that runs the game loop and routes input. start() launches a thread that
 * repaints about every 16 ms. paint and keyPressed both switch on the static state and hand work
 * to the intro player, title menu or gameplay screen, locking this canvas so that drawing and key
 * handling never interleave. Key codes pass through KeyMap, with the soft keys swapped on some
 * models, and stay in heldKeys until they are released. hideNotify stops music and moves to
 * STATE_INTERRUPTED until fire is pressed. A timed message panel and a debug readout are drawn
 * over every state.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameScreen2 extends Canvas implements Runnable{
    /**
     * Set by the constructor. Other code reads the adjusted screen size and the screens through
     * it.
     */
    public static GameScreen2 instance = null;
    public short frameCounter; // frame counter for timing
    /**
     * Loop condition for run(). stop() clears it.
     */
    private boolean running;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run() only sleeps.
     */
    public boolean paused;
    private long frameStartTime;
    private long frameNowTime;
    private long frameEndTime;
    /**
     * Frames per second from the last frame's duration, e.g. a 20 ms frame gives 50.
     */
    private long fps;
    /**
     * Target frame length in milliseconds.
     */
    private short frameDelay;
    /**
     * Keeps start() from launching a second thread while one is still running.
     */
    private boolean threadStarted;
    private Thread gameThread = null;
    private Display display;

    // States
    public static final byte STATE_LOADING = 0;
    public static final byte STATE_MUSIC_PROMPT = 1;
    public static final byte STATE_INTRO = 2;
    public static final byte STATE_TITLE_MENU = 3;
    public static final byte STATE_PLAYING = 4;
    public static final byte STATE_EXIT = 6;
    public static final byte STATE_INTERRUPTED = 7;
    /**
     * Static, so it is shared by every reference to the canvas. Both paint and keyPressed switch
     * on it.
     */
    public static byte state;

    // Game screens
    IntroPlayer introPlayer;
    MainMenu titleMenu;
    GameplayScreen gameplayScreen;

    // Random number generator
    static Random random;

    // Input state
    public int[] heldKeys;

    // Screen dimensions
    short screenWidth;
    short screenHeight;

    // Message display
    private String message;
    /**
     * Number of paint calls left before the message is hidden.
     */
    private int messageTime;
    private boolean messageVisible;

    // Blink animation phase
    byte blinkPhase;

    public final void setScreen(Displayable displayable) {
        display.setCurrent(displayable);
    }

    /**
     * Uses the canvas size with two adjustments: a width of 128 forces height 160, and a width of
     * 176 with height under 220 gets height 208. getWidth and getHeight are overridden to return
     * these values.
     */
    protected GameScreen2(Display display) {
        this.display = display;

        // Enable fullscreen mode
        setFullScreenMode(true);
        instance = this;
        frameDelay = 16;
        running = false;
        paused = false;

        if (random == null) {
            random = new Random();
            // The generator is static, so it is seeded only by the first canvas created.
            random.setSeed(System.currentTimeMillis());
        }

        // Calls super because the overridden getWidth returns screenWidth, which is not set yet.
        screenWidth = (short) super.getWidth();
        screenHeight = (short) super.getHeight();

        // Adjust height for certain screen widths
        if (screenWidth == 128) {
            screenHeight = 160;
            return;
        }
        if (screenWidth == 176 && screenHeight < 220)
            screenHeight = 208;
    }

    public final int getWidth() {
        return screenWidth;
    }

    public final int getHeight() {
        return screenHeight;
    }

    public final void start() {
        running = true;

        // threadStarted stays true until run() returns, so calling start() again while the loop
        // runs only sets running and the display.
        if (gameThread == null && !threadStarted) {
            gameThread = new Thread(this);
            gameThread.start();
            threadStarted = true;
        }

        display.setCurrent(this);
    }

    /**
     * The loop exits at its next check. threadStarted and gameThread are cleared only when run()
     * returns, so a later start() runs a new thread.
     */
    public final void stop() {
        running = false;
    }

    protected final void hideNotify() {
        if (state == STATE_PLAYING && instance.gameplayScreen != null && instance.gameplayScreen.mode == 2 && instance.gameplayScreen.activeDialog != null && GamePhase.current == 7)
            return;
        // Returns without pausing when the gameplay screen has an active dialog while
        // GamePhase.current is 7.
        if (instance.gameplayScreen != null && instance.gameplayScreen.activeDialog != null && GamePhase.current == 7)
            return;

        paused = true;
        if (Main.musicPlayer != null)
            Main.musicPlayer.stop();
        if (gameplayScreen != null)
            gameplayScreen.onPause();
        Main.stopMusic();
        // From here, the fire key is needed to resume; see the STATE_INTERRUPTED case in keyPressed.
        state = STATE_INTERRUPTED;
    }

    /**
     * Only clears paused. The state remains interrupted until the fire key is pressed.
     */
    protected final void showNotify() {
        paused = false;
    }


    protected final void keyPressed(int keyCode) {
        // Keys are dropped while a message is showing, and they are not recorded in heldKeys
        // either.
        if (messageVisible)
            return;

        int key;
        // On the listed models the two soft keys swap, e.g. a right soft press on E2 acts as left
        // soft, which in the intro turns sound on.
        if ((key = KeyMap.mapKeyCode(keyCode)) == KeyMap.softRightCode) {
            if (DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7") || DeviceInfo.model.equals("K1") || DeviceInfo.model.equals("E398") || DeviceInfo.model.equals("V8") || DeviceInfo.model.equals("E2"))
                key = KeyMap.softLeftCode;
        } else if (key == KeyMap.softLeftCode && (DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7") || DeviceInfo.model.equals("K1") || DeviceInfo.model.equals("E398") || DeviceInfo.model.equals("V8") || DeviceInfo.model.equals("E2")))
            key = KeyMap.softRightCode;

        synchronized (this) {
                switch (state) {
                case STATE_LOADING:
                    // Loading, do nothing
                    break;
                case STATE_INTRO:
                    if (introPlayer != null) {
                        // In intro state 1, left soft turns sound on at the configured music
                        // volume and right soft turns it off with volume 0. Either key ends the
                        // intro and opens the title menu.
                        if (introPlayer.state == 1) {
                            if (key == KeyMap.softLeftCode) {
                                DeviceInfo.soundEnabled = true;
                                introPlayer.finished = true;
                                GameSession.volume = DeviceInfo.musicSetting;
                                Main.instance.showTitleMenu();
                            } else if (key == KeyMap.softRightCode) {
                                DeviceInfo.soundEnabled = false;
                                introPlayer.finished = true;
                                GameSession.volume = 0;
                                Main.instance.showTitleMenu();
                            }
                        }
                    }
                    break;

                case STATE_TITLE_MENU:
                    // Title menu
                    if (titleMenu != null) {
                        titleMenu.keyPressed(key);
                    }
                    break;

                case STATE_PLAYING:
                    // Main gameplay
                    if (gameplayScreen != null) {
                        gameplayScreen.keyPressed(key);
                    }
                    break;

                default:
                    break;

                case STATE_EXIT:
                     try {
                      Main.instance.destroyApp(true);
                    } catch (MIDletStateChangeException e) {
                     e.printStackTrace();
                    }
                    break;
                // Resumes after an interruption on fire (mapped code 8). Screens are checked in
                // the order intro, title menu, gameplay, and the first one found wins.
                case STATE_INTERRUPTED:
                    if (key == 8) {
                        if (introPlayer != null) {
                            state = STATE_INTRO;
                        } else if (titleMenu != null) {
                            if (DeviceInfo.soundEnabled && ConfigLoader.titlesMusic != null) {
                                Main.playMusic(ConfigLoader.titlesMusic, -1, GameSession.volume);
                            }
                            state = STATE_TITLE_MENU;
                        } else if (gameplayScreen != null) {
                            state = STATE_PLAYING;
                            // The level type picks the track: type 4 plays 1, type 5 plays 2, and
                            // any other type plays 0. Without a level, the gameplay screen resumes
                            // itself.
                            if (gameplayScreen.currentLevel != null) {
                                if (gameplayScreen.currentLevel.type == 4)
                                    SoundPlayer2.playMusic(1);
                                else if (gameplayScreen.currentLevel.type == 5)
                                    SoundPlayer2.playMusic(2);
                                else
                                    SoundPlayer2.playMusic(0);
                            } else {
                                gameplayScreen.resume();
                            }
                        }
                        // Drops keys recorded before the interruption so none stay held.
                        heldKeys = null;
                    }
                    break;
            }
        }

        // Runs after the state switch in every state, so unmapped codes are recorded as 0.
        if (!ScriptParser.contains(heldKeys, key)) {
            heldKeys = ScriptParser.append(heldKeys, key);
        }
        if (DeviceInfo.debug) {
            // The star key, mapped to 42, toggles the debug readout only in debug builds.
            if (key == 42) {
                DeviceInfo.showDebug = !DeviceInfo.showDebug;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        int key = KeyMap.mapKeyCode(keyCode);

        if (ScriptParser.contains(heldKeys, key))
            heldKeys = ScriptParser.removeValue(heldKeys, key);
    }

    /**
     * The music prompt answers taps in 32-pixel squares at the bottom corners. Which corner
     * enables sound depends on the model, matching where paint draws each label for that model.
     */
    public final void pointerPressed(int x, int y) {
        if (state == STATE_MUSIC_PROMPT) {
            if (DeviceInfo.model != null && (DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7") || DeviceInfo.model.equals("E2"))) {
                if (x > instance.getWidth() - 32 && y > instance.getHeight() - 32) {
                    DeviceInfo.soundEnabled = true;
                    Main.instance.startIntro();
                } else if (x < 32 && y > instance.getHeight() - 32){
                    DeviceInfo.soundEnabled = false;
                    Main.instance.startIntro();
                }
            } else {
                if (x > instance.getWidth() - 32 && y > instance.getHeight() - 32) {
                    DeviceInfo.soundEnabled = false;
                    Main.instance.startIntro();
                } else if (x < 32 && y > instance.getHeight() - 32) {
                    DeviceInfo.soundEnabled = true;
                    Main.instance.startIntro();
                }
            }
        } else if (state == STATE_PLAYING) {
            if (gameplayScreen != null) {
                gameplayScreen.pointerPressed(x, y);
            }
        } else if (state == STATE_TITLE_MENU) {
            if (titleMenu != null) {
                titleMenu.pointerPressed(x, y);
            }
        } else if (state == STATE_EXIT) {
             try {
                 Main.instance.destroyApp(true);
             } catch (MIDletStateChangeException e) {
                 e.printStackTrace();
             }
        } else if (state == STATE_INTRO) {
            if (introPlayer != null) {
                Hit hit;
                // In intro state 1, hint type 1 turns sound on and type 2 turns it off. Both end
                // the intro and open the title menu, mirroring the soft keys.
                if ((hit = OverlayHints.findEntryAt(x, y)) != null) {
                    if (hit.type == 2) {
                        if (introPlayer.state == 1) {
                            DeviceInfo.soundEnabled = false;
                            introPlayer.finished = true;
                            GameSession.volume = 0;
                            Main.instance.showTitleMenu();
                        }
                    } else if (hit.type == 1) {
                        if (introPlayer.state == 1) {
                            DeviceInfo.soundEnabled = true;
                            introPlayer.finished = true;
                            GameSession.volume = DeviceInfo.musicSetting;
                            Main.instance.showTitleMenu();
                        }
                    }
                }
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        if (state == STATE_PLAYING && gameplayScreen != null) {
            gameplayScreen.pointerDragged(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        if (state == STATE_PLAYING && gameplayScreen != null) {
            gameplayScreen.pointerReleased(x, y);
        }
    }

    /**
     * Main game thread
     */
    public final void run() {
        while (running) {
            // Main game loop
            if (!paused) {
                frameStartTime = System.currentTimeMillis();

                // serviceRepaints waits for paint, so the measured frame time includes drawing.
                repaint();
                serviceRepaints();
                frameCounter++;
                // Keeps the counter within 0..126.
                if (frameCounter >= 127)
                    frameCounter = 0;

                // Adjust frame timing
                frameNowTime = System.currentTimeMillis();
                // These models always sleep a fixed 10 ms instead of filling out the frame.
                if (DeviceInfo.model != null && (DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7"))) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Sleeps the rest of the frame, e.g. a 6 ms frame sleeps 10 ms to reach 16 ms.
                    if (frameNowTime - frameStartTime < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - (frameNowTime - frameStartTime));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Calculate FPS
                frameEndTime = System.currentTimeMillis();
                // Skips the division when the clock has not advanced, which would otherwise divide
                // by zero.
                if (frameEndTime > frameStartTime) {
                    fps = 1000L / (frameEndTime - frameStartTime);
                }
            } else {
                try {
                    // While paused, checks again every two seconds.
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared here so that a later start() creates a new thread.
        threadStarted = false;
        gameThread = null;
    }

    /**
     * time counts paint calls, e.g. 30 shows the message for about 30 frames.
     */
    public final void showMessage(String text, int time) {
        message = text;
        messageTime = time;
        messageVisible = true;
    }

    /**
     * Renders the game screen
     */
    protected final void paint(Graphics graphics) {
        // Toggles on each paint whose frameCounter is a multiple of 3.
        if (frameCounter % 3 == 0) {
            if (blinkPhase == 0)
                blinkPhase = 2;
            else
                blinkPhase = 0;
        }

        // Lock for thread safety
        synchronized (this) {
            graphics.setFont(ScriptParser.font);

            switch (state) {
                case STATE_LOADING:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                    break;
                case STATE_MUSIC_PROMPT:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                    // Anchor 33 is HCENTER|BOTTOM, 40 is RIGHT|BOTTOM and 0x24 is LEFT|BOTTOM, so
                    // the labels sit in the same bottom corners that pointerPressed tests.
                    ScriptParser.drawText(graphics, "Bạn có muốn bật nhạc không?", instance.getWidth() / 2, instance.getHeight() / 2, 13200659, 16777215, 33);
                    graphics.setColor(16777215);
                    if (DeviceInfo.model != null && (DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7") || DeviceInfo.model.equals("E2"))) {
                        graphics.drawString("Có", instance.getWidth() - 1, instance.getHeight() - 1, 40);
                        graphics.drawString("Không", 1, instance.getHeight() - 1, 0x24);
                    } else {
                        graphics.drawString("Không", instance.getWidth() - 1, instance.getHeight() - 1, 40);
                        graphics.drawString("Có", 1, instance.getHeight() - 1, 0x24);
                    }
                    break;
                case STATE_INTRO:
                    if (introPlayer != null) {
                        introPlayer.draw(graphics);
                    }
                    break;
                case STATE_TITLE_MENU:
                    if (titleMenu != null) {
                        titleMenu.paint(graphics);
                    }
                    break;
                case STATE_PLAYING:
                    if (gameplayScreen != null) {
                        try {
                            gameplayScreen.paint(graphics);
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                    break;
                case STATE_EXIT:
                    graphics.setColor(0xff0000);
                    graphics.drawString("", DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 33);
                    break;
                case STATE_INTERRUPTED:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                    graphics.setColor(16777215);
                    graphics.drawString("Nhấn Xác nhận để tiếp tục", DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 17);
                    break;
                default:
                    break;
            }

            // Draw overlay message
            if (messageVisible) {
                // Counts down once per paint. The paint after it reaches zero clears the message
                // and lets keys through again.
                if (messageTime > 0) {
                    if (message != null && !message.equals("")) {
                        // Text wraps 16 px inside each side of the screen. With 3 lines of height
                        // 14 on a 208-high screen, the first line sits at 83, and the panel starts
                        // at 78 with height 52.
                        String[] lines = ScriptParser.wrapLines(message, DeviceInfo.screenSize[0] - 32);
                        // The panel and text are centered on the screen.
                        UiUtil.drawPanel(graphics, null, 12, DeviceInfo.screenSize[1] / 2 - lines.length * ScriptParser.lineHeight / 2 - 5, DeviceInfo.screenSize[0] - 24, lines.length * ScriptParser.lineHeight + 10, false, 14124571);
                        for (int i = 0; i < lines.length; i++) {
                            graphics.setColor(0);
                            graphics.drawString(lines[i], DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2 - lines.length * ScriptParser.lineHeight / 2 + i * ScriptParser.lineHeight, 17);
                        }
                    }
                    messageTime--;
                } else {
                    message = null;
                    messageVisible = false;
                }
            }

            // Draw debug info
            graphics.setClip(0, 0, instance.getWidth(), instance.getHeight());
            if (DeviceInfo.showDebug) {
                graphics.setColor(0xFF0000);
                // Free and total heap are shown in kilobytes, shifted right by 10.
                graphics.drawString(new StringBuffer("Bộ nhớ:").append(Runtime.getRuntime().freeMemory() >> 10).append("/").append(Runtime.getRuntime().totalMemory() >> 10).toString(), 2, instance.getHeight() - 2, 0x24);
                graphics.drawString(new StringBuffer("FPS:").append(instance.fps).toString(), 2, (instance.getHeight() - ScriptParser.lineHeight) - 2, 0x24);
            }
        }
    }
}
