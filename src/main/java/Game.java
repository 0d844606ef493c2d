/*
 * Holds the program's shared static state (screen objects, options, key codes, texts, art and the
 * loaded level) and the helpers that act on it. Options go to and from record stores as single
 * records: one byte for a boolean, four big-endian bytes for an int, UTF-8 for a string. loadLevel
 * replaces the layer manager, sprite lists, arrays and grids, then reads the header, the map rows
 * and the things placed on them. It clears pending in place and stores the hero in clock.player,
 * so both must exist before a level loads.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's state and its shared helpers: the MIDlet's screens, the saved options, the keys, the
 * texts, the art, and the level that is loaded (map layers, sprite lists, pools and triggers).
 */
public final class Game
{
  public static tanksMidlet midlet;
  public static Display display;
  public static AppManager app;
  public static GameCanvas canvas;
  public static MenuScreen menu;
  public static IntroScreen intro;
  public static Clock clock;
  public static Object dialog;
  public static Player player;			// the music
  public static Vector pending;			// GameEvents waiting for their time
  public static int alphaLevels;
  public static int screenState;
  public static boolean loading;
  /**
   * Default size only; initScreens replaces it with the canvas's real size.
   */
  public static int screenWidth = 176;
  public static int screenHeight = 208;

  // options
  public static boolean soundOn, musicOn, vibrateOn, vibrateHint, fullScreen;
  public static int soundVolume, lastSave, statValue;
  public static int tier = 1;			// graphics detail level, 1..6
  public static String numbersData;
  public static String language = "rus";

  public static String version = "";
  public static String versionTag = "v[VER]";
  public static String defaultWebUrl = "http://localhost:8080";
  public static String defaultWapUrl = "http://localhost:8080/wap";
  public static String webUrl = "[WEB]";
  public static String wapUrl = "[WAP]";
  public static String siteUrl = "[WEB]/news.txt";
  public static long transferredBytes;

  /**
   * Negative codes are game keys; positive ones are digit characters ('2' is 50, '5' is 53).
   * keyBack shares -7 with keySoftRight and keyOk shares -5 with keyFire, so each pair reacts to
   * the same key.
   */
  public static int keyUp = -1, keyDown = -2, keyLeft = -3, keyRight = -4, keyFire = -5;
  public static int keyUp2 = 50, keyDown2 = 56, keyLeft2 = 52, keyRight2 = 54, keyFire2 = 53;
  public static int keySoftLeft = -6, keySoftRight = -7, keyStart = 49, keyPause = 35, keyBack = -7;
  public static int keyHome = 51, keyMenu = -6, keyOk = -5, keyCancel = -8;
  public static int actionUp = 50, actionDown = 56, actionBack = 48;

  // texts: hints, the HUD and the menu, Russian unless a language resource replaces them
  public static String[] texts = {
    "Полностью заряжен", "Это враг", "Здесь ничего нет", "Золото", "Убито", "Пауза", "Победа!", "Поражение",
    "Новая игра", "Настройки", "Инфо", "Новости", "SMS другу", "Выход", "Звук", "Музыка", "Вибрация",
    "Громкость", "Детализация", "Полный экран", "Режим", "Назад", "вкл", "выкл", "Загрузка...",
    "Отправлено", "Ошибка", "Номер", "Отправить", "Трафик", "байт", "Авиаудар" };
  /**
   * These are copied from texts once, when the class loads, so setLanguage has to copy them again
   * after it changes texts.
   */
  public static String hintCharged = texts[0], hintEnemy = texts[1], hintNothing = texts[2];

  // art
  public static Image unitImage1, unitImage2, unitImage3, unitImage4, spawnImage, playerTankImage, enemyTankImage;
  public static Image spriteSheet, explosionImage, bigExplosionImage, plasmaImage, bigPlasmaImage, bigRedImage;
  public static Image overlaySheet, particleSheetLarge, particleSheetSmall, creatureSheet, debrisSheet, cellImage;
  public static Image tileImage, blockerImage, bonusImage, markerImage, missileImage, cloudImage, floaterImage;

