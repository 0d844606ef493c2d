import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Base class for all game objects that are placed on the map.
 * <p>
 * GameSprite extends the MIDP {@link Sprite} class and adds position tracking,
 * outside-of-bounds detection, collision handling, and layer management.
 * Subclasses override the {@link #update()}, {@link #onCollide(int, int, GameSprite, TiledLayer)},
 * and {@link #isOutside(int, int)} methods to implement specific behavior.
 * </p>
 * <p>
 * The position is stored as world coordinates ({@code posX}, {@code posY}) and
 * the sprite itself is drawn at that position plus an offset.
 * </p>
 */
public class GameSprite extends Sprite {
   public int posX;
   public int posY;
   public int offsetX;
   public int offsetY;
   public int frameCount = 0;
   public boolean persistent = false;
   public int width;
   public int height;
   public int zOrder;
   public int pivotX;
   public int pivotY;
   public boolean friendly = false;
   public int score = 0;
   public int hitCount = 0;
   public int kills = 0;
   public long lastHit = 0L;
   public boolean hidden = false;

   /**
    * Tells whether the given position lies outside the area this sprite may
    * occupy. When it does, {@link #setPosition(int, int)} destroys the sprite.
    */
   protected boolean isOutside(int x, int y) {
      // Returning false means setPosition never destroys a sprite that does not override this.
      return false;
   }

   /**
    * Called when this sprite collides with a tile or another sprite.
    * Subclasses override this to implement custom collision behavior.
    *
    * @param x The X pixel position where the collision occurred
    * @param y The Y pixel position where the collision occurred
    * @param other The other game sprite involved
    * @param layer The tiled layer involved
    */
   protected void onCollide(int x, int y, GameSprite other, TiledLayer layer) {
   }

   /**
    * Adds this sprite to the world at layer index 0. Subclasses override this
    * to insert at other positions within the layer list.
    */
   protected void addToWorld() {
      Game.layers.insert(this, 0);
   }

   /**
    * Removes this sprite from the world layer list.
    */
   protected void removeFromWorld() {
      Game.layers.remove(this);
   }

   /**
    * Destroys this sprite by removing it from the world.
    */
   public void destroy() {
      this.removeFromWorld();
   }

   /**
    * Sets the world position of this sprite, updating the underlying
    * sprite's pixel position to match (including the visual offset).
    * If the position is determined to be outside via isOutside, the
    * sprite is destroyed instead.
    *
    * @param x The new X position in world pixels
    * @param y The new Y position in world pixels
    */
   public void setPosition(int x, int y) {
      if (this.isOutside(x, y)) {
         // When the position is outside, posX and posY keep their previous values and the drawn
         // position is not moved.
         this.destroy();
      } else {
         this.posX = x;
         this.posY = y;
         // The offset affects only where the frame is drawn. posX and posY stay logical, so
         // collision and cell lookups ignore it.
         super.setPosition(this.posX + this.offsetX, this.posY + this.offsetY);
      }
   }

   /**
    * Constructs a new GameSprite and immediately adds it to the world, unless its position is outside.
    * The {@code offsetX/offsetY} parameters shift the actual graphic
    * relative to the logical position.
    *
    * @param image The Image to use as the sprite's sheet
    * @param x Initial X position in world pixels
    * @param y Initial Y position in world pixels
    * @param offsetX X offset applied to the pixel position during rendering
    * @param offsetY Y offset applied to the pixel position during rendering
    * @param persistent Whether this sprite is persistent
    * @param width Frame width in pixels
    * @param height Frame height in pixels
    * @param zOrder Z-order value
    */
   public GameSprite(Image image, int x, int y, int offsetX, int offsetY, boolean persistent, int width, int height, int zOrder) {
      super(image, width, height);
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.persistent = persistent;
      this.width = width;
      this.height = height;
      this.zOrder = zOrder;
      // This call runs before addToWorld and before any subclass field initializers, so an
      // overridden isOutside sees the subclass's fields at their Java defaults.
      this.setPosition(x, y);
      if (!this.isOutside(x, y))
         this.addToWorld();
   }

   /**
    * Per-frame logic update. Subclasses override this to implement their
    * behavior. The default implementation does nothing.
    */
   public void update() {
   }

   /**
    * Called when this sprite is hit by another unit.
    * Records the tick time of the hit as {@code lastHit}. Subclasses
    * override this to implement damage and effects.
    *
    * @param x The X pixel position of the hit
    * @param y The Y pixel position of the hit
    * @param unit The unit that caused the hit
    */
   public void onHit(int x, int y, Unit unit) {
      // This stamps the hit with the clock tick, not wall time. Overrides that skip super leave
      // lastHit unchanged.
      this.lastHit = Clock.ticks;
   }

   /**
    * Checks whether this sprite is currently positioned at the given cell.
    *
    * @param cellX Cell column to check
    * @param cellY Cell row to check
    * @return {@code true} if {@code posX/20 == cellX} and {@code posY/20 == cellY}
    */
   public boolean isAtCell(int cellX, int cellY) {
      // Integer division truncates toward zero, so every coordinate from -19 to 19 falls in cell
      // 0. For example, posX = 45 gives column 2.
      return this.posX / 20 == cellX && this.posY / 20 == cellY;
   }

   /**
    * Returns the owner of this sprite, if applicable.
    *
    * @return The owner GameSprite, or {@code null} if this sprite has no explicit owner
    */
   public GameSprite getOwner() {
      return null;
   }

   /**
    * Calculates the Manhattan distance from this sprite to another.
    * Returns {@link Integer#MAX_VALUE} if the other sprite is null.
    *
    * @param other The other GameSprite to measure to, or null
    * @return |dx| + |dy| in world pixels, or MAX_VALUE if other is null
    */
   public final int distanceTo(GameSprite other) {
      // Example: from (10, 20) to (13, 16) gives 3 + 4 = 7. A null other yields MAX_VALUE, so it
      // loses any nearest-sprite comparison.
      return other == null ? Integer.MAX_VALUE : Math.abs(Math.abs(other.posX - this.posX) + Math.abs(other.posY - this.posY));
   }
}
