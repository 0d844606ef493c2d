/*
 * Draws a pickup icon raised above its own ground shadow. World coordinates are kept in hundredths
 * of a pixel, so a 20-pixel cell is 2000 units. updateScreenPosition displaces the icon by its
 * position relative to the camera view and puts the shadow at the plain world position. The
 * setters only store coordinates, so nothing moves on screen until updateScreenPosition runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PickupSprite extends AnimatedSprite2
{
  private Sprite shadow = null;

  private int kind = 0;
  private int worldX = 0;
  private int worldY = 0;

  private int offsetX = 0;
  private int offsetY = 0;

  public static Vector activeList = null;

  public final int getWorldX() {
    return this.worldX;
  }
  public final void setWorldX(int worldX) { this.worldX = worldX; }
  public final int getWorldY() { return this.worldY; }
  public final void setWorldY(int worldY) {
    this.worldY = worldY;
  }

  public PickupSprite(Image image, int kind, int col, int row)
  {
    super(image, 88, 88);

    // Kinds above 2 are clamped to 2. The kind is also the icon frame, and kind 0 gets shadow
    // frame 3 while the others get frame 4.
    if (kind > 2) {
      kind = 2;
    }
    this.kind = kind;
    setFrame(this.kind);

    Game.layers.insert(this, AppManager.findLayerIndex(Game.layers, 15));

    this.worldX = (col * 2000);
    this.worldY = (row * 2000);

    this.offsetX = -8;
    this.offsetY = -15;

    this.shadow = new Sprite(image, 88, 88);
    if (kind == 0)
      this.shadow.setFrame(3);
    else {
      this.shadow.setFrame(4);
    }

    updateScreenPosition();

    Game.layers.insert(this.shadow, AppManager.findLayerIndex(Game.layers, 18));
  }

  public final void setWorldPosition(int worldX, int worldY)
  {
    this.worldX = worldX;
    this.worldY = worldY;
  }

  public final void updateScreenPosition()
  {
    // The sprite is pushed away from the screen centre, relative to the camera, for a raised look
    double baseX = this.worldX / 100.0D;
    float x = (float)(this.worldX / 100.0D);
    int width = getWidth();
    // Example: with a 240-pixel screen and an 88-pixel sprite, when x minus the camera term is 76,
    // the bracket is 0, so the icon is drawn 11.05 pixels left of its world x.
    float screenX = (float)(baseX + (float)((x - Game.clock.cameraX / 10 - Game.screenWidth / 2 + width / 2) * 13.0F / (Game.screenWidth / 2) - 11.05D));

    double baseY = this.worldY / 100.0D;
    float y = (float)(this.worldY / 100.0D);
    int height = getHeight();
    float screenY = (float)(baseY + (float)((y - Game.clock.cameraY / 10 - Game.screenHeight / 2 + height / 2) * 13.0F / (Game.screenHeight / 2) - 11.05D));

    setPosition((int)screenX + this.offsetX, (int)screenY + this.offsetY);

    this.shadow.setPosition(this.worldX / 100 + this.offsetX, this.worldY / 100 + this.offsetY);
  }

  /**
   * Removes the icon and shadow from the layers and from activeList, which must already exist; the
   * constructor does not add itself to that list.
   */
  public final synchronized void remove()
  {
    Game.layers.remove(this.shadow);
    Game.layers.remove(this);
    activeList.removeElement(this);
  }
}
