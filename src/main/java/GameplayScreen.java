/*
 * Runs the overworld: it loads a scene, then on each paint frame it advances scripts, effects and
 * the hero, and draws the map, the actors and the overlays. beginLoad sets state 1 and hands the
 * work to BackgroundTask, whose thread runs loadAssets to read the scene, map, maze data, events,
 * party positions and NPCs. The first frame after loaded becomes true calls sceneReady, which
 * switches to state 2. Timed effects such as walks, flashes, bars, paintings, close-ups and rest
 * hold a script row open and call scriptRunner.finishCommand when they end. Keys and taps go to
 * the topmost layer first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world, GameScreen2's state 4. It owns the map, the script runner, the dialog bubble, the
 * wipe, the menu layer and the actors. paint is the only call GameScreen2 makes each frame, so it
 * updates the world and then draws it.
 *
 * state: 1 loading, 2 playing, 3 game over. mode: 1 walking, 2 dialog or choice, 3 message,
 * 4 menu open, 9 task panel.
 */
public final class GameplayScreen {
    /**
     * Runs the scene's events; while its running flag is set, the player has no control and defeat
     * is held back.
     */
    ScriptRunner scriptRunner = new ScriptRunner();
    /**
     * Replaced on every load; it holds the party first, then the scene's NPCs.
     */
    ActorList actorList = new ActorList();
    SpeechBubble dialogBox;
    /**
     * The menu or shop screen; while non-null, keys go to InputHandler, the world does not update,
     * and this screen is drawn over everything.
     */
    GameScreen screen;
    /**
     * While non-null, paint draws only the battle, plus the bubble when it is visible, and keys go
     * to the battle.
     */
    Battle battleUi;
    SmsMenu smsMenu = new SmsMenu();
    /**
     * While non-null, this dialog takes every key, blocks update and is painted last.
     */
    SmsMenu activeDialog;
    private TileMap tileMap = new TileMap();
    private WipeTransition wipe = new WipeTransition();

    byte state;
    byte mode;
    /**
     * update runs only while this is 1; opening the menu or a shop sets it to 0.
     */
    int running;
    /**
     * Top-left corner of the view in map pixels, clamped to the map by updateCamera.
     */
    int cameraX, cameraY;
    boolean loaded, teachBattle, battleFlag, copyBattle;
    /** Entry position (1-based) in the scene that changeScene loads. */
    static short targetEntry;
    /**
     * Text of /bin/scene<n>.bin; loadAssets reads the maze and spawn fields from it.
     */
    String sceneData;
    SceneInfo currentLevel;
    /** Player control allowed, script side: false while an event runs. */
    boolean scriptAllowsControl = true;
    /** Player control allowed, wipe side: false while the wipe runs. */
    boolean wipeAllowsControl = true;
    /** Non-null while a scene loads; ScriptRunner starts no event then. */
    EntryData busyEvent;
    /**
     * The chosen choice's text, stored before the choice row finishes so the script can read it.
     */
    String selectedOption;
    String[] messageLines;
    /**
     * Mode 3 shows messageLines[messageIndex]; each confirm key moves to the next line, and the
     * last one ends the message.
     */
    int messageIndex;
    /** Cleared by ShowTask; the task panel draws from GameSession.tasks. */
    Object taskList;
    /**
     * The task whose name and description mode 9 shows.
     */
    short taskId;
    byte taskMode;
    boolean backStep;
    boolean waiting, screenDark;
    byte endMode;
    boolean flashing;
    /**
     * Frames of white flash left; counted down in update.
     */
    int flashTicks;
    boolean shaking;
    boolean focusRestored;
    boolean upDownActive;
    short upDownBarHeight;
    boolean recoveryActive;
    /**
     * Frames the screen stays black for a rest; restPending ends when this reaches 0.
     */
    int restTimer;
    boolean restPending;
    boolean rainActive;
    /**
     * Rain drops as x,y pairs of start points, moved each frame in drawWorld.
     */
    short[] rainEffect;
    /** The script condition WhetherOpen passes while it is set; nothing sets it. */
    Object petView;
    byte gameOverType;
    Actor2 speakerActor;
    AnimatedSprite2 mapSprite;
    /**
     * Map-pixel position of mapSprite; drawWorld turns it into screen coordinates.
     */
    short mapX, mapY;

