/*
 * Draws the game's pause and menu screens on a MIDP Graphics canvas and sets up the data each
 * screen needs. A caller sets screenMode (and, for shop-style lists, shopType plus the ids that
 * loadShopItems puts in itemIds). It then calls enterScreen once, which lazily loads images and
 * resets cursors, and calls paintScreen every frame. Mode 1 paints a bottom tab bar over the whole
 * display. Every other mode paints a page of at most 176x208 or 240x320, centred by
 * offsetX/offsetY, holding a background, gold readout, soft keys, a mode-specific panel and the
 * message box. Most cursor, scroll and panel-mode fields are static and written by input code
 * elsewhere. Fusion, gem inlay and pet evolution also change game data once their animations
 * finish.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Notifier, so report is the callback through which a text entry sets a pet's name;
 * showMessage and drawMessage form a timed overlay that every page-mode frame paints last.
 */
public final class GameScreen implements Notifier
{
    /**
     * Single rich-text panel shared by the description areas of the shop, skill, fusion,
     * equipment, item and task panels; each user clears it, or creates it when it is null, before
     * adding lines, so only the panel drawn this frame keeps content.
     */
    private RichTextList infoPanel;
    /**
     * bgImage, ttbImage, ttzImage, tbbjImage and scrollArrowsImage are loaded only when
     * enterScreen runs with screenMode 1; page-mode code that uses scrollArrowsImage relies on it
     * having been loaded there earlier, except drawQuantityDialog, which loads it itself.
     */
    private Image bgImage;
    /**
     * Tab icons in 22x30 frames, one frame per tab index; enterScreen uses this field's null test
     * to decide whether to load all five tab-bar images at once, so clearing it alone would reload
     * all of them.
     */
    private Image ttbImage;
    private Image ttzImage;
    private Image tbbjImage;
    private Image scrollArrowsImage;
    /**
     * Background tile repeated over the whole page; when it is null the page is filled with a flat
     * colour instead.
     */
    private Image tileImage;
    private Image topBgImage;
    /**
     * Soft-key artwork passed to UiUtil.drawSoftKeys and to every confirmation dialog.
     */
    private Image okNoSoftImage;
    private Image moneyImage;
    /**
     * Digit strip in 6x7 cells used by ScriptParser.drawNumber; the cell at x 60 is also drawn on
     * its own between two numbers, and this strip marks stat losses in the equipment delta column.
     */
    private Image yellowNumberImage;
    private Image chooseImage;
    private Image jiaoImage;
    private Image panel1Image;
    private Image panel2Image;
    private Image panel3Image;
    private Image txbjImage;
    private Image nameImage;
    private Image infoShowImage;
    private Image infoShow1Image;
    private Image titleImage;
    private Image title1Image;
    /**
     * Second 6x7 digit strip used for most numbers on the page; its cell at x 60 is drawn between
     * two numbers (current and maximum pairs, page counters), and the cell at x 78 is drawn
     * between the hour and minute of a save slot.
     */
    private Image commonNumberImage;
    /**
     * 15x15 cursor drawn left of the selected row; its x coordinate adds arrowOffset so it jumps 3
     * pixels on one frame out of every 12.
     */
    private Image arrowImage;
    private Image zhanImage;
    private Image outlineImage;
    private Image b20Image;
    private Image b21Image;
    private Image upDownImage;
    private Image goodsPcImage;
    private Image goodsPc1Image;
    private Image taozImage;
    private Image taskImage;
    private Image saveImage;
    private Image fusionImage;
    private Image hechImage;
    private Image starImage;
    private Image newImage;
    private Image fireImage;
    /**
     * Player character whose stats array is read by fixed index on several panels (for example
     * stats[0] at the top of the header, stats[3]/stats[13] and stats[5]/stats[14] as number
     * pairs).
     */
    public static Actor2 player;
    /**
     * Pets shown on the pet, party and skill-shop screens; null means no pets, and the pet screen
     * then prints a single message instead of a list.
     */
    public static CharacterData[] pets;
    /**
     * Index of the highlighted tab in mode 1; in page mode the same index selects which 37x19
     * frame of chooseImage is drawn as the page title.
     */
    static byte selectedTab;
    /**
     * Recomputed while painting the narrow tab bar, so input code reading it sees the value from
     * the last painted frame.
     */
    static int tabsPerPage;
    /**
     * First tab shown in the narrow bar, so tab i on screen is tab i + tabScrollOffset.
     */
    static int tabScrollOffset;
    /**
     * Selected row of the save/system menu when saveState is 0 or 4; enterScreen resets it to 0 on
     * entering mode 9.
     */
    static byte menuIndex;
    static byte selectedPet;
    static byte petScrollTop;
    static byte petMenuIndex;
    static byte equipSlot;
    static short bagEquipIndex;
    static byte bagScrollRow;
    static byte equipMenuIndex;
    static byte itemTab;
    static byte itemScrollRow;
    static byte selectedItem;
    static byte itemMenuIndex;
    static byte taskTab;
    static byte selectedTask;
    static byte taskScrollTop;
    static byte taskMenuIndex;
    static byte selectedSkillIndex;
    static byte skillScrollTop;
    static byte selectedSaveSlot;
    static byte selectedFusion;
    static byte fusionScrollTop;
    static byte fusionCursor;
    static byte selectedMaterial;
    static byte materialScrollLeft;
    static byte selectedMonster;
    static byte collectionPage;
    static byte collectionMenuIndex;
    static byte selectedMember;
    static byte memberScrollTop;
    static String[] saveMenuItems;
    /**
     * Per-frame nudge for cursors and scroll arrows: paintScreen sets it to 3 when the frame
     * counter is a multiple of 12 and to 0 otherwise.
     */
    private byte arrowOffset;
    /**
     * Selects what enterScreen loads and what paintScreen draws: 1 is the tab bar, 2 player stats,
     * 3 player skills, 4 pets, 5 equipment and gem inlay, 6 item bag, 7 tasks, 8 monster book, 9
     * save/system menu, 12 fusion, 13 party list, 14 skill shop and 15 shop; any other value draws
     * only the shared page frame.
     */
    public static byte screenMode;
    /**
     * State of the mode-9 page: 0 shows the menu with a cursor, 4 the same menu under a
     * confirmation dialog, 1, 2 and 5 the save-slot list (5 adds the saveMessage dialog), and 3
     * the volume bars; other values draw only the panel.
     */
    public static byte saveState;
    /**
     * Pet-screen state: 0 list with cursor, 1 list with the petMenuOptions pop-up, 2 detail page,
     * 3 confirmation dialog naming the selected pet, 4 petMessage dialog, 5 evolution animation, 6
     * the pet's skill list.
     */
    public static byte petPanelMode;
    /**
     * Equipment-screen state: 0 worn slots and suit strip, 1 bag grid with cursor, 2 bag grid with
     * equipMenuOptions pop-up, 3 details of the chosen bag item, 4 the gem inlay page.
     */
    public static byte equipPanelMode;
    /**
     * On the inlay page, 0 while a gem is being picked or its effect is playing; drawEquipment
     * sets it to 1 once the gem's bonus is applied, which shows the success dialog until input
     * code resets it.
     */
    public static byte inlayState = 0;
    /**
     * Item-bag state: 0 tab arrows only, 1 grid cursor with description, 2 pop-up menu, 3 quantity
     * dialog with sell price, 4 quantity dialog without price.
     */
    public static byte itemPanelMode;
    /**
     * Task-screen state: 0 tab arrows, 1 and 2 list with highlighted row, 3 detail page, 4 pop-up
     * menu, 5 confirmation dialog.
     */
    public static byte taskPanelMode;
    public static byte skillPanelMode;
    /**
     * Chooses the section key loadShopItems reads: 0 itemShop, 1 equipShop, 2 fusionShop, 3
     * skillShop; mode 15 builds and describes a list only for 0 and 1.
     */
    public static byte shopType;
    /**
     * Fusion-screen state: 0 recipe list with description, 1 slot view with fusionCursor, 3 slot
     * view with material picker, 4 list under the result dialog; any other value leaves only the
     * two empty panels.
     */
    public static byte fusionPanelMode;
    /**
     * Monster-book state: 1 page list, 2 detail of selectedMonster, 3 list under a 3000-gold
     * dialog, 4 list with a two-entry menu, 5 list under a purchase dialog.
     */
    public static byte collectionPanelMode;
    public static byte skillShopMode = 0;
    /**
     * Value 4 switches the skill shop to pets: drawSkillLearners lists pets instead of the party,
     * and drawSkillInfo reads the requirement row whose job value is 4.
     */
    public static int skillShopJob;
    /**
     * Rows that fit in the skill-shop member list, recomputed by drawSkillLearners each frame.
     */
    public static int visibleRowCount;
    /**
     * cursorIndex is the selected member and listScroll the first visible member in
     * drawSkillLearners; the arrow is drawn at row cursorIndex - listScroll.
     */
    public static int cursorIndex;
    public static int listScroll;
    /**
     * Shop state: 0 shows the list and description, 1 adds the quantity dialog priced from the
     * selected entry.
     */
    public static byte shopPanelMode = 0;
    private AnimatedSprite2 uiAnim;
    /**
     * Recreated on every entry to mode 4 and drawn over the pet portrait on the detail page while
     * the pet's flashing flag is set.
     */
    private static AnimatedSprite2 flashSprite;
    /**
     * Six sprites, one per suit position, created once in mode 5; drawEquipment draws sprite i
     * over suit icon i.
     */
    private static AnimatedSprite2[] starSprites;
    /**
     * Effect sprites drawn by the fusion slot view (indices 0 to 2) and the inlay page (0 and 1)
     * while effectPlaying is true; they are assigned elsewhere and nulled by clearCaches.
     */
    static AnimatedSprite2[] effectSprites;
    /**
     * Character sprite drawn in the top-left box; enterScreen loads the player's job sprite for
     * mode 5, and other modes draw whatever sprite is already assigned, picking frame (form - 1) *
     * 3 for pets and monsters.
     */
    static AnimatedSprite2 portrait;
    static AnimatedSprite2[] saveSlotSprites;
    /**
     * The four evolution sprites play in the order start, burst, glow, finish on the pet screen in
     * panel mode 5, each gated by the done flag of the stage before it.
     */
    static AnimatedSprite2 evolveStartSprite;
    static AnimatedSprite2 evolveGlowSprite;
    static AnimatedSprite2 evolveFinishSprite;
    static AnimatedSprite2 evolveBurstSprite;
    static String saveMessage;
    /**
     * Bag equipment that may fill the fusion material slot, built by collectMaterialCandidates;
     * null when there is none.
     */
    public static Equip[] materialCandidates;
    public static Equip chosenMaterial;
    /**
     * Gem rows on the inlay page: [0] is an item id looked up with GameSession.findItemIndex, [1]
     * is the count drawn at the row's right end.
     */
    public static short[][] gemList;
    public static int selectedGem = 0;
    public static int gemScrollTop = 0;
    public static int gemRowsVisible = 0;
    /**
     * Item id of the gem placed in the inlay slot; 0 means none is placed, and drawEquipment sets
     * it back to 0 after applying the gem.
     */
    public static int chosenGemId = 0;
    /**
     * Page size and its top-left offset on the display, fixed in the constructor; paintScreen
     * translates by the offset so page drawing uses page coordinates.
     */
    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private int offsetY;
    /**
     * Ids shared by several screens: the shop and skill-shop lists, and the fusion result list,
     * where loadFusionRecipe and drawFusion index it by selectedFusion.
     */
    public static short[] itemIds;
    public static ScrollList skillShopList;
    public static ScrollList shopList;
    /**
     * Quantity passed to drawQuantityDialog in shop panel mode 1, where the drawn total is price
     * times this value.
     */
    public static byte shopQuantity = 1;
    /**
     * Indexed by a requirement's job value minus 1, so values 1 to 4 are valid; value 4 selects
     * the last entry, which the pet branch of drawSkillInfo reads.
     */
    private String[] jobNames = {"Chi\u1ebfn binh", "Thu\u1eadt s\u01b0", "Ph\u00e1p s\u01b0", "S\u1ee7ng v\u1eadt"};
    /**
     * Indexed by a skill requirement's rank value minus 1, so valid ranks are 1 to 4.
     */
    private String[] rankNames = {"Nghi\u1ec7p d\u01b0", "Trung c\u1ea5p", "Cao c\u1ea5p", "Cu\u1ed1i c\u00f9ng"};
    static byte partyRows;
    /**
     * Tab-separated table parsed once from the petdata section; row formAndRow[1] - 1 is read, and
     * its column 0 holds one name per form separated by '|'.
     */
    static String[][] petData;
    /**
     * Names for the current monster-book page only, rebuilt by loadMonsterPage; unseen entries
     * hold a placeholder string.
     */
    static String[] monsterNames;
    /**
     * Form number of each entry on the current monster-book page, used to pick portrait frame
     * (form - 1) * 3 on the detail view.
     */
    static byte[] monsterForms;
    static byte monstersPerPage;
    static byte[] monsterStatus;
    /**
     * Half-star counts for the monster detail view: [0] and [1] sit beside the two labels near the
     * name, and from index 2 the values alternate between the left and right stat columns.
     */
    static byte[] monsterStars;
    public static byte fusionRows;
    /**
     * Rows of shorts parsed by loadFusionRecipe; a row's [0] is 1 for an equipment id, 2 for an
     * item id and count, 3 for a gold amount. The slot view and the fusion result read fixed rows:
     * [0][1] material id, [1][1] and [1][2] item and count, [2][1] gold.
     */
    public static short[][] fusionRecipe;
    public static byte materialColumns;
    /**
     * Set by input code when a fusion or inlay starts, with effectStartTime from
     * System.currentTimeMillis; the drawing code applies the result and clears the flag once 1000
     * ms have passed.
     */
    static boolean effectPlaying;
    static long effectStartTime;
    static byte skillRows = 3;
    static short skillCount;
    /**
     * Set to 1 before drawing the player's skills and to 2 before a pet's, so input code can tell
     * whose list is shown.
     */
    static byte skillListOwner;
    static byte saveAction;
    /**
     * Names of tasks whose state is 1; enterScreen appends to the existing array and only
     * clearCaches sets it back to null.
     */
    static String[] taskNames;
    static byte taskRows;
    private Image expIcon;
    /**
     * Defaults only: drawItemBag sets the grid to 6 columns and 4 rows on every frame.
     */
    static short itemColumns = 8;
    static short itemRows = 5;
    /**
     * Three tabs of [item id, count] rows built by buildItemTabs, in the order usable, materials,
     * other.
     */
    static short[][][] itemsByTab = null;
    static String[] itemMenuOptions;
    static short itemQuantity;
    /**
     * Defaults only: drawEquipment sets the bag grid to 6 columns and 2 rows whenever it draws the
     * equipment page.
     */
    static short bagColumns = 6;
    static short bagRows = 3;
    static String[] equipMenuOptions;
    /**
     * Six equipment ids forming the suit of the player's job (jobs 1 to 3); it stays as it was for
     * any other job, and drawEquipment skips suit drawing when it is null.
     */
    static short[] suitItemIds;
    /**
     * How many entries of player.equippedIds are suit ids, counted on entering mode 5; 2, 4 and 6
     * switch on the three bonus lines.
     */
    static int suitPieceCount;
    public static byte petRows = 3;
    public static String[] petMenuOptions;
    public static String petMessage;
    /**
     * Rows of [kind, value] for the selected pet's next evolution: kind 1 and 2 add a phrase with
     * the value, and the single row {3} replaces the text with a fixed final-form message.
     */
    public static short[][] evolveRequirements;
    /**
     * Evolution stage flags, read by the pet screen in panel mode 5; each stage begins only when
     * every earlier flag is true, and input code must reset them before a new evolution.
     */
    public static boolean evolving;
    public static boolean evolveStartDone;
    public static boolean evolveBurstDone;
    public static boolean evolveApplied;
    public static boolean evolveGlowDone;
    public static boolean evolveFinishDone;
    /**
     * Frame counter for the white flash between the burst and glow stages; the burst stage resets
     * it to 0 when it ends.
     */
    private static short evolveTimer;
    private String messageText;
    private boolean messageShown;
    /**
     * Frames left for the message box; drawMessage decrements it once per painted page frame.
     */
    private int messageTimer;

    public GameScreen()
    {
        // Hints are set to state 0 here and to 3 on every paintScreen call; the screen starts in
        // tab-bar mode.
        OverlayHints.setState(0);
        screenMode = 1;
        this.offsetX = 0;
        this.offsetY = 0;
        // When goodOrBad is 1 the page is capped at 176x208, otherwise at 240x320, and a wider
        // display centres the page. Example: a 240x320 display with goodOrBad 1 gives offsetX (240
        // - 176) / 2 = 32 and offsetY (320 - 208) / 2 = 56. The height is capped only when the
        // width exceeds the cap, so a display no wider than the cap uses its full height.
        if(ConfigLoader.goodOrBad == 1)
        {
            if(DeviceInfo.screenSize[0] > 176)
            {
                this.screenWidth = 176;
                this.screenHeight = 208;
                this.offsetX = (DeviceInfo.screenSize[0] - 176) / 2;
                this.offsetY = (DeviceInfo.screenSize[1] - 208) / 2;
            } else
            {
                this.screenWidth = DeviceInfo.screenSize[0];
                this.screenHeight = DeviceInfo.screenSize[1];
            }
        } else if(DeviceInfo.screenSize[0] > 240)
        {
            this.screenWidth = 240;
            this.screenHeight = 320;
            this.offsetX = (DeviceInfo.screenSize[0] - 240) / 2;
            this.offsetY = (DeviceInfo.screenSize[1] - 320) / 2;
        } else
        {
            this.screenWidth = DeviceInfo.screenSize[0];
            this.screenHeight = DeviceInfo.screenSize[1];
        }
        selectedTab = 0;
        tabScrollOffset = 0;
    }

    /**
     * Only does work on the fusion screen; in any other mode it just sets materialCandidates to
     * null. It needs fusionRecipe loaded, because row 0's [1] is the id that bag equipment must
     * match.
     */
    public static void collectMaterialCandidates(int equipId)
    {
        materialCandidates = null;
        if(screenMode == 12)
        {
            int equipIndex = GameSession.findEquipIndex(equipId);
            // Bags are indexed by equipment type minus 1, using the type of equipId; the same
            // index is used later when the fusion result removes the chosen material.
            if(GameSession.bagEquips[Equip.equipTypes[equipIndex] - 1] != null)
            {
                // Every matching piece is appended separately, so two identical items give two
                // candidates; an empty match leaves the field null, which drawFusion's picker
                // expects to be non-null.
                for(int i = 0; i < GameSession.bagEquips[Equip.equipTypes[equipIndex] - 1].length; i++)
                {
                    if(GameSession.bagEquips[Equip.equipTypes[equipIndex] - 1][i].id == fusionRecipe[0][1])
                    {
                        materialCandidates = GameSession.appendEquip(materialCandidates, GameSession.bagEquips[Equip.equipTypes[equipIndex] - 1][i]);
                    }
                }
            }
        }
    }

    /**
     * The result depends on shopType, which must be set before the call. Example: shopType 1 and
     * id 3 read the section keyed "equipShop3:" up to "end", split on commas. Any shopType outside
     * 0 to 3, or a missing section, leaves itemIds null.
     */
    public static void loadShopItems(int id)
    {
        String txt = ScriptParser.readText("/bin/shop.bin");
        itemIds = null;
        short[] shopIds = null;
        if(shopType == 0)
        {
            shopIds = UiUtil.parseShortArray(txt, new StringBuffer("itemShop").append(id).append(":").toString(), "end", ",", "lib");
        } else if(shopType == 1)
        {
            shopIds = UiUtil.parseShortArray(txt, new StringBuffer("equipShop").append(id).append(":").toString(), "end", ",", "lib");
        } else if(shopType == 2)
        {
            shopIds = UiUtil.parseShortArray(txt, new StringBuffer("fusionShop").append(id).append(":").toString(), "end", ",", "lib");
        } else if(shopType == 3)
        {
            shopIds = UiUtil.parseShortArray(txt, new StringBuffer("skillShop").append(id).append(":").toString(), "end", ",", "lib");
        }
        if(shopIds != null)
        {
            // Ids are appended one by one into the freshly nulled itemIds, so any earlier list is
            // discarded.
            for(int i = 0; i < shopIds.length; i++)
            {
                itemIds = ScriptParser.append(itemIds, shopIds[i]);
            }
        }
    }

    /**
     * Drops the static tables, menus and sprites so the next enterScreen or panel rebuilds them;
     * the per-instance images are not touched, and enterScreen reloads only those fields that are
     * null.
     */
    public static void clearCaches()
    {
        starSprites = null;
        effectSprites = null;
        monsterNames = null;
        petData = null;
        suitItemIds = null;
        evolveStartSprite = null;
        evolveGlowSprite = null;
        evolveFinishSprite = null;
        saveSlotSprites = null;
        portrait = null;
        itemsByTab = null;
        itemMenuOptions = null;
        equipMenuOptions = null;
        petMenuOptions = null;
        itemIds = null;
        saveMenuItems = null;
        taskNames = null;
        ResourceCache.clearAll();
    }

    /**
     * Parses the next evolution step of pets[selectedPet]. Stages in evolveData are separated by
     * '#', the one for the current form (index form - 1) is split on '|', and each part on ','.
     * Example: "1,20|2,3#1,40|2,5" with form 2 gives {{1,40},{2,5}}. A pet at its maximum form or
     * with empty data gets {{3}}, and an out-of-range selectedPet leaves the field null.
     */
    public static void loadEvolveRequirements()
    {
        evolveRequirements = null;
        if(selectedPet <= pets.length - 1)
        {
            if(pets[selectedPet].form < pets[selectedPet].maxForm && pets[selectedPet].evolveData != null && !pets[selectedPet].evolveData.equals(""))
            {
                String[] stageRequirements = ScriptParser.split(ScriptParser.split(pets[selectedPet].evolveData, "#")[pets[selectedPet].form - 1], "|");
                for(int i = 0; i < stageRequirements.length; i++)
                {
                    evolveRequirements = ScriptParser.append(evolveRequirements, ScriptParser.splitShorts(stageRequirements[i], ","));
                }
                return;
            }
            evolveRequirements = new short[][] { { 3 } };
        }
    }

