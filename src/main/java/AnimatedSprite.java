import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The mover. It faces a direction (0 down, 1 left, 2 up, 3 right) and either steps one 20-px cell
 * at a time (frameCount is 0 at rest and counts the updates of a step), or, with a flight speed set
 * through setFlightSpeed, flies on in its direction. It collides with the TiledLayers in layers.
 */
public class AnimatedSprite extends GameSprite
{
  public int direction = 0;
  public int frameStep = 0;			// frames per direction
  public int animation = 0;			// first frame of the sheet
  public int flightSpeed = 0;			// px per update; 0 steps cell by cell
  public int speed = 4;				// px per update while stepping
  public int waitTime = 0;
  public int playerHits = 0;
  public int accuracy = 0;
  public Vector layers = new Vector();
  private boolean flying = false;
  private int turnTo = -1;
  private int stepX = 0;
  private int stepY = 0;
  private int moved = 0;

  public AnimatedSprite(Image image, int x, int y, int offsetX, int offsetY, boolean persistent, int width, int height, int zOrder)
  {
    super(image, x, y, offsetX, offsetY, persistent, width, height, zOrder);
    // MicroEmulator's Layer constructor calls setPosition(0, 0) before the frame size is known,
    // which a shell takes for leaving the map; that early removal is undone here.
    Game.removed.removeElement(this);
  }

  public static int stepX(int dir) { return dir == 3 ? 1 : dir == 1 ? -1 : 0; }

  public static int stepY(int dir) { return dir == 0 ? 1 : dir == 2 ? -1 : 0; }

  /**
   * A negative delay holds the sprite still for that many updates after it appears.
   */
  public void setStep(int dir, int framesPerDirection, int delay)
  {
    this.direction = dir;
    this.frameStep = framesPerDirection;
    if (delay < 0)
      this.waitTime = -delay;
    updateFrame();
  }

  public void setFlightSpeed(int speed)
  {
    this.flightSpeed = speed;
  }

  // at rest the turn is immediate; during a step it waits for the step's end
  public void queueTurn(int dir)
  {
    if (this.frameCount == 0) {
      this.direction = dir;
      updateFrame();
    } else
      this.turnTo = dir;
  }

  /**
   * Starts a one-cell step in dir (backwards, keeping the facing, when reverse is set). A free cell
   * is 0 in every layer; terrain tiles from 14 up are passable. Returns true when a step began.
   */
  public boolean tryStep(int dir, boolean reverse)
  {
    if (this.flightSpeed > 0) {
      this.direction = dir;
      this.flying = true;
      updateFrame();
      return true;
    }
    if (this.frameCount != 0)
      return false;
    if (!reverse && this.direction != dir) {
      this.direction = dir;
      updateFrame();
    }
    int dx = reverse ? -stepX(dir) : stepX(dir);
    int dy = reverse ? -stepY(dir) : stepY(dir);
    int col = this.posX / 20 + dx;
    int row = this.posY / 20 + dy;
    if (col < 0 || row < 0 || col >= Game.mapCols || row >= Game.mapRows || isBlocked(col, row))
      return false;
    for (int i = 0; i < this.layers.size(); i++) {
      TiledLayer layer = (TiledLayer) this.layers.elementAt(i);
      int cell = layer == null ? 0 : layer.getCell(col, row);
      if (cell != 0 && (layer != Game.terrain || cell < 14))
        return false;
    }
    this.stepX = dx;
    this.stepY = dy;
    this.moved = 0;
    this.frameCount = 1;
    return true;
  }

  // another sprite standing on the cell; the mover itself knows none
  protected boolean isBlocked(int col, int row)
  {
    return false;
  }

  public void updateFrame()
  {
    int frame = this.animation + this.direction * this.frameStep;
    if (this.frameStep > 1 && this.frameCount > 0)
      frame += (this.frameCount >> 1) % this.frameStep;
    if (frame >= 0 && frame < getFrameSequenceLength())
      setFrame(frame);
  }

  public void update()
  {
    if (this.waitTime > 0)
      this.waitTime -= 1;
    if (this.flying) {
      setPosition(this.posX + stepX(this.direction) * this.flightSpeed, this.posY + stepY(this.direction) * this.flightSpeed);
    } else if (this.frameCount > 0) {
      int d = Math.min(this.speed > 0 ? this.speed : 20, 20 - this.moved);
      this.moved += d;
      this.frameCount += 1;
      setPosition(this.posX + this.stepX * d, this.posY + this.stepY * d);
      if (this.moved >= 20) {
        this.frameCount = 0;
        if (this.turnTo >= 0) {
          this.direction = this.turnTo;
          this.turnTo = -1;
        }
      }
      updateFrame();
    }
    checkCollisions();
  }

  public void checkCollisions()
  {
    for (int i = 0; i < this.layers.size(); i++) {
      TiledLayer layer = (TiledLayer) this.layers.elementAt(i);
      if (layer != null && collidesWith(layer, false)) {
        onCollide(this.posX, this.posY, null, layer);
        return;
      }
    }
  }

  // fires a shell of the given kind and power from this sprite's cell in its direction
  public void tryShoot(int kind, int power)
  {
    Unit.spawnUnit(this.posX, this.posY, power, kind, 6, this.direction, this, false, false);
  }
}
