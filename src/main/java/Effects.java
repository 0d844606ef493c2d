import javax.microedition.media.Manager;

/**
 * Sound and the area blasts of bombs, lobbed shells and the air strike.
 */
public final class Effects
{
  public static void play(GameSprite source, int id)
  {
    if (Game.soundOn)
      try {
        Manager.playTone(60 + id, 120, Game.soundVolume);
      } catch (Exception e) {
      }
  }

  // the explosion kind of a strike grows with the weapon level of its source
  public static int levelOf(GameSprite source)
  {
    return source instanceof Actor ? Math.min(((Actor) source).armed + 1, 4) : 2;
  }

  public static String messageFor(GameSprite owner)
  {
    return Game.texts[31];
  }

  public static int scoreFor(GameSprite owner)
  {
    return owner instanceof Actor ? ((Actor) owner).armed + 1 : 1;
  }

  /**
   * One blast on every cell within radius cells of (x, y); the outer ones follow a little later.
   */
  public static void spawn(int x, int y, int kind, int damage, int radius, boolean pierce, boolean scorch, boolean shock, GameSprite owner)
  {
    for (int dx = -radius; dx <= radius; dx++)
      for (int dy = -radius; dy <= radius; dy++)
        Explosion.spawn(x + dx * 20, y + dy * 20, kind, -2 * (Math.abs(dx) + Math.abs(dy)), damage, pierce, scorch, shock, owner);
  }
}
