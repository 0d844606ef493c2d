import javax.microedition.lcdui.Image;

/**
 * A 2x2-cell structure with health. It stands in Game.blockers and marks its four cells in
 * blockGrid; shells and blasts wear it down until it is destroyed.
 */
public final class Blocker extends GameSprite
{
  // [col][row] -> slot in Game.blockers, -1 for a free cell
  public static int[][] blockGrid = null;

  public int health;
  public int maxHealth;
  public int targetType;
  private int slot = -1;

  public Blocker(Image image, int col, int row, boolean friendly, int health, int targetType)
  {
    super(image, col * 20, row * 20, 0, 0, true, 40, 40, 16);
    this.friendly = friendly;
    this.health = this.maxHealth = health;
    this.targetType = targetType;
    setFrame(friendly ? 0 : 1);
    for (int i = 0; i < Game.blockers.length && this.slot < 0; i++)
      if (Game.blockers[i] == null) {
        Game.blockers[i] = this;
        this.slot = i;
      }
    mark(this.slot);
  }

  private void mark(int value)
  {
    for (int c = this.posX / 20; c <= this.posX / 20 + 1 && c < Game.mapCols; c++)
      for (int r = this.posY / 20; r <= this.posY / 20 + 1 && r < Game.mapRows; r++)
        blockGrid[c][r] = value;
  }

  protected void addToWorld()
  {
    Game.layers.insert(this, AppManager.findLayerIndex(Game.layers, 6));
  }

  public boolean isAtCell(int col, int row)
  {
    return col >= this.posX / 20 && col <= this.posX / 20 + 1 && row >= this.posY / 20 && row <= this.posY / 20 + 1;
  }

  public void setHealth(int health)
  {
    this.health = health;
  }

  /**
   * A shell (or a blast, with no shell) strikes; the shell is spent unless it is tough.
   */
  public void hit(Unit unit, int damage, boolean byPlayer)
  {
    if (unit != null && !unit.tough)
      unit.removeFromWorld();
    if (damage <= 0 || this.health <= 0)
      return;
    this.health -= damage;
    if (this.health > 0) {
      Explosion.create(this.posX + 10, this.posY + 10, 0, 0, null);
      return;
    }
    this.health = 0;
    Explosion.create(this.posX + 10, this.posY + 10, 2, 0, null);
    mark(-1);
    if (this.slot >= 0)
      Game.blockers[this.slot] = null;
    removeFromWorld();
  }
}
