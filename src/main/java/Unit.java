/*
 * Moves a projectile-like sprite across the tile map, and on contact chooses how terrain, actors,
 * tanks, blockers or other units take damage and which explosions appear. spawnUnit is the usual
 * entry point: it builds the unit, sets speed and direction, and runs one step and one update
 * while the spawning flag makes checkCollisions return early. Each frame, update adjusts speed
 * from charge, moves through the superclass, triggers map slots and runs the fuse countdown.
 * checkCollisions and onCollide resolve contacts. removeFromWorld is the single exit: it marks the
 * unit dead, drops its trail sprites and queues it in Game.removed. Kinds 15 and 24 are cursor
 * units whose explode call commits or cancels a placement or repair on the shared Game.clock
 * state.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The health field carries both damage dealt and durability: contacts subtract the other side's
 * health from it, and the unit is removed when it runs out.
 */
public final class Unit
extends AnimatedSprite {
    /**
     * Must be non-null when constructed, because the constructor reads owner.friendly.
     */
    public GameSprite owner;
    public int health = 1;
    public int kind = 1;
    public boolean tough = false;
    /**
     * The value -128 means no fuse is running; collisions and hits are ignored whenever it holds
     * any other value.
     */
    public byte fuse = -128;
    /**
     * Holds the starting fuse value so the trail arc in update can scale its phase to the full
     * fuse length.
     */
    private byte maxFuse = -128;
    public boolean armed = false;
    /**
     * Set only by removeFromWorld; update, explode and other units' collision scans check it so a
     * removed unit does nothing more.
     */
    private boolean dead = false;
    public boolean spawning = false;
    public boolean inactive = false;
    /**
     * Measured in cells; tryStep multiplies it by 20 to get the pixel limit for kind 15.
     */
    private int range = 1000;
    /**
     * Also in cells, so kind 24 may move at most 40 pixels from its owner along either axis.
     */
    private int reach = 2;
    /**
     * Accumulates each frame for kinds 0, 8 and 9, and its integer part becomes the flight speed.
     */
    public float charge = 0.0F;
    /**
     * Upper bound for the charge-driven speed; setFlightSpeed sets it.
     */
    private int maxSpeed = 4;
    /**
     * While true, charge stops growing. update clears it when the direction changes.
     */
    private boolean chargeLocked = false;
    /**
     * Trail sprites used only by kind 7; null for every other kind and after removal.
     */
    private Sprite[] sprites = null;
    /**
     * Is -1 for kinds other than 7. For kind 7 it counts updates from 0, reveals one trail sprite
     * per update, and blocks movement and the fuse until it passes 4.
     */
    private int spriteIndex = 0;
    /**
     * Spawn point, used as the trail sprites' anchor until each one is released to follow the
     * unit.
     */
    private int startX = 0;
    private int startY = 0;
    /**
     * Together with lastCellX/lastCellY, stops one cell from triggering map slots twice in a row.
     */
    private boolean cellHit = false;
    private int lastCellX = 0;
    private int lastCellY = 0;

    public final GameSprite getOwner() {
        return this.owner;
    }

    /**
     * Any overridden isOutside or addToWorld call made by a superclass constructor (GameSprite's
     * makes both) runs before this body and before Unit's field initializers, so kind still reads
     * 0 there.
     */
    public Unit(Image image, int x, int y, int offsetX, int offsetY, boolean persistent, int zOrder, GameSprite owner, int health, int kind) {
        // Frames are fixed at 24 by 24 pixels whatever the kind.
        super(image, x, y, offsetX, offsetY, persistent, 24, 24, zOrder);
        this.owner = owner;
        // Team membership is copied once from the owner; a later change to the owner's friendly
        // flag does not reach this unit.
        this.friendly = this.owner.friendly;
        this.health = health;
        this.kind = kind;
        this.chargeLocked = false;
        this.spriteIndex = -1;
        switch (kind) {
            case 0: 
            case 9: {
                this.animation = 8;
                this.charge = 0.0f;
                break;
            }
            case 1: 
            case 3: {
                this.animation = 0;
                break;
            }
            case 2: 
            case 4: {
                this.animation = 4;
                break;
            }
            case 5: 
            case 6: {
                this.tough = true;
                this.animation = 13;
                break;
            }
            // Kind 7 starts a 60-tick fuse, so checkCollisions skips it until the fuse ends.
            case 7: {
                this.setFuse(60);
                this.animation = 12;
                this.sprites = new Sprite[4];
                for (int i = 0; i < 4; ++i) {
                    // Frames 19 to 22 give the four trail pieces, in order i = 0..3.
                    this.sprites[i] = new Sprite(Game.spriteSheet, 24, 24);
                    this.sprites[i].setFrame(i + 19);
                    this.sprites[i].setPosition(x, y);
                    this.sprites[i].setVisible(false);
                    // Inserted one slot before the index findLayerIndex returns for 9, next to
                    // where addToWorld places the unit itself.
                    Game.layers.insert(this.sprites[i], AppManager.findLayerIndex(Game.layers, 9) - 1);
                }
                this.sprites[0].setVisible(true);
                this.spriteIndex = 0;
                // The trail stays anchored here until update releases each piece.
                this.startX = x;
                this.startY = y;
                break;
            }
            case 8: {
                this.tough = true;
                this.animation = 8;
                this.charge = 0.0f;
                break;
            }
            case 15: {
                this.animation = 17;
                break;
            }
            case 24: {
                this.animation = 18;
                break;
            }
            // Kinds without their own case show the sheet frame whose index equals the kind
            // number.
            default: {
                this.setFrame(kind);
            }
        }
        this.cellHit = false;
        // A 6 by 6 box centred in the 24-pixel frame (9 + 6 + 9 = 24), so only near-centre
        // overlaps count as hits.
        this.defineCollisionRectangle(9, 9, 6, 6);
    }

    /**
     * Also sets the cap that charge-driven speed in update may not exceed.
     */
    public final void setFlightSpeed(int speed) {
        super.setFlightSpeed(speed);
        this.maxSpeed = speed;
    }

    /**
     * Every removal path goes through here, so the dead flag, trail cleanup and the Game.removed
     * entry stay consistent.
     */
    protected final void removeFromWorld() {
        this.dead = true;
        // The kind 7 trail sprites sit in Game.layers on their own, so they are removed separately
        // from the unit.
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i] != null) {
                    Game.layers.remove(this.sprites[i]);
                }
                this.sprites[i] = null;
            }
        }
        this.sprites = null;
        super.removeFromWorld();
        // Queues the unit in Game.removed; the unit is not taken out of Game.shells here.
        Game.removed.addElement(this);
        // When the armed unit that is currently active goes away, it is disarmed and a type 1
        // GameEvent is queued with delay 300.
        if (this.armed && this == Game.clock.activeUnit) {
            this.armed = false;
            new GameEvent(1, 300L, "");
        }
    }

    /**
     * The unit goes into the layer list at the index findLayerIndex returns for 9 and joins
     * Game.shells, the list that other units' checkCollisions scans.
     */
    protected final void addToWorld() {
        Game.layers.insert(this, AppManager.findLayerIndex(Game.layers, 9));
        Game.shells.addElement(this);
    }

    /**
     * Kinds 8 and 9 explode on any contact. Other kinds work out which map cell they hit from the
     * direction, then resolve the terrain contact by cell value.
     */
    protected final void onCollide(int x, int y, GameSprite other, TiledLayer layer) {
        if (this.kind == 9 || this.kind == 8) {
            this.explode(false);
            return;
        }
        int cellX = 0;
        int cellY = 0;
        // Samples a point ahead of the sprite for the current direction. For example, direction 1
        // with x = 100 and width 24 gives cellX = (100 + 24 - 22) / 20 = 5.
        switch (this.direction) {
            case 0: {
                cellX = (x + this.width / 2) / 20;
                cellY = (y + 20) / 20;
                break;
            }
            case 1: {
                cellX = (x + this.width - 20 - 2) / 20;
                cellY = (y + this.height / 2) / 20;
                break;
            }
            case 2: {
                cellX = (x + this.width / 2) / 20;
                cellY = (y + this.height - 20 - 2) / 20;
                break;
            }
            case 3: {
                cellX = (x + 20) / 20;
                cellY = (y + this.height / 2) / 20;
            }
        }
        // Sample points that fall off the map are ignored.
        if (cellX >= Game.mapCols || cellY >= Game.mapRows || cellX < 0 || cellY < 0) {
            return;
        }
        if (layer == Game.terrain) {
            int newCell;
            int cell = Game.terrain.getCell(cellX, cellY);
            // With Game.ignoreTerrain set, tank-owned units only react to cells 12 and 13.
            if (this.owner instanceof Tank && Game.ignoreTerrain && (cell < 12 || cell > 13)) {
                return;
            }
            // Cells 9 to 13 stop every unit: it explodes according to its kind and is removed.
            if (cell >= 9 && cell <= 13) {
                switch (this.kind) {
                    case 0: {
                        Explosion.create(cellX * 20, cellY * 20, 2, 0, this.owner);
                        break;
                    }
                    case 3: 
                    case 1: {
                        Explosion.create(x, y, 0, 0, this.owner);
                        break;
                    }
                    case 4: 
                    case 2: {
                        Explosion.create(x, y, 1, 0, this.owner);
                        break;
                    }
                    case 5: 
                    case 6: {
                        Explosion.create(x, y, 4, 0, this.owner);
                    }
                }
                this.removeFromWorld();
                return;
            }
            if (this.health <= 0) {
                this.health = 0;
                this.removeFromWorld();
            }
            // If cell + 2 * health stays below 9, the cell is replaced. For example, cell 3 with
            // health 2 becomes cell 7, and the unit is spent.
            if ((newCell = cell + 2 * this.health) < 9 && cell > 0) {
                Game.terrain.setCell(cellX, cellY, newCell);
                switch (this.kind) {
                    case 0: {
                        Explosion.create(x, y, 2, 0, this.owner);
                        break;
                    }
                    case 3: 
                    case 1: {
                        Explosion.create(x, y, 0, 0, this.owner);
                        break;
                    }
                    case 4: 
                    case 2: {
                        Explosion.create(x, y, 1, 0, this.owner);
                        break;
                    }
                    case 5: 
                    case 6: {
                        Explosion.create(x, y, 4, 0, this.owner);
                    }
                }
                this.removeFromWorld();
                return;
            }
            // Cells 9 to 13 have already returned, so from here cell > 12 means 14 or more, and
            // cell < 14 means 1 to 8.
            if (cell > 0) {
                // The bonus score only counts for the player's hits on cells 14 and up while a
                // bonus is active.
                if (Game.bonusActive && cell > 12 && this.owner == Game.clock.player) {
                    Game.bonusScore += 5;
                }
                // Tough units lose health instead of being removed at once. Cell 14+ costs 1; cell
                // c <= 7 costs (8 - c) / 2 + 1, so cell 3 costs 3. Cell 8 costs nothing.
                if (!this.tough) {
                    this.removeFromWorld();
                } else {
                    if (cell > 12) {
                        --this.health;
                    } else if (cell <= 7) {
                        this.health -= (8 - cell) / 2 + 1;
                    }
                    if (this.health <= 0) {
                        this.removeFromWorld();
                    }
                }
                // Whether the cell gets marked depends on Game.randomInt.
                if (Game.randomInt(0, 2) == 0) {
                    Clock.markCell(cellX, cellY);
                }
                Explosion explosion;
                // Extra explosions are jittered by randomInt(0, 13) - 7 around the cell corner.
                // Higher Game.tier values add a third explosion and, at tier 3 and up for the
                // non-2/4 kinds, an Overlay.
                if (this.kind == 2 || this.kind == 4) {
                    Explosion.create(cellX * 20 + Game.randomInt(0, 13) - 7, cellY * 20 + Game.randomInt(0, 13) - 7, 3, 0, this.owner);
                    explosion = Explosion.create(cellX * 20 + Game.randomInt(0, 13) - 7, cellY * 20 + Game.randomInt(0, 13) - 7, 3, 0, this.owner);
                    if (Game.tier >= 2) {
                        explosion = Explosion.create(cellX * 20 + Game.randomInt(0, 13) - 7, cellY * 20 + Game.randomInt(0, 13) - 7, 1, 0, this.owner);
                    }
                } else if (this.kind == 5 || this.kind == 6) {
                    Explosion.create(cellX * 20 + Game.randomInt(0, 13) - 7, cellY * 20 + Game.randomInt(0, 13) - 7, 4, 0, this.owner);
                    explosion = Explosion.create(cellX * 20, cellY * 20, 2, 0, this.owner);
                    if (Game.tier >= 2) {
                        explosion = Explosion.create(cellX * 20 + Game.randomInt(0, 13) - 7, cellY * 20 + Game.randomInt(0, 13) - 7, 0, 0, this.owner);
                    }
                    if (Game.tier >= 3) {
                        Overlay.create(cellX * 20 + 10, cellY * 20 + 10, 5, 0);
                    }
                } else {
                    explosion = Explosion.create(cellX * 20, cellY * 20, 2, 0, this.owner);
                    if (Game.tier >= 2) {
                        explosion = Explosion.create(cellX * 20 + Game.randomInt(0, 13) - 7, cellY * 20 + Game.randomInt(0, 13) - 7, 0, 0, this.owner);
                    }
                    if (Game.tier >= 3) {
                        Overlay.create(cellX * 20 + 10, cellY * 20 + 10, 5, 0);
                    }
                }
                // Only the last explosion created gets damage 1, the alive flag, and forced equal
                // to this unit's toughness.
                explosion.damage = 1;
                explosion.alive = true;
                explosion.forced = this.tough;
                // The screen shakes only for cells 1 to 8.
                if (cell < 14) {
                    Game.clock.shakeAmount = 8;
                    Game.clock.shakeFrames = 7;
                }
            }
        }
    }

    /**
     * Tests actors first, then tanks, then other units, then blockers. In most cases it returns
     * after the first hit, so at most one target per group is affected.
     */
    public final void checkCollisions() {
        int i;
        // Fused and spawning units never collide. spawnUnit relies on this during its first step
        // and update.
        if (this.fuse != -128 || this.spawning) {
            return;
        }
        // Runs the superclass check before the object scans; kind 9 stops after it and ignores
        // actors, tanks, other units and blockers.
        super.checkCollisions();
        if (this.kind == 9) {
            return;
        }
        for (i = 0; i < Game.units.size(); ++i) {
            Actor actor = (Actor)Game.units.elementAt(i);
            // Skips the owner, same-team actors when Game.teamCollide is set, and the player while
            // hidden.
            if (actor == this.owner || Game.teamCollide && actor.friendly == this.owner.friendly || actor == Game.clock.player && Game.clock.playerHidden || !this.collidesWith(actor, false)) continue;
            if (this.kind == 8) {
                this.explode(false);
            } else {
                actor.onHit(this.posX, this.posY, this);
            }
            return;
        }
        for (i = 0; i < Game.tanks.length; ++i) {
            if (Game.tanks[i] == this.owner || Game.tanks[i] == null || Game.teamCollide && Game.tanks[i].friendly == this.friendly || !this.collidesWith(Game.tanks[i], false)) continue;
            // Maps the kind to an explosion type the same way onCollide does (0 → 2, 1/3 → 0, 2/4
            // → 1, 5/6 → 4); any other kind passes its own number.
            int explosionType = this.kind;
            switch (this.kind) {
                case 0: {
                    explosionType = 2;
                    break;
                }
                case 1: 
                case 3: {
                    explosionType = 0;
                    break;
                }
                case 4: 
                case 2: {
                    explosionType = 1;
                    break;
                }
                case 5: 
                case 6: {
                    explosionType = 4;
                    break;
                }
                case 8: {
                    this.explode(false);
                    return;
                }
            }
            Explosion.create(this.posX, this.posY, explosionType, 0, this.owner);
            // Unless Game.allyBlocks is set, a unit of any kind but 0 that touches a tank on its
            // own team is removed without damaging it.
            if (Game.tanks[i].friendly == this.friendly && this.kind != 0 && !Game.allyBlocks) {
                this.removeFromWorld();
            } else {
                // Health is traded: a shell with 5 against a tank with 2 keeps going with 3, and
                // hit receives 3. If the tank's health is equal or higher, the shell is removed
                // and hit gets its full health.
                if (Game.tanks[i].health >= this.health) {
                    this.removeFromWorld();
                } else {
                    this.health -= Game.tanks[i].health;
                }
                Game.tanks[i].hit(this.posX, this.posY, this.health, explosionType, this.owner == Game.clock.player);
            }
            // A shell that survives keeps scanning, so it can hit further tanks in the same frame.
            if (this.dead) return;
        }
        for (i = 0; i < Game.shells.size(); ++i) {
            Unit unit = (Unit)Game.shells.elementAt(i);
            // Only live, unfused, non-spawning opposing units other than kind 9 count. The other
            // unit resolves the clash through its own onHit.
            if (unit.dead || unit == this || unit.spawning || unit.kind == 9 || unit.fuse != -128 || unit.friendly == this.friendly || !this.collidesWith(unit, false)) continue;
            unit.onHit(unit.posX, unit.posY, this);
            return;
        }
        // Blockers receive the unit's health as damage; kind 8 explodes instead.
        for (i = 0; i < Game.blockers.length; ++i) {
            if (Game.blockers[i] == null || !this.collidesWith(Game.blockers[i], false)) continue;
            if (this.kind == 8) {
                this.explode(false);
            } else {
                Game.blockers[i].hit(this, this.health, this.owner == Game.clock.player);
            }
            return;
        }
    }

    /**
     * Positions that fail this test make setPosition destroy the unit.
     */
    protected final boolean isOutside(int x, int y) {
        if (this.kind == 7) {
            // Kind 7 may drift two frames past the top-left edge ((-24) << 1 = -48) and two cells
            // past the far edges.
            if (x < -this.width << 1 || y < -this.height << 1 || x >= (Game.mapCols + 2) * 20 || y > (Game.mapRows + 2) * 20) {
                return true;
            }
            return false;
        }
        // Other kinds get a 5-pixel margin: with width 24, x = -19 or less counts as outside.
        if (x <= -this.width + 5 || y <= -this.height + 5 || x >= Game.mapCols * 20 || y > Game.mapRows * 20) {
            return true;
        }
        return false;
    }

    /**
     * Resolves a clash between two units. Fused units are ignored, and a unit already at 0 health
     * is simply removed.
     */
    public final void onHit(int x, int y, Unit other) {
        if (other.fuse != -128 || this.fuse != -128) {
            return;
        }
        if (this.health == 0) {
            this.removeFromWorld();
            return;
        }
        // If either unit is tough or of kind 0, health decides. Equal values remove both;
        // otherwise the weaker is removed and the stronger loses the weaker's health (5 against 3
        // leaves 2). Any other pair is removed together.
        if (this.tough || other.tough || this.kind == 0 || other.kind == 0) {
            int diff;
            if ((diff = this.health - other.health) == 0) {
                this.removeFromWorld();
                other.removeFromWorld();
            }
            if (diff > 0) {
                other.removeFromWorld();
                this.health -= other.health;
            }
            if (diff < 0) {
                this.removeFromWorld();
                other.health -= this.health;
            }
        } else {
            this.removeFromWorld();
            other.removeFromWorld();
        }
        // The explosion style follows either unit's kind, with kinds 5/6 taking priority over 2/4.
        if (other.kind == 5 || other.kind == 6 || this.kind == 5 || this.kind == 6) {
            Explosion.create(x, y, 4, 0, this.owner);
            if (Game.tier >= 3) {
                Overlay.create(x + 10, y + 10, 5, 0);
            }
        } else if (other.kind == 2 || other.kind == 4 || this.kind == 2 || this.kind == 4) {
            Explosion.create(x, y, 3, 0, this.owner);
        } else {
            Explosion.create(x + Game.randomInt(0, 7) - 3, y + Game.randomInt(0, 7) - 3, 0, 0, this.owner);
            Explosion.create(x + Game.randomInt(0, 7) - 3, y + Game.randomInt(0, 7) - 3, 0, 0, this.owner);
        }
        // Unit-on-unit hits cancel any running screen shake.
        Game.clock.shakeAmount = 0;
        Game.clock.shakeFrames = 0;
    }

    /**
     * The order matters. The trail is placed first, and the freeze and modal checks come after it,
     * so the trail keeps drawing while motion, slots and the fuse stop.
     */
    public final void update() {
        float scale;
        if (this.dead) {
            return;
        }
        // Trail piece i waits (3 - i) * 5 fuse ticks before it rises, so the pieces follow one
        // another along the arc.
        if (this.kind == 7 && this.sprites != null) {
            int i;
            scale = 1.0f;
            int stepX = 0;
            int stepY = 0;
            int trailX = this.startX;
            int trailY = this.startY;
            switch (this.direction) {
                case 0: {
                    stepY = -1;
                    break;
                }
                case 1: {
                    stepX = 1;
                    break;
                }
                case 2: {
                    stepY = 1;
                    break;
                }
                case 3: {
                    stepX = -1;
                }
            }
            for (i = 0; i < this.sprites.length; ++i) {
                // For example, maxFuse 60 and fuse 30: piece 3 has phase 30, piece 0 has phase 15.
                int phase = this.maxFuse - this.fuse - (4 - i - 1) * 5;
                if (phase < 0) {
                    phase = 0;
                } else if (phase > this.maxFuse) {
                    phase = this.maxFuse;
                }
                // Half a sine wave over the fuse: phase 30 of 60 lifts about 44 pixels, phase 15
                // about 31.
                int lift = (int)(45.0 * Math.sin(phase * 3.14 / this.maxFuse));
                // Once released, a piece trails the unit by (3 - i) * 5 pixels against the
                // direction of motion. When the fuse goes negative, scale (20 + fuse) / 20 draws
                // the pieces in toward it.
                if (this.spriteIndex > (4 - i - 1) * 5) {
                    if (this.fuse <= 0) {
                        scale = (20 + this.fuse) / 20.0f;
                    }
                    trailX = this.posX + (int)(stepX * (4 - i - 1) * 5 * scale);
                    trailY = this.posY + (int)(stepY * (4 - i - 1) * 5 * scale);
                }
                this.sprites[i].setPosition(trailX - 3 - lift / 5, trailY - 5 - lift);
            }
            // Reveals one more piece per update, until all four are visible.
            if (this.spriteIndex < this.sprites.length && this.sprites[this.spriteIndex] != null) {
                this.sprites[this.spriteIndex].setVisible(true);
            }
            ++this.spriteIndex;
        }
        // From tier 5, kinds 0, 8 and 9 leave a particle every fifth tick.
        if (Game.tier >= 5 && !Game.clock.modal && (this.kind == 0 || this.kind == 9 || this.kind == 8) && Clock.ticks % 5L == 0L) {
            Particle.spawn(this.posX + 5, this.posY + 4, 3);
        }
        // Owners whose actorType is 6 keep their units moving while the clock is frozen, as
        // friendly units do.
        boolean specialOwner = this.owner instanceof Actor && ((Actor)this.owner).actorType == 6;
        // While the clock is modal, only the cursor kinds 15 and 24 may act.
        if (Game.clock.frozen && !this.friendly && !specialOwner || Game.clock.modal && this.kind != 24 && this.kind != 15) {
            return;
        }
        // Speed grows by 0.09 per frame. Starting from 0 it reaches 1 after about 12 frames and
        // the default cap of 4 after about 45.
        if (this.kind == 0 || this.kind == 9 || this.kind == 8) {
            if (!this.chargeLocked) {
                this.charge += 0.09f;
            }
            this.flightSpeed = (int)this.charge;
            if (this.flightSpeed > this.maxSpeed) {
                this.flightSpeed = this.maxSpeed;
            }
        }
        int previousDirection = this.direction;
        // Kind 7 stops moving once its fuse is negative, and waits until its trail is revealed.
        // All other kinds keep spriteIndex at -1 and always move.
        if (this.kind != 7 || this.fuse >= 0) {
            if (this.spriteIndex == -1 || this.spriteIndex > 4) {
                super.update();
            }
        }
        // A turn in super.update releases the charge lock that tryStep set for kind 9.
        if (previousDirection != this.direction) {
            this.chargeLocked = false;
        }
        // The player's units of kinds 1 to 6 trigger map slots whose flags contain bit 8 and whose
        // state is 1 when they enter the slot's cell. The cell is taken from the sprite's centre.
        if (this.kind > 0 && this.kind <= 6 && this.owner == Game.clock.player) {
            int cellX = (this.posX + 10) / 20;
            int cellY = (this.posY + 10) / 20;
            // lastCellX/lastCellY only change on a trigger, so re-arming happens when the unit
            // leaves the last triggering cell.
            if (cellX != this.lastCellX || cellY != this.lastCellY) {
                this.cellHit = false;
            }
            if (!this.cellHit) {
                for (int slot = 0; slot < Game.slots.length; ++slot) {
                    if (Game.slotState[slot] == 1 && (Game.slotFlags[slot] & 8) == 8 && Game.slotX[slot] == cellX && Game.slotY[slot] == cellY) {
                        Game.slotState[slot] = 3;
                        Game.activateSlot(slot);
                        this.cellHit = true;
                        this.lastCellX = cellX;
                        this.lastCellY = cellY;
                        continue;
                    }
                    // State 100 ends the slot scan.
                    if (Game.slotState[slot] == 100) break;
                }
            }
        }
        // The fuse drops by the current flight speed. The byte cast wraps values below -128.
        if (this.spriteIndex > 4 && this.fuse != -128) {
            this.fuse = (byte)(this.fuse - this.flightSpeed);
            // The blast fires only when the fuse equals -6 exactly. Direction 1 first shifts it 10
            // pixels, and health 17 picks effect type 3.
            if (this.fuse == -6) {
                if (this.direction == 1) {
                    this.posX += 10;
                }
                Effects.spawn(this.posX, this.posY, this.health == 17 ? 3 : 2, this.health, 2, false, false, false, this.owner);
                Game.clock.shakeAmount = 10;
                Game.clock.shakeFrames = 10;
            }
            // The fuse goes back to -128 before removal, so the unit counts as unfused from then
            // on.
            if (this.fuse <= -15) {
                this.fuse = -128;
                this.removeFromWorld();
            }
        }
    }

    /**
     * The value is truncated to a byte, so 60 is stored as is, but values above 127 wrap.
     */
    public final void setFuse(int value) {
        this.fuse = (byte)value;
        this.maxFuse = this.fuse;
    }

    /**
     * Commits or cancels what each kind does on release. The owner's cooldown is set at the end
     * for every kind except 8.
     */
    public final void explode(boolean cancelled) {
        if (this.dead) {
            return;
        }
        switch (this.kind) {
            // Acts only while the clock is placing. Cancelling removes the active unit and returns
            // control to the player; confirming uses one ammo[15] and queues a type 4 GameEvent.
            case 15: {
                if (!Game.clock.placing) break;
                Game.clock.placing = false;
                Game.clock.modal = false;
                if (cancelled) {
                    Game.clock.activeUnit.removeFromWorld();
                    Game.clock.activeUnit = Game.clock.player;
                    break;
                }
                // The unit itself stays in the world on this path.
                Game.clock.waitingPrompt = true;
                ((Actor)this.owner).ammo[15]--;
                new GameEvent(4, 250L, Effects.messageFor(this.owner), Effects.scoreFor(this.owner) * 10);
                Game.clock.player.setRange(Game.clock.player.range);
                break;
            }
            // Cancelling leaves kind 8 or 9 untouched. Otherwise the blast is shifted half a frame
            // for directions 0 and 3, and the shake runs at 15.
            case 9: 
            case 8: {
                if (cancelled) break;
                this.removeFromWorld();
                int shiftX = 0;
                int shiftY = 0;
                switch (this.direction) {
                    case 0: {
                        shiftY = this.height / 2;
                        break;
                    }
                    case 3: {
                        shiftX = this.width / 2;
                    }
                }
                Effects.spawn(this.posX + shiftX, this.posY + shiftY, this.kind == 9 ? 2 : 1, this.health, 1, this.kind == 9, this.kind == 9, false, this.owner);
                Game.clock.shakeAmount = 15;
                Game.clock.shakeFrames = 15;
                if (this.kind != 9) break;
                int cellX = (this.posX + shiftX) / 20;
                int cellY = (this.posY + shiftY) / 20;
                // Kind 9 also clears the blast cell to 0, but cells 0, 12 and 13 are left as they
                // are.
                if (Game.terrain.getCell(cellX, cellY) == 0 || Game.terrain.getCell(cellX, cellY) == 12 || Game.terrain.getCell(cellX, cellY) == 13) break;
                Game.terrain.setCell(cellX, cellY, 0);
                break;
            }
            // Searches in order: actors within 15 pixels on both axes, then blockers whose
            // 25-pixel box holds the position, then tanks at exactly the same position. The first
            // match ends the search.
            case 24: {
                if (!Game.clock.targeting) break;
                boolean found = false;
                boolean applied = false;
                if (!cancelled) {
                    for (int i = 0; i < Game.units.size(); ++i) {
                        Actor actor = (Actor)Game.units.elementAt(i);
                        if (Math.abs(this.posX - actor.posX) >= 15 || Math.abs(this.posY - actor.posY) >= 15) continue;
                        if (actor.friendly) {
                            if (actor.health < actor.maxHealth) {
                                // Heals to health + player.maxHealth + 1, capped at the target's
                                // maximum. For example, 3 with a player max of 4 becomes 8, and
                                // one ammo[16] is used.
                                int amount = actor.health + Game.clock.player.maxHealth + 1;
                                if (amount > actor.maxHealth) {
                                    amount = actor.maxHealth;
                                }
                                actor.setHealth(amount);
                                ((Actor)this.owner).ammo[16]--;
                                applied = true;
                            } else {
                                Game.clock.hint = Game.hintCharged;
                                Game.clock.hintTimer = 30;
                            }
                        } else {
                            Game.clock.hint = Game.hintEnemy;
                            Game.clock.hintTimer = 30;
                        }
                        found = true;
                        break;
                    }
                    if (!found) {
                        for (int i = 0; i < Game.blockers.length; ++i) {
                            if (Game.blockers[i] == null || this.posX < Game.blockers[i].posX || this.posX > Game.blockers[i].posX + 25 || this.posY < Game.blockers[i].posY || this.posY > Game.blockers[i].posY + 25) continue;
                            if (Game.blockers[i].friendly) {
                                if (Game.blockers[i].health < Game.blockers[i].maxHealth) {
                                    int amount = Game.blockers[i].health + Game.clock.player.maxHealth + 1;
                                    if (amount > Game.blockers[i].maxHealth) {
                                        amount = Game.blockers[i].maxHealth;
                                    }
                                    Game.blockers[i].setHealth(amount);
                                    ((Actor)this.owner).ammo[16]--;
                                    applied = true;
                                } else {
                                    Game.clock.hint = Game.hintCharged;
                                    Game.clock.hintTimer = 30;
                                }
                            } else {
                                Game.clock.hint = Game.hintEnemy;
                                Game.clock.hintTimer = 30;
                            }
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (int i = 0; i < Game.tanks.length; ++i) {
                            if (Game.tanks[i] == null || this.posX != Game.tanks[i].posX || this.posY != Game.tanks[i].posY) continue;
                            if (Game.tanks[i].friendly) {
                                if (Game.tanks[i].health < Game.tanks[i].maxHealth) {
                                    int amount = Game.tanks[i].health + Game.clock.player.maxHealth + 1;
                                    if (amount > Game.tanks[i].maxHealth) {
                                        amount = Game.tanks[i].maxHealth;
                                    }
                                    Game.tanks[i].setHealth(amount, Game.tanks[i].maxHealth);
                                    ((Actor)this.owner).ammo[16]--;
                                    applied = true;
                                } else {
                                    Game.clock.hint = Game.hintCharged;
                                    Game.clock.hintTimer = 30;
                                }
                            } else {
                                Game.clock.hint = Game.hintEnemy;
                                Game.clock.hintTimer = 30;
                            }
                            found = true;
                            break;
                        }
                    }
                    // Nothing under the cursor shows hintNothing for 30 ticks.
                    if (!found) {
                        Game.clock.hint = Game.hintNothing;
                        Game.clock.hintTimer = 30;
                    }
                }
                // Only a successful repair or a cancel closes targeting. Otherwise the cursor
                // stays for another try.
                if (!applied && !cancelled) break;
                this.removeFromWorld();
                Game.clock.targeting = false;
                Game.clock.modal = false;
                Game.clock.activeUnit = Game.clock.player;
                Game.clock.player.cooldown = 30;
                Game.clock.hint = "";
                Game.clock.hintTimer = 0;
            }
        }
        if (this.kind == 8) {
            return;
        }
        // This runs after the switch, so if the owner is the player, the 30 set above is
        // overwritten with 10.
        if (this.owner instanceof Actor) {
            ((Actor)this.owner).cooldown = 10;
        }
    }

    /**
     * The flag argument is not used; the superclass always receives false.
     */
    public final boolean tryStep(int dir, boolean flag) {
        boolean allowed = true;
        // Limits are checked only for a step in the direction the cursor already faces. Moves that
        // are refused return false without calling the superclass.
        if ((this.kind == 15 || this.kind == 24) && this.direction == dir) {
            switch (dir) {
                case 0: {
                    if (this.posY / 20 == Game.mapRows - 1) {
                        return false;
                    }
                    break;
                }
                case 1: {
                    if (this.posX / 20 == 0) {
                        return false;
                    }
                    break;
                }
                case 2: {
                    if (this.posY / 20 == 0) {
                        return false;
                    }
                    break;
                }
                case 3: {
                    if (this.posX / 20 == Game.mapCols - 1) {
                        return false;
                    }
                }
            }
            // The target is one cell away: direction 0 adds 20 to Y, 1 subtracts 20 from X, 2
            // subtracts 20 from Y, 3 adds 20 to X.
            int targetX = this.posX;
            int targetY = this.posY;
            switch (this.direction) {
                case 0: {
                    targetY += 20;
                    break;
                }
                case 1: {
                    targetX -= 20;
                    break;
                }
                case 2: {
                    targetY -= 20;
                    break;
                }
                case 3: {
                    targetX += 20;
                }
            }
            // Distance is the larger axis gap. With kind 24 and its owner at (100,100), a target
            // of (140,120) gives 40 and is allowed; (160,100) gives 60 and is refused.
            int distance = Math.max(Math.abs(this.owner.posX - targetX), Math.abs(this.owner.posY - targetY));
            if (this.kind == 15) {
                if (distance > this.range * 20) {
                    allowed = false;
                }
            } else if (this.kind == 24 && distance > this.reach * 20) {
                allowed = false;
            }
            if (!allowed) return false;
        }
        this.setVisible(true);
        // When kind 9 turns, its charge drops to 1 and is held there until update sees the
        // direction change.
        if (this.direction != dir && this.kind == 9) {
            this.charge = 1.0f;
            this.chargeLocked = true;
        }
        // A refused cursor step skips setVisible; otherwise the unit is made visible before the
        // superclass step.
        return super.tryStep(dir, false);
    }

    /**
     * Builds a unit with persistent true and zOrder 4, sets its speed and step, then runs one step
     * and one update. The drawing offset depends on the kind, with (-1, -1) as the default.
     */
    public static Unit spawnUnit(int x, int y, int health, int kind, int speed, int direction, GameSprite owner, boolean armed, boolean ignoreTiles) {
        int offsetX = -1;
        int offsetY = -1;
        switch (kind) {
            case 8: {
                offsetX = -2;
                offsetY = -3;
                break;
            }
            case 9: {
                offsetX = -2;
                offsetY = -3;
                break;
            }
            case 3: 
            case 4: {
                offsetX = -1;
                offsetY = -1;
                break;
            }
            case 7: {
                offsetX = -3;
                offsetY = -7;
            }
        }
        // The chosen offset only shifts the drawn sprite; the unit's logical position stays at x,
        // y.
        Unit unit = new Unit(Game.spriteSheet, x, y, offsetX, offsetY, true, 4, owner, health, kind);
        unit.armed = armed;
        unit.setFlightSpeed(speed);
        unit.setStep(direction, 0, 0);
        // With ignoreTiles set, Game.terrain is not added to the unit's layers.
        if (!ignoreTiles) {
            unit.layers.addElement(Game.terrain);
        }
        // Kind 0 becomes tough unless a Tank whose type is 9 owns it. Kinds 5 and 6 are already
        // tough from the constructor.
        if (kind == 5 || kind == 6 || kind == 0 && (!(owner instanceof Tank) || ((Tank)owner).type != 9)) {
            unit.tough = true;
        }
        // The flag stays on across the first step and update, so checkCollisions returns before
        // anything is hit at the spawn point.
        unit.spawning = true;
        unit.tryStep(direction, false);
        unit.update();
        unit.spawning = false;
        return unit;
    }
}
