/**
 * The controller that AppManager holds; it only keeps its manager.
 */
public final class Scene
{
  private AppManager manager;

  public Scene(AppManager manager)
  {
    this.manager = manager;
  }
}