    /**
     * Loads what the current screenMode draws and resets that screen's cursors; it must run after
     * screenMode (and, for modes 12, 14 and 15, itemIds and shopType) are set and before
     * paintScreen draws the mode.
     */
    public final void enterScreen()
    {
        if(screenMode == 1)
        {
            // Each image is loaded only when its field is null, so re-entering a screen reuses
            // images already held by this instance.
            if(ttbImage == null)
            {
                bgImage = ResourceCache.loadImage("/pic/xtl.gf");
                ttbImage = ResourceCache.loadImage("/pic/xttb.gf");
                ttzImage = ResourceCache.loadImage("/pic/xtz.gf");
                tbbjImage = ResourceCache.loadImage("/pic/tbbj.gf");
                scrollArrowsImage = ResourceCache.loadImage("/pic/jt2.gf");
            }
        } else
        {
            if(fireImage == null)
            {
                fireImage = ResourceCache.loadImage("/pic/fire.gf");
            }
            if(tileImage == null)
            {
                tileImage = ResourceCache.loadImage("/pic/bjtp.gf");
            }
            if(topBgImage == null)
            {
                topBgImage = ResourceCache.loadImage("/pic/topbj.gf");
            }
            if(okNoSoftImage == null)
            {
                okNoSoftImage = ResourceCache.loadImage("/pic/ok_no.gf");
            }
            if(moneyImage == null)
            {
                moneyImage = ResourceCache.loadImage("/pic/money.gf");
            }
            if(yellowNumberImage == null)
            {
                yellowNumberImage = ResourceCache.loadImage("/pic/yellow_number.gf");
            }
            if(chooseImage == null)
            {
                chooseImage = ResourceCache.loadImage("/pic/choose.gf");
            }
            if(jiaoImage == null)
            {
                jiaoImage = ResourceCache.loadImage("/pic/jiao.gf");
            }
            if(panel1Image == null)
            {
                panel1Image = ResourceCache.loadImage("/pic/bj1.gf");
            }
            if(panel2Image == null)
            {
                panel2Image = ResourceCache.loadImage("/pic/bj2.gf");
            }
            if(txbjImage == null)
            {
                txbjImage = ResourceCache.loadImage("/pic/txbj.gf");
            }
            if(nameImage == null)
            {
                nameImage = ResourceCache.loadImage("/pic/name.gf");
            }
            if(infoShowImage == null)
            {
                infoShowImage = ResourceCache.loadImage("/pic/infoshow.gf");
            }
            if(infoShow1Image == null)
            {
                infoShow1Image = ResourceCache.loadImage("/pic/infoshow1.gf");
            }
            if(titleImage == null)
            {
                titleImage = ResourceCache.loadImage("/pic/title.gf");
                title1Image = ResourceCache.loadImage("/pic/title1.gf");
            }
            if(commonNumberImage == null)
            {
                commonNumberImage = ResourceCache.loadImage("/pic/common_number.gf");
            }
            if(arrowImage == null)
            {
                arrowImage = ResourceCache.loadImage("/pic/arrow.gf");
            }
            if(panel3Image == null)
            {
                panel3Image = ResourceCache.loadImage("/pic/bj3.gf");
            }
            if(zhanImage == null)
            {
                zhanImage = ResourceCache.loadImage("/pic/zhan.gf");
            }
            if(outlineImage == null)
            {
                outlineImage = ResourceCache.loadImage("/pic/outline.gf");
            }
            if(upDownImage == null)
            {
                upDownImage = ResourceCache.loadImage("/pic/up_down.gf");
            }
            if(taozImage == null)
            {
                taozImage = ResourceCache.loadImage("/pic/taoz.gf");
            }
            // The shared images above are loaded for every page mode; the branch below adds images
            // that only one mode draws.
            if(uiAnim == null)
            {
                uiAnim = new AnimatedSprite2();
                uiAnim.load("/pic/uiav/uiav.av");
            }
            // Unlike the other lazily loaded sprites, flashSprite is replaced with a new sprite on
            // every entry to mode 4.
            if(screenMode == 4)
            {
                (flashSprite = new AnimatedSprite2()).load("/map/pics/flash.av");
            } else if(screenMode == 5)
            {
                if(hechImage == null)
                {
                    hechImage = ResourceCache.loadImage("/pic/hech.gf");
                }
                if(fusionImage == null)
                {
                    fusionImage = ResourceCache.loadImage("/pic/fusion.gf");
                }
                if(b20Image == null)
                {
                    b20Image = ResourceCache.loadImage("/pic/b20.gf");
                }
                if(b21Image == null)
                {
                    b21Image = ResourceCache.loadImage("/pic/b21.gf");
                }
                // Six copies of the same animation, one per suit position, so each star can run
                // its own frame.
                if(starSprites == null)
                {
                    starSprites = new AnimatedSprite2[6];
                    for(int i = 0; i < 6; i++)
                    {
                        starSprites[i] = new AnimatedSprite2();
                        starSprites[i].load("/pic/equipstar/tbss.av");
                    }
                }
            } else if(screenMode == 6)
            {
                if(goodsPcImage == null)
                {
                    goodsPcImage = ResourceCache.loadImage("/pic/goodsPc.gf");
                }
                if(goodsPc1Image == null)
                {
                    goodsPc1Image = ResourceCache.loadImage("/pic/goodsPc1.gf");
                }
            } else if(screenMode == 7)
            {
                if(taskImage == null)
                {
                    taskImage = ResourceCache.loadImage("/pic/task.gf");
                }
            } else if(screenMode == 9)
            {
                if(saveImage == null)
                {
                    saveImage = ResourceCache.loadImage("/pic/save.gf");
                }
            } else if(screenMode == 12)
            {
                if(fusionImage == null)
                {
                    fusionImage = ResourceCache.loadImage("/pic/fusion.gf");
                }
                if(hechImage == null)
                {
                    hechImage = ResourceCache.loadImage("/pic/hech.gf");
                }
            } else if(screenMode == 8)
            {
                if(starImage == null)
                {
                    starImage = ResourceCache.loadImage("/pic/star.gf");
                }
                if(newImage == null)
                {
                    newImage = ResourceCache.loadImage("/pic/new.gf");
                }
            }
        }
        // ResourceCache.clearAll is skipped on one device model; the images just loaded stay
        // referenced by this instance's fields either way.
        if(!DeviceInfo.model.equals("N7610"))
        {
            ResourceCache.clearAll();
        }
        if(screenMode != 1)
        {
            // Mode 9 always opens on the menu with row 0 selected; the menu text is built once,
            // with an extra fourth entry before the last when music is supported, and its length
            // sets the layout in drawSaveMenu.
            if(screenMode == 9)
            {
                menuIndex = 0;
                saveState = 0;
                if(DeviceInfo.supportsMusic)
                {
                    if(saveMenuItems == null)
                    {
                        saveMenuItems = new String[] { "Ch\u01a1i ti\u1ebfp", "L\u01b0u d\u1eef li\u1ec7u",
                                "\u0110\u1ecdc d\u1eef li\u1ec7u", "\u00c2m nh\u1ea1c", "Tho\u00e1t" };
                    }
                } else if(saveMenuItems == null)
                {
                    saveMenuItems = new String[] { "Ch\u01a1i ti\u1ebfp", "L\u01b0u d\u1eef li\u1ec7u",
                            "\u0110\u1ecdc d\u1eef li\u1ec7u", "Tho\u00e1t" };
                }
            } else if(screenMode == 4)
            {
                // The pet list opens on the first pet; evolution requirements are parsed only when
                // there are pets, because loadEvolveRequirements reads pets.length.
                selectedPet = 0;
                petScrollTop = 0;
                if(pets != null)
                {
                    loadEvolveRequirements();
                }
                petPanelMode = 0;
            } else if(screenMode == 5)
            {
                // Gem rows that fit in two fifths of the page height, each row lineHeight + 12
                // tall. Example: screenHeight 320 and lineHeight 14 give (640 / 5 + 2) / 26 = 130
                // / 26 = 5 rows.
                gemRowsVisible = ((screenHeight << 1) / 5 + 2) / (ScriptParser.lineHeight + 12);
                Equip.loadEquipTable();
                Equip.loadEquipIcons();
                (portrait = new AnimatedSprite2()).load(new StringBuffer("/ft/role/chr").append(player.jobIndex).append(".av").toString());
                equipSlot = 0;
                equipPanelMode = 0;
                // Suit ids differ per job; the star sprites and bonus lines in drawEquipment rely
                // on all six entries being present.
                if(player.jobIndex == 1)
                {
                    suitItemIds = new short[] { 6, 26, 39, 52, 58, 64 };
                } else if(player.jobIndex == 2)
                {
                    suitItemIds = new short[] { 13, 32, 45, 51, 57, 63 };
                } else if(player.jobIndex == 3)
                {
                    suitItemIds = new short[] { 21, 34, 47, 53, 59, 65 };
                }
                // Counts worn suit pieces. Example: a job-1 player wearing ids 6 and 26 and four
                // other items gets suitPieceCount 2, which lights only the first bonus line.
                suitPieceCount = 0;
                for(int i = 0; i < player.equippedIds.length; i++)
                {
                    if(ScriptParser.contains(suitItemIds, player.equippedIds[i]))
                    {
                        suitPieceCount++;
                    }
                }
            } else if(screenMode == 6)
            {
                GameSession.loadItemTable();
                GameSession.loadItemIcons();
                // The bag is regrouped from GameSession.inventory on every entry, and the view
                // starts on tab 0, first row, first item, with quantity 1.
                buildItemTabs();
                itemTab = 0;
                itemScrollRow = 0;
                selectedItem = 0;
                itemQuantity = 1;
                itemPanelMode = 0;
            } else if(screenMode == 7)
            {
                taskTab = 0;
                taskPanelMode = 0;
                // Collects the names of tasks whose state is 1 into taskNames, which drawTaskList
                // lists and matches back to tasks by name.
                for(int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++)
                {
                    if(GameSession.tasks[i].state == 1)
                    {
                        taskNames = ScriptParser.append(taskNames, GameSession.tasks[i].name);
                    }
                }
            } else if(screenMode == 3)
            {
                Skill.loadNames();
                Skill.loadIcons();
                selectedSkillIndex = 0;
                skillScrollTop = 0;
                skillPanelMode = 0;
            } else if(screenMode == 12)
            {
                // Both item and equipment tables are needed because recipe rows mix equipment ids,
                // item ids and gold. The first recipe is parsed at once, so itemIds must hold at
                // least one id.
                GameSession.loadItemTable();
                GameSession.loadItemIcons();
                Equip.loadEquipTable();
                Equip.loadEquipIcons();
                selectedFusion = 0;
                fusionScrollTop = 0;
                fusionPanelMode = 0;
                loadFusionRecipe(selectedFusion);
            } else if(screenMode == 8)
            {
                // Rows per monster-book page after the fixed header and footer (81 pixels) with
                // rows lineHeight + 7 tall. Example: screenHeight 320 and lineHeight 14 give (320
                // - 81) / 21 = 11 monsters per page.
                monstersPerPage = (byte)((screenHeight - 2 - 34 - 5 - 5 - 11 - 24) / (ScriptParser.lineHeight + 2 + 3 + 2));
                collectionPage = 0;
                selectedMonster = 0;
                // The pet table is parsed once and kept until clearCaches; loadMonsterPage reads
                // it for every page.
                if(petData == null)
                {
                    petData = ScriptParser.parseTable(ScriptParser.readText("/bin/petdata.bin"), "petdata", "end", null, "\t");
                }
                loadMonsterPage();
                collectionPanelMode = 1;
            } else if(screenMode == 14)
            {
                // The skill shop lists each id in itemIds with the name and icon found by
                // GameSession.findSkillIndex; the list's bound id is what drawSkillInfo later
                // looks up.
                if(Skill.names == null)
                {
                    Skill.loadNames();
                }
                if(Skill.icons == null)
                {
                    Skill.loadIcons();
                }
                (skillShopList = new ScrollList()).setLayout(screenWidth - 4, screenWidth);
                for(int i = 0; i < itemIds.length; i++)
                {
                    skillShopList.addItem(Skill.names[GameSession.findSkillIndex(itemIds[i])], Skill.icons[GameSession.findSkillIndex(itemIds[i])], itemIds[i]);
                }
                // The skill shop replaces the shared pets array with the hero's pets from UiUtil,
                // which the other pet screens then also see.
                pets = UiUtil.getHeroPets();
                skillShopMode = 0;
            } else if(screenMode == 15)
            {
                // The shop list is rebuilt from itemIds on each entry, loading name and icon
                // tables only when missing; shop types other than 0 and 1 leave shopList as it
                // was.
                if(shopType == 0)
                {
                    if(GameSession.itemNames == null)
                    {
                        GameSession.loadItemTable();
                    }
                    if(GameSession.itemIcons == null)
                    {
                        GameSession.loadItemIcons();
                    }
                    (shopList = new ScrollList()).setLayout(screenWidth - 4, screenWidth);
                    for(int i = 0; i < itemIds.length; i++)
                    {
                        shopList.addItem(GameSession.itemNames[GameSession.findItemIndex(itemIds[i])], GameSession.itemIcons[GameSession.findItemIndex(itemIds[i])], itemIds[i]);
                    }
                } else if(shopType == 1)
                {
                    if(Equip.equipNames == null)
                    {
                        Equip.loadEquipTable();
                    }
                    if(Equip.equipIcons == null)
                    {
                        Equip.loadEquipIcons();
                    }
                    (shopList = new ScrollList()).setLayout(screenWidth - 4, screenWidth);
                    for(int i = 0; i < itemIds.length; i++)
                    {
                        shopList.addItem(Equip.equipNames[GameSession.findEquipIndex(itemIds[i])], Equip.equipIcons[GameSession.findEquipIndex(itemIds[i])], itemIds[i]);
                    }
                }
            }
        }
    }

    /**
     * Builds names and forms for the current page of the 365-entry book. Entry n (1-based) is page
     * * perPage + i + 1; UiUtil.decodeSpawnId(n) gives [form, row], and the name is the form's
     * part of that petData row. Example: 11 per page, page 33: i 0 and 1 give entries 364 and 365,
     * i 2 fails the bound, so the last page has 2 rows.
     */
    public static void loadMonsterPage()
    {
        monsterNames = null;
        monsterForms = null;
        for(int i = 0; i < monstersPerPage; i++)
        {
            if(i + collectionPage * monstersPerPage < 365)
            {
                short[] formAndRow = UiUtil.decodeSpawnId(collectionPage * monstersPerPage + i + 1);
                String[] labels = ScriptParser.split(petData[formAndRow[1] - 1][0], "|");
                // Unseen entries show "???" but still record their form, so monsterForms and
                // monsterNames stay the same length.
                if(ScriptParser.contains(GameSession.seenMonsterIds, i + 1 + collectionPage * monstersPerPage))
                {
                    monsterNames = ScriptParser.append(monsterNames, labels[formAndRow[0] - 1]);
                } else
                {
                    monsterNames = ScriptParser.append(monsterNames, "???");
                }
                monsterForms = ScriptParser.append(monsterForms, formAndRow[0]);
            }
        }
    }

    /**
     * A recipe string of "-1" means the id has no recipe and leaves fusionRecipe null. Otherwise
     * entries split on '|' become rows split on ','. Example: "1,40|2,7,3|3,500" gives
     * {{1,40},{2,7,3},{3,500}}, drawn as equipment 40 + item 7 and 3 + gold 500.
     */
    public static void loadFusionRecipe(int index)
    {
        fusionRecipe = null;
        if(!Equip.fusionRecipes[GameSession.findEquipIndex(itemIds[index])].equals("-1"))
        {
            String[] entries = ScriptParser.split(Equip.fusionRecipes[GameSession.findEquipIndex(itemIds[index])], "|");
            for(int i = 0; entries != null && i < entries.length; i++)
            {
                fusionRecipe = ScriptParser.append(fusionRecipe, ScriptParser.splitShorts(entries[i], ","));
            }
        }
    }

