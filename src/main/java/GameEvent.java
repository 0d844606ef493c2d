/**
 * Something the round does after a delay (in milliseconds, 50 to a tick): type 1 gives the keys
 * back to the player, type 4 launches the air strike at the cursor.
 */
public final class GameEvent
{
  private int type;
  private long due;
  private String text;
  private int value;

  public GameEvent(int type, long time, String text)
  {
    this(type, time, text, 0);
  }

  public GameEvent(int type, long time, String text, int value)
  {
    this.type = type;
    this.due = Clock.ticks + time / 50L;
    this.text = text;
    this.value = value;
    Game.pending.addElement(this);
  }

  public void fireIfDue()
  {
    if (Clock.ticks < this.due)
      return;
    Game.pending.removeElement(this);
    Clock clock = Game.clock;
    GameSprite cursor = clock.activeUnit;
    clock.activeUnit = clock.player;
    clock.modal = false;
    if (this.type == 4 && cursor != null && cursor != clock.player) {
      clock.active = true;
      new Missile(Game.missileImage, cursor.posX, cursor.posY, this.value, 30, clock.player);
      cursor.removeFromWorld();
      clock.waitingPrompt = false;
      clock.hint = this.text;
      clock.hintTimer = 30;
    }
  }
}
