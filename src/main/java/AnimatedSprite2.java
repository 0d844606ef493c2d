import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A free-floating sprite (particles, clouds, floaters) whose world position is kept in hundredths
 * of a pixel; updateScreenPosition maps it to the layer position.
 */
public class AnimatedSprite2 extends Sprite
{
  public int azimuth = 0;
  private int worldX = 0;
  private int worldY = 0;

  public AnimatedSprite2(Image image, int frameWidth, int frameHeight)
  {
    super(image, frameWidth, frameHeight);
  }

  public int getWorldX() { return this.worldX; }

  public int getWorldY() { return this.worldY; }

  public void setX(int x) { this.worldX = x; }

  public void setY(int y) { this.worldY = y; }

  public void relocate(int x, int y)
  {
    setX(x);
    setY(y);
  }

  public void moveTo(int x, int y)
  {
    relocate(x, y);
  }

  public void updateScreenPosition()
  {
    setPosition(getWorldX() / 100, getWorldY() / 100);
  }

  public void update()
  {
  }
}