    /**
     * The scene loadAssets reads; only beginLoad sets it.
     */
    private short pendingScene;
    /** The party keeps the position the save gave it instead of a scene entry. */
    private boolean fromSave;
    /** A ChangeScene row waits for the new scene. */
    private boolean sceneWaiting;
    private boolean focusing;
    /**
     * Map point the camera centres on while focusing is set, in place of the leader.
     */
    private int focusX, focusY;
    /** Rows that asked for an effect done at once; finished on the next frame. */
    private int quickFinish;
    /**
     * The kind passed to openShop; paint checks it when the menu closes, then clears it.
     */
    private String shopKind;
    /**
     * Frames the defeat fade has lasted; reset to 0 after 15.
     */
    private int darkTicks;
    /** UpDownScreen's black bars at the top and bottom: their height now. */
    private int barHeight;
    /** Close-up animation: the sprite and its screen x, y and sequence. */
    private AnimatedSprite2 closeUp;
    private int[] closeUpAt;
    /** Painting chapters: the pictures still to come, the one shown and its frames left. */
    private Vector paintings;
    private Image painting;
    private int paintTicks;
    /** Scripted walks: {Actor2, int[]{dir, speed, distance left, x, y}}. */
    private static Vector walks;

    /**
     * Begins a new game in scene 1 at entry 1. Scripted walks left over from an earlier game are
     * dropped.
     */
    public final void start() {
        GameSession.newGame();
        walks = null;
        targetEntry = 1;
        fromSave = false;
        beginLoad((short) 1);
    }

    /**
     * fromSave makes loadAssets keep the positions the save gave the party. Any open menu screen
     * is dropped before the load.
     */
    public final void loadSave(String slotName) {
        GameSession.loadGame(slotName);
        walks = null;
        screen = null;
        fromSave = true;
        beginLoad(GameSession.sceneId);
    }

    public final void changeScene(short id) {
        fromSave = false;
        // A row that asks for a new scene while a script runs waits for it; sceneReady finishes
        // that row with finishCommand(0) once the new scene shows.
        sceneWaiting = scriptRunner.running;
        beginLoad(id);
    }

    private void beginLoad(short scene) {
        // Loading state: paint shows only the loading text until loaded is set, and busyEvent
        // stops events from starting meanwhile.
        pendingScene = scene;
        loaded = false;
        state = 1;
        busyEvent = new EntryData();
        new BackgroundTask(this);
    }

