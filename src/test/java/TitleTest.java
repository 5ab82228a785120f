/*
 * Drives the start-up and title screens with key presses and checks their state numbers, which are
 * read from private fields through get. waitFor polls GameScreen2's static state, and the intro's
 * state, every 20 ms for up to about ten seconds. answerMusic, toTitle and choose build on waitFor
 * in that order, so a scenario plays from the logo through the music question to the title menu
 * before its own checks. The menu states seen here are 0 for the loading bar, 6 for the title
 * animation, 1 for the menu, 2 for help, 3 for options and 4 for about.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The start-up and title jobs, played through the keys in MicroEmulator. */
public class TitleTest {
    @Test
    public void logoThenMusicQuestion() throws Throwable {
        Emu.play(TitleTest.class, "logoThenMusicQuestionScenario");
    }

    static void logoThenMusicQuestionScenario() {
        // Any intro state is accepted at first. The logo shows as intro state 2, then up to six
        // seconds pass before the music question, which is intro state 1.
        waitFor(2, -1);
        IntroPlayer intro = GameScreen2.instance.introPlayer;
        assertNotNull(intro);
        assertEquals(2, intro.state); // the logo
        for (int i = 0; i < 300 && intro.state != 1; i++)
            Emu.sleep(20);
        assertEquals(1, intro.state); // "Bạn có muốn bật nhạc không?"
    }

    @Test
    public void musicQuestionYesAndNo() throws Throwable {
        Emu.play(TitleTest.class, "musicYesScenario");
        Emu.play(TitleTest.class, "musicNoScenario");
    }

    static void musicYesScenario() {
        // The left soft key answers yes, turning sound on at DeviceInfo.musicSetting. The right
        // soft key answers no and leaves the volume at 0.
        answerMusic(Emu.SOFT_LEFT);
        assertTrue(DeviceInfo.soundEnabled);
        assertEquals(DeviceInfo.musicSetting, GameSession.volume);
    }

    static void musicNoScenario() {
        answerMusic(Emu.SOFT_RIGHT);
        assertFalse(DeviceInfo.soundEnabled);
        assertEquals(0, GameSession.volume);
    }

    @Test
    public void loadingThenTitleAnimationThatFireSkips() throws Throwable {
        Emu.play(TitleTest.class, "loadingScenario");
    }

    static void loadingScenario() {
        MainMenu menu = answerMusic(Emu.SOFT_RIGHT);
        assertEquals(0, menuState(menu)); // the loading bar
        // Allows up to five seconds for the loading bar to finish and the title animation to
        // start.
        for (int i = 0; i < 500 && menuState(menu) != 6; i++)
            Emu.sleep(10);
        assertEquals(6, menuState(menu)); // the title animation after it
        // One fire press skips the animation and goes straight to the menu.
        Emu.key(Emu.FIRE);
        assertEquals(1, menuState(menu));
    }

    @Test
    public void menuMovesAndWraps() throws Throwable {
        Emu.play(TitleTest.class, "menuScenario");
    }

    static void menuScenario() {
        MainMenu menu = toTitle();
        // The cursor starts at 0. Right moves it to 1, and two lefts go to 0 and then wrap to the
        // last item.
        Emu.key(Emu.RIGHT);
        assertEquals(1, cursor(menu));
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        assertEquals(((String[]) get(menu, "menuItems")).length - 1, cursor(menu));
    }

    @Test
    public void helpScrollsItsText() throws Throwable {
        Emu.play(TitleTest.class, "helpScenario");
    }

    static void helpScenario() {
        MainMenu menu = choose(3);
        assertEquals(2, menuState(menu));
        assertTrue(((String[]) get(menu, "helpLines")).length > 1);
        Emu.key(Emu.DOWN);
        // Down scrolls the text up, so scrollY goes negative. Up brings it back to 0.
        assertTrue(((Number) get(menu, "scrollY")).intValue() < 0);
        Emu.key(Emu.UP);
        assertEquals(0, ((Number) get(menu, "scrollY")).intValue());
        // Down stops with the last line inside the visibleLines rows that paint shows.
        int lines = ((String[]) get(menu, "helpLines")).length;
        // One down press per line is enough to reach the bottom, where scrolling stops.
        for (int i = 0; i < lines; i++)
            Emu.key(Emu.DOWN);
        // bottom is where the last line ends after scrolling. It must be inside the shown rows and
        // less than one line short of their end. For example, 20 lines of 10 px with 8 visible
        // rows stop at scrollY -120, giving bottom 80 and shown 80.
        int bottom = lines * ScriptParser.lineHeight + ((Number) get(menu, "scrollY")).intValue();
        int shown = ((Number) get(menu, "visibleLines")).intValue() * ScriptParser.lineHeight;
        assertTrue(bottom <= shown && bottom > shown - ScriptParser.lineHeight);
        for (int i = 0; i < lines; i++)
            Emu.key(Emu.UP);
        // The right soft key leaves help and returns to the menu.
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(1, menuState(menu));
    }

