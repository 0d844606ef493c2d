/*
 * A ground unit for either side that scans for enemies, turns and fires, shows its health with a
 * small bar sprite and pays the player when destroyed. Per-type tables set health, shell power,
 * reload and reward. Shared statics tie it to the game. occupancy marks each 20-pixel cell as
 * friendly (1), enemy (0) or empty (-1), the counters track live tanks per side, and Game.tanks
 * slots are claimed in addToWorld and released in removeFromWorld. In update, an idle tank looks
 * along its row and column for an opposing unit; a non-idle tank turns toward the direction chosen
 * by chooseDirection.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Tank extends AnimatedSprite
{
  /**
   * These per-type tables are indexed by tank type, using the types 1 to 10 that the constructor's
   * switch handles.
   */
  private static int[] shellPowerByType = { 0, 1, 1, 1, 1, 1, 1, 3, 4, 6, 8 };

  private static int[] cooldownByType = { 0, 30, 30, 20, 20, 30, 24, 35, 35, 30, 60 };

  private static int[] enemyHealthByType = { 0, 8, 15, 8, 15, 15, 15, 20, 25, 35, 50 };

  private static int[] playerHealthByType = { 0, 5, 10, 5, 10, 10, 10, 12, 12, 15, 15 };

  /**
   * Gold for a kill is divided by the player's level, so a type 10 kill at level 2 pays 70/2 = 35.
   */
  private static int[] rewardByType = { 0, 20, 25, 25, 30, 35, 40, 45, 50, 50, 70 };

  /**
   * Counts the updates left before the tank may fire again. It drops by one per unpaused update
   * and grows by cooldownByType after each shot.
   */
  private long attackCooldown = 0L;

  public int type;
  private int shellKind;
  public int health = 5;
  public int maxHealth = 0;
  /**
   * True while the tank picks targets itself; chooseDirection clears it and markIdle sets it back.
   */
  public boolean idle = true;
  private int chosenDirection = 0;
  /**
   * Health bar sprite with 24-by-4 frames, where frames 0 to 11 show the fraction of health left.
   */
  private Sprite sprite;

  public static int[][] occupancy = null;

  public static int playerUnitCount = 0; public static int enemyUnitCount = 0;

  private Overlay overlay = null;

  private Tank(Image image, int x, int y, int type, boolean friendly)
  {
    super(image, x, y, 0, -3, false, 22, 26, 16);

    this.type = type;

    // Starting health comes from the table for the tank's side, and setHealth below also makes it
    // maxHealth.
    this.health = (friendly ? playerHealthByType[this.type] : enemyHealthByType[this.type]);

    switch (this.type) {
    case 1:
      this.shellKind = 1;
      break;
    case 2:
      this.shellKind = 1;
      break;
    case 3:
      this.shellKind = 2;
      break;
    case 4:
      this.shellKind = 2;
      break;
    case 5:
      this.shellKind = 3;
      break;
    case 6:
      this.shellKind = 4;
      break;
    case 7:
      this.shellKind = 5;
      break;
    case 8:
      this.shellKind = 6;
      break;
    case 9:
      this.shellKind = 0;
      break;
    case 10:
      this.shellKind = 0;
    }

    this.friendly = friendly;

    Game.tankCount += 1;

    if (friendly)
      playerUnitCount += 1;
    else {
      enemyUnitCount += 1;
    }

    // The shared occupancy grid is built once, with every cell empty (-1)
    if (occupancy == null) {
      occupancy = new int[Game.mapCols][Game.mapRows];
      for (int i = 0; i < Game.mapCols; i++) {
        for (int j = 0; j < Game.mapRows; j++) {
          occupancy[i][j] = -1;
        }
      }
    }
    // Marks the tank's cell 1 when friendly and 0 otherwise, from pixel coordinates divided by the
    // 20-pixel cell size.
    occupancy[(x / 20)][(y / 20)] = (friendly ? 1 : 0);

    if (friendly)
      this.sprite = new Sprite(Game.playerTankImage, 24, 4);
    else {
      this.sprite = new Sprite(Game.enemyTankImage, 24, 4);
    }

    if (this.sprite != null) {
      Game.layers.insert(this.sprite, AppManager.findLayerIndex(Game.layers, 8));
    }

    if (this.sprite != null) {
      this.sprite.setPosition(x - 2, y - 7);
      setHealth(this.health, this.health);
    }

    this.idle = true;
  }

  public final void setHealth(int health, int maxHealth)
  {
    this.health = health;
    this.maxHealth = maxHealth;

    // Maps health to a bar frame from 0 to 11, clamped. For example, health 4 of 8 gives 11*4/8 =
    // 5. A maxHealth of 0 is treated as 100.
    int i = 11 * this.health / (this.maxHealth == 0 ? 100 : this.maxHealth);
    if (i > 11)
      i = 11;
    else if (i < 0) {
      i = 0;
    }
    if (this.sprite != null)
      this.sprite.setFrame(i);
  }

  /**
   * A player's shot also makes this tank the selected one. A zero-damage hit stops after that, so
   * it changes neither health nor hit counts.
   */
  public final void hit(int x, int y, int damage, int explosionType, boolean byPlayer)
  {
    super.onHit(x, y, null);

    if (byPlayer) {
      Game.clock.selectedTank = this;
    }
    if (damage == 0) {
      return;
    }
    if (!this.friendly) {
      if (byPlayer) {
        this.playerHits += 1;
      }
      // hitCount counts every damaging hit on an enemy, and playerHits counts only those from the
      // player.
      this.hitCount += 1;
    }
    setHealth(this.health - damage, this.maxHealth);

    if (this.health <= 0)
    {
      // A player's shot that destroys a tank of the other side pays the full reward, adds a kill
      // and may show a bonus of 50 + (type-1)*5. Any other destruction pays only the accuracy
      // share below.
      if ((!byPlayer) || (this.friendly == Game.clock.player.friendly)) {
        // Share of the reward earned by the player's hits on this tank
        if ((!this.friendly) && (this.playerHits != 0)) {
          // Example: if 3 of 4 hits came from the player, accuracy is 75, so a type 1 tank at
          // player level 1 pays 75 * 20 / 100 = 15 gold.
          this.accuracy = (this.playerHits * 100 / this.hitCount);
          Game.clock.player.gold += this.accuracy * (rewardByType[this.type] / Game.clock.player.getLevel()) / 100;
        }
      } else {
        Game.clock.player.gold += rewardByType[this.type] / Game.clock.player.getLevel();
        Game.clock.player.kills += 1;
        if (Game.showBonusText)
          Game.showBonus(50 + (this.type - 1) * 5);
      }
      // Detail level 2 and above add two jittered explosions, and level 3 and above add two
      // overlays.
      Explosion.create(this.posX, this.posY, 2, 0, null);
      if (Game.tier >= 2) {
        Explosion.create(this.posX + Game.randomInt(0, 13) - 7, this.posY + Game.randomInt(0, 13) - 7, 2, -8, null);
        Explosion.create(this.posX + Game.randomInt(0, 13) - 7, this.posY + Game.randomInt(0, 13) - 7, 0, 0, null);
      }
      if (Game.tier >= 3) {
        Overlay.create(this.posX + 10, this.posY + 10, 5, -8);
        Overlay.create(this.posX + 10, this.posY + 10, 5, 0);
      }
      Clock.clearCell(this.posX / 20, this.posY / 20);
      Game.clock.shakeFrames = 20;
      Game.clock.shakeAmount = 12;
      removeFromWorld();
    } else {
      Explosion.create(x, y, explosionType, 0, null);
    }
  }

  protected final void removeFromWorld()
  {
    occupancy[(this.posX / 20)][(this.posY / 20)] = -1;

    super.removeFromWorld();

    if (this.sprite != null) Game.layers.remove(this.sprite);

    if (this.overlay != null) {
      this.overlay.finish();

      // Tanks near the removed overlay may get an overlay of their own
      Tank[] tanks = Game.tanks;
      // The search square is centred on the overlay's middle, shifted back 10 pixels, and its
      // half-width is a quarter of the overlay's height.
      int centerX = this.overlay.getX() - 10 + (this.overlay.getWidth() >> 1);
      int centerY = this.overlay.getY() - 10 + (this.overlay.getHeight() >> 1);
      int range = this.overlay.getHeight() >> 2;
      int count = 0;

      Tank[] nearby = new Tank[8];
      for (int n = 0; n < tanks.length; n++)
      {
        if (tanks[n] != null)
        {
          int tankX = tanks[n].posX;
          int tankY = tanks[n].posY;

          if ((tanks[n] != this) && (tankX > centerX - range) && (tankX < centerX + range) && (tankY > centerY - range) && (tankY < centerY + range))
          {
            nearby[count] = tanks[n];
            count++;
          }
        }
      }
      int n = 0;

      while (count > 0)
      {
        Tank other;
        if ((other = nearby[n]) != null)
        {
          // A neighbour without an overlay gets one when Game.checkCell accepts its cell for its
          // side, given the overlay being removed.
          if ((other.overlay == null) && (Game.checkCell(other.posX / 20, other.posY / 20, this.overlay, other.friendly ? 0 : 1, -1, -1))) {
            other.overlay = Overlay.create(other.posX + 10, other.posY + 10, other.friendly ? 1 : 2, 0);
          }
        }

        nearby[n] = null;
        count--;
        n++;
      }

      // The old overlay is released only after the neighbours are checked, since its geometry is
      // read above and it is passed to checkCell.
      this.overlay.remove();
      this.overlay = null;
    }

    if (this.friendly) {
      if (playerUnitCount > 0)
        playerUnitCount -= 1;
    }
    else if (enemyUnitCount > 0) {
      enemyUnitCount -= 1;
    }

    // Releases this tank's Game.tanks slot and clears the player's selection if it pointed here;
    // the loop stops at the first match.
    for (int i = 0; i < Game.tanks.length; i++) {
      if (Game.tanks[i] == this) {
        Game.tanks[i] = null;

        if (Game.clock.selectedTank == this) {
          Game.clock.selectedTank = null;
        }

        return;
      }
    }
  }

  /**
   * Draws the tank on layer 6 and takes the first empty Game.tanks slot. Because the loop returns
   * on success, the bar insertion after it runs only when every slot is full.
   */
  protected final void addToWorld()
  {
    Game.layers.insert(this, AppManager.findLayerIndex(Game.layers, 6));
    for (int i = 0; i < Game.tanks.length; i++) {
      if (Game.tanks[i] == null) {
        Game.tanks[i] = this;

        return;
      }
    }

    if (this.sprite != null)
      Game.layers.insert(this.sprite, AppManager.findLayerIndex(Game.layers, 6) - 1);
  }

  public final void markIdle()
  {
    this.idle = true;
  }

  /**
   * A friendly tank reverses: direction + 2, wrapped into 0 to 3, so 3 becomes 1. An enemy heads
   * along the axis with the larger gap to the player: larger x gives 1, smaller x 3, larger y 2,
   * otherwise 0. Equal gaps use the y axis.
   */
  public final void chooseDirection()
  {
    this.idle = false;
    if (this.friendly) {
      this.chosenDirection = (this.direction + 2);
      if (this.chosenDirection > 3) this.chosenDirection -= 4;
    }
    else {
      int i = Game.clock.player.posX - this.posX;
      int j = Game.clock.player.posY - this.posY;
      if (Math.abs(i) > Math.abs(j)) {
        if (i > 0) {
          this.chosenDirection = 1;
        } else {
          this.chosenDirection = 3;
          return;
        }
      }
      else if (j > 0) {
        this.chosenDirection = 2;
      } else {
        this.chosenDirection = 0;
      }
    }
  }

  public final void update()
  {
    // Damage particles are handled before the pause check, so they still spawn while the tank is
    // paused or frozen.
    Particle.maybeSpawn(this.posX, this.posY, this.health, this.maxHealth, this.lastHit, 500);

    // Pause stops only enemy tanks, while frozen stops every tank.
    if (((Game.clock.paused) && (!this.friendly)) || (Game.clock.frozen))
      return;

    if (this.attackCooldown > 0L) {
      this.attackCooldown -= 1L;
    }
    else {
      this.attackCooldown = 0L;
    }

    super.update();

    // Targeting and turning run only when frameCount is 0 and Clock.ticks % 10 is 8, which is one
    // tick in ten.
    if ((this.frameCount == 0) && (Clock.ticks % 10L == 8L))
    {
      if (this.idle)
      {
        int col = this.posX / 20;
        int row = this.posY / 20;

        // Look right, left, down and up for an enemy until terrain blocks the view
        int right = -1;

        // Each scan steps at most searchRange - 1 cells. Non-zero, non-walkable terrain blocks
        // sight unless Game.ignoreTerrain is set, and cells 12 and 13 always block.
        for (int j = 1; (j < Game.searchRange) && (col + j < Game.mapCols); j++)
        {
          int cell = Game.terrain.getCell(col + j, row);
          if (((cell != 0) && (!MapUnit.isWalkable(cell)) && (!Game.ignoreTerrain)) || ((cell >= 12) && (cell < 14))) {
            break;
          }

          int index = Actor.unitGrid[(col + j)][row];
          // The index is checked against Game.units bounds and for null before use. Only a unit of
          // the other side counts.
          if ((index >= 0) && (index < Game.units.size()) && (Game.units.elementAt(index) != null) && (((Actor)Game.units.elementAt(index)).friendly != this.friendly)) {
            // Each scan reports the direction to face: 3 for increasing columns, 1 for decreasing
            // columns, 0 for increasing rows and 2 for decreasing rows.
            right = 3;
            break;
          }
        }

        int left = -1;

        for (int j = 1; (j < Game.searchRange) && (col - j >= 0); j++)
        {
          int cell = Game.terrain.getCell(col - j, row);
          if (((cell != 0) && (!MapUnit.isWalkable(cell)) && (!Game.ignoreTerrain)) || ((cell >= 12) && (cell < 14))) {
            break;
          }

          int index = Actor.unitGrid[(col - j)][row];
          if ((index >= 0) && (index < Game.units.size()) && (Game.units.elementAt(index) != null) && (((Actor)Game.units.elementAt(index)).friendly != this.friendly)) {
            left = 1;
            break;
          }
        }

        int down = -1;

        for (int j = 1; (j < Game.searchRange) && (row + j < Game.mapRows); j++)
        {
          int cell = Game.terrain.getCell(col, row + j);
          if (((cell != 0) && (!MapUnit.isWalkable(cell)) && (!Game.ignoreTerrain)) || ((cell >= 12) && (cell < 14))) {
            break;
          }

          int index = Actor.unitGrid[col][(row + j)];
          if ((index >= 0) && (index < Game.units.size()) && (Game.units.elementAt(index) != null) && (((Actor)Game.units.elementAt(index)).friendly != this.friendly)) {
            down = 0;
            break;
          }
        }

        int up = -1;

        for (int j = 1; (j < Game.searchRange) && (row - j >= 0); j++)
        {
          int cell = Game.terrain.getCell(col, row - j);
          if (((cell != 0) && (!MapUnit.isWalkable(cell)) && (!Game.ignoreTerrain)) || ((cell >= 12) && (cell < 14))) {
            break;
          }

          int index = Actor.unitGrid[col][(row - j)];
          if ((index >= 0) && (index < Game.units.size()) && (Game.units.elementAt(index) != null) && (((Actor)Game.units.elementAt(index)).friendly != this.friendly)) {
            up = 2;
            break;
          }
        }

        // When several scans find an enemy, increasing columns win, then decreasing columns, then
        // increasing rows, then decreasing rows.
        int dir = right >= 0 ? right : left >= 0 ? left : down >= 0 ? down : up >= 0 ? up : -1;

        if (dir >= 0) {
          // When the tank already faces the target, it fires once the cooldown has run out and
          // otherwise waits; either way no turn is queued.
          if (dir == this.direction)
          {
            if (this.attackCooldown <= 0L) {
              super.tryShoot(this.shellKind, shellPowerByType[this.type]);
              this.attackCooldown += cooldownByType[this.type];
            }

            return;
          }
          queueTurn(dir);
        }
        else
        {
          // With no target in sight, the tank turns in a random direction when randomInt(0, 5)
          // returns 0.
          if (Game.randomInt(0, 5) == 0)
            queueTurn(Game.randomInt(0, 4));
        }
      }
      else
      {
        // A non-idle tank keeps turning toward chosenDirection and stays non-idle until markIdle
        // is called.
        if (this.direction != this.chosenDirection)
          this.queueTurn(this.chosenDirection);
      }
    }
  }

  /**
   * Places the tank at the cell's top-left pixel with Game.spawnImage. The third setStep argument
   * is -10 for fast tanks and -2 for the others.
   */
  public static void spawn(int type, int col, int row, boolean fast, int step, boolean friendly)
  {
    Tank tank = new Tank(Game.spawnImage, col * 20, row * 20, type, friendly);

    // checkCell is evaluated even below detail level 4, but an overlay appears only from
    // detail level 4.
    if ((Game.checkCell(col, row, null, friendly ? 0 : 1, -1, -1)) && (Game.tier >= 4)) {
      tank.overlay = Overlay.create(col * 20 + 10, row * 20 + 10, friendly ? 1 : 2, 0);
    }

    if (fast) {
      tank.setStep(step, 4, -10);
    }
    else
      tank.setStep(step, 4, -2);
  }

  public final void attachOverlay()
  {
    if ((this.overlay == null) && (Game.checkCell(this.posX / 20, this.posY / 20, null, this.friendly ? 0 : 1, -1, -1)) && (Game.tier >= 4)) {
      // Snaps the overlay to the centre of the tank's cell, so posX 47 gives 47/20*20 + 10 = 50.
      this.overlay = Overlay.create(this.posX / 20 * 20 + 10, this.posY / 20 * 20 + 10, this.friendly ? 1 : 2, 0);
    }
  }
}
