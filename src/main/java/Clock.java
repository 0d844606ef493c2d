import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game round and its loop: one tick moves the player by the keys, updates every list of the
 * level, fires due GameEvents, counts down shake and hint, moves the camera and decides the end.
 */
public final class Clock
{
  public static long ticks = 0L;
  public static boolean running = false;
  public static boolean exiting = false;
  public static int optionMode = 1;

  public Actor player;
  public GameSprite activeUnit;			// what the keys move: the player or a cursor
  public Missile missile;
  public Tank selectedTank;
  public int cameraX, cameraY;			// tenths of a pixel
  public int shakeFrames, shakeAmount;
  public String hint = "";
  public int hintTimer;
  public boolean paused, frozen, modal, placing, targeting, waitingPrompt, playerHidden, active;
  public boolean freezeTimers, lockedBuilds, ceasefire;
  public int bonusReady, enemyCount, enemyCost, playerCount, playerCost;
  public int cellX, cellY;			// the next random cell
  public int result;				// 1 won, -1 lost, 0 while the round runs
  private int heldKey = 0;
  private Timer timer;

  public static boolean isWalkable(int col, int row)
  {
    return col >= 0 && row >= 0 && col < Game.mapCols && row < Game.mapRows;
  }

  // a shell leaves a scorch mark on the cell it struck
  public static void markCell(int col, int row)
  {
    Game.scorchLayer.setCell(col, row, 34);
  }

  public static void clearCell(int col, int row)
  {
    Tank.occupancy[col][row] = -1;
  }

  public void pickRandomCell()
  {
    this.cellX = Game.randomInt(0, Game.mapCols);
    this.cellY = Game.randomInt(0, Game.mapRows);
  }

  public void startLevel(int n) throws Exception
  {
    stop();
    this.player = null;
    this.missile = null;
    this.selectedTank = null;
    this.paused = this.frozen = this.modal = this.placing = this.targeting = this.waitingPrompt = false;
    this.playerHidden = this.active = false;
    this.shakeFrames = this.hintTimer = this.result = this.heldKey = 0;
    this.enemyCount = this.playerCount = 0;
    this.hint = "";
    Game.loadLevel(n);
    this.activeUnit = this.player;
    moveCamera();
    running = true;
    Game.screenState = 1;
    final BackgroundTask task = new BackgroundTask();
    // clouds drift from detail level 5, floaters hang over the map from 4
    for (int i = 0; i < 3 && Game.tier >= 5; i++)
      Wanderer.instances.addElement(new Wanderer(Game.cloudImage, 0));
    for (int i = 0; i < 2 && Game.tier >= 4; i++)
      PickupSprite.activeList.addElement(new PickupSprite(Game.floaterImage, i, Game.randomInt(0, Game.mapCols), Game.randomInt(0, Game.mapRows)));
    this.timer = new Timer();
    // the drift runs between the round's ticks, never inside one
    this.timer.schedule(new TimerTask() {
      public void run()
      {
        synchronized (Clock.this) {
          task.run();
        }
      }
    }, 100L, 100L);
  }

