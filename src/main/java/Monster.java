/*
 * Models one enemy or breakable object on a tile map, whose stats and animation tables are chosen
 * by kind in the constructor and fetched by name through the game. The current state and frame
 * pick an entry from stateFrames, and that entry indexes frameParts, bodyBoxes and hitBoxes, so
 * the drawing and collision code share one animation position. update sends kind 0 to the altar
 * logic, kind 1 to the urn logic and every other kind to a state machine that idles, walks,
 * attacks, recoils and dies. After each update the tile coordinates are recomputed from the pixel
 * position, and takeHit is the entry point that moves a monster into its hurt, dying or breaking
 * state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster {

	/**
	 * facing 0 draws unmirrored and moves right; 1 draws mirrored and moves left. For kinds that
	 * use updateAi, state 0 is idle, 1 walking, 2 attacking, 3 hurt and 4 dead.
	 */
	protected int edgeMargin, frame, width, height, kind, health, maxHealth, hitDamage, moveSpeed, facing, state;
	/**
	 * Ranges are counted in tile columns and rows. spawnTileCol keeps the starting column so
	 * canWalkAhead can leash kind 4 to it.
	 */
	protected int meleeRangeCols, sightRangeCols, sightRangeRows, tileRow, tileCol, spawnTileCol, leashRange;
	/**
	 * A positive value spawns that item as a Sprite when the monster is removed. A negative value
	 * on kind 1 spawns a kind 11 monster instead, and 0 spawns nothing.
	 */
	protected int dropItem = -1;
	protected boolean hurt;
	protected Image sprite;
	protected GameScreen game;
	protected int pixelX;
	protected int pixelY;
	protected Player player;
	/**
	 * Each row, indexed by state, lists frame indices into frameParts, bodyBoxes and hitBoxes.
	 */
	protected int[][] stateFrames;
	/**
	 * Each frame is a list of {part index, x offset, y offset} triples, placed relative to the
	 * monster position.
	 */
	protected int[][][] frameParts;
	/**
	 * Each rectangle is {x, y, width, height} inside the sprite image.
	 */
	protected int[][] partRects;
	protected int[][] bodyBoxes;
	protected int[][] hitBoxes;

	/**
	 * With 16 pixel tiles, tileRow 3 gives pixelY 3*16+8 = 56, which is the centre of that tile.
	 * game must be assigned before the switch, because loadResources reads its tables through it.
	 */
	public Monster(GameScreen game, Player player, int tileRow, int tileCol, int kind, int drop) {
		this.game = game;
		this.player = player;
		// tiles are 16 pixels, the position is the tile centre
		this.pixelY = tileRow * GameScreen.TILE_SIZE + 8;
		this.pixelX = tileCol * GameScreen.TILE_SIZE + 8;
		this.tileRow = tileRow;
		this.tileCol = tileCol;
		this.spawnTileCol = this.tileCol;
		this.facing = 1;
		this.kind = kind;
		this.dropItem = drop;
		// Kind 0 forces dropItem to 0 whatever was passed in. Kinds that do not set leashRange
		// leave it at 0.
		switch (this.kind) {
		case 0:
			this.width = 48;
			this.height = 48;
			this.meleeRangeCols = 2;
			this.sightRangeCols = 3;
			this.sightRangeRows = 2;
			this.maxHealth = 6;
			this.health = this.maxHealth;
			this.hitDamage = 0;
			this.moveSpeed = 0;
			this.dropItem = 0;
			loadResources("lingtai");
			break;
		case 1:
			this.width = 21;
			this.height = 27;
			this.meleeRangeCols = 4;
			this.sightRangeCols = 3;
			this.sightRangeRows = 2;
			this.maxHealth = 1;
			this.health = this.maxHealth;
			this.hitDamage = 0;
			this.moveSpeed = 0;
			this.dropItem = drop;
			loadResources("v17");
			break;
		case 2:
			this.width = 40;
			this.height = 40;
			this.meleeRangeCols = 4;
			this.sightRangeCols = 2;
			this.sightRangeRows = 2;
			this.maxHealth = 12;
			this.health = this.maxHealth;
			this.hitDamage = 1;
			this.moveSpeed = 6;
			this.leashRange = 4;
			this.dropItem = drop;
			loadResources("xiaohu");
			break;
		case 3:
			this.width = 48;
			this.height = 36;
			this.meleeRangeCols = 4;
			this.sightRangeCols = 4;
			this.sightRangeRows = 2;
			this.maxHealth = 10;
			this.health = this.maxHealth;
			this.hitDamage = 1;
			this.moveSpeed = 6;
			this.leashRange = 4;
			loadResources("yezhu");
			break;
		case 4:
			this.width = 52;
			this.height = 48;
			this.meleeRangeCols = 2;
			this.sightRangeCols = 2;
			this.sightRangeRows = 2;
			this.maxHealth = 13;
			this.health = this.maxHealth;
			this.hitDamage = 1;
			this.moveSpeed = 6;
			this.leashRange = 4;
			loadResources("wuya");
			break;
		case 5:
			this.width = 28;
			this.height = 56;
			this.meleeRangeCols = 6;
			this.sightRangeCols = 4;
			this.sightRangeRows = 2;
			this.maxHealth = 12;
			this.health = this.maxHealth;
			this.hitDamage = 1;
			this.moveSpeed = 6;
			loadResources("xiaoshe");
			break;
		case 8:
			this.width = 44;
			this.height = 72;
			this.meleeRangeCols = 6;
			this.sightRangeCols = 4;
			this.sightRangeRows = 2;
			this.maxHealth = 14;
			this.leashRange = 4;
			this.health = this.maxHealth;
			this.hitDamage = 1;
			this.moveSpeed = 6;
			loadResources("shouren");
			break;
		case 9:
			this.width = 48;
			this.height = 60;
			this.meleeRangeCols = 4;
			this.sightRangeCols = 4;
			this.sightRangeRows = 2;
			this.maxHealth = 16;
			this.health = this.maxHealth;
			this.hitDamage = 1;
			this.moveSpeed = 6;
			loadResources("yuanhun");
			break;
		case 10:
			this.width = 24;
			this.height = 40;
			this.meleeRangeCols = 4;
			this.sightRangeCols = 5;
			this.sightRangeRows = 3;
			this.maxHealth = 14;
			this.leashRange = 4;
			this.health = this.maxHealth;
			this.hitDamage = 2;
			this.moveSpeed = 6;
			loadResources("eren");
			break;
		case 11:
			this.width = 32;
			this.height = 48;
			this.meleeRangeCols = 4;
			this.sightRangeCols = 2;
			this.sightRangeRows = 2;
			this.hitDamage = 1;
			this.maxHealth = 12;
			this.leashRange = 4;
			this.health = this.maxHealth;
			this.moveSpeed = 3;
			loadResources("nvgui");
			break;
		case 12:
			this.width = 68;
			this.height = 72;
			this.meleeRangeCols = 4;
			this.sightRangeCols = 2;
			this.sightRangeRows = 2;
			this.maxHealth = 20;
			this.health = this.maxHealth;
			this.hitDamage = 2;
			this.moveSpeed = 6;
			loadResources("hujing");
			break;
		case 13:
			this.width = 44;
			this.height = 52;
			this.meleeRangeCols = 4;
			this.sightRangeCols = 2;
			this.sightRangeRows = 2;
			this.maxHealth = 30;
			this.health = this.maxHealth;
			this.hitDamage = 1;
			this.moveSpeed = 6;
			loadResources("wutianliang");
			break;
		case 14:
			this.width = 44;
			this.height = 48;
			this.meleeRangeCols = 4;
			this.sightRangeCols = 4;
			this.sightRangeRows = 2;
			this.maxHealth = 40;
			this.leashRange = 4;
			this.health = this.maxHealth;
			this.hitDamage = 1;
			this.moveSpeed = 6;
			loadResources("shejing");
			break;
		}
	}

	protected final void draw(Graphics gra, int pOffsetX, int pOffsetY) {
		// Skips drawing when the monster lies outside a 240x320 view widened by its own size. For
		// example, with pOffsetX 100 and width 48, any pixelX of 52 or less is culled.
		if (this.pixelX <= pOffsetX - this.width || this.pixelX >= pOffsetX + 240 + this.width
				|| this.pixelY <= pOffsetY - this.height || this.pixelY >= pOffsetY + 320 + this.height)
			return;
		int pixelX = this.pixelX - pOffsetX;
		int pixelY = this.pixelY - pOffsetY;
		// The bar only appears once takeHit has set hurt. It is 30 pixels wide and scales with
		// health, so 6 of 12 health gives 50 percent and a 15 pixel red bar.
		if (this.hurt) {
			int barX = pixelX - 15;
			int barY = pixelY - this.height - 5;
			gra.setClip(barX, barY, 30, 2);
			// 绘制背景
			gra.setColor(0xffffff);
			gra.fillRect(barX, barY, 30, 2);
			// 绘制HP
			gra.setColor(0xff0000);
			int percent = this.health * 100 / this.maxHealth;
			int barWidth = percent * 30 / 100;
			gra.fillRect(barX, barY, barWidth, 2);
		}
		if (this.facing == 0)
			drawParts(gra, pixelX, pixelY);
		else
			drawPartsMirrored(gra, pixelX, pixelY);
	}

	protected final void drawParts(Graphics gra, int partsX, int partsY) {
		// Each part is drawn by clipping to its destination rectangle and then drawing the whole
		// sprite shifted so that only that part's source rectangle falls inside the clip.
		int partFrame = this.stateFrames[this.state][this.frame];
		// 得到该帧对应的图像部件
		int[][] moduleIndices = this.frameParts[partFrame];
		// 循环绘制每个部件，位置是X坐标加上该部件在指定帧里的相对X坐标。
		int x0 = partsX;
		int y0 = partsY;
		for (int i = 0; i < moduleIndices.length; i++) {
			int index = moduleIndices[i][0];
			// 得到该部件最原始、原本的矩形位置
			int[] rect = this.partRects[index];
			int x = x0 + moduleIndices[i][1];
			int y = y0 + moduleIndices[i][2];
			gra.setClip(x, y, rect[2], rect[3]);
			gra.drawImage(this.sprite, x - rect[0], y - rect[1], 0);
		}
	}

	protected final void drawPartsMirrored(Graphics gra, int partsX, int partsY) {
		// 采用镜像方式绘制部件
		DirectGraphics dg = DirectUtils.getDirectGraphics(gra);
		int pieceFrame = this.stateFrames[this.state][this.frame];
		int[][] pieceModuleIndices = this.frameParts[pieceFrame];
		int x0 = partsX;
		int y0 = partsY;
		for (int pieceInd = 0; pieceInd < pieceModuleIndices.length; pieceInd++) {
			int index = pieceModuleIndices[pieceInd][0];
			int[] rect = this.partRects[index];
			// Mirroring negates the x offset, so the part ends at x and covers x-width up to x. In
			// the flipped image the part starts at spriteWidth-(rx+rw). For example, a sprite 100
			// wide with rect x 10 and width 20 starts at 70, so drawing at realX-70 lands the part
			// at realX.
			int x = x0 - pieceModuleIndices[pieceInd][1];
			int y = y0 + pieceModuleIndices[pieceInd][2];
			gra.setClip(x - rect[2], y, rect[2], rect[3]);
			int realX = x - rect[2];
			int transX = this.sprite.getWidth() - (rect[0] + rect[2]);
			dg.drawImage(this.sprite, realX - transX, y - rect[1], 0, DirectGraphics.FLIP_HORIZONTAL);
		}
	}

	protected final void update() {
		switch (this.kind) {
		case 0:
			updateAltar();
			break;
		case 1:
			updateUrn();
			break;
		default:
			updateAi();
			break;
		}
		// Shifting right by 4 divides by 16, so the tile position follows the movement made in
		// this update.
		this.tileRow = this.pixelY >> 4;
		this.tileCol = this.pixelX >> 4;
	}

	public final void updateAltar() {
		this.frame++;
		// The player is only checked once the animation wraps around. A wake-up only counts from
		// state 0, so each altar increments altarsWoken at most once, and the third wake-up spawns
		// a kind 14 monster at tile 23,66.
		if (this.frame >= this.stateFrames[this.state].length) {
			// 判断玩家是否在范围内
			if ((player.tileCol >= this.tileCol - this.sightRangeCols && player.tileCol <= this.tileCol + this.sightRangeCols)
					&& (player.tileRow <= this.tileRow && player.tileRow > this.tileRow - this.sightRangeRows)
					&& this.state == 0) {
				this.state = 1;
				this.game.player.altarsWoken++;
				if (this.game.player.altarsWoken > 2) {
					this.game.enemies.addElement(new Monster(this.game, this.player, 23, 66, 14, 0));
				}
			}
			this.frame = 0;
		}
	}

	public final void updateUrn() {
		// The urn stays in state 0 until takeHit moves it to 1. When the state 1 animation ends,
		// the urn spawns its drop and then removes itself; with a drop of 0 it just disappears.
		switch (this.state) {
		case 0:
			// wait
			return;
		case 1:
			this.frame++;
			if (this.frame >= this.stateFrames[this.state].length) {
				if (this.dropItem > 0) {
					// The item appears two rows above the urn, and the player is set back to state
					// 0.
					this.game.sprites.addElement(new Sprite(this.game, this.player, this.tileRow - 2, this.tileCol, this.dropItem, 0, 0));
					this.game.player.setState(0); // 站立
				} else if (this.dropItem < 0) {
					this.game.enemies.addElement(new Monster(this.game, this.player, this.tileRow, this.tileCol, 11, 0));
				}
				this.game.enemies.removeElement(this);
			}
			break;
		default:
			// wait
			return;
		}
	}

	public final boolean isPlayerTouching() {
		// Passes within one row and meleeRangeCols columns either way. As a side effect, it starts
		// stage 69 on every call that passes while achievements[4] is false.
		if (Math.abs(this.player.tileRow - this.tileRow) < 2
				&& (this.player.tileCol <= this.tileCol + this.meleeRangeCols && this.player.tileCol >= this.tileCol - this.meleeRangeCols)) {
			if (!this.game.achievements[4])
				this.game.startStage(69);
			return true;
		}

		return false;
	}

	public final boolean isPlayerAhead() {
		// The player must be in a different column, inside the sight window on the same row or
		// above, and on the side the monster faces: to the right for facing 0, to the left for
		// facing 1.
		if (this.player.tileCol != this.tileCol && (this.player.tileCol >= this.tileCol - this.sightRangeCols && this.player.tileCol <= this.tileCol + this.sightRangeCols)
				&& (this.player.tileRow <= this.tileRow && this.player.tileRow > this.tileRow - this.sightRangeRows)
				&& ((this.player.tileCol > this.tileCol && this.facing == 0)
						|| (this.player.tileCol < this.tileCol && this.facing == 1)))
			return true;
		return false;
	}

	//
	// Checks whether the current attack frame of the monster overlaps the player
	//
	public final boolean hitsPlayer() {
		// Player states 15 and 14 can never be hit.
		if (this.player.state != 15 && this.player.state != 14) {
			int[] coll = getHitBox();
			int x;
			// The box is {x1, y1, x2, y2} relative to the position. Mirroring turns x1..x2 into
			// -x2..-x1, so for {4,-30,20,0} facing 1 gives a box from pixelX-20 that is 16 pixels
			// wide.
			if (this.facing == 0)
				x = this.pixelX + coll[0];
			else
				x = this.pixelX - coll[2];
			int y = this.pixelY + coll[1];
			int width = coll[2] - coll[0];
			int height = coll[3] - coll[1];
			return this.player.overlapsBox(x, y, width, height);
		} else
			return false;
	}

	public final void setState(int state) {
		this.frame = 0;
		this.state = state;
	}

	public final boolean canWalkAhead() {
		int floorAhead;
		int wallAhead;
		// Kind 4 ignores tiles and keeps walking while it is fewer than leashRange columns from
		// spawnTileCol; with 4, that allows up to 3 columns away.
		if (this.kind == 4) {
			if (Math.abs(this.tileCol - this.spawnTileCol) < this.leashRange)
				return true;
			else
				return false;
		}
		if (this.facing == 0) {
			floorAhead = this.game.tileMap.getTile(this.tileRow, this.tileCol + 1);
			wallAhead = this.game.tileMap.getTile(this.tileRow - 1, this.tileCol + 1);
		} else {
			floorAhead = this.game.tileMap.getTile(this.tileRow, this.tileCol - 1);
			wallAhead = this.game.tileMap.getTile(this.tileRow - 1, this.tileCol - 1);
		}
		// The tile ahead on the monster's own row must equal the player's first floor tile, and
		// the tile above it must not be the first wall tile.
		if (floorAhead != this.player.floorTiles[0] || wallAhead == this.player.wallTiles[0])
			return false;
		return true;
	}

	public final void moveRight(int amount) {
		// At the map edge the position is clamped, the monster turns around and it drops back to
		// idle at frame 0.
		if (this.pixelX >= this.game.tileMap.mapCols * GameScreen.TILE_SIZE - this.edgeMargin) {
			this.pixelX = this.game.tileMap.mapCols * GameScreen.TILE_SIZE - this.edgeMargin;
			this.facing = this.facing == 0 ? 1 : 0;
			this.state = 0;
			this.frame = 0;
		} else
			this.pixelX += amount;
	}

	public final void moveLeft(int amount) {
		if (this.pixelX <= this.edgeMargin) {
			this.pixelX = this.edgeMargin;
			this.facing = this.facing == 0 ? 1 : 0;
			this.state = 0;
			this.frame = 0;
		} else
			this.pixelX -= amount;
	}

	public final int[] getHitBox() {
		return this.hitBoxes[this.stateFrames[this.state][this.frame]];
	}

	public final int[] getBodyBox() {
		return this.bodyBoxes[this.stateFrames[this.state][this.frame]];
	}

	/**
	 * Each boss kind triggers its hint stage while its achievement flag is false. The flag is not
	 * set here, so the stage is requested on every touching update.
	 */
	public final void showHint() {
		switch (this.kind) {
		case 12:
			if (!this.game.achievements[1])
				this.game.startStage(24);
			break;
		case 13:
			if (!this.game.achievements[2])
				this.game.startStage(62);
			break;
		case 14:
			if (!this.game.achievements[3])
				this.game.startStage(65);
			break;
		}
	}

	public final void updateAi() {
		switch (this.state) {
		case 0:
			this.frame++;
			if (this.frame >= this.stateFrames[this.state].length) {
				this.frame = 0;
				// nextInt may be negative, but any multiple of 5 still gives remainder 0, so the
				// monster starts walking after roughly one loop in five.
				if (this.game.random.nextInt() % 5 == 0)
					setState(1);
			}
			if (isPlayerTouching()) {
				showHint();
				// The monster only reacts when it faces the player. If they share a column,
				// neither return fires.
				if (this.player.tileCol < this.tileCol && this.facing != 1)
					return;
				if (this.player.tileCol > this.tileCol && this.facing != 0)
					return;
				switch (this.game.randomInt(9)) {
				case 1:
					if (isPlayerAhead()) {
						setState(2);
						return;
					}
					break;
				case 3:
					setState(1);
					return;
				}
			}
			break;
		case 1: // walking
			this.frame++;
			if (this.frame >= this.stateFrames[this.state].length)
				this.frame = 0;
			if (isPlayerTouching())
				showHint();
			switch (this.game.randomInt(9)) {
			case 1:
				if (isPlayerAhead())
					setState(2);
				break;
			case 2:
				setState(0);
				break;
			default: // default, keep on walking
				// When the way is blocked, the monster turns and immediately takes one step in the
				// new direction.
				if (canWalkAhead()) {
					if (this.facing == 0)
						moveRight(this.moveSpeed);
					else
						moveLeft(this.moveSpeed);
				} else {
					if (this.facing == 0) {
						this.facing = 1;
						moveLeft(this.moveSpeed);
					} else {
						this.facing = 0;
						moveRight(this.moveSpeed);
					}
				}
				break;
			}
			break;
		case 2: // attacking
			this.frame++;
			// Every attack frame before the end tests the hit box, so a single attack can deal
			// damage on several frames.
			if (this.frame >= this.stateFrames[this.state].length)
				setState(1);
			else if (hitsPlayer())
				this.player.takeDamage(this.hitDamage, 0);
			break;
		case 3: // was hurt
			this.frame++;
			// Once the recoil ends, the monster counterattacks when randomInt(5) returns 0 and
			// otherwise goes idle.
			if (this.frame >= this.stateFrames[this.state].length) // but not dead
				if (this.game.randomInt(5) == 0)
					setState(2);
				else
					setState(0);
			break;
		case 4: // dead
			this.frame++;
			if (this.frame >= this.stateFrames[this.state].length) {
				this.hurt = false;
				// The frame is clamped to the last one in case the monster is drawn again after
				// removal. The drop appears three rows up, and the three boss kinds start their
				// ending stage and mark the level done.
				this.frame = this.stateFrames[this.state].length - 1;
				this.game.enemies.removeElement(this);
				if (this.dropItem > 0)
					this.game.sprites.addElement(new Sprite(this.game, this.player, this.tileRow - 3, this.tileCol, this.dropItem, 0, 0));
				switch (this.kind) {
				case 12:
					this.game.startStage(28);
					this.player.levelDone = true;
					break;
				case 13:
					this.game.startStage(64);
					this.player.levelDone = true;
					break;
				case 14:
					this.game.startStage(68);
					this.player.levelDone = true;
					break;
				}
			}
			break;
		}
	}

	protected final void takeHit(int damage, int params) {
		switch (this.kind) {
		case 0:
			return;
		case 1:
			// An urn only breaks from state 0, so hits taken while it is already breaking are
			// ignored.
			if (this.state == 0) {
				setState(1);
				return;
			}
			break;
		default:
			this.hurt = true;
			// Hits are ignored while the monster is hurt or dead. A hit turns the monster toward
			// the player, and damage that brings health to 0 or below kills it. Otherwise the
			// monster recoils, unless it is attacking, in which case the attack continues.
			if (this.state != 3 && this.state != 4) {
				//面对玩家时，强制他翻面
				if (this.player.tileCol < this.tileCol) // on the left
					this.facing = 1;
				else
					this.facing = 0; // on the right
				this.health -= damage;
				if (this.health <= 0) {
					setState(4);
					return;
				}
				if (this.state != 2)
					setState(3);
				break;
			}
			return;
		}
	}

	/**
	 * Drops the references to game and player, after which update and drawing code that reads them
	 * cannot run.
	 */
	protected final void release() {
		this.game = null;
		this.player = null;
	}

	/**
	 * Fetches all five tables and the image for one resource name, so they stay consistent for
	 * indexing by frame.
	 */
	public final void loadResources(String name) {
		this.stateFrames = this.game.getActions(name);
		this.frameParts = this.game.getFrames(name);
		this.partRects = this.game.getModules(name);
		this.bodyBoxes = this.game.getCollides(name);
		this.hitBoxes = this.game.getAttacks(name);
		this.sprite = this.game.getImage(name);
	}
}
