/*
 * Runs scene events. loadSceneEvents builds the events array from the scene's event file, from
 * generated maze exits and a copy-battle entry, and from the sceneChange.bin exit table.
 * triggerEventAt starts the first automatic, not removed event whose bounds meet the given area,
 * but only when the area first enters it. startEvent takes player control and resets per-event
 * state. runScript is then called repeatedly, and executeCommand dispatches each script row by its
 * first token. Rows that open dialogs, battles or menus leave scriptPosition where it is, so the
 * script waits until finishCommand moves it on. Condition rows store a pass or fail that
 * finishCommand folds into inherited, and brace rows push that result onto per-depth flags that
 * gate the rows inside each block.
 */
import java.util.Vector;

/**
 * Script executor for in-game events, dialogs, and scene transitions.
 * Parses and runs script commands including Dialog, Battle, ChangeScene, randomization, etc.
 */
public final class ScriptRunner {

    // ───── Runner State ─────
    public boolean running;
    /**
     * Built by loadSceneEvents, which sets it to null first and leaves it null when no event
     * survives the filters. findEvent scans it in array order, so when bounds overlap the earlier
     * entry wins.
     */
    public EntryData[] events;
    /**
     * The event the trigger area touched on the previous triggerEventAt call. An event fires only
     * when this changes to it, so standing inside one area does not restart it every call.
     */
    private EntryData activeEvent;
    /**
     * Latest result of findEvent, compared with activeEvent to detect entry into a new area.
     */
    private EntryData matchedEvent;
    /**
     * The event whose script rows runScript is stepping through. startEvent sets it and endEvent
     * clears it, and clearing it also stops the runScript loop early.
     */
    EntryData currentEvent;
    /**
     * Set by the Teleport command and cleared once the trigger area touches no event. While it is
     * set, the event under the landing point is adopted as activeEvent without firing.
     */
    private boolean teleporting;
    public boolean paused;
    EntryData queuedEvent;
    /**
     * startEvent resets this to -1. WinBattle, LoseBattle and EscapeBattle rows pass only when it
     * equals 2, 0 and 1 respectively, so it has to be set from outside this class before those
     * rows run.
     */
    byte conditionMode;

    /**
     * Counts down once for each row runScript starts. While it is positive, rows that finish with
     * mode 1 advance instead of pausing. ContinuousExecution sets it together with continuousLeft.
     */
    private short continuousCount;
    /**
     * Counts down on finishCommand modes 0 and 2 and above. A row finishing with mode 2 or above
     * advances only when this reaches 0.
     */
    private short continuousLeft;
    /**
     * Outcome of the most recent condition row, true when it passed. It starts true for each
     * event. The next { row copies it into depthFlags, and InheritedCondition tests it directly.
     */
    private boolean inherited;
    /**
     * Result of condition checks in the row being run: 0 means none, 1 passed, 2 failed.
     * finishCommand turns 1 or 2 into inherited and then resets this to 0.
     */
    private byte conditionState;
    /**
     * Set true by the NoWinBattle command just before startBattle. This class only ever sets it.
     */
    public boolean noWinBattle;
    /**
     * runScript returns at once while this is false. startEvent sets it and endEvent clears it.
     */
    public boolean scriptActive;

    /**
     * Index of the next script row to run. Only startEvent, the comment skipping in runScript and
     * finishCommand change it.
     */
    private short scriptPosition;
    /**
     * Highest row index already started. A row runs only when scriptPosition is above this value,
     * so a row that returns without advancing is not run again. The initial -1 lets row 0 run.
     */
    private short lastPosition = -1;
    private boolean inComment;

    /**
     * Flat list of pairs. Even entries hold a brace depth, and odd entries hold 1 or 0 for whether
     * the condition before that { passed. It is null until the first { row, and null again once
     * the first pair is removed.
     */
    private short[] depthFlags;
    /**
     * Current brace nesting. A { row raises it, and a } row lowers it but never below 0.
     */
    private short depth;
    /**
     * Flat list of string pairs whose even entries parse to a brace depth. clearDepthStrings trims
     * it when a block closes.
     */
    private String[] depthStrings;

    /**
     * Static, so one value is shared by all runners. RandomNum writes it and RandomResult compares
     * it, and the RandomResult can sit in a later row or a later event.
     */
    public static int randomValue;
    /**
     * The id handed out by the last RandomTask row. ShowTask without an argument displays it.
     */
    private short randomTaskId;

    /**
     * Set when any command other than a scene change runs while the hero is fainted. Only ever set
     * true here.
     */
    boolean playerDefeated = false;

    /**
     * One row of task ids per RandomTask region, with region 1 reading row 0. All ids lie in 45 to
     * 58, the range that CompleteTandomTask and RemoveRandomTask scan for.
     */
    private short[][] randomTaskTable = new short[][] {
        {46, 52, 53, 56, 57, 58},
        {45, 46, 47, 48, 49, 54, 55},
        {45, 48, 49, 50, 51, 54, 55}
    };

    /**
     * Clear depth-tracking strings for cleanup.
     */
    private void clearDepthStrings() {
        if (depthStrings == null) return;

        int lastIndex = -1;
        // Walks the pairs from the end. Because each match overwrites lastIndex, the loop ends
        // holding the lowest index of any pair whose depth equals the current depth.
        for (int i = depthStrings.length - 1; i > 0; i -= 2) {
            if (ScriptParser.parseInt(depthStrings[i - 1]) == depth) {
                lastIndex = i - 1;
            }
        }

        // Truncates at that pair, dropping it and every pair after it. For {"1","a","2","b"} at
        // depth 2 the match is index 2 and the array becomes {"1","a"}. A match at index 0 empties
        // it to null, and no match leaves it unchanged.
        if (lastIndex > 0) {
            String[] newStrings = new String[lastIndex];
            System.arraycopy(depthStrings, 0, newStrings, 0, newStrings.length);
            depthStrings = newStrings;
        } else if (lastIndex == 0) {
            depthStrings = null;
        }
    }

    /**
     * Set boolean flag at current script depth.
     */
    private void setDepthFlag(boolean value) {
        // On the first flag, creates the single pair for the current depth.
        if (depthFlags == null) {
            depthFlags = new short[2];
            depthFlags[0] = depth;
            depthFlags[1] = value ? (short) 1 : 0;
            return;
        }

        // Reuses an existing pair for this depth, so entering the same depth again overwrites its
        // flag instead of adding a duplicate pair.
        for (int i = 0; i < depthFlags.length; i += 2) {
            if (depthFlags[i] == depth) {
                depthFlags[i + 1] = value ? (short) 1 : 0;
                return;
            }
        }

        // Otherwise grows the array by one pair and writes the depth and flag at the end, so pairs
        // stay in the order their depths were first seen.
        short[] newFlags = new short[depthFlags.length + 2];
        System.arraycopy(depthFlags, 0, newFlags, 0, depthFlags.length);
        depthFlags = newFlags;

        newFlags[newFlags.length - 2] = depth;
        newFlags[newFlags.length - 1] = value ? (short) 1 : 0;
    }

    /**
     * Clear depth flag tracking.
     */
    private void clearDepthFlags() {
        if (depthFlags == null) return;

        int lastIndex = -1;
        // Same search as clearDepthStrings: lastIndex ends at the earliest pair whose depth equals
        // the current depth.
        for (int i = depthFlags.length - 1; i > 0; i -= 2) {
            if (depthFlags[i - 1] == depth) {
                lastIndex = i - 1;
            }
        }

        // Drops that pair and everything after it. With pairs (1,1),(2,0) at depth 2, lastIndex is
        // 2 and only (1,1) remains. At depth 1, lastIndex is 0 and the array becomes null.
        if (lastIndex > 0) {
            short[] newFlags = new short[lastIndex];
            System.arraycopy(depthFlags, 0, newFlags, 0, newFlags.length);
            depthFlags = newFlags;
        } else if (lastIndex == 0) {
            depthFlags = null;
        }
    }