  public void stop()
  {
    running = false;
    if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
      BackgroundTask.clearFloaters();
      BackgroundTask.clearDrifters();
    }
  }

  public void keyPressed(int key)
  {
    if (!running)
      return;
    if (key == Game.keyPause) {
      this.paused = !this.paused;
      return;
    }
    if ((key == Game.keyBack || key == Game.keySoftRight) && this.activeUnit instanceof Unit) {
      ((Unit) this.activeUnit).explode(true);
      return;
    }
    if (key == Game.keyBack || key == Game.keySoftRight) {
      finish(-1);
      return;
    }
    this.heldKey = key;
  }

  public void keyReleased(int key)
  {
    if (key == this.heldKey)
      this.heldKey = 0;
  }

  private static int directionOf(int key)
  {
    if (key == Game.keyUp || key == Game.keyUp2) return 2;
    if (key == Game.keyDown || key == Game.keyDown2) return 0;
    if (key == Game.keyLeft || key == Game.keyLeft2) return 1;
    if (key == Game.keyRight || key == Game.keyRight2) return 3;
    return -1;
  }

  private void steer()
  {
    if (this.player == null || this.playerHidden)
      return;
    int dir = directionOf(this.heldKey);
    boolean fire = this.heldKey == Game.keyFire || this.heldKey == Game.keyFire2 || this.heldKey == Game.keyOk;
    if (this.modal) {
      Unit cursor = (Unit) this.activeUnit;
      if (dir >= 0 && cursor.frameCount == 0) {
        cursor.queueTurn(dir);
        cursor.tryStep(dir, false);
      } else if (fire)
        cursor.explode(false);
      return;
    }
    if (this.activeUnit != this.player)
      return;
    if ((this.heldKey == Game.keyStart && this.player.ammo[15] > 0) || (this.heldKey == Game.keyHome && this.player.ammo[16] > 0)) {
      startCursor(this.heldKey == Game.keyStart ? 15 : 24);
      return;
    }
    if (dir >= 0 && this.player.frameCount == 0) {
      if (this.player.direction != dir)
        this.player.queueTurn(dir);
      else
        this.player.tryStep(dir, false);
    } else if (fire && this.player.cooldown == 0) {
      this.player.tryShoot(1, 1);
      this.player.cooldown = 10;
    }
  }

  /**
   * The air-strike (kind 15) or repair (kind 24) cursor starts a cell ahead of the player and takes
   * the keys; its fuse keeps shells and tanks from treating it as a shell.
   */
  private void startCursor(int kind)
  {
    Unit cursor = Unit.spawnUnit(this.player.posX, this.player.posY, 0, kind, 0, this.player.direction, this.player, true, true);
    cursor.setFuse(0);
    this.activeUnit = cursor;
    this.modal = true;
    this.placing = kind == 15;
    this.targeting = kind == 24;
    this.heldKey = 0;
  }

  private static Object[] copy(Vector v)
  {
    Object[] a = new Object[v == null ? 0 : v.size()];
    if (v != null)
      v.copyInto(a);
    return a;
  }

  public void tick()
  {
    if (!running || this.paused)
      return;
    ticks += 1L;
    steer();
    // while a cursor is placed the tanks hold still, as the shells do
    if (ticks % 100L == 1L && !this.modal) {
      spawnFrom(false);
      spawnFrom(true);
    }
    if (ticks % 300L == 0L)
      Creature.spawnRandom();
    Object[] list = copy(this.modal ? null : Game.units);
    for (int i = 0; i < list.length; i++)
      ((Actor) list[i]).update();
    Actor.rebuildGrid();
    // the distance map to the player starts again from each cell the player reaches
    if (this.player != null && !this.playerHidden) {
      int col = (this.player.posX + 10) / 20, row = (this.player.posY + 10) / 20;
      if (col != MapUnit.focusX || row != MapUnit.focusY)
        MapUnit.resetDistanceMap(col, row);
      MapUnit.propagateDistance(col, row);
    }
    for (int i = 0; i < 40 && !this.modal; i++)
      if (Game.tanks[i] != null)
        Game.tanks[i].update();
    list = copy(Game.shells);
    for (int i = 0; i < list.length; i++)
      ((Unit) list[i]).update();
    for (int i = 0; i < Game.removed.size(); i++)
      Game.shells.removeElement(Game.removed.elementAt(i));
    Game.removed.removeAllElements();
    list = copy(Game.effects);
    for (int i = 0; i < list.length; i++) {
      Explosion e = (Explosion) list[i];
      e.update();
      if (e.hidden)
        Game.effects.removeElement(e);
    }
    list = copy(Debris.instances);
    for (int i = 0; i < list.length; i++)
      ((Debris) list[i]).update();
    list = copy(Game.creatures);
    for (int i = 0; i < list.length; i++) {
      Creature c = (Creature) list[i];
      c.update();
      pickUp(c);
      if (c.hidden)
        Game.creatures.removeElement(c);
    }
    list = copy(Game.particles);
    for (int i = 0; i < list.length; i++)
      ((Particle) list[i]).update();
    list = copy(Overlay.instances);
    for (int i = 0; i < list.length; i++)
      ((Overlay) list[i]).advance();
    if (this.missile != null)
      this.missile.update();
    list = copy(Game.pending);
    for (int i = 0; i < list.length; i++)
      ((GameEvent) list[i]).fireIfDue();
    if (this.shakeFrames > 0)
      this.shakeFrames -= 1;
    if (this.hintTimer > 0 && --this.hintTimer == 0)
      this.hint = "";
    moveCamera();
    if (this.player == null || this.player.health <= 0)
      finish(-1);
    else if (enemiesLeft() == 0)
      finish(1);
  }

  // one unit of the first class left in a side's pools, from one of its open spawn points
  private static void spawnFrom(boolean friendly)
  {
    int[] pools = friendly
      ? new int[] { Game.playerPool1, Game.playerPool2, Game.playerPool3, Game.playerPool4, Game.playerPool5, Game.playerPool6, Game.playerPool7, Game.playerPool8 }
      : new int[] { Game.enemyPool1, Game.enemyPool2, Game.enemyPool3, Game.enemyPool4, Game.enemyPool5, Game.enemyPool6, Game.enemyPool7, Game.enemyPool8 };
    for (int k = 0; k < 8; k++)
      if (pools[k] > 0) {
        MapUnit.spawnUnit(k + 1, friendly, 0, Game.markerImage);
        return;
      }
  }

  /**
   * An actor on a lying power-up takes it until its timer runs out; one that already holds a timed
   * power-up only has that one's timer renewed. A power-up whose timer has run out is removed.
   */
  private static void pickUp(Creature c)
  {
    if (c.timer == 0) {
      c.removeFromWorld();
      return;
    }
    if (!c.isVisible() || c.kind >= 6)
      return;
    for (int i = 0; i < Game.units.size(); i++) {
      Actor a = (Actor) Game.units.elementAt(i);
      if (a.frameCount == 0 && a.isAtCell((c.posX + 10) / 20, (c.posY + 10) / 20)) {
        c.setVisible(false);
        c.attachTo(a, 1125 + a.counters[0] * 25 * 15 + 24);
        if (c.timer == -1)
          c.removeFromWorld();
        return;
      }
    }
  }

  // enemy actors, turrets and the units still in the enemy pools
  private static int enemiesLeft()
  {
    int n = Tank.enemyUnitCount + Game.enemyPool1 + Game.enemyPool2 + Game.enemyPool3 + Game.enemyPool4
        + Game.enemyPool5 + Game.enemyPool6 + Game.enemyPool7 + Game.enemyPool8;
    for (int i = 0; i < Game.units.size(); i++)
      if (!((Actor) Game.units.elementAt(i)).friendly)
        n++;
    return n;
  }

  // the round is over: the menu comes back once the loader has finished
  private void finish(int outcome)
  {
    this.result = outcome;
    stop();
    Game.midlet.loading = true;
    new StartupThread().start();
  }

  private void moveCamera()
  {
    GameSprite focus = this.activeUnit != null ? this.activeUnit : this.player;
    if (focus == null)
      return;
    int x = focus.posX + 10 - Game.screenWidth / 2;
    int y = focus.posY + 10 - Game.screenHeight / 2;
    this.cameraX = 10 * Math.max(0, Math.min(x, Game.mapCols * 20 - Game.screenWidth));
    this.cameraY = 10 * Math.max(0, Math.min(y, Game.mapRows * 20 - Game.screenHeight));
  }

  public void paint(Graphics g, int width, int height)
  {
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    int shake = this.shakeFrames > 0 ? Game.randomInt(-this.shakeAmount, this.shakeAmount + 1) : 0;
    Game.layers.setViewWindow(this.cameraX / 10 + shake, this.cameraY / 10, width, height);
    Game.layers.paint(g, 0, 0);
    g.setColor(0xffff00);
    String line = Game.texts[3] + ": " + (this.player == null ? 0 : this.player.gold) + "  "
        + Game.texts[4] + ": " + (this.player == null ? 0 : this.player.kills);
    g.drawString(line, 2, 2, Graphics.TOP | Graphics.LEFT);
    String text = this.paused ? Game.texts[5] : this.hint;
    if (text != null && text.length() > 0)
      g.drawString(text, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
  }
}