    @Test
    public void aboutShowsTheTextAndVersion() throws Throwable {
        Emu.play(TitleTest.class, "aboutScenario");
    }

    static void aboutScenario() {
        MainMenu menu = choose(4);
        assertEquals(4, menuState(menu));
        String[] lines = (String[]) get(menu, "aboutLines");
        // The lines are joined into one string so the failure message shows the whole text.
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
            all.append(lines[i]).append('\n');
        assertTrue(all.toString(), all.toString().indexOf("Phiên bản: 1.0.0") >= 0);
        assertTrue(lines.length > 1);
    }

    @Test
    public void optionsChangeTheVolumeAndZeroTurnsSoundOff() throws Throwable {
        Emu.play(TitleTest.class, "optionsScenario");
    }

    static void optionsScenario() {
        // Options is menu state 3, where right and left change the volume in steps of 10 starting
        // from 0.
        MainMenu menu = choose(2);
        assertEquals(3, menuState(menu));
        Emu.key(Emu.RIGHT);
        assertEquals(10, GameSession.volume);
        assertTrue(DeviceInfo.soundEnabled);
        Emu.key(Emu.RIGHT);
        assertEquals(20, GameSession.volume);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        // Two lefts from 20 reach 0, and volume 0 turns the sound off.
        assertEquals(0, GameSession.volume);
        assertFalse(DeviceInfo.soundEnabled);
    }

    @Test
    public void exitClosesTheMidlet() throws Throwable {
        Emu.play(TitleTest.class, "exitScenario");
    }

    static void exitScenario() {
        MainMenu menu = toTitle();
        Emu.key(Emu.LEFT); // wraps to "Thoát"
        Emu.press(Emu.FIRE); // no release: the MIDlet is gone
        // running is a private field of GameScreen2 that is false once Exit is chosen.
        assertEquals(Boolean.FALSE, get(GameScreen2.instance, "running"));
    }

    /** Waits for the music question and answers it; returns the title menu that follows. */
    static MainMenu answerMusic(int key) {
        // Intro state 1 is the music question. After the key, the loop waits for GameScreen2 state
        // 3, where titleMenu is read.
        waitFor(2, 1);
        Emu.key(key);
        waitFor(3, -1);
        return GameScreen2.instance.titleMenu;
    }

    /** Plays to the title menu, skipping the title animation. */
    static MainMenu toTitle() {
        MainMenu menu = answerMusic(Emu.SOFT_RIGHT);
        for (int i = 0; i < 500 && menuState(menu) != 6; i++)
            Emu.sleep(10);
        Emu.key(Emu.FIRE);
        assertEquals(1, menuState(menu));
        return menu;
    }

    /** Moves right to entry {@code n} of the title menu and chooses it. */
    static MainMenu choose(int n) {
        MainMenu menu = toTitle();
        for (int i = 0; i < n; i++)
            Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        return menu;
    }

    /** Waits until GameScreen2 is in {@code state} and, when {@code introState >= 0}, the intro too. */
    static void waitFor(int state, int introState) {
        // 500 polls of 20 ms give about ten seconds. introPlayer is checked for null because it
        // may not exist yet.
        for (int i = 0; i < 500; i++) {
            if (GameScreen2.state == state && (introState < 0
                    || (GameScreen2.instance.introPlayer != null && GameScreen2.instance.introPlayer.state == introState)))
                return;
            Emu.sleep(20);
        }
        // Running out of polls fails the test, naming both states it waited for.
        throw new AssertionError("GameScreen2 never reached state " + state + "/" + introState);
    }

    static int menuState(MainMenu menu) {
        return ((Number) get(menu, "state")).intValue();
    }

    static int cursor(MainMenu menu) {
        return ((Number) get(menu, "cursor")).intValue();
    }

    /** Reads a private field of a game object. */
    static Object get(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses. Any
            // reflection failure is rethrown unchecked, so callers need no throws clause.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
