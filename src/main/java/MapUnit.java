/*
 * Runs the computer-controlled units that move on a grid of 20-pixel cells. spawnUnit picks a
 * spawn point from Game.bonuses, builds a MapUnit and decrements the matching pool counter; the
 * constructor may give the unit a mission by finding a target and planning a path to it. Each
 * unpaused tick, update runs one labelled decision block that, by mission state, order code and
 * behavior code, steps, turns, fires or replans, then hands over to Actor.update. Two shared cost
 * grids steer movement: distanceMap, relaxed one sweep per call by propagateDistance, and
 * reachMap, rebuilt by computePath into a list of step directions. Target, mission mode,
 * sightRange and the replanning clock are static, so every unit shares them and the latest writer
 * wins; directions are 0 for row+1, 1 for column-1, 2 for row-1 and 3 for column+1 throughout.
 */
import javax.microedition.lcdui.Image;

public final class MapUnit extends Actor
{
	/**
	 * Per-class, per-level tables of 40 entries (eight unit classes, five levels each), always
	 * read at index (unitClass - 1) * 5 + Game.level - 1, so class 3 at level 2 reads entry 11.
	 * frameBase fills the first two setBounds arguments, frameCounts the fourth, frameWidth and
	 * frameHeight the last two.
	 */
	private static char[] frameBase = new char[]{4, 5, 6, 7, 8, 6, 7, 8, 9, 10, 8, 9, 10, 11, 12, 10, 11, 12, 13, 14, 12, 13, 14, 15, 16, 14, 15, 16, 17, 18, 3, 4, 5, 6, 7, 20, 21, 22, 23, 24};
	/**
	 * Each entry feeds both unit.frameIndex and the third setStep argument after subtracting 3, so
	 * the all-1 table gives -2 there, the same value special units get.
	 */
	private static char[] yOffset = new char[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	/**
	 * Copied into both speed and baseSpeed at spawn.
	 */
	private static char[] speeds = new char[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 1, 1, 1, 1, 1};
	private static char[] frameCounts = new char[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3};
	private static char[] frameWidth = new char[]{28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28};
	private static char[] frameHeight = new char[]{23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23};
	public static final char[] emptyBuffer = new char[]{};
	public static final char[] emptyBuffer2 = new char[]{};
	/**
	 * Flip-flop shared by all units: each unit given state 1 in a mission copies it into skipTurn
	 * and inverts it, so consecutive such units get opposite skipTurn values.
	 */
	private static boolean facingToggle = false;
	/**
	 * Set by the constructor from Game.difficulty; when true findTarget chooses Game.heroes[0] and
	 * chaseTarget ends the mission once the unit stands on the target cell.
	 */
	private static boolean airMode;
	/**
	 * Shared mission mode: 0 none, while 1 and 2 decide which side gets state 1 and which state 2;
	 * a constructor whose unit fails to get a target and path resets it to 0 for every unit.
	 */
	private static int mode = 0;
	/**
	 * Per-unit mission role: 0 none; 1 follows its path and switches to direct engagement
	 * (behavior 8) near the target; 2 wanders and replans when it drifts away from the target.
	 */
	private int state;
	/**
	 * Selects the update branch: 3 flees up the distance map, 4 goes down it, 5 wanders, 6 is
	 * assigned in the escort handling, 7 follows the path, 8 engages the target directly, 9 faces
	 * and fires at enemies in line, 10 skips all decisions.
	 */
	public int behavior = 5;
	/**
	 * Order code taken from the spawn point index: 1 to 5 select the probing, patrol and
	 * wall-following patterns, 7 and 8 mark friendly carried units, and 6 is given to enemies in
	 * airMode.
	 */
	public int command = 0;
	/**
	 * Counts consecutive failed replans while following a path, two ending the mission; in the
	 * escort branch a value of 1 instead blocks new push reactions until the unit's forward step
	 * clears it.
	 */
	private byte stuckCount = 0;
	/**
	 * Static, so the ten-second replanning throttle and the delay set by resetState apply to all
	 * units together.
	 */
	private static long nextDecisionTime;
	/**
	 * Direction in which the hero is pushing this escort unit, -1 when not pushed.
	 */
	private int turnDir;
	/**
	 * With targetCol and targetRow, marks the cell recorded after a sidestep; while set, tryStep
	 * refuses to step into that cell, and the next pass that reaches the end of the decision block
	 * clears all three.
	 */
	private boolean moving;
	/**
	 * Set by a same-side unit that runs into this one from behind; a blocked unit that is firing
	 * steps forward once. Cleared on ticks divisible by 5.
	 */
	private boolean blocked;
	/**
	 * Marks a unit holding its place and firing at the cell ahead; a unit behind it that faces the
	 * same way joins the queue instead of replanning. Cleared on ticks divisible by 5.
	 */
	private boolean waiting;
	private int targetCol;
	private int targetRow;
	/**
	 * Shared cost field indexed [column][row]: 0 means not reached or not passable, 1 is the seed
	 * cell, and higher values are accumulated entry costs; behavior 4 walks to lower values and
	 * behavior 3 to higher ones.
	 */
	public static int[][] distanceMap = null;
	public static int focusX;
	public static int focusY;
	/**
	 * Flipped on each propagateDistance call to alternate the sweep direction.
	 */
	private static boolean backwardSweep = false;
	/**
	 * Scratch cost field for path planning, shared by all units and cleared and rebuilt by every
	 * computePath call; -1 marks an obstacle.
	 */
	public static int[][] reachMap;
	/**
	 * Step directions to the goal cell, with pathIndex the next one to try; null when no plan
	 * exists.
	 */
	private byte[] path;
	private short pathIndex;
	/**
	 * Static, so all units share one mission target, and any findTarget call or constructor that
	 * replaces it retargets every unit.
	 */
	public static GameSprite target;
	/**
	 * Goal cell of this unit's plan, -1 when none; for a Blocker target chaseTarget may move it to
	 * a passable cell beside the block.
	 */
	private int targetCellX;
	private int targetCellY;
	/**
	 * Drawn from Game.randomInt(0, Game.level) at construction; above 2 allows rare forward steps
	 * while firing, and 4 makes the unit drop its mission on facing the hero or colliding with the
	 * other side. Fleeing at half health also sets it to 4.
	 */
	private int rank;
	/**
	 * A state 1 unit with this set drops its mission as soon as it sees an enemy in line.
	 */
	private boolean skipTurn;
	/**
	 * Counted down once per decision pass while positive; fast units get 75 when their line to an
	 * enemy is obstructed, and carried command 8 units get -1, which never counts down and stays
	 * nonzero until they reach the hero.
	 */
	private int cooldown;
	/**
	 * Range window in cells for armored units looking past a tile in 9..13: such targets are
	 * reported only between minRange and maxRange.
	 */
	private int minRange = 4;
	private int maxRange = 7;
	/**
	 * True for friendly units spawned from point types 1 or 2; like special units they take the
	 * escort branch of update instead of the mission and order logic.
	 */
	private boolean carried;
	/**
	 * Tick of the last successful step of a fast unit; a fast enemy with no step for over 250
	 * ticks is sent to behavior 10.
	 */
	private long lastMoveTime;
	/**
	 * Line-of-sight length in cells, shared and recomputed by each constructor from the cell image
	 * size.
	 */
	private static int sightRange;
	/**
	 * Assigned outside this class; an enemy without orders switches to behavior 4 when its
	 * distanceMap value is below attackThreshold and it is within attackMultiplier cells of the
	 * player on both axes.
	 */
	public static int attackThreshold;
	public static int attackMultiplier;
	/**
	 * True after queuing a turn in the patrol and wall-following patterns, so the next pass steps
	 * forward in the new direction before deciding again.
	 */
	private boolean retreating;
	/**
	 * Counts consecutive side turns under orders 4 and 5; above 4 the unit switches to a straight
	 * run, and -1 marks that the run ended.
	 */
	private int retreatSteps;

	/**
	 * Sets the frame by side, decides the shared mission mode from Game.difficulty and, in mission
	 * mode, assigns a role and plans a path to the target, falling back to plain wandering when
	 * any of that fails. spawnUnit is the caller shown here.
	 */
	private MapUnit(Image image, int x, int y, int offsetX, int offsetY, 
		int width, int height, int zOrder, boolean friendly, Image markerImage, int actorType) 
	{
		super(image, x, y, offsetX, offsetY, false, width, height, zOrder, markerImage, actorType);
		this.friendly = friendly;
		// Initial sprite frame is 4 for friendly units and 1 for enemies.
		sprite.setFrame(friendly ? 4 : 1);
		// Allocated once, sized from the map dimensions at the first construction.
		if (distanceMap == null)
		{
			initDistanceMap();
		}
		// airMode and mode are static, so the last unit constructed sets them for all; mode keeps
		// its earlier value when Game.difficulty lies in neither range.
		airMode = false;
		if ((Game.difficulty >= '2' && Game.difficulty <= '7') || (Game.difficulty >= 7 && Game.difficulty <= 11))
		{
			mode = 2;
			if (Game.difficulty >= 7 && Game.difficulty <= 11)
			{
				airMode = true;
			}
		}
		else
		{
			if (Game.difficulty >= '8' && Game.difficulty <= ':')
			{
				mode = 1;
			}
		}
		target = null;
		targetCellX = targetCellY = -1;
		this.state = 0;
		behavior = 5;
		command = 0;
		if (command == 0)
		{
			// Mode 2 gives friendly units state 2 and enemies state 1, with enemies in airMode
			// also getting order 6; mode 1 reverses the roles. Whichever side gets state 1 copies
			// the shared toggle into skipTurn.
			if (mode == 2)
			{
				this.state = 2;
				if (!friendly)
				{
					this.state = 1;
					if (airMode)
					{
						command = 6;
					}
					skipTurn = facingToggle;
					facingToggle = !facingToggle;
				}
				// A target found here is planned for with units counted as obstacles.
				if (findTarget())
				{
					computePath(true);
				}
			}
			else
			{
				if (mode == 1)
				{
					this.state = 1;
					if (!friendly)
					{
						this.state = 2;
					}
					else
					{
						skipTurn = facingToggle;
						facingToggle = !facingToggle;
					}
					if (findTarget())
					{
						computePath(true);
					}
				}
			}
			// A missing goal cell, target or path drops the shared mode to 0, so units built
			// afterwards get no mission either.
			if ((mode != 0) && ((targetCellX == -1) || (target == null) || (path == null)))
			{
				mode = 0;
				this.state = 0;
				behavior = 5;
			}
		}
		else
		{
			if (command != 0)
			{
				this.state = 0;
				if (command == 4)
				{
					setFrame(2 * this.frameStep);
					direction = 2;
				}
			}
		}
		// Average cell image side divided by 20, doubled, then two thirds: a 240 by 320 image
		// gives 280 / 20 = 14, doubled to 28, and 28 / 3 = 9 cells.
		sightRange = (((Game.cellImage.getWidth() + Game.cellImage.getHeight()) / 2 / 20) << 1) / 3;
		rank = Game.randomInt(0, Game.level);
		turnDir = -1;
		targetCol = targetRow = -1;
		linkedObject = null;
		// Starts the idle clock used for fast enemies.
		lastMoveTime = Clock.ticks;
	}
	
	/**
	 * Chooses a spawn point, builds the unit and decrements the pool counters; returns false when
	 * no point is found. A point qualifies when it belongs to the requested side, is enabled, has
	 * count left and its findTarget() returns null, and its count is then decremented. unitType
	 * above 0 builds a special unit sized by type; otherwise unitClass 1 to 8 picks image, flags
	 * and pool, and the class tables supply animation and speed.
	 */
	public static boolean spawnUnit(int unitClass, boolean friendly, int unitType, Image markerImage)
	{
		int x = 0;
		int y = 0;
		int type = 0;
		int i;
		if (!friendly)
		{
			// Enemies cannot spawn once Game.enemyPoolCount is 0.
			if (Game.enemyPoolCount == 0)
			{
				return false;
			}
			if (!Game.bonusMode)
			{
				// Two passes: the first counts qualifying points and draws a 1-based pick j, the
				// second takes the j-th match; with three points j is 1 + Game.randomInt(0, 3).
				// With no points the loop stops and no position is set.
				int j = -1;
				for (i = 0; i < 2; i++)
				{
					int count = 0;
					for (int k = 0; k < Game.bonuses.size(); k++)
					{
						Bonus b;
						if (((b = (Bonus) Game.bonuses.elementAt(k)).friendly == friendly) 
							&& (b.findTarget() == null) && (b.enabled)
							&& (b.count > 0))
						{
							count++;
							if ((i == 1) && (j == count))
							{
								x = b.posX;
								y = b.posY;
								type = b.index;
								if (b.count > 0)
								{
									b.count--;
								}
							}
						}
					}
					if (i == 0)
					{
						if (count == 0)
						{
							break;
						}
						if (count > 1)
						{
							j = 1 + Game.randomInt(0, count);
						}
						else
						{
							j = 1;
						}
					}
				}
			}
			else
			{
				// In bonus mode enemies take the qualifying point with the lowest priority below
				// 99, scanning from index 1 and keeping the earliest on ties; that point must also
				// return null from findTarget.
				int j = 99;
				int k = -1;
				for (i = 1; i < Game.bonuses.size(); i++)
				{
					if ((((Bonus) Game.bonuses.elementAt(i)).priority < j) && 
						(((Bonus) Game.bonuses.elementAt(i)).count > 0) && 
						(((Bonus) Game.bonuses.elementAt(i)).enabled) && 
						(!((Bonus) Game.bonuses.elementAt(i)).friendly))
					{
						j = ((Bonus) Game.bonuses.elementAt(i)).priority;
						k = i;
					}
				}
				if ((k != -1) && (((Bonus) Game.bonuses.elementAt(k)).findTarget() == null))
				{
					if (((Bonus) Game.bonuses.elementAt(k)).count > 0)
					{
						((Bonus) Game.bonuses.elementAt(k)).count -= 1;
					}
					x = ((Bonus) Game.bonuses.elementAt(k)).posX;
					y = ((Bonus) Game.bonuses.elementAt(k)).posY;
					type = ((Bonus) Game.bonuses.elementAt(k)).index;
				}
			}
		}
		else
		{
			// Friendly units use the same two-pass random pick as enemies outside bonus mode.
			int j = -1;
			for (i = 0; i < 2; i++)
			{
				int count = 0;
				for (int k = 0; k < Game.bonuses.size(); k++)
				{
					Bonus b;
					if (((b = (Bonus) Game.bonuses.elementAt(k)).friendly == friendly) 
						&& (b.findTarget() == null) && (b.enabled)
						&& (b.count > 0))
					{
						count++;
						if ((i == 1) && (j == count))
						{
							x = b.posX;
							y = b.posY;
							type = b.index;
							if (b.count > 0)
							{
								b.count--;
							}
						}
					}
				}
				if (i == 0)
				{
					if (count == 0)
					{
						break;
					}
					if (count > 1)
					{
						j = 1 + Game.randomInt(0, count);
					}
					else
					{
						j = 1;
					}
				}
			}
		}
		// Position (0, 0) stands for no point chosen, so a point at the origin is never used.
		if ((x == 0) && (y == 0))
		{
			return false;
		}
		MapUnit unit = null;
		// Special units: type 1 uses the first image and others the second, bounds widen with
		// type, and special stores the type, which routes them to the escort branch of update.
		if (unitType > 0)
		{
			if (unitType == 1)
			{
				unit = new MapUnit(Game.unitImage1, x, y, -2, -2, 24, 24, 16, friendly, markerImage, 1);
			}
			else
			{
				unit = new MapUnit(Game.unitImage2, x, y, -2, -2, 24, 24, 16, friendly, markerImage, 1);
			}
			if (unitType == 1)
			{
				unit.setBounds(8, 8, 0, 1, 28, 23);
			}
			else if (unitType == 2)
			{
				unit.setBounds(15, 15, 0, 1, 28, 23);
			}
			else if (unitType == 3)
			{
				unit.setBounds(25, 25, 0, 1, 28, 23);
			}
			unit.setStep(Game.randomInt(0, 4), 4, -2);
			unit.frameIndex = 1;
			unit.special = unitType;
		}
		else
		{
			if (unitClass == 1)
			{
				unit = new MapUnit(Game.unitImage1, x, y, -2, -2, 24, 24, 16, friendly, markerImage, 1);
				if (friendly)
				{
					if (Game.playerPool1 > 0)
					{
						Game.playerPool1 -= 1;
					}
				}
				else
				{
					if (Game.enemyPool1 > 0)
					{
						Game.enemyPool1 -= 1;
					}
				}
			}
			else
			{
				if (unitClass == 2)
				{
					unit = new MapUnit(Game.unitImage1, x, y, -2, -2, 24, 24, 16, friendly, markerImage, 1);
					if (friendly)
					{
						if (Game.playerPool2 > 0)
						{
							Game.playerPool2 -= 1;
						}
					}
					else
					{
						if (Game.enemyPool2 > 0)
						{
							Game.enemyPool2 -= 1;
						}
					}
				}
				else
				{
					if (unitClass == 3)
					{
						unit = new MapUnit(Game.unitImage1, x, y, -2, -2, 24, 24, 16, friendly, markerImage, 1);
						if (friendly)
						{
							if (Game.playerPool3 > 0)
							{
								Game.playerPool3 -= 1;
							}
						}
						else
						{
							if (Game.enemyPool3 > 0)
							{
								Game.enemyPool3 -= 1;
							}
						}
					}
					else
					{
						if (unitClass == 4)
						{
							unit = new MapUnit(Game.unitImage2, x, y, -2, -2, 24, 24, 16, friendly, markerImage, 1);
							if (friendly)
							{
								if (Game.playerPool4 > 0)
								{
									Game.playerPool4 -= 1;
								}
							}
							else
							{
								if (Game.enemyPool4 > 0)
								{
									Game.enemyPool4 -= 1;
								}
							}
						}
						else
						{
							if (unitClass == 5)
							{
								unit = new MapUnit(Game.unitImage2, x, y, -2, -2, 24, 24, 16, friendly, markerImage, 1);
								if (friendly)
								{
									if (Game.playerPool5 > 0)
									{
										Game.playerPool5 -= 1;
									}
								}
								else
								{
									if (Game.enemyPool5 > 0)
									{
										Game.enemyPool5 -= 1;
									}
								}
							}
							else
							{
								if (unitClass == 6)
								{
									unit = new MapUnit(Game.unitImage2, x, y, -2, -2, 24, 24, 16, friendly, markerImage, 1);
									if (friendly)
									{
										if (Game.playerPool6 > 0)
										{
											Game.playerPool6 -= 1;
										}
									}
									else
									{
										if (Game.enemyPool6 > 0)
										{
											Game.enemyPool6 -= 1;
										}
									}
								}
								else
								{
									if (unitClass == 7)
									{
										unit = new MapUnit(Game.unitImage3, x, y, -2, -2, 24, 24, 16, friendly, markerImage, 1);
										// Class 7 units are fast: they skip most fire calls, give
										// up on blocked terrain and go idle after 250 ticks
										// without a step.
										unit.fast = true;
										if (friendly)
										{
											if (Game.playerPool7 > 0)
											{
												Game.playerPool7 -= 1;
											}
										}
										else
										{
											if (Game.enemyPool7 > 0)
											{
												Game.enemyPool7 -= 1;
											}
										}
									}
									else
									{
										if (unitClass == 8)
										{
											unit = new MapUnit(Game.unitImage4, x, y, -2, -2, 24, 24, 16, friendly, markerImage, 1);
											// Class 8 units are armored: they use fireHeavy, see
											// past tiles in 9..13 within the range window and get
											// a longer engagement reach.
											unit.armored = true;
											if (friendly)
											{
												if (Game.playerPool8 > 0)
												{
													Game.playerPool8 -= 1;
												}
											}
											else
											{
												if (Game.enemyPool8 > 0)
												{
													Game.enemyPool8 -= 1;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Friendly point types 1 and 2 become orders 7 and 8 and mark the unit carried; type 2
			// also gets the -1 cooldown that holds it until it is near the hero.
			if (friendly)
			{
				if (type == 1)
				{
					type = 7;
					unit.carried = true;
				}
				if (type == 2)
				{
					type = 8;
					unit.carried = true;
					unit.cooldown = -1;
				}
			}
			unit.kind = unitClass;
			unit.command = type;
			// Bounds, frame count and size come from the class-level tables; class 2 at level 1
			// reads entry 5.
			unit.setBounds(frameBase[(unitClass - 1) * 5 + Game.level - 1], 
				frameBase[(unitClass - 1) * 5 + Game.level - 1], 0, frameCounts[(unitClass - 1) * 5 + Game.level - 1], 
				frameWidth[(unitClass - 1) * 5 + Game.level - 1], frameHeight[(unitClass - 1) * 5 + Game.level - 1]);
			unit.setStep(Game.randomInt(0, 4), 4, yOffset[(unitClass - 1) * 5 + Game.level - 1] - 3);
			unit.frameIndex = yOffset[(unitClass - 1) * 5 + Game.level - 1];
			unit.speed = speeds[(unitClass - 1) * 5 + Game.level - 1];
			unit.baseSpeed = unit.speed;
			// frameTable[6] holds Game.level capped at 4.
			unit.frameTable[6] = (char)((Game.level <= 4) ? Game.level : 4);
		}
		// Stores the unit's index in Game.units at its cell in unitGrid, which findUnitRight,
		// findUnitLeft, scanForEnemy and isPassable read.
		unitGrid[unit.posX / 20][unit.posY / 20] = Game.units.indexOf(unit);
		unit.layers.addElement(Game.terrain);
		unit.layers.addElement(Game.blockLayer);
		if ((unitType > 0) && (friendly))
		{
			// Spawning a friendly special unit clears clock.bonusReady.
			Game.clock.bonusReady = 0;
		}
		if (!friendly)
		{
			Game.clock.enemyCount++;
			// Side counters go up by one and the cost total is recomputed as the sum of the eight
			// pools after this spawn's decrement.
			Game.clock.enemyCost = Game.enemyPool6 + Game.enemyPool4 + Game.enemyPool5 + Game.enemyPool1 + Game.enemyPool2 + Game.enemyPool3 + Game.enemyPool7 + Game.enemyPool8;
		}
		else
		{
			Game.clock.playerCount++;
			Game.clock.playerCost = Game.playerPool6 + Game.playerPool4 + Game.playerPool5 + Game.playerPool1 + Game.playerPool2 + Game.playerPool3 + Game.playerPool7 + Game.playerPool8;
		}
		return true;
	}
	
	/**
	 * Per-tick logic. The decision block runs only between moves: any remaining waitTime or
	 * frameCount, or behavior 10, skips straight to Actor.update. Ordinary units with a mission
	 * are handled first, then order and sight logic for ordinary units without one, while special
	 * and carried units take the escort branch; the last two then share a tail running the wander,
	 * approach and flee behaviors.
	 */
	public final void update()
	{
		// A paused clock skips even Actor.update.
		if (Game.clock.paused)
		{
			return;
		}
		// Frozen timers keep fast enemies from timing out.
		if ((this.fast) && (!this.friendly) && (Game.clock.freezeTimers))
		{
			this.lastMoveTime = Clock.ticks;
		}
		decide:
		{
			if ((this.waitTime != 0) || (this.frameCount != 0) || (this.behavior == 10))
			{
				break decide;
			}
			int cellX = this.posX / 20;
			int cellY = this.posY / 20;
			if (this.cooldown > 0)
			{
				this.cooldown -= 1;
			}
			if ((this.fast) && (!this.friendly))
			{
				if (Game.clock.freezeTimers)
				{
					this.lastMoveTime = Clock.ticks;
				}
				// With no step for over 250 ticks, a fast enemy is forced to behavior 10.
				if (Clock.ticks - this.lastMoveTime > 250L)
				{
					resetToIdle();
				}
			}
			// Special and carried units take the escort branch below; all others get mission,
			// order and sight logic.
			if ((this.special == 0) && (!this.carried))
			{
				// Every mission pass ends inside this branch, so the tail behaviors never run for
				// a unit with a mission.
				if (this.state != 0)
				{
					// Units with a mission follow their path towards the mission target
					if (target != null)
					{
						// A Blocker target with health 0 or less ends the mission at once.
						if ((target instanceof Blocker) && (((Blocker) target).health <= 0))
						{
							resetState();
							break decide;
						}
					}
					else
					{
						// With no target the mission is dropped but this pass continues, now as a
						// wanderer.
						resetState();
					}
					// heroScan only looks for the player along the shared row or column; enemyScan
					// finds any opposing unit or tank in the four straight lines.
					int[] heroScan = scanForEnemy(true);
					int heroDir = heroScan != null ? heroScan[0] : -1;
					int[] enemyScan = scanForEnemy(false);
					int enemyDir = enemyScan != null ? enemyScan[0] : -1;
					int enemyDist = enemyScan != null ? enemyScan[1] : 0;
					// State 1 units fire only when already facing a seen enemy and otherwise keep
					// following their path below; friendly units ignore the hero scan.
					if (this.state == 1)
					{
						if (this.friendly)
						{
							heroDir = -1;
						}
						if ((heroDir >= 0) || (enemyDir >= 0))
						{
							if (this.skipTurn)
							{
								resetState();
								break decide;
							}
							if ((this.direction == heroDir) || (this.direction == enemyDir))
							{
								if (!this.fast)
								{
									// Armored units use fire for targets 4 to 7 cells away and
									// fireHeavy otherwise.
									if (this.armored)
									{
										if ((enemyDist >= 4) && (enemyDist <= 7))
										{
											fire();
										}
										else
										{
											fireHeavy();
										}
									}
									else
									{
										fire();
									}
								}
								// Class 6 units sometimes play effect 11, when a roll in 0..60
								// comes out below 6.
								if ((this.kind == 6) && (Game.randomInt(0, 60) < this.kind))
								{
									Effects.play(this, 11);
								}
								// A fast unit, or a rank 4 unit facing the hero, abandons the
								// mission after engaging.
								if (((this.direction == heroDir) && (this.rank == 4)) || (this.fast))
								{
									resetState();
									break decide;
								}
							}
						}
					}
					else
					{
						// State 2 enemies treat the hero as the enemy to face; unlike state 1 they
						// turn toward it first and always end the pass after engaging, so path
						// following pauses while an enemy is in line.
						if (this.friendly)
						{
							heroDir = -1;
						}
						else if (heroDir != -1)
						{
							enemyDir = heroDir;
						}
						if ((heroDir >= 0) || (enemyDir >= 0))
						{
							if ((this.direction != heroDir) && (this.direction != enemyDir))
							{
								queueTurn(enemyDir);
								break decide;
							}
							if (!this.fast)
							{
								if (this.armored)
								{
									if ((enemyDist >= 4) && (enemyDist <= 7))
									{
										fire();
									}
									else
									{
										fireHeavy();
									}
								}
								else
								{
									fire();
								}
							}
							if ((this.kind == 6) && (Game.randomInt(0, 60) < this.kind))
							{
								Effects.play(this, 11);
							}
							if (((this.direction == heroDir) && (this.rank == 4)) || (this.fast))
							{
								resetState();
								break decide;
							}
							// Rarely, a roll of 0 in 0..100 makes a unit of rank above 2 step
							// toward the enemy.
							if ((Game.randomInt(0, 100) == 0) && (this.rank > 2))
							{
								tryStep(this.direction, false);
							}
							break decide;
						}
					}
					// Path following: tries the next stored step. frameCount 1 afterwards counts
					// as a started step and advances pathIndex; frameCount still 0 is handled as a
					// refused step by inspecting the cell ahead.
					if (this.behavior == 7)
					{
						if ((this.frameCount == 0) && (this.path != null) && 
							(this.pathIndex < this.path.length))
						{
							byte dir = this.path[this.pathIndex];
							tryStep(dir, false);
							if ((this.frameCount == 0) || (this.frameCount == 1))
							{
								if (this.frameCount == 0)
								{
									int nextCellX = this.posX / 20;
									int nextCellY = this.posY / 20;
									// Works out the refused cell, clamped at the map edges; an
									// invalid step byte ends the pass.
									switch (dir)
									{
										case 0: 
											if (nextCellY < Game.mapRows - 1)
											{
												nextCellY += 1;
											}
											break;
										case 1: 
											if (nextCellX > 0)
											{
												nextCellX -= 1;
											}
											break;
										case 2: 
											if (nextCellY > 0)
											{
												nextCellY -= 1;
											}
											break;
										case 3: 
											if (nextCellX < Game.mapCols - 1)
											{
												nextCellX += 1;
											}
											break;
										default: 
											break decide;
									}
									// Faces the blocked direction so the fire calls and probes
									// below aim at it.
									queueTurn(dir);
									// Non-empty terrain: fast units drop the mission; walkable
									// terrain is fired at and held unless a state 2 unit is
									// already near its target, which replans instead; tiles in
									// 9..13 trigger a replan.
									if (Game.terrain.getCell(nextCellX, nextCellY) != 0)
									{
										if (this.fast)
										{
											resetState();
										}
										else if (isWalkable(Game.terrain.getCell(nextCellX, nextCellY)))
										{
											boolean nearTarget = false;
											if ((this.state == 2) && (isNear(target)))
											{
												nearTarget = true;
											}
											if (!nearTarget)
											{
												if (this.armored)
												{
													fireHeavy();
												}
												else if (!this.fast)
												{
													fire();
												}
												this.waiting = true;
											}
											else
											{
												this.pathIndex = 0;
												this.path = null;
												chaseTarget();
											}
										}
										else
										{
											chaseTarget();
										}
									}
									else if (Game.blockLayer.getCell(nextCellX, nextCellY) != 0)
									{
										resetState();
									}
									else
									{
										// Otherwise a unit is in the way: a same-side wandering
										// MapUnit ahead is marked blocked so it moves on, and one
										// that faces the same way and is waiting makes this unit
										// queue up and fire too.
										int ahead = findUnitAhead();
										boolean followWaiting = false;
										MapUnit other;
										if ((ahead != -1) && (Game.units.elementAt(ahead) instanceof MapUnit)
											&& ((other = (MapUnit) Game.units.elementAt(ahead)) != null) && (other.friendly == this.friendly))
										{
											if (other.behavior == 5)
											{
												other.blocked = true;
											}
											if ((other.direction == this.direction) && (other.waiting))
											{
												followWaiting = true;
											}
										}
										if (followWaiting)
										{
											if (this.armored)
											{
												fireHeavy();
											}
											else if (!this.fast)
											{
												fire();
											}
											this.waiting = true;
										}
										else
										{
											// Replans around the obstacle; no path makes the unit
											// wait 25 ticks, and a second failure in a row cancels
											// the wait and ends the mission.
											chaseTarget();
											if (this.path == null)
											{
												this.waitTime = 25;
												this.stuckCount = (byte)(this.stuckCount + 1);
												if (this.stuckCount >= 2)
												{
													this.waitTime = 0;
													resetState();
												}
											}
											else
											{
												this.stuckCount = 0;
											}
										}
									}
								}
								else if (this.frameCount == 1)
								{
									this.pathIndex = (short)(this.pathIndex + 1);
									if (this.pathIndex >= this.path.length)
									{
										this.pathIndex = 0;
										this.path = null;
										chaseTarget();
									}
								}
							}
						}
						break decide;
					}
					if (this.behavior == 8)
					{
						// Direct engagement: a vertical direction when the unit's column equals
						// the target column or the one after it, else a horizontal one when the
						// row matches either of two rows, else direction 0; the extra column and
						// row allow for 2x2 Blocker targets.
						int unitCellX = this.posX / 20;
						int unitCellY = this.posY / 20;
						int goalCellX = target.posX / 20;
						int goalCellY = target.posY / 20;
						int dir = 0;
						if ((unitCellX == goalCellX) || (unitCellX == goalCellX + 1))
						{
							if (unitCellY > goalCellY) 
							{
								dir = 2;
							}
							else
							{
								dir = 0;
							}
						}
						else if ((unitCellY == goalCellY) || (unitCellY == goalCellY + 1))
						{
							if (unitCellX > goalCellX) 
							{
								dir = 1;
							}
							else
							{
								dir = 3;
							}
						}
						queueTurn(dir);
						// Armored units within 5 cells on both axes step away from the target,
						// firing heavily unless that step started.
						if ((this.armored) && (Math.abs(goalCellX - unitCellX) < 5) && 
							(Math.abs(goalCellY - unitCellY) < 5))
						{
							tryStep(dir, true);
							if (this.frameCount != 1)
							{
								fireHeavy();
							}
						}
						// Fast units stop here and go idle, firing once through resetToIdle.
						if (this.fast)
						{
							resetToIdle();
							break decide;
						}
						fire();
						break decide;
					}
					// Behavior 9 faces any enemy in line and fires when already facing it.
					if (this.behavior == 9)
					{
						int[] scan = scanForEnemy(false);
						int scanDir = scan != null ? scan[0] : -1;
						if (scanDir >= 0)
						{
							if (this.direction == scanDir)
							{
								if (this.fast)
								{
									resetState();
								}
								if (!this.fast)
								{
									fire();
								}
								if ((this.kind == 6) && (Game.randomInt(0, 60) < this.kind))
								{
									Effects.play(this, 11);
								}
							}
							else
							{
								queueTurn(scanDir);
							}
							if ((Game.randomInt(0, 100) == 0) && (this.rank >= 2))
							{
								tryStep(this.direction, false);
							}
						}
						break decide;
					}
					// Wandering with a mission: moves straight while the cell ahead is empty and
					// free of units on most rolls, otherwise turns away from a blocked side or
					// reverses when both sides are blocked.
					if (this.behavior == 5)
					{
						if ((probeAhead() == 0) && (findUnitAhead() == -1) && (Game.randomInt(0, 50) < 47))
						{
							tryStep(this.direction, false);
						}
						else
						{
							int dir = this.direction;
							// probeRight checks the side that prevDirection turns to and probeLeft
							// the side of nextDirection, so a blocked right turns via
							// nextDirection and vice versa; facing 0, right is column+1 (direction
							// 3) and left is column-1 (direction 1).
							boolean rightBlocked = (probeRight() <= 0) && (findUnitRight() < 0) ? false : true;
							boolean leftBlocked = (probeLeft() <= 0) && (findUnitLeft() < 0) ? false : true;
							int newDir;
							if ((!rightBlocked) && (!leftBlocked))
							{
								if (Game.randomInt(0, 50) < 25)
								{
									newDir = prevDirection(dir);
								}
								else
								{
									newDir = nextDirection(dir);
								}
							}
							else if ((rightBlocked) && (!leftBlocked))
							{
								newDir = nextDirection(dir);
							}
							else if ((!rightBlocked) && (leftBlocked))
							{
								newDir = prevDirection(dir);
							}
							else
							{
								newDir = prevDirection(prevDirection(dir));
							}
							tryStep(newDir, false);
						}
					}
					break decide;
				}
				// Mission mode with no role yet: since nextDecisionTime is shared, at most one
				// unit per ten seconds looks for a target, plans a path and takes the role its
				// side has in the current mode.
				if ((this.command == 0) && (mode != 0) && (System.currentTimeMillis() - nextDecisionTime > 0L))
				{
					if (target == null)
					{
						findTarget();
					}
					if (target != null)
					{
						computePath(false);
						if (mode == 1)
						{
							this.state = (this.friendly ? 1 : 2);
						}
						else if (mode == 2)
						{
							this.state = (this.friendly ? 2 : 1);
						}
					}
					nextDecisionTime = System.currentTimeMillis() + 10000L;
				}
				// Enemies without orders pick approach or wander from distanceMap: 0 wanders, a
				// value below attackThreshold within attackMultiplier cells of the player on both
				// axes approaches, and a value above 30 wanders; values in between keep the
				// current behavior.
				if ((this.behavior != 7) && (this.command == 0) && 
					(!this.friendly) && (this.behavior != 3))
				{
					if (distanceMap[cellX][cellY] == 0)
					{
						this.behavior = 5;
					}
					else if ((Math.abs(this.posX - Game.clock.player.posX) <= 
						attackMultiplier * 20) && 
						(Math.abs(this.posY - Game.clock.player.posY) <= 
						attackMultiplier * 20) && 
						(distanceMap[cellX][cellY] < attackThreshold))
					{
						this.behavior = 4;
					}
					else if (distanceMap[cellX][cellY] > 30)
					{
						this.behavior = 5;
					}
				}
				// Sight check for all but fleeing units; a seen enemy takes over the pass.
				if (this.behavior != 3)
				{
					int[] scan = scanForEnemy(false);
					int scanDir = -1;
					boolean seesHero = false;
					int scanDist = 0;
					if (scan != null)
					{
						scanDir = scan[0];
						scanDist = scan[1];
						seesHero = scan[2] == 1;
					}
					// A fast unit first checks every cell between it and the enemy, with any
					// nonzero terrain blocking: at distance 3 it checks the two cells in between,
					// and a blocked one sets cooldown 75 and ignores the enemy.
					if ((this.fast) && (scanDir >= 0) && (scanDist > 1))
					{
						int stepX = cellX;
						int stepY = cellY;
						for (byte step = 0; step < scanDist - 1; step++)
						{
							switch (scanDir)
							{
								case 0: 
									stepY++;
									break;
								case 1: 
									stepX--;
									break;
								case 2: 
									stepY--;
									break;
								case 3: 
									stepX++;
									break;
							}
							if (!isPassable(stepX, stepY, false, true, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1))
							{
								this.cooldown = 75;
								scanDir = -1;
								break;
							}
						}
					}
					if (scanDir >= 0)
					{
						// Units that can fire turn toward the enemy, or fire when already facing
						// it.
						if (!this.fast)
						{
							if (this.direction == scanDir)
							{
								if (this.armored)
								{
									if ((scanDist >= 4) && (scanDist <= 7))
									{
										fire();
									}
									else
									{
										fireHeavy();
									}
								}
								else
								{
									fire();
								}
								if ((this.kind == 6) && (Game.randomInt(0, 60) < this.kind))
								{
									Effects.play(this, 11);
								}
								// A unit marked blocked by a follower steps forward once; if a
								// same-side unit that is waiting and facing away stands ahead, it
								// joins that queue, and it marks that unit blocked too.
								if (this.blocked)
								{
									tryStep(this.direction, false);
									this.blocked = false;
									int ahead;
									MapUnit targetUnit;
									if ((this.frameCount == 0) && 
										(((targetUnit = unitAt(ahead = findUnitAhead())) != null) && 
										(!isEnemyAt(ahead))))
									{
										// directionTo from this cell to the other unit equal to
										// the other unit's facing means that unit stands ahead and
										// faces away.
										if ((targetUnit.waiting) && 
											(directionTo(this.posX / 20, this.posY / 20, 
											targetUnit.posX / 20, 
											targetUnit.posY / 20) == 
											targetUnit.direction))
										{
											if (this.direction == targetUnit.direction)
											{
												fire();
												this.waiting = true;
											}
											else
											{
												queueTurn(targetUnit.direction);
											}
										}
										targetUnit.blocked = true;
									}
								}
							}
							else
							{
								queueTurn(scanDir);
							}
							// Rare forward step while firing, for units of rank above 2 without
							// orders.
							if ((this.command == 0) && (Game.randomInt(0, 100) == 0) && 
								(this.rank > 2))
							{
								tryStep(this.direction, false);
							}
						}
						else
						{
							// Fast units close in instead of firing: turn, or step when already
							// facing, and go idle once an enemy is adjacent ahead or at a side.
							if (this.direction != scanDir)
							{
								queueTurn(scanDir);
							}
							else
							{
								tryStep(this.direction, false);
							}
							if ((this.fast) && ((isEnemyAt(findUnitAhead())) || 
								(isEnemyAt(findUnitRight())) || (isEnemyAt(findUnitLeft()))))
							{
								resetToIdle();
							}
						}
						// Seeing the hero cancels orders 1 to 5.
						if ((seesHero) && ((this.command == 1) || (this.command == 2) || 
							(this.command == 3) || (this.command == 4) || 
							(this.command == 5)))
						{
							this.command = 0;
						}
						break decide;
					}
				}
				// Orders: 2 and 3 patrol along one axis, 4 and 5 follow walls; order 1 has no
				// pattern here and acts through probeAhead and the wander tail.
				if (this.command != 1)
				{
					if (this.command == 2)
					{
						retreatOrHold(true);
						break decide;
					}
					if (this.command == 3)
					{
						retreatOrHold(false);
						break decide;
					}
					// Order 4 keeps to the left: with the left cell free it turns left and steps
					// next pass, counting turns; otherwise it goes straight, drops the order when
					// a unit is ahead and the right is blocked, or turns right, resetting the
					// count.
					if (this.command == 4)
					{
						if ((this.retreatSteps <= 4) && (this.retreatSteps != -1))
						{
							if (this.frameCount == 0)
							{
								if (this.retreating)
								{
									tryStep(this.direction, false);
									this.retreating = false;
								}
								else if ((probeLeft() == 0) && (findUnitLeft() == -1))
								{
									if (!this.retreating)
									{
										this.retreatSteps += 1;
										queueTurn(wrapDirection(this.direction + 1));
										this.retreating = true;
									}
								}
								else
								{
									if ((probeAhead() == 0) && (findUnitAhead() == -1))
									{
										tryStep(this.direction, false);
									}
									else if ((findUnitAhead() != -1) && (
										(probeRight() != 0) || 
										(findUnitRight() != -1)))
									{
										resetState();
									}
									else
									{
										this.retreating = true;
										queueTurn(wrapDirection(this.direction - 1));
									}
									this.retreatSteps = 0;
								}
							}
							break decide;
						}
						// After more than 4 left turns in a row it steps in direction 3 while the
						// cell it faces stays clear, then marks the run over with -1.
						if (this.retreatSteps != -1)
						{
							if ((probeAhead() == 0) && (findUnitAhead() == -1))
							{
								tryStep(3, false);
								break decide;
							}
							this.retreatSteps = -1;
							break decide;
						}
						// Once the run is over it steps in direction 2 and restarts the count.
						if (this.frameCount == 0)
						{
							tryStep(2, false);
							this.retreatSteps = 0;
						}
						break decide;
					}
					// Order 5 mirrors order 4 on the right side, with the run going in direction
					// 1.
					if (this.command == 5)
					{
						if ((this.retreatSteps <= 4) && (this.retreatSteps != -1))
						{
							if (this.frameCount == 0)
							{
								if (this.retreating)
								{
									tryStep(this.direction, false);
									this.retreating = false;
								}
								else if ((probeRight() == 0) && (findUnitRight() == -1))
								{
									if (!this.retreating)
									{
										this.retreatSteps += 1;
										queueTurn(wrapDirection(this.direction - 1));
										this.retreating = true;
									}
								}
								else
								{
									if ((probeAhead() == 0) && (findUnitAhead() == -1))
									{
										tryStep(this.direction, false);
									}
									else if ((findUnitAhead() != -1) && (
										(probeLeft() != 0) || 
										(findUnitLeft() != -1)))
									{
										resetState();
									}
									else
									{
										this.retreating = true;
										queueTurn(wrapDirection(this.direction + 1));
									}
									this.retreatSteps = 0;
								}
							}
							break decide;
						}
						if (this.retreatSteps != -1)
						{
							if ((probeAhead() == 0) && (findUnitAhead() == -1))
							{
								tryStep(1, false);
								break decide;
							}
							this.retreatSteps = -1;
							break decide;
						}
						if (this.frameCount == 0)
						{
							tryStep(2, false);
							this.retreatSteps = 0;
						}
						break decide;
					}
				}
				// A ceasefire or a downed hero stops approaches.
				if (((Game.clock.ceasefire) || (Game.clock.player.heroDown)) && 
					(this.behavior == 4))
				{
					this.behavior = 5;
				}
			}
			else
			{
				// Escorts and bonus units react to the hero pushing into them
				int heroStep;
				// When the selected hero stands orthogonally next to this unit, the unit's
				// distanceMap value is below sightRange, and the hero faces this cell, the hero's
				// direction becomes the push direction; a hero at (4, 5) facing 3 and a unit at
				// (5, 5) give aheadX 5, a match.
				if ((distanceMap != null) && (Game.clock.player != null) && 
					(this.stuckCount == 0) && (distanceMap[cellX][cellY] < sightRange)
					&& ((heroStep = Math.abs(cellX - Game.clock.player.posX / 20) + 
					Math.abs(cellY - Game.clock.player.posY / 20)) == 1)
					&& ((cellX == Game.clock.player.posX / 20) || 
					(cellY == Game.clock.player.posY / 20)) && (Game.clock.player.selected))
				{
					int aheadX = Game.clock.player.posX / 20;
					int aheadY = Game.clock.player.posY / 20;
					int heroDir = Game.clock.player.direction;
					if (heroDir == 3)
					{
						aheadX += heroStep;
					}
					else if (heroDir == 1)
					{
						aheadX -= heroStep;
					}
					else if (heroDir == 0)
					{
						aheadY += heroStep;
					}
					else if (heroDir == 2)
					{
						aheadY -= heroStep;
					}
					if ((aheadX == cellX) && (aheadY == cellY))
					{
						this.turnDir = heroDir;
					}
				}
				// Pushed: tries sidestepping toward the push direction's prevDirection side, then
				// its nextDirection side, then along the push, skipping cells off the map or
				// blocked by units or other obstacles.
				if ((this.turnDir != -1) && (this.stuckCount == 0))
				{
					int dir = 0;
					for (int attempt = 0; attempt < 3; attempt++)
					{
						switch (attempt)
						{
							case 0: 
								dir = (4 + this.turnDir - 1) % 4;
								break;
							case 1: 
								dir = (this.turnDir + 1) % 4;
								break;
							case 2: 
								dir = this.turnDir;
								break;
						}
						int stepX = this.posX / 20;
						int stepY = this.posY / 20;
						if (dir == 3)
						{
							stepX++;
						}
						else if (dir == 1)
						{
							stepX--;
						}
						else if (dir == 0)
						{
							stepY++;
						}
						else if (dir == 2)
						{
							stepY--;
						}
						if ((stepX < 0) || (stepX >= Game.mapCols) || (stepY < 0) || (stepY >= Game.mapRows)
							|| (!isPassable(stepX, stepY, true, false, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1)))
						{
							continue;
						}
						// Empty terrain is simply entered and walkable terrain is entered while
						// firing; either way the unit's cell as read right after tryStep is
						// recorded, tryStep refuses it while moving is set, and stuckCount holds
						// off further pushes.
						if (Game.terrain.getCell(stepX, stepY) == 0)
						{
							tryStep(dir, false);
							this.stuckCount = 1;
							this.targetCol = (this.posX / 20);
							this.targetRow = (this.posY / 20);
							this.moving = true;
							break decide;
						}
						if (isWalkable(Game.terrain.getCell(stepX, stepY)))
						{
							tryStep(dir, false);
							if (this.armored)
							{
								fireHeavy();
							}
							else
							{
								fire();
							}
							this.stuckCount = 1;
							this.targetCol = (this.posX / 20);
							this.targetRow = (this.posY / 20);
							this.moving = true;
							break decide;
						}
					}
					// No sidestep worked: first turn to face the push; if already facing it with
					// units around, turn toward a blocked neighbour and hand the push direction to
					// a MapUnit standing ahead, so pushes chain through a crowd.
					if (this.turnDir != this.direction)
					{
						queueTurn(this.turnDir);
					}
					else if ((findUnitAhead() != -1) || (findUnitRight() != -1) || (findUnitLeft() != -1))
					{
						for (int attempt = 0; attempt < 3; attempt++)
						{
							switch (attempt)
							{
								case 0:
									dir = (4 + this.turnDir - 1) % 4;
									break;
								case 1: 
									dir = (this.turnDir + 1) % 4;
									break;
								case 2:
									dir = this.turnDir;
									break;
							}
							int stepX = this.posX / 20;
							int stepY = this.posY / 20;
							if (dir == 3)
							{
								stepX++;
							}
							else if (dir == 1)
							{
								stepX--;
							}
							else if (dir == 0)
							{
								stepY++;
							}
							else if (dir == 2)
							{
								stepY--;
							}
							if ((stepX >= 0) && (stepX < Game.mapCols) && (stepY >= 0) && (stepY < Game.mapRows) && 
								(!isPassable(stepX, stepY, true, false, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1)))
							{
								queueTurn(dir);
								int ahead;
								if ((Game.units != null) && ((ahead = findUnitAhead()) != -1) && 
									(Game.units.elementAt(ahead) != null) && ((Game.units.elementAt(ahead) instanceof MapUnit)))
								{
									((MapUnit) Game.units.elementAt(ahead)).turnDir = dir;
									this.stuckCount = 1;
									break decide;
								}
							}
						}
					}
				}
				else if (this.moving)
				{
					// After a sidestep: fire at walkable terrain ahead that has no block layer
					// cell, otherwise step forward and allow new pushes. probeAhead reports
					// obstacles as 1, which isWalkable accepts, so those also draw fire.
					int aheadX = this.posX / 20;
					int aheadY = this.posY / 20;
					switch (this.direction)
					{
						case 0: 
							aheadY++;
							break;
						case 1: 
							aheadX--;
							break;
						case 2: 
							aheadY--;
							break;
						case 3: 
							aheadX++;
							break;
					}
					int tileAhead = probeAhead();
					if ((Game.blockLayer.getCell(aheadX, aheadY) == 0) && (isWalkable(tileAhead)))
					{
						if (this.armored)
						{
							fireHeavy();
							break decide;
						}
						fire();
						break decide;
					}
					tryStep(this.direction, false);
					this.stuckCount = 0;
				}
				// Manhattan distance in cells to the player.
				int heroDistance = Math.abs(cellX - Game.clock.player.posX / 20) + 
					Math.abs(cellY - Game.clock.player.posY / 20);
				// A held order 8 unit is released within 3 cells of the hero and below 18 on the
				// distance map: carried units get order 7, others 0, and cooldown goes to 0.
				if (this.command == 8)
				{
					if ((heroDistance <= 3) && (distanceMap[cellX][cellY] < 18))
					{
						if (this.carried)
						{
							this.command = 7;
						}
						else
						{
							this.command = 0;
						}
						this.cooldown = 0;
					}
				}
				else if (distanceMap[cellX][cellY] <= sightRange / 3)
				{
					// Close on the distance map (at most sightRange / 3, so 3 for sightRange 9)
					// gives behavior 6 when lastSeen is over 100 ticks old, else 5; farther than
					// sightRange / 2 cells from the hero (4 for 9) gives behavior 4.
					if (Clock.ticks - lastSeen > 100L)
					{
						this.behavior = 6;
					}
					else
					{
						this.behavior = 5;
					}
				}
				else if (heroDistance > sightRange / 2)
				{
					this.behavior = 4;
				}
				if (((Game.clock.ceasefire) || (Game.clock.player.heroDown)) && 
					(this.behavior == 6))
				{
					this.behavior = 5;
				}
				int[] scan = scanForEnemy(false);
				int scanDir = scan != null ? scan[0] : -1;
				// Fires at an enemy it already faces.
				if ((scanDir >= 0) && (this.direction == scanDir))
				{
					fire();
				}
				// Stays to fight when not approaching, or when close on the distance map (8 or
				// less, or 15 or less once lastSeen is over 20 ticks old): turns toward the enemy
				// and ends the pass.
				if (((this.behavior != 4) || (distanceMap[cellX][cellY] <= 8) || 
					((Clock.ticks - lastSeen > 20L) && (distanceMap[cellX][cellY] <= 15))) && 
					(scanDir >= 0))
				{
					if (this.direction != scanDir)
					{
						queueTurn(scanDir);
					}
					if ((Game.randomInt(0, 100) == 0) && (this.rank >= 2))
					{
						tryStep(this.direction, false);
					}
					break decide;
				}
			}
			// An active cooldown turns friendly order 8 units to behavior 6 and stops enemy
			// approaches.
			if (this.cooldown != 0)
			{
				if (this.friendly)
				{
					if (this.command == 8)
					{
						this.behavior = 6;
					}
				}
				else if (this.behavior == 4)
				{
					this.behavior = 5;
				}
			}
			// Wandering tail: straight ahead when clear, else a free side, or with both sides
			// blocked the reverse if it is clear, else no move.
			if (this.behavior == 5)
			{
				if (this.frameCount == 0)
				{
					if ((probeAhead() == 0) && (findUnitAhead() == -1))
					{
						tryStep(this.direction, false);
					}
					else
					{
						int dir = this.direction;
						boolean rightBlocked;
						boolean leftBlocked;
						if (this.command != 1)
						{
							rightBlocked = (probeRight() <= 0) && (findUnitRight() < 0) ? false : true;
							leftBlocked = (probeLeft() <= 0) && (findUnitLeft() < 0) ? false : true;
						}
						else
						{
							// Order 1 probes the sides by temporarily rotating direction and
							// calling probeAhead, so its flank test also applies to side turns;
							// direction is restored afterwards.
							int savedDir = this.direction;
							this.direction = prevDirection(savedDir);
							rightBlocked = (probeAhead() <= 0) && (findUnitAhead() < 0) ? false : true;
							this.direction = nextDirection(savedDir);
							leftBlocked = (probeAhead() <= 0) && (findUnitAhead() < 0) ? false : true;
							this.direction = savedDir;
						}
						if ((!rightBlocked) && (!leftBlocked))
						{
							if (Game.randomInt(0, 50) < 25)
							{
								dir = prevDirection(dir);
							}
							else
							{
								dir = nextDirection(dir);
							}
						}
						else if ((rightBlocked) && (!leftBlocked))
						{
							dir = nextDirection(dir);
						}
						else if ((!rightBlocked) && (leftBlocked))
						{
							dir = prevDirection(dir);
						}
						else
						{
							// Two prevDirection turns give the reverse, probed the same way and
							// restored.
							int savedDir = this.direction;
							this.direction = prevDirection(this.direction);
							this.direction = prevDirection(this.direction);
							if ((probeAhead() <= 0) && 
								(findUnitAhead() < 0))
							{
								dir = this.direction;
							}
							else
							{
								dir = -1;
							}
							this.direction = savedDir;
						}
						if (dir != -1)
						{
							tryStep(dir, false);
						}
					}
				}
			}
			else if (this.behavior == 4)
			{
				// Head downhill on the distance map towards the hero
				boolean avoidTerrain = false;
				// Fast units go idle within one cell (20 pixels) of the player on both axes, and
				// treat any nonzero terrain as blocked.
				if (this.fast)
				{
					if ((Math.abs(this.posX - Game.clock.player.posX) <= 20) && 
						(Math.abs(this.posY - Game.clock.player.posY) <= 20))
					{
						resetToIdle();
						break decide;
					}
					avoidTerrain = true;
				}
				// Neighbour costs, with 0 for cells off the map or not passable; 0 rules a cell
				// out.
				int costUp = cellY > 0 ? distanceMap[cellX][(cellY - 1)] : 0;
				int costDown = cellY < Game.mapRows - 1 ? distanceMap[cellX][(cellY + 1)] : 0;
				int costLeft = cellX > 0 ? distanceMap[(cellX - 1)][cellY] : 0;
				int costRight = cellX < Game.mapCols - 1 ? distanceMap[(cellX + 1)][cellY] : 0;
				if (!isPassable(cellX, cellY - 1, false, avoidTerrain, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1))
				{
					costUp = 0;
				}
				if (!isPassable(cellX, cellY + 1, false, avoidTerrain, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1))
				{
					costDown = 0;
				}
				if (!isPassable(cellX - 1, cellY, false, avoidTerrain, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1))
				{
					costLeft = 0;
				}
				if (!isPassable(cellX + 1, cellY, false, avoidTerrain, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1))
				{
					costRight = 0;
				}
				// Lowest positive cost wins, checked ahead, then the sides, then behind, so ties
				// favour going straight; facing 0 with costs ahead 7, left 7, right 6 and behind 5
				// takes right at 6, then behind at 5.
				int best = 999999999;
				int bestDir = -1;
				if (this.direction == 0)
				{
					if ((best > costDown) && (costDown > 0))
					{
						best = costDown;
						bestDir = 0;
					}
					if ((best > costLeft) && (costLeft > 0))
					{
						best = costLeft;
						bestDir = 1;
					}
					if ((best > costRight) && (costRight > 0))
					{
						best = costRight;
						bestDir = 3;
					}
					if ((best > costUp) && (costUp > 0))
					{
						bestDir = 2;
					}
				}
				else if (this.direction == 1)
				{
					if ((best > costLeft) && (costLeft > 0))
					{
						best = costLeft;
						bestDir = 1;
					}
					if ((best > costDown) && (costDown > 0))
					{
						best = costDown;
						bestDir = 0;
					}
					if ((best > costUp) && (costUp > 0))
					{
						best = costUp;
						bestDir = 2;
					}
					if ((best > costRight) && (costRight > 0))
					{
						bestDir = 3;
					}
				}
				else if (this.direction == 2)
				{
					if ((best > costUp) && (costUp > 0))
					{
						best = costUp;
						bestDir = 2;
					}
					if ((best > costLeft) && (costLeft > 0))
					{
						best = costLeft;
						bestDir = 1;
					}
					if ((best > costRight) && (costRight > 0))
					{
						best = costRight;
						bestDir = 3;
					}
					if ((best > costDown) && (costDown > 0))
					{
						bestDir = 0;
					}
				}
				else if (this.direction == 3)
				{
					if ((best > costRight) && (costRight > 0))
					{
						best = costRight;
						bestDir = 3;
					}
					if ((best > costDown) && (costDown > 0))
					{
						best = costDown;
						bestDir = 0;
					}
					if ((best > costUp) && (costUp > 0))
					{
						best = costUp;
						bestDir = 2;
					}
					if ((best > costLeft) && (costLeft > 0))
					{
						bestDir = 1;
					}
				}
				// Steps toward the lowest cost, or only turns if the step did not start, then
				// joins a waiting same-side queue ahead as in the sight logic.
				if (bestDir >= 0)
				{
					tryStep(bestDir, false);
					if (this.frameCount == 0)
					{
						queueTurn(bestDir);
					}
					int ahead;
					MapUnit targetUnit;
					if ((this.frameCount == 0) && ((targetUnit = unitAt(ahead = findUnitAhead())) != null) && 
						(!isEnemyAt(ahead)))
					{
						if ((targetUnit.waiting) && 
							(directionTo(this.posX / 20, this.posY / 20, 
							targetUnit.posX / 20, 
							targetUnit.posY / 20) == 
							targetUnit.direction))
						{
							if (this.direction == targetUnit.direction)
							{
								fire();
								this.waiting = true;
							}
							else
							{
								queueTurn(targetUnit.direction);
							}
						}
						targetUnit.blocked = true;
					}
				}
				// Units that can fire hold and fire at walkable terrain they face.
				if (!this.fast)
				{
					int aheadTile = 0;
					switch (this.direction)
					{
						case 0: 
							if (cellY < Game.mapRows - 1) {
								aheadTile = Game.terrain.getCell(cellX, cellY + 1);
							}
							break;
						case 1: 
							if (cellX > 0) {
								aheadTile = Game.terrain.getCell(cellX - 1, cellY);
							}
							break;
						case 2: 
							if (cellY > 0) {
								aheadTile = Game.terrain.getCell(cellX, cellY - 1);
							}
							break;
						case 3: 
							if (cellX < Game.mapCols - 1) {
								aheadTile = Game.terrain.getCell(cellX + 1, cellY);
							}
							break;
					}
					if (isWalkable(aheadTile))
					{
						this.waiting = true;
						if (this.armored)
						{
							fireHeavy();
						}
						else
						{
							fire();
						}
					}
				}
			}
			else if ((this.behavior == 3) && (this.frameCount == 0))
			{
				// Flee uphill on the distance map, away from the hero
				if (this.health <= this.maxHealth / 2)
				{
					// At half health or less a fleeing unit stops fleeing, wanders and takes rank
					// 4; with maxHealth 10, health 5 already stops it.
					this.rank = 4;
					this.behavior = 5;
					break decide;
				}
				// Flee costs treat units and any nonzero terrain as obstacles.
				int costUp = cellY > 0 ? distanceMap[cellX][(cellY - 1)] : 0;
				int costDown = cellY < Game.mapRows - 1 ? distanceMap[cellX][(cellY + 1)] : 0;
				int costLeft = cellX > 0 ? distanceMap[(cellX - 1)][cellY] : 0;
				int costRight = cellX < Game.mapCols - 1 ? distanceMap[(cellX + 1)][cellY] : 0;
				if (!isPassable(cellX, cellY - 1, true, true, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1))
				{
					costUp = 0;
				}
				if (!isPassable(cellX, cellY + 1, true, true, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1))
				{
					costDown = 0;
				}
				if (!isPassable(cellX - 1, cellY, true, true, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1))
				{
					costLeft = 0;
				}
				if (!isPassable(cellX + 1, cellY, true, true, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1))
				{
					costRight = 0;
				}
				// Highest positive cost wins; the cell ahead is taken first when positive, and the
				// cell behind only when strictly higher than all others.
				int best = 0;
				int bestDir = -1;
				if (this.direction == 0)
				{
					if (costDown > 0)
					{
						best = costDown;
						bestDir = 0;
					}
					if ((best < costLeft) && (costLeft > 0))
					{
						best = costLeft;
						bestDir = 1;
					}
					if ((best < costRight) && (costRight > 0))
					{
						best = costRight;
						bestDir = 3;
					}
					if ((best < costUp) && (costUp > 0))
					{
						bestDir = 2;
					}
				}
				else if (this.direction == 1)
				{
					if (costLeft > 0)
					{
						best = costLeft;
						bestDir = 1;
					}
					if ((best < costDown) && (costDown > 0))
					{
						best = costDown;
						bestDir = 0;
					}
					if ((best < costUp) && (costUp > 0))
					{
						best = costUp;
						bestDir = 2;
					}
					if ((best < costRight) && (costRight > 0))
					{
						bestDir = 3;
					}
				}
				else if (this.direction == 2)
				{
					if (costUp > 0)
					{
						best = costUp;
						bestDir = 2;
					}
					if ((best < costLeft) && (costLeft > 0))
					{
						best = costLeft;
						bestDir = 1;
					}
					if ((best < costRight) && (costRight > 0))
					{
						best = costRight;
						bestDir = 3;
					}
					if ((best < costDown) && (costDown > 0))
					{
						bestDir = 0;
					}
				}
				else if (this.direction == 3)
				{
					if (costRight > 0)
					{
						best = costRight;
						bestDir = 3;
					}
					if ((best < costDown) && (costDown > 0))
					{
						best = costDown;
						bestDir = 0;
					}
					if ((best < costUp) && (costUp > 0))
					{
						best = costUp;
						bestDir = 2;
					}
					if ((best < costLeft) && (costLeft > 0))
					{
						bestDir = 1;
					}
				}
				if (bestDir >= 0)
				{
					tryStep(bestDir, false);
				}
				// Fires at an enemy it faces; armored units use the same 4 to 7 cell window as
				// elsewhere.
				int[] scan = scanForEnemy(false);
				int scanDir = scan != null ? scan[0] : -1;
				int scanDist = scan != null ? scan[1] : -1;
				if (this.direction == scanDir)
				{
					if (this.armored)
					{
						if ((scanDist >= 4) && (scanDist <= 7))
						{
							fire();
						}
						else
						{
							fireHeavy();
						}
					}
					else if (!this.fast)
					{
						fire();
					}
				}
			}
			// Cleanup only runs when the pass reaches the end of the block; any break skips it, so
			// a sidestep's moving mark survives into the next pass.
			this.turnDir = -1;
			if ((this.moving) && (this.targetCol != -1) && (this.targetRow != -1))
			{
				this.moving = false;
				this.targetCol = -1;
				this.targetRow = -1;
			}
			// On ticks divisible by 5 the queue marks are dropped, so a unit keeps counting as
			// waiting only if it marks itself again.
			if (Clock.ticks % 5L == 0L)
			{
				this.waiting = false;
				this.blocked = false;
			}
		}
		super.update();
	}
	
	/**
	 * Synchronized lazy allocation; a later caller finds the map already present.
	 */
	private static synchronized void initDistanceMap()
	{
		if (distanceMap == null)
		{
			distanceMap = new int[Game.mapCols][Game.mapRows];
		}
	}
	
	/**
	 * Records the focus cell and zeroes the whole distance map; propagateDistance must then be
	 * called repeatedly to spread costs again.
	 */
	public static void resetDistanceMap(int x, int y)
	{
		focusX = x;
		focusY = y;
		if (distanceMap == null)
		{
			initDistanceMap();
		}
		for (int i = 0; i < Game.mapCols; i++)
		{
			for (int j = 0; j < Game.mapRows; j++)
			{
				distanceMap[i][j] = 0;
			}
		}
	}
	
	// Alternates a forward and a backward relaxation sweep on each call
	public static void propagateDistance(int unitX, int unitY)
	{
		// One sweep per call: forward sweeps spread cost right and down in scan order, backward
		// ones left and up, so alternating calls are needed for costs to reach every side of the
		// seed.
		backwardSweep = !backwardSweep;
		// The seed cell is set back to 1 on every call.
		distanceMap[unitX][unitY] = 1;
		if (!backwardSweep)
		{
			for (int i = 0; i < Game.mapCols; i++)
			{
				for (int j = 0; j < Game.mapRows; j++)
				{
					// Only reached cells, with positive values, relax their neighbours.
					if (distanceMap[i][j] > 0)
					{
						int tmp = distanceMap[i][j];
						if (i + 1 < Game.mapCols)
						{
							int terrainTile = Game.terrain.getCell(i + 1, j);
							int decorTile = Game.decorLayer.getCell(i + 1, j);
							int nextCost = 0;
							// Entering a cell costs 1 on decor tiles 24..33, 3 on empty terrain,
							// 18 - 2t on terrain t from 1 to 8, and 5 on terrain 14 or above; from
							// 4, terrain 3 gives 4 + 12 = 16. Impassable cells and tiles in 9..13
							// give 0.
							if ((isPassable(i + 1, j, false, true, true, 0)) && 
								(Game.blockLayer.getCell(i + 1, j) == 0))
							{
								if ((decorTile >= 24) && (decorTile <= 33))
								{
									nextCost = tmp + 1;
								}
								else if (terrainTile == 0)
								{
									nextCost = tmp + 3;
								}
								else if (terrainTile < 9)
								{
									nextCost = tmp + 18 - (terrainTile << 1);
								}
								else if (terrainTile >= 14)
								{
									nextCost = tmp + 5;
								}
							}
							// A 0 cost always overwrites, so impassable neighbours fall back to 0
							// even if reached before; otherwise the lower cost wins.
							if ((distanceMap[(i + 1)][j] == 0) || 
								(nextCost < distanceMap[(i + 1)][j]))
							{
								distanceMap[(i + 1)][j] = nextCost;
							}
						}
						if (j + 1 < Game.mapRows)
						{
							int terrainTile = Game.terrain.getCell(i, j + 1);
							int decorTile = Game.decorLayer.getCell(i, j + 1);
							int nextCost = 0;
							if ((isPassable(i, j + 1, false, true, true, 0)) && 
								(Game.blockLayer.getCell(i, j + 1) == 0))
							{
								if ((decorTile >= 24) && (decorTile <= 33))
								{
									nextCost = tmp + 1;
								}
								else if (terrainTile == 0)
								{
									nextCost = tmp + 3;
								}
								else if (terrainTile < 9)
								{
									nextCost = tmp + 18 - (terrainTile << 1);
								}
								else if (terrainTile >= 14)
								{
									nextCost = tmp + 5;
								}
							}
							if ((distanceMap[i][(j + 1)] == 0) || 
								(nextCost < distanceMap[i][(j + 1)]))
							{
								distanceMap[i][(j + 1)] = nextCost;
							}
						}
					}
				}
			}
		}
		else
		{
			// Mirror sweep from the far corner relaxing left and up neighbours with the same
			// costs.
			for (int i = Game.mapCols - 1; i >= 0; i--)
			{
				for (int j = Game.mapRows - 1; j >= 0; j--)
				{
					if (distanceMap[i][j] > 0)
					{
						int tmp = distanceMap[i][j];
						if (i - 1 >= 0)
						{
							int terrainTile = Game.terrain.getCell(i - 1, j);
							int decorTile = Game.decorLayer.getCell(i - 1, j);
							int nextCost = 0;
							if ((isPassable(i - 1, j, false, true, true, 0)) && 
								(Game.blockLayer.getCell(i - 1, j) == 0))
							{
								if ((decorTile >= 24) && (decorTile <= 33))
								{
									nextCost = tmp + 1;
								}
								else if (terrainTile == 0)
								{
									nextCost = tmp + 3;
								}
								else if (terrainTile < 9)
								{
									nextCost = tmp + 18 - (terrainTile << 1);
								}
								else if (terrainTile >= 14)
								{
									nextCost = tmp + 5;
								}
							}
							if ((distanceMap[(i - 1)][j] == 0) || 
								(nextCost < distanceMap[(i - 1)][j]))
							{
								distanceMap[(i - 1)][j] = nextCost;
							}
						}
						if (j - 1 >= 0)
						{
							int terrainTile = Game.terrain.getCell(i, j - 1);
							int decorTile = Game.decorLayer.getCell(i, j - 1);
							int nextCost = 0;
							if ((isPassable(i, j - 1, false, true, true, 0)) && 
								(Game.blockLayer.getCell(i, j - 1) == 0))
							{
								if ((decorTile >= 24) && (decorTile <= 33))
								{
									nextCost = tmp + 1;
								}
								else if (terrainTile == 0)
								{
									nextCost = tmp + 3;
								}
								else if (terrainTile < 9)
								{
									nextCost = tmp + 18 - (terrainTile << 1);
								}
								else if (terrainTile >= 14)
								{
									nextCost = tmp + 5;
								}
							}
							if ((distanceMap[i][(j - 1)] == 0) || 
								(nextCost < distanceMap[i][(j - 1)]))
							{
								distanceMap[i][(j - 1)] = nextCost;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Linear search of Game.units for the first actor standing in the faced cell, -1 if none;
	 * unlike the side lookups it does not read unitGrid.
	 */
	private int findUnitAhead()
	{
		int index = -1;
		int tmpCol = this.posX / 20;
		int tmpRow = this.posY / 20;
		switch (this.direction)
		{
			case 0: 
				tmpRow++;
				break;
			case 1: 
				tmpCol--;
				break;
			case 2: 
				tmpRow--;
				break;
			case 3: 
				tmpCol++;
		}
		for (int i = 0; i < Game.units.size(); i++)
		{
			if ((((Actor) Game.units.elementAt(i)).posX / 20 == tmpCol) && 
				(((Actor) Game.units.elementAt(i)).posY / 20 == tmpRow))
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Reads unitGrid at the cell to the right of the facing: column+1 when facing 0, row+1 for 1,
	 * column-1 for 2, row-1 for 3; -1 at the map edge.
	 */
	private int findUnitRight()
	{
		int index = -1;
		int tmpCol = this.posX / 20;
		int tmpRow = this.posY / 20;
		switch (this.direction)
		{
			case 0: 
				if (tmpCol < Game.mapCols - 1) {
					index = unitGrid[(tmpCol + 1)][tmpRow];
				}
				break;
			case 1: 
				if (tmpRow < Game.mapRows - 1) {
					index = unitGrid[tmpCol][(tmpRow + 1)];
				}
				break;
			case 2: 
				if (tmpCol > 0) {
					index = unitGrid[(tmpCol - 1)][tmpRow];
				}
				break;
			case 3: 
				if (tmpRow > 0) {
					index = unitGrid[tmpCol][(tmpRow - 1)];
				}
				break;}
		return index;
	}
	
	/**
	 * Mirror of findUnitRight for the left-hand cell.
	 */
	private int findUnitLeft()
	{
		int index = -1;
		int tmpCol = this.posX / 20;
		int tmpRow = this.posY / 20;
		switch (this.direction)
		{
			case 0: 
				if (tmpCol > 0) {
					index = unitGrid[(tmpCol - 1)][tmpRow];
				}
				break;
			case 1: 
				if (tmpRow > 0) {
					index = unitGrid[tmpCol][(tmpRow - 1)];
				}
				break;
			case 2: 
				if (tmpCol < Game.mapCols - 1) {
					index = unitGrid[(tmpCol + 1)][tmpRow];
				}
				break;
			case 3: 
				if (tmpRow < Game.mapRows - 1) {
					index = unitGrid[tmpCol][(tmpRow + 1)];
				}
				break;}
		return index;
	}
	
	/**
	 * Returns the terrain value of the faced cell, with 1 for cells off the map and for empty
	 * cells blocked by tanks, Blockers, the block layer or a guard roll, so 0 means empty and
	 * enterable.
	 */
	private int probeAhead()
	{
		int curCellX = this.posX / 20;
		int curCellY = this.posY / 20;
		switch (this.direction)
		{
			case 0: 
				curCellY++;
				break;
			case 1: 
				curCellX--;
				break;
			case 2: 
				curCellY--;
				break;
			case 3: 
				curCellX++;
		}
		if ((curCellX < 0) || (curCellX > Game.mapCols - 1) 
			|| (curCellY < 0) || (curCellY > Game.mapRows - 1)) {
			return 1;
		}
		int tile;
		if (((tile = Game.terrain.getCell(curCellX, curCellY)) == 0) && 
			(!isPassable(curCellX, curCellY, false, false, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1)))
		{
			return 1;
		}
		// Under order 1, an empty cell whose two flanking cells across the facing are both blocked
		// also reports 1, keeping such units out of one-cell gaps; isPassable counts off-map
		// flanks as open.
		if ((tile == 0) && (this.command == 1))
		{
			boolean flag1 = true;
			boolean flag2 = true;
			switch (this.direction)
			{
				case 0: 
					flag1 = isPassable(curCellX - 1, curCellY, false, true, false, 0);
					flag2 = isPassable(curCellX + 1, curCellY, false, true, false, 0);
					break;
				case 1: 
					flag1 = isPassable(curCellX, curCellY - 1, false, true, false, 0);
					flag2 = isPassable(curCellX, curCellY + 1, false, true, false, 0);
					break;
				case 2: 
					flag1 = isPassable(curCellX - 1, curCellY, false, true, false, 0);
					flag2 = isPassable(curCellX + 1, curCellY, false, true, false, 0);
					break;
				case 3: 
					flag1 = isPassable(curCellX, curCellY - 1, false, true, false, 0);
					flag2 = isPassable(curCellX, curCellY + 1, false, true, false, 0);
			}
			if ((!flag1) && (!flag2)) {
				return 1;
			}
		}
		return tile;
	}
	
	/**
	 * Same as probeAhead without the order 1 test, for the right-hand cell.
	 */
	private int probeRight()
	{
		int curCellX = this.posX / 20;
		int curCellY = this.posY / 20;
		switch (this.direction)
		{
			case 0: 
				curCellX++;
				break;
			case 1: 
				curCellY++;
				break;
			case 2: 
				curCellX--;
				break;
			case 3: 
				curCellY--;
		}
		if ((curCellX < 0) || (curCellX > Game.mapCols - 1) 
			|| (curCellY < 0) || (curCellY > Game.mapRows - 1)) {
			return 1;
		}
		int tile;
		if (((tile = Game.terrain.getCell(curCellX, curCellY)) == 0) && 
			(!isPassable(curCellX, curCellY, false, false, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1)))
		{
			return 1;
		}
		return tile;
	}
	
	/**
	 * Left-hand counterpart of probeRight.
	 */
	private int probeLeft()
	{
		int curCellX = this.posX / 20;
		int curCellY = this.posY / 20;
		switch (this.direction)
		{
			case 0: 
				curCellX--;
				break;
			case 1: 
				curCellY--;
				break;
			case 2: 
				curCellX++;
				break;
			case 3: 
				curCellY++;
		}
		if ((curCellX < 0) || (curCellX > Game.mapCols - 1) 
			|| (curCellY < 0) || (curCellY > Game.mapRows - 1)) {
			return 1;
		}
		int tile;
		if (((tile = Game.terrain.getCell(curCellX, curCellY)) == 0) && 
			(!isPassable(curCellX, curCellY, false, false, false, this.friendly ? (this.special != 0 ? 2 : 1) : -1)))
		{
			return 1;
		}
		return tile;
	}
	
	/**
	 * True when the Game.units entry at that index is on the other side; negative indexes and null
	 * entries give false.
	 */
	private boolean isEnemyAt(int index)
	{
		if (index < 0)
		{
			return false;
		}
		if ((Game.units != null) && (Game.units.elementAt(index) != null))
		{
			if (((Actor) Game.units.elementAt(index)).friendly != this.friendly)
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Drops mission and orders and sets behavior 10, which makes update skip its decision block,
	 * firing once on the way.
	 */
	private void resetToIdle()
	{
		this.state = 0;
		this.command = 0;
		this.behavior = 10;
		fire();
	}
	
	public final void setFrameIndex(int value)
	{
		this.frameIndex = value;
	}
	
	// Returns {direction, distance, 1 if the hero was seen} or null
	private int[] scanForEnemy(boolean findHero)
	{
		if (Game.clock.player == null) {return null;}
		int curCellX = this.posX / 20;
		int curCellY = this.posY / 20;
		boolean tanksPresent = (Tank.occupancy != null) && 
			(Game.tanks != null);
		// Enemy scan: rays right, left, down, then up, each up to sightRange - 1 cells; the first
		// opposing unit from unitGrid or opposing tank from Tank.occupancy ends the scan, with a
		// third element of 1 only for the player.
		if (!findHero)
		{
			boolean overWall = false;
			for (int j = 1; (j < sightRange) && (curCellX + j < Game.mapCols); j++)
			{
				int terrainTile;
				// Tiles in 9..13 end a ray for unarmored units; armored units continue but note
				// that the line passes over such a tile.
				if (((terrainTile = Game.terrain.getCell(curCellX + j, 
					curCellY)) >= 9) && 
					(terrainTile < 14))
				{
					if (!this.armored) {
						break;
					}
					overWall = true;
				}
				Actor other;
				if ((unitGrid[(curCellX + j)][curCellY] >= 0) && 
					(unitGrid[(curCellX + j)][curCellY] < Game.units.size()) && 
					((other = (Actor) Game.units.elementAt(unitGrid[(curCellX + j)][curCellY])) != null) && 
					(other.friendly != this.friendly))
				{
					boolean isHero = other == Game.clock.player;
					// An armored hit past such a tile outside minRange..maxRange returns null for
					// the whole scan rather than trying later rays.
					if ((this.armored) && (overWall) && ((j < this.minRange) || (j > this.maxRange))) {
						return null;
					}
					return new int[]{3, j, isHero ? 1 : 0};
				}
				// Tank.occupancy only flags the cell; the tank list is then searched for an
				// opposing tank standing there.
				if ((tanksPresent) && (Tank.occupancy[(curCellX + j)][curCellY] != -1))
				{
					for (int k = 0; k < Game.tanks.length; k++)
					{
						Tank tank;
						if (((tank = Game.tanks[k]) != null) && 
							(tank.friendly != this.friendly) && 
							(tank.posX / 20 == curCellX + j) && (tank.posY / 20 == curCellY))
						{
							if ((this.armored) && (overWall) && ((j < this.minRange) || (j > this.maxRange))) {
								return null;
							}
							return new int[]{3, j, 0};
						}
					}
				}
			}
			overWall = false;
			for (int j = 1; (j < sightRange) && (curCellX - j >= 0); j++)
			{
				int terrainTile;
				if (((terrainTile = Game.terrain.getCell(curCellX - j, 
					curCellY)) >= 9) && 
					(terrainTile < 14))
				{
					if (!this.armored) {
						break;
					}
					overWall = true;
				}
				Actor other;
				if ((unitGrid[(curCellX - j)][curCellY] >= 0) && 
					(unitGrid[(curCellX - j)][curCellY] < Game.units.size()) && 
					((other = (Actor) Game.units.elementAt(unitGrid[(curCellX - j)][curCellY])) != null) && 
					(other.friendly != this.friendly))
				{
					boolean isHero = other == Game.clock.player;
					if ((this.armored) && (overWall) && ((j < this.minRange) || (j > this.maxRange))) {
						return null;
					}
					return new int[]{1, j, isHero ? 1 : 0};
				}
				if ((tanksPresent) && (Tank.occupancy[(curCellX - j)][curCellY] != -1))
				{
					for (int k = 0; k < Game.tanks.length; k++)
					{
						Tank tank;
						if (((tank = Game.tanks[k]) != null) && 
							(tank.friendly != this.friendly) && 
							(tank.posX / 20 == curCellX - j) && (tank.posY / 20 == curCellY))
						{
							if ((this.armored) && (overWall) && ((j < this.minRange) || (j > this.maxRange))) {
								return null;
							}
							return new int[]{1, j, 0};
						}
					}
				}
			}
			overWall = false;
			for (int j = 1; (j < sightRange) && (curCellY + j < Game.mapRows); j++)
			{
				int terrainTile;
				if (((terrainTile = Game.terrain.getCell(curCellX, 
					curCellY + j)) >= 9) && 
					(terrainTile < 14))
				{
					if (!this.armored) {
						break;
					}
					overWall = true;
				}
				Actor other;
				if ((unitGrid[curCellX][(curCellY + j)] >= 0) && 
					(unitGrid[curCellX][(curCellY + j)] < Game.units.size()) && 
					((other = (Actor) Game.units.elementAt(unitGrid[curCellX][(curCellY + j)])) != null) && 
					(other.friendly != this.friendly))
				{
					boolean isHero = other == Game.clock.player;
					if ((this.armored) && (overWall) && ((j < this.minRange) || (j > this.maxRange))) {
						return null;
					}
					return new int[]{0, j, isHero ? 1 : 0};
				}
				if ((tanksPresent) && (Tank.occupancy[curCellX][(curCellY + j)] != -1))
				{
					for (int k = 0; k < Game.tanks.length; k++)
					{
						Tank tank;
						if (((tank = Game.tanks[k]) != null) && 
							(tank.friendly != this.friendly) && 
							(tank.posX / 20 == curCellX) && (tank.posY / 20 == curCellY + j))
						{
							if ((this.armored) && (overWall) && ((j < this.minRange) || (j > this.maxRange))) {
								return null;
							}
							return new int[]{0, j, 0};
						}
					}
				}
			}
			overWall = false;
			for (int j = 1; (j < sightRange) && (curCellY - j >= 0); j++)
			{
				int terrainTile;
				if (((terrainTile = 
					Game.terrain.getCell(curCellX, curCellY - j)) >= 9) && 
					(terrainTile < 14))
				{
					// In this last ray a blocking tile ends the scan with null.
					if (!this.armored) {
						return null;
					}
					overWall = true;
				}
				Actor other;
				if ((unitGrid[curCellX][(curCellY - j)] >= 0) && 
					(unitGrid[curCellX][(curCellY - j)] < Game.units.size()) && 
					((other = (Actor) Game.units.elementAt(unitGrid[curCellX][(curCellY - j)])) != null) && 
					(other.friendly != this.friendly))
				{
					boolean isHero = other == Game.clock.player;
					if ((this.armored) && (overWall) && ((j < this.minRange) || (j > this.maxRange))) {
						return null;
					}
					return new int[]{2, j, isHero ? 1 : 0};
				}
				if ((tanksPresent) && (Tank.occupancy[curCellX][(curCellY - j)] != -1))
				{
					for (int k = 0; k < Game.tanks.length; k++)
					{
						Tank tank;
						if (((tank = Game.tanks[k]) != null) && 
							(tank.friendly != this.friendly) && 
							(tank.posX / 20 == curCellX) && (tank.posY / 20 == curCellY - j))
						{
							if ((this.armored) && (overWall) && ((j < this.minRange) || (j > this.maxRange))) {
								return null;
							}
							return new int[]{2, j, 0};
						}
					}
				}
			}
			return null;
		}
		// Hero scan: only when the player shares the row or column and is within sightRange on
		// both axes, walking toward it and checking tiles; with sightRange 9 and the player three
		// clear cells to the right the result is {3, 3, 1}.
		int targXCell = Game.clock.player.posX / 20;
		int targYCell = Game.clock.player.posY / 20;
		if ((Math.abs(curCellY - targYCell) > sightRange) || 
			(Math.abs(curCellX - targXCell) > sightRange)) {
			return null;
		}
		if (curCellY == targYCell)
		{
			boolean overWall = false;
			if (curCellX < targXCell)
			{
				for (int j = 1; (j < sightRange) && (curCellX + j < Game.mapCols); j++)
				{
					if (Game.terrain.getCell(curCellX + j, curCellY) >= 9 && Game.terrain.getCell(curCellX + j, curCellY) < 14)
					{
						if (!this.armored) {
							return null;
						}
						overWall = true;
					}
					if (curCellX + j == targXCell)
					{
						if ((this.armored) && (overWall) && ((j < this.minRange) 
							|| (j > this.maxRange))) {
							return null;
						}
						return new int[]{3, j, 1};
					}
				}
			}
			else
			{
				for (int j = 1; (j < sightRange) && (curCellX - j >= 0); j++)
				{
					if (Game.terrain.getCell(curCellX - j, curCellY) >= 9 && Game.terrain.getCell(curCellX - j, curCellY) < 14)
					{
						if (!this.armored) {
							return null;
						}
						overWall = true;
					}
					if (curCellX - j == targXCell)
					{
						if ((this.armored) && (overWall) && ((j < this.minRange) 
							|| (j > this.maxRange))) {
							return null;
						}
						return new int[]{1, j, 1};
					}
				}
			}
		}
		else if (curCellX == targXCell)
		{
			boolean overWall = false;
			if (curCellY < targYCell)
			{
				for (int j = 1; (j < sightRange) && (curCellY + j < Game.mapRows); j++)
				{
					if (Game.terrain.getCell(curCellX, curCellY + j) >= 9 && Game.terrain.getCell(curCellX, curCellY + j) < 14)
					{
						if (!this.armored) {
							return null;
						}
						overWall = true;
					}
					if (curCellY + j == targYCell)
					{
						if ((this.armored) && (overWall) && ((j < this.minRange) 
							|| (j > this.maxRange))) {
							return null;
						}
						return new int[]{0, j, 1};
					}
				}
			}
			else
			{
				for (int j = 1; (j < sightRange) && (curCellY - j >= 0); j++)
				{
					if (Game.terrain.getCell(curCellX, curCellY - j) >= 9 && Game.terrain.getCell(curCellX, curCellY - j) < 14)
					{
						if (!this.armored) {
							return null;
						}
						overWall = true;
					}
					if (curCellY - j == targYCell)
					{
						if ((this.armored) && (overWall) && ((j < this.minRange) 
							|| (j > this.maxRange))) {
							return null;
						}
						return new int[]{2, j, 1};
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Wraps Actor.tryStep: refuses a cell occupied by any Game.units entry and, during a sidestep,
	 * the recorded cell; reverse flips the step, so direction 0 then means row-1. A successful
	 * step of a fast unit refreshes its idle clock.
	 */
	public final boolean tryStep(int dir, boolean reverse)
	{
		int step = 1;
		int curCellX = this.posX / 20;
		int curCellY = this.posY / 20;
		if (reverse)
		{
			step = -1;
		}
		switch (dir)
		{
			case 0: 
				curCellY += step;
				break;
			case 1: 
				curCellX -= step;
				break;
			case 2: 
				curCellY -= step;
				break;
			case 3: 
				curCellX += step;
		}
		for (int i = 0; i < Game.units.size(); i++)
		{
			if (((Actor) Game.units.elementAt(i)).posX / 20 == curCellX)
			{
				if (((Actor) Game.units.elementAt(i)).posY / 20 == curCellY)
				{
					return false;
				}
			}
		}
		if ((this.moving) && (curCellX == this.targetCol) && 
			(curCellY == this.targetRow)) {
			return false;
		}
		boolean result;
		if (((result = super.tryStep(dir, reverse))) && (this.fast))
		{
			this.lastMoveTime = Clock.ticks;
		}
		return result;
	}
	
	public final void updateFrame()
	{
		super.updateFrame();
	}
	
	/**
	 * Turns one step down the direction order, wrapping 0 to 3.
	 */
	private static int prevDirection(int direction)
	{
		int result;
		if ((result = direction - 1) < 0)
		{
			result = 3;
		}
		return result;
	}
	
	/**
	 * Turns one step up the direction order, wrapping 3 to 0.
	 */
	private static int nextDirection(int direction) 
	{
		int result;
		if ((result = direction + 1) > 3)
		{
			result = 0;
		}
		return result;
	}
	
	/**
	 * Tests a straight row or column line, false for diagonals, checking only the cells strictly
	 * between the ends with tiles in 9..13 and other obstacles blocking; from (2, 5) to (6, 5) it
	 * checks columns 3, 4 and 5, and equal ends count as clear.
	 */
	private static boolean hasClearLine(int col1, int row1, int col2, int row2)
	{
		if ((col1 != col2) && (row1 != row2)) {
			return false;
		}
		int curCol = col1;
		int curRow = row1;
		int dir = directionTo(col1, row1, col2, row2);
		// On a straight line the Euclidean length equals the cell difference.
		int distance = 
			(int)Math.sqrt((col2 - col1) * (col2 - col1) + 
			(row2 - row1) * (row2 - row1));
		for (byte j = 0; j < distance - 1; j = (byte) (j + 1))
		{
			switch (dir)
			{
				case 0: 
					curRow++;
					break;
				case 1: 
					curCol--;
					break;
				case 2: 
					curRow--;
					break;
				case 3: 
					curCol++;
			}
			if (!isPassable(curCol, curRow, false, true, true, 0)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * After Actor handling, a rank 4 state 1 unit that collides with the other side drops its
	 * mission and wanders.
	 */
	public final void onCollide(int x, int y, Unit unit)
	{
		super.onCollide(x, y, unit);
		if ((this.state == 1) && (unit.friendly == !this.friendly) && 
			(this.rank == 4))
		{
			this.behavior = 5;
			this.state = 0;
		}
	}
	
	/**
	 * Cells off the map count as passable, so callers that care check bounds first. Checks in
	 * order: units when checkUnits (ignored while timers are frozen, every cell blocked while
	 * builds are locked), then tanks, Blockers and the block layer always, nonzero terrain when
	 * checkTerrain (only tiles 9..13 when allowWalkable), and finally opposite-side guards for
	 * side -1 enemy, 1 friendly or 2 friendly special, with 0 skipping guards.
	 */
	private static boolean isPassable(int col, int row, boolean checkUnits, boolean checkTerrain, boolean allowWalkable, int side)
	{
		if ((col < 0) || (col > Game.mapCols - 1) || (row < 0) || 
			(row > Game.mapRows - 1)) {
			return true;
		}
		if ((checkUnits) && (unitGrid != null) && 
			(((unitGrid[col][row] >= 0) && (!Game.clock.freezeTimers)) || (Game.clock.lockedBuilds)))
		{
			return false;
		}
		if ((Game.tanks != null) && (Tank.occupancy != null))
		{
			// Scans the first 40 slots of Game.tanks.
			for (int i = 0; i < 40; i++)
			{
				if (Game.tanks[i] != null)
				{
					int tankCol = Game.tanks[i].posX / 20;
					int tankRow = Game.tanks[i].posY / 20;
					if ((tankCol == col) && (row == tankRow)) {
						return false;
					}
				}
			}
		}
		if ((Blocker.blockGrid != null) && (Blocker.blockGrid[col][row] != -1)) {
			return false;
		}
		if ((Game.blockLayer != null) && (Game.blockLayer.getCell(col, row) != 0)) {
			return false;
		}
		int terrainTile;
		if ((checkTerrain) && (Game.terrain != null) && ((terrainTile = Game.terrain.getCell(col, row)) != 0))
		{
			if (!allowWalkable) {
				return false;
			}
			if (!isWalkable(terrainTile)) {
				return false;
			}
		}
		if (side != 0) {
			boolean friendly = side != -1;
			boolean special = side == 2;
			boolean found = false;
			for (int i = 0; i < Game.guardCount; i++) {
				if ((Game.guards[i] != null) && (Game.guards[i].posX / 20 == col) && 
					(Game.guards[i].posY / 20 == row) && (Game.guards[i].friendly != friendly)) {
					found = true;
					break;
				}
			}
			if (found)
			{
				// A guarded cell only lets the unit through by chance
				int p;
				// Pass chance p out of 100: 30 for friendly, 20 for friendly special, 100 - 10 *
				// Game.level for enemies, so 70 at level 3; each call rolls again, so repeated
				// checks of one cell can disagree.
				if (friendly)
				{
					p = 30;
					if (special)
					{
						p = 20;
					}
				}
				else
				{
					p = 100 - Game.level * 10;
				}
				if (Game.randomInt(0, 100) >= p) {
					return false;
				}
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Walkable means nonzero and outside 9..13, so empty terrain 0 fails this test.
	 */
	public static boolean isWalkable(int terrainTile)
	{
		if (terrainTile == 0) {
			return false;
		}
		if ((terrainTile >= 9) && (terrainTile < 14)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Bounds-checked lookup that returns null for entries that are not MapUnits.
	 */
	private static MapUnit unitAt(int index)
	{
		if ((index < 0) || (index >= Game.units.size())) {
			return null;
		}
		MapUnit unit = null;
		if (((Game.units.elementAt(index) instanceof MapUnit))) {
			unit = (MapUnit) Game.units.elementAt(index);
		}
		return unit;
	}
	
	/**
	 * Patrols along one axis, acting only between moves: reverse true uses directions 3 and 1,
	 * false uses 0 and 2. Off the axis it turns to one of them at random; on it, it steps while
	 * the cell ahead is empty and unoccupied, turns around at terrain or obstacles, and turns
	 * aside at a unit, stepping next pass because retreating is set.
	 */
	private void retreatOrHold(boolean reverse)
	{
		if (this.frameCount == 0)
		{
			if (this.retreating)
			{
				tryStep(this.direction, false);
				this.retreating = false;
			}
			else
			{
				int tmpDir = reverse ? 3 : 0;
				if ((this.direction == tmpDir) || (this.direction == oppositeDirection(tmpDir)))
				{
					if (findUnitAhead() == -1)
					{
						if (probeAhead() != 0)
						{
							queueTurn(oppositeDirection(this.direction));
							this.retreating = true;
						}
						else
						{
							tryStep(this.direction, false);
						}
					}
					else
					{
						// Turns right on a roll of 0 in 0..3, otherwise left.
						if (Game.randomInt(0, 3) == 0) {
							queueTurn(wrapDirection(this.direction - 1));
						} else {
							queueTurn(wrapDirection(this.direction + 1));
						}
						this.retreating = true;
					}
				}
				else
				{
					if (Game.randomInt(0, 2) == 0) {
						queueTurn(tmpDir);
					} else {
						queueTurn(oppositeDirection(tmpDir));
					}
				}
			}
		}
	}
	
	/**
	 * Clears the shared target and this unit's goal cell, then picks Game.heroes[0] in airMode
	 * when visible, or the first Game.targets entry on the side given by mode (friendly when mode
	 * is 2) whose targetType suits Game.difficulty. The goal cell is the target position divided
	 * by 20.
	 */
	private boolean findTarget()
	{
		target = null;
		targetCellY = -1;
		targetCellX = -1;
		boolean matches;
		if (airMode)
		{
			if ((Game.heroes[0] != null) && (Game.heroes[0].isVisible())) {
				target = Game.heroes[0];
			}
		}
		else if (Game.targets != null)
		{
			matches = false;
			for (int j = 0; j < Game.targets.length; j++)
			{
				if ((Game.targets[j] != null) && 
					(Game.targets[j].friendly == (mode == 2)))
				{
					if ((Game.targets[j].targetType == 0) && (
						((Game.difficulty >= '2') && (Game.difficulty <= '7')) || 
						(Game.difficulty == '8'))) {
						matches = true;
					}
					if ((Game.targets[j].targetType == 1) && 
						(Game.difficulty == '9')) {
						matches = true;
					}
					if (Game.difficulty == ':') {
						matches = true;
					}
					// matches is not cleared per entry, but the loop breaks on the entry that set
					// it.
					if (matches)
					{
						target = Game.targets[j];
						break;
					}
				}
			}
		}
		if (target != null)
		{
			this.targetCellX = (target.posX / 20);
			this.targetCellY = (target.posY / 20);
		}
		return target != null;
	}
	
	/**
	 * One forward and one backward relaxation over reachMap from the goal cell after writing
	 * obstacles as -1: units when scanUnits, Blockers and tanks always, and nonzero terrain when
	 * scanTerrain. Entry costs match propagateDistance, but passability comes only from the -1
	 * marks and the block layer.
	 */
	private static void buildReachMap(int col, int row, boolean scanUnits, boolean scanTerrain, GameSprite goal)
	{
		if ((scanUnits) && (Actor.unitGrid != null)) {
			for (int x = 0; x < reachMap.length; x++) {
				for (int y = 0; y < reachMap[0].length; y++) {
					if (Actor.unitGrid[x][y] != -1) {
						reachMap[x][y] = -1;
					}
				}
			}
		}
		for (int x = 0; x < reachMap.length; x++) {
			for (int y = 0; y < reachMap[0].length; y++) {
				if ((Blocker.blockGrid != null) && (Blocker.blockGrid[x][y] != -1)) {
					reachMap[x][y] = -1;
				}
				if ((Tank.occupancy != null) && (Tank.occupancy[x][y] != -1)) {
					reachMap[x][y] = -1;
				}
				if ((scanTerrain) && (Game.terrain.getCell(x, y) != 0)) {
					reachMap[x][y] = -1;
				}
			}
		}
		// Seeding after marking obstacles lets the goal stand on a marked cell.
		reachMap[col][row] = 1;
		// A blocker covers a 2x2 block of cells
		if ((goal != null) && ((goal instanceof Blocker))) {
			// The other three cells of a Blocker's 2x2 area are cleared from -1 to 0 so the sweeps
			// can reach them.
			reachMap[(col + 1)][row] = 0;
			reachMap[col][(row + 1)] = 0;
			reachMap[(col + 1)][(row + 1)] = 0;
		}
		for (int x = 0; x < Game.mapCols; x++) {
			for (int y = 0; y < Game.mapRows; y++) {
				if (reachMap[x][y] > 0) {
					int tmp = reachMap[x][y];
					if (x + 1 < Game.mapCols) {
						int n = Game.terrain.getCell(x + 1, y);
						int decorTile = Game.decorLayer.getCell(x + 1, y);
						int nextCost = 0;
						if (Game.blockLayer.getCell(x + 1, y) == 0) {
							if ((decorTile >= 24) && (decorTile <= 33)) {
								nextCost = tmp + 1;
							} else if (n == 0) {
								nextCost = tmp + 3;
							} else if (n < 9) {
								nextCost = tmp + 18 - (n << 1);
							} else if (n >= 14) {
								nextCost = tmp + 5;
							}
						}
						// -1 cells are never overwritten because every cost is at least 0; a 0
						// cost from the block layer or tiles in 9..13 does overwrite positive
						// values.
						if ((reachMap[(x + 1)][y] == 0) || 
							(nextCost < reachMap[(x + 1)][y])) {
							reachMap[(x + 1)][y] = nextCost;
						}
					}
					if (y + 1 < Game.mapRows) {
						int n = Game.terrain.getCell(x, y + 1);
						int decorTile = Game.decorLayer.getCell(x, y + 1);
						int nextCost = 0;
						if (Game.blockLayer.getCell(x, y + 1) == 0) {
							if ((decorTile >= 24) && (decorTile <= 33)) {
								nextCost = tmp + 1;
							} else if (n == 0) {
								nextCost = tmp + 3;
							} else if (n < 9) {
								nextCost = tmp + 18 - (n << 1);
							} else if (n >= 14) {
								nextCost = tmp + 5;
							}
						}
						if ((reachMap[x][(y + 1)] == 0) || 
							(nextCost < reachMap[x][(y + 1)])) {
							reachMap[x][(y + 1)] = nextCost;
						}
					}
				}
			}
		}
		for (int x = Game.mapCols - 1; x >= 0; x--) {
			for (int y = Game.mapRows - 1; y >= 0; y--) {
				if (reachMap[x][y] > 0) {
					int tmp = reachMap[x][y];
					if (x - 1 >= 0) {
						int n = Game.terrain.getCell(x - 1, y);
						int decorTile = Game.decorLayer.getCell(x - 1, y);
						int nextCost = 0;
						if (Game.blockLayer.getCell(x - 1, y) == 0) {
							if ((decorTile >= 24) && (decorTile <= 33)) {
								nextCost = tmp + 1;
							} else if (n == 0) {
								nextCost = tmp + 3;
							} else if (n < 9) {
								nextCost = tmp + 18 - (n << 1);
							} else if (n >= 14) {
								nextCost = tmp + 5;
							}
						}
						if ((reachMap[(x - 1)][y] == 0) || 
							(nextCost < reachMap[(x - 1)][y])) {
							reachMap[(x - 1)][y] = nextCost;
						}
					}
					if (y - 1 >= 0) {
						int n = Game.terrain.getCell(x, y - 1);
						int decorTile = Game.decorLayer.getCell(x, y - 1);
						int nextCost = 0;
						if (Game.blockLayer.getCell(x, y - 1) == 0) {
							if ((decorTile >= 24) && (decorTile <= 33)) {
								nextCost = tmp + 1;
							} else if (n == 0) {
								nextCost = tmp + 3;
							} else if (n < 9) {
								nextCost = tmp + 18 - (n << 1);
							} else if (n >= 14) {
								nextCost = tmp + 5;
							}
						}
						if ((reachMap[x][(y - 1)] == 0) || 
							(nextCost < reachMap[x][(y - 1)])) {
							reachMap[x][(y - 1)] = nextCost;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Plans from this unit's cell to targetCellX and targetCellY: rebuilds reachMap, then walks
	 * greedily to strictly lower costs until reaching the goal value 1, storing each direction.
	 * Sets behavior 7 on every attempt with a goal cell; a dead end or missing goal cell resets
	 * the mission and returns false.
	 */
	private boolean computePath(boolean scanUnits) {
		if (target == null) {
			return false;
		}
		int curCellX = this.posX / 20;
		int curCellY = this.posY / 20;
		int targCellX = this.targetCellX;
		int targCellY = this.targetCellY;
		GameSprite goal = target;
		// Allocated once at map size and zeroed before every plan because the sweeps only ever
		// lower values.
		if (reachMap == null) {
			reachMap = new int[Game.mapCols][Game.mapRows];
		}
		for (int x = 0; x < reachMap.length; x++) {
			for (int y = 0; y < reachMap[0].length; y++) {
				reachMap[x][y] = 0;
			}
		}
		// Three build calls give three forward and backward sweep pairs, spreading costs further
		// around obstacles.
		if ((targCellX >= 0) && (targCellY >= 0)) {
			buildReachMap(targCellX, targCellY, scanUnits, this.fast, goal);
			buildReachMap(targCellX, targCellY, scanUnits, this.fast, goal);
			buildReachMap(targCellX, targCellY, scanUnits, this.fast, goal);
			this.pathIndex = 0;
			byte[] newPath = null;
			if ((reachMap != null) && (curCellX >= 0) && (curCellX < reachMap.length) && 
				(curCellY >= 0) && (curCellY < reachMap[0].length)) {
				int pathLength = 0;
				// The step buffer holds half the map's cell count.
				byte[] buffer = new byte[reachMap.length * reachMap[0].length / 2];
				// Working copy, so visited cells can be marked -1 without touching reachMap.
				int[][] map2 = new int[reachMap.length][reachMap[0].length];
				
				for (int i2 = 0; i2 < buffer.length; i2++) {
					buffer[i2] = -1;
				}
				for (int x = 0; x < map2.length; x++) {
					for (int y = 0; y < map2[0].length; y++) {
						map2[x][y] = reachMap[x][y];
					}
				}
				int x = curCellX;
				int y = curCellY;
				// distance carries over between steps, so each step must reach a value strictly
				// below the previous one; neighbours are tried down, up, right, left, a later one
				// winning only if strictly lower, so 10 below and 8 to the right give step 3.
				int distance = 999;
				boolean deadEnd = false;
				// Walk downhill on the reach map until the goal cell (value 1) is reached
				for (;;) {
					int step = -1;
					for (int k = 0; k < 2; k++) {
						if ((y + 1 < map2[x].length) && 
							(map2[x][(y + 1)] > 0)) {
							if (distance > map2[x][(y + 1)]) {
								distance = map2[x][(y + 1)];
								step = 0;
							}
						}
						if ((y - 1 >= 0) && (map2[x][(y - 1)] > 0)) {
							if (distance > map2[x][(y - 1)]) {
								distance = map2[x][(y - 1)];
								step = 2;
							}
						}
						if ((x + 1 < map2.length) && (map2[(x + 1)][y] > 0)) {
							if (distance > map2[(x + 1)][y]) {
								distance = map2[(x + 1)][y];
								step = 3;
							}
						}
						if ((x - 1 >= 0) && (map2[(x - 1)][y] > 0)) {
							if (distance > map2[(x - 1)][y]) {
								distance = map2[(x - 1)][y];
								step = 1;
							}
						}
					}
					// No strictly lower neighbour means a dead end and no path.
					if (step < 0) {
						deadEnd = true;
						break;
					}
					buffer[(pathLength++)] = (byte)step;
					if (step == 1) {
						x--;
					} else if (step == 3) {
						x++;
					} else if (step == 2) {
						y--;
					} else if (step == 0) {
						y++;
					}
					map2[x][y] = -1;
					// Reaching value 1 means the goal cell.
					if (distance == 1) {
						break;
					}
				}
				// Trims the buffer at the first unused -1 entry.
				if (!deadEnd) {
					int k = 0;
					for (int i1 = 0; i1 < buffer.length; i1++) {
						if (buffer[i1] == -1) {
							break;
						}
						k++;
					}
					byte[] result = new byte[k];
					for (int i1 = 0; i1 < k; i1++) {
						result[i1] = buffer[i1];
					}
					newPath = result;
				}
			}
			this.path = newPath;
			// behavior 7 is set even with no path; resetState below then restores 5.
			this.behavior = 7;
			if (this.path != null) {
				return true;
			}
		}
		resetState();
		return false;
	}
	
	/**
	 * Steps the path index back by one, not below 0, so the previous step is tried again.
	 */
	public final void rewindPathStep()
	{
		if (this.pathIndex > 0) {
			this.pathIndex = (short)(this.pathIndex - 1);
		}
	}
	
	/**
	 * Decides the next phase after a path ends or is blocked. State 1 units on a path stop on the
	 * target cell in airMode; otherwise within sightRange they switch to behavior 8 when close and
	 * in line, or pick an approach cell and replan. State 2 units replan when drifting away and
	 * wander once near.
	 */
	private void chaseTarget() {
		if (target == null) {
			return;
		}
		if ((this.state == 1) && (this.behavior == 7))
		{
			if (airMode)
			{
				if ((this.posX / 20 == this.targetCellX) && 
					(this.posY / 20 == this.targetCellY))
				{
					resetState();
					return;
				}
			}
			else if ((Math.abs(this.targetCellX - this.posX / 20) < sightRange) && 
				(Math.abs(this.targetCellY - this.posY / 20) < sightRange))
			{
				// Reach in cells: 3, 2 for fast units and 5 for armored ones, armored winning when
				// both flags are set.
				int reach = 3;
				if (this.fast) {
					reach = 2;
				}
				if (this.armored) {
					reach = 5;
				}
				if ((Math.abs(this.targetCellX - this.posX / 20) <= reach) && 
					(Math.abs(this.targetCellY - this.posY / 20) <= reach))
				{
					boolean clearLine = true;
					// In line means sharing the target's column or row, or the ones after them for
					// 2x2 targets; unarmored units also need a clear line to one of the four
					// target cells, while armored ones skip that check.
					if ((this.posX / 20 == target.posX / 20) || 
						(this.posX / 20 == target.posX / 20 + 1) || 
						(this.posY / 20 == target.posY / 20) || 
						(this.posY / 20 == target.posY / 20 + 1))
					{
						if (!this.armored)
						{
							clearLine = hasClearLine(this.posX / 20, 
								this.posY / 20, this.targetCellX, 
								this.targetCellY);
							if (!clearLine) {
								clearLine = hasClearLine(this.posX / 20, 
									this.posY / 20, this.targetCellX + 1, 
									this.targetCellY);
							}
							if (!clearLine) {
								clearLine = hasClearLine(this.posX / 20, 
									this.posY / 20, this.targetCellX + 1, 
									this.targetCellY + 1);
							}
							if (!clearLine) {
								clearLine = hasClearLine(this.posX / 20, 
									this.posY / 20, this.targetCellX, 
									this.targetCellY + 1);
							}
						}
						if (clearLine)
						{
							this.behavior = 8;
							this.path = null;
							return;
						}
					}
				}
				// Pick a free cell beside the target to approach
				int[] cell = null;
				// Approach cell: the target cell itself for non-Blocker targets; for a Blocker the
				// first passable cell above at (x, y-1) or (x+1, y-1), to the right at (x+2, y) or
				// (x+2, y+1), below at (x, y+2) or (x+1, y+2), then left at (x-1, y) or (x-1,
				// y+1), falling back to the target cell.
				int x = target.posX / 20;
				int y = target.posY / 20;
				if (!(target instanceof Blocker))
				{
					cell = new int[] { x, y };
				}
				else
				{
					if (y - 1 >= 0)
					{
						if (isPassable(x, y - 1, true, true, true, 0))
						{
							cell = new int[] { x, y - 1 };
						}
						else if (isPassable(x + 1, y - 1, true, true, true, 0))
						{
							cell = new int[] { x + 1, y - 1 };
						}
					}
					if (cell == null)
					{
						if (x + 2 < Game.mapCols)
						{
							if (isPassable(x + 2, y, true, true, true, 0))
							{
								cell = new int[] { x + 2, y };
							}
							else if (isPassable(x + 2, y + 1, true, true, true, 0))
							{
								cell = new int[] { x + 2, y + 1 };
							}
						}
					}
					if (cell == null)
					{
						if (y + 2 < Game.mapRows)
						{
							if (isPassable(x, y + 2, true, true, true, 0))
							{
								cell = new int[] { x, y + 2 };
							}
							else if (isPassable(x + 1, y + 2, true, true, true, 0))
							{
								cell = new int[] { x + 1, y + 2 };
							}
						}
					}
					if (cell == null)
					{
						if (x - 1 >= 0)
						{
							if (isPassable(x - 1, y, true, true, true, 0))
							{
								cell = new int[] { x - 1, y };
							}
							else if (isPassable(x - 1, y + 1, true, true, true, 0))
							{
								cell = new int[] { x - 1, y + 1 };
							}
						}
					}
				}
				if (cell != null)
				{
					this.targetCellX = cell[0];
					this.targetCellY = cell[1];
				}
				else
				{
					this.targetCellX = (target.posX / 20);
					this.targetCellY = (target.posY / 20);
				}
				// Replans without counting units as obstacles.
				computePath(false);
			}
		}
		else if (this.state == 2)
		{
			if (this.behavior == 5)
			{
				// Replans when the target is at least 2 * sightRange / 3 cells away on either axis
				// (6 for sightRange 9) or on a rare roll, after a wait from Game.randomInt(10,
				// 60).
				if ((Math.abs(target.posX / 20 - this.posX / 20) >= 2 * sightRange / 3) || 
					(Math.abs(target.posY / 20 - this.posY / 20) >= 2 * sightRange / 3) || 
					(Game.randomInt(0, 200) == 0))
				{
					this.waitTime = Game.randomInt(10, 60);
					computePath(false);
				}
			}
			else if (isNear(target))
			{
				// Close to the target while on a path, the unit switches to wandering.
				this.behavior = 5;
			}
		}
	}
	
	/**
	 * Returns the unit to plain wandering with no mission, order, path or stuck count, and pushes
	 * the shared replanning clock ten seconds ahead for every unit.
	 */
	private void resetState()
	{
		this.state = 0;
		this.behavior = 5;
		this.command = 0;
		this.stuckCount = 0;
		this.path = null;
		nextDecisionTime = System.currentTimeMillis() + 10000L;
	}
	
	/**
	 * Brings a turned direction back to 0..3 for inputs from -1 to 4: -1 gives 3 and 4 gives 0.
	 */
	private static int wrapDirection(int direction)
	{
		int result = Math.abs(direction) % 4;
		if (direction < 0) {
			result = 4 - result;
		}
		return result;
	}
	
	/**
	 * Swaps 0 with 2 and 1 with 3.
	 */
	private static int oppositeDirection(int direction)
	{
		return Math.abs(direction + 2) % 4;
	}
	
	/**
	 * Direction from the first cell toward the second, horizontal difference first: (5, 2) to (3,
	 * 9) gives 1. Equal cells give -1.
	 */
	private static int directionTo(int col1, int row1, int col2, int row2)
	{
		if (col1 > col2) {
			return 1;
		}
		if (col2 > col1) {
			return 3;
		}
		if (row1 > row2) {
			return 2;
		}
		if (row2 > row1) {
			return 0;
		}
		return -1;
	}

	/**
	 * Within 3 cells on both axes; for a Blocker either of its two columns and either of its two
	 * rows may count.
	 */
	private boolean isNear(GameSprite target)
	{
		if ((target instanceof Blocker))
		{
			if (((Math.abs(target.posX / 20 - this.posX / 20) <= 3) || 
				(Math.abs(target.posX / 20 + 1 - this.posX / 20) <= 3)) && 
				((Math.abs(target.posY / 20 - this.posY / 20) <= 3) || 
				(Math.abs(target.posY / 20 + 1 - this.posY / 20) <= 3)))
			{
				return true;
			}
		}
		else if ((Math.abs(target.posX / 20 - this.posX / 20) <= 3) && 
			(Math.abs(target.posY / 20 - this.posY / 20) <= 3))
		{
			return true;
		}
		return false;
	}
}