    /**
     * Paints one frame. Mode 1 draws on raw display coordinates; page modes translate by the page
     * offset and draw the shared frame, then the mode panel, then the message box, and translate
     * back at the end.
     */
    public final void paintScreen(Graphics graphics)
    {
        // The constructor sets both offsets together, so testing offsetX is enough to know the
        // page is centred; two filled rectangles 1 and 2 pixels larger give it a border.
        if(screenMode != 1 && offsetX > 0)
        {
            graphics.setColor(2496512);
            graphics.fillRect(offsetX - 2, offsetY - 2, screenWidth + 4, screenHeight + 4);
            graphics.setColor(16248529);
            graphics.fillRect(offsetX - 1, offsetY - 1, screenWidth + 2, screenHeight + 2);
        }
        if(GameScreen2.instance.frameCounter % 12 == 0)
        {
            arrowOffset = 3;
        } else
        {
            arrowOffset = 0;
        }
        // Hints are set to state 3 on every frame; in mode 1 they are painted only on a few device
        // models.
        OverlayHints.setState(3);
        if(screenMode == 1)
        {
            if(bgImage != null)
            {
                // The tab bar's background is a left cap (frame 0, bottom-left anchor 36), a
                // middle filled with 22-pixel strips taken from x 7 of the same image, and a right
                // cap (frame 1, bottom-right anchor 40) at the display's right edge.
                ScriptParser.drawFrame(graphics, bgImage, 18, 30, 0, 0, DeviceInfo.screenSize[1] - 5, 36);
                int width = DeviceInfo.screenSize[0] - bgImage.getWidth();
                int times = width / 22;
                // Strips start at x 18; when the gap is not a multiple of 22, a final narrower
                // strip covers the remainder. Example: a gap of 140 gives 6 full strips of 22 and
                // one strip 8 pixels wide.
                if(width % 22 == 0)
                {
                    for(int i = 0; i < times; i++)
                    {
                        graphics.drawRegion(bgImage, 7, 0, 22, 30, 0, 18 + i * 22, DeviceInfo.screenSize[1] - 5, 36);
                    }
                } else
                {
                    for(int i = 0; i < times; i++)
                    {
                        graphics.drawRegion(bgImage, 7, 0, 22, 30, 0, 18 + i * 22, DeviceInfo.screenSize[1] - 5, 36);
                    }
                    graphics.drawRegion(bgImage, 7, 0, width - times * 22, 30, 0, 18 + times * 22, DeviceInfo.screenSize[1] - 5, 36);
                }
                ScriptParser.drawFrame(graphics, bgImage, 18, 30, 1, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1] - 5, 40);
            }
            if(ttbImage != null)
            {
                // Wide layout: all nine tabs fit, spaced by interval = (width - 10 - icon strip
                // width) / 9. Example: a 240-pixel display and a 198-pixel strip give interval 3,
                // so tab i sits at x 8 + 25 * i. The selected tab is raised 5 pixels, has
                // tbbjImage behind it and a ttzImage label above that bobs with arrowOffset.
                if(DeviceInfo.screenSize[0] - 10 > ttbImage.getWidth())
                {
                    int interval = (DeviceInfo.screenSize[0] - 10 - ttbImage.getWidth()) / 9;
                    for(int i = 0; i < 9; i++)
                    {
                        if(i == selectedTab)
                        {
                            if(tbbjImage != null)
                            {
                                graphics.drawImage(tbbjImage, interval + 2 + (interval + 22) * i, DeviceInfo.screenSize[1] - 7, 36);
                            }
                            if(ttzImage != null)
                            {
                                ScriptParser.drawFrame(graphics, ttzImage, 37, 22, i, interval - 2 + (interval + 22) * i, DeviceInfo.screenSize[1] - 41 - arrowOffset, 36);
                            }
                            ScriptParser.drawFrame(graphics, ttbImage, 22, 30, i, 5 + interval + (interval + 22) * i, DeviceInfo.screenSize[1] - 12, 36);
                        } else
                        {
                            ScriptParser.drawFrame(graphics, ttbImage, 22, 30, i, 5 + interval + (interval + 22) * i, DeviceInfo.screenSize[1] - 7, 36);
                        }
                    }
                } else
                {
                    // Narrow layout: scroll arrows at both ends and only tabsPerPage tabs.
                    // Example: a 176-pixel display gives (176 - 26) / 22 = 6 tabs.
                    graphics.drawRegion(scrollArrowsImage, 0, 0, 9, 9, 0, DeviceInfo.screenSize[0] - 2, DeviceInfo.screenSize[1] - 15, 40);
                    graphics.drawRegion(scrollArrowsImage, 0, 9, 9, 9, 0, 2, DeviceInfo.screenSize[1] - 15, 36);
                    tabsPerPage = (DeviceInfo.screenSize[0] - 8 - 18) / 22;
                    int interval = (DeviceInfo.screenSize[0] - 8 - 18 - tabsPerPage * ttbImage.getWidth() / 8) / (tabsPerPage + 1);
                    for(int i = 0; i < tabsPerPage; i++)
                    {
                        // On-screen slot i shows tab i + tabScrollOffset.
                        if(i + tabScrollOffset == selectedTab)
                        {
                            if(tbbjImage != null)
                            {
                                graphics.drawImage(tbbjImage, interval + 10 + (interval + 22) * i, DeviceInfo.screenSize[1] - 7, 36);
                            }
                            if(ttzImage != null)
                            {
                                ScriptParser.drawFrame(graphics, ttzImage, 37, 22, i + tabScrollOffset, interval + 6 + (interval + 22) * i, DeviceInfo.screenSize[1] - 41 - arrowOffset, 36);
                            }
                            ScriptParser.drawFrame(graphics, ttbImage, 22, 30, i + tabScrollOffset, interval + 13 + (interval + 22) * i, DeviceInfo.screenSize[1] - 12, 36);
                        } else
                        {
                            ScriptParser.drawFrame(graphics, ttbImage, 22, 30, i + tabScrollOffset, interval + 13 + (interval + 22) * i, DeviceInfo.screenSize[1] - 7, 36);
                        }
                    }
                }
            }
            String model = DeviceInfo.model;
            if(model.equals("E6") || model.equals("E680") || model.equals("W958C") || model.equals("S1"))
            {
                OverlayHints.paint(graphics);
            }
        } else
        {
            // All page drawing below uses page-local coordinates; the matching negative translate
            // at the end must stay after every page draw, and the panels return only from their
            // own methods, never from here.
            graphics.translate(offsetX, offsetY);
            if(tileImage != null)
            {
                // The clip keeps tiles inside the page; the tile count is rounded up unless the
                // size divides exactly. Example: a 176-wide page with 32-wide tiles needs 6
                // columns (the last cut off), with 16-wide tiles exactly 11.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                short colCount = (short)(screenWidth / tileImage.getWidth() + 1);
                short rowCount = (short)(screenHeight / tileImage.getHeight() + 1);
                if(screenWidth % tileImage.getWidth() == 0)
                {
                    colCount = (short)(screenWidth / tileImage.getWidth());
                }
                if(screenHeight % tileImage.getHeight() == 0)
                {
                    rowCount = (short)(screenHeight / tileImage.getHeight());
                }
                for(int i = 0; i < colCount; i++)
                {
                    for(int j = 0; j < rowCount; j++)
                    {
                        graphics.drawImage(tileImage, tileImage.getWidth() * i, tileImage.getHeight() * j, 20);
                    }
                }
            } else
            {
                graphics.setColor(1514792);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if(topBgImage != null)
            {
                graphics.drawImage(topBgImage, 0, 0, 20);
            }
            if(chooseImage != null)
            {
                ScriptParser.drawFrame(graphics, chooseImage, 37, 19, selectedTab, screenWidth / 2, 4, 17);
            }
            // The gold box is inset 49 pixels from each side, or 37 on pages narrower than 240,
            // and the money icon and gold amount are placed inside it.
            int goldBoxInset = 49;
            if(screenWidth < 240)
            {
                goldBoxInset = 37;
            }
            UiUtil.drawBorderedBox(graphics, goldBoxInset, screenHeight - 21, screenWidth - (goldBoxInset << 1), 18, 15914097, 7557647);
            if(moneyImage != null)
            {
                graphics.drawImage(moneyImage, goldBoxInset + 15, screenHeight - 4, 36);
            }
            if(yellowNumberImage != null)
            {
                ScriptParser.drawNumber(graphics, GameSession.gold, screenWidth / 2, screenHeight - 8, yellowNumberImage, 6, 7, 33);
            }
            UiUtil.drawSoftKeys(graphics, okNoSoftImage, "X\u00e1c nh\u1eadn", "Tr\u1edf v\u1ec1", 0, 0, screenWidth, screenHeight);
            // Mode 2, player stats: the portrait box at top left, header numbers beside it, and a
            // lower panel with status icons plus five labelled boxes.
            if(screenMode == 2)
            {
                // nameImage holds three equal rows, one per job; jobIndex 1 to 3 selects the row
                // and nameY centres text under the portrait box.
                int nameY = 7 + nameImage.getHeight() / 3;
                UiUtil.drawPanel(graphics, null, 2, 4, 70, 90, false, 12037515);
                if(portrait != null)
                {
                    graphics.setClip(5, 7, 64, 84);
                    UiUtil.drawSprite(graphics, portrait, 37, 94, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                UiUtil.drawPanel(graphics, null, 2, 97, screenWidth - 4, screenHeight - 97 - 24, false, 16107599);
                UiUtil.drawStatusIcons(graphics, fireImage, commonNumberImage, player.statusLevels, 12, 110);
                // Five header bars with their labels, plus five lower boxes: even k fills the
                // right column at rows k / 2, odd k the left column one row lower. Example: k 0
                // right at y 110, k 1 left at 136, k 2 right at 136, k 3 left at 162, k 4 right at
                // 162, leaving the top-left spot for the status icons.
                for(int k = 0; k < 5; k++)
                {
                    drawStatRow(graphics, 18 + k * 17);
                    if(infoShowImage != null)
                    {
                        graphics.drawRegion(infoShowImage, 0, k * 14, 26, 14, 0, 91, 6 + k * 17, 17);
                    }
                    if(k % 2 == 0)
                    {
                        if(infoShow1Image != null)
                        {
                            graphics.drawRegion(infoShow1Image, 0, k * 13, 26, 13, 0, screenWidth / 2 + 2, 110 + k / 2 * 26, 20);
                        }
                        UiUtil.drawBorderedBox(graphics, screenWidth / 2 + 2 + 26 + 2, 109 + k / 2 * 26, 50, 15, 3877434, 2628388);
                    } else
                    {
                        if(infoShow1Image != null)
                        {
                            graphics.drawRegion(infoShow1Image, 0, k * 13, 26, 13, 0, 8, 110 + (k / 2 + 1) * 26, 20);
                        }
                        UiUtil.drawBorderedBox(graphics, 36, 109 + (k / 2 + 1) * 26, 50, 15, 3877434, 2628388);
                    }
                }
                if(titleImage != null)
                {
                    // Rank row (jobRank - 1) and job row (jobIndex - 1) of two 13-pixel-high
                    // strips form the title at the top right.
                    graphics.drawRegion(titleImage, 0, (player.jobRank - 1) * 13, 25, 13, 0, 111, 5, 20);
                    if(title1Image != null)
                    {
                        graphics.drawRegion(title1Image, 0, 13 * (player.jobIndex - 1), 37, 13, 0, 136, 5, 20);
                    }
                }
                // Fill the five lower boxes in the order of the loop above: stats[15] top right,
                // stats[16] middle left, stats[19] middle right, stats[17] bottom left, stats[18]
                // bottom right.
                ScriptParser.drawNumber(graphics, player.stats[15], screenWidth / 2 + 2 + 26 + 2 + 25, 113, commonNumberImage, 6, 7, 17);
                ScriptParser.drawNumber(graphics, player.stats[16], 61, 139, commonNumberImage, 6, 7, 17);
                ScriptParser.drawNumber(graphics, player.stats[19], screenWidth / 2 + 2 + 26 + 2 + 25, 139, commonNumberImage, 6, 7, 17);
                ScriptParser.drawNumber(graphics, player.stats[17], 61, 165, commonNumberImage, 6, 7, 17);
                ScriptParser.drawNumber(graphics, player.stats[18], screenWidth / 2 + 2 + 26 + 2 + 25, 165, commonNumberImage, 6, 7, 17);
                if(nameImage != null)
                {
                    graphics.drawRegion(nameImage, 0, nameImage.getHeight() / 3 * (player.jobIndex - 1), nameImage.getWidth(),
                            nameImage.getHeight() / 3, 0, 37, nameY, 33);
                }
                // Header numbers: stats[0] alone, then two pairs drawn right- and left-aligned
                // around the separator cell (stats[3] with stats[13], stats[5] with stats[14]),
                // then stats[2] minus stats[1].
                ScriptParser.drawNumber(graphics, player.stats[0], 140, 27, commonNumberImage, 6, 7, 17);
                graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, 140, 44, 17);
                ScriptParser.drawNumber(graphics, player.stats[3], 134, 44, commonNumberImage, 6, 7, 24);
                ScriptParser.drawNumber(graphics, player.stats[13], 146, 44, commonNumberImage, 6, 7, 20);
                graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, 140, 61, 17);
                ScriptParser.drawNumber(graphics, player.stats[5], 134, 61, commonNumberImage, 6, 7, 24);
                ScriptParser.drawNumber(graphics, player.stats[14], 146, 61, commonNumberImage, 6, 7, 20);
                ScriptParser.drawNumber(graphics, player.stats[2] - player.stats[1], 140, 78, commonNumberImage, 6, 7, 17);
            } else if(screenMode == 4)
            {
                if(pets == null)
                {
                    graphics.setColor(16711680);
                    graphics.drawString("Kh\u00f4ng c\u00f3 s\u1ee7ng v\u1eadt", screenWidth / 2, screenHeight / 2, 17);
                } else
                {
                    // Pet rows are lineHeight + 29 tall within a 113-pixel list, and listTop
                    // centres the leftover space. Example: lineHeight 14 gives rowHeight 43,
                    // petRows 2 and leftover 27, so listTop = 10 + 13 + 3 = 26.
                    short infoHeight = (short)(screenHeight - 139 - 24);
                    short rowHeight = (short)(ScriptParser.lineHeight + 4 + 13 + 4 + 2 + 6);
                    petRows = (byte)(113 / rowHeight);
                    short listTop;
                    if(113 % rowHeight != 0)
                    {
                        listTop = (short)(10 + (113 % rowHeight / 2 + 3));
                    } else
                    {
                        listTop = 13;
                    }
                    // Panel modes 2, 5 and 6 replace the list with their own view; 0, 1, 3 and 4
                    // draw the list with an overlay chosen further down.
                    if(petPanelMode != 0 && petPanelMode != 1 && petPanelMode != 3 && petPanelMode != 4)
                    {
                        if(petPanelMode == 2)
                        {
                            drawPetDetail(graphics, pets[selectedPet]);
                        } else if(petPanelMode == 6)
                        {
                            // Marks the skill list as the pet's before drawing, so input code acts
                            // on pets[selectedPet].skills.
                            skillListOwner = 2;
                            drawSkillPanel(graphics, pets[selectedPet].skills, 2);
                        } else if(petPanelMode == 5)
                        {
                            // The evolution scene draws on black with the portrait at its current
                            // form frame (form * 3 - 3), then runs each stage from the frame
                            // counter.
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            if(portrait != null)
                            {
                                UiUtil.drawSprite(graphics, portrait, screenWidth / 2, (screenHeight << 1) / 3 - 20, pets[selectedPet].form * 3 - 3);
                            }
                            // Stage 1 runs the start sprite to its last frame, advancing on every
                            // second frame; reaching the end starts the burst stage and resets
                            // evolveTimer.
                            if(!evolveStartDone)
                            {
                                if(evolveStartSprite != null)
                                {
                                    evolveStartSprite.x = (short)(screenWidth / 2);
                                    evolveStartSprite.y = (short)((screenHeight << 1) / 3);
                                    evolveStartSprite.drawFrame(graphics);
                                    if(evolveStartSprite.getFrameIndex() >= evolveStartSprite.getCurrentFrameCount() - 1)
                                    {
                                        evolveStartDone = true;
                                        evolveBurstDone = false;
                                        evolveTimer = 0;
                                    }
                                    if(GameScreen2.instance.frameCounter % 2 == 0)
                                    {
                                        evolveStartSprite.nextFrame(true);
                                    }
                                }
                            } else if(!evolveBurstDone && evolveBurstSprite != null)
                            {
                                portrait.visible = false;
                                evolveBurstSprite.x = (short)(screenWidth / 2);
                                evolveBurstSprite.y = (short)((screenHeight << 1) / 3 - 50);
                                evolveBurstSprite.drawFrame(graphics);
                                if(evolveBurstSprite.getFrameIndex() >= 15)
                                {
                                    UiUtil.drawTransparentBox(graphics, 0, 0, screenWidth, screenHeight, 16777215, 0, 50, false);
                                }
                                if(evolveBurstSprite.getFrameIndex() >= evolveBurstSprite.getCurrentFrameCount() - 1)
                                {
                                    UiUtil.clearImageCache();
                                    evolveBurstDone = true;
                                    evolveTimer = 0;
                                }
                                if(GameScreen2.instance.frameCounter % 3 == 0)
                                {
                                    evolveBurstSprite.nextFrame(true);
                                }
                            }
                            // Stage 3 fills the page white and counts frames from 0; the form
                            // change happens on the frame where evolveTimer has reached 4, so the
                            // flash lasts five frames and evolveApplied stops it from repeating.
                            if(evolveStartDone && evolveBurstDone && !evolveApplied)
                            {
                                graphics.setColor(16777215);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                portrait.visible = true;
                                // after a short white flash the pet moves on to its next form
                                if(evolveTimer >= 4)
                                {
                                    pets[selectedPet].form++;
                                    // Ids up to 342 advance by 6 per form, later ids by 1.
                                    // Example: id 100 becomes 106, id 343 becomes 344.
                                    if(pets[selectedPet].monsterId <= 342)
                                    {
                                        pets[selectedPet].monsterId += 6;
                                    } else
                                    {
                                        pets[selectedPet].monsterId++;
                                    }
                                    // Requirements are re-read for the new form, so the list view
                                    // shows the next step, or the final-form text when maxForm is
                                    // reached.
                                    loadEvolveRequirements();
                                    evolveApplied = true;
                                }
                                evolveTimer++;
                            }
                            // Stages 4 and 5 each run one sprite to its last frame on every second
                            // frame and hide it when done; the finish stage sits 40 pixels above
                            // the glow stage.
                            if(evolveStartDone && evolveBurstDone && evolveApplied && !evolveGlowDone && evolveGlowSprite != null)
                            {
                                evolveGlowSprite.x = (short)(screenWidth / 2);
                                evolveGlowSprite.y = (short)((screenHeight << 1) / 3);
                                evolveGlowSprite.drawFrame(graphics);
                                if(evolveGlowSprite.getFrameIndex() >= evolveGlowSprite.getCurrentFrameCount() - 1)
                                {
                                    evolveGlowSprite.visible = false;
                                    evolveGlowDone = true;
                                }
                                if(GameScreen2.instance.frameCounter % 2 == 0)
                                {
                                    evolveGlowSprite.nextFrame(true);
                                }
                            }
                            if(evolveStartDone && evolveBurstDone && evolveApplied && evolveGlowDone && !evolveFinishDone && evolveFinishSprite != null)
                            {
                                evolveFinishSprite.x = (short)(screenWidth / 2);
                                evolveFinishSprite.y = (short)((screenHeight << 1) / 3 - 40);
                                evolveFinishSprite.drawFrame(graphics);
                                if(evolveFinishSprite.getFrameIndex() >= evolveFinishSprite.getCurrentFrameCount() - 1)
                                {
                                    evolveFinishSprite.visible = false;
                                    evolveFinishDone = true;
                                }
                                if(GameScreen2.instance.frameCounter % 2 == 0)
                                {
                                    evolveFinishSprite.nextFrame(true);
                                }
                            }
                            // With all stages done, two lines of text stay on screen; before the
                            // change is applied a wrapped line with the pet's name is shown
                            // instead, positioned from DeviceInfo.screenSize.
                            if(evolveStartDone && evolveBurstDone && evolveApplied && evolveGlowDone && evolveFinishDone)
                            {
                                graphics.setColor(16777215);
                                graphics.drawString("Ti\u1ebfn h\u00f3a th\u00e0nh c\u00f4ng! T\u0103ng thu\u1ed9c t\u00ednh S\u1ee7ng v\u1eadt",
                                        screenWidth / 2, (screenHeight << 1) / 3 + 20, 17);
                                graphics.drawString("N\u00fat b\u1ea5t k\u1ef3 \u0111\u1ec3 tho\u00e1t ra",
                                        screenWidth / 2, (screenHeight << 1) / 3 + ScriptParser.lineHeight + 1 + 20, 17);
                            } else if(!evolveApplied && !evolveGlowDone && !evolveFinishDone)
                            {
                                String[] messages = ScriptParser.wrapLines(new StringBuffer("Mau nh\u00ecn, ").append(pets[selectedPet].name)
                                        .append("C\u01a1 th\u1ec3 x\u1ea3y ra bi\u1ebfn h\u00f3a k\u1ef3 l\u1ea1")
                                        .toString(), DeviceInfo.screenSize[0] - 20);
                                for(int i = 0; messages != null && i < messages.length; i++)
                                {
                                    graphics.setColor(16777215);
                                    graphics.drawString(messages[i], DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] - 10 - 2 * ScriptParser.lineHeight + i * ScriptParser.lineHeight,
                                            17);
                                }
                            }
                        }
                    } else
                    {
                        UiUtil.drawPanel(graphics, panel2Image, 2, 3, screenWidth - 4, 133, false, 16307551);
                        // The scroll bar is sized against ConfigLoader.maxPetNumber, not the number
                        // of pets owned.
                        UiUtil.drawArrowScrollBar(graphics, screenWidth - 20, listTop, rowHeight * petRows, ConfigLoader.maxPetNumber, petRows, petScrollTop);
                        graphics.setColor(10315561);
                        // Each row ends in a divider of three 1-pixel lines, a dark one between
                        // two light ones, drawn for every row slot whether or not a pet fills it.
                        for(int k = 0; k < petRows; k++)
                        {
                            graphics.setColor(16709092);
                            graphics.fillRect(17, listTop + rowHeight - 2 - 6 + rowHeight * k, screenWidth - 51, 1);
                            graphics.fillRect(17, listTop + rowHeight - 2 - 6 + 2 + rowHeight * k, screenWidth - 51, 1);
                            graphics.setColor(4458496);
                            graphics.fillRect(17, listTop + rowHeight - 2 - 6 + 1 + rowHeight * k, screenWidth - 51, 1);
                        }
                        // Row k shows pets[petScrollTop + k] when it exists; pets in battle get
                        // the zhanImage mark, and each row shows the name, stats[0] and the
                        // stats[1]/stats[2] pair.
                        for(int k = 0; k < petRows; k++)
                        {
                            if(petScrollTop + k < pets.length)
                            {
                                if(pets[petScrollTop + k].inBattle && zhanImage != null)
                                {
                                    graphics.drawImage(zhanImage, screenWidth / 2, listTop + rowHeight / 3 + rowHeight * k, 3);
                                }
                                UiUtil.drawShadowText(graphics, pets[petScrollTop + k].name, screenWidth / 4, listTop + rowHeight * k, 15675152, 17);
                                graphics.drawRegion(infoShow1Image, 0, 91, 26, 13, 0, screenWidth / 2 + 20,
                                        listTop + rowHeight * k + ScriptParser.lineHeight / 2, 3);
                                ScriptParser.drawNumber(graphics, pets[petScrollTop + k].stats[0], screenWidth / 2 + 20 + 30, listTop + rowHeight * k + ScriptParser.lineHeight / 2,
                                        commonNumberImage, 6, 7, 3);
                                graphics.drawRegion(infoShow1Image, 0, 65, 26, 13, 0, 20, listTop + ScriptParser.lineHeight + 4 + rowHeight * k, 20);
                                graphics.drawRegion(yellowNumberImage, 60, 0, 6, 7, 0, 74, listTop + 3 + ScriptParser.lineHeight + 4 + rowHeight * k, 20);
                                ScriptParser.drawNumber(graphics, pets[petScrollTop + k].stats[1], 72, listTop + 3 + ScriptParser.lineHeight + 4 + rowHeight * k, yellowNumberImage, 6, 7, 24);
                                ScriptParser.drawNumber(graphics, pets[petScrollTop + k].stats[2], 82, listTop + 3 + ScriptParser.lineHeight + 4 + rowHeight * k, yellowNumberImage, 6, 7, 20);
                            }
                        }
                        UiUtil.drawPanel(graphics, panel3Image, 2, 139, screenWidth - 4, infoHeight, false, 13728272);
                        // Builds one line from the requirement rows: kind 1 adds a phrase and
                        // value, kind 2 adds one too (after a comma when text exists), kind 3
                        // replaces everything. Example: {{1,40},{2,5}} gives the first phrase with
                        // 40 followed by ", " and the second phrase with 5.
                        if(evolveRequirements != null)
                        {
                            ScriptParser.drawText(graphics, "\u0110i\u1ec1u ki\u1ec7n ti\u1ebfn h\u00f3a", screenWidth / 2, 145, 2547412,
                                    411780, 17);
                            graphics.setColor(0);
                            String requirementText = "";
                            for(int i = 0; i < evolveRequirements.length; i++)
                            {
                                if(evolveRequirements[i][0] == 1)
                                {
                                    requirementText = new StringBuffer().append(requirementText).append("\u0110\u1eb3ng c\u1ea5p")
                                            .append(evolveRequirements[i][1]).toString();
                                } else if(evolveRequirements[i][0] == 2)
                                {
                                    if(requirementText.equals(""))
                                    {
                                        requirementText = new StringBuffer().append(requirementText).append("Huy\u1ec5n h\u00f3a th\u1ea1ch")
                                                .append(evolveRequirements[i][1]).toString();
                                    } else
                                    {
                                        requirementText = new StringBuffer().append(requirementText).append(", Huy\u1ec5n H\u00f3a Th\u1ea1ch")
                                                .append(evolveRequirements[i][1]).toString();
                                    }
                                } else if(evolveRequirements[i][0] == 3)
                                {
                                    requirementText = "H\u00ecnh th\u00e1i ti\u1ebfn h\u00f3a c\u1ea5p cu\u1ed1i!";
                                }
                            }
                            graphics.drawString(requirementText, screenWidth / 2, 145 + ScriptParser.lineHeight + 1, 17);
                        }
                        // Overlays on the list: mode 0 the cursor at row selectedPet -
                        // petScrollTop, mode 1 the pop-up menu at y 10, modes 3 and 4 a dialog.
                        if(petPanelMode == 0)
                        {
                            if(arrowImage != null)
                            {
                                graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 15 + arrowOffset,
                                        listTop + rowHeight / 2 + rowHeight * (selectedPet - petScrollTop), 3);
                            }
                        } else if(petPanelMode == 1)
                        {
                            // Pop-up size: width is a fixed sample string plus 20; height is n
                            // lines with 2 pixels between them plus 10. Example: 3 options at
                            // lineHeight 14 give 42 + 4 + 10 = 56.
                            short menuWidth = (short)(20 + ScriptParser.font.stringWidth("Giai Giai"));
                            short menuHeight = (short)(petMenuOptions.length * ScriptParser.lineHeight + (petMenuOptions.length - 1 << 1) + 10);
                            drawMenu(graphics, petMenuOptions, petMenuIndex, 10, menuWidth, menuHeight);
                        } else if(petPanelMode == 3)
                        {
                            UiUtil.drawDialogBox(graphics,
                                    new StringBuffer("X\u00e1c nh\u1eadn h\u1ee7y b\u1ecf s\u1ee7ng v\u1eadt: ")
                                    .append(pets[selectedPet].name).append("?").toString(), panel3Image, okNoSoftImage, screenWidth, screenHeight);
                        } else if(petPanelMode == 4)
                        {
                            UiUtil.drawDialogBox(graphics, petMessage, panel3Image, okNoSoftImage, screenWidth, screenHeight);
                        }
                    }
                }
            } else if(screenMode == 9)
            {
                drawSaveMenu(graphics);
            } else if(screenMode == 5)
            {
                drawEquipment(graphics);
            } else if(screenMode == 6)
            {
                drawItemBag(graphics);
            } else if(screenMode == 7)
            {
                drawTaskList(graphics);
            } else if(screenMode == 3)
            {
                skillListOwner = 1;
                drawSkillPanel(graphics, player.skills, 1);
            } else if(screenMode == 12)
            {
                drawFusion(graphics);
            } else if(screenMode == 8)
            {
                drawMonsterBook(graphics);
            } else if(screenMode == 13)
            {
                drawTeamList(graphics);
            } else if(screenMode == 14)
            {
                if(skillShopMode == 0)
                {
                    drawSkillInfo(graphics);
                } else if(skillShopMode == 1)
                {
                    drawSkillLearners(graphics);
                }
            } else if(screenMode == 15)
            {
                // Shop pages: the list, a description panel under it and, in panel mode 1, the
                // quantity dialog; infoHeight is what remains below y 137 (159 on a 320-high
                // page).
                if(shopPanelMode == 0 || shopPanelMode == 1)
                {
                    int[] bounds = shopList.getBounds();
                    int infoHeight = screenHeight - 2 - 133 - 24 - 2;
                    UiUtil.drawPanel(graphics, null, 2, 137, screenWidth - 4, infoHeight, false, 13728272);
                    // One RichTextList is reused across frames and cleared before each fill.
                    if(infoPanel != null)
                    {
                        infoPanel.clear();
                    } else
                    {
                        infoPanel = new RichTextList();
                    }
                    shopList.draw(graphics);
                    // The description is found through the selected list entry's bound id, and
                    // infoPanel is placed 5 pixels under the list's bounds with as many lines as
                    // fit its height.
                    if(shopType == 0)
                    {
                        int itemIndex = GameSession.findItemIndex(shopList.getItem(shopList.getSelectedIndex()).bindId);
                        infoPanel.addItems("Gi\u1edbi thi\u1ec7u V\u1eadt ph\u1ea9m", screenWidth - 30, 0);
                        String name = new StringBuffer().append("").append(GameSession.itemNames[itemIndex]).toString();
                        String line = new StringBuffer().append(name).append("C\u1ea7n kim ti\u1ec1n: ").append(GameSession.itemPrices[itemIndex])
                                .toString();
                        infoPanel.addItems(line, bounds[2] - 10, 0);
                        infoPanel.addItems(GameSession.itemDescriptions[itemIndex], bounds[2] - 10, 0);
                        infoPanel.setBounds(bounds[0] + 5, bounds[1] + bounds[3] + 5, bounds[2], infoHeight - 10, (infoHeight - 10) / ScriptParser.lineHeight);
                        infoPanel.drawList(graphics, infoPanel, 1, true, false);
                    } else if(shopType == 1)
                    {
                        int equipIndex = GameSession.findEquipIndex(shopList.getItem(shopList.getSelectedIndex()).bindId);
                        infoPanel.addItems("Gi\u1edbi thi\u1ec7u V\u1eadt ph\u1ea9m", screenWidth - 30, 0);
                        String name = new StringBuffer().append("").append(Equip.equipNames[equipIndex]).toString();
                        String priceLine = new StringBuffer().append(name).append(" Kim ti\u1ec1n: ").append(Equip.prices[equipIndex])
                                .toString();
                        String line = new StringBuffer().append(priceLine).append(" \u0110\u1eb3ng c\u1ea5p").append(Equip.requiredLevels[equipIndex])
                                .toString();
                        infoPanel.addItems(line, bounds[2] - 10, 0);
                        infoPanel.addItems(Equip.descriptions[equipIndex], bounds[2] - 10, 0);
                        infoPanel.setBounds(bounds[0] + 5, bounds[1] + bounds[3] + 5, bounds[2], infoHeight - 10, (infoHeight - 10) / ScriptParser.lineHeight);
                        infoPanel.drawList(graphics, infoPanel, 1, true, false);
                    }
                    // The dialog's unit price comes from the same table as the description; the
                    // maximum quantity is fixed at 99.
                    if(shopPanelMode == 1)
                    {
                        short price;
                        if(shopType == 1)
                        {
                            int equipIndex = GameSession.findEquipIndex(shopList.getItem(shopList.getSelectedIndex()).bindId);
                            price = Equip.prices[equipIndex];
                        } else
                        {
                            int itemIndex = GameSession.findItemIndex(shopList.getItem(shopList.getSelectedIndex()).bindId);
                            price = GameSession.itemPrices[itemIndex];
                        }
                        drawQuantityDialog(graphics, true, 99, price, shopQuantity);
                    }
                }
            }
            // Drawn last so the timed message covers the panel beneath it.
            drawMessage(graphics);
            graphics.translate(-offsetX, -offsetY);
        }
    }

    /**
     * Member list for the skill shop: the party when skillShopJob is not 4, the pets when it is 4.
     */
    private void drawSkillLearners(Graphics graphics)
    {
        // Rows use the same height formula as the pet list; with more members than rows the
        // divider shortens (gap 3) and a scroll hint appears: bouncing arrows when goodOrBad is 1,
        // a scroll bar otherwise.
        int panelHeight = screenHeight - 24;
        UiUtil.drawPanel(graphics, panel2Image, 2, 2, screenWidth - 4, panelHeight, false, 16107599);
        int count = 1;
        if(skillShopJob == 4 && pets != null)
        {
            count = pets.length;
        }
        short rowHeight = (short)(ScriptParser.lineHeight + 4 + 13 + 4 + 2 + 6);
        // Example: a 320-high page gives panelHeight 296; with lineHeight 14 the rows are 43 high,
        // 276 / 43 = 6 rows fit with 18 left over, and startY = 10 + 9 = 19.
        visibleRowCount = (byte)((panelHeight - 20) / rowHeight);
        short startY;
        if((panelHeight - 20) % rowHeight != 0)
        {
            startY = (short)(10 + (panelHeight - 20) % rowHeight / 2);
        } else
        {
            startY = 20;
        }
        // Only as many dividers as there are members are drawn, up to the visible row count.
        int linesToDraw = visibleRowCount;
        if(count < linesToDraw)
        {
            linesToDraw = count;
        }
        int gap = 2;
        if(count > visibleRowCount)
        {
            gap = 3;
            if(ConfigLoader.goodOrBad == 1)
            {
                if(scrollArrowsImage != null)
                {
                    graphics.drawRegion(scrollArrowsImage, 9, 9, 9, 9, 0, screenWidth / 2, 10 - arrowOffset, 3);
                    graphics.drawRegion(scrollArrowsImage, 9, 0, 9, 9, 0, screenWidth / 2, screenHeight - 24 - 10 + arrowOffset, 3);
                }
            } else
            {
                UiUtil.drawArrowScrollBar(graphics, screenWidth - 20, startY, rowHeight * visibleRowCount, count, visibleRowCount, memberScrollTop);
            }
        }
        for(int i = 0; i < linesToDraw; i++)
        {
            graphics.setColor(16709092);
            graphics.fillRect(17, startY + rowHeight - 2 - 6 + rowHeight * i, screenWidth - gap * 17, 1);
            graphics.fillRect(17, startY + rowHeight - 2 - 6 + 2 + rowHeight * i, screenWidth - gap * 17, 1);
            graphics.setColor(4458496);
            graphics.fillRect(17, startY + rowHeight - 2 - 6 + 1 + rowHeight * i, screenWidth - gap * 17, 1);
            if(i + listScroll < count)
            {
                // Party rows read GameSession.party[i] and stats[0], [3]/[13], [5]/[14]; pet rows
                // read pets[listScroll + i] and stats[0], [1]/[2], [4]/[5], so the two branches
                // use different stat indices for the same places.
                if(skillShopJob != 4)
                {
                    UiUtil.drawShadowText(graphics, GameSession.party[i].name, screenWidth / 4, startY + rowHeight * i, 15675152, 17);
                    graphics.drawRegion(infoShow1Image, 0, 91, 26, 13, 0, screenWidth / 2 + 26, startY + rowHeight * i + ScriptParser.lineHeight / 2, 3);
                    ScriptParser.drawNumber(graphics, GameSession.party[i].stats[0], screenWidth / 2 + 26 + 30, startY + rowHeight * i + ScriptParser.lineHeight / 2, commonNumberImage, 6, 7, 3);
                    graphics.drawRegion(infoShow1Image, 0, 65, 26, 13, 0, 6, startY + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                    graphics.drawRegion(yellowNumberImage, 60, 0, 6, 7, 0, 60, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                    ScriptParser.drawNumber(graphics, GameSession.party[i].stats[3], 58, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6, 7, 24);
                    ScriptParser.drawNumber(graphics, GameSession.party[i].stats[13], 68, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6, 7, 20);
                    graphics.drawRegion(infoShow1Image, 0, 78, 26, 13, 0, screenWidth / 2, startY + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                    graphics.drawRegion(yellowNumberImage, 60, 0, 6, 7, 0, screenWidth / 2 + 26 + 2 + 24 + 2, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i,
                            20);
                    ScriptParser.drawNumber(graphics, GameSession.party[i].stats[5], screenWidth / 2 + 26 + 2 + 24, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6, 7,
                            24);
                    ScriptParser.drawNumber(graphics, GameSession.party[i].stats[14], screenWidth / 2 + 26 + 2 + 24 + 2 + 6 + 2, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i,
                            yellowNumberImage, 6, 7, 20);
                } else
                {
                    UiUtil.drawShadowText(graphics, pets[listScroll + i].name, screenWidth / 4, startY + rowHeight * i, 15675152, 17);
                    graphics.drawRegion(infoShow1Image, 0, 91, 26, 13, 0, screenWidth / 2 + 26, startY + rowHeight * i + ScriptParser.lineHeight / 2, 3);
                    ScriptParser.drawNumber(graphics, pets[listScroll + i].stats[0], screenWidth / 2 + 26 + 30, startY + rowHeight * i + ScriptParser.lineHeight / 2, commonNumberImage, 6, 7, 3);
                    graphics.drawRegion(infoShow1Image, 0, 65, 26, 13, 0, 6, startY + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                    graphics.drawRegion(yellowNumberImage, 60, 0, 6, 7, 0, 60, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                    ScriptParser.drawNumber(graphics, pets[listScroll + i].stats[1], 58, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6, 7, 24);
                    ScriptParser.drawNumber(graphics, pets[listScroll + i].stats[2], 68, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6, 7, 20);
                    graphics.drawRegion(infoShow1Image, 0, 78, 26, 13, 0, screenWidth / 2, startY + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                    graphics.drawRegion(yellowNumberImage, 60, 0, 6, 7, 0, screenWidth / 2 + 26 + 2 + 24 + 2, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i,
                            20);
                    ScriptParser.drawNumber(graphics, pets[listScroll + i].stats[4], screenWidth / 2 + 26 + 2 + 24, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6,
                            7, 24);
                    ScriptParser.drawNumber(graphics, pets[listScroll + i].stats[5], screenWidth / 2 + 26 + 2 + 24 + 2 + 6 + 2, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i,
                            yellowNumberImage, 6, 7, 20);
                }
            }
        }
        if(arrowImage != null)
        {
            // The cursor steps by rowHeight, 20 pixels below the row's top.
            graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 15 + arrowOffset, startY + 20 + rowHeight * (cursorIndex - listScroll), 3);
        }
    }

    /**
     * Shows the selected skill's requirements and description under the skill-shop list; the
     * requirement row is the first one matching the current shop audience.
     */
    private void drawSkillInfo(Graphics graphics)
    {
        if(infoPanel != null)
        {
            infoPanel.clear();
        } else
        {
            infoPanel = new RichTextList();
        }
        if(skillShopList != null)
        {
            skillShopList.draw(graphics);
        }
        String requirementText = "";
        infoPanel.addItems("Gi\u1edbi thi\u1ec7u K\u1ef9 n\u0103ng", screenWidth - 30, 0);
        int rowIndex = -1;
        int skillIndex = GameSession.findSkillIndex(skillShopList.getItem(skillShopList.getSelectedIndex()).bindId);
        short[][] requirements = Skill.requirements[skillIndex];
        // Party learners use the first row whose job value is not 4, pets the first row whose
        // value is 4; with no such row the requirement line stays empty.
        if(skillShopJob != 4)
        {
            for(int i = 0; i < requirements.length; i++)
            {
                if(requirements[i][0] != 4)
                {
                    rowIndex = i;
                    break;
                }
            }
            if(rowIndex != -1)
            {
                // Job and rank values are 1-based indexes into jobNames and rankNames; the pet
                // line omits the rank.
                requirementText = new StringBuffer("Ch\u1ee9c nghi\u1ec7p th\u00edch h\u1ee3p:").append(jobNames[requirements[rowIndex][0] - 1])
                        .append("; \u0110\u1eb3ng c\u1ea5p nh\u00e2n v\u1eadt:").append(requirements[rowIndex][1])
                        .append("; \u0110\u1eb3ng c\u1ea5p ch\u1ee9c nghi\u1ec7p:").append(rankNames[requirements[rowIndex][2] - 1])
                        .append(", C\u1ea7n kim ti\u1ec1n:").append(Skill.costs[skillIndex]).toString();
            }
        } else
        {
            for(int i = 0; i < requirements.length; i++)
            {
                if(requirements[i][0] == 4)
                {
                    rowIndex = i;
                    break;
                }
            }
            if(rowIndex != -1)
            {
                requirementText = new StringBuffer("Th\u00edch h\u1ee3p:").append(jobNames[requirements[rowIndex][0] - 1])
                        .append("; Gi\u1edbi h\u1ea1n \u0111\u1eb3ng c\u1ea5p: ").append(requirements[rowIndex][1])
                        .append(", C\u1ea7n kim ti\u1ec1n:").append(Skill.costs[skillIndex]).toString();
            }
        }
        // The description panel starts 3 pixels under the list's bounds and runs down to the soft
        // keys, with as many lines as its height allows.
        int[] bounds = skillShopList.getBounds();
        UiUtil.drawPanel(graphics, panel1Image, 2, bounds[1] + bounds[3] + 3, screenWidth - 4, screenHeight - (bounds[1] + bounds[3] + 3) - 24, false, 13728272);
        infoPanel.addItems(requirementText, bounds[2], 0);
        infoPanel.addItems(Skill.descriptions[skillIndex], bounds[2], 0);
        infoPanel.setBounds(bounds[0], bounds[1] + bounds[3] + 5, bounds[2], screenHeight - (bounds[1] + bounds[3] + 3) - 24 - 8,
                (screenHeight - (bounds[1] + bounds[3] + 3) - 24 - 8) / ScriptParser.lineHeight);
        infoPanel.drawList(graphics, infoPanel, 1, true, true);
    }

    /**
     * Party list: row 0 is the player and row n is pets[n - 1], so the list has 1 + pets.length
     * rows and only the player when there are no pets.
     */
    private void drawTeamList(Graphics graphics)
    {
        int panelHeight = screenHeight - 24;
        UiUtil.drawPanel(graphics, panel2Image, 2, 2, screenWidth - 4, panelHeight, false, 16107599);
        int count = 1;
        if(pets != null)
        {
            count = 1 + pets.length;
        }
        short rowHeight = (short)(ScriptParser.lineHeight + 4 + 13 + 4 + 2 + 6);
        // Same row layout and scroll hints as drawSkillLearners, with partyRows as the visible
        // count and memberScrollTop as the first member shown.
        partyRows = (byte)((panelHeight - 20) / rowHeight);
        short startY;
        if((panelHeight - 20) % rowHeight != 0)
        {
            startY = (short)(10 + (panelHeight - 20) % rowHeight / 2);
        } else
        {
            startY = 20;
        }
        int linesToDraw = partyRows;
        if(count < linesToDraw)
        {
            linesToDraw = count;
        }
        int gap = 2;
        if(count > partyRows)
        {
            gap = 3;
            if(ConfigLoader.goodOrBad == 1)
            {
                if(scrollArrowsImage != null)
                {
                    graphics.drawRegion(scrollArrowsImage, 9, 9, 9, 9, 0, screenWidth / 2, 10 - arrowOffset, 3);
                    graphics.drawRegion(scrollArrowsImage, 9, 0, 9, 9, 0, screenWidth / 2, screenHeight - 24 - 10 + arrowOffset, 3);
                }
            } else
            {
                UiUtil.drawArrowScrollBar(graphics, screenWidth - 20, startY, rowHeight * partyRows, count, partyRows, memberScrollTop);
            }
        }
        for(int i = 0; i < linesToDraw; i++)
        {
            graphics.setColor(16709092);
            graphics.fillRect(17, startY + rowHeight - 2 - 6 + rowHeight * i, screenWidth - gap * 17, 1);
            graphics.fillRect(17, startY + rowHeight - 2 - 6 + 2 + rowHeight * i, screenWidth - gap * 17, 1);
            graphics.setColor(4458496);
            graphics.fillRect(17, startY + rowHeight - 2 - 6 + 1 + rowHeight * i, screenWidth - gap * 17, 1);
            // The player row uses stats[0], [3]/[13] and [5]/[14]; pet rows use stats[0], [1]/[2]
            // and [4]/[5].
            if(i + memberScrollTop == 0)
            {
                UiUtil.drawShadowText(graphics, player.name, screenWidth / 4, startY + rowHeight * i, 15675152, 17);
                graphics.drawRegion(infoShow1Image, 0, 91, 26, 13, 0, screenWidth / 2 + 26, startY + rowHeight * i + ScriptParser.lineHeight / 2, 3);
                ScriptParser.drawNumber(graphics, player.stats[0], screenWidth / 2 + 26 + 30, startY + rowHeight * i + ScriptParser.lineHeight / 2, commonNumberImage, 6, 7, 3);
                graphics.drawRegion(infoShow1Image, 0, 65, 26, 13, 0, 6, startY + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                graphics.drawRegion(yellowNumberImage, 60, 0, 6, 7, 0, 60, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                ScriptParser.drawNumber(graphics, player.stats[3], 58, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6, 7, 24);
                ScriptParser.drawNumber(graphics, player.stats[13], 68, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6, 7, 20);
                graphics.drawRegion(infoShow1Image, 0, 78, 26, 13, 0, screenWidth / 2, startY + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                graphics.drawRegion(yellowNumberImage, 60, 0, 6, 7, 0, screenWidth / 2 + 26 + 2 + 24 + 2, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                ScriptParser.drawNumber(graphics, player.stats[5], screenWidth / 2 + 26 + 2 + 24, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6, 7, 24);
                ScriptParser.drawNumber(graphics, player.stats[14], screenWidth / 2 + 26 + 2 + 24 + 2 + 6 + 2, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6, 7,
                        20);
            } else
            {
                UiUtil.drawShadowText(graphics, pets[memberScrollTop + i - 1].name, screenWidth / 4, startY + rowHeight * i, 15675152, 17);
                graphics.drawRegion(infoShow1Image, 0, 91, 26, 13, 0, screenWidth / 2 + 26, startY + rowHeight * i + ScriptParser.lineHeight / 2, 3);
                ScriptParser.drawNumber(graphics, pets[memberScrollTop + i - 1].stats[0], screenWidth / 2 + 26 + 30, startY + rowHeight * i + ScriptParser.lineHeight / 2, commonNumberImage, 6, 7, 3);
                graphics.drawRegion(infoShow1Image, 0, 65, 26, 13, 0, 6, startY + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                graphics.drawRegion(yellowNumberImage, 60, 0, 6, 7, 0, 60, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                ScriptParser.drawNumber(graphics, pets[memberScrollTop + i - 1].stats[1], 58, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6, 7, 24);
                ScriptParser.drawNumber(graphics, pets[memberScrollTop + i - 1].stats[2], 68, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6, 7, 20);
                graphics.drawRegion(infoShow1Image, 0, 78, 26, 13, 0, screenWidth / 2, startY + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                graphics.drawRegion(yellowNumberImage, 60, 0, 6, 7, 0, screenWidth / 2 + 26 + 2 + 24 + 2, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, 20);
                ScriptParser.drawNumber(graphics, pets[memberScrollTop + i - 1].stats[4], screenWidth / 2 + 26 + 2 + 24, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i, yellowNumberImage, 6,
                        7, 24);
                ScriptParser.drawNumber(graphics, pets[memberScrollTop + i - 1].stats[5], screenWidth / 2 + 26 + 2 + 24 + 2 + 6 + 2, startY + 3 + ScriptParser.lineHeight + 4 + rowHeight * i,
                        yellowNumberImage, 6, 7, 20);
            }
        }
        if(arrowImage != null)
        {
            graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 15 + arrowOffset, startY + rowHeight / 2 + rowHeight * (selectedMember - memberScrollTop), 3);
        }
    }

    /**
     * Mode 2 draws one monster's details; modes 1, 3, 4 and 5 draw the page list with an optional
     * overlay; any other value draws nothing.
     */
    private void drawMonsterBook(Graphics graphics)
    {
        if(collectionPanelMode != 1 && collectionPanelMode != 3 && collectionPanelMode != 4 && collectionPanelMode != 5)
        {
            if(collectionPanelMode == 2)
            {
                UiUtil.drawPanel(graphics, null, 2, 4, 70, 90, false, 4930862);
                if(portrait != null)
                {
                    graphics.setClip(5, 7, 64, 84);
                    UiUtil.drawSprite(graphics, portrait, 37, 94, (monsterForms[selectedMonster] - 1) * 3);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                UiUtil.drawShadowText(graphics, monsterNames[selectedMonster], screenWidth / 2 - 8, 9, 15675152, 20);
                UiUtil.drawStatusIcons(graphics, fireImage, commonNumberImage, monsterStatus, screenWidth / 2 - 8, 9 + ScriptParser.lineHeight + 2);
                UiUtil.drawPanel(graphics, null, 2, 97, screenWidth - 4, screenHeight - 97 - 24, false, 16107599);
                // infoShow1Image holds 26x13 labels, one per frame: frames 5 and 6 sit beside the
                // name, 0, 3 and 2 down the left column, 1 and 4 down the right.
                if(infoShow1Image != null)
                {
                    ScriptParser.drawFrame(graphics, infoShow1Image, 26, 13, 5, screenWidth / 2 - 8, 9 + ScriptParser.lineHeight + 20, 20);
                    ScriptParser.drawFrame(graphics, infoShow1Image, 26, 13, 6, screenWidth / 2 - 8, 9 + ScriptParser.lineHeight + 20 + 24, 20);
                    ScriptParser.drawFrame(graphics, infoShow1Image, 26, 13, 0, 8, 110, 20);
                    ScriptParser.drawFrame(graphics, infoShow1Image, 26, 13, 3, 8, 134, 20);
                    ScriptParser.drawFrame(graphics, infoShow1Image, 26, 13, 2, 8, 158, 20);
                    ScriptParser.drawFrame(graphics, infoShow1Image, 26, 13, 1, screenWidth / 2 + 4, 110, 20);
                    ScriptParser.drawFrame(graphics, infoShow1Image, 26, 13, 4, screenWidth / 2 + 4, 134, 20);
                }
                for(int i = 0; i < 3; i++)
                {
                    UiUtil.drawBorderedBox(graphics, 36, 109 + i * 24, 50, 15, 3877434, 2628388);
                }
                for(int i = 0; i < 2; i++)
                {
                    UiUtil.drawBorderedBox(graphics, screenWidth / 2 + 32, 109 + i * 24, 50, 15, 3877434, 2628388);
                }
                // Example of the star layout: index 2 goes to the left column row 0, 3 to the
                // right row 0, 4 left row 1, 5 right row 1, 6 left row 2, matching three left
                // boxes and two right boxes.
                if(monsterStars != null)
                {
                    drawTiled(graphics, starImage, screenWidth / 2 - 8 + 28, 9 + ScriptParser.lineHeight + 20 + 2, monsterStars[0]);
                    drawTiled(graphics, starImage, screenWidth / 2 - 8 + 28, 9 + ScriptParser.lineHeight + 20 + 2 + 24, monsterStars[1]);
                    for(int i = 2; i < monsterStars.length; i++)
                    {
                        if(i % 2 == 0)
                        {
                            drawTiled(graphics, starImage, 38, 112 + (i - 2) / 2 * 24, monsterStars[i]);
                        } else
                        {
                            drawTiled(graphics, starImage, screenWidth / 2 + 34, 112 + (i - 2) / 2 * 24, monsterStars[i]);
                        }
                    }
                }
            }
            return;
        }
        UiUtil.drawPanel(graphics, null, 2, 2, screenWidth - 4, screenHeight - 2 - 24, false, 16107599);
        UiUtil.drawShadowText(graphics, "Qu\u00e1i v\u1eadt v\u1eeba xem", 20, 3 + (34 - ScriptParser.lineHeight) / 2, 16711680, 20);
        int rowHeight = ScriptParser.lineHeight + 2 + 3 + 2;
        // Rows are numbered with the global entry number, and the new-flag lookup uses the same
        // global index, so GameSession.newMonsterFlags must cover all 365 entries.
        for(int i = 0; i < monsterNames.length; i++)
        {
            if(i == selectedMonster)
            {
                ScriptParser.drawText(graphics, monsterNames[i], screenWidth / 2, 42 + rowHeight * i, 16773120, 15867651, 17);
            } else
            {
                graphics.setColor(0);
                graphics.drawString(monsterNames[i], screenWidth / 2, 42 + rowHeight * i, 17);
            }
            graphics.setColor(16709092);
            graphics.fillRect(17, 42 + ScriptParser.lineHeight + 2 + rowHeight * i, screenWidth - 34, 1);
            graphics.fillRect(17, 42 + ScriptParser.lineHeight + 2 + rowHeight * i + 2, screenWidth - 34, 1);
            graphics.setColor(4458496);
            graphics.fillRect(17, 42 + ScriptParser.lineHeight + 2 + rowHeight * i + 1, screenWidth - 34, 1);
            graphics.drawString(new StringBuffer("#").append(collectionPage * monstersPerPage + i + 1).toString(), 14, 42 + rowHeight * i, 20);
            if(GameSession.newMonsterFlags[i + collectionPage * monstersPerPage] && newImage != null)
            {
                graphics.drawImage(newImage, screenWidth * 3 / 4, 42 + ScriptParser.lineHeight / 2 + rowHeight * i, 3);
            }
        }
        // Footer shows current page + 1 right of centre's separator and the page count after it;
        // the count is 365 / perPage rounded up. Example: 11 per page gives 33 remainder 2, so 34
        // pages.
        graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, screenWidth / 2, screenHeight - 25 - 5, 33);
        ScriptParser.drawNumber(graphics, collectionPage + 1, screenWidth / 2 - 6, screenHeight - 25 - 5, commonNumberImage, 6, 7, 40);
        int pageCount = 365 / monstersPerPage;
        if(365 % monstersPerPage > 0)
        {
            pageCount++;
        }
        ScriptParser.drawNumber(graphics, pageCount, screenWidth / 2 + 6, screenHeight - 25 - 5, commonNumberImage, 6, 7, 36);
        if(scrollArrowsImage != null)
        {
            graphics.drawRegion(scrollArrowsImage, 0, 0, 9, 9, 0, screenWidth / 2 + 6 + 25 + arrowOffset, screenHeight - 25 - 5 - 4, 3);
            graphics.drawRegion(scrollArrowsImage, 0, 9, 9, 9, 0, screenWidth / 2 - 6 - 25 - arrowOffset, screenHeight - 25 - 5 - 4, 3);
        }
        if(collectionPanelMode == 3)
        {
            UiUtil.drawDialogBox(graphics,
                    "M\u1edf t\u1ea5t c\u1ea3 S\u1ed5 tay, c\u1ea7n kim ti\u1ec1n 3000, B\u1ea1n c\u00f3 mu\u1ed1n m\u1edf kh\u00f4ng?",
                    panel3Image, okNoSoftImage, screenWidth, screenHeight);
            return;
        }
        if(collectionPanelMode == 4)
        {
            short menuWidth = (short)(20 + ScriptParser.font.stringWidth("Giai Giai"));
            short menuHeight = (short)(2 * ScriptParser.lineHeight + 2 + 10);
            short menuTop = (short)((screenHeight - menuHeight) / 2 - 2 * ScriptParser.lineHeight);
            drawMenu(graphics, new String[] { "Xem x\u00e9t", "Mua s\u1eafm" }, collectionMenuIndex, menuTop, menuWidth, menuHeight);
            return;
        }
        if(collectionPanelMode == 5)
        {
            // Buying costs 6000, or 18000 for entries numbered above 342.
            int price = 6000;
            if(collectionPage * monstersPerPage + selectedMonster + 1 > 342)
            {
                price = 18000;
            }
            UiUtil.drawDialogBox(graphics,
                    new StringBuffer("B\u1ea1n c\u00f3 mu\u1ed1n mua s\u1eafm s\u1ee7ng v\u1eadt kh\u00f4ng: ")
                    .append(monsterNames[selectedMonster]).append(", C\u1ea7n kim ti\u1ec1n").append(price)
                    .append(", B\u1ea1n c\u00f3 mu\u1ed1n mua s\u1eafm kh\u00f4ng?").toString(), panel3Image, okNoSoftImage, screenWidth, screenHeight);
        }
    }

    // Draws count half-stars: one full image per two, plus a left half for an odd remainder.
    private static void drawTiled(Graphics graphics, Image star, int startX, int startY, int count)
    {
        // Example: count 5 draws two full stars at startX and startX + width, then the left half
        // of a third at startX + 2 * width; count 0 draws nothing.
        int stars = count / 2;
        for(int i = 0; stars > 0 && i < stars; i++)
        {
            graphics.drawImage(star, startX + i * star.getWidth(), startY, 20);
        }
        if(count % 2 != 0)
        {
            graphics.drawRegion(star, 0, 0, star.getWidth() / 2, star.getHeight(), 0, startX + stars * star.getWidth(), startY,
                    20);
        }
    }

    /**
     * Fusion layout: recipe list in the top panel, description below. Rows are lineHeight + 9 tall
     * but at least 27 when lineHeight is under 16. Example: lineHeight 14 gives 27, 113 / 27 = 4
     * rows with 5 left over, so listTop = 10 + 2 + 2 = 14.
     */
    private void drawFusion(Graphics graphics)
    {
        short infoHeight = (short)(screenHeight - 24 - 2 - 133 - 2);
        short rowHeight = (short)(ScriptParser.lineHeight + 9);
        if(ScriptParser.lineHeight + 6 < 22)
        {
            rowHeight = 27;
        }
        fusionRows = (byte)(113 / rowHeight);
        short listTop;
        if(113 % rowHeight != 0)
        {
            listTop = (short)(10 + (113 % rowHeight / 2 + 2));
        } else
        {
            listTop = 12;
        }
        UiUtil.drawPanel(graphics, panel2Image, 4, 2, screenWidth - 8, 133, false, 16307551);
        UiUtil.drawPanel(graphics, panel1Image, 4, 138, screenWidth - 8, infoHeight, false, 13728272);
        if(fusionPanelMode == 0 || fusionPanelMode == 1 || fusionPanelMode == 3 || fusionPanelMode == 4)
        {
            if(infoPanel != null)
            {
                infoPanel.clear();
            } else
            {
                infoPanel = new RichTextList();
            }
            int gap = 2;
            // A scroll bar appears and the dividers shorten only when there are more result ids
            // than rows.
            if(fusionRows < itemIds.length)
            {
                gap = 3;
                UiUtil.drawArrowScrollBar(graphics, screenWidth - 20, listTop, rowHeight * fusionRows, itemIds.length, fusionRows, fusionScrollTop);
            }
            for(int i = 0; i < fusionRows; i++)
            {
                if(i + fusionScrollTop < itemIds.length)
                {
                    graphics.setColor(16709092);
                    graphics.fillRect(17, listTop + ScriptParser.lineHeight + 3 + rowHeight * i, screenWidth - gap * 17, 1);
                    graphics.fillRect(17, listTop + ScriptParser.lineHeight + 3 + rowHeight * i + 2, screenWidth - gap * 17, 1);
                    graphics.setColor(4458496);
                    graphics.fillRect(17, listTop + ScriptParser.lineHeight + 3 + rowHeight * i + 1, screenWidth - gap * 17, 1);
                    int equipIndex = GameSession.findEquipIndex(itemIds[i + fusionScrollTop]);
                    if(outlineImage != null)
                    {
                        graphics.drawImage(outlineImage, 40, listTop + ScriptParser.lineHeight / 2 + rowHeight * i, 3);
                    }
                    if(Equip.equipIcons[equipIndex] != null)
                    {
                        graphics.drawImage(Equip.equipIcons[equipIndex], 40, listTop + ScriptParser.lineHeight / 2 + rowHeight * i, 3);
                    }
                    // The selected row is highlighted; in mode 0 it also gets the cursor and its
                    // recipe text, built from fusionRecipe, which must belong to selectedFusion.
                    if(i + fusionScrollTop == selectedFusion)
                    {
                        ScriptParser.drawSelectedText(graphics, Equip.equipNames[equipIndex], screenWidth / 2, listTop + rowHeight * i);
                        if(fusionPanelMode == 0)
                        {
                            if(arrowImage != null)
                            {
                                graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 20 + arrowOffset, listTop + ScriptParser.lineHeight / 2 + rowHeight * i, 3);
                            }
                            infoPanel.addItems("H\u1ee3p th\u00e0nh nhu c\u1ea7u", screenWidth - 30, 0);
                            String recipeText = "";
                            // Joins the recipe rows into one line: equipment by name, items as " +
                            // " name and count, gold as " + " amount.
                            for(int k = 0; fusionRecipe != null && k < fusionRecipe.length; k++)
                            {
                                if(fusionRecipe[k][0] == 1)
                                {
                                    recipeText = new StringBuffer().append(recipeText).append(Equip.equipNames[GameSession.findEquipIndex(fusionRecipe[k][1])]).toString();
                                } else if(fusionRecipe[k][0] == 2)
                                {
                                    recipeText = new StringBuffer().append(recipeText).append(" + ").append(GameSession.itemNames[GameSession.findItemIndex(fusionRecipe[k][1])])
                                            .append(fusionRecipe[k][2]).append("M\u1ed9t").toString();
                                } else if(fusionRecipe[k][0] == 3)
                                {
                                    recipeText = new StringBuffer().append(recipeText).append(" + Kim ti\u1ec1n").append(fusionRecipe[k][1])
                                            .toString();
                                }
                            }
                            infoPanel.addItems(recipeText, screenWidth - 30, 0);
                        }
                    } else
                    {
                        graphics.setColor(0);
                        graphics.drawString(Equip.equipNames[equipIndex], screenWidth / 2, listTop + rowHeight * i, 17);
                    }
                }
            }
            // Mode 4 keeps the list and adds a dialog naming the result; modes 1 and 3 replace it
            // with the slot view.
            if(fusionPanelMode != 1 && fusionPanelMode != 3)
            {
                if(fusionPanelMode == 4)
                {
                    UiUtil.drawDialogBox(graphics,
                            new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c th\u00e0nh c\u00f4ng")
                            .append(Equip.equipNames[GameSession.findEquipIndex(itemIds[selectedFusion])]).toString(), panel3Image, okNoSoftImage, screenWidth, screenHeight);
                }
            } else
            {
                // Slot view: material slot at (55, 37), item slot at (width - 55, 37) and result
                // slot at (width / 2, 68), joined by light and dark connector lines, with the
                // button panel below.
                UiUtil.drawPanel(graphics, panel3Image, 30, 17, screenWidth - 60, 113, true, 13728272);
                graphics.setColor(4393216);
                graphics.fillRect(55, 38, screenWidth - 110, 1);
                graphics.fillRect(55, 65, 1, -27);
                graphics.fillRect(screenWidth - 55, 65, 1, -26);
                graphics.setColor(16709092);
                graphics.fillRect(56, 37, screenWidth - 112, 1);
                graphics.fillRect(54, 39, screenWidth - 108, 1);
                graphics.fillRect(56, 65, 1, -28);
                graphics.fillRect(54, 65, 1, -26);
                graphics.fillRect(screenWidth - 55 + 1, 65, 1, -25);
                graphics.fillRect(screenWidth - 55 - 1, 65, 1, -27);
                graphics.fillRect(screenWidth / 2 - 1, 39, 1, 16);
                graphics.fillRect(screenWidth / 2 + 1, 39, 1, 16);
                graphics.setColor(4393216);
                graphics.fillRect(screenWidth / 2, 38, 1, 17);
                if(outlineImage != null)
                {
                    graphics.drawImage(outlineImage, 55, 37, 3);
                    if(chosenMaterial != null && Equip.equipIcons[GameSession.findEquipIndex(chosenMaterial.id)] != null)
                    {
                        graphics.drawImage(Equip.equipIcons[GameSession.findEquipIndex(chosenMaterial.id)], 55, 37, 3);
                    }
                    graphics.drawImage(outlineImage, screenWidth - 55, 37, 3);
                    // The item slot shows recipe row 1's item icon with its required count on top;
                    // fusionRecipe must have at least two rows here.
                    int itemIndex = GameSession.findItemIndex(fusionRecipe[1][1]);
                    if(GameSession.itemIcons[itemIndex] != null)
                    {
                        graphics.drawImage(GameSession.itemIcons[itemIndex], screenWidth - 55, 37, 3);
                    }
                    ScriptParser.drawNumber(graphics, fusionRecipe[1][2], screenWidth - 55, 37, commonNumberImage, 6, 7, 3);
                    if(fusionImage != null)
                    {
                        graphics.drawRegion(fusionImage, 0, 0, 25, 13, 0, 55, 50, 17);
                        graphics.drawRegion(fusionImage, 0, 13, 25, 13, 0, screenWidth - 55, 50, 17);
                        graphics.drawRegion(fusionImage, 0, 26, 25, 13, 0, screenWidth / 2, 81, 17);
                    }
                    graphics.drawImage(outlineImage, screenWidth / 2, 68, 3);
                    int equipIndex = GameSession.findEquipIndex(itemIds[selectedFusion]);
                    if(Equip.equipIcons[equipIndex] != null)
                    {
                        graphics.drawImage(Equip.equipIcons[equipIndex], screenWidth / 2, 68, 3);
                    }
                }
                UiUtil.drawPanel(graphics, null, screenWidth / 2 - 30, 99, 60, 21, false, 16042578);
                graphics.drawImage(hechImage, screenWidth / 2, 102, 17);
                if(fusionPanelMode == 1)
                {
                    if(arrowImage != null)
                    {
                        // fusionCursor 0 points at the material slot and 1 at the button; other
                        // values draw no cursor.
                        if(fusionCursor == 0)
                        {
                            graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 45 + arrowOffset, 37, 3);
                        }
                        if(fusionCursor == 1)
                        {
                            graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, screenWidth / 2 - 30 + arrowOffset, 109, 3);
                        }
                    }
                    // Without a chosen material the description asks for one; otherwise it shows
                    // the material's name and Equip.describe text.
                    if(chosenMaterial == null)
                    {
                        infoPanel.addItems("L\u1ef1a ch\u1ecdn trang b\u1ecb", screenWidth - 30, 0);
                    } else
                    {
                        infoPanel.addItems(Equip.equipNames[GameSession.findEquipIndex(chosenMaterial.id)], screenWidth - 30, 0);
                        infoPanel.addItems(Equip.describe(chosenMaterial), screenWidth - 30, 0);
                    }
                } else if(fusionPanelMode == 3)
                {
                    // Material picker: columns of 25 pixels fit in width - 30, centred by left.
                    // Example: a 176 page gives 5 columns and left = 10 + (156 - 110 - 12) / 2 =
                    // 27, so slots sit at x 38, 63, 88 and so on.
                    UiUtil.drawPanel(graphics, panel1Image, 10, 48, screenWidth - 20, 40, true, 16307551);
                    materialColumns = (byte)((screenWidth - 20 - 10) / 25);
                    int left = 10 + (screenWidth - 20 - 22 * materialColumns - (materialColumns - 1) * 3) / 2;
                    if(scrollArrowsImage != null)
                    {
                        // Right and left arrows appear only when candidates lie beyond the visible
                        // columns on that side; materialCandidates must not be null in this mode.
                        if(materialScrollLeft + materialColumns < materialCandidates.length)
                        {
                            graphics.drawRegion(scrollArrowsImage, 0, 0, 9, 9, 0, left + materialColumns * 25 + 2, 68, 3);
                        }
                        if(materialScrollLeft > 0)
                        {
                            graphics.drawRegion(scrollArrowsImage, 0, 9, 9, 9, 0, left - 5, 68, 3);
                        }
                    }
                    for(int k = 0; k < materialColumns; k++)
                    {
                        graphics.drawImage(outlineImage, left + 11 + k * 25, 68, 3);
                        if(k + materialScrollLeft < materialCandidates.length)
                        {
                            int equipIndex = GameSession.findEquipIndex(materialCandidates[k + materialScrollLeft].id);
                            if(Equip.equipIcons[equipIndex] != null)
                            {
                                graphics.drawImage(Equip.equipIcons[equipIndex], left + 11 + k * 25, 68, 3);
                            }
                            if(k + materialScrollLeft == selectedMaterial)
                            {
                                if(arrowImage != null)
                                {
                                    graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, left + k * 25 + arrowOffset, 68, 3);
                                }
                                infoPanel.addItems(Equip.equipNames[equipIndex], screenWidth - 30, 0);
                                infoPanel.addItems(Equip.describe(materialCandidates[selectedMaterial]), screenWidth - 30, 0);
                            }
                        }
                    }
                }
                if(effectPlaying)
                {
                    UiUtil.drawSprite(graphics, effectSprites[0], 55, 37, 0);
                    UiUtil.drawSprite(graphics, effectSprites[1], screenWidth - 55, 37, 0);
                    UiUtil.drawSprite(graphics, effectSprites[2], screenWidth / 2, 68, 0);
                    // the fusion result is applied once the effect has played for a second
                    if(System.currentTimeMillis() - effectStartTime >= 1000L)
                    {
                        // Clearing the flag first makes the block run once. The material leaves
                        // the bag indexed by the result's type minus 1, recipe row 1's item count
                        // and row 2's gold are taken, the result is added, and mode 4 shows the
                        // dialog.
                        effectPlaying = false;
                        int equipIndex = GameSession.findEquipIndex(itemIds[selectedFusion]);
                        GameSession.bagEquips[Equip.equipTypes[equipIndex] - 1] = GameSession.removeEquip(GameSession.bagEquips[Equip.equipTypes[equipIndex] - 1], chosenMaterial, Equip.equipTypes[equipIndex] - 1);
                        chosenMaterial = null;
                        GameSession.removeItem(fusionRecipe[1][1], fusionRecipe[1][2]);
                        GameSession.gold -= fusionRecipe[2][1];
                        GameSession.addEquipment(itemIds[selectedFusion]);
                        fusionPanelMode = 4;
                    }
                }
            }
            // The description panel sits inside the lower panel, 7 pixels shorter than it, with as
            // many lines as fit.
            infoPanel.setBounds(15, 140, screenWidth - 30, infoHeight - 7, (infoHeight - 7) / ScriptParser.lineHeight);
            infoPanel.drawList(graphics, infoPanel, 1, true, true);
        }
    }

    /**
     * Draws a skill page for owner 1 (player) or owner 2 (pets[selectedPet]). Example:
     * screenHeight 320 and lineHeight 14 give listHeight 191 and rows 20 high, so 9 rows with 11
     * left over and listTop 106; the info height is then 166.
     */
    private void drawSkillPanel(Graphics graphics, Skill[] skills, int owner)
    {
        int showInfo = 0;
        if(skills != null)
        {
            skillCount = (short)skills.length;
        }
        int nameY = 7 + nameImage.getHeight() / 3;
        int listHeight = screenHeight - 97 - 24 - 8;
        int rowHeight = ScriptParser.lineHeight + 6;
        int listTop = 101 + listHeight % rowHeight / 2;
        int infoHeight = screenHeight - listTop - 24 - 5 - ScriptParser.lineHeight - 5;
        UiUtil.drawPanel(graphics, null, 2, 4, 70, 90, false, 4930862);
        if(portrait != null)
        {
            graphics.setClip(5, 7, 64, 84);
            if(owner == 1)
            {
                UiUtil.drawSprite(graphics, portrait, 37, 94, 0);
            } else
            {
                UiUtil.drawSprite(graphics, portrait, 37, 94, (pets[selectedPet].form - 1) * 3);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        UiUtil.drawPanel(graphics, null, 2, 97, screenWidth - 4, screenHeight - 97 - 24, false, 16107599);
        skillRows = (byte)(listHeight / rowHeight);
        // The player header shows the job's name row, five bars, rank and job titles and the same
        // numbers as mode 2; the pet header shows four bars from index 1, the pet's name and its
        // stats [0], [1]/[2], [4]/[5] and [20] - [19].
        if(owner == 1)
        {
            if(nameImage != null)
            {
                graphics.drawRegion(nameImage, 0, nameImage.getHeight() / 3 * (player.jobIndex - 1), nameImage.getWidth(), nameImage.getHeight() / 3, 0, 37, nameY,
                        33);
            }
            for(int k = 0; k < 5; k++)
            {
                drawStatRow(graphics, 20 + k * 17);
                if(infoShowImage != null)
                {
                    graphics.drawRegion(infoShowImage, 0, k * 14, 26, 14, 0, 91, 7 + k * 17, 17);
                }
            }
            if(titleImage != null)
            {
                graphics.drawRegion(titleImage, 0, (player.jobRank - 1) * 13, 25, 13, 0, 111, 6, 20);
                if(title1Image != null)
                {
                    graphics.drawRegion(title1Image, 0, 13 * (player.jobIndex - 1), 37, 13, 0, 136, 6, 20);
                }
            }
            ScriptParser.drawNumber(graphics, player.stats[0], 143, 29, commonNumberImage, 6, 7, 17);
            graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, 143, 46, 17);
            ScriptParser.drawNumber(graphics, player.stats[3], 137, 46, commonNumberImage, 6, 7, 24);
            ScriptParser.drawNumber(graphics, player.stats[13], 149, 46, commonNumberImage, 6, 7, 20);
            graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, 143, 63, 17);
            ScriptParser.drawNumber(graphics, player.stats[5], 137, 63, commonNumberImage, 6, 7, 24);
            ScriptParser.drawNumber(graphics, player.stats[14], 149, 63, commonNumberImage, 6, 7, 20);
            ScriptParser.drawNumber(graphics, player.stats[2] - player.stats[1], 143, 80, commonNumberImage, 6, 7, 17);
        } else if(owner == 2)
        {
            for(int k = 1; k < 5; k++)
            {
                drawStatRow(graphics, 20 + k * 17);
                if(infoShowImage != null)
                {
                    graphics.drawRegion(infoShowImage, 0, k * 14, 26, 14, 0, 91, 7 + k * 17, 17);
                }
            }
            UiUtil.drawShadowText(graphics, pets[selectedPet].name, 91, 6, 16711680, 20);
            ScriptParser.drawNumber(graphics, pets[selectedPet].stats[0], 143, 29, commonNumberImage, 6, 7, 17);
            graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, 143, 46, 17);
            ScriptParser.drawNumber(graphics, pets[selectedPet].stats[1], 137, 46, commonNumberImage, 6, 7, 24);
            ScriptParser.drawNumber(graphics, pets[selectedPet].stats[2], 149, 46, commonNumberImage, 6, 7, 20);
            graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, 143, 63, 17);
            ScriptParser.drawNumber(graphics, pets[selectedPet].stats[4], 137, 63, commonNumberImage, 6, 7, 24);
            ScriptParser.drawNumber(graphics, pets[selectedPet].stats[5], 149, 63, commonNumberImage, 6, 7, 20);
            ScriptParser.drawNumber(graphics, pets[selectedPet].stats[20] - pets[selectedPet].stats[19], 143, 80, commonNumberImage, 6, 7, 17);
        }
        int total = 0;
        if(skills != null)
        {
            total = skills.length;
        }
        // Mode 0 lists skills; when there are more than skillRows the list is cut to skillRows,
        // the dividers shorten and a scroll bar is drawn, and dividers are drawn only on pages at
        // least 240 wide.
        if(skillPanelMode == 0)
        {
            int rows = total;
            int gap = 2;
            if(total > skillRows)
            {
                gap = 3;
                rows = skillRows;
            }
            for(int i = 0; i < rows; i++)
            {
                if(screenWidth >= 240)
                {
                    graphics.setColor(16709092);
                    graphics.fillRect(17, listTop + 3 + ScriptParser.lineHeight + rowHeight * i, screenWidth - gap * 17, 1);
                    graphics.fillRect(17, listTop + 3 + ScriptParser.lineHeight + 2 + rowHeight * i, screenWidth - gap * 17, 1);
                    graphics.setColor(4458496);
                    graphics.fillRect(17, listTop + 3 + ScriptParser.lineHeight + 1 + rowHeight * i, screenWidth - gap * 17, 1);
                }
                // Each row shows the icon, the name (highlighted with the cursor when selected)
                // and the skill's level, with row i showing skills[i + skillScrollTop].
                if(i + skillScrollTop < total)
                {
                    int skillIndex = GameSession.findSkillIndex(skills[i + skillScrollTop].id);
                    if(Skill.icons[skillIndex] != null)
                    {
                        graphics.drawImage(Skill.icons[skillIndex], 30, listTop + ScriptParser.lineHeight / 2 + rowHeight * i, 3);
                    }
                    if(selectedSkillIndex == i + skillScrollTop)
                    {
                        ScriptParser.drawText(graphics, Skill.names[skillIndex], 60, listTop + rowHeight * i, 16773120, 15867651, 20);
                        if(arrowImage != null)
                        {
                            graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 13 + arrowOffset, listTop + ScriptParser.lineHeight / 2 + rowHeight * i, 3);
                        }
                    } else
                    {
                        graphics.setColor(4069146);
                        graphics.drawString(Skill.names[skillIndex], 60, listTop + rowHeight * i, 20);
                    }
                    ScriptParser.drawNumber(graphics, skills[i + skillScrollTop].level, screenWidth / 2 + 46, listTop + ScriptParser.lineHeight / 2 + rowHeight * i, commonNumberImage, 6, 7, 3);
                }
            }
            if(total > skillRows)
            {
                UiUtil.drawArrowScrollBar(graphics, screenWidth - 22, listTop, skillRows * rowHeight, total, skillRows, skillScrollTop);
            }
        } else if(skillPanelMode == 1)
        {
            // Mode 1 shows the selected skill's name and description in the panel and turns on the
            // proficiency bar drawn below.
            showInfo = 1;
            if(infoPanel != null)
            {
                infoPanel.clear();
            } else
            {
                infoPanel = new RichTextList();
            }
            int skillIndex = GameSession.findSkillIndex(skills[selectedSkillIndex].id);
            infoPanel.addItems(Skill.names[skillIndex], screenWidth - 30, 14291704);
            infoPanel.addItems(Skill.descriptions[skillIndex], screenWidth - 30, 0);
            infoPanel.setBounds(15, listTop, screenWidth - 30, infoHeight, infoHeight / ScriptParser.lineHeight);
            infoPanel.drawList(graphics, infoPanel, 1, true, false);
        }
        if(showInfo != 0)
        {
            // The bar shows the current proficiency and a maximum; for the skill ids in the fixed
            // list the maximum drawn is 0.
            int barY = screenHeight - 24 - 5 - ScriptParser.lineHeight;
            ScriptParser.drawText(graphics, "\u0110\u1ed9 thu\u1ea7n th\u1ee5c", 30, barY, 15855836, 6167377, 20);
            UiUtil.drawBorderedBox(graphics, 30 + ScriptParser.font.stringWidth("\u0110\u1ed9 thu\u1ea7n th\u1ee5c") + 10, barY, 70, ScriptParser.lineHeight - 1, 3877434,
                    2497573);
            graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0,
                    30 + ScriptParser.font.stringWidth("\u0110\u1ed9 thu\u1ea7n th\u1ee5c") + 10 + 35, barY + ScriptParser.lineHeight / 2 - 3, 17);
            ScriptParser.drawNumber(graphics, skills[selectedSkillIndex].proficiency, 30 + ScriptParser.font.stringWidth("\u0110\u1ed9 thu\u1ea7n th\u1ee5c") + 10 + 35 - 6,
                    barY + ScriptParser.lineHeight / 2 - 3, commonNumberImage, 6, 7, 24);
            int maxProficiency = 0;
            if(!ScriptParser.contains(new short[] { 10, 39, 40, 41, 42, 46 }, skills[selectedSkillIndex].id))
            {
                maxProficiency = skills[selectedSkillIndex].maxProficiency;
            }
            ScriptParser.drawNumber(graphics, maxProficiency, 30 + ScriptParser.font.stringWidth("\u0110\u1ed9 thu\u1ea7n th\u1ee5c") + 10 + 35 + 6,
                    barY + ScriptParser.lineHeight / 2 - 3, commonNumberImage, 6, 7, 20);
        }
    }

    /**
     * Picks one of three layouts from saveState: the menu for 0 and 4, the slot list for 1, 2 and
     * 5, volume bars for 3; other values draw only the panel.
     */
    private void drawSaveMenu(Graphics graphics)
    {
        UiUtil.drawPanel(graphics, null, 2, 2, screenWidth - 4, screenHeight - 26, false, 16107599);
        if(saveState != 0 && saveState != 4)
        {
            if(saveState != 1 && saveState != 2 && saveState != 5)
            {
                if(saveState == 3)
                {
                    graphics.setColor(0);
                    graphics.drawString("\u00c2m l\u01b0\u1ee3ng", screenWidth / 2, 40, 17);
                    graphics.setColor(12961221);
                    // Ten bars, each 12 pixels apart and 4 pixels taller than the last; the number
                    // lit is the first digit of the volume, or 10 at 100 and above. Example:
                    // volume 70 lights 7 bars, and volume 5 lights 5.
                    int left = (screenWidth - 90 - 27) / 2;
                    int baseY = screenHeight / 2;
                    String level = "10";
                    if(GameSession.volume < 100)
                    {
                        level = String.valueOf(GameSession.volume).substring(0, 1);
                    }
                    for(int i = 0; i < 10; i++)
                    {
                        if(i < ScriptParser.parseInt(level))
                        {
                            graphics.setColor(16776412);
                            graphics.fillRect(left + i * 12, baseY - (i << 2), 9, 5 + (i << 2));
                            graphics.setColor(16773198);
                            graphics.fillRect(left + 1 + i * 12, baseY + 1 - (i << 2), 8, 4 + (i << 2));
                        } else
                        {
                            graphics.setColor(15132390);
                            graphics.fillRect(left + i * 12, baseY - (i << 2), 9, 5 + (i << 2));
                            graphics.setColor(12961221);
                            graphics.fillRect(left + 1 + i * 12, baseY + 1 - (i << 2), 8, 4 + (i << 2));
                        }
                    }
                    // With sound off a word replaces the volume number.
                    if(!DeviceInfo.soundEnabled)
                    {
                        graphics.setColor(0);
                        graphics.drawString("\u0110\u00f3ng", screenWidth / 2, baseY + 5 + 4, 17);
                    } else
                    {
                        ScriptParser.drawNumber(graphics, GameSession.volume, screenWidth / 2, baseY + 5 + 4 + ScriptParser.lineHeight / 2, commonNumberImage, 6, 7, 3);
                    }
                    if(scrollArrowsImage != null)
                    {
                        graphics.drawRegion(scrollArrowsImage, 0, 0, 9, 9, 0, screenWidth / 2 + ScriptParser.font.stringWidth("Giai Giai") + arrowOffset,
                                baseY + 5 + 4 + ScriptParser.lineHeight / 2, 3);
                        graphics.drawRegion(scrollArrowsImage, 0, 9, 9, 9, 0, screenWidth / 2 - ScriptParser.font.stringWidth("Giai Giai") - arrowOffset,
                                baseY + 5 + 4 + ScriptParser.lineHeight / 2, 3);
                    }
                }
                return;
            }
            // Slot layout: lineY splits the area below the header. Example: screenHeight 320 gives
            // slotHeight (320 - 95) / 2 = 112 and lineY 162; used slots are drawn 81 pixels apart
            // from lineY, empty-slot text slotHeight apart.
            int lineY = 50 + (screenHeight - 58 - 37) / 2;
            int slotHeight = (screenHeight - 58 - 37) / 2;
            graphics.setColor(15702537);
            graphics.fillRect(30, lineY - 1, screenWidth - 60, 1);
            graphics.setColor(3091206);
            graphics.fillRect(30, lineY, screenWidth - 60, 1);
            if(saveImage != null)
            {
                // The header is two halves meeting at the page centre: the right-anchored half is
                // row 0 when saveState or saveAction is 1, row 16 when either is 2, and absent
                // otherwise; the left-anchored half (row 32) is always drawn.
                if(saveState != 1 && saveAction != 1)
                {
                    if(saveState == 2 || saveAction == 2)
                    {
                        graphics.drawRegion(saveImage, 0, 16, 30, 16, 0, screenWidth / 2, 12, 24);
                    }
                } else
                {
                    graphics.drawRegion(saveImage, 0, 0, 30, 16, 0, screenWidth / 2, 12, 24);
                }
                graphics.drawRegion(saveImage, 0, 32, 30, 16, 0, screenWidth / 2, 12, 20);
            }
            for(int i = 0; i < DeviceInfo.saveSlotCount; i++)
            {
                // A slot shows details only when any save data exists and slotUsed[i] is 1;
                // otherwise a line with its 1-based number is drawn.
                if(GameSession.hasSaveData)
                {
                    if(GameSession.slotUsed[i] == 1)
                    {
                        if(saveSlotSprites != null && saveSlotSprites[i] != null)
                        {
                            saveSlotSprites[i].x = 26;
                            saveSlotSprites[i].y = (short)(lineY - 28 + i * 81);
                            // The selected slot's sprite plays sequence 0 and the others sequence
                            // 4, advancing one frame per paint.
                            if(i == selectedSaveSlot)
                            {
                                saveSlotSprites[i].setSequence(0);
                            } else
                            {
                                saveSlotSprites[i].setSequence(4);
                            }
                            saveSlotSprites[i].drawFrame(graphics);
                            saveSlotSprites[i].nextFrame(true);
                        }
                        // The date and time are drawn as right-anchored numbers with separator
                        // cells between them.
                        ScriptParser.drawNumber(graphics, GameSession.saveYears[i], 52, lineY - 11 + i * 81, commonNumberImage, 6, 7, 36);
                        graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, 77, lineY - 11 + i * 81, 36);
                        graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, 100, lineY - 11 + i * 81, 33);
                        ScriptParser.drawNumber(graphics, GameSession.saveMonths[i], 96, lineY - 11 + i * 81, commonNumberImage, 6, 7, 40);
                        ScriptParser.drawNumber(graphics, GameSession.saveDays[i], 116, lineY - 11 + i * 81, commonNumberImage, 6, 7, 40);
                        // Months, days, hours and minutes under 10 get an extra digit cell drawn
                        // to their left, keeping every field two places wide.
                        if(GameSession.saveMonths[i] < 10)
                        {
                            graphics.drawRegion(commonNumberImage, 0, 0, 6, 7, 0, 84, lineY - 11 + i * 81, 36);
                        }
                        if(GameSession.saveDays[i] < 10)
                        {
                            graphics.drawRegion(commonNumberImage, 0, 0, 6, 7, 0, 104, lineY - 11 + i * 81, 36);
                        }
                        ScriptParser.drawNumber(graphics, GameSession.saveHours[i], 138, lineY - 11 + i * 81, commonNumberImage, 6, 7, 40);
                        if(GameSession.saveHours[i] < 10)
                        {
                            graphics.drawRegion(commonNumberImage, 0, 0, 6, 7, 0, 126, lineY - 11 + i * 81, 36);
                        }
                        graphics.drawRegion(commonNumberImage, 78, 0, 6, 7, 0, 138, lineY - 11 + i * 81, 36);
                        ScriptParser.drawNumber(graphics, GameSession.saveMinutes[i], 156, lineY - 11 + i * 81, commonNumberImage, 6, 7, 40);
                        if(GameSession.saveMinutes[i] < 10)
                        {
                            graphics.drawRegion(commonNumberImage, 0, 0, 6, 7, 0, 144, lineY - 11 + i * 81, 36);
                        }
                        if(nameImage != null)
                        {
                            graphics.drawRegion(nameImage, 0, nameImage.getHeight() / 3 * (GameSession.savedCharacterIds[i] - 1), nameImage.getWidth(),
                                    nameImage.getHeight() / 3, 0, 52, lineY - 11 - 7 - 12 + i * 81, 36);
                        }
                        if(infoShow1Image != null)
                        {
                            graphics.drawRegion(infoShow1Image, 0, 91, 26, 13, 0, 52 + nameImage.getWidth() + 12,
                                    lineY - 11 - 7 - 12 - nameImage.getHeight() / 6 - 6 + i * 81, 20);
                        }
                        ScriptParser.drawNumber(graphics, GameSession.saveLevels[i], 52 + nameImage.getWidth() + 12 + 26 + 4,
                                lineY - 11 - 7 - 12 - nameImage.getHeight() / 6 - 3 + i * 81, yellowNumberImage, 6, 7, 20);
                        ScriptParser.drawText(graphics, GameSession.saveLocations[i], 104, lineY - 11 - 7 - 12 - 20 - 6 + i * 81, 3532779, 146244, 33);
                    } else
                    {
                        graphics.setColor(0);
                        graphics.drawString(new StringBuffer("D\u1eef li\u1ec7u").append(i + 1).append(": kh\u00f4ng")
                                .toString(), screenWidth / 2, 70 + slotHeight / 2 + i * slotHeight - ScriptParser.lineHeight / 2, 17);
                    }
                } else
                {
                    graphics.setColor(0);
                    graphics.drawString(new StringBuffer("D\u1eef li\u1ec7u").append(i + 1).append(": kh\u00f4ng")
                            .toString(), screenWidth / 2, 70 + slotHeight / 2 + i * slotHeight - ScriptParser.lineHeight / 2, 17);
                }
            }
            // The slot cursor is drawn only while saveAction is 0.
            if(saveAction == 0 && arrowImage != null)
            {
                graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 15 + arrowOffset, 37 + slotHeight / 2 + selectedSaveSlot * 81, 3);
            }
            if(saveState == 5)
            {
                UiUtil.drawDialogBox(graphics, saveMessage, panel3Image, okNoSoftImage, screenWidth, screenHeight);
            }
            return;
        }
        // The menu is centred vertically with lineHeight + 10 per row. Example: 5 entries at
        // lineHeight 14 on a 320 page give top (320 - 70 - 40) / 2 = 105.
        int top = (screenHeight - saveMenuItems.length * ScriptParser.lineHeight - (saveMenuItems.length - 1) * 10) / 2;
        for(int i = 0; i < saveMenuItems.length; i++)
        {
            if(i == menuIndex)
            {
                ScriptParser.drawSelectedText(graphics, saveMenuItems[i], screenWidth / 2, top + (ScriptParser.lineHeight + 10) * i);
            } else
            {
                graphics.setColor(0);
                graphics.drawString(saveMenuItems[i], screenWidth / 2, top + (ScriptParser.lineHeight + 10) * i, 17);
            }
            graphics.setColor(16709092);
            graphics.fillRect(30, top + (ScriptParser.lineHeight + 10) * i + ScriptParser.lineHeight + 3, screenWidth - 60, 1);
            graphics.fillRect(30, top + (ScriptParser.lineHeight + 10) * i + ScriptParser.lineHeight + 3 + 2, screenWidth - 60, 1);
            graphics.setColor(4458496);
            graphics.fillRect(30, top + (ScriptParser.lineHeight + 10) * i + ScriptParser.lineHeight + 4, screenWidth - 60, 1);
        }
        if(saveState == 0)
        {
            if(arrowImage != null)
            {
                graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0,
                        screenWidth / 2 - ScriptParser.font.stringWidth("Giai Giai") - arrowImage.getWidth() / 2 + arrowOffset,
                        top + (ScriptParser.lineHeight + 10) * menuIndex + ScriptParser.lineHeight / 2, 3);
            }
        } else if(saveState == 4)
        {
            UiUtil.drawDialogBox(graphics, "X\u00e1c nh\u1eadn tr\u1edf v\u1ec1 menu ch\u00ednh?", panel3Image, okNoSoftImage, screenWidth, screenHeight);
        }
    }

    private void drawTaskList(Graphics graphics)
    {
        // Task rows are lineHeight + 9 tall under a 25-pixel tab strip. Example: screenHeight 320
        // and lineHeight 14 give listHeight 259, 11 rows with 6 left over, and listTop 36.
        int rowHeight = ScriptParser.lineHeight + 3 + 3 + 3;
        int listHeight = screenHeight - 24 - 2 - 25 - 10;
        int listTop = 33 + listHeight % rowHeight / 2;
        UiUtil.drawPanel(graphics, panel2Image, 2, 2, screenWidth - 4, screenHeight - 26, false, 16107599);
        taskRows = (byte)(listHeight / (ScriptParser.lineHeight + 3 + 3 + 3));
        if(taskPanelMode != 0 && taskPanelMode != 1 && taskPanelMode != 2 && taskPanelMode != 4 && taskPanelMode != 5)
        {
            if(taskPanelMode == 3)
            {
                int panelHeight = screenHeight - 26;
                String description = null;
                String rewards = null;
                // The detail page finds the task by matching taskNames[selectedTask] against task
                // names, so with duplicate names the first task wins; no match leaves description
                // and rewards null.
                for(int i = 0; i < GameSession.tasks.length; i++)
                {
                    if(GameSession.tasks[i].name.equals(taskNames[selectedTask]))
                    {
                        description = GameSession.tasks[i].description;
                        rewards = GameSession.tasks[i].rewards;
                        break;
                    }
                }
                UiUtil.drawShadowText(graphics, "M\u00f4 t\u1ea3 nhi\u1ec7m v\u1ee5", screenWidth / 2, 10, 14291704, 17);
                if(infoPanel != null)
                {
                    infoPanel.clear();
                } else
                {
                    infoPanel = new RichTextList();
                }
                infoPanel.addItems(description, screenWidth - 30, 0);
                // The description fills the upper half of the panel, above the divider at
                // panelHeight / 2.
                infoPanel.setBounds(15, 10 + ScriptParser.lineHeight + 5, screenWidth - 30, panelHeight / 2 - 8 - ScriptParser.lineHeight - 5 - 6, (panelHeight / 2 - 8 - ScriptParser.lineHeight - 5 - 6) / ScriptParser.lineHeight);
                infoPanel.drawList(graphics, infoPanel, 1, true, false);
                int dividerY = panelHeight / 2;
                int rewardTop = dividerY + 8 + ScriptParser.lineHeight + 5;
                graphics.setColor(16709092);
                graphics.fillRect(17, dividerY - 1, screenWidth - 34, 1);
                graphics.fillRect(17, dividerY + 1, screenWidth - 34, 1);
                graphics.setColor(4458496);
                graphics.fillRect(17, dividerY, screenWidth - 34, 1);
                UiUtil.drawShadowText(graphics, "D\u1ecbch v\u1ee5 gi\u1ea3i th\u01b0\u1edfng ng\u1eabu nhi\u00ean", screenWidth / 2, dividerY + 8,
                        16711680, 17);
                graphics.setColor(0);
                // Rewards are '|' separated rows split on ','. Kind 1 is item id and count, 2 an
                // equipment id shown as x 1, 3 a gold amount, 5 a value shown with the icon loaded
                // from /icon/13.gf; other kinds are skipped without using a line. Example:
                // "1,7,2|3,500" draws two lines. Null or "-1" draws "???" instead.
                if(rewards != null && !rewards.equals("-1"))
                {
                    String[] entries = ScriptParser.split(rewards, "|");
                    int line = 0;
                    for(int i = 0; i < entries.length; i++)
                    {
                        short[] reward = ScriptParser.splitShorts(entries[i], ",");
                        if(reward[0] == 1)
                        {
                            GameSession.loadItemTable();
                            if(GameSession.itemIcons == null)
                            {
                                GameSession.loadItemIcons();
                            }
                            if(GameSession.itemIcons[GameSession.findItemIndex(reward[1])] != null)
                            {
                                graphics.drawImage(GameSession.itemIcons[GameSession.findItemIndex(reward[1])], 40, rewardTop + ScriptParser.lineHeight / 2 + (ScriptParser.lineHeight + 1) * line, 3);
                            }
                            graphics.drawString(GameSession.itemNames[GameSession.findItemIndex(reward[1])], screenWidth / 2, rewardTop + (ScriptParser.lineHeight + 1) * line, 17);
                            graphics.drawString(new StringBuffer("x ").append(reward[2]).toString(), screenWidth - 20 - 10,
                                    rewardTop + (ScriptParser.lineHeight + 1) * line, 24);
                            line++;
                        }
                        if(reward[0] == 2)
                        {
                            Equip.loadEquipTable();
                            if(Equip.equipIcons == null)
                            {
                                Equip.loadEquipIcons();
                            }
                            if(Equip.equipIcons[GameSession.findEquipIndex(reward[1])] != null)
                            {
                                graphics.drawImage(Equip.equipIcons[GameSession.findEquipIndex(reward[1])], 40, rewardTop + ScriptParser.lineHeight / 2 + (ScriptParser.lineHeight + 1) * line, 3);
                            }
                            graphics.drawString(Equip.equipNames[GameSession.findEquipIndex(reward[1])], screenWidth / 2, rewardTop + (ScriptParser.lineHeight + 1) * line, 17);
                            graphics.drawString("x 1", screenWidth - 20 - 10, rewardTop + (ScriptParser.lineHeight + 1) * line, 24);
                            line++;
                        }
                        if(reward[0] == 3)
                        {
                            if(moneyImage == null)
                            {
                                moneyImage = ResourceCache.loadImage("/pic/money.gf");
                            }
                            graphics.drawImage(moneyImage, 40, rewardTop + ScriptParser.lineHeight / 2 + (ScriptParser.lineHeight + 1) * line, 3);
                            graphics.drawString("kim ti\u1ec1n", screenWidth / 2, rewardTop + (ScriptParser.lineHeight + 1) * line, 17);
                            graphics.drawString(new StringBuffer().append(reward[1]).toString(), screenWidth - 20 - 10,
                                    rewardTop + (ScriptParser.lineHeight + 1) * line, 24);
                            line++;
                        }
                        if(reward[0] == 5)
                        {
                            if(expIcon == null)
                            {
                                expIcon = ResourceCache.loadImage("/icon/13.gf");
                            }
                            graphics.drawImage(expIcon, 40, rewardTop + ScriptParser.lineHeight / 2 + (ScriptParser.lineHeight + 1) * line, 3);
                            graphics.drawString("Kinh nghi\u1ec7m", screenWidth / 2, rewardTop + (ScriptParser.lineHeight + 1) * line, 17);
                            graphics.drawString(new StringBuffer().append(reward[1]).toString(), screenWidth - 20 - 10,
                                    rewardTop + (ScriptParser.lineHeight + 1) * line, 24);
                            line++;
                        }
                    }
                    return;
                }
                graphics.drawString("???", screenWidth / 2, rewardTop, 17);
            }
            return;
        }
        // The tab strip shows row taskTab (16 pixels each) of taskImage centred at the top.
        graphics.setColor(13797915);
        graphics.fillRect(5, 5, screenWidth - 10, 25);
        if(taskImage != null)
        {
            graphics.drawRegion(taskImage, 0, taskTab << 4, 57, 16, 0, screenWidth / 2, 20, 3);
        }
        int gap = 2;
        int rows = 0;
        if(taskNames != null)
        {
            rows = taskNames.length;
        }
        if(taskNames != null && taskNames.length > taskRows)
        {
            rows = taskRows;
            gap = 3;
            UiUtil.drawArrowScrollBar(graphics, screenWidth - 20, listTop, rowHeight * taskRows, taskNames.length, taskRows, taskScrollTop);
        }
        for(int i = 0; taskNames != null && i < rows; i++)
        {
            graphics.setColor(16709092);
            graphics.fillRect(17, listTop + ScriptParser.lineHeight + 3 + rowHeight * i, screenWidth - gap * 17, 1);
            graphics.fillRect(17, listTop + ScriptParser.lineHeight + 3 + rowHeight * i + 2, screenWidth - gap * 17, 1);
            graphics.setColor(4458496);
            graphics.fillRect(17, listTop + ScriptParser.lineHeight + 3 + rowHeight * i + 1, screenWidth - gap * 17, 1);
            if(i + taskScrollTop < taskNames.length)
            {
                String suffix = "";
                // Completion is found by name again, and a suffix is appended to completed tasks'
                // names.
                for(int k = 0; k < GameSession.tasks.length; k++)
                {
                    if(GameSession.tasks[k].name.equals(taskNames[i + taskScrollTop]) && GameSession.tasks[k].completed)
                    {
                        suffix = " [Ho\u00e0n th\u00e0nh]";
                        break;
                    }
                }
                // The highlight and cursor appear only in modes 1 and 2; other modes draw every
                // row plainly.
                if(i + taskScrollTop == selectedTask && (taskPanelMode == 1 || taskPanelMode == 2))
                {
                    ScriptParser.drawSelectedText(graphics, new StringBuffer().append(taskNames[i + taskScrollTop]).append(suffix).toString(), screenWidth / 2, listTop + rowHeight * i);
                    if(arrowImage != null)
                    {
                        graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 20 + arrowOffset, listTop + ScriptParser.lineHeight / 2 + rowHeight * i, 3);
                    }
                } else
                {
                    graphics.setColor(2432026);
                    graphics.drawString(new StringBuffer().append(taskNames[i + taskScrollTop]).append(suffix).toString(), screenWidth / 2,
                            listTop + rowHeight * i, 17);
                }
            }
        }
        if(taskPanelMode == 0)
        {
            if(scrollArrowsImage != null)
            {
                graphics.drawRegion(scrollArrowsImage, 0, 0, 9, 9, 0, screenWidth / 2 + taskImage.getWidth() / 2 + 10 + arrowOffset, 20, 3);
                graphics.drawRegion(scrollArrowsImage, 0, 9, 9, 9, 0, screenWidth / 2 - taskImage.getWidth() / 2 - 10 - arrowOffset, 20, 3);
            }
        } else if(taskPanelMode == 4)
        {
            short menuWidth = (short)(20 + ScriptParser.font.stringWidth("Giai Giai"));
            short menuHeight = (short)(2 * ScriptParser.lineHeight + 2 + 10);
            short menuTop = (short)((screenHeight - menuHeight) / 2 - 2 * ScriptParser.lineHeight);
            drawMenu(graphics, new String[] { "Xem x\u00e9t", "C\u1eaft b\u1ecf" }, taskMenuIndex, menuTop, menuWidth, menuHeight);
        } else if(taskPanelMode == 5)
        {
            UiUtil.drawDialogBox(graphics,
                    "X\u00e1c nh\u1eadn x\u00f3a c\u00e1c nhi\u1ec7m v\u1ee5 \u0111ang \u0111\u01b0\u1ee3c ch\u1ecdn?",
                    panel3Image, okNoSoftImage, screenWidth, screenHeight);
        }
    }

    private void drawItemBag(Graphics graphics)
    {
        // Centres three tabs with two 18-pixel gaps; tab i's centre is tabsLeft + tabWidth / 2 +
        // (18 + tabWidth) * i. The selected tab uses a 34x18 frame of goodsPc1Image, the others
        // 30x16 frames of goodsPcImage.
        int tabsLeft = (screenWidth - 36 - 3 * goodsPcImage.getWidth()) / 2;
        int infoHeight = screenHeight - 142 - 3 - 24 - 5 - 3;
        itemColumns = 6;
        itemRows = 4;
        UiUtil.drawPanel(graphics, null, 2, 2, screenWidth - 4, 140, false, 16107599);
        UiUtil.drawPanel(graphics, null, 2, 145, screenWidth - 4, screenHeight - 142 - 3 - 24, false, 12037515);
        graphics.setColor(13797915);
        graphics.fillRect(5, 5, screenWidth - 10, 30);
        if(goodsPcImage != null)
        {
            for(int i = 0; i < 3; i++)
            {
                if(i == itemTab)
                {
                    if(goodsPc1Image != null)
                    {
                        graphics.drawRegion(goodsPc1Image, 0, i * 18, 34, 18, 0, tabsLeft + goodsPcImage.getWidth() / 2 + (18 + goodsPcImage.getWidth()) * i,
                                20, 3);
                    }
                } else
                {
                    graphics.drawRegion(goodsPcImage, 0, i << 4, 30, 16, 0, tabsLeft + goodsPcImage.getWidth() / 2 + (18 + goodsPcImage.getWidth()) * i, 20,
                            3);
                }
            }
        }
        // Empty slots are drawn for the whole grid first, step outline size + 3, so item icons
        // land on top.
        for(int row = 0; row < itemRows; row++)
        {
            for(int col = 0; col < itemColumns; col++)
            {
                if(outlineImage != null)
                {
                    graphics.drawImage(outlineImage, 8 + (outlineImage.getWidth() + 3) * col, 39 + (outlineImage.getHeight() + 3) * row, 20);
                }
            }
        }
        // The scroll bar covers goodsMaxNum / itemColumns rows.
        UiUtil.drawArrowScrollBar(graphics, 8 + (outlineImage.getWidth() + 3) * itemColumns, 39, itemRows * (outlineImage.getHeight() + 3) - 3, ConfigLoader.goodsMaxNum / itemColumns, itemRows, itemScrollRow);
        if(itemsByTab != null && itemsByTab[itemTab] != null)
        {
            for(int row = 0; row < itemRows; row++)
            {
                for(int col = 0; col < itemColumns; col++)
                {
                    // Slot (row, col) shows entry (itemScrollRow + row) * itemColumns + col.
                    // Example: scroll row 1, row 2, col 3 with 6 columns shows entry 21.
                    if(itemScrollRow * itemColumns + col + row * itemColumns < itemsByTab[itemTab].length)
                    {
                        int itemIndex = GameSession.findItemIndex(itemsByTab[itemTab][itemScrollRow * itemColumns + col + row * itemColumns][0]);
                        if(GameSession.itemIcons[itemIndex] != null)
                        {
                            graphics.drawImage(GameSession.itemIcons[itemIndex], 19 + (outlineImage.getWidth() + 3) * col,
                                    50 + (outlineImage.getHeight() + 3) * row, 3);
                        }
                        ScriptParser.drawNumber(graphics, itemsByTab[itemTab][itemScrollRow * itemColumns + col + row * itemColumns][1], 19 + (outlineImage.getWidth() + 3) * col,
                                59 + (outlineImage.getHeight() + 3) * row, commonNumberImage, 6, 7, 33);
                    }
                }
            }
        }
        if(itemPanelMode == 0)
        {
            if(scrollArrowsImage != null)
            {
                graphics.drawRegion(scrollArrowsImage, 0, 0, 9, 9, 0, screenWidth - 15 + arrowOffset, 20, 3);
                graphics.drawRegion(scrollArrowsImage, 0, 9, 9, 9, 0, 15 - arrowOffset, 20, 3);
            }
        } else if(itemPanelMode == 1 || itemPanelMode == 2 || itemPanelMode == 4 || itemPanelMode == 3)
        {
            // Modes 1 to 4 show the selected item's name and description below the grid, when the
            // index is inside the current tab.
            if(itemsByTab != null && itemsByTab[itemTab] != null && selectedItem < itemsByTab[itemTab].length)
            {
                if(infoPanel != null)
                {
                    infoPanel.clear();
                } else
                {
                    infoPanel = new RichTextList();
                }
                int itemIndex = GameSession.findItemIndex(itemsByTab[itemTab][selectedItem][0]);
                infoPanel.addItems(GameSession.itemNames[itemIndex], screenWidth - 30, 0);
                infoPanel.addItems(GameSession.itemDescriptions[itemIndex], screenWidth - 30, 0);
                infoPanel.setBounds(15, 150, screenWidth - 10, infoHeight, infoHeight / ScriptParser.lineHeight);
                infoPanel.drawList(graphics, infoPanel, 1, true, false);
            }
            if(itemPanelMode == 1)
            {
                // selectedItem is an index into the whole tab, so the cursor's row subtracts the
                // scroll row. Example: item 21 with scroll row 1 puts the cursor at column 3, row
                // 2.
                short col = (short)(selectedItem % itemColumns);
                short row = (short)(selectedItem / itemColumns - itemScrollRow);
                if(arrowImage != null)
                {
                    graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 8 + col * (outlineImage.getWidth() + 3) + arrowOffset,
                            50 + row * (outlineImage.getWidth() + 3), 3);
                }
                return;
            }
            if(itemPanelMode == 2)
            {
                short menuWidth = (short)(20 + ScriptParser.font.stringWidth("Giai Giai"));
                short menuHeight = (short)(itemMenuOptions.length * ScriptParser.lineHeight + (itemMenuOptions.length - 1 << 1) + 10);
                short menuTop = (short)((screenHeight - menuHeight) / 2 - 2 * ScriptParser.lineHeight);
                drawMenu(graphics, itemMenuOptions, itemMenuIndex, menuTop, menuWidth, menuHeight);
                return;
            }
            // Mode 4 limits the quantity to the owned count with no price; mode 3 also shows the
            // total at the item's sell price.
            if(itemPanelMode == 4)
            {
                drawQuantityDialog(graphics, false, itemsByTab[itemTab][selectedItem][1], 0, itemQuantity);
                return;
            }
            if(itemPanelMode == 3)
            {
                drawQuantityDialog(graphics, true, itemsByTab[itemTab][selectedItem][1], GameSession.itemSellPrices[GameSession.findItemIndex(itemsByTab[itemTab][selectedItem][0])], itemQuantity);
            }
        }
    }

    /**
     * Splits GameSession.inventory into the three bag tabs by item category: 1 goes to usable, 2
     * and 5 to materials, 3 and 4 to other; any other category is left out. Each entry copies [id,
     * count].
     */
    public static void buildItemTabs()
    {
        short[][] usable = null;
        short[][] materials = null;
        short[][] others = null;
        itemsByTab = null;
        if(GameSession.inventory != null)
        {
            for(int i = 0; i < GameSession.inventory.length; i++)
            {
                int itemIndex = GameSession.findItemIndex(GameSession.inventory[i][0]);
                short[] entry = ScriptParser.append(ScriptParser.append((short[])null, GameSession.inventory[i][0]), GameSession.inventory[i][1]);
                if(GameSession.itemCategories[itemIndex] == 1)
                {
                    usable = ScriptParser.append(usable, entry);
                } else if(GameSession.itemCategories[itemIndex] == 2)
                {
                    materials = ScriptParser.append(materials, entry);
                } else if(GameSession.itemCategories[itemIndex] == 3)
                {
                    others = ScriptParser.append(others, entry);
                } else if(GameSession.itemCategories[itemIndex] == 4)
                {
                    others = ScriptParser.append(others, entry);
                } else if(GameSession.itemCategories[itemIndex] == 5)
                {
                    materials = ScriptParser.append(materials, entry);
                }
            }
        }
        // The three lists are appended in the order the tab index uses: 0 usable, 1 materials, 2
        // other.
        itemsByTab = UiUtil.appendShortTable(UiUtil.appendShortTable(UiUtil.appendShortTable(itemsByTab, usable), materials), others);
    }

    private void drawEquipment(Graphics graphics)
    {
        if(infoPanel != null)
        {
            infoPanel.clear();
        } else
        {
            infoPanel = new RichTextList();
        }
        // Panel mode 4 draws the gem inlay page further down; all other modes draw the equipment
        // page.
        if(equipPanelMode != 4)
        {
            bagColumns = 6;
            bagRows = 2;
            int infoHeight = screenHeight - 97 - 24 - 33 - 5;
            UiUtil.drawPanel(graphics, null, 2, 2, 70, 92, false, 4930862);
            UiUtil.drawPanel(graphics, null, 74, 2, screenWidth - 74 - 2, 92, false, 16107599);
            UiUtil.drawPanel(graphics, null, 2, 97, screenWidth - 4, screenHeight - 97 - 24, false, 16107599);
            graphics.setColor(13797915);
            graphics.fillRect(5, 100, screenWidth - 10, 27);
            for(int i = 0; i < 6; i++)
            {
                if(infoShow1Image != null)
                {
                    graphics.drawRegion(infoShow1Image, 0, i * 13, 26, 13, 0, 79, 6 + i * 14, 20);
                }
                UiUtil.drawBorderedBox(graphics, 107, 6 + i * 14, 60, 13, 3877434, 2628388);
            }
            if(portrait != null)
            {
                UiUtil.drawSprite(graphics, portrait, 37, 64, 0);
            }
            if(nameImage != null)
            {
                graphics.drawRegion(nameImage, 0, nameImage.getHeight() / 3 * (player.jobIndex - 1), nameImage.getWidth(), nameImage.getHeight() / 3, 0, 37, 91,
                        33);
            }
            if(outlineImage != null)
            {
                // Worn slots form two columns of three: slot index row + col * 3, so slots 0 to 2
                // are the left column and 3 to 5 the right. Example: slot 4 is column 1, row 1.
                for(int row = 0; row < 3; row++)
                {
                    for(int col = 0; col < 2; col++)
                    {
                        graphics.drawImage(outlineImage, 6 + col * 40, 8 + row * 24, 20);
                        if(player.equipment[row + col * 3] != null)
                        {
                            int equipIndex = GameSession.findEquipIndex(player.equipment[row + col * 3].id);
                            if(Equip.equipIcons[equipIndex] != null)
                            {
                                graphics.drawImage(Equip.equipIcons[equipIndex], 17 + col * 40, 19 + row * 24, 3);
                            }
                        }
                    }
                }
                // The suit strip shows all six suit icons; a star plays at position i when
                // equippedIds[i] is any suit id.
                for(int i = 0; i < 6; i++)
                {
                    graphics.drawImage(outlineImage, 26 + i * 25, 112, 3);
                    if(suitItemIds != null)
                    {
                        if(Equip.equipIcons[GameSession.findEquipIndex(suitItemIds[i])] != null)
                        {
                            graphics.drawImage(Equip.equipIcons[GameSession.findEquipIndex(suitItemIds[i])], 26 + i * 25, 112, 3);
                        }
                        if(ScriptParser.contains(suitItemIds, player.equippedIds[i]))
                        {
                            UiUtil.drawSprite(graphics, starSprites[i], 26 + i * 25, 112, 0);
                        }
                    }
                }
            }
            // The stat column shows stats 15, 16, 19, 17, 18 and 13 in the six boxes from top to
            // bottom; the delta marks below use the same rows.
            ScriptParser.drawNumber(graphics, player.stats[15], 110, 9, commonNumberImage, 6, 7, 20);
            ScriptParser.drawNumber(graphics, player.stats[16], 110, 23, commonNumberImage, 6, 7, 20);
            ScriptParser.drawNumber(graphics, player.stats[19], 110, 37, commonNumberImage, 6, 7, 20);
            ScriptParser.drawNumber(graphics, player.stats[17], 110, 51, commonNumberImage, 6, 7, 20);
            ScriptParser.drawNumber(graphics, player.stats[18], 110, 65, commonNumberImage, 6, 7, 20);
            ScriptParser.drawNumber(graphics, player.stats[13], 110, 79, commonNumberImage, 6, 7, 20);
            int attackDelta = 0;
            int defenseDelta = 0;
            int agilityDelta = 0;
            int magicAttackDelta = 0;
            int magicDefenseDelta = 0;
            int maxHpDelta = 0;
            // In mode 0 the deltas are the worn item's own values, so the marks show what that
            // slot adds; empty slots and suit positions leave them 0.
            if(equipPanelMode == 0)
            {
                if(equipSlot < 6 && player.equipment[equipSlot] != null)
                {
                    attackDelta = player.equipment[equipSlot].getAttack();
                    defenseDelta = player.equipment[equipSlot].getDefense();
                    agilityDelta = player.equipment[equipSlot].agility;
                    magicAttackDelta = player.equipment[equipSlot].getMagicAttack();
                    magicDefenseDelta = player.equipment[equipSlot].getMagicDefense();
                    maxHpDelta = player.equipment[equipSlot].getMaxHp();
                }
                // Cursor position: slots 0 to 2 in the left column, 3 to 5 in the right, 6 and
                // above on the suit strip at x 15 + 25 * (slot - 6).
                if(equipSlot < 3)
                {
                    if(arrowImage != null)
                    {
                        graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 6 + arrowOffset, 19 + 24 * equipSlot, 3);
                    }
                } else if(equipSlot < 6)
                {
                    if(arrowImage != null)
                    {
                        graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 46 + arrowOffset, 19 + 24 * (equipSlot - 3), 3);
                    }
                } else if(arrowImage != null)
                {
                    graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 15 + 25 * (equipSlot - 6) + arrowOffset, 112, 3);
                }
                if(equipSlot < 6)
                {
                    if(player.equipment[equipSlot] != null)
                    {
                        int equipIndex = GameSession.findEquipIndex(player.equipment[equipSlot].id);
                        infoPanel.addItems(Equip.equipNames[equipIndex], screenWidth - 30, player.equipment[equipSlot].color);
                        infoPanel.addItems(Equip.describe(player.equipment[equipSlot]), screenWidth - 30, 0);
                        infoPanel.addItems(Equip.descriptions[equipIndex], screenWidth - 30, 0);
                    } else
                    {
                        String[] slotNames = { "V\u0169 kh\u00ed", "M\u0169", "Qu\u1ea7n \u00e1o", "Gi\u1ea7y",
                                "V\u00f2ng c\u1ed5", "Gi\u1edbi ch\u1ec9" };
                        infoPanel.addItems(new StringBuffer().append(slotNames[equipSlot]).append("B\u1ed9 v\u1ecb").toString(), screenWidth - 30, 0);
                    }
                } else
                {
                    // Suit positions show the suit piece's name and description, then three
                    // job-specific bonus lines coloured active when suitPieceCount reaches 2, 4
                    // and 6; jobs other than 1 to 3 pass null text.
                    if(suitItemIds == null)
                    {
                        return;
                    }
                    infoPanel.addItems(Equip.equipNames[GameSession.findEquipIndex(suitItemIds[equipSlot - 6])], screenWidth - 30, 0);
                    infoPanel.addItems(Equip.descriptions[GameSession.findEquipIndex(suitItemIds[equipSlot - 6])], screenWidth - 30, 0);
                    // suit bonuses light up once 2, 4 and 6 pieces are worn
                    int color = 3355443;
                    String bonus = null;
                    if(suitPieceCount >= 2)
                    {
                        color = 9569435;
                    }
                    if(player.jobIndex == 1)
                    {
                        bonus = "Sinh m\u1ec7nh +150 (hai v\u1eadt)";
                    } else if(player.jobIndex == 2)
                    {
                        bonus = "Sinh m\u1ec7nh +80 (hai v\u1eadt)";
                    } else if(player.jobIndex == 3)
                    {
                        bonus = "Kh\u00ed l\u1ef1c +150 (2)";
                    }
                    infoPanel.addItems(bonus, screenWidth - 30, color);
                    int color4;
                    if(suitPieceCount >= 4)
                    {
                        color4 = 9569435;
                    } else
                    {
                        color4 = 3355443;
                    }
                    if(player.jobIndex == 1)
                    {
                        bonus = "C\u00f4ng k\u00edch +50 (4)";
                    } else if(player.jobIndex == 2)
                    {
                        bonus = "Nhanh nh\u1eb9n +30 (4)";
                    } else if(player.jobIndex == 3)
                    {
                        bonus = "Ma c\u00f4ng +60 (b\u1ed1n v\u1eadt)";
                    }
                    infoPanel.addItems(bonus, screenWidth - 30, color4);
                    int color6;
                    if(suitPieceCount >= 6)
                    {
                        color6 = 9569435;
                    } else
                    {
                        color6 = 3355443;
                    }
                    if(player.jobIndex == 1)
                    {
                        bonus = "B\u1ea1o k\u00edch +5 (s\u00e1u v\u1eadt)";
                    } else if(player.jobIndex == 2)
                    {
                        bonus = "Kh\u00ed l\u1ef1c +50 (6)";
                    } else if(player.jobIndex == 3)
                    {
                        bonus = "B\u1ea1o k\u00edch +5 (s\u00e1u v\u1eadt)";
                    }
                    infoPanel.addItems(bonus, screenWidth - 30, color6);
                }
                infoPanel.setBounds(15, 127, screenWidth - 10, infoHeight - 7, (infoHeight - 7) / ScriptParser.lineHeight);
                infoPanel.drawList(graphics, infoPanel, 1, true, false);
            } else if(equipPanelMode != 1 && equipPanelMode != 2)
            {
                if(equipPanelMode == 3)
                {
                    int equipIndex = GameSession.findEquipIndex(GameSession.bagEquips[equipSlot][bagEquipIndex].id);
                    infoPanel.addItems(Equip.equipNames[equipIndex], screenWidth - 30, GameSession.bagEquips[equipSlot][bagEquipIndex].color);
                    infoPanel.addItems(Equip.describe(GameSession.bagEquips[equipSlot][bagEquipIndex]), screenWidth - 30, 0);
                    infoPanel.addItems(Equip.descriptions[equipIndex], screenWidth - 30, 0);
                    infoPanel.setBounds(15, 127, screenWidth - 10, infoHeight - 7, (infoHeight - 7) / ScriptParser.lineHeight);
                    infoPanel.drawList(graphics, infoPanel, 1, true, false);
                }
            } else
            {
                // Deltas compare the bag item under the cursor with the worn item: the difference
                // when something is worn, the bag item's values when not, and the worn item's
                // values negated when the cursor is past the bag's end.
                if(GameSession.bagEquipIds[equipSlot] != null && bagEquipIndex < GameSession.bagEquipIds[equipSlot].length)
                {
                    if(player.equipment[equipSlot] != null)
                    {
                        attackDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].getAttack() - player.equipment[equipSlot].getAttack();
                        defenseDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].getDefense() - player.equipment[equipSlot].getDefense();
                        agilityDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].agility - player.equipment[equipSlot].agility;
                        magicAttackDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].getMagicAttack() - player.equipment[equipSlot].getMagicAttack();
                        magicDefenseDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].getMagicDefense() - player.equipment[equipSlot].getMagicDefense();
                        maxHpDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].getMaxHp() - player.equipment[equipSlot].getMaxHp();
                    } else
                    {
                        attackDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].getAttack();
                        defenseDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].getDefense();
                        agilityDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].agility;
                        magicAttackDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].getMagicAttack();
                        magicDefenseDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].getMagicDefense();
                        maxHpDelta = GameSession.bagEquips[equipSlot][bagEquipIndex].getMaxHp();
                    }
                } else if(player.equipment[equipSlot] != null)
                {
                    attackDelta = -player.equipment[equipSlot].getAttack();
                    defenseDelta = -player.equipment[equipSlot].getDefense();
                    agilityDelta = -player.equipment[equipSlot].agility;
                    magicAttackDelta = -player.equipment[equipSlot].getMagicAttack();
                    magicDefenseDelta = -player.equipment[equipSlot].getMagicDefense();
                    maxHpDelta = -player.equipment[equipSlot].getMaxHp();
                }
                // The bag grid shows equipment of the current slot's bag, starting at row
                // bagScrollRow, 24 pixels per cell.
                for(int row = 0; row < bagRows; row++)
                {
                    for(int col = 0; col < bagColumns; col++)
                    {
                        if(outlineImage != null)
                        {
                            graphics.drawImage(outlineImage, 10 + col * 24, 132 + row * 24, 20);
                        }
                        if(GameSession.bagEquipIds[equipSlot] != null && col + row * bagColumns + bagColumns * bagScrollRow < GameSession.bagEquipIds[equipSlot].length)
                        {
                            int equipIndex = GameSession.findEquipIndex(GameSession.bagEquipIds[equipSlot][col + row * bagColumns + bagColumns * bagScrollRow]);
                            if(Equip.equipIcons[equipIndex] != null)
                            {
                                graphics.drawImage(Equip.equipIcons[equipIndex], 21 + col * 24, 143 + row * 24, 3);
                            }
                        }
                    }
                }
                UiUtil.drawArrowScrollBar(graphics, 10 + 24 * (bagColumns - 1) + 22 + 5, 132, 24 * (bagRows - 1) + 22, ConfigLoader.goodsMaxNum / bagColumns, bagRows, bagScrollRow);
                if(equipPanelMode == 1)
                {
                    short col = (short)(bagEquipIndex % bagColumns);
                    short row = (short)(bagEquipIndex / bagColumns - bagScrollRow);
                    if(arrowImage != null)
                    {
                        graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 10 + col * 24 + arrowOffset, 143 + row * 24, 3);
                    }
                } else if(equipPanelMode == 2)
                {
                    short menuWidth = (short)(20 + ScriptParser.font.stringWidth("Giai Giai"));
                    short menuHeight = (short)(equipMenuOptions.length * ScriptParser.lineHeight + (equipMenuOptions.length - 1 << 1) + 10);
                    // The equipment menu sits 2 lines below centre, where the item-bag menu sits 2
                    // lines above.
                    short menuTop = (short)((screenHeight - menuHeight) / 2 + 2 * ScriptParser.lineHeight);
                    drawMenu(graphics, equipMenuOptions, equipMenuIndex, menuTop, menuWidth, menuHeight);
                }
            }
            // Gains use cell x 0 of upDownImage with the common digits, losses cell x 7 with
            // yellow digits of the absolute value; a zero delta draws nothing on that row.
            if(attackDelta > 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 0, 0, 7, 7, 0, 137, 9, 20);
                }
                ScriptParser.drawNumber(graphics, attackDelta, 147, 9, commonNumberImage, 6, 7, 20);
            } else if(attackDelta < 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 7, 0, 7, 7, 0, 137, 9, 20);
                }
                ScriptParser.drawNumber(graphics, Math.abs(attackDelta), 147, 9, yellowNumberImage, 6, 7, 20);
            }
            if(defenseDelta > 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 0, 0, 7, 7, 0, 137, 23, 20);
                }
                ScriptParser.drawNumber(graphics, defenseDelta, 147, 23, commonNumberImage, 6, 7, 20);
            } else if(defenseDelta < 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 7, 0, 7, 7, 0, 137, 23, 20);
                }
                ScriptParser.drawNumber(graphics, Math.abs(defenseDelta), 147, 23, yellowNumberImage, 6, 7, 20);
            }
            if(agilityDelta > 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 0, 0, 7, 7, 0, 137, 37, 20);
                }
                ScriptParser.drawNumber(graphics, agilityDelta, 147, 37, commonNumberImage, 6, 7, 20);
            } else if(agilityDelta < 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 7, 0, 7, 7, 0, 137, 37, 20);
                }
                ScriptParser.drawNumber(graphics, Math.abs(agilityDelta), 147, 37, yellowNumberImage, 6, 7, 20);
            }
            if(magicAttackDelta > 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 0, 0, 7, 7, 0, 137, 51, 20);
                }
                ScriptParser.drawNumber(graphics, magicAttackDelta, 147, 51, commonNumberImage, 6, 7, 20);
            } else if(magicAttackDelta < 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 7, 0, 7, 7, 0, 137, 51, 20);
                }
                ScriptParser.drawNumber(graphics, Math.abs(magicAttackDelta), 147, 51, yellowNumberImage, 6, 7, 20);
            }
            if(magicDefenseDelta > 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 0, 0, 7, 7, 0, 137, 65, 20);
                }
                ScriptParser.drawNumber(graphics, magicDefenseDelta, 147, 65, commonNumberImage, 6, 7, 20);
            } else if(magicDefenseDelta < 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 7, 0, 7, 7, 0, 137, 65, 20);
                }
                ScriptParser.drawNumber(graphics, Math.abs(magicDefenseDelta), 147, 65, yellowNumberImage, 6, 7, 20);
            }
            if(maxHpDelta > 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 0, 0, 7, 7, 0, 137, 79, 20);
                }
                ScriptParser.drawNumber(graphics, maxHpDelta, 147, 79, commonNumberImage, 6, 7, 20);
                return;
            }
            if(maxHpDelta < 0)
            {
                if(upDownImage != null)
                {
                    graphics.drawRegion(upDownImage, 7, 0, 7, 7, 0, 137, 79, 20);
                }
                ScriptParser.drawNumber(graphics, Math.abs(maxHpDelta), 147, 79, yellowNumberImage, 6, 7, 20);
            }
            return;
        }
        // Inlay page layout. Example: screenHeight 320, lineHeight 14 and 5 gem rows give listTop
        // 32 + 64 = 96, helpTop 96 + 130 + 10 = 236 and helpHeight 320 - 236 - 27 = 57.
        int listTop = screenHeight / 10 + screenHeight / 5;
        int rowHeight = ScriptParser.lineHeight + 12;
        int helpTop = listTop + gemRowsVisible * (ScriptParser.lineHeight + 12) + 10;
        int helpHeight = screenHeight - (listTop + gemRowsVisible * (ScriptParser.lineHeight + 12) + 10) - 24 - 3;
        UiUtil.drawPanel(graphics, null, 2, 2, screenWidth - 4, screenHeight - 24 - 2, true, 16107599);
        graphics.setColor(13797915);
        graphics.fillRect(5, 5, screenWidth - 10, 55);
        graphics.setColor(16312483);
        graphics.fillRect(5, listTop + gemRowsVisible * (ScriptParser.lineHeight + 12) + 10, screenWidth - 10, screenHeight - (listTop + gemRowsVisible * (ScriptParser.lineHeight + 12) + 10) - 24 - 3);
        ScriptParser.drawText(graphics, "Trang b\u1ecb", 10, 10, 12516348, 408221, 20);
        ScriptParser.drawText(graphics, "B\u1ea3o th\u1ea1ch", 10, 15 + outlineImage.getHeight(), 12516348, 408221, 20);
        if(outlineImage != null)
        {
            graphics.drawImage(outlineImage, 10 + ScriptParser.font.stringWidth("Trang b\u1ecb") + 30, 10 + ScriptParser.lineHeight / 2, 3);
            graphics.drawImage(outlineImage, 10 + ScriptParser.font.stringWidth("Trang b\u1ecb") + 30, 15 + outlineImage.getHeight() + ScriptParser.lineHeight / 2, 3);
        }
        // The equipment being inlaid is the bag item at bagEquipIndex in bag equipSlot, shown in
        // the first slot with its name.
        int equipIndex = GameSession.findEquipIndex(GameSession.bagEquipIds[equipSlot][bagEquipIndex]);
        if(Equip.equipIcons[equipIndex] != null)
        {
            graphics.drawImage(Equip.equipIcons[equipIndex], 10 + ScriptParser.font.stringWidth("Trang b\u1ecb") + 30, 10 + ScriptParser.lineHeight / 2, 3);
            ScriptParser.drawText(graphics, Equip.equipNames[equipIndex], 10 + ScriptParser.font.stringWidth("Trang b\u1ecb") + 30 + 30, 10, 16311264, 5899082, 20);
        }
        if(chosenGemId > 0)
        {
            graphics.drawImage(GameSession.itemIcons[GameSession.findItemIndex(chosenGemId)], 10 + ScriptParser.font.stringWidth("Trang b\u1ecb") + 30,
                    15 + outlineImage.getHeight() + ScriptParser.lineHeight / 2, 3);
            ScriptParser.drawText(graphics, GameSession.itemNames[GameSession.findItemIndex(chosenGemId)], 10 + ScriptParser.font.stringWidth("Trang b\u1ecb") + 30 + 30, 15 + outlineImage.getHeight(),
                    16311264, 5899082, 20);
        }
        // At most gemRowsVisible rows are drawn, fewer for a short list; the dividers shorten by
        // 20 pixels when a scroll bar is needed.
        int rows = gemRowsVisible;
        if(gemList != null)
        {
            if(gemList.length < gemRowsVisible)
            {
                rows = gemList.length;
            }
            int hasScroll = 0;
            if(gemList.length > gemRowsVisible)
            {
                hasScroll = 1;
            }
            int lineWidth = screenWidth - 20;
            for(int i = 0; i < rows; i++)
            {
                graphics.setColor(16709092);
                graphics.fillRect(10, listTop + rowHeight * (i + 1), lineWidth - hasScroll * 20, 1);
                graphics.fillRect(10, listTop + rowHeight * (i + 1) + 2, lineWidth - hasScroll * 20, 1);
                graphics.setColor(4458496);
                graphics.fillRect(10, listTop + rowHeight * (i + 1) + 1, lineWidth - hasScroll * 20, 1);
                graphics.drawImage(outlineImage, 10 + outlineImage.getWidth(), listTop + (rowHeight >> 1) + rowHeight * i, 3);
                if(i + gemScrollTop < gemList.length)
                {
                    int itemIndex = GameSession.findItemIndex(gemList[gemScrollTop + i][0]);
                    graphics.drawImage(GameSession.itemIcons[itemIndex], 10 + outlineImage.getWidth(), listTop + (rowHeight >> 1) + rowHeight * i, 3);
                    // The selected gem gets the cursor, a highlighted name and its name and
                    // description in the help panel ahead of the fixed instructions.
                    if(i + gemScrollTop == selectedGem)
                    {
                        if(arrowImage != null)
                        {
                            graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, 10 + (outlineImage.getWidth() >> 1) + arrowOffset,
                                    listTop + (rowHeight >> 1) + rowHeight * i, 3);
                        }
                        ScriptParser.drawText(graphics, GameSession.itemNames[itemIndex], screenWidth >> 1, listTop + (rowHeight >> 2) + rowHeight * i, 16773120, 15867651, 17);
                        infoPanel.addItems(GameSession.itemNames[itemIndex], screenWidth - 20, 14291704);
                        infoPanel.addItems(GameSession.itemDescriptions[itemIndex], screenWidth - 20, 0);
                    } else
                    {
                        ScriptParser.drawText(graphics, GameSession.itemNames[itemIndex], screenWidth >> 1, listTop + (rowHeight >> 2) + rowHeight * i, 16311264, 5899082, 17);
                    }
                    ScriptParser.drawNumber(graphics, gemList[gemScrollTop + i][1], lineWidth - hasScroll * 20, listTop + (rowHeight >> 1) + rowHeight * i, commonNumberImage, 6, 7, 24);
                }
            }
            if(gemList.length > gemRowsVisible)
            {
                UiUtil.drawArrowScrollBar(graphics, screenWidth - 20, listTop + (rowHeight >> 2), gemRowsVisible * rowHeight - 5, gemList.length, gemRowsVisible, gemScrollTop);
            }
        }
        infoPanel.addItems("N\u00fat \u0111\u1ec3 ch\u1ecdn tr\u00fang b\u1ea3o th\u1ea1ch, n\u00fat l\u00ean xu\u1ed1ng \u0111\u1ec3 di chuy\u1ec3n b\u1ea3o th\u1ea1ch, nh\u1ea5n X\u00e1c nh\u1eadn \u0111\u1ec3 ti\u1ebfn h\u00e0nh kh\u1ea3m, nh\u1ea5n Tr\u1edf v\u1ec1 \u0111\u1ec3 h\u1ee7y",
                screenWidth - 20, 0);
        infoPanel.setBounds(10, helpTop + 3, screenWidth - 20, helpHeight - 6, (helpHeight - 6) / (ScriptParser.lineHeight + 1));
        infoPanel.drawList(graphics, infoPanel, 1, true, false);
        if(effectPlaying && inlayState == 0)
        {
            UiUtil.drawSprite(graphics, effectSprites[0], 10 + ScriptParser.font.stringWidth("Trang b\u1ecb") + 30, 10 + ScriptParser.lineHeight / 2, 0);
            UiUtil.drawSprite(graphics, effectSprites[1], 10 + ScriptParser.font.stringWidth("Trang b\u1ecb") + 30, 15 + outlineImage.getHeight() + ScriptParser.lineHeight / 2, 0);
            // the gem is set into the equipment once the effect has played for a second
            if(System.currentTimeMillis() - effectStartTime >= 1000L)
            {
                // The gem's effect string is "kind,value": kinds 1 to 7 and 9 add value to one
                // bonus field, other kinds add nothing, but the gem is always used up and
                // inlaidCount rises. Example: "2,15" adds 15 to bonusDefense.
                effectPlaying = false;
                GameSession.removeItem(chosenGemId, 1);
                Equip equip = GameSession.bagEquips[equipSlot][bagEquipIndex];
                short[] parts = ScriptParser.splitShorts(GameSession.itemEffects[GameSession.findItemIndex(chosenGemId)], ",");
                if(parts[0] == 1)
                {
                    equip.bonusAttack += parts[1];
                } else if(parts[0] == 2)
                {
                    equip.bonusDefense += parts[1];
                } else if(parts[0] == 3)
                {
                    equip.bonusMagicAttack += parts[1];
                } else if(parts[0] == 4)
                {
                    equip.bonusMagicDefense += parts[1];
                } else if(parts[0] == 5)
                {
                    equip.bonusAgility += parts[1];
                } else if(parts[0] == 6)
                {
                    equip.bonusHp += parts[1];
                } else if(parts[0] == 7)
                {
                    equip.bonusMp += parts[1];
                } else if(parts[0] == 9)
                {
                    equip.bonusCritical += parts[1];
                }
                equip.inlaidCount++;
                chosenGemId = 0;
                // Setting inlayState to 1 keeps the success dialog on screen until input code
                // changes it.
                inlayState = 1;
            }
        }
        if(inlayState == 1)
        {
            UiUtil.drawDialogBox(graphics, "Ch\u00fac m\u1eebng, Kh\u1ea3m trang b\u1ecb th\u00e0nh c\u00f4ng", panel3Image, okNoSoftImage, screenWidth, screenHeight);
        }
    }

    /**
     * Pet detail page with the mode-2 layout; it uses different stat indices and four header bars
     * starting one step lower, and draws flashSprite over the portrait while the pet is flashing.
     */
    private void drawPetDetail(Graphics graphics, CharacterData pet)
    {
        UiUtil.drawPanel(graphics, null, 2, 4, 70, 90, false, 4930862);
        if(portrait != null)
        {
            graphics.setClip(5, 7, 64, 84);
            UiUtil.drawSprite(graphics, portrait, 37, 94, (pet.form - 1) * 3);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if(pet.flashing && flashSprite != null)
        {
            UiUtil.drawSprite(graphics, flashSprite, 37, 94, (pet.form - 1) * 3);
        }
        UiUtil.drawPanel(graphics, null, 2, 97, screenWidth - 4, screenHeight - 97 - 24, false, 16107599);
        UiUtil.drawStatusIcons(graphics, fireImage, commonNumberImage, pet.statusLevels, 12, 110);
        for(int i = 0; i < 4; i++)
        {
            drawStatRow(graphics, 36 + i * 17);
            if(infoShowImage != null)
            {
                graphics.drawRegion(infoShowImage, 0, 14 + i * 14, 26, 14, 0, 91, 24 + i * 17, 17);
            }
        }
        for(int i = 0; i < 5; i++)
        {
            if(i % 2 == 0)
            {
                if(infoShow1Image != null)
                {
                    graphics.drawRegion(infoShow1Image, 0, i * 13, 26, 13, 0, screenWidth / 2 + 2, 110 + i / 2 * 26, 20);
                }
                UiUtil.drawBorderedBox(graphics, screenWidth / 2 + 2 + 26 + 2, 109 + i / 2 * 26, 50, 15, 3877434, 2628388);
            } else
            {
                if(infoShow1Image != null)
                {
                    graphics.drawRegion(infoShow1Image, 0, i * 13, 26, 13, 0, 8, 110 + (i / 2 + 1) * 26, 20);
                }
                UiUtil.drawBorderedBox(graphics, 36, 109 + (i / 2 + 1) * 26, 50, 15, 3877434, 2628388);
            }
        }
        UiUtil.drawShadowText(graphics, pet.name, 91, 6, 8255718, 20);
        // The five lower boxes show stats 7, 9, 15, 11 and 13; the header shows stats[0], the
        // pairs [1]/[2] and [4]/[5], and [20] - [19].
        ScriptParser.drawNumber(graphics, pet.stats[7], screenWidth / 2 + 2 + 26 + 2 + 25, 113, commonNumberImage, 6, 7, 17);
        ScriptParser.drawNumber(graphics, pet.stats[9], 61, 139, commonNumberImage, 6, 7, 17);
        ScriptParser.drawNumber(graphics, pet.stats[15], screenWidth / 2 + 2 + 26 + 2 + 25, 139, commonNumberImage, 6, 7, 17);
        ScriptParser.drawNumber(graphics, pet.stats[11], 61, 165, commonNumberImage, 6, 7, 17);
        ScriptParser.drawNumber(graphics, pet.stats[13], screenWidth / 2 + 2 + 26 + 2 + 25, 165, commonNumberImage, 6, 7, 17);
        ScriptParser.drawNumber(graphics, pet.stats[0], 140, 27, commonNumberImage, 6, 7, 17);
        graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, 140, 44, 17);
        ScriptParser.drawNumber(graphics, pet.stats[1], 134, 44, commonNumberImage, 6, 7, 24);
        ScriptParser.drawNumber(graphics, pet.stats[2], 146, 44, commonNumberImage, 6, 7, 20);
        graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, 140, 61, 17);
        ScriptParser.drawNumber(graphics, pet.stats[4], 134, 61, commonNumberImage, 6, 7, 24);
        ScriptParser.drawNumber(graphics, pet.stats[5], 146, 61, commonNumberImage, 6, 7, 20);
        ScriptParser.drawNumber(graphics, pet.stats[20] - pet.stats[19], 140, 78, commonNumberImage, 6, 7, 17);
    }

    /**
     * A 140-wide dialog centred horizontally at one third of the page height, with count /
     * maxCount between left and right arrows and, when showCost is set, the total unitPrice *
     * count. Example: 3 at price 150 shows 450.
     */
    private void drawQuantityDialog(Graphics graphics, boolean showCost, int maxCount, int unitPrice, int count)
    {
        int boxHeight = ScriptParser.lineHeight + 15 + 6 + 15 + 20;
        int top = screenHeight / 3;
        int left = (screenWidth - 140) / 2;
        UiUtil.drawPanel(graphics, panel3Image, left, top, 140, boxHeight, true, 13728272);
        UiUtil.drawSoftKeys(graphics, okNoSoftImage, "X\u00e1c nh\u1eadn", "Tr\u1edf v\u1ec1", left, top, 140, boxHeight);
        ScriptParser.drawText(graphics, "S\u1ed1 l\u01b0\u1ee3ng:", left + 10, top + 8, 2547412, 411780, 20);
        // Loaded here if missing because enterScreen loads this image only for the tab bar.
        if(scrollArrowsImage == null)
        {
            scrollArrowsImage = ResourceCache.loadImage("/pic/jt2.gf");
        }
        if(scrollArrowsImage != null)
        {
            graphics.drawRegion(scrollArrowsImage, 0, 9, 9, 9, 0, left + ScriptParser.font.stringWidth("S\u1ed1 l\u01b0\u1ee3ng:") + 20 - arrowOffset,
                    top + 8 + ScriptParser.lineHeight / 2, 3);
            graphics.drawRegion(commonNumberImage, 60, 0, 6, 7, 0, left + ScriptParser.font.stringWidth("S\u1ed1 l\u01b0\u1ee3ng:") + 20 + 25,
                    top + 8 + ScriptParser.lineHeight / 2, 3);
            ScriptParser.drawNumber(graphics, count, left + ScriptParser.font.stringWidth("S\u1ed1 l\u01b0\u1ee3ng:") + 20 + 12, top + 8 + ScriptParser.lineHeight / 2, yellowNumberImage,
                    6, 7, 3);
            ScriptParser.drawNumber(graphics, maxCount, left + ScriptParser.font.stringWidth("S\u1ed1 l\u01b0\u1ee3ng:") + 20 + 25 + 12, top + 8 + ScriptParser.lineHeight / 2,
                    commonNumberImage, 6, 7, 3);
            graphics.drawRegion(scrollArrowsImage, 0, 0, 9, 9, 0, left + ScriptParser.font.stringWidth("S\u1ed1 l\u01b0\u1ee3ng:") + 70 + arrowOffset,
                    top + 8 + ScriptParser.lineHeight / 2, 3);
        }
        if(showCost)
        {
            if(moneyImage != null)
            {
                graphics.drawImage(moneyImage, left + 16, top + 8 + ScriptParser.lineHeight + 6, 20);
            }
            // The total's vertical position uses moneyImage's height, so the money image must be
            // loaded whenever showCost is true.
            ScriptParser.drawNumber(graphics, unitPrice * count, screenWidth / 2, top + 8 + ScriptParser.lineHeight + 6 + moneyImage.getHeight() / 2, commonNumberImage, 6, 7, 3);
        }
    }

    /**
     * A 98x3 outlined bar starting at x 76 with a 30x8 tab above its left end; callers draw a
     * label into the tab at x 91.
     */
    private static void drawStatRow(Graphics graphics, int y)
    {
        graphics.setColor(14874367);
        graphics.fillRect(76, y, 98, 3);
        graphics.setColor(874111);
        graphics.drawRect(76, y, 98, 3);
        graphics.fillRect(76, y - 8, 30, 8);
        graphics.setColor(14874367);
        graphics.fillRect(77, y - 7, 28, 9);
    }

    /**
     * Pop-up menu centred horizontally at the given top; rows are lineHeight + 2 apart from top +
     * 5, and the selected row is highlighted with the cursor at the box's left edge.
     */
    private void drawMenu(Graphics graphics, String[] options, int selected, int top, int width, int height)
    {
        UiUtil.drawPanel(graphics, panel3Image, (screenWidth - width) / 2, top, width, height, true, 13728272);
        for(int i = 0; i < options.length; i++)
        {
            if(i == selected)
            {
                ScriptParser.drawSelectedText(graphics, options[i], screenWidth / 2, top + 5 + i * (ScriptParser.lineHeight + 2));
                if(arrowImage != null)
                {
                    graphics.drawRegion(arrowImage, 0, 0, 15, 15, 0, (screenWidth - width) / 2 + arrowOffset, top + 5 + ScriptParser.lineHeight / 2 + i * (ScriptParser.lineHeight + 2), 3);
                }
            } else
            {
                ScriptParser.drawText(graphics, options[i], screenWidth / 2, top + 5 + i * (ScriptParser.lineHeight + 2), 15921628, 5840209, 17);
            }
        }
    }

    /**
     * Only id 0 is handled: the entered text becomes the selected pet's name and the pet page
     * returns to its list; other ids are ignored.
     */
    public final void report(int id, String text)
    {
        if(id == 0)
        {
            pets[selectedPet].name = text;
            petPanelMode = 0;
        }
    }

    /**
     * The duration is counted in painted page frames, not milliseconds; a new message replaces any
     * message still showing.
     */
    public final void showMessage(String text, int duration)
    {
        this.messageText = text;
        this.messageTimer = duration;
        messageShown = true;
    }

    private void drawMessage(Graphics graphics)
    {
        if(messageShown)
        {
            // While frames remain, a box sized to the wrapped lines is centred on the page and the
            // counter drops by one. Example: duration 30 shows the box for 30 frames, and the 31st
            // call clears the message. Empty text still uses up frames without drawing anything.
            if(messageTimer > 0)
            {
                if(messageText != null && !messageText.equals(""))
                {
                    String[] lines = ScriptParser.wrapLines(messageText, screenWidth - 32);
                    UiUtil.drawPanel(graphics, null, 12, screenHeight / 2 - lines.length * ScriptParser.lineHeight / 2 - 5, screenWidth - 24, lines.length * ScriptParser.lineHeight + 10, false,
                            14124571);
                    for(int i = 0; i < lines.length; i++)
                    {
                        graphics.setColor(0);
                        graphics.drawString(lines[i], screenWidth / 2, screenHeight / 2 - lines.length * ScriptParser.lineHeight / 2 + i * ScriptParser.lineHeight, 17);
                    }
                }
                messageTimer--;
                return;
            }
            messageText = null;
            messageShown = false;
        }
    }
}