    /** Runs on BackgroundTask's thread while paint shows the loading screen. */
    final void loadAssets() {
        // Any failure is printed and ends the load early; fields keep whatever was set before the
        // failure.
        try {
            ResourceCache.compact();
            GameSession.sceneId = pendingScene;
            // For example, pendingScene 12 gives "/bin/scene12.bin".
            String path = new StringBuffer("/bin/scene").append(pendingScene).append(".bin").toString();
            sceneData = ScriptParser.readText(path);
            currentLevel = new SceneInfo(sceneData);
            GameSession.sceneType = currentLevel.type;
            GameSession.sceneName = currentLevel.name;
            tileMap.reset();
            // The map is loaded only when the scene names one and the load succeeds; drawWorld and
            // updateCamera test getMapWidth() > 0 before they draw or set the viewport.
            if (currentLevel.map != null && tileMap.load(currentLevel.map)) {
                tileMap.loadImageData(null, DeviceInfo.cacheFlags);
                tileMap.loadImages();
            }
            String[] gates = ScriptParser.getStringArray(sceneData, "mazeGates");
            // No mazeGates field means the scene is not a maze, so all maze state is cleared.
            if (gates == null) {
                GameSession.inMaze = false;
                GameSession.mazeGates = null;
                GameSession.mazeYs = null;
            } else {
                // A maze scene: entered from outside it starts at floor 1; ChangeScene and
                // ChangeScene2 move mazeFloor before the scene is loaded again.
                short[] maze = ScriptParser.getShortArray(sceneData, "maze");
                if (!GameSession.inMaze) GameSession.mazeFloor = 1;
                GameSession.inMaze = true;
                // The maze field must hold at least two values: the level, then the reward level.
                GameSession.mazeLevel = maze[0];
                GameSession.mazeRewardLevel = maze[1];
                GameSession.mazeGates = gates;
                GameSession.mazeYs = ScriptParser.split(ScriptParser.getString(sceneData, "mazeYs"), "|");
            }
            // The copy battle event (scene 1 only): its monster rows and the centre of its area.
            GameSession.mazeWalls = ScriptParser.parseShortTable(sceneData, "mazeWalls:", "mazeWallsEnd", null);
            GameSession.mazeSpawns = ScriptParser.getShortArray(sceneData, "mazeSpawns");
            // The events loaded depend on GameSession.storyStage.
            scriptRunner.loadSceneEvents(path, GameSession.storyStage);
            mapSprite = null;

            Actor2[] party = GameSession.party;
            if (!fromSave) {
                // Back one maze floor: arrive by the forward exit (entry 2) instead of the start.
                short[] entry = currentLevel.entry(backStep && currentLevel.entry(2) != null ? 2 : targetEntry);
                // With no such entry, the party keeps the coordinates it already had.
                if (entry != null) {
                    for (int i = 0; i < party.length; i++) {
                        // Followers stand in a column behind the leader, as Teleport places them.
                        party[i].x = entry[0];
                        // For example, with the leader at y 100 and width 16, the second member
                        // stands at y 84 and the third at 68.
                        party[i].y = (short) (entry[1] - i * party[0].width);
                        party[i].setDirection(entry[2]);
                    }
                }
            }
            actorList = new ActorList();
            for (int i = 0; i < party.length; i++) {
                actorList.addActor(party[i]);
            }
            short[][] npcs = currentLevel.npcs();
            for (int i = 0; i < npcs.length; i++) {
                // Null NPC rows are skipped.
                if (npcs[i] == null) continue;
                Actor2 npc = GameSession.createRole(npcs[i][0]);
                npc.x = npcs[i][1];
                npc.y = npcs[i][2];
                npc.setDirection(npcs[i][3]);
                actorList.addActor(npc);
            }
            actorList.refreshMembers();
            // The bubble is made once and kept across loads; closeDialog replaces it.
            if (dialogBox == null) {
                dialogBox = new SpeechBubble();
                dialogBox.computeBubbleWidth();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** First frame after a load, on the game thread. */
    private void sceneReady() {
        // Playing and walking; running 1 lets update run, and clearing busyEvent lets events start
        // again.
        state = 2;
        mode = 1;
        running = 1;
        busyEvent = null;
        backStep = false;
        focusing = false;
        updateCamera();
        // Mode 0, then start, plays the entry wipe; wipeAllowsControl is its side of player
        // control.
        wipe.setMode(0);
        wipe.start();
        OverlayHints.setState(3);
        playMusic();
        if (sceneWaiting) {
            sceneWaiting = false;
            scriptRunner.finishCommand(0);
        }
    }

    public final void paint(Graphics g) {
        int w = DeviceInfo.screenSize[0];
        int h = DeviceInfo.screenSize[1];
        g.setClip(0, 0, w, h);
        // Until the background load sets loaded, only the loading text is drawn; anchor 17 is
        // HCENTER|TOP, so the text is centred on x with its top at h/2.
        if (!loaded) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xffffff);
            g.drawString("\u0110ang t\u1ea3i...", w / 2, h / 2, 17);
            return;
        }
        // loaded is already true here, so this is the first frame after loadAssets ended.
        if (state == 1) sceneReady();
        if (state == 3) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            // Wrapped and centred as a block, as the game's messages are.
            String[] lines = ScriptParser.wrapLines(gameOverType == 0 ? "Tr\u00f2 ch\u01a1i k\u1ebft th\u00fac" : "Ch\u00fac m\u1eebng b\u1ea1n \u0111\u00e3 ho\u00e0n th\u00e0nh tr\u00f2 ch\u01a1i", w - 32);
            for (int i = 0; i < lines.length; i++) {
                // Centres the block vertically: with 3 lines and lineHeight 16, the lines sit at
                // h/2 - 24, h/2 - 8 and h/2 + 8.
                ScriptParser.drawText(g, lines[i], w / 2, h / 2 - lines.length * ScriptParser.lineHeight / 2 + i * ScriptParser.lineHeight, 0xffffff, 0x000000, 17);
            }
            return;
        }
        if (battleUi != null) {
            battleUi.paint(g);
            if (dialogBox.visible) dialogBox.paint(g);
            return;
        }
        if (screen == null && mode == 4) {
            // InputHandler closed the menu. Mosaic is the one shop that does not finish its row.
            mode = 1;
            OverlayHints.setState(3);
            if ("Mosaic".equals(shopKind)) scriptRunner.finishCommand(0);
            shopKind = null;
        }
        // The world freezes under a dialog, under a menu screen, and while running is not 1.
        if (activeDialog == null && screen == null && running == 1) update();
        if (state == 1) {
            // A row of this frame began loading another scene.
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            return;
        }
        drawWorld(g, w, h);
        // Messages and the task panel are drawn over the world but under the bubble, the wipe and
        // the menu.
        if (mode == 3) {
            UiUtil.drawDialogBox(g, messageLines[messageIndex], null, null, w, h);
        } else if (mode == 9) {
            UiUtil.drawDialogBox(g, taskText(), null, null, w, h);
        }
        dialogBox.paint(g);
        if (wipe.isRunning()) wipe.draw(g);
        // An open screen replaces the overlay hints for this frame.
        if (screen != null) screen.paintScreen(g);
        else OverlayHints.paint(g);
        if (activeDialog != null) activeDialog.paint(g);
    }

