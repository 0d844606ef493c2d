import javax.microedition.lcdui.Graphics;

/**
 * The loading screen shown while startApp builds the game: the version and a progress bar that
 * grows with each GameCanvas.pump().
 */
public final class IntroScreen
{
  public int progress = 0;

  public void paint(Graphics g, int width, int height)
  {
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    g.setColor(0xffffff);
    g.drawString(Game.texts[24], width / 2, height / 2 - 20, Graphics.TOP | Graphics.HCENTER);
    g.drawString(Game.versionTag, width / 2, height - 20, Graphics.TOP | Graphics.HCENTER);
    g.fillRect(10, height / 2, (width - 20) * Math.min(this.progress, 5) / 5, 6);
  }
}