  // the level
  public static LayerManager layers = new LayerManager();
  public static TiledLayer terrain, blockLayer, decorLayer, scorchLayer;
  public static int mapCols, mapRows;
  public static int level = 1;			// the stage, 1..5
  public static int difficulty;			// the mission code of the stage
  public static Vector units = new Vector();	// actors
  public static Vector shells = new Vector();
  public static Vector removed = new Vector();
  public static Vector effects = new Vector();
  public static Vector creatures = new Vector();
  public static Vector particles = new Vector();
  public static Vector bonuses = new Vector();
  public static Tank[] tanks = new Tank[40];
  public static Blocker[] blockers = new Blocker[20];
  public static Blocker[] targets = new Blocker[0];
  public static Actor[] heroes = new Actor[1];
  public static Actor[] guards = new Actor[0];
  public static int guardCount;
  public static Unit[] hazards = new Unit[0];
  public static int hazardCount;
  /**
   * Aliases of blockers and tanks; loadLevel sets them again after it makes new arrays, otherwise
   * they would keep the old ones.
   */
  public static Object[] wallsA = blockers, wallsB = tanks;
  public static Object[] unitSlots = new Object[0];
  public static int[] unitCellX = new int[0], unitCellY = new int[0];
  public static int[] slots = new int[0];	// the power-up kind each trigger drops
  /**
   * One cell per trigger plus a last cell holding 100; before any level is loaded only that last
   * cell exists.
   */
  public static char[] slotState = { 100 };
  public static int[] slotFlags = new int[0], slotX = new int[0], slotY = new int[0];
  public static int enemyPool1, enemyPool2, enemyPool3, enemyPool4, enemyPool5, enemyPool6, enemyPool7, enemyPool8;
  public static int playerPool1, playerPool2, playerPool3, playerPool4, playerPool5, playerPool6, playerPool7, playerPool8;
  public static int enemyPoolCount;
  public static boolean bonusMode, bonusActive, teamCollide = true, allyBlocks, ignoreTerrain, showBonusText = true;
  public static int bonusScore, searchRange = 8, spares, tankCount;

  private static final Random rnd = new Random();

  // uniform in [min, max)
  public static int randomInt(int min, int max)
  {
    // The unsigned shift makes the value non-negative, so the remainder stays in [0, max - min);
    // randomInt(-6, 7) gives -6..6, and max <= min returns min.
    return max <= min ? min : min + (rnd.nextInt() >>> 1) % (max - min);
  }