    private void update() {
        // Effects that finished at once are closed before runScript, so the rows after them can
        // run this frame.
        while (quickFinish > 0) {
            quickFinish--;
            scriptRunner.finishCommand(2);
        }
        scriptRunner.runScript();
        // runScript may have started a load or ended the game; the rest of this frame would then
        // act on a scene that is gone.
        if (state != 2) return;
        stepWalks();
        for (int i = 0; actorList.members != null && i < actorList.members.length; i++) {
            Actor2 a = actorList.members[i];
            // Captured before update: a change from true to false means the action ended on this
            // frame.
            boolean acting = a.animating;
            a.update();
            // PlayAction: the row waits until the actor has played its action count times.
            if (acting && !a.animating) scriptRunner.finishCommand(0);
        }
        // For example, with flashTicks at 3, updates take it to 2, 1 and then 0, when the flash
        // ends, so the white fill shows on two frames.
        if (flashing && --flashTicks <= 0) {
            flashing = false;
            scriptRunner.finishCommand(2);
        }
        if (upDownActive || recoveryActive) {
            // UpDownScreen slides the bars in to upDownBarHeight px, RecoveryScreen slides them out;
            // the row ends when they stop.
            int to = recoveryActive ? 0 : upDownBarHeight;
            // At 2 px a frame, bars going from 0 to 20 px take 10 frames.
            barHeight = approach(barHeight, to, 2);
            if (barHeight == to) {
                upDownActive = false;
                recoveryActive = false;
                scriptRunner.finishCommand(2);
            }
        }
        // showPaintings sets paintTicks to 0, so the first picture loads on the next update.
        if (paintings != null && --paintTicks <= 0) {
            // Each picture stays 60 frames; the row ends after the last.
            if (paintings.isEmpty()) {
                paintings = null;
                painting = null;
                scriptRunner.finishCommand(2);
            } else {
                // Pictures are taken from the front, in the order showPaintings queued them.
                painting = ResourceCache.loadImage((String) paintings.elementAt(0));
                paintings.removeElementAt(0);
                paintTicks = 60;
            }
        }
        if (restPending && --restTimer <= 0) {
            restPending = false;
            scriptRunner.finishCommand(0);
        }
        // The camera goes back to the leader, and the row waiting for it is finished.
        if (focusRestored) {
            focusRestored = false;
            focusing = false;
            scriptRunner.finishCommand(0);
        }
        // The leader fainting or an ongoing fade leads to defeat once no script runs; after the
        // first call, screenDark keeps defeat running until the fade is done.
        if (!scriptRunner.running && (screenDark || GameSession.party[0].fainted)) {
            defeat();
            return;
        }
        if (canControl()) walkHero();
        updateCamera();
    }

    /** The leader fainted: fade out, then back to the resurrection point, or game over. */
    private void defeat() {
        screenDark = true;
        // The fade-out lasts 15 frames: calls 1 to 14 return here, and the 15th goes on.
        if (++darkTicks < 15) return;
        darkTicks = 0;
        screenDark = false;
        scriptRunner.playerDefeated = false;
        GameSession.restoreAllRoles();
        // A liveBackScene of 0 means no resurrection point, which ends the game.
        if (GameSession.liveBackScene == 0) {
            gameOverType = 0;
            state = 3;
            onGameOver();
            return;
        }
        // targetEntry must be set before changeScene, because loadAssets reads it on the load
        // thread.
        targetEntry = GameSession.liveBackPos;
        changeScene(GameSession.liveBackScene);
    }

    private boolean canControl() {
        return mode == 1 && screen == null && battleUi == null && activeDialog == null && scriptAllowsControl && wipeAllowsControl
                && !scriptRunner.running && !screenDark;
    }

    /** Foot box {x,y,w,h} of an actor standing at x,y. */
    private static short[] footBox(int x, int y) {
        // The box is 12 by 8 px, centred on x and ending at the foot point; an actor at (100, 50)
        // gets {94, 42, 12, 8}.
        return new short[]{(short) (x - 6), (short) (y - 8), 12, 8};
    }

