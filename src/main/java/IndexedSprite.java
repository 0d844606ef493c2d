/*
 * A sprite created hidden that carries a slot number fixed at construction and read back through
 * getSlot.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class IndexedSprite extends Sprite
{
  private int slot = 0;

  public IndexedSprite(int slot, Image image) { super(image);
    setVisible(false);
    this.slot = slot;
  }

  public final int getSlot()
  {
    return this.slot;
  }
}
