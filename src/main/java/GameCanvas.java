import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one screen: the intro (state 7), the menu (state 3) or the round (state 1). Its worker
 * thread runs the round's ticks and repaints.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  public Thread worker;

  public GameCanvas()
  {
    this.worker = new Thread(this);
    this.worker.start();
  }

  // shows the loading progress between the steps of startApp
  public static void pump()
  {
    if (Game.intro != null)
      Game.intro.progress += 1;
    if (Game.canvas != null) {
      Game.canvas.repaint();
      Game.canvas.serviceRepaints();
    }
  }

  // the callers' flags (the first is set after a round) change nothing in this menu
  public void showMenu(boolean afterRound, boolean b, boolean c)
  {
    if (Game.menu != null)
      Game.menu.reset();
    Game.display.setCurrent(this);
    repaint();
  }

  public void run()
  {
    while (!Clock.exiting && this.worker == Thread.currentThread()) {
      Clock clock = Game.clock;
      if (Game.screenState == 1 && clock != null)
        synchronized (clock) {
          clock.tick();
        }
      repaint();
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  protected void paint(Graphics g)
  {
    int w = getWidth();
    int h = getHeight();
    if (Game.screenState == 7 && Game.intro != null)
      Game.intro.paint(g, w, h);
    else if (Game.screenState == 3 && Game.menu != null)
      Game.menu.paint(g, w, h);
    else if (Game.screenState == 1 && Game.clock != null)
      synchronized (Game.clock) {
        Game.clock.paint(g, w, h);
      }
  }

  protected void keyPressed(int keyCode)
  {
    if (Game.screenState == 3 && Game.menu != null)
      Game.menu.keyPressed(keyCode);
    else if (Game.screenState == 1 && Game.clock != null)
      synchronized (Game.clock) {
        Game.clock.keyPressed(keyCode);
      }
    repaint();
  }

  protected void keyReleased(int keyCode)
  {
    if (Game.screenState == 1 && Game.clock != null)
      synchronized (Game.clock) {
        Game.clock.keyReleased(keyCode);
      }
  }
}