    /**
     * Check if all conditions at current depth are satisfied.
     */
    private boolean conditionsPassed() {
        // Every pair at or below the current depth must hold 1, so a failed outer block also
        // disables all blocks nested in it. With (1,1),(2,0), depth 1 passes and depth 2 fails.
        // With no pairs it passes.
        for (int i = 0; depthFlags != null && i < depthFlags.length - 1; i += 2) {
            if (depthFlags[i] <= depth && depthFlags[i + 1] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Load scene events from binary resource and generate automatic events.
     */
    public final void loadSceneEvents(String filename, int stage) {
        // Cleared first, so a scene with no surviving events leaves events null rather than
        // keeping the previous scene's list.
        events = null;

        // The loop below checks data for null before reading any block.
        String data = ScriptParser.readText(filename);
        Vector eventList = new Vector();

        // Load predefined events
        short eventCount = ScriptParser.getShort(data, "eventAmount");
        // A block that cannot be extracted is skipped with continue; it does not end the loop.
        for (int i = 0; data != null && i < eventCount; i++) {
            // Block markers are built as eventN: and eventNEnd, with N counting from 1 up to
            // eventAmount.
            String eventBlock = ScriptParser.extractBlock(data, new StringBuffer("event").append(i + 1).append(":").toString(),
                    new StringBuffer("event").append(i + 1).append("End").toString());
            if (eventBlock == null) continue;

            short id = ScriptParser.getShort(eventBlock, "id");
            // The block's "type" key is not read.
            String label = ScriptParser.getString(eventBlock, "name");
            short[] bounds = ScriptParser.getShortArray(eventBlock, "area");
            boolean auto = ScriptParser.getBoolean(eventBlock, "auto");
            boolean loop = ScriptParser.getBoolean(eventBlock, "loop");
            String[][] script = ScriptParser.getScriptBlocks(eventBlock, "script:", "scriptEnd");
            int[] phases = ScriptParser.getIntArray(eventBlock, "phase");

            // Events are dropped when they are already removed, when they are limited to phases
            // that exclude stage, or when they have no area. An event without a phase list
            // appears in every phase.
            if (GameSession.isEventRemoved(id)) continue;
            if (phases != null && !ScriptParser.contains(phases, stage)) continue;
            if (bounds == null) continue;

            EntryData ed = new EntryData();
            ed.id = id;
            ed.label = label;
            ed.bounds = bounds;
            ed.auto = auto;
            ed.loop = loop;
            ed.script = script;
            eventList.addElement(ed);
        }

        // Add the copy battle event
        if (GameSession.mazeWalls != null && GameSession.sceneId == 1) {
            // Calls restoreEvent for id 101 before building the entry. findEvent skips any id that
            // isEventRemoved reports, and finishing this event calls markEventRemoved(101).
            GameSession.restoreEvent(101);
            EntryData wallEvent = new EntryData();
            wallEvent.id = 101;
            wallEvent.label = "B\u1ea3n sao chi\u1ebfn";
            // A 160 by 48 box centred on the first two mazeSpawns values. For a spawn at (300,
            // 120) it spans x 220 to 380 and y 96 to 144.
            wallEvent.bounds = new short[]{
                (short)(GameSession.mazeSpawns[0] - 80),
                (short)(GameSession.mazeSpawns[1] - 24),
                160, 48
            };
            wallEvent.auto = true;
            // Because loop is false and the id is positive, finishing this event records id
            // 101 through markEventRemoved at the end of runScript.
            wallEvent.loop = false;

            // After its command name, the CopyBattle row carries one wallId|value|1 entry per maze
            // wall.
            String[] wallOptions = new String[]{"CopyBattle"};
            for (int i = 0; GameSession.mazeWalls != null && i < GameSession.mazeWalls.length; i++) {
                // A -1 in a wall's second column is replaced by the hero's stats[0] plus 5. With
                // stats[0] of 12 and wall id 7 the entry is 7|17|1.
                if (GameSession.mazeWalls[i][1] == -1) {
                    wallOptions = ScriptParser.append(wallOptions,
                            (new StringBuffer()).append(GameSession.mazeWalls[i][0]).append("|").append(GameSession.party[0].stats[0] + 5).append("|1").toString());
                } else {
                    wallOptions = ScriptParser.append(wallOptions,
                            (new StringBuffer()).append(GameSession.mazeWalls[i][0]).append("|").append(GameSession.mazeWalls[i][1]).append("|1").toString());
                }
            }

            // The script shows a dialog, which pauses with finishCommand mode 1, and then runs the
            // CopyBattle row.
            wallEvent.script = new String[][]{
                new String[]{"Dialog", "C\u00f3 th\u1ec3 v\u00e0o \u0111\u01b0\u1ee3c, l\u01b0u l\u1ea1i!"},
                wallOptions
            };
            eventList.addElement(wallEvent);
        }

        // Add scene change events for the current floor
        if (GameSession.mazeYs != null) {
            // At mazeLevel 1, only the second position string in mazeYs becomes an exit.
            if (GameSession.mazeLevel == 1) {
                // Each mazeYs entry is an x,y pair separated by a comma.
                short[] pos = ScriptParser.splitShorts(GameSession.mazeYs[1], ",");
                EntryData mazeEvent = new EntryData();
                mazeEvent.label = "ChangeScene2";
                // A 20 by 20 box centred on that point: a point of 100,60 gives bounds
                // 90,50,20,20.
                mazeEvent.bounds = new short[]{(short)(pos[0] - 10), (short)(pos[1] - 10), 20, 20};
                mazeEvent.auto = true;
                mazeEvent.loop = false;
                // Once the floor reaches the reward level, this exit goes to the second gate.
                // Otherwise it reloads the current sceneId scene, and ChangeScene then
                // advances mazeFloor.
                if (GameSession.mazeFloor >= GameSession.mazeRewardLevel) {
                    mazeEvent.script = new String[][]{new String[]{"ChangeScene", GameSession.mazeGates[1], "1"}};
                } else {
                    mazeEvent.script = new String[][]{new String[]{"ChangeScene", String.valueOf(GameSession.sceneId), "1"}};
                }
                eventList.addElement(mazeEvent);
            } else {
                // Other levels get one looping exit per mazeYs entry. Entry 0 leads back and entry
                // 1 leads on.
                for (int i = 0; i < GameSession.mazeYs.length; i++) {
                    short[] pos = ScriptParser.splitShorts(GameSession.mazeYs[i], ",");
                    EntryData mazeEvent = new EntryData();
                    mazeEvent.label = new StringBuffer("ChangeScene").append(i + 1).toString();
                    mazeEvent.bounds = new short[]{(short)(pos[0] - 10), (short)(pos[1] - 10), 20, 20};
                    mazeEvent.auto = true;
                    mazeEvent.loop = true;
                    // From the reward floor on, exit 1 leads to the second gate. On floor 1, exit
                    // 0 leads to the first gate instead.
                    if (GameSession.mazeFloor >= GameSession.mazeRewardLevel && i == 1) {
                        mazeEvent.script = new String[][]{new String[]{"ChangeScene", GameSession.mazeGates[1], "1"}};
                    } else if (GameSession.mazeFloor == 1 && i == 0) {
                        mazeEvent.script = new String[][]{new String[]{"ChangeScene", GameSession.mazeGates[0], "1"}};
                    } else {
                        // Otherwise exit 0 reloads this scene with ChangeScene2, which lowers
                        // mazeFloor and sets backStep when inMaze. Exit 1 reloads it with
                        // ChangeScene, which raises mazeFloor.
                        if (i == 0) mazeEvent.script = new String[][]{new String[]{"ChangeScene2", String.valueOf(GameSession.sceneId), "1"}};
                        if (i == 1) mazeEvent.script = new String[][]{new String[]{"ChangeScene", String.valueOf(GameSession.sceneId), "1"}};
                    }
                    eventList.addElement(mazeEvent);
                }
            }
        }

        // Load scene transition events from sceneChange.bin
        if (GameSession.sceneChangeText == null) {
            // The transition table is read once and cached on GameSession for later scenes.
            GameSession.sceneChangeText = ScriptParser.readText("/bin/sceneChange.bin");
        }

        // Reads the "S<n>A:" ... "S<n>AEnd" block for the current sceneId. Each row is an exit
        // area.
        short[][] sceneTable = ScriptParser.parseShortTable(GameSession.sceneChangeText,
                new StringBuffer("S").append(GameSession.sceneId).append("A:").toString(),
                new StringBuffer("S").append(GameSession.sceneId).append("AEnd").toString(), "=");

        if (sceneTable != null) {
            // Connect rows hold the source scene in column 0, and the target scene and entry point
            // in columns 2 and 3.
            short[][] connections = ScriptParser.parseShortTable(GameSession.sceneChangeText, "Connect:", "ConnectEnd", "=");
            int connectIndex = -1;
            for (int i = 0; i < sceneTable.length; i++) {
                // The search runs only until a match is found, so connectIndex is the first
                // Connect row whose source is this scene.
                if (connectIndex < 0) {
                    for (int j = 0; j < connections.length; j++) {
                        if (connections[j][0] == GameSession.sceneId) { connectIndex = j; break; }
                    }
                }
                EntryData transEvent = new EntryData();
                transEvent.label = new StringBuffer("ChangeScene").append(i + 1).toString();
                // Each row of the scene's area table is used directly as the exit bounds.
                transEvent.bounds = sceneTable[i];
                transEvent.auto = true;
                transEvent.loop = true;
                // Exit i uses Connect row connectIndex + i, so a scene's Connect rows must be
                // contiguous and in the same order as its area rows. For a scene whose first
                // Connect row is index 7, exit 1 reads row 8.
                transEvent.script = new String[][]{new String[]{"ChangeScene",
                    String.valueOf(connections[connectIndex + i][2]),
                    String.valueOf(connections[connectIndex + i][3])}};
                eventList.addElement(transEvent);
            }
        }

        // Vector contents are copied into a fixed array. When nothing was collected, events stays
        // null.
        if (eventList.size() > 0) {
            events = new EntryData[eventList.size()];
            eventList.copyInto(events);
        }
    }

    /**
     * Find the first auto, not removed event whose bounds overlap the area.
     */
    private EntryData findEvent(short[] area) {
        // Returns null while a script runs or when no area is given.
        if (running || area == null) return null;
        for (int i = 0; events != null && i < events.length; i++) {
            // Bounds and area are each read as four values and passed in the same order to
            // ScriptParser.intersects. The removed check lets RemoveEvent and markEventRemoved
            // disable an event without rebuilding events.
            if (ScriptParser.intersects(events[i].bounds[0], events[i].bounds[1], events[i].bounds[2], events[i].bounds[3],
                    area[0], area[1], area[2], area[3]) && events[i].auto && !GameSession.isEventRemoved(events[i].id)) {
                return events[i];
            }
        }
        return null;
    }

    /**
     * Check if area hits any event and trigger it.
     */
    public final void triggerEventAt(short[] area) {
        // Events are checked only while no script runs, the gameplay screen is in mode 1, no
        // dialog is visible and a hero exists.
        if (running) return;
        if (GameScreen2.instance.gameplayScreen.mode != 1) return;
        if (GameScreen2.instance.gameplayScreen.dialogBox.visible) return;
        if (GameSession.party[0] == null) return;

        matchedEvent = findEvent(area);

        if (matchedEvent != null) {
            // After a teleport the matched event is treated as already active, so neither branch
            // below fires it. teleporting stays set until the area touches no event.
            if (teleporting) activeEvent = matchedEvent;

            // Fires on entry only: either nothing was touched before, or the area moved from one
            // event straight into another. Staying on the same event leaves activeEvent equal to
            // matchedEvent, and nothing fires.
            if (activeEvent == null) {
                activeEvent = matchedEvent;
                if (activeEvent.auto) {
                    if (DeviceInfo.debug) System.out.println(new StringBuffer("Th\u1ef1c h\u00e0nh s\u1ef1 ki\u1ec7n:").append(activeEvent.label).toString());
                    startAutoEvent(activeEvent);
                    return;
                }
            } else if (activeEvent != matchedEvent) {
                activeEvent = matchedEvent;
                if (activeEvent.auto) {
                    if (DeviceInfo.debug) System.out.println(new StringBuffer("Th\u1ef1c h\u00e0nh s\u1ef1 ki\u1ec7n:").append(activeEvent.label).toString());
                    startAutoEvent(activeEvent);
                    return;
                }
            }
        } else {
            // Leaving all areas resets entry detection, so walking back into an area fires it
            // again.
            activeEvent = null;
            if (teleporting) teleporting = false;
        }
    }

    /**
     * Start an auto event.
     */
    private void startAutoEvent(EntryData event) {
        // Only an auto event is passed on. startEvent repeats the running check and adds the
        // busyEvent check.
        if (running) return;
        if (event.auto) {
            startEvent(event);
        }
    }

    /**
     * Start executing an event.
     */
    public final void startEvent(EntryData event) {
        // Refuses to start while another script runs or the gameplay screen has a busyEvent set.
        if (running) return;
        if (GameScreen2.instance.gameplayScreen.busyEvent != null) return;

        running = true;
        currentEvent = event;
        // Position 0 with lastPosition -1 lets runScript execute row 0 on its next call.
        scriptPosition = 0;
        lastPosition = -1;
        // Clears the previous choice, so a Select row cannot match an answer from an earlier
        // dialog.
        GameScreen2.instance.gameplayScreen.selectedOption = null;
        conditionMode = -1;

        // Calls refresh on each party member, so party must hold no null entries at this point.
        for (int i = 0; i < GameSession.party.length; i++) {
            GameSession.party[i].refresh();
        }

        // Each event starts with inherited true and no pending condition, so an opening { block
        // runs unless a condition before it fails. Both continuous counters are also reset.
        inherited = true;
        conditionState = 0;
        continuousCount = 0;
        continuousLeft = 0;
        scriptActive = true;

        // Player control is taken here, and endEvent gives it back when the script finishes.
        GameScreen2.instance.gameplayScreen.scriptAllowsControl = false;
    }

    /**
     * End current event with completion handling.
     */
    private void endEvent() {
        // Only clears runner state and hands control back. It does not mark the event removed, so
        // EndTask and EndScript leave one-shot events in place; only the natural end in runScript
        // records them.
        scriptActive = false;
        currentEvent = null;
        running = false;
        if (GameScreen2.instance.gameplayScreen != null) {
            GameScreen2.instance.gameplayScreen.scriptAllowsControl = true;
        }
    }

    /**
     * Execute current script - main loop.
     */
    public final void runScript() {
        if (!scriptActive) return;

        // Scans all rows but runs only the one at scriptPosition. When a row advances
        // scriptPosition, the next iteration matches the new position, so rows that finish at once
        // all run in the same call until one waits.
        for (int i = 0; currentEvent != null && currentEvent.script != null && i < currentEvent.script.length; i++) {
            // scriptPosition <= lastPosition means this row was already started. It stays waiting
            // until finishCommand, which is public, advances scriptPosition.
            if (i != scriptPosition || scriptPosition <= lastPosition) continue;

            lastPosition = scriptPosition;

            // Decremented once per row started, comment rows included, before the row runs. After
            // ContinuousExecution 2, the next row sees 1 and does not pause in mode 1; the row
            // after that sees 0 and pauses.
            if (continuousCount > 0) {
                continuousCount--;
            }

            if (!inComment) {
                if (!currentEvent.script[i][0].startsWith("/*")) {
                    executeCommand(currentEvent.script[i], 0);
                    continue;
                }
                inComment = true;
            } else if (currentEvent.script[i][0].startsWith("*/")) {
                inComment = false;
            }

            // Comment rows are skipped by advancing the position here directly.
            scriptPosition++;
        }

        // The script ends once scriptPosition passes the last row. An event that does not loop and
        // has a positive id is recorded through markEventRemoved first.
        if (currentEvent != null && currentEvent.script != null && scriptPosition > currentEvent.script.length - 1) {
            if (currentEvent != null) {
                if (!currentEvent.loop && currentEvent.id > 0) {
                    GameSession.markEventRemoved(currentEvent.id);
                }
            }
            // Hands player control back and clears running, so triggers can start another event.
            endEvent();
        }
    }

    /**
     * Execute the script command at the given index.
     * A satisfied condition command continues with the command that follows it in the same line.
     */
    private void executeCommand(String[] command, int start) {
        // The loop lets a passed condition continue with the command that follows it in the same
        // row by raising start and looping. Most other branches return. Only ClearBOSS /
        // ClearEnemy break out, to the clearEnemy call after the loop.
        while (true) {
            // Before every command except scene changes, a fainted hero sets playerDefeated and
            // endMode 0, and a weak hero sets endMode 1. Both stop the hero walking and darken the
            // screen. The command still runs afterwards.
            if (!command[start].equals("ChangeScene2") && !command[start].equals("ChangeScene")) {
                if (GameSession.party[0].fainted) {
                    playerDefeated = true;
                    GameScreen2.instance.gameplayScreen.waiting = false;
                    GameScreen2.instance.gameplayScreen.screenDark = true;
                    GameSession.party[0].walking = false;
                    GameScreen2.instance.gameplayScreen.endMode = 0;
                } else if (GameSession.party[0].weak) {
                    GameScreen2.instance.gameplayScreen.waiting = false;
                    GameScreen2.instance.gameplayScreen.screenDark = true;
                    GameSession.party[0].walking = false;
                    GameScreen2.instance.gameplayScreen.endMode = 1;
                }
            }

            // A closing brace drops the flags and strings recorded for this depth and anything
            // deeper, then steps out one level. Braces are handled before the conditionsPassed
            // check, so nesting stays balanced inside skipped blocks.
            if (command[start].equals("}")) {
                clearDepthFlags();
                clearDepthStrings();
                if (depth > 0) depth--;
                finishCommand(0);
                return;
            }

            // An opening brace records inherited as the flag for the new depth. A failing Prop row
            // followed by { stores 0, so every row inside fails conditionsPassed until the
            // matching }.
            if (command[start].equals("{")) {
                depth++;
                setDepthFlag(inherited);
                finishCommand(0);
                return;
            }

            // A row inside a failed block is skipped with mode 0. conditionState stays 0, so
            // inherited keeps its value.
            if (!conditionsPassed()) {
                finishCommand(0);
                return;
            }

            if (DeviceInfo.debug) System.out.println(new StringBuffer("Th\u1ef1c h\u00e0nh s\u1ef1 ki\u1ec7n:").append(command[start]).toString());

            // Dialog shows the rest of the row and pauses with mode 1 unless continuous execution
            // is active.
            if (command[start].equals("Dialog")) {
                GameScreen2.instance.gameplayScreen.showDialog(command, start + 1);
                finishCommand(1);
                return;
            }

            // Battle commands set their flag and start the battle without calling finishCommand,
            // so the row waits until finishCommand is called.
            if (command[start].equals("NoWinBattle")) {
                noWinBattle = true;
                GameScreen2.instance.gameplayScreen.startBattle(command, start + 1);
                return;
            }

            if (command[start].equals("TeachBattle")) {
                GameScreen2.instance.gameplayScreen.teachBattle = true;
                GameScreen2.instance.gameplayScreen.startBattle(command, start + 1);
                return;
            }

            if (command[start].equals("Battle")) {
                GameScreen2.instance.gameplayScreen.battleFlag = true;
                GameScreen2.instance.gameplayScreen.startBattle(command, start + 1);
                return;
            }

            if (command[start].equals("CopyBattle")) {
                GameScreen2.instance.gameplayScreen.copyBattle = true;
                GameScreen2.instance.gameplayScreen.startBattle(command, start + 1);
                return;
            }

            // Leaves the loop. The clearEnemy call after the loop takes the next token as its
            // argument, and the row then waits.
            if (command[start].equals("ClearBOSS") || command[start].equals("ClearEnemy")) {
                break;
            }

            // Resurrection, Message, SMS and several later commands also return without
            // finishCommand and wait on this row.
            if (command[start].equals("Resurrection")) {
                GameScreen2.instance.gameplayScreen.revive(ScriptParser.parseInt(command[start + 1]));
                return;
            }

            // Commands in this chain that do not return fall through to the finishCommand(0) at
            // the end of the loop and advance at once.
            if (command[start].equals("IncStage")) {
                GameSession.storyStage++;
            } else if (command[start].equals("UpdateStage")) {
                GameSession.storyStage = ScriptParser.parseByte(command[start + 1]);
            } else if (command[start].equals("RemoveEvent")) {
                GameSession.markEventRemoved(ScriptParser.parseInt(command[start + 1]));
            } else if (command[start].equals("RecoveryEvent")) {
                GameSession.restoreEvent(ScriptParser.parseInt(command[start + 1]));
            } else if (command[start].equals("GetProp")) {
                GameSession.addItem(ScriptParser.parseInt(command[start + 1]), ScriptParser.parseInt(command[start + 2]));
            } else if (command[start].equals("GetEquipped")) {
                GameSession.addEquipment(ScriptParser.parseInt(command[start + 1]));
            } else if (command[start].equals("Skill")) {
                GameSession.addRoleSkill(GameSession.party[0], ScriptParser.parseInt(command[start + 1]), ScriptParser.parseInt(command[start + 2]));
            } else if (command[start].equals("Message")) {
                // Message switches the screen to mode 3 with a single line and waits.
                GameScreen2.instance.gameplayScreen.messageLines = new String[]{command[start + 1]};
                GameScreen2.instance.gameplayScreen.messageIndex = 0;
                GameScreen2.instance.gameplayScreen.mode = 3;
                return;
            } else if (command[start].equals("SMS")) {
                // Only the argument 99 loads the SMS script and opens the menu.
                if (ScriptParser.parseInt(command[start + 1]) == 99) {
                    GamePhase.loadScript("/bin/smsmenu.bin");
                    GameScreen2.instance.gameplayScreen.smsMenu.open(6);
                }
                return;
            } else if (command[start].equals("ProcessFail")) {
                GameSession.restoreAllRoles();
            } else if (command[start].equals("ChangeScene2") || command[start].equals("ChangeScene")) {
                // Inside a maze, ChangeScene2 steps mazeFloor down and sets backStep, and
                // ChangeScene steps it up. The maze exits built by loadSceneEvents use this to
                // change floors while reloading the same scene.
                if (GameSession.inMaze) {
                    if (command[start].equals("ChangeScene2")) {
                        GameScreen2.instance.gameplayScreen.backStep = true;
                        GameSession.mazeFloor--;
                    } else {
                        GameSession.mazeFloor++;
                    }
                }
                // Control is handed back here, before any endEvent, and the row returns without
                // finishCommand.
                GameScreen2.instance.gameplayScreen.scriptAllowsControl = true;
                // The second argument is the entry point in the new scene; the first is the scene
                // id.
                GameplayScreen.targetEntry = (short) ScriptParser.parseByte(command[start + 2]);
                GameScreen2.instance.gameplayScreen.changeScene(ScriptParser.parseShort(command[start + 1]));
                return;
            } else if (command[start].equals("Teleport")) {
                short x = ScriptParser.parseShort(command[start + 1]);
                short y = ScriptParser.parseShort(command[start + 2]);
                // Marks the teleport, so triggerEventAt does not fire the event at the landing
                // point.
                teleporting = true;
                // Every member takes the same x. The hero takes y, and each follower's y is the
                // previous member's y minus the hero's width: with y 200 and width 16 the column
                // is 200, 184, 168. All members face direction 0.
                for (int i = 0; GameSession.party != null && i < GameSession.party.length; i++) {
                    GameSession.party[i].x = x;
                    if (i == 0) GameSession.party[i].y = y;
                    else GameSession.party[i].y = (short)(GameSession.party[i - 1].y - GameSession.party[0].width);
                    GameSession.party[i].setDirection(0);
                    GameSession.party[0].updateBounds();
                }
                finishCommand(0);
                return;
            } else if (command[start].equals("ChangeDirection")) {
                GameSession.party[0].setDirection(ScriptParser.parseInt(command[start + 1]));
                GameSession.party[0].refresh();
            } else if (command[start].equals("NPCChangeDirection")) {
                byte roleId = ScriptParser.parseByte(command[start + 1]);
                byte direction = ScriptParser.parseByte(command[start + 2]);
                // Turns every active actor with that role id, not just the first.
                for (int i = 0; GameScreen2.instance.gameplayScreen.actorList.members != null && i < GameScreen2.instance.gameplayScreen.actorList.members.length; i++) {
                    if (GameScreen2.instance.gameplayScreen.actorList.members[i].active == 1 && GameScreen2.instance.gameplayScreen.actorList.members[i].roleId == roleId) {
                        GameScreen2.instance.gameplayScreen.actorList.members[i].setDirection(direction);
                        GameScreen2.instance.gameplayScreen.actorList.members[i].refresh();
                    }
                }
                finishCommand(0);
                return;
            } else if (command[start].equals("Painting chapters")) {
                GameScreen2.instance.gameplayScreen.showPaintings(
                    ScriptParser.parseInt(command[start + 1]), ScriptParser.parseInt(command[start + 2]),
                    ScriptParser.parseInt(command[start + 3]), ScriptParser.parseInt(command[start + 4]),
                    ScriptParser.parseInt(command[start + 5]));
                finishCommand(1);
                return;
            } else if (command[start].equals("Close-up animation")) {
                GameScreen2.instance.gameplayScreen.playCloseUp(command[start + 1],
                    ScriptParser.parseInt(command[start + 2]), ScriptParser.parseInt(command[start + 3]),
                    ScriptParser.parseInt(command[start + 4]));
                finishCommand(1);
                return;
            } else if (command[start].equals("SwitchFocus")) {
                GameScreen2.instance.gameplayScreen.switchFocus(ScriptParser.parseInt(command[start + 1]), ScriptParser.parseInt(command[start + 2]));
                finishCommand(1);
                return;
            } else if (command[start].equals("RestoreFocus")) {
                GameScreen2.instance.gameplayScreen.focusRestored = true;
                return;
            } else if (command[start].equals("Walk")) {
                // Walk always moves the hero's actor, found by heroId.
                short roleId = GameSession.heroId;
                int direction = ScriptParser.parseInt(command[start + 1]);
                Actor2 targetActor;
                if ((targetActor = GameScreen2.instance.gameplayScreen.findActor(roleId)) != null) {
                    // Directions below 4 take only a distance; higher directions also take two
                    // more values. The third moveActor argument is 1 in scene 1 and 3 elsewhere.
                    if (direction < 4) {
                        if (GameSession.sceneId == 1) GameplayScreen.moveActor(targetActor, direction, 1, ScriptParser.parseInt(command[start + 2]), 0, 0);
                        else GameplayScreen.moveActor(targetActor, direction, 3, ScriptParser.parseInt(command[start + 2]), 0, 0);
                    } else {
                        if (GameSession.sceneId == 1) GameplayScreen.moveActor(targetActor, direction, 1, ScriptParser.parseInt(command[start + 2]), ScriptParser.parseInt(command[start + 3]), ScriptParser.parseInt(command[start + 4]));
                        else GameplayScreen.moveActor(targetActor, direction, 3, ScriptParser.parseInt(command[start + 2]), ScriptParser.parseInt(command[start + 3]), ScriptParser.parseInt(command[start + 4]));
                    }
                }
                finishCommand(1);
                return;
            } else if (command[start].equals("CharacterWalk")) {
                int roleId = ScriptParser.parseInt(command[start + 1]);
                int direction = ScriptParser.parseInt(command[start + 2]);
                Actor2 targetActor;
                // When the actor is found, the row pauses with mode 1. When it is not, mode 2
                // advances once continuousLeft is used up.
                if ((targetActor = GameScreen2.instance.gameplayScreen.findActor(roleId)) != null) {
                    if (direction < 4) {
                        GameplayScreen.moveActor(targetActor, direction, 3, ScriptParser.parseInt(command[start + 3]), 0, 0);
                    } else {
                        GameplayScreen.moveActor(targetActor, direction, 3, ScriptParser.parseInt(command[start + 3]), ScriptParser.parseInt(command[start + 4]), ScriptParser.parseInt(command[start + 5]));
                    }
                    finishCommand(1);
                    return;
                }
                finishCommand(2);
                return;
            } else if (command[start].equals("WinBattle") || command[start].equals("WinAction")) {
                // Win, Lose and Escape rows compare conditionMode with 2, 0 and 1. On a match, the
                // rest of the row runs as its own command. Otherwise conditionState becomes 2 and
                // the row ends with mode 0.
                if (conditionMode == 2) {
                    if (conditionState == 0) conditionState = 1;
                    if (start + 1 < command.length) { start++; continue; }
                    finishCommand(0);
                    return;
                }
                conditionState = 2;
            } else if (command[start].equals("LoseBattle") || command[start].equals("LoseAction")) {
                if (conditionMode == 0) {
                    if (conditionState == 0) conditionState = 1;
                    if (start + 1 < command.length) { start++; continue; }
                    finishCommand(0);
                    return;
                }
                conditionState = 2;
            } else if (command[start].equals("EscapeBattle") || command[start].equals("EscapeAction")) {
                if (conditionMode == 1) {
                    if (conditionState == 0) conditionState = 1;
                    if (start + 1 < command.length) { start++; continue; }
                    finishCommand(0);
                    return;
                }
                conditionState = 2;
            } else if (command[start].equals("DialogSelect")) {
                // Creates the speech bubble and computes its width on first use.
                if (GameScreen2.instance.gameplayScreen.dialogBox == null) {
                    GameScreen2.instance.gameplayScreen.dialogBox = new SpeechBubble();
                    GameScreen2.instance.gameplayScreen.dialogBox.computeBubbleWidth();
                }
                // Every token after DialogSelect becomes a choice. The screen switches to mode 2
                // and the row waits for the answer.
                GameScreen2.instance.gameplayScreen.dialogBox.choices = new String[command.length - (start + 1)];
                for (int i = start + 1; i < command.length; i++) {
                    GameScreen2.instance.gameplayScreen.dialogBox.choices[i - (start + 1)] = command[i];
                }
                GameScreen2.instance.gameplayScreen.dialogBox.state = SpeechBubble.choiceState;
                GameScreen2.instance.gameplayScreen.mode = 2;
                GameScreen2.instance.gameplayScreen.dialogBox.visible = true;
                return;
            } else if (command[start].equals("Select")) {
                // Passes when selectedOption equals the argument; a null selection fails. The rest
                // of the row starts two tokens on.
                if (GameScreen2.instance.gameplayScreen.selectedOption == null || !GameScreen2.instance.gameplayScreen.selectedOption.equals(command[start + 1])) {
                    conditionState = 2;
                } else {
                    if (conditionState == 0) conditionState = 1;
                    if (start + 2 < command.length) { start += 2; continue; }
                    finishCommand(0);
                    return;
                }
            } else if (command[start].equals("AddTask")) {
                GameSession.addTask(ScriptParser.parseShort(command[start + 1]));
            } else if (command[start].equals("RemoveTask")) {
                GameSession.completeTask(ScriptParser.parseShort(command[start + 1]), true);
            } else if (command[start].equals("NewEvent")) {
                // NewEvent passes when the id is in removedEventIds, and NoEvent below passes when
                // it is not. Both run any trailing tokens through a recursive call instead of
                // looping.
                int eventId = ScriptParser.parseInt(command[start + 1]);
                if (!ScriptParser.contains(GameSession.removedEventIds, eventId)) {
                    conditionState = 2;
                    finishCommand(0);
                    return;
                }
                if (conditionState == 0) conditionState = 1;
                if (start + 2 < command.length) { executeCommand(command, start + 2); return; }
                finishCommand(0);
                return;
            } else if (command[start].equals("NoEvent")) {
                int eventId = ScriptParser.parseInt(command[start + 1]);
                if (ScriptParser.contains(GameSession.removedEventIds, eventId)) {
                    conditionState = 2;
                    finishCommand(0);
                    return;
                }
                if (conditionState == 0) conditionState = 1;
                if (start + 2 < command.length) { executeCommand(command, start + 2); return; }
                finishCommand(0);
                return;
            } else if (command[start].equals("HaveSign")) {
                if (!GamePhase.signOwned) {
                    conditionState = 2;
                } else {
                    if (conditionState == 0) conditionState = 1;
                    if (start + 1 < command.length) { start++; continue; }
                    finishCommand(0);
                    return;
                }
            } else if (command[start].equals("NoSign")) {
                if (GamePhase.signOwned) {
                    conditionState = 2;
                } else {
                    if (conditionState == 0) conditionState = 1;
                    if (start + 1 < command.length) { start++; continue; }
                    finishCommand(0);
                    return;
                }
            } else if (command[start].equals("ClearPoint")) {
                // The argument is 1-based: ClearPoint 1 resets party[0].
                int idx = ScriptParser.parseInt(command[start + 1]) - 1;
                GameSession.party[idx].stats[11] = 0;
                GameSession.applyEquipBonuses(GameSession.party[idx]);
            } else if (command[start].equals("NumPet")) {
                // Counts the pets owned by the hero and compares the count with
                // ConfigLoader.maxPetNumber using GTE or LT. Trailing commands start three tokens
                // after NumPet.
                String op = command[start + 1];
                int count = 0;
                for (int i = 0; GameSession.pets != null && i < GameSession.pets.length; i++) {
                    if (GameSession.pets[i].ownerId == GameSession.heroId) count++;
                }
                if (op.equals("GTE")) {
                    if (count >= ConfigLoader.maxPetNumber) {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 3 < command.length) { executeCommand(command, start + 3); return; }
                        finishCommand(0);
                        return;
                    }
                    conditionState = 2;
                    finishCommand(0);
                } else if (op.equals("LT")) {
                    if (count < ConfigLoader.maxPetNumber) {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 3 < command.length) { executeCommand(command, start + 3); return; }
                        finishCommand(0);
                        return;
                    }
                    conditionState = 2;
                    finishCommand(0);
                }
                return;
            } else if (command[start].equals("RandomResult")) {
                // Compares the static randomValue from an earlier RandomNum with the argument
                // using GT, LT or EQ; GT 3 passes for 4 or more. A GT or LT failure falls through
                // to the finishCommand(0) after the chain.
                String op = command[start + 1];
                int val = ScriptParser.parseInt(command[start + 2]);
                if (op.equals("GT")) {
                    if (randomValue <= val) { conditionState = 2; } else {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 3 < command.length) { executeCommand(command, start + 3); return; }
                        finishCommand(0);
                        return;
                    }
                } else if (op.equals("LT")) {
                    if (randomValue >= val) { conditionState = 2; } else {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 3 < command.length) { executeCommand(command, start + 3); return; }
                        finishCommand(0);
                        return;
                    }
                } else if (op.equals("EQ")) {
                    if (randomValue != val) { conditionState = 2; finishCommand(0); return; }
                    if (conditionState == 0) conditionState = 1;
                    if (start + 3 < command.length) { executeCommand(command, start + 3); return; }
                    finishCommand(0);
                    return;
                } else {
                    return;
                }
            } else if (command[start].equals("RandomNum")) {
                // Mode 5 advances at once when continuousLeft is 0 or 1; otherwise it only
                // decrements continuousLeft and the row waits.
                randomValue = UiUtil.randomInt(ScriptParser.parseInt(command[start + 1]), ScriptParser.parseInt(command[start + 2]));
                finishCommand(5);
                return;
            } else if (command[start].equals("Prop")) {
                // Prop passes when at least one of the item is held, and NoProp when none is. The
                // rest of the row starts two tokens on.
                if (GameSession.countItem(ScriptParser.parseInt(command[start + 1])) <= 0) { conditionState = 2; } else {
                    if (conditionState == 0) conditionState = 1;
                    if (start + 2 < command.length) { start += 2; continue; }
                    finishCommand(0);
                    return;
                }
            } else if (command[start].equals("NoProp")) {
                if (GameSession.countItem(ScriptParser.parseInt(command[start + 1])) > 0) { conditionState = 2; } else {
                    if (conditionState == 0) conditionState = 1;
                    if (start + 2 < command.length) { start += 2; continue; }
                    finishCommand(0);
                    return;
                }
            } else if (command[start].equals("NoSkill")) {
                if (GameplayScreen.isSkillLearned(ScriptParser.parseInt(command[start + 1]))) { conditionState = 2; } else {
                    if (conditionState == 0) conditionState = 1;
                    if (start + 2 < command.length) { start += 2; continue; }
                    finishCommand(0);
                    return;
                }
            } else if (command[start].equals("DecSkill")) {
                // Takes the skill id from the second argument after DecSkill.
                GameSession.removeRoleSkill(GameSession.party[0], ScriptParser.parseShort(command[start + 2]));
            } else if (command[start].equals("DecProp")) {
                GameSession.removeItem(ScriptParser.parseInt(command[start + 1]), ScriptParser.parseInt(command[start + 2]));
            } else if (command[start].equals("DecEquip")) {
                GameSession.removeEquip(ScriptParser.parseInt(command[start + 1]));
            } else if (command[start].equals("EndTask") || command[start].equals("EndScript")) {
                // Ends the event at once, without the markEventRemoved step of the natural end in
                // runScript.
                endEvent();
                return;
            } else {
                if (command[start].equals("GameArchive")) {
                    // Saves slot 0 data and summary, then advances with mode 5.
                    GameSession.saveSlotData((byte) 0);
                    GameSession.saveSlotSummary((byte) 0);
                    finishCommand(5);
                    return;
                }
                if (command[start].equals("GameEnd")) {
                    // GameEnd moves the screen to state 3 and waits. GameEnd1 below sets
                    // pendingSave instead and advances with mode 0.
                    if (GameScreen2.instance.gameplayScreen.battleUi != null) GameScreen2.instance.gameplayScreen.battleUi.close();
                    GameScreen2.instance.gameplayScreen.gameOverType = ScriptParser.parseByte(command[start + 1]);
                    GameScreen2.instance.gameplayScreen.state = 3;
                    GameScreen2.instance.gameplayScreen.onGameOver();
                    return;
                }
                if (command[start].equals("GameEnd1")) {
                    if (GameScreen2.instance.gameplayScreen.battleUi != null) GameScreen2.instance.gameplayScreen.battleUi.close();
                    GameScreen2.instance.gameplayScreen.gameOverType = ScriptParser.parseByte(command[start + 1]);
                    GameSession.pendingSave = true;
                    GameScreen2.instance.gameplayScreen.onGameOver();
                } else if (command[start].equals("ScreenFlash")) {
                    // Flashes for 5 ticks and pauses with mode 1.
                    GameScreen2.instance.gameplayScreen.flashing = true;
                    GameScreen2.instance.gameplayScreen.flashTicks = 5;
                    finishCommand(1);
                    return;
                } else if (command[start].equals("SceneJitt")) {
                    GameScreen2.instance.gameplayScreen.shaking = true;
                } else if (command[start].equals("SceneJittStop")) {
                    GameScreen2.instance.gameplayScreen.shaking = false;
                } else if (command[start].equals("JoinTeam")) {
                    // Reuses an active actor already on the map with that role id and adds it to
                    // the roles and the party. Otherwise it creates the role and adds it to both
                    // the party and the actor list.
                    int pid = ScriptParser.parseInt(command[start + 1]);
                    boolean found = false;
                    for (int i = 0; i < GameScreen2.instance.gameplayScreen.actorList.members.length; i++) {
                        if (GameScreen2.instance.gameplayScreen.actorList.members[i].roleId == pid && GameScreen2.instance.gameplayScreen.actorList.members[i].active == 1) {
                            found = true;
                            Actor2 joined;
                            GameSession.addRole(joined = GameScreen2.instance.gameplayScreen.actorList.members[i]);
                            GameSession.appendRole(joined);
                            joined.resetState();
                            // For an existing actor, only role ids 2 to 5 get equipment bonuses
                            // and have stats[13] and stats[14] copied into stats[3] and stats[5].
                            // A newly created role always gets them.
                            if (joined.roleId == 2 || joined.roleId == 3 || joined.roleId == 4 || joined.roleId == 5) {
                                GameSession.applyEquipBonuses(joined);
                                joined.stats[3] = joined.stats[13];
                                joined.stats[5] = joined.stats[14];
                            }
                            break;
                        }
                    }
                    if (!found) {
                        Actor2 newRole;
                        GameSession.appendRole(newRole = GameSession.createRole(pid));
                        GameScreen2.instance.gameplayScreen.actorList.addActor(newRole);
                        GameSession.applyEquipBonuses(newRole);
                        newRole.stats[3] = newRole.stats[13];
                        newRole.stats[5] = newRole.stats[14];
                    }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("LeaveTteam")) {
                    // Removes the member from the party and, when one was removed, from the actor
                    // list, then refreshes the party display.
                    Actor2 gone = GameSession.removePartyMember(ScriptParser.parseInt(command[start + 1]));
                    if (gone != null) GameScreen2.instance.gameplayScreen.actorList.removeActor(gone);
                    GameScreen2.instance.gameplayScreen.refreshParty();
                } else if (command[start].equals("Prop+point")) {
                    // Both point commands call the same method and wait on the row.
                    PointManager.addPoints();
                    return;
                } else if (command[start].equals("Elem+Point")) {
                    PointManager.addPoints();
                    return;
                } else if (command[start].equals("LearnSkill")) {
                    // Each shop command opens the shop by name and waits. LearnSkill passes two
                    // arguments, BuyProp, BuyEquip and EquipCombine pass one plus a fixed 1, and
                    // Mosaic passes a fixed 11.
                    GameScreen2.instance.gameplayScreen.openShop("LearnSkill", ScriptParser.parseInt(command[start + 1]), ScriptParser.parseInt(command[start + 2]));
                    return;
                } else if (command[start].equals("BuyProp")) {
                    GameScreen2.instance.gameplayScreen.openShop("BuyProp", ScriptParser.parseInt(command[start + 1]), 1);
                    return;
                } else if (command[start].equals("BuyEquip")) {
                    GameScreen2.instance.gameplayScreen.openShop("BuyEquip", ScriptParser.parseInt(command[start + 1]), 1);
                    return;
                } else if (command[start].equals("EquipCombine")) {
                    GameScreen2.instance.gameplayScreen.openShop("EquipCombine", ScriptParser.parseInt(command[start + 1]), 1);
                    return;
                } else if (command[start].equals("Mosaic")) {
                    GameScreen2.instance.gameplayScreen.openShop("Mosaic", 11, 1);
                    return;
                } else if (command[start].equals("ChangeAttr")) {
                    // Adds the value to one stat of the first active actor with that role id whose
                    // stats array is long enough, saves the role and reapplies equipment bonuses.
                    // ChangeAttr 2 3 10 raises that actor's stats[3] by 10.
                    int pid = ScriptParser.parseInt(command[start + 1]);
                    int attrIndex = ScriptParser.parseInt(command[start + 2]);
                    int addVal = ScriptParser.parseInt(command[start + 3]);
                    for (int i = 0; GameScreen2.instance.gameplayScreen.actorList.members != null && i < GameScreen2.instance.gameplayScreen.actorList.members.length; i++) {
                        if (GameScreen2.instance.gameplayScreen.actorList.members[i].active == 1 && GameScreen2.instance.gameplayScreen.actorList.members[i].roleId == pid) {
                            if (attrIndex < GameScreen2.instance.gameplayScreen.actorList.members[i].stats.length) {
                                GameScreen2.instance.gameplayScreen.actorList.members[i].stats[attrIndex] += addVal;
                                GameSession.saveRoles(new Actor2[]{GameScreen2.instance.gameplayScreen.actorList.members[i]});
                                GameSession.applyEquipBonuses(GameScreen2.instance.gameplayScreen.actorList.members[i]);
                                break;
                            }
                            // An index past the stats array only prints a message, and the search
                            // moves on to the next matching actor.
                            System.out.println("Thay \u0111\u1ed5i ph\u1ea1m vi thu\u1ed9c t\u00ednh, vi ph\u1ea1m thu\u1ed9c t\u00ednh index" + attrIndex);
                        }
                    }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("RemoveNPC")) {
                    // Removes every active actor with that id, then compacts and refreshes the
                    // member list once after the loop.
                    short npcId = ScriptParser.parseShort(command[start + 1]);
                    for (int i = 0; GameScreen2.instance.gameplayScreen.actorList.members != null && i < GameScreen2.instance.gameplayScreen.actorList.members.length; i++) {
                        if (GameScreen2.instance.gameplayScreen.actorList.members[i].active == 1 && GameScreen2.instance.gameplayScreen.actorList.members[i].roleId == npcId) {
                            GameScreen2.instance.gameplayScreen.actorList.removeActor(GameScreen2.instance.gameplayScreen.actorList.members[i]);
                        }
                    }
                    GameScreen2.instance.gameplayScreen.actorList.compactMembers();
                    GameScreen2.instance.gameplayScreen.actorList.refreshMembers();
                } else if (command[start].equals("ResurrectionPoint")) {
                    GameSession.liveBackScene = ScriptParser.parseShort(command[start + 1]);
                    GameSession.liveBackPos = ScriptParser.parseByte(command[start + 2]);
                } else if (command[start].equals("PropQuantity")) {
                    // Compares the count of an item with the third argument using GT or LT.
                    // Trailing commands start four tokens after PropQuantity.
                    short itemId = ScriptParser.parseShort(command[start + 1]);
                    String op = command[start + 2];
                    int cnt = ScriptParser.parseInt(command[start + 3]);
                    if (op.equals("GT")) {
                        if (GameSession.countItem(itemId) <= cnt) { conditionState = 2; } else {
                            if (conditionState == 0) conditionState = 1;
                            if (start + 4 < command.length) { executeCommand(command, start + 4); return; }
                            finishCommand(0);
                            return;
                        }
                    } else if (op.equals("LT")) {
                        if (GameSession.countItem(itemId) >= cnt) { conditionState = 2; } else {
                            if (conditionState == 0) conditionState = 1;
                            if (start + 4 < command.length) { executeCommand(command, start + 4); return; }
                            finishCommand(0);
                            return;
                        }
                    }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("JudgeProp")) {
                    // Looks up the role in roleDatas and compares one attribute using GT or LT. A
                    // role that fails the test sets conditionState 2 and the search continues. The
                    // first role that passes runs trailing tokens from five after JudgeProp.
                    int pid = ScriptParser.parseInt(command[start + 1]);
                    int attrIdx = ScriptParser.parseInt(command[start + 2]);
                    String op = command[start + 3];
                    int val = ScriptParser.parseInt(command[start + 4]);
                    if (op.equals("GT")) {
                        boolean found = false;
                        for (int i = 0; GameSession.roleDatas != null && i < GameSession.roleDatas.length; i++) {
                            if (GameSession.roleDatas[i].roleId == pid) {
                                if (GameSession.roleDatas[i].attributes[attrIdx] <= val) { conditionState = 2; } else {
                                    if (conditionState == 0) conditionState = 1;
                                    if (start + 5 < command.length) executeCommand(command, start + 5);
                                    else finishCommand(0);
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) finishCommand(0);
                        return;
                    } else if (op.equals("LT")) {
                        boolean found = false;
                        for (int i = 0; GameSession.roleDatas != null && i < GameSession.roleDatas.length; i++) {
                            if (GameSession.roleDatas[i].roleId == pid) {
                                if (GameSession.roleDatas[i].attributes[attrIdx] >= val) { conditionState = 2; } else {
                                    if (conditionState == 0) conditionState = 1;
                                    if (start + 5 < command.length) executeCommand(command, start + 5);
                                    else finishCommand(0);
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) finishCommand(0);
                        return;
                    }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("PlayAction")) {
                    // Sets frame 0 and the action's sequence on the first active actor with that
                    // role id. actionCount comes from the third argument and actionSpeed from the
                    // fourth, each 1 when absent. The row waits without finishCommand.
                    int roleId = ScriptParser.parseInt(command[start + 1]);
                    int actionId = ScriptParser.parseInt(command[start + 2]);
                    int count = 1;
                    if (start + 3 < command.length) {
                        count = ScriptParser.parseInt(command[start + 3]);
                    }
                    for (int i = 0; GameScreen2.instance.gameplayScreen.actorList.members != null && i < GameScreen2.instance.gameplayScreen.actorList.members.length; i++) {
                        if (GameScreen2.instance.gameplayScreen.actorList.members[i].active == 1 && GameScreen2.instance.gameplayScreen.actorList.members[i].roleId == roleId) {
                            GameScreen2.instance.gameplayScreen.actorList.members[i].sprite.setFrame(0);
                            GameScreen2.instance.gameplayScreen.actorList.members[i].sprite.setSequence(actionId);
                            GameScreen2.instance.gameplayScreen.actorList.members[i].actionId = actionId;
                            GameScreen2.instance.gameplayScreen.actorList.members[i].actionCount = count;
                            GameScreen2.instance.gameplayScreen.actorList.members[i].actionSpeed = start + 4 < command.length ? ScriptParser.parseInt(command[start + 4]) : 1;
                            GameScreen2.instance.gameplayScreen.actorList.members[i].animating = true;
                            return;
                        }
                    }
                    return;
                } else if (command[start].equals("Flight")) {
                    // Flight loads the hero's flying body and stops the followers walking. Landing
                    // restores the running body, moves the followers to the hero and lets them
                    // walk. Both advance with mode 5.
                    GameSession.party[0].sprite.loadWithFlags(GameSession.roleFlyBody, 1);
                    for (int i = 0; i < GameSession.party.length; i++) {
                        if (i != 0) {
                            GameSession.party[i].walking = false;
                        }
                    }
                    finishCommand(5);
                    return;
                } else if (command[start].equals("Landing")) {
                    GameSession.party[0].sprite.loadWithFlags(GameSession.roleRunBodies[0], 1);
                    for (int i = 0; i < GameSession.party.length; i++) {
                        if (i != 0) {
                            GameSession.party[i].moveTo(GameSession.party[0].x, GameSession.party[0].y);
                            GameSession.party[i].walking = true;
                        }
                    }
                    finishCommand(5);
                    return;
                } else if (command[start].equals("SeniorRest")) {
                    // SeniorRest copies stats[13] into stats[3] and stats[14] into stats[5] for
                    // the party, and stats[2] into stats[1] and stats[5] into stats[4] for pets.
                    // It saves both and sets restTimer to 30. Rest copies only the first pair of
                    // each. Both wait on the row.
                    for (int i = 0; i < GameSession.party.length; i++) {
                        GameSession.party[i].stats[3] = GameSession.party[i].stats[13];
                        GameSession.party[i].stats[5] = GameSession.party[i].stats[14];
                    }
                    GameSession.saveRoles(GameSession.party);
                    for (int i = 0; GameSession.pets != null && i < GameSession.pets.length; i++) {
                        GameSession.pets[i].stats[1] = GameSession.pets[i].stats[2];
                        GameSession.pets[i].stats[4] = GameSession.pets[i].stats[5];
                    }
                    GameSession.savePets(GameSession.pets);
                    GameScreen2.instance.gameplayScreen.restTimer = 30;
                    GameScreen2.instance.gameplayScreen.restPending = true;
                    return;
                } else if (command[start].equals("Rest")) {
                    for (int i = 0; i < GameSession.party.length; i++) {
                        GameSession.party[i].stats[3] = GameSession.party[i].stats[13];
                    }
                    GameSession.saveRoles(GameSession.party);
                    for (int i = 0; GameSession.pets != null && i < GameSession.pets.length; i++) {
                        GameSession.pets[i].stats[1] = GameSession.pets[i].stats[2];
                    }
                    GameSession.savePets(GameSession.pets);
                    GameScreen2.instance.gameplayScreen.restTimer = 30;
                    GameScreen2.instance.gameplayScreen.restPending = true;
                    return;
                } else if (command[start].equals("LoadingCharacter")) {
                    // Places a role at x, y facing dir, reusing an active actor with that id or
                    // creating one and adding it to the actor list. Unlike JoinTeam, it calls
                    // addRole but not appendRole.
                    int pid = ScriptParser.parseInt(command[start + 1]);
                    int x = ScriptParser.parseInt(command[start + 2]);
                    int y = ScriptParser.parseInt(command[start + 3]);
                    int dir = ScriptParser.parseInt(command[start + 4]);
                    boolean found = false;
                    for (int i = 0; i < GameScreen2.instance.gameplayScreen.actorList.members.length; i++) {
                        if (GameScreen2.instance.gameplayScreen.actorList.members[i].roleId == pid && GameScreen2.instance.gameplayScreen.actorList.members[i].active == 1) {
                            found = true;
                            GameSession.addRole(GameScreen2.instance.gameplayScreen.actorList.members[i]);
                            GameScreen2.instance.gameplayScreen.actorList.members[i].x = (short) x;
                            GameScreen2.instance.gameplayScreen.actorList.members[i].y = (short) y;
                            GameScreen2.instance.gameplayScreen.actorList.members[i].setDirection(dir);
                            GameScreen2.instance.gameplayScreen.actorList.members[i].resetState();
                            GameScreen2.instance.gameplayScreen.actorList.members[i].refresh();
                            break;
                        }
                    }
                    if (!found) {
                        Actor2 loaded;
                        GameSession.addRole(loaded = GameSession.createRole(pid));
                        loaded.x = (short) x;
                        loaded.y = (short) y;
                        loaded.setDirection(dir);
                        loaded.resetState();
                        loaded.refresh();
                        GameScreen2.instance.gameplayScreen.actorList.addActor(loaded);
                    }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("HaveEquip")) {
                    // The first argument is not used. Only the second, the equipment id, is checked.
                    int equipId = ScriptParser.parseInt(command[start + 2]);
                    if (!GameSession.isItemEquipped(equipId)) { conditionState = 2; } else {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 3 < command.length) { start += 3; continue; }
                        finishCommand(0);
                        return;
                    }
                } else if (command[start].equals("NoEquip")) {
                    // NoEquip passes when that equipment is not equipped. Like HaveEquip, it reads
                    // the id from the second argument and resumes three tokens on.
                    int equipId = ScriptParser.parseInt(command[start + 2]);
                    if (GameSession.isItemEquipped(equipId)) { conditionState = 2; } else {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 3 < command.length) { start += 3; continue; }
                        finishCommand(0);
                        return;
                    }
                } else if (command[start].equals("HaveSkill")) {
                    // Checks the hero's skill list. The rest of the row starts three tokens after
                    // HaveSkill.
                    int skillId = ScriptParser.parseInt(command[start + 1]);
                    if (GameSession.hasSkill(GameSession.party[0], skillId)) {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 3 < command.length) { start += 3; continue; }
                        finishCommand(0);
                        return;
                    }
                    conditionState = 2;
                } else if (command[start].equals("SkillLevel")) {
                    // Finds the skill's index in the hero's skills, then compares its level with
                    // the token three after SkillLevel, using the LT or GT operator two after it.
                    boolean hasIt = GameSession.hasSkill(GameSession.party[0], ScriptParser.parseInt(command[start + 1]));
                    if (hasIt) {
                        int skillIdx = -1;
                        for (int i = 0; i < GameSession.party[0].skills.length; i++) {
                            if (GameSession.party[0].skills[i].id == ScriptParser.parseInt(command[start + 1])) { skillIdx = i; break; }
                        }
                        if (!command[start + 2].equals("LT")) {
                            if (command[start + 2].equals("GT")) {
                                if (GameSession.party[0].skills[skillIdx].level <= ScriptParser.parseInt(command[start + 3])) { conditionState = 2; finishCommand(0); return; }
                                if (conditionState == 0) conditionState = 1;
                                if (start + 4 < command.length) { executeCommand(command, start + 4); return; }
                                finishCommand(0);
                            }
                            return;
                        }
                        if (GameSession.party[0].skills[skillIdx].level >= ScriptParser.parseInt(command[start + 3])) { conditionState = 2; } else {
                            if (conditionState == 0) conditionState = 1;
                            if (start + 4 < command.length) { executeCommand(command, start + 4); return; }
                            finishCommand(0);
                            return;
                        }
                    } else {
                        conditionState = 2;
                    }
                } else if (command[start].equals("Pet")) {
                    // Passes when hasPet finds that id. The rest of the row starts two tokens on.
                    if (!GameSession.hasPet(ScriptParser.parseInt(command[start + 1]))) {
                        conditionState = 2;
                    } else {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 2 < command.length) { start += 2; continue; }
                        finishCommand(0);
                        return;
                    }
                } else if (command[start].equals("CombatPet")) {
                    // Passes when at least one of the hero's pets is in battle. NonCombatPet below
                    // passes only when there are none.
                    if (UiUtil.countHeroPetsInBattle() <= 0) { conditionState = 2; finishCommand(0); return; }
                    if (conditionState == 0) conditionState = 1;
                    if (start + 1 < command.length) { executeCommand(command, start + 1); return; }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("NonCombatPet")) {
                    if (UiUtil.countHeroPetsInBattle() != 0) { conditionState = 2; finishCommand(0); return; }
                    if (conditionState == 0) conditionState = 1;
                    if (start + 1 < command.length) { executeCommand(command, start + 1); return; }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("NoTask")) {
                    // NoTask passes when the id is absent from activeTaskIds.
                    if (!ScriptParser.contains(GameSession.activeTaskIds, ScriptParser.parseInt(command[start + 1]))) {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 2 < command.length) { start += 2; continue; }
                        finishCommand(0);
                        return;
                    }
                    conditionState = 2;
                } else if (command[start].equals("HaveTask")) {
                    // HaveTask needs the id both in activeTaskIds and on a task in tasks that is
                    // not completed.
                    short taskId = ScriptParser.parseShort(command[start + 1]);
                    boolean found = false;
                    for (int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++) {
                        if (GameSession.tasks[i].id == taskId && !GameSession.tasks[i].completed) {
                            found = true;
                            break;
                        }
                    }
                    if (ScriptParser.contains(GameSession.activeTaskIds, ScriptParser.parseInt(command[start + 1])) && found) {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 2 < command.length) { executeCommand(command, start + 2); return; }
                        finishCommand(0);
                        return;
                    }
                    conditionState = 2;
                    finishCommand(0);
                    return;
                } else if (command[start].equals("TaskComplete")) {
                    // Passes when some task in tasks has that id and is completed.
                    short taskId = ScriptParser.parseShort(command[start + 1]);
                    boolean found = false;
                    for (int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++) {
                        if (GameSession.tasks[i].id == taskId && GameSession.tasks[i].completed) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 2 < command.length) { executeCommand(command, start + 2); return; }
                        finishCommand(0);
                        return;
                    }
                    conditionState = 2;
                    finishCommand(0);
                    return;
                } else if (command[start].equals("WhetheEquip")) {
                    // Passes only when the hero has both equipment slot 0 and slot 2 filled.
                    if (GameSession.party[0].equipment[2] == null || GameSession.party[0].equipment[0] == null) { conditionState = 2; } else {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 1 < command.length) { start++; continue; }
                        finishCommand(0);
                        return;
                    }
                } else if (command[start].equals("MoneyAmount")) {
                    // Compares gold with the argument using GT or LT. MoneyAmount GT 100 passes
                    // with 101 gold but not with 100.
                    String op = command[start + 1];
                    int val = ScriptParser.parseInt(command[start + 2]);
                    if (op.equals("GT")) {
                        if (GameSession.gold <= val) { conditionState = 2; } else {
                            if (conditionState == 0) conditionState = 1;
                            if (start + 3 < command.length) { executeCommand(command, start + 3); return; }
                            finishCommand(0);
                            return;
                        }
                    } else if (op.equals("LT")) {
                        if (GameSession.gold >= val) { conditionState = 2; } else {
                            if (conditionState == 0) conditionState = 1;
                            if (start + 3 < command.length) { executeCommand(command, start + 3); return; }
                            finishCommand(0);
                            return;
                        }
                    }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("Pan")) {
                    // Shifts the first active actor with that id by the third argument. Direction
                    // 0 adds to y, 1 subtracts from y, 2 subtracts from x and 3 adds to x; other
                    // directions change nothing.
                    short roleId = ScriptParser.parseShort(command[start + 1]);
                    byte dir = ScriptParser.parseByte(command[start + 2]);
                    Actor2 targetNpc = null;
                    for (int i = 0; GameScreen2.instance.gameplayScreen.actorList.members != null && i < GameScreen2.instance.gameplayScreen.actorList.members.length; i++) {
                        if (GameScreen2.instance.gameplayScreen.actorList.members[i].active == 1 && GameScreen2.instance.gameplayScreen.actorList.members[i].roleId == roleId) {
                            targetNpc = GameScreen2.instance.gameplayScreen.actorList.members[i];
                            break;
                        }
                    }
                    if (targetNpc != null) {
                        switch (dir) {
                            case 0: targetNpc.y = (short)(targetNpc.y + ScriptParser.parseInt(command[start + 3])); break;
                            case 1: targetNpc.y = (short)(targetNpc.y - ScriptParser.parseInt(command[start + 3])); break;
                            case 2: targetNpc.x = (short)(targetNpc.x - ScriptParser.parseInt(command[start + 3])); break;
                            case 3: targetNpc.x = (short)(targetNpc.x + ScriptParser.parseInt(command[start + 3])); break;
                            default: break;
                        }
                    }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("ContinuousExecution")) {
                    // Advances first, so the mode 0 decrement touches the old continuousLeft, and
                    // then sets both counters to the argument.
                    finishCommand(0);
                    continuousCount = ScriptParser.parseShort(command[start + 1]);
                    continuousLeft = continuousCount;
                    return;
                } else if (command[start].equals("ChangeSpeed")) {
                    // Works like CharacterWalk, but the third moveActor argument comes from the
                    // script. A missing actor is skipped, and the row still pauses with mode 1.
                    int roleId = ScriptParser.parseInt(command[start + 1]);
                    int speed = ScriptParser.parseInt(command[start + 2]);
                    int direction = ScriptParser.parseInt(command[start + 3]);
                    Actor2 targetActor;
                    if ((targetActor = GameScreen2.instance.gameplayScreen.findActor(roleId)) != null) {
                        if (direction < 4) GameplayScreen.moveActor(targetActor, direction, speed, ScriptParser.parseInt(command[start + 4]), 0, 0);
                        else GameplayScreen.moveActor(targetActor, direction, speed, ScriptParser.parseInt(command[start + 4]), ScriptParser.parseInt(command[start + 5]), ScriptParser.parseInt(command[start + 6]));
                    }
                    finishCommand(1);
                    return;
                } else if (command[start].equals("ChangeMoney")) {
                    // Adds the signed amount and clamps at zero: 30 gold plus an amount of -50
                    // leaves 0.
                    int amount = ScriptParser.parseInt(command[start + 1]);
                    GameSession.gold += amount;
                    if (GameSession.gold < 0) GameSession.gold = 0;
                    finishCommand(0);
                    return;
                } else if (command[start].equals("InheritedCondition")) {
                    // Runs the rest of the row only when the last condition passed. It leaves
                    // conditionState at 0, so inherited is unchanged and several
                    // InheritedCondition rows can follow one condition.
                    if (inherited) {
                        start++;
                        continue;
                    }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("UpDownScreen")) {
                    // UpDownScreen, RecoveryScreen and BeginRain each set their screen effect and
                    // pause with mode 1.
                    GameScreen2.instance.gameplayScreen.upDownActive = true;
                    GameScreen2.instance.gameplayScreen.upDownBarHeight = ScriptParser.parseShort(command[start + 1]);
                    finishCommand(1);
                    return;
                } else if (command[start].equals("RecoveryScreen")) {
                    GameScreen2.instance.gameplayScreen.recoveryActive = true;
                    finishCommand(1);
                    return;
                } else if (command[start].equals("ChangeMainCharacter")) {
                    // Changes the hero class only when the id differs from the current heroId.
                    if (GameSession.heroId != ScriptParser.parseShort(command[start + 1])) {
                        UiUtil.changeHeroClass(GameSession.heroId = ScriptParser.parseShort(command[start + 1]));
                    }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("ControlJitt")) {
                    // Toggles jittering on every active actor with that id, so running it twice
                    // restores the first state.
                    int roleId = ScriptParser.parseInt(command[start + 1]);
                    int i = 0;
                    while (i < GameScreen2.instance.gameplayScreen.actorList.members.length) {
                        if (GameScreen2.instance.gameplayScreen.actorList.members[i].roleId == roleId && GameScreen2.instance.gameplayScreen.actorList.members[i].active == 1) {
                            GameScreen2.instance.gameplayScreen.actorList.members[i].jittering = !GameScreen2.instance.gameplayScreen.actorList.members[i].jittering;
                        }
                        i++;
                    }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("LoadPet")) {
                    // Adds the pet with -1 as the second argument and advances.
                    GameSession.addPet(ScriptParser.parseInt(command[start + 1]), -1);
                } else if (command[start].equals("RemovePet")) {
                    // Finds the first pet whose monsterId matches and removes it, by its saveId,
                    // from both the saved data and the live list.
                    int petId = ScriptParser.parseInt(command[start + 1]);
                    for (int i = 0; GameSession.pets != null && i < GameSession.pets.length; i++) {
                        if (GameSession.pets[i].monsterId == petId) {
                            GameSession.removeSavedPet(GameSession.pets[i].saveId);
                            GameSession.removePet(GameSession.pets[i].saveId);
                            break;
                        }
                    }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("BeginRain")) {
                    GameScreen2.instance.gameplayScreen.startRain();
                    finishCommand(1);
                    return;
                } else if (command[start].equals("EndRain")) {
                    GameScreen2.instance.gameplayScreen.rainActive = false;
                    GameScreen2.instance.gameplayScreen.rainEffect = null;
                } else if (command[start].equals("HaveFriend")) {
                    // Passes when an active actor with that id is on the actor list.
                    boolean found = false;
                    int roleId = ScriptParser.parseInt(command[start + 1]);
                    int i = 0;
                    while (i < GameScreen2.instance.gameplayScreen.actorList.members.length) {
                        if (GameScreen2.instance.gameplayScreen.actorList.members[i].roleId == roleId && GameScreen2.instance.gameplayScreen.actorList.members[i].active == 1) {
                            found = true;
                            break;
                        }
                        i++;
                    }
                    if (found) {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 2 < command.length) { executeCommand(command, start + 2); return; }
                        finishCommand(0);
                        return;
                    }
                    conditionState = 2;
                    finishCommand(0);
                    return;
                } else if (command[start].equals("OpenCopy")) {
                    // Adds a scene change button with the three arguments and advances.
                    UiUtil.addChangeSceneButton(ScriptParser.parseShort(command[start + 1]), ScriptParser.parseShort(command[start + 2]), ScriptParser.parseShort(command[start + 3]));
                } else if (command[start].equals("WhetherOpen")) {
                    // Passes while the gameplay screen has a petView.
                    if (GameScreen2.instance.gameplayScreen.petView != null) {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 1 < command.length) { start++; continue; }
                        finishCommand(0);
                        return;
                    }
                    conditionState = 2;
                } else if (command[start].equals("MainCharacterID")) {
                    // Passes when the current hero id equals the argument.
                    short heroId = ScriptParser.parseShort(command[start + 1]);
                    if (GameSession.heroId == heroId) {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 2 < command.length) { executeCommand(command, start + 2); return; }
                        finishCommand(0);
                        return;
                    }
                    conditionState = 2;
                    finishCommand(0);
                    return;
                } else if (command[start].equals("HaveRandomTask")) {
                    // HaveRandomTask looks for a type 3 task that is not completed. NoRandomTask
                    // below passes only when no type 3 task exists at all, completed or not.
                    boolean found = false;
                    for (int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++) {
                        if (GameSession.tasks[i].type == 3 && !GameSession.tasks[i].completed) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        conditionState = 2;
                        finishCommand(0);
                        return;
                    }
                    if (conditionState == 0) conditionState = 1;
                    if (start + 1 < command.length) { executeCommand(command, start + 1); return; }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("NoRandomTask")) {
                    boolean found = false;
                    for (int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++) {
                        if (GameSession.tasks[i].type == 3) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        conditionState = 2;
                        finishCommand(0);
                        return;
                    }
                    if (conditionState == 0) conditionState = 1;
                    if (start + 1 < command.length) { executeCommand(command, start + 1); return; }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("RandomTask")) {
                    int taskRegion = ScriptParser.parseInt(command[start + 1]);
                    // Picks a random index into the region's row and gives that task. The ShowTask
                    // command without an argument then shows this id.
                    int randomIndex = UiUtil.randomInRange(0, randomTaskTable[taskRegion - 1].length - 1);
                    // Region 2 reads row 1, seven ids from 45 to 55. The region must be 1 to 3 to
                    // stay inside the table.
                    randomTaskId = randomTaskTable[taskRegion - 1][randomIndex];
                    GameSession.addTask(randomTaskId);
                } else if (command[start].equals("ShowTask")) {
                    GameScreen2.instance.gameplayScreen.taskList = null;
                    // Without an argument, the task from the last RandomTask is shown. The screen
                    // switches to mode 9 and the row waits.
                    if (command.length - start > 1) GameScreen2.instance.gameplayScreen.taskId = ScriptParser.parseShort(command[start + 1]);
                    else GameScreen2.instance.gameplayScreen.taskId = randomTaskId;
                    GameScreen2.instance.gameplayScreen.mode = 9;
                    GameScreen2.instance.gameplayScreen.taskMode = 1;
                    return;
                } else if (command[start].equals("CompleteTandomTask")) {
                    // Passes when any task with an id from 45 to 58 is completed, the range used
                    // by randomTaskTable.
                    boolean found = false;
                    for (int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++) {
                        if (GameSession.tasks[i].id >= 45 && GameSession.tasks[i].id <= 58 && GameSession.tasks[i].completed) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        conditionState = 2;
                        finishCommand(0);
                        return;
                    }
                    if (conditionState == 0) conditionState = 1;
                    if (start + 1 < command.length) { executeCommand(command, start + 1); return; }
                    finishCommand(0);
                    return;
                } else if (command[start].equals("RemoveRandomTask")) {
                    // Takes the first completed task with an id from 45 to 58 as the one to
                    // remove.
                    short taskIdToRemove = 0;
                    for (int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++) {
                        if (GameSession.tasks[i].id >= 45 && GameSession.tasks[i].id <= 58 && GameSession.tasks[i].completed) {
                            taskIdToRemove = GameSession.tasks[i].id;
                            break;
                        }
                    }
                    // The finished task leaves the list. When none is found, the script waits on
                    // this row.
                    if (taskIdToRemove > 0) {
                        GameSession.completeTask(taskIdToRemove, false);
                        finishCommand(0);
                    }
                    return;
                } else if (command[start].equals("CharacterLevel")) {
                    // Passes when the hero's jobRank equals the argument. CharacterChangeLevel
                    // below raises it by one.
                    if (GameSession.party[0].jobRank != ScriptParser.parseByte(command[start + 1])) { conditionState = 2; } else {
                        if (conditionState == 0) conditionState = 1;
                        if (start + 2 < command.length) { start += 2; continue; }
                        finishCommand(0);
                        return;
                    }
                } else if (command[start].equals("CharacterChangeLevel")) {
                    GameSession.party[0].jobRank++;
                }
            }
            // Common end for commands that finish at once and for failed conditions that did not
            // return; it advances with mode 0.
            finishCommand(0);
            return;
        }
        // ClearBOSS / ClearEnemy
        GameScreen2.instance.gameplayScreen.clearEnemy(ScriptParser.parseInt(command[start + 1]));
    }

    /**
     * Advance execution state after a command completes.
     *
     * @param mode 0 advances to the next command, 1 pauses unless continuous execution is active,
     *                      2 and above advance once the continuous counter runs out
     */
    public final void finishCommand(int mode) {
        // Mode 0 always advances one row and, when continuousLeft is positive, uses up one step of
        // it.
        if (mode == 0) {
            scriptPosition++;
            if (continuousLeft > 0) continuousLeft--;
        } else if (mode == 1) {
            // Mode 1 tests continuousCount, which runScript has already decremented for the
            // current row, and leaves continuousLeft alone.
            if (continuousCount > 0) {
                scriptPosition++;
                if (DeviceInfo.debug) System.out.println("K\u1ecbch b\u1ea3n g\u1ed1c ti\u1ebfp t\u1ee5c ti\u1ebfn h\u00e0nh");
            } else if (DeviceInfo.debug) {
                System.out.println("K\u1ecbch b\u1ea3n g\u1ed1c t\u1ea1m d\u1eebng");
            }
        } else if (mode >= 2) {
            // With continuousLeft 3, a mode 2 or above call leaves it at 2 and stays on the row.
            // With 1 or 0 it advances.
            if (continuousLeft > 0) continuousLeft--;
            if (continuousLeft == 0) {
                scriptPosition++;
            }
        }

        // Folds the row's condition result into inherited for the next { or InheritedCondition
        // row. A row with no condition leaves inherited unchanged.
        if (conditionState == 1) inherited = true;
        else if (conditionState == 2) inherited = false;
        // Reset so the next row starts with no condition result.
        conditionState = 0;
    }
}
