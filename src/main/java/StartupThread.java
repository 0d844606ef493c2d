/**
 * Clears the loading flags, first showing the menu if the midlet was still loading.
 */
final class StartupThread extends Thread
{
  public final void run()
  {
    if (Game.midlet.loading) {
      Game.midlet.loading = false;
      Game.screenState = 3;
      Game.canvas.showMenu(true, false, false);
    }
    Game.loading = false;
  }
}