    private void walkHero() {
        int[] keys = GameScreen2.instance.heldKeys;
        int dir;
        // Only one direction counts per frame, in the priority up, down, left, right; direction
        // codes are 1 up, 0 down, 2 left, 3 right.
        if (ScriptParser.contains(keys, 1)) dir = 1;
        else if (ScriptParser.contains(keys, 6)) dir = 0;
        else if (ScriptParser.contains(keys, 2)) dir = 2;
        else if (ScriptParser.contains(keys, 5)) dir = 3;
        else return;
        Actor2 hero = GameSession.party[0];
        // The hero turns even when the step is blocked.
        if (hero.direction != dir) {
            hero.setDirection(dir);
            hero.refresh();
        }
        // Each step is 3 px.
        int nx = hero.x + (dir == 2 ? -3 : dir == 3 ? 3 : 0);
        int ny = hero.y + (dir == 1 ? -3 : dir == 0 ? 3 : 0);
        if (blocked(nx, ny)) return;
        // Followers move from the back forwards, so each one copies the position of the member
        // ahead before that member moves; only members with walking set follow.
        for (int i = GameSession.party.length - 1; i > 0; i--) {
            if (GameSession.party[i].walking) GameSession.party[i].moveTo(GameSession.party[i - 1].x, GameSession.party[i - 1].y);
        }
        hero.x = (short) nx;
        hero.y = (short) ny;
        // Events are checked at the new feet, so stepping onto an area can start it.
        scriptRunner.triggerEventAt(footBox(nx, ny));
    }

    /** The map edge, a wall (collision type 1) or another actor's feet stop a step. */
    private boolean blocked(int x, int y) {
        short[] box = footBox(x, y);
        // For example, on a 320 px wide map, x 315 gives a box from 309 to 321, which is past the
        // edge.
        if (box[0] < 0 || box[1] < 0 || box[0] + box[2] > tileMap.getMapWidth() || box[1] + box[3] > tileMap.getMapHeight()) return true;
        if (tileMap.collides(box)) return true;
        for (int i = 0; actorList.members != null && i < actorList.members.length; i++) {
            Actor2 a = actorList.members[i];
            // Inactive actors, and actors for which UiUtil.containsActor is true, do not block.
            if (a.active != 1 || UiUtil.containsActor(a)) continue;
            short[] other = footBox(a.x, a.y);
            if (ScriptParser.intersects(box[0], box[1], box[2], box[3], other[0], other[1], other[2], other[3])) return true;
        }
        return false;
    }

    /** Fire: start the event in front of the leader (NPC talk, signs: the events with auto off). */
    private void interact() {
        Actor2 hero = GameSession.party[0];
        // The feet and 16 px ahead of them.
        short[] box = footBox(hero.x, hero.y);
        // Facing left, the box starts 16 px further left and is 28 px wide; facing up, it starts
        // 16 px higher. Facing down or right, the box only grows.
        if (hero.direction == 2) box[0] -= 16;
        if (hero.direction == 1) box[1] -= 16;
        if (hero.direction == 2 || hero.direction == 3) box[2] += 16;
        else box[3] += 16;
        // Only the first matching event starts; auto events and removed events are skipped.
        for (int i = 0; scriptRunner.events != null && i < scriptRunner.events.length; i++) {
            EntryData e = scriptRunner.events[i];
            if (!e.auto && ScriptParser.intersects(e.bounds[0], e.bounds[1], e.bounds[2], e.bounds[3], box[0], box[1], box[2], box[3])
                    && !GameSession.isEventRemoved(e.id)) {
                scriptRunner.startEvent(e);
                return;
            }
        }
    }

    private void updateCamera() {
        int w = DeviceInfo.screenSize[0];
        int h = DeviceInfo.screenSize[1];
        int mapW = tileMap.getMapWidth();
        int mapH = tileMap.getMapHeight();
        // The view is the smaller of the screen and the map; a smaller map is centred, so a 176 px
        // map on a 240 px screen gets a 32 px offset.
        int viewW = w < mapW ? w : mapW;
        int viewH = h < mapH ? h : mapH;
        Viewport.offsetX = w > mapW ? (w - mapW) / 2 : 0;
        Viewport.offsetY = h > mapH ? (h - mapH) / 2 : 0;
        int fx = focusing ? focusX : GameSession.party[0].x;
        int fy = focusing ? focusY : GameSession.party[0].y;
        // The focus is centred, then clamped to the map: with map 480, view 240 and hero x 450,
        // cameraX 330 becomes 240.
        cameraX = fx - viewW / 2;
        cameraY = fy - viewH / 2;
        if (cameraX > mapW - viewW) cameraX = mapW - viewW;
        if (cameraY > mapH - viewH) cameraY = mapH - viewH;
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
        if (mapW > 0) tileMap.setViewport(cameraX, cameraY, viewW, viewH);
    }