  private static byte[] readRecord(String store, int id)
  {
    // The store is opened without being created, so a missing store, a missing record or any other
    // failure returns null and the caller's default is used.
    try {
      RecordStore rs = RecordStore.openRecordStore(store, false);
      try {
        return rs.getRecord(id);
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
      return null;
    }
  }

  public static boolean readBool(String store, int id, boolean def)
  {
    byte[] r = readRecord(store, id);
    // Any non-zero first byte reads as true.
    return r == null || r.length == 0 ? def : r[0] != 0;
  }

  public static int readInt(String store, int id, int def)
  {
    byte[] r = readRecord(store, id);
    // The first byte keeps its sign and the rest are unsigned; bytes 0, 0, 1, 44 give 300. A
    // record shorter than four bytes gives the default.
    return r == null || r.length < 4 ? def : (r[0] << 24) | ((r[1] & 255) << 16) | ((r[2] & 255) << 8) | (r[3] & 255);
  }

  public static String readString(String store, int id, String def)
  {
    byte[] r = readRecord(store, id);
    try {
      // An empty record, as written for a null value, reads back as the default.
      return r == null || r.length == 0 ? def : new String(r, "UTF-8");
    } catch (Exception e) {
      return def;
    }
  }

  // stores one record, adding empty records below it where the store is shorter
  public static void writeRecord(String store, int id, byte[] data)
  {
    try {
      RecordStore rs = RecordStore.openRecordStore(store, true);
      try {
        // Record IDs start at 1, so empty records are added until the ID exists and setRecord can
        // succeed; for a new store and id 3, records 1, 2 and 3 are added and 3 is then set.
        while (rs.getNextRecordID() <= id)
          rs.addRecord(null, 0, 0);
        rs.setRecord(id, data, 0, data.length);
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
      // A failure is only printed, and the value is not saved.
      e.printStackTrace();
    }
  }

  public static void writeBool(String store, int id, boolean value)
  {
    writeRecord(store, id, new byte[] { (byte) (value ? 1 : 0) });
  }

  public static void writeInt(String store, int id, int value)
  {
    // High byte first, the order readInt expects: 300 is stored as 0, 0, 1, 44.
    writeRecord(store, id, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
  }

  public static void writeString(String store, int id, String value)
  {
    try {
      // A null value is stored as an empty record.
      writeRecord(store, id, value == null ? new byte[0] : value.getBytes("UTF-8"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String replaceToken(String token, String text, String value)
  {
    int i = text == null ? -1 : text.indexOf(token);
    // Only the first occurrence is replaced, and null text comes back as null;
    // replaceToken("[VER]", "v[VER]", "2") gives "v2".
    return i < 0 ? text : text.substring(0, i) + value + text.substring(i + token.length());
  }

  /**
   * True when no overlay showing frame fA, fB or fC already covers the cell or a neighbour, so a new
   * one may be made; exclude is an overlay that is finishing.
   */
  public static boolean checkCell(int col, int row, Overlay exclude, int fA, int fB, int fC)
  {
    if (Overlay.instances != null)
      for (int i = 0; i < Overlay.instances.size(); i++) {
        Overlay ov = (Overlay) Overlay.instances.elementAt(i);
        int frame = ov.getFrame();
        // An overlay's cell is taken 40 px right of and below its corner. An overlay at (60, 100)
        // falls on cell (5, 7) and so blocks columns 4..6 and rows 6..8.
        if (ov != exclude && (frame == fA || frame == fB || frame == fC)
            && Math.abs((ov.getX() + 40) / 20 - col) <= 1 && Math.abs((ov.getY() + 40) / 20 - row) <= 1)
          return false;
      }
    return true;
  }

  /**
   * The language comes from the handset's locale and the web address from the Web-Url attribute of
   * the JAD, the built-in one otherwise.
   */
  public static void initResources()
  {
    String locale = System.getProperty("microedition.locale");
    // A locale starting with "ru", in any case, picks Russian; any other locale, or none, picks
    // English.
    language = locale != null && locale.toLowerCase().startsWith("ru") ? "rus" : "eng";
    String url = midlet.getAppProperty("Web-Url");
    if (url != null && url.length() > 0) {
      defaultWebUrl = url;
      // The WAP address is always the web address with "/wap" appended.
      defaultWapUrl = url + "/wap";
    }
  }

  private static Image load(String name)
  {
    try {
      // Images come from the root of the JAR; a missing one is printed and comes back as null.
      return Image.createImage("/" + name + ".png");
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  // loads the art
  public static void start()
  {
    unitImage1 = load("unit1");
    unitImage2 = load("unit2");
    unitImage3 = load("unit3");
    unitImage4 = load("unit4");
    spawnImage = load("tank");
    playerTankImage = load("bar_player");
    enemyTankImage = load("bar_enemy");
    spriteSheet = load("shells");
    explosionImage = load("expl");
    bigExplosionImage = load("expl_big");
    particleSheetLarge = load("particles_large");
    particleSheetSmall = load("particles_small");
    creatureSheet = load("creatures");
    debrisSheet = load("debris");
    tileImage = load("tiles");
    blockerImage = load("blocker");
    bonusImage = load("spawn");
    markerImage = load("marker");
    missileImage = load("missile");
    cloudImage = load("clouds");
    floaterImage = load("floaters");
  }

  public static void initScreens()
  {
    // Full-screen mode is set first because the canvas size depends on it; cellImage is a mutable
    // off-screen image of that size.
    canvas.setFullScreenMode(fullScreen);
    screenWidth = canvas.getWidth();
    screenHeight = canvas.getHeight();
    cellImage = Image.createImage(screenWidth, screenHeight);
  }

  public static void initDisplay()
  {
    display.setCurrent(canvas);
  }

  // one text per line of a UTF-16 resource, in the order of texts
  public static String[] readTexts(String lang)
  {
    return HttpFetcher.split(new ResourceReader(app).readResource("/lang_" + lang + ".txt"), '\n');
  }

  public static void setLanguage(String lang)
  {
    String[] read = readTexts(lang);
    // Only the first eight entries (the three hints, the two HUD labels, pause, win and loss) are
    // replaced; the menu texts keep their built-in values.
    for (int i = 0; i < 8 && i < read.length; i++)
      texts[i] = read[i];
    hintCharged = texts[0];
    hintEnemy = texts[1];
    hintNothing = texts[2];
  }

  public static void showBonus(int points)
  {
    clock.hint = "+" + points;
    // Clock counts this down once a tick and clears the hint at zero.
    clock.hintTimer = 30;
  }

  public static long usedHeap()
  {
    Runtime r = Runtime.getRuntime();
    // Kilobytes.
    return (r.totalMemory() - r.freeMemory()) / 1024;
  }

  // a map trigger drops its power-up on its cell
  public static void activateSlot(int slot)
  {
    // slotX and slotY are cells, and the kind comes from slots, which loadLevel sets to 0 for
    // every trigger.
    Creature.createAt(slotX[slot], slotY[slot], slots[slot]);
  }

  private static TiledLayer newLayer()
  {
    // One tile is 20 px and every cell starts as 0, which is empty.
    return new TiledLayer(mapCols, mapRows, tileImage, 20, 20);
  }

  private static int[] numbers(String line)
  {
    // The first word is the keyword and is skipped: "attack 3 12" gives {3, 12}.
    String[] parts = HttpFetcher.split(line.trim() + " ", ' ');
    int[] result = new int[parts.length - 1];
    for (int i = 1; i < parts.length; i++)
      result[i - 1] = Integer.parseInt(parts[i]);
    return result;
  }

  /**
   * Builds level n from /level[n].txt: "stage", "mission", "attack" (how near in cells, and on the
   * distance map, enemies start to hunt the player), "enemies" and "allies" lines (the pools of unit
   * classes 1..8), then "map" and one line of characters a row. Tiles: '.' free, 'b' brick,
   * '#' hard, '@' permanent, ',' passable scrub, '=' road. Things on a free cell: 'P' the player,
   * 'E'/'F' enemy/allied spawn points, 'T'/'U' enemy/allied turrets, 'X'/'Y' enemy/allied blockers,
   * 'S' a trigger that drops a power-up when shot or blasted, 'C' a power-up.
   */
  public static void loadLevel(int n) throws Exception
  {
    // Bytes are taken as characters, so only single-byte text reads correctly; dropping '\r' makes
    // CRLF files split the same way. A missing file leaves in null, and the first read throws.
    InputStream in = Game.class.getResourceAsStream("/level" + n + ".txt");
    StringBuffer sb = new StringBuffer();
    for (int ch; (ch = in.read()) != -1;)
      if (ch != '\r')
        sb.append((char) ch);
    in.close();
    String[] lines = HttpFetcher.split(sb.toString(), '\n');
    int first = 0;
    // Header lines may come in any order, and unknown keywords are parsed and ignored. A file with
    // no "map" line runs off the end of lines and throws.
    while (!lines[first].equals("map")) {
      int[] v = numbers(lines[first]);
      if (lines[first].startsWith("stage"))
        level = v[0];
      else if (lines[first].startsWith("mission"))
        difficulty = v[0];
      else if (lines[first].startsWith("attack")) {
        MapUnit.attackMultiplier = v[0];
        MapUnit.attackThreshold = v[1];
      }
      else if (lines[first].startsWith("enemies")) {
        enemyPool1 = v[0]; enemyPool2 = v[1]; enemyPool3 = v[2]; enemyPool4 = v[3];
        enemyPool5 = v[4]; enemyPool6 = v[5]; enemyPool7 = v[6]; enemyPool8 = v[7];
      } else if (lines[first].startsWith("allies")) {
        playerPool1 = v[0]; playerPool2 = v[1]; playerPool3 = v[2]; playerPool4 = v[3];
        playerPool5 = v[4]; playerPool6 = v[5]; playerPool7 = v[6]; playerPool8 = v[7];
      }
      first++;
    }
    first++;
    // Every line after "map" is a row, and the width comes from the first row; a shorter row makes
    // charAt throw below.
    mapRows = lines.length - first;
    mapCols = lines[first].length();
    enemyPoolCount = enemyPool1 + enemyPool2 + enemyPool3 + enemyPool4 + enemyPool5 + enemyPool6 + enemyPool7 + enemyPool8;

    layers = new LayerManager();
    units = new Vector();
    shells = new Vector();
    removed = new Vector();
    effects = new Vector();
    creatures = new Vector();
    particles = new Vector();
    bonuses = new Vector();
    // Cleared rather than replaced, so other holders of the same Vector see it empty.
    pending.removeAllElements();
    tanks = new Tank[40];
    blockers = new Blocker[20];
    wallsA = blockers;
    wallsB = tanks;
    Overlay.instances = null;
    Debris.instances = new Vector();
    // With occupancy null, Actor.isBlocked skips the tank check until turrets fill it.
    Tank.occupancy = null;
    Tank.playerUnitCount = Tank.enemyUnitCount = 0;
    Actor.unitGrid = new int[mapCols][mapRows];
    Blocker.blockGrid = new int[mapCols][mapRows];
    for (int c = 0; c < mapCols; c++)
      for (int r = 0; r < mapRows; r++)
        Actor.unitGrid[c][r] = Blocker.blockGrid[c][r] = -1;
    MapUnit.distanceMap = null;

    // the slot markers, front to back, then the map layers
    int[] order = { 16, 15, 14, 13, 12, 11, 10, 9, 8, 6, 5, 4, 3, 18 };
    for (int i = 0; i < order.length; i++)
      layers.append(new IndexedSprite(order[i], markerImage));
    terrain = newLayer();
    blockLayer = newLayer();
    decorLayer = newLayer();
    scorchLayer = newLayer();
    layers.append(scorchLayer);
    layers.append(blockLayer);
    layers.append(terrain);
    layers.append(decorLayer);

    Vector found = new Vector();
    for (int r = 0; r < mapRows; r++)
      for (int c = 0; c < mapCols; c++) {
        char ch = lines[first + r].charAt(c);
        // 'b', '#', '@' and ',' become tiles 1, 9, 12 and 14. tryStep lets a sprite onto terrain
        // tiles of 14 and up, so only scrub is passable.
        int tile = "b#@,".indexOf(ch);
        if (tile >= 0)
          terrain.setCell(c, r, new int[] { 1, 9, 12, 14 }[tile]);
        else if (ch == '=')
          decorLayer.setCell(c, r, 24);
        else if (ch != '.')
          found.addElement(new int[] { ch, c, r });
      }
    MapUnit.resetDistanceMap(-1, -1);

    // Triggers are counted first so the slot arrays can be sized.
    int slotCount = 0;
    for (int i = 0; i < found.size(); i++)
      if (((int[]) found.elementAt(i))[0] == 'S')
        slotCount++;
    slots = new int[slotCount];
    slotFlags = new int[slotCount];
    slotX = new int[slotCount];
    slotY = new int[slotCount];
    slotState = new char[slotCount + 1];
    slotState[slotCount] = 100;
    Vector targetList = new Vector();
    slotCount = 0;
    for (int i = 0; i < found.size(); i++) {
      int[] f = (int[]) found.elementAt(i);
      int c = f[1], r = f[2];
      switch (f[0]) {
        case 'P':
          // The hero stands on its cell's corner (cell times 20 px), with 24x24 frames drawn 2 px
          // up and left.
          Actor hero = new Actor(unitImage1, c * 20, r * 20, -2, -2, false, 24, 24, 16, markerImage, 1);
          hero.friendly = true;
          hero.sprite.setFrame(4);
          // Health 10 of 10, and weapon level 1.
          hero.setBounds(10, 10, 0, 1, 0, 0);
          // Faces up, with four frames per direction.
          hero.setStep(2, 4, 0);
          // Two air strikes and two repairs; Clock.steer opens a cursor only while the matching
          // count is above 0.
          hero.ammo[15] = hero.ammo[16] = 2;
          // The hero is stopped by terrain and blocks only, not by decor or scorch marks.
          hero.layers.addElement(terrain);
          hero.layers.addElement(blockLayer);
          // A second 'P' replaces the first as the player.
          clock.player = hero;
          heroes[0] = hero;
          break;
        case 'E':
        case 'F':
          // 'F' gives kind 0 and 'E' kind 1.
          Bonus b = new Bonus(bonusImage, c * 20, r * 20, f[0] == 'F' ? 0 : 1);
          b.count = 99;
          bonuses.addElement(b);
          break;
        case 'T':
        case 'U':
          Tank.spawn(1, c, r, false, 0, f[0] == 'U');
          break;
        case 'X':
        case 'Y':
          // Health 20. The constructor takes a free slot in blockers and marks the 2x2 cells in
          // blockGrid.
          targetList.addElement(new Blocker(blockerImage, c, r, f[0] == 'Y', 20, 0));
          break;
        case 'S':
          slots[slotCount] = 0;
          slotFlags[slotCount] = 0x18;
          slotX[slotCount] = c;
          slotY[slotCount] = r;
          // slotCount goes up here as the index of the next trigger.
          slotState[slotCount++] = 1;
          break;
        case 'C':
          // A random kind from 0 to 5, below the limit of 6 that Clock.pickUp accepts.
          Creature.createAt(c, r, randomInt(0, 6));
          break;
      }
    }
    targets = new Blocker[targetList.size()];
    targetList.copyInto(targets);
    // Fills unitGrid from units as they stand once the map is placed.
    Actor.rebuildGrid();
  }
}