    private void drawWorld(Graphics g, int w, int h) {
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int ox = Viewport.offsetX;
        int oy = Viewport.offsetY;
        // viewW and viewH equal the view size updateCamera used, because the offsets are taken on
        // both sides.
        int viewW = w - 2 * ox;
        int viewH = h - 2 * oy;
        g.setClip(ox, oy, viewW, viewH);
        // SceneJitt shakes the whole scene: map, actors and the map sprite.
        int shake = shaking ? (GameScreen2.instance.frameCounter % 2 == 0 ? 2 : -2) : 0;
        if (tileMap.getMapWidth() > 0) tileMap.drawCached(g, ox + shake, oy);
        int tx = ox - cameraX + shake;
        int ty = oy - cameraY;
        // After the translation, actors draw in map coordinates; the translation is undone before
        // the overlays.
        g.translate(tx, ty);
        actorList.refreshMembers();
        for (int i = 0; actorList.members != null && i < actorList.members.length; i++) {
            if (actorList.members[i].active == 1) actorList.members[i].draw(g);
        }
        if (DeviceInfo.showDebug) tileMap.drawCollisionBoxes(g);
        g.translate(-tx, -ty);
        // Dynamic tiles are drawn after the actors, so they cover them.
        if (tileMap.getMapWidth() > 0) tileMap.drawDynamicTiles(g, ox + shake, oy);
        if (mapSprite != null) UiUtil.drawSprite(g, mapSprite, mapX - cameraX + ox + shake, mapY - cameraY + oy, 0);
        if (rainActive) {
            g.setColor(0x9fb8ff);
            for (int i = 0; i + 1 < rainEffect.length; i += 2) {
                // Each drop moves 2 px right and 6 px down per frame and wraps at the screen edge;
                // a drop starting at x 100 is at 200 on frame 50 when w is 240.
                int rx = (rainEffect[i] + GameScreen2.instance.frameCounter * 2) % w;
                int ry = (rainEffect[i + 1] + GameScreen2.instance.frameCounter * 6) % h;
                g.drawLine(rx, ry, rx - 2, ry + 6);
            }
        }
        if (flashing) {
            g.setColor(0xffffff);
            g.fillRect(ox, oy, viewW, viewH);
        }
        // The defeat fade and rest blackout cover the map but not the bars, close-up or paintings
        // drawn after them.
        if (screenDark || restPending) {
            g.setColor(0);
            g.fillRect(ox, oy, viewW, viewH);
        }
        if (barHeight > 0) {
            g.setColor(0);
            g.fillRect(ox, oy, viewW, barHeight);
            g.fillRect(ox, oy + viewH - barHeight, viewW, barHeight);
        }
        if (closeUp != null) {
            // The close-up plays its sequence once over the world; the row ends on its last frame.
            boolean last = closeUp.getFrameIndex() >= closeUp.getFrameCount(closeUpAt[2]) - 1;
            UiUtil.drawSprite(g, closeUp, closeUpAt[0], closeUpAt[1], closeUpAt[2]);
            if (last) {
                closeUp = null;
                scriptRunner.finishCommand(2);
            }
        }
        // Paintings cover the whole view, including a close-up.
        if (paintings != null) {
            g.setColor(0);
            g.fillRect(ox, oy, viewW, viewH);
            if (painting != null) g.drawImage(painting, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setClip(0, 0, w, h);
    }

    private String taskText() {
        // Returns an empty string when no task has taskId.
        for (int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++) {
            if (GameSession.tasks[i].id == taskId) {
                return new StringBuffer(GameSession.tasks[i].name).append(": ").append(GameSession.tasks[i].description).toString();
            }
        }
        return "";
    }

    public final void keyPressed(int key) {
        // Keys are ignored while a scene loads.
        if (!loaded || state == 1) return;
        if (state == 3) {
            // On the end screen, fire or the left soft key goes to the title menu.
            if (key == 8 || key == KeyMap.softLeftCode) Main.instance.showTitleMenu();
            return;
        }
        if (activeDialog != null) {
            activeDialog.keyPressed(key);
            return;
        }
        if (screen != null) {
            InputHandler.handleKey(key);
            return;
        }
        if (battleUi != null) {
            battleUi.keyPressed(key);
            return;
        }
        if (mode == 2) {
            dialogKey(key);
        } else if (mode == 3 || mode == 9) {
            if (key == 8 || key == KeyMap.softLeftCode || key == KeyMap.softRightCode) {
                // Mode 3 steps through its lines and ends on the last one; mode 9 closes on the
                // first key.
                if (mode == 3 && ++messageIndex < messageLines.length) return;
                mode = 1;
                scriptRunner.finishCommand(0);
            }
        } else if (canControl()) {
            if (key == 8) {
                interact();
            } else if (key == KeyMap.softLeftCode) {
                // The left soft key opens the menu and stops update via running; paint resets mode
                // when InputHandler drops the screen.
                screen = new GameScreen();
                GameScreen.player = GameSession.party[0];
                GameScreen.pets = UiUtil.getHeroPets();
                mode = 4;
                running = 0;
                screen.enterScreen();
            }
        }
    }

    private void dialogKey(int key) {
        SpeechBubble box = dialogBox;
        if (box.state == SpeechBubble.choiceState) {
            // Up and down move the choice and scroll the list: with maxVisibleChoices 3, going
            // from choice 2 to 3 at offset 0 makes the offset 1.
            if (key == 1 && box.selectedChoice > 0) {
                box.selectedChoice--;
                if (box.selectedChoice < box.scrollOffset) box.scrollOffset = box.selectedChoice;
            } else if (key == 6 && box.selectedChoice < box.choices.length - 1) {
                box.selectedChoice++;
                if (box.selectedChoice >= box.scrollOffset + SpeechBubble.maxVisibleChoices) box.scrollOffset++;
            } else if (key == 8) {
                // A choice row finishes with code 0, and a text dialog with code 2.
                selectedOption = box.choices[box.selectedChoice];
                closeDialog();
                scriptRunner.finishCommand(0);
            }
            return;
        }
        if (key == 1) {
            box.scrollUp();
        } else if (key == 8) {
            // Fire pages through the current entry, then moves to the next entry, and after the
            // last entry closes the bubble.
            if (!box.isFinished()) box.scrollDown();
            else if (box.entryIndex < box.entries.length - 1) box.skip();
            else {
                closeDialog();
                scriptRunner.finishCommand(2);
            }
        }
    }

    /** release() drops the bubble's images, so the next dialog gets a fresh bubble. */
    private void closeDialog() {
        dialogBox.release();
        dialogBox = new SpeechBubble();
        dialogBox.computeBubbleWidth();
        // Back to walking.
        mode = 1;
    }

    public final void showDialog(String[] cmd, int first) {
        // The bubble gets cmd[first..]; for example, a length of 5 and a first of 2 give three
        // entries.
        String[] entries = new String[cmd.length - first];
        System.arraycopy(cmd, first, entries, 0, entries.length);
        dialogBox.entries = entries;
        dialogBox.entryIndex = 0;
        dialogBox.computeBubbleWidth();
        dialogBox.showCurrentEntry();
        dialogBox.visible = true;
        mode = 2;
    }

    public final Actor2 findActor(int roleId) {
        for (int i = 0; actorList.members != null && i < actorList.members.length; i++) {
            // Returns the first active member with that role, or null.
            if (actorList.members[i].active == 1 && actorList.members[i].roleId == roleId) return actorList.members[i];
        }
        return null;
    }

    /** A script walk: dir 0..3 (down, up, left, right) for dist pixels, or dir >= 4 to the point x,y. */
    public static void moveActor(Actor2 actor, int dir, int speed, int dist, int x, int y) {
        // walks is static and shared by all instances; start and loadSave clear it.
        if (walks == null) walks = new Vector();
        walks.addElement(new Object[]{actor, new int[]{dir, speed, dist, x, y}});
        // Point walks (dir 4 or more) do not turn the actor.
        if (dir < 4) {
            actor.setDirection(dir);
            actor.refresh();
        }
    }

    private void stepWalks() {
        for (int i = 0; walks != null && i < walks.size(); i++) {
            Object[] walk = (Object[]) walks.elementAt(i);
            Actor2 a = (Actor2) walk[0];
            int[] s = (int[]) walk[1];
            boolean done;
            if (s[0] < 4) {
                // The last step is cut to the distance left: speed 4 over 10 px moves 4, 4, then
                // 2.
                int step = s[1] < s[2] ? s[1] : s[2];
                a.x += s[0] == 2 ? -step : s[0] == 3 ? step : 0;
                a.y += s[0] == 1 ? -step : s[0] == 0 ? step : 0;
                s[2] -= step;
                done = s[2] <= 0;
            } else {
                // Each axis approaches on its own, so the walk goes diagonally until one axis
                // matches, then straight.
                a.x = (short) approach(a.x, s[3], s[1]);
                a.y = (short) approach(a.y, s[4], s[1]);
                done = a.x == s[3] && a.y == s[4];
            }
            if (done) {
                // i-- keeps the element that slides into slot i from being skipped.
                walks.removeElementAt(i--);
                scriptRunner.finishCommand(2);
            }
        }
    }

    private static int approach(int from, int to, int speed) {
        // Never overshoots: from 10 to 15 at speed 4 gives 14, then 15.
        if (from < to) return from + speed < to ? from + speed : to;
        return from - speed > to ? from - speed : to;
    }

    public static boolean isSkillLearned(int skillId) {
        return GameSession.hasSkill(GameSession.party[0], skillId);
    }

    public final void openShop(String kind, int id, int n) {
        screen = new GameScreen();
        // Each known kind sets a screen mode and shop type; any other kind gets screen mode 5 and
        // no shop items.
        if (kind.equals("LearnSkill")) {
            GameScreen.screenMode = 14;
            GameScreen.shopType = 3;
            GameScreen.skillShopJob = n;
        } else if (kind.equals("BuyProp")) {
            GameScreen.screenMode = 15;
            GameScreen.shopType = 0;
        } else if (kind.equals("BuyEquip")) {
            GameScreen.screenMode = 15;
            GameScreen.shopType = 1;
        } else if (kind.equals("EquipCombine")) {
            GameScreen.screenMode = 12;
            GameScreen.shopType = 2;
        } else {
            GameScreen.screenMode = 5;
        }
        if (GameScreen.screenMode != 5) GameScreen.loadShopItems(id);
        GameScreen.player = GameSession.party[0];
        // Kept so paint can tell which shop was closed.
        shopKind = kind;
        mode = 4;
        running = 0;
        screen.enterScreen();
    }

    public final void startBattle(String[] cmd, int first) {
        // While battleUi is set, paint and keys go to the battle.
        battleUi = new Battle(cmd, first);
    }

    public final void clearEnemy(int roleId) {
        for (int i = 0; actorList.members != null && i < actorList.members.length; i++) {
            // Removes the members with that role, then compacts and refreshes the list before the
            // row finishes.
            if (actorList.members[i].roleId == roleId) actorList.removeActor(actorList.members[i]);
        }
        actorList.compactMembers();
        actorList.refreshMembers();
        scriptRunner.finishCommand(0);
    }

    public final void revive(int n) {
        // Restores all roles and finishes the row at once.
        GameSession.restoreAllRoles();
        scriptRunner.finishCommand(0);
    }

    public final void refreshParty() {
        actorList.compactMembers();
        actorList.refreshMembers();
    }

    /** The five numbers are pictures /pic/painting<n>.gf shown in turn; 0 or less is none. */
    public final void showPaintings(int a, int b, int c, int d, int e) {
        // For example, (3, 0, 7, 0, 0) queues painting3 and then painting7.
        int[] ids = {a, b, c, d, e};
        paintings = new Vector();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] > 0) paintings.addElement(new StringBuffer("/pic/painting").append(ids[i]).append(".gf").toString());
        }
        // 0 makes the next update load the first picture.
        paintTicks = 0;
    }

    /** The .av name as ResourceCache reads it, drawn at screen x, y with sequence seq. */
    public final void playCloseUp(String name, int x, int y, int seq) {
        closeUp = new AnimatedSprite2();
        closeUpAt = new int[]{x, y, seq};
        // If the load fails, nothing is drawn and the row finishes on the next frame.
        if (!closeUp.load(name)) {
            closeUp = null;
            quickFinish++;
        }
    }

    public final void switchFocus(int x, int y) {
        // The camera centres on x,y from the next frame until focusRestored; the row itself
        // finishes on the next frame.
        focusing = true;
        focusX = x;
        focusY = y;
        quickFinish++;
    }

    public final void startRain() {
        rainActive = true;
        // 40 shorts make 20 drops, each start point drawn from UiUtil.randomInRange(0, 320).
        rainEffect = new short[40];
        for (int i = 0; i < rainEffect.length; i++) {
            rainEffect[i] = (short) UiUtil.randomInRange(0, 320);
        }
        quickFinish++;
    }

    /** GameEnd (state 3): the end screen until fire. GameEnd1: save if asked and play on. */
    public final void onGameOver() {
        // State 3 is the end screen, so only the music stops; otherwise the game plays on, with a
        // save to slot 0 if one is pending.
        if (state == 3) {
            stopMusic();
            return;
        }
        if (GameSession.pendingSave) {
            GameSession.pendingSave = false;
            GameSession.saveGame((byte) 0);
        }
    }

    public final void playMusic() {
        if (currentLevel == null) return;
        // Scene type 4 plays track 1, type 5 plays track 2, and every other type plays track 0.
        SoundPlayer2.playMusic(currentLevel.type == 4 ? 1 : currentLevel.type == 5 ? 2 : 0);
    }

    public final void stopMusic() {
        Main.stopMusic();
    }

    public final void onPause() {
        stopMusic();
    }

    public final void resume() {
        // No music is played before a scene has loaded.
        if (loaded) playMusic();
    }

    public final void pointerPressed(int x, int y) {
        Hit hit = OverlayHints.findEntryAt(x, y);
        if (hit == null) return;
        // Hint type 1 acts as the left soft key and type 2 as the right one; other hits do
        // nothing.
        if (hit.type == 1) keyPressed(KeyMap.softLeftCode);
        else if (hit.type == 2) keyPressed(KeyMap.softRightCode);
    }

    /**
     * Only presses act on this screen; drags and releases are ignored.
     */
    public final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }
}
