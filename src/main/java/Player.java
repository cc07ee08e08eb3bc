/*
 * Controls the player character as an actor in a tile-map platformer. Each tick the owning
 * GameScreen calls update, which runs consumeFlag and then a handler chosen by the integer state,
 * and finally rebuilds world and tile coordinates from the screen position plus the stage camera.
 * Handlers read stage.keyState bitmasks and query tile ids through stage.tileMap using the current
 * frame's collision or hit box. They snap posX/posY onto tile centres and change state through
 * setState, which also restarts the frame counter and the grab timer. Movement goes through the
 * move methods, which slide the sprite toward a fixed home screen position and pass any leftover
 * distance to the stage as camera scrolling. setKind must run before any tile test, because it
 * fills the wall, floor, ledge, stairs, rope and bar tile ids for the level type.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ---------------------------------------------------------------
 * 主角类
 * ---------------------------------------------------------------
 */
public final class Player {
	/**
	 * Owning screen. It supplies the assets, tile map, camera offsets, key state and enemy list.
	 * release sets it to null, after which any method that touches it throws NullPointerException.
	 */
	GameScreen stage;
    /**
     * Single sheet image. Each frame part is cut from it with a clip rectangle.
     */
    Image spriteSheet;   
    
    /**
     * Time in ms of the last setState. updateGround uses it to switch to the idle animation after
     * 4000 ms in state 0.
     */
    long stateStartTime;  
    
    /**
     * World pixel coordinates, recomputed by syncTilePosition as posX/posY plus the stage camera.
     * Tile tests read these, so they are only current after a sync.
     */
    int worldX;           
    int worldY;
    /**
     * Screen pixel position of the sprite anchor. All snapping code writes here, as a world
     * coordinate minus the camera.
     */
    int posX;
    int posY;
    /**
     * Screen position the camera tries to keep the player at. When facing left the horizontal
     * target is mirrored to 240 − homeX, which is 176 with these defaults.
     */
    int homeX = 64;
    int homeY = 160;
    
    /**
     * Current animation and behaviour state. It indexes frameSequences and selects the handler in
     * updateState, while frame indexes into frameSequences[state].
     */
    int state = 0;
    int frame = 0;
    /**
     * 0 means facing right and drawn unmirrored. 1 means facing left, drawn flipped, with every
     * box mirrored around worldX.
     */
    int facing = 0;       
    /**
     * Leap direction read by updateLeap: 0 is straight up, 1 is leftward, 2 is rightward.
     */
    int mode = 0;         
    /**
     * Screen clamps for the shift methods. shiftRight stops at 240 − 20 = 220, shiftLeft at 20,
     * and shiftUp at 40.
     */
    int edgeMarginX = 20;
    int edgeMarginY= 40;
    
    /**
     * Pixels per tick for walking (6), sprinting (10) and state 3. getWalkSpeed and getClimbSpeed
     * map states to these values.
     */
    int walkSpeed = 6;
    int dashSpeed = 10;
    int climbSpeed = 6;
    /**
     * Extra pixels below the body that checkTileEvents probes while falling. It is also the drop
     * per tick when that probe finds nothing.
     */
    int probeDepth = 13;
    /**
     * Step used on stairs, after stairs and in the corner hop. When facing right, isPathClear also
     * offsets its probe by this amount.
     */
    int stepSize = 10;
    /**
     * walkBoost is the horizontal leap distance per frame and runBoost is the base of the vertical
     * leap step. The bonus fields are added to each and start at 0 as Java fields.
     */
    int walkBoost = 10;
    int runBoost = 15;
    int walkBonus;
    int runBonus;
    /**
     * Extents of the small ground-probe rectangle, which spans worldX − 4 to worldX + 4 and worldY
     * − 2 to worldY + 2.
     */
    int bodyWidth = 8;
    int bodyHeight = 4;
    /**
     * heal caps this at 10. When takeDamage brings it to 0 or below, it is held at 0 and the death
     * state 15 starts.
     */
    int health;
    /**
     * addHerb starts stage 41 only on the call that makes this exactly 5, so an addition that
     * jumps past 5 does not trigger it.
     */
    int herbCount;
    /**
     * Damage dealt by attackEnemies for attackIndex 0 and 1. Any other index deals 6.
     */
    int lightAttack = 2;
    int heavyAttack = 6;
    
    /**
     * Tile ids for the current level type, set by setKind. -1 marks a feature the level type lacks
     * and matches only a map value of -1.
     */
    private int stairsUpTile;
    private int stairsDownTile;
    private int stairsUpFootTile;
    private int stairsDownFootTile;
    private int ropeTile;   
    private int ropeTopTile;
    /**
     * Map column of the rope being held, set by tryGrab. Rope climbing and hanging check only this
     * column.
     */
    private int ropeCol;   
    private int barTile;
    /**
     * Map row of the bar being held, set by tryGrab. hasBarAhead checks only this row.
     */
    private int barRow;  
    
    /**
     * Index into counters of the selected attack. 0 is the swing (state 12) and 1 is the throw
     * (state 13).
     */
    int attackIndex;
    /**
     * Uses left per attack type. Slot 0 is 1 and nothing here changes it, so selectAttack can fall
     * back to the swing. Slot 1 is the throw count, loaded from stage.talismanCount and
     * decremented by updateThrow.
     */
    int[] counters = { 1, 0 }; 
    /**
     * Tile coordinates of worldY and worldX, divided by 16 through >> 4.
     */
    int tileRow;
    int tileCol;
    
    
    /**
     * When set, updateGround switches to the level-end state 11 on its next run.
     */
    boolean levelDone;
    /**
     * When set, checkCollisions and isOffFloor skip their ground tests, and collideVertical checks
     * only for walls.
     */
    boolean onPlatform;        
    

    int altarsWoken = 0; 
    
    /**
     * Animation tables from the stage. frameSequences[state] lists frame ids, and frameParts[id]
     * lists parts as {module, dx, dy}. partRects[module] is {srcX, srcY, w, h} in the sheet.
     * collisionBoxes[id] and hitBoxes[id] are {left, top, right, bottom} relative to the anchor
     * when facing right.
     */
    int[][] frameSequences;
    int[][][] frameParts;
    int[][] partRects;
    int[][] collisionBoxes;
    int[][] hitBoxes;
    /**
     * Tile id lists that isWallTile and isFloorTile match against.
     */
    int[] wallTiles;  
    int[] floorTiles;
    
    /**
     * Largest camera pan per tick when catching up in the facing direction. scrollCamera resets it
     * to 16 once the player is at home.
     */
    int stepDelta = 16;
    /**
     * Tile that the ledge climb (state 9) teleports to when its animation ends.
     */
    int targetCol;      
    int targetRow;      
    /**
     * Set by every setState. tryGrab refuses ropes and bars until 400 ms after it.
     */
    long lastGrabTime;
    private int pitTile;
    private int rightLedgeTile;
    private int leftLedgeTile;

    /**
     * Loads the shared "role" assets, then resets stats and tile ids for the given level type. The
     * stage must already be able to serve those assets.
     */
    public Player(GameScreen stage, int kind) {
        this.stage = stage;
        loadAssets("role");
        setKind(kind);
    }

    /**
     * Drops the references to the stage and image. The object cannot be used afterwards.
     */
    public final void release() {
        stage = null;
        spriteSheet = null;
    }

    /**
     * Pulls every table and the sheet for name from the stage. All six must describe the same
     * frame ids, or draws and box lookups will disagree.
     */
    public final void loadAssets(String name) {
        frameSequences = stage.getActions(name);
        frameParts = stage.getFrames(name);
        partRects = stage.getModules(name);
        collisionBoxes = stage.getCollides(name);
        hitBoxes = stage.getAttacks(name);
        spriteSheet = stage.getImage(name);
    }

    /**
     * Places the player at home with 5 health, no herbs, the swing attack selected and state 0,
     * then loads the tile ids for the level type. A kind without a case keeps the previous tile
     * arrays. On the first call those arrays stay null, so isWallTile would throw.
     */
    public final void setKind(int kind) {
        posX = homeX;
        posY = homeY;
        health = 5;
        herbCount = 0;
        attackIndex = 0;
        // The throw count restarts from the stage's count each time the level type is set.
        counters[1] = stage.talismanCount;
        levelDone = false;
        setState(0);
        
        // Each case fills the same twelve fields, and several pairs of kinds share a layout.
        switch (kind) {
            case 1:
                
                wallTiles = new int[]{-1};
                floorTiles = new int[]{69};
                pitTile = -1;
                rightLedgeTile = 62;
                leftLedgeTile = -1;
                stairsUpTile = -1;
                stairsUpFootTile = -1;
                stairsDownTile = -1;
                stairsDownFootTile = -1;
                ropeTile = -1;
                ropeTopTile = -1;
                barTile = -1;
                break;
            case 2:
            case 3:
                
                wallTiles = new int[]{120};
                floorTiles = new int[]{46};
                pitTile = 100;
                rightLedgeTile = 45;
                leftLedgeTile = 48;
                stairsUpTile = -1;
                stairsUpFootTile = -1;
                stairsDownTile = -1;
                stairsDownFootTile = -1;
                ropeTile = 19;
                ropeTopTile = 68;
                barTile = -1;
                break;
            case 4:
            case 5:
                
                wallTiles = new int[]{12};
                floorTiles = new int[]{2};
                pitTile = 34;
                rightLedgeTile = 1;
                leftLedgeTile = 4;
                stairsUpTile = 47;
                stairsUpFootTile = 58;
                stairsDownTile = 48;
                stairsDownFootTile = 59;
                ropeTile = 103;
                ropeTopTile = 92;
                barTile = -1;
                break;
            case 6:
            case 8:
                
                wallTiles = new int[]{-1};
                floorTiles = new int[]{69};
                pitTile = -1;
                rightLedgeTile = 62;
                leftLedgeTile = -1;
                stairsUpTile = -1;
                stairsUpFootTile = -1;
                stairsDownTile = -1;
                stairsDownFootTile = -1;
                ropeTile = -1;
                ropeTopTile = -1;
                barTile = -1;
                break;
            case 7:
            case 11:
                
                wallTiles = new int[]{-1};
                floorTiles = new int[]{46};
                pitTile = 66;
                rightLedgeTile = 45;
                leftLedgeTile = 48;
                stairsUpTile = -1;
                stairsUpFootTile = -1;
                stairsDownTile = -1;
                stairsDownFootTile = -1;
                ropeTile = 107;
                ropeTopTile = 50;
                barTile = 133;
                break;
            case 9:
            case 10:
                
                wallTiles = new int[]{144};
                floorTiles = new int[]{82};
                pitTile = 122;
                rightLedgeTile = 4;
                leftLedgeTile = 7;
                stairsUpTile = 77;
                stairsUpFootTile = 88;
                stairsDownTile = 76;
                stairsDownFootTile = 87;
                ropeTile = -1;
                ropeTopTile = -1;
                barTile = -1;
                break;
        }
    }
    
    
    /**
     * Picks the plain or the flipped renderer from facing. The current state and frame choose what
     * is drawn.
     */
    public final void draw(Graphics graphics) {
        if (facing == 0) {
        	drawFrame(graphics, posX, posY, state, frame);
        } else {
        	drawFrameMirrored(graphics, posX, posY, state, frame);
        }
    }

    /**
     * Draws each part by clipping to the part's on-screen rectangle and drawing the whole sheet
     * shifted, so the module's source rectangle lands inside the clip. Example: module {32, 0, 16,
     * 24} at offset (−8, −24) from (100, 200) clips to (92, 176, 16, 24) and draws the sheet at
     * (60, 176). The clip is left set, so later drawing must reset it.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int state, int frame) {
        int[][] parts = frameParts[frameSequences[state][frame]];
        int baseX = x;
        int baseY = y;

        for (int i = 0; i < parts.length; i++) {
            int[] rect = partRects[parts[i][0]];
            int drawX = baseX + parts[i][1];
            int drawY = baseY + parts[i][2];
            graphics.setClip(drawX, drawY, rect[2], rect[3]);
            graphics.drawImage(spriteSheet, drawX - rect[0], drawY - rect[1], 0);
        }
    }

    
    /**
     * Mirrors each part around x. The part's offset is subtracted, the clip covers the width to
     * the left of that point, and the sheet is drawn flipped horizontally. In the flipped sheet a
     * module at srcX with width w starts at sheetWidth − (srcX + w), which is why the draw
     * position subtracts that extra amount.
     */
    public final void drawFrameMirrored(Graphics graphics, int x, int y, int state, int frame) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int[][] parts = frameParts[frameSequences[state][frame]];
        int baseX = x;
        int baseY = y;

        for (int i = 0; i < parts.length; i++) {
            int[] rect = partRects[parts[i][0]];
            int drawX = baseX - parts[i][1];
            int drawY = baseY + parts[i][2];
            graphics.setClip(drawX - rect[2], drawY, rect[2], rect[3]);
            directGraphics.drawImage(spriteSheet,
                    drawX - rect[2] - (spriteSheet.getWidth() - (rect[0] + rect[2])),
                    drawY - rect[1], 0, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    
    /**
     * Adds health with a cap of 10. A negative amount is not clamped at 0 here.
     */
    public final void heal(int amount) {
        health += amount;
        if (health > 10) {
            health = 10;
        }
    }
    
    
    public final void healOne() {
        heal(1);
    }
    
    
    public final void addHerb(int amount) {
        herbCount += amount;

        if (herbCount == 5) {
            stage.startStage(41);
        }
    }


    /**
     * Loops the current animation by wrapping to 0 after the last frame. Handlers treat frame 0
     * after advancing as the sign that a cycle has finished.
     */
    public final void advanceFrame() {
        frame++;
        if (frame >= frameSequences[state].length) {
        	frame = 0;
        }
    }
    
    
    /**
     * Moves the player right by distance. The sprite moves first until it reaches homeX, and the
     * stage scrolls by the rest. Example: posX 60 and distance 6 move the sprite 4 to 64 and
     * scroll the stage 2. Once at or past home, the whole distance scrolls.
     */
    public final void moveRight(int distance) {
        if (posX < homeX) {  
            int nextPos = posX + distance;
            if (nextPos >= homeX) {  //到达家的位置 
                distance = homeX - posX;
                stage.scrollRight(nextPos - homeX);
            }
            shiftRight(distance);
        } else {
        	stage.scrollRight(distance);
        }
        syncTilePosition();
    }
    
    
    /**
     * Same split as moveRight, using homeY. While the sprite is above home on screen it moves down
     * until it reaches homeY, and the stage scrolls by the remainder.
     */
    public final void moveDown(int distance) {
        if (posY < homeY) {  
            int nextPos = posY + distance;
            if (nextPos >= homeY) {  //到达家的位置 
                distance = homeY - posY;
                stage.scrollDown(nextPos - homeY);
            }
            shiftDown(distance); 
        } else {
        	stage.scrollDown(distance);
        }
        syncTilePosition(); 
    }


    
    /**
     * Mirror of moveRight toward 240 − homeX. With homeX 64, posX 180 moving 6 takes the sprite 4
     * to 176 and scrolls the stage left 2.
     */
    public final void moveLeft(int distance) {
        if (posX > 240 - homeX) {  
            int nextPos = posX - distance;
            if (nextPos <= 240 - homeX) {  //达到家的位置
                distance = posX - (240 - homeX);
                stage.scrollLeft((240 - homeX) - nextPos);
            }
            shiftLeft(distance);  
        } else {
        	stage.scrollLeft(distance);
        }
        syncTilePosition();
    }

    
    /**
     * Upward counterpart of moveDown. While the sprite is below homeY it rises to homeY, and the
     * remainder scrolls the stage up.
     */
    public final void moveUp(int distance) {
        if (posY > homeY) {  
            int nextPos = posY - distance;
            if (nextPos <= homeY) {  //达到家的位置
                distance = posY - homeY;
                stage.scrollUp(homeY - nextPos);
            }
            shiftUp(distance);
        } else {
        	stage.scrollUp(distance);
        }
        syncTilePosition();
    }
    
    
    /**
     * Moves the sprite without scrolling, or pins it at the clamp. In state 19, reaching the clamp
     * bounces the player back 8 and plays state 23.
     */
    public final void shiftRight(int distance) {
        if (posX >= 240 - edgeMarginX) {
            posX = 240 - edgeMarginX;
            if (state == 19) {  
            	shiftLeft(8);  
            	setState(23); 
            }
        } else {
        	posX += distance;
        }
        syncTilePosition();  
    }
    
    
    /**
     * Left-side counterpart of shiftRight. At the clamp with stage.saveLevel equal to 3 it ends
     * the level instead and returns before syncTilePosition.
     */
    public final void shiftLeft(int distance) {
        if (posX <= edgeMarginX) {
            if (stage.saveLevel == 3) {  
            	stage.startLevelEnd();  
                return;  
            }

            posX = edgeMarginX;
            if (state == 19) {
            	shiftRight(8);  
            	setState(23); 
            }
        } else {
        	posX -= distance;
        }
        syncTilePosition();
    }

    
    
    /**
     * Pins posY at edgeMarginY once it has reached that value; otherwise moves the full distance.
     */
    public final void shiftUp(int distance) {
        if (posY <= edgeMarginY) {
            posY = edgeMarginY;
        } else {
        	posY -= distance;
        }
        syncTilePosition();
    }
    
    
    /**
     * Same rule at the bottom, with a fixed limit of 320.
     */
    public final void shiftDown(int distance) {
        if (posY >= 320) {
            posY = 320;
        } else {
        	posY += distance;
        }
        syncTilePosition();
    }

    
    /**
     * Subtracts damage and enters the hurt state 14, or the death state 15 when health reaches 0.
     */
    public final void takeDamage(int amount, int direction) {
        health -= amount;

        if (health <= 0) {
            health = 0;
            setState(15);
        } else {
            setState(14);
        }
    }
    
    
    /**
     * Delegates to scrollCamera. setState(17) and the rope and bar states call it after moving.
     */
    public final void updateCamera() {
    	scrollCamera();
    }
    
    
    /**
     * Asks the stage to pan by an amount derived from the gap between posX/posY and home. In the
     * facing direction the pan is the gap, capped at stepDelta. Behind the player, and vertically,
     * it is the gap mod 4, or 4 when the gap is a multiple of 4. Example: a vertical gap of 10
     * pans 2 and a gap of 8 pans 4.
     */
    public final void scrollCamera() {
        int scrollAmount = 0;

        if (facing == 0) {
            if (posX > homeX) {  
                int diff = posX - homeX;
                if (diff >= stepDelta) {
                	stage.panRight(stepDelta);
                } else {
                	stage.panRight(diff);
                }
            } else if (posX < homeX) {  
                int diff = homeX - posX;
                scrollAmount = (diff % 4 == 0) ? 4 : (diff % 4);
                stage.panLeft(scrollAmount);
            } else {
                // At home the catch-up limit returns to 16.
                stepDelta = 16;  
            }
        } else {
            if (posX < 240 - homeX) {
                int diff = (240 - homeX) - posX;
                if (diff >= stepDelta) {
                	stage.panLeft(stepDelta);
                } else {
                	stage.panLeft(diff);
                }
            } else if (posX > 240 - homeX) {
                int diff = posX - (240 - homeX);
                scrollAmount = (diff % 4 == 0) ? 4 : (diff % 4);
                stage.panRight(scrollAmount);
            } else {
                stepDelta = 16;
            }
        }

        if (posY < homeY) {  
            int diff = homeY - posY;
            scrollAmount = (diff % 4 == 0) ? 4 : (diff % 4);
            stage.panDown(scrollAmount);
        } else if (posY > homeY) {
            int diff = posY - homeY;
            scrollAmount = (diff % 4 == 0) ? 4 : (diff % 4);
            stage.panUp(scrollAmount);
        }
    }

    
    //根据状态值获得移动速度
    public final int getWalkSpeed() {
        // Speed for the current state, used as look-ahead by collideVertical, checkCollisions and
        // the wall strips. It is 6 for standing, walking and crouching and 10 for sprinting. State
        // 3 uses climbSpeed, the leap state 6 uses walkBoost + walkBonus (10), and every other
        // state uses walkSpeed.
        int speed = walkSpeed;
        switch (state) {
            case 0: 
            case 1: 
                speed = walkSpeed;
                break;
            case 2: 
                speed = dashSpeed;
                break;
            case 3: 
                speed = climbSpeed;
                break;
            case 4: 
                speed = walkSpeed;
                break;
            case 6: 
                speed = walkBoost + walkBonus;
                break;
        }
        return speed;
    }
    
    //根据状态值获得移动速度
    public final int getClimbSpeed() {
        // Like getWalkSpeed, except that state 6 returns runBoost + runBonus (15), the largest
        // vertical leap step. isHeadBlocked and the collides methods use it as the height of the
        // strip checked above the head.
        int speed = walkSpeed;
        switch (state) {
            case 0: 
            case 1: 
                speed = walkSpeed;
                break;
            case 2: 
                speed = dashSpeed;
                break;
            case 3: 
                speed = climbSpeed;
                break;
            case 4:
                speed = walkSpeed;
                break;
            case 6: 
                speed = runBoost + runBonus;
                break;
        }
        return speed;
    }
    
    //判断两个物体是否重叠
    public final boolean overlapsBox(int otherX, int otherY, int otherWidth, int otherHeight) {
        // Centre-distance rectangle test between the current collision box and another rectangle
        // in world pixels. Edges that only touch count as overlap, and integer halves round down.
        // When facing left the box is mirrored to span worldX − right to worldX − left. Example:
        // box {−4, −20, 4, 0} at worldX 100 facing left gives x 96 and width 8.
        int[] box = collisionBoxes[frameSequences[state][frame]];
        int bodyX = facing == 0 ? (worldX + box[0]) : (worldX - box[2]);
        int bodyY = worldY + box[1];
        int bodyWidth = box[2] - box[0];
        int bodyHeight = box[3] - box[1];
        
        int centerX1 = bodyX + bodyWidth / 2;
        int centerY1 = bodyY + bodyHeight / 2;
        int centerX2 = otherX + otherWidth / 2;
        int centerY2 = otherY + otherHeight / 2;

        int dx = Math.abs(centerX1 - centerX2);
        int dy = Math.abs(centerY1 - centerY2);
        return dx <= (bodyWidth + otherWidth) / 2 && dy <= (bodyHeight + otherHeight) / 2;
    }

    
    
    /**
     * Scans the tiles under the hit box for a floor tile, so stair walking notices where the
     * stairs end. When facing right the probe is moved stepSize down and right. On a hit, posY
     * snaps to the centre of that tile row and false is returned; true means no floor yet. Note
     * that a + b >> 4 parses as (a + b) >> 4.
     */
    public final boolean isPathClear() {
        int[] box = hitBoxes[frameSequences[state][frame]];
        int baseX;
        int baseY;
        int left;
        int top;
        int right;
        int bottom;

        if (facing == 0) {
            baseX = worldX + stepSize;
            baseY = worldY + stepSize;
            left = baseX + box[0] >> 4;
            right = baseX + box[2] >> 4;
        } else {
            baseX = worldX;
            baseY = worldY;
            left = baseX - box[2] >> 4;
            right = baseX - box[0] >> 4;
        }

        top = baseY + box[1] >> 4;
        bottom = baseY + box[3] >> 4;

        int r = top;
        for (int c = left; c <= right; c++) {
            for (r = top; r <= bottom; r++) {
                int tile = stage.tileMap.getTile(r, c);
                if (isFloorTile(tile)) {
                    this.posY = (r * stage.TILE_SIZE + 8) - stage.cameraY;
                    return false;
                }
            }
        }
        return true;
    }
    
    
    
    
    //站在移动平台上时检查与两侧的碰撞
    public final boolean collideVertical() {
        // Checks ahead in the walking direction. On a moving platform it only looks for walls,
        // from the box's front edge to one walk step beyond. A wall snaps the front edge against
        // it and returns false, so the caller skips the move. Off a platform it blocks on a wall
        // diagonally ahead and above, steps onto stairs, and starts a fall when no ground is under
        // the look-ahead probe.
        int[] box = collisionBoxes[frameSequences[state][frame]];
        int x = worldX;
        int y = worldY;
        int top = y + box[1] >> 4;
        int bottom = y + box[3] >> 4;
        // 站在移动平台上时的处理
        if (this.onPlatform) {
            if (facing == 0) {  
                int col = x + box[2] >> 4; // 当前列
                int endCol = x + box[2] + getWalkSpeed() >> 4; // 结束列

                for (int c = col; c <= endCol; c++) {
                    for (int r = top; r <= bottom; r++) {
                        int tile = stage.tileMap.getTile(r, c);
                        if (isWallTile(tile)) {
                            // Puts the box's right edge on the wall column's left edge, giving
                            // worldX = column × TILE_SIZE − box right.
                            this.posX = (c * stage.TILE_SIZE) - box[2] - stage.cameraX; 
                            return false;
                        }
                    }
                }
            } else { 
                int col = x - box[2] - getWalkSpeed() >> 4; // 结束列
                int colEnd = x - box[2] >> 4; // 当前列

                for (int c = colEnd; c >= col; c--) {
                    for (int r = top; r <= bottom; r++) {
                        int tile = stage.tileMap.getTile(r, c);
                        if (isWallTile(tile)) {
                            // Facing left, the mirrored left edge is worldX − box[2], so adding a
                            // full tile puts it on the wall column's right edge.
                            this.posX = ((c * stage.TILE_SIZE) + box[2]) - stage.cameraX + stage.TILE_SIZE; 
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        // 不在移动平台上时的处理
        if (facing == 0) { 
            // A wall in the tile ahead of and one row above the player's own tile blocks the step
            // before any probing.
            if (isWallTile(stage.tileMap.getTile(tileRow - 1, tileCol + 1))) {
                return false;
            }

            // Ground probe: the small body rectangle shifted one walk step ahead. Example facing
            // right at worldX 100 with speed 6: columns run from (96 + 6) >> 4 = 6 to (96 + 8 + 6)
            // >> 4 = 6.
            int col = x - bodyWidth / 2;
            int row = y - bodyHeight / 2;

            int startCol = col + getWalkSpeed() >> 4; // 起始列
            int startRow = row / stage.TILE_SIZE; // 起始行
            int endCol = col + bodyWidth + getWalkSpeed() >> 4; // 结束列
            int endRow = (row + bodyHeight) / stage.TILE_SIZE; // 结束行
            boolean noGroundFound = true;

            for (int c = startCol; c <= endCol; c++) {
                for (int r = startRow; r <= endRow; r++) {
                    int tile = stage.tileMap.getTile(r, c);

                    // Facing right, only the top stairs-down tile starts a descent, while either
                    // stairs-up tile starts a climb. Facing left, the roles of the foot tiles
                    // swap. The player is centred on the tile and false is returned, so the caller
                    // does not move this tick.
                    if (tile == stairsDownTile) {
                        this.posX = (c * stage.TILE_SIZE + 8) - stage.cameraX; 
                        this.posY = (r * stage.TILE_SIZE + 8) - stage.cameraY; 
                        setState(25);
                        return false;
                    }

                    if (tile == stairsUpTile || tile == stairsUpFootTile) {
                        this.posX = (c * stage.TILE_SIZE + 8) - stage.cameraX; 
                        this.posY = (r * stage.TILE_SIZE + 8) - stage.cameraY; 
                        setState(24);
                        return false;
                    }

                    // Empty (0) and ledge tiles do not count as ground. Any other id does.
                    if (tile == 0 || tile == rightLedgeTile || tile == leftLedgeTile) {
                    } else {
                        noGroundFound = false;
                    }
                }
            }

            // A fall is started but true is still returned, so the caller completes this tick's
            // move.
            if (noGroundFound) {
                setState(7); // 如果没有找到地面，状态为7（掉落）
            }
        } else { // 角色面朝左
            if (isWallTile(stage.tileMap.getTile(tileRow - 1, tileCol - 1))) {
                return false;
            }

            int col = x - bodyWidth / 2;
            int row = y - bodyHeight / 2;

            int startCol = col - getWalkSpeed() >> 4; // 起始列
            int startRow = row / stage.TILE_SIZE; // 起始行
            int endCol = (col - getWalkSpeed()) + bodyWidth >> 4; // 结束列
            int endRow = (row + bodyHeight) / stage.TILE_SIZE; // 结束行
            boolean noGroundFound = true;

            for (int c = endCol; c >= startCol; c--) {
                for (int r = startRow; r <= endRow; r++) {
                    int tile = stage.tileMap.getTile(r, c);

                    if (tile == stairsDownTile || tile == stairsDownFootTile) {
                        this.posX = (c * stage.TILE_SIZE + 8) - stage.cameraX; 
                        this.posY = (r * stage.TILE_SIZE + 8) - stage.cameraY; 
                        setState(25);
                        return false;
                    }

                    if (tile == stairsUpTile) {
                        this.posX = (c * stage.TILE_SIZE + 8) - stage.cameraX; // 对齐到台阶的中心
                        this.posY = (r * stage.TILE_SIZE + 8) - stage.cameraY; // 对齐到台阶的顶部
                        setState(24);
                        return false;
                    }

                    if (tile == 0 || tile == rightLedgeTile || tile == leftLedgeTile) {
                    } else {
                        noGroundFound = false;
                    }
                }

                // 每检查完一列就判断一次是否掉落
                if (noGroundFound) {
                    // Facing left, this check runs after each column. An empty first column (the
                    // rightmost) restarts state 7 at frame 0 again for every later column, unless
                    // a later column finds stairs and replaces it.
                    setState(7); // 如果没有找到地面，状态为掉落（7）
                }
            }
        }
        return true;
    }



    
    
    
    
    /**
     * Landing test for leaps and hops. It scans the unshifted body probe for stairs or floor tiles
     * and, on the first one found, snaps posY to that row's centre and returns true. Facing left,
     * columns are scanned right to left, which decides whose row wins when several tiles match.
     */
    public final boolean hitsSolidBelow() {
        int x = worldX;
        int y = worldY;
        int col = x - bodyWidth / 2;
        int row = y - bodyHeight / 2;

        int startCol = col / stage.TILE_SIZE; // 起始列
        int startRow = row / stage.TILE_SIZE; // 起始行
        int endCol = col + bodyWidth >> 4; // 结束列
        int endRow = row + bodyHeight >> 4; // 结束行

        if (facing == 0) {
            for (int c = startCol; c <= endCol; c++) {
                for (int r = startRow; r <= endRow; r++) {
                    int tile = stage.tileMap.getTile(r, c);

                    if (tile == stairsUpTile || tile == stairsDownTile || tile == stairsUpFootTile || tile == stairsDownFootTile) {
                        this.posY = (r * stage.TILE_SIZE + 8) - stage.cameraY; 
                        return true;
                    }

                    if (isFloorTile(tile)) {
                        this.posY = (r * stage.TILE_SIZE + 8) - stage.cameraY; 
                        return true;
                    }
                }
            }
        } else {
            for (int c = endCol; c >= startCol; c--) {
                for (int r = startRow; r <= endRow; r++) {
                    int tile = stage.tileMap.getTile(r, c);

                    if (tile == stairsUpTile || tile == stairsDownTile || tile == stairsUpFootTile || tile == stairsDownFootTile) {
                        this.posY = (r * stage.TILE_SIZE + 8) - stage.cameraY; 
                        return true;
                    }

                    if (isFloorTile(tile)) {
                        this.posY = (r * stage.TILE_SIZE + 8) - stage.cameraY; 
                        return true;
                    }
                }
            }
        }

        return false;
    }

    
    // 判断是否还没爬到绳子顶端
    public final boolean belowRopeTop() {
        // Scans the rows the hit box covers in ropeCol. On the rope-top tile it sets posY so the
        // box bottom rests on that tile's bottom edge and returns false to stop the climb. true
        // means the top is not yet reached.
        int y = worldY;
        int[] hitbox = hitBoxes[frameSequences[state][frame]];
        int top = y + hitbox[1] >> 4; 
        int bottom = y + hitbox[3] >> 4; 

        for (int checkY = top; checkY <= bottom; checkY++) {
            int tileType = stage.tileMap.getTile(checkY, ropeCol);

            if (tileType == ropeTopTile) {
                this.posY = (checkY * stage.TILE_SIZE + stage.TILE_SIZE) - stage.cameraY - hitbox[3]; 
                return false;
            }
        }

        return true;
    }
    
    
    // 判断是否在悬挂状态
    public final boolean isHanging() {
        // True while any row the hit box covers in ropeCol holds a rope tile. The rope-top tile
        // does not count.
        int y = worldY;
        int[] hitbox = hitBoxes[frameSequences[state][frame]];
        int top = y + hitbox[1] >> 4;
        int bottom = y + hitbox[3] >> 4;

        for (int checkY = top; checkY <= bottom; checkY++) {
            int tileType = stage.tileMap.getTile(checkY, ropeCol); 
            if (tileType == ropeTile) {
                return true;
            }
        }

        return false;
    }
    
    
    /**
     * Checks the single tile at barRow in the column of the hit box's front edge. left equals
     * right, so the loop runs once.
     */
    public final boolean hasBarAhead() {
        int x = worldX;
        int[] hitbox = hitBoxes[frameSequences[state][frame]];
        int left = (facing == 0 ? x + hitbox[2] : x - hitbox[2]) >> 4;
        int right = left;

        for (int checkX = left; checkX <= right; checkX++) {
            int tileType = stage.tileMap.getTile(barRow, checkX);
            if (tileType == barTile) {
                return true;
            }
        }

        return false;
    }
    
    // 碰撞检测
    public final boolean checkCollisions() {
        // Look-ahead for walking off stairs (state 19). First it checks a strip one walk step
        // ahead of the collision box: a wall snaps the box against it, pushes the player back 8
        // and plays the bump state 23. Then it checks the small body probe one step ahead: the
        // opposite ledge tile starts the corner hop 26, stairs start state 24 or 25, a wall snaps
        // posX, and no ground starts a fall. false tells the caller not to move. On a platform it
        // returns true at once.
        if (onPlatform) {
            return true;
        }

        int x = worldX; 
        int y = worldY;
        int[] hitbox = collisionBoxes[frameSequences[state][frame]];
        int top = y + hitbox[1] >> 4; 
        int bottom = y + hitbox[3] >> 4; 

        if (facing == 0) {
            int left = x + hitbox[2] >> 4;
            
            for (int checkX = left; checkX <= (x + hitbox[2] + getWalkSpeed() >> 4); checkX++) {
                for (int checkY = top; checkY <= bottom; checkY++) {
                    int tileType = stage.tileMap.getTile(checkY, checkX);

                    if (isWallTile(tileType)) {
                        this.posX = (checkX * stage.TILE_SIZE) - hitbox[2] - stage.cameraX;
                        shiftLeft(8);
                        setState(23);
                        return false;
                    }
                }
            }

            int startX = x - bodyWidth / 2;
            int startY = y - bodyHeight / 2;
            int left1 = startX + getWalkSpeed() >> 4;
            int top1 = startY / stage.TILE_SIZE;
            int right2 = startX + bodyWidth + getWalkSpeed() >> 4;
            int bottom1 = (startY + bodyHeight) / stage.TILE_SIZE;
            boolean isFalling = true;

            for (int checkX = left1; checkX <= right2; checkX++) {
                for (int checkY = top1; checkY <= bottom1; checkY++) {
                    int tileType = stage.tileMap.getTile(checkY, checkX);

                    if (tileType == leftLedgeTile) {
                        setState(26);
                        return false;
                    }

                    if (tileType == stairsDownTile) {
                        this.posX = (checkX * stage.TILE_SIZE + 8) - stage.cameraX;
                        this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY;
                        setState(25);
                        return false;
                    }

                    if (tileType == stairsUpTile || tileType == stairsUpFootTile) {
                    	this.posX = (checkX * stage.TILE_SIZE + 8) - stage.cameraX;
                    	this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY;
                    	setState(24);
                        return false;
                    }

                    if (!isWallTile(tileType)) {
                        if (tileType == 0 || tileType == rightLedgeTile || tileType == leftLedgeTile) {
                        } else {
                            isFalling = false;
                        }
                    } else {
                    	// Here the small probe, not the collision box, is placed against the wall,
                    	// so worldX + bodyWidth/2 meets the wall column.
                    	this.posX = (checkX * stage.TILE_SIZE) - bodyWidth / 2 - stage.cameraX;
                        return false;
                    }
                }
            }

            if (isFalling) {
                setState(7);
            }
        } else {
            int left = x - hitbox[2] - getWalkSpeed() >> 4;
            int right = x - hitbox[2] >> 4;
            
            for (int checkX = right; checkX >= left; checkX--) {
                for (int checkY = top; checkY <= bottom; checkY++) {
                    int tileType = stage.tileMap.getTile(checkY, checkX);

                    if (isWallTile(tileType)) {
                    	this.posX = (checkX * stage.TILE_SIZE) + hitbox[2] - stage.cameraX + stage.TILE_SIZE;
                        shiftRight(8);
                        setState(23);
                        return false;
                    }
                }
            }

            int startX = x - bodyWidth / 2;
            int startY = y - bodyHeight / 2;
            int left1 = startX - getWalkSpeed() >> 4;
            int top1 = startY / stage.TILE_SIZE;
            int right1 = startX - getWalkSpeed() + bodyWidth >> 4;
            int bottom1 = startY + bodyHeight >> 4;
            boolean isFalling = true;

            for (int checkX = right1; checkX >= left1; checkX--) {
                for (int checkY = top1; checkY <= bottom1; checkY++) {
                    int tileType = stage.tileMap.getTile(checkY, checkX);

                    if (tileType == rightLedgeTile) {
                        setState(26);
                        return false;
                    }

                    if (tileType == stairsDownTile || tileType == stairsDownFootTile) {
                    	this.posX = (checkX * stage.TILE_SIZE + 8) - stage.cameraX;
                    	this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY;
                    	setState(25);
                        return false;
                    }

                    if (tileType == stairsUpTile) {
                    	this.posX = (checkX * stage.TILE_SIZE + 8) - stage.cameraX;
                    	this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY;
                    	setState(24);
                        return false;
                    }

                    if (!isWallTile(tileType)) {
                        if (tileType != 0) {
                            if (tileType != rightLedgeTile && tileType != leftLedgeTile) {
                            	isFalling = false;
                            }
                        }
                    } else {
                    	this.posX = (checkX * stage.TILE_SIZE) + bodyWidth / 2 - stage.cameraX + stage.TILE_SIZE;
                        return false;
                    }
                }

                // 每检查完一列就判断一次是否掉落
                if (isFalling) {
                	// Runs after each column, as in the left-facing branch of collideVertical.
                	setState(7);
                }
            }
        }

        return true;
    }

    
    // 检测瓦片事件
    public final int checkTileEvents() {
        // Falling probe: the body rectangle extended probeDepth (13) px downward. The first
        // matching tile in column-major order decides the result. A pit snaps posY and returns 2.
        // A stairs tile centres the player, sets state 8 and returns 3. A floor tile snaps posY
        // and returns 1, and nothing found returns 0. updateFall needs no branch for 3 because the
        // state is already set.
        int x = worldX;
        int y = worldY;
        int left = (x - bodyWidth / 2) >> 4;
        int top = (y - bodyHeight / 2) >> 4;
        int right = (x - bodyWidth / 2 + bodyWidth) >> 4;
        int bottom = (y - bodyHeight / 2 + bodyHeight + probeDepth) >> 4;

        for (int checkX = left; checkX <= right; checkX++) {
            for (int checkY = top; checkY <= bottom; checkY++) {
                int tileType = stage.tileMap.getTile(checkY, checkX);

                if (tileType == pitTile) {
                	this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY;
                    return 2;
                }

                if (tileType == stairsDownTile || tileType == stairsDownFootTile || tileType == stairsUpTile || tileType == stairsUpFootTile) {
                	this.posX = (checkX * stage.TILE_SIZE + 8) - stage.cameraX;
                    this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY;
                    setState(8);
                    return 3;
                }

                if (isFloorTile(tileType)) {
                	this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY;
                    return 1;
                }
            }
        }

        return 0;
    }
    
    
    
    
    
    
    
    
    
    
    
    
    
    /**
     * Damages every enemy whose body box overlaps the current hit box, using the same
     * centre-distance test as overlapsBox. Damage depends on attackIndex. Each call hits every
     * overlapping enemy, so an attack animation calls takeHit on the same enemy once per
     * overlapping frame. Returns false in every case.
     */
    public final boolean attackEnemies() {
        int x = worldX;
        int y = worldY;
        int[] hitbox = hitBoxes[frameSequences[state][frame]];
        int bodyX = facing == 0 ? (x + hitbox[0]) : (x - hitbox[2]);
        int bodyY = y + hitbox[1];
        int bodyWidth = hitbox[2] - hitbox[0];
        int bodyHeight = hitbox[3] - hitbox[1];

        Vector enemies = this.stage.enemies;
        Monster enemy = null;

        for (int i = 0; i < enemies.size(); i++) {
            enemy = (Monster) enemies.elementAt(i);
            int[] enemyHitbox = enemy.getBodyBox();
            // Monsters use the opposite convention: facing 1 is their unmirrored box.
            int enemyX = enemy.facing == 1 ? (enemy.pixelX + enemyHitbox[0]) : (enemy.pixelX - enemyHitbox[2]);
            int enemyY = enemy.pixelY + enemyHitbox[1];
            int enemyWidth = enemyHitbox[2] - enemyHitbox[0];
            int enemyHeight = enemyHitbox[3] - enemyHitbox[1];

            int centerX1 = bodyX + bodyWidth / 2;
            int centerY1 = bodyY + bodyHeight / 2;
            int centerX2 = enemyX + enemyWidth / 2;
            int centerY2 = enemyY + enemyHeight / 2;

            int dx = Math.abs(centerX1 - centerX2);
            int dy = Math.abs(centerY1 - centerY2);
            boolean overlap = dx <= (bodyWidth + enemyWidth) / 2 && dy <= (bodyHeight + enemyHeight) / 2;

            if (overlap) {
                switch (this.attackIndex) {
                    case 0:
                        enemy.takeHit(this.lightAttack, 0);
                        break;
                    case 1:
                        enemy.takeHit(this.heavyAttack, 0);
                        break;
                    default:
                        enemy.takeHit(6, 0);
                        break;
                }
            }
        }
    	return false;
    }

    



    /**
     * Ground check for standing states, using the body probe around posX/posY plus the camera,
     * which is the same point as worldX/worldY after a sync. Stairs count as ground, and a floor
     * tile snaps posY to its row centre. true means nothing is under the player, and updateGround
     * then starts a fall. Returns false at once on a platform.
     */
    public final boolean isOffFloor() {
        if (onPlatform) {
            return false;
        }

        int x = posX;
        int y = posY;
        int left = (x - bodyWidth / 2 + stage.cameraX) >> 4;
        int top = (y - bodyHeight / 2 + stage.cameraY) >> 4;
        int right = (x - bodyWidth / 2 + bodyWidth + stage.cameraX) >> 4;
        int bottom = (y - bodyHeight / 2 + bodyHeight + stage.cameraY) >> 4;

        for (int checkX = left; checkX <= right; checkX++) {
            for (int checkY = top; checkY <= bottom; checkY++) {
                int tileType = stage.tileMap.getTile(checkY, checkX);
                if (tileType == stairsUpTile || tileType == stairsDownTile || tileType == stairsUpFootTile || tileType == stairsDownFootTile) {
                    return false;
                }
                if (isFloorTile(tileType)) {
                	this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY;
                    return false;
                }
            }
        }

        return true;
    }

    
    
    
    

    /**
     * Looks for something to hold inside the current hit box, scanning columns left to right and
     * rows top to bottom. A rope or bar is taken only if more than 400 ms have passed since the
     * last setState, which prevents an immediate regrab after letting go. The ledge on the facing
     * side has no such delay. The new state is set first, so the centring uses the new frame's hit
     * box.
     */
    public final boolean tryGrab() {
        int[] hitbox = hitBoxes[frameSequences[state][frame]];
        int x = worldX;
        int y = worldY;
        int top = y + hitbox[1] >> 4;
        int bottom = y + hitbox[3] >> 4;

        if (facing == 0) {
            int startX = x + hitbox[0] >> 4;
            int endX = x + hitbox[2] >> 4;

            for (int checkX = startX; checkX <= endX; checkX++) {
                for (int checkY = top; checkY <= bottom; checkY++) {
                    int tileType = stage.tileMap.getTile(checkY, checkX);

                    if (tileType == ropeTile && System.currentTimeMillis() - lastGrabTime > 400L) {
                        ropeCol = checkX;
                        setState(22);
                        hitbox = hitBoxes[frameSequences[state][frame]];
                        // Centres the box on the rope tile. Facing right, the box centre is worldX
                        // + (left + right)/2, so that amount is subtracted.
                        posX = (checkX * stage.TILE_SIZE + 8) - stage.cameraX - (hitbox[2] + hitbox[0]) / 2;
                        this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }

                    if (tileType == barTile && System.currentTimeMillis() - lastGrabTime > 400L) {
                        barRow = checkY;
                        setState(17);
                        hitbox = hitBoxes[frameSequences[state][frame]];
                        this.posX = (checkX * stage.TILE_SIZE + 8) - stage.cameraX - (hitbox[2] + hitbox[0]) / 2;
                        this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }

                    if (tileType == rightLedgeTile) {
                        setState(9);
                        // The climb ends one tile further on in the same row. State 9 moves the
                        // player there when its animation finishes.
                        targetCol = checkX + 1;
                        targetRow = checkY;

                        hitbox = hitBoxes[frameSequences[state][frame]];
                        this.posX = (checkX * stage.TILE_SIZE + 8) - stage.cameraX - (hitbox[2] + hitbox[0]) / 2;
                        this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }
                }
            }
        } else {
            int startX = x - hitbox[2] >> 4;
            int endX = x - hitbox[0] >> 4;

            for (int checkX = startX; checkX <= endX; checkX++) {
                for (int checkY = top; checkY <= bottom; checkY++) {
                    int tileType = stage.tileMap.getTile(checkY, checkX);

                    if (tileType == ropeTile && System.currentTimeMillis() - lastGrabTime > 400L) {
                        ropeCol = checkX;
                        setState(22);
                        hitbox = hitBoxes[frameSequences[state][frame]];
                        // Facing left, the box is mirrored and its centre lies at worldX − (left +
                        // right)/2, hence the plus.
                        this.posX = (checkX * stage.TILE_SIZE + 8) - stage.cameraX + (hitbox[2] + hitbox[0]) / 2;
                        this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }

                    if (tileType == barTile && System.currentTimeMillis() - lastGrabTime > 400L) {
                        barRow = checkY;
                        setState(17);
                        hitbox = hitBoxes[frameSequences[state][frame]];
                        this.posX = (checkX * stage.TILE_SIZE + 8) - stage.cameraX + (hitbox[2] + hitbox[0]) / 2;
                        this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }

                    if (tileType == leftLedgeTile) {
                        setState(9);
                        targetCol = checkX - 1;
                        targetRow = checkY;

                        hitbox = hitBoxes[frameSequences[state][frame]];
                        this.posX = (checkX * stage.TILE_SIZE + 8) - stage.cameraX + (hitbox[2] + hitbox[0]) / 2;
                        this.posY = (checkY * stage.TILE_SIZE + 8) - stage.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    
    
    /**
     * Checks the strip from the collision box top up by one climb step for walls. On a wall it
     * lifts posY so the box top meets the wall tile's bottom edge, applying this only when it does
     * not lower the player. It then starts a fall and returns false. true means the strip is
     * clear, and updateLeap may move.
     */
    public final boolean isHeadBlocked() {
        int x = worldX;
        int y = worldY;

        int[] hitbox = collisionBoxes[frameSequences[state][frame]];
        int top = y + hitbox[1] - getClimbSpeed() >> 4;
        int bottom = y + hitbox[1] >> 4;

        int startX, endX;
        if (facing == 0) {
            startX = x + hitbox[0] >> 4;
            endX = x + hitbox[2] >> 4;
        } else {
            startX = x - hitbox[2] >> 4;
            endX = x - hitbox[0] >> 4;
        }

        for (int checkX = startX; checkX <= endX; checkX++) {
            for (int checkY = bottom; checkY >= top; checkY--) {
                int tileType = stage.tileMap.getTile(checkY, checkX);
                if (isWallTile(tileType)) {
                    int newY = (checkY * stage.TILE_SIZE) - hitbox[1] - stage.cameraY + stage.TILE_SIZE;
                    if (newY <= posY) {
                        this.posY = newY;
                    }
                    setState(7);
                    return false;
                }
            }
        }

        return true;
    }

    
    
    /**
     * Rightward leap check. It tests the same head strip as isHeadBlocked, then a strip one walk
     * step ahead of the box's right edge, where a wall snaps the right edge against it. Either hit
     * starts a fall and returns false; true lets the leap move.
     */
    public final boolean collidesRight() {
        int x = worldX;
        int y = worldY;

        int[] hitbox = collisionBoxes[frameSequences[state][frame]];
        int startX = x + hitbox[0] >> 4;
        int startY = y + hitbox[1] - getClimbSpeed() >> 4;
        int endX = x + hitbox[2] >> 4;
        int endY = y + hitbox[1] >> 4;

        for (int checkX = startX; checkX <= endX; checkX++) {
            for (int checkY = endY; checkY >= startY; checkY--) {
                int tileType = stage.tileMap.getTile(checkY, checkX);
                if (isWallTile(tileType)) {
                    int newY = (checkY * stage.TILE_SIZE) - hitbox[1] - stage.cameraY + stage.TILE_SIZE;
                    if (newY <= posY) {
                        this.posY = newY;
                    }
                    setState(7);
                    return false;
                }
            }
        }

        startX = x + hitbox[2] >> 4;
        startY = y + hitbox[1] >> 4;
        endX = x + hitbox[2] + getWalkSpeed() >> 4;
        endY = y + hitbox[3] >> 4;

        for (int checkX = startX; checkX <= endX; checkX++) {
            for (int checkY = startY; checkY <= endY; checkY++) {
                int tileType = stage.tileMap.getTile(checkY, checkX);
                if (isWallTile(tileType)) {
                    this.posX = (checkX * stage.TILE_SIZE) - hitbox[2] - stage.cameraX;
                    setState(7);
                    return false;
                }
            }
        }

        return true;
    }

    
    /**
     * Left-facing mirror of collidesRight, using the mirrored box from worldX − right to worldX −
     * left.
     */
    public final boolean collidesLeft() {
        int x = worldX;
        int y = worldY;

        int[] hitbox = collisionBoxes[frameSequences[state][frame]];
        int startX = x - hitbox[2] >> 4;
        int startY = y + hitbox[1] - getClimbSpeed() >> 4;
        int endX = x - hitbox[0] >> 4;
        int endY = y + hitbox[1] >> 4;

        for (int checkX = startX; checkX <= endX; checkX++) {
            for (int checkY = endY; checkY >= startY; checkY--) {
                int tileType = stage.tileMap.getTile(checkY, checkX);
                if (isWallTile(tileType)) {
                    int newY = (checkY * stage.TILE_SIZE) - hitbox[1] - stage.cameraY + stage.TILE_SIZE;
                    if (newY <= posY) {
                        this.posY = newY;
                    }
                    setState(7);
                    return false;
                }
            }
        }

        startX = x - hitbox[2] - getWalkSpeed() >> 4;
        startY = y + hitbox[1] >> 4;
        endX = x - hitbox[2] >> 4;
        endY = y + hitbox[3] >> 4;

        for (int checkX = endX; checkX >= startX; checkX--) {
            for (int checkY = startY; checkY <= endY; checkY++) {
                int tileType = stage.tileMap.getTile(checkY, checkX);
                if (isWallTile(tileType)) {
                    this.posX = (checkX * stage.TILE_SIZE) + hitbox[2] - stage.cameraX + stage.TILE_SIZE;
                    setState(7);
                    return false;
                }
            }
        }

        return true;
    }



    /**
     * Every transition resets frame to 0 and restarts both timers. Callers that want a different
     * first frame, such as updateRopeHang, set frame after this call. Entering state 0 or 1 clears
     * the ledge target, and entering 17 recentres the camera.
     */
    public final void setState(int state) {
    	this.state = state;
    	frame = 0;
    	stateStartTime = System.currentTimeMillis();
    	lastGrabTime = System.currentTimeMillis();

        switch (state) {
            case 0:
            case 1:
            	targetCol = targetRow = 0;
                break;
            case 11:
            case 15:
                break;
            case 17:
            	updateCamera();
            	break;
        }
    }

    /**
     * One tick: the state handler may move posX/posY, then world and tile coordinates are
     * refreshed for the next tick's tests.
     */
    public final void update() {
        updateState();
        syncTilePosition();
    }

    /**
     * Must run after any change to posX/posY or the camera. The move and shift methods call it
     * themselves, while direct snaps wait for the next call.
     */
    public final void syncTilePosition() {
        worldX = posX + stage.cameraX;  // 世界X坐标 = 屏幕X坐标 + 相机X偏移
        tileCol = worldX >> 4;  // 计算列索引（每个瓦片宽度为16）
        worldY = posY + stage.cameraY;  // 世界Y坐标 = 屏幕Y坐标 + 相机Y偏移
        tileRow = worldY >> 4;  // 计算行索引（每个瓦片高度为16）
    }
    
    
    /**
     * Advances attackIndex to the next slot with uses left, wrapping around. Example with counters
     * {1, 0} and index 0: the index goes to 1, slot 1 is empty, so it wraps to 0, which has a use,
     * and the swing stays selected. If every slot were empty, the index would stay one past where
     * it started.
     */
    public final void selectAttack() {
        int currentIndex = ++attackIndex;  
        if (currentIndex >= counters.length) {  
        	attackIndex = 0;  
        }

        currentIndex = attackIndex;  
        int count = 0;
        while (count++ < counters.length) {
            if (counters[currentIndex] > 0) {
            	attackIndex = currentIndex;
                return;
            }

            currentIndex++;  
            if (currentIndex >= counters.length) {  
                currentIndex = 0;  
            }
        }

    }

    
    
    /**
     * Key bit 0x4000 switches the attack once per press, because the bit is cleared when read.
     */
    public final void consumeFlag() {
    	if ((this.stage.keyState & 0x4000) != 0) {  
    		this.stage.keyState = this.stage.keyState & ~0x4000;
    		selectAttack();  
    	}
    }
    
    
    /**
     * Standing and idle handler (states 0 and 10). It checks for level end first, then updates the
     * camera and animation, then the floor, then keys by priority: attack, 0x408 right, 0x104
     * left, 0x41 straight leap, 0x20 left leap, 0x80 right leap, 0x1002 crouch. Turning around
     * spends one tick in state 0 without moving. With no key held, state 0 changes to idle 10
     * after 4 s, and 10 returns to 0 when its animation wraps.
     */
    public final void updateGround() {
        if (levelDone) {
            setState(11);
            return;
        }

        updateCamera();
        advanceFrame();
        if (isOffFloor()) {
            setState(7);
            return;
        }

        if ((this.stage.keyState & 0x40200) != 0) { 
            // Only indices 0 and 1 start an attack. With any other index the attack bits stay set
            // and the handler returns.
            switch (attackIndex) {
                case 0:
                	this.stage.keyState = this.stage.keyState & ~0x40200;
                    setState(12);
                    return;
                case 1:
                	this.stage.keyState = this.stage.keyState & ~0x40200;
                    setState(13);
                    return;
            }
            return;
        } else if ((this.stage.keyState & 0x408) != 0) {
            if (facing != 0) {
            	facing = 0;
            	setState(0);
                return;
            }

            // collideVertical may set a stairs or fall state, which then replaces the walk state
            // set here.
            setState(1);
            if (collideVertical()) {
                moveRight(walkSpeed);
            }
        } else if ((this.stage.keyState & 0x104) != 0) {
            if (facing != 1) {
            	facing = 1;
            	setState(0);
                return;
            }

            setState(1);
            if (collideVertical()) {
                moveLeft(walkSpeed);
            }
        } else if ((this.stage.keyState & 0x41) != 0) {
            mode = 0;
            setState(5);
            return;
        } else if ((this.stage.keyState & 0x20) != 0) {
            mode = 1;
            facing = 1;
            setState(5);
            return;
        } else if ((this.stage.keyState & 0x80) != 0) {
            mode = 2;
            facing = 0;
            setState(5);
            return;
        } else if ((this.stage.keyState & 0x1002) != 0) {
            setState(4);
            return;
        }

        if (state == 0) {
            if (System.currentTimeMillis() - stateStartTime > 4000L) {
                setState(10);
                return;
            }
        } else if (state == 10) {
            if (frame == 0) {
                setState(0);
            }
        }
    }
    
    /**
     * Walking (state 1). While the facing key is held the animation plays and the player moves 6
     * px per tick. After one full cycle, when frame wraps to 0, the player breaks into a sprint.
     * Releasing the key returns to state 0.
     */
    public final void updateWalk() {
        if (facing == 0) {
            if ((stage.keyState & 0x408) != 0) {
                advanceFrame();
                if (collideVertical()) {
                    moveRight(walkSpeed);
                }

                if (frame == 0) {
                    setState(2);
                    return;
                }
            } else {
                setState(0);
            }
        } else if ((stage.keyState & 0x104) != 0) {
            advanceFrame();
            if (collideVertical()) {
                moveLeft(walkSpeed);
            }

            if (frame == 0) {
                setState(2);
            }
        } else {
            setState(0);
        }
    }
    
    
    /**
     * Sprint (state 2) moves dashSpeed (10) per tick while the key is held. Releasing it enters
     * state 3, which updateState plays out before returning to 0.
     */
    public final void updateSprint() {
        if (facing == 0) {
            if ((this.stage.keyState & 0x408) != 0) {
                advanceFrame();
                if (collideVertical()) {
                    moveRight(dashSpeed);
                }
            } else {
                setState(3);
            }
        } else if ((this.stage.keyState & 0x104) != 0) {
            advanceFrame();
            if (collideVertical()) {
                moveLeft(dashSpeed);
            }
        } else {
            setState(3);
        }
    }
    
    
    // 更新趴下状态
    public final void updateCrouch() {
    	// Crouch (state 4) ends on a direction key or the 0x41 bits. The key bit is cleared so it
    	// does not also act in state 0 on the next tick.
    	advanceFrame();

        if ((this.stage.keyState & 0x408) != 0) {
            this.stage.keyState = this.stage.keyState & ~0x408;
            facing = 0;
            setState(0);
        } else if ((this.stage.keyState & 0x104) != 0) {
            this.stage.keyState = this.stage.keyState & ~0x104;
            facing = 1;
            setState(0);
        } else if ((this.stage.keyState & 0x41) != 0) {
            this.stage.keyState = this.stage.keyState & ~0x41;
            setState(0);
        }
    }
    
    
    // 更新跳跃状态
    public final void updateLeap() {
    	// Leap (state 6). Direction keys steer in mid-air by setting mode and facing. Leaping onto
    	// rising stairs (mode 2 onto stairs-up, mode 1 onto stairs-down) becomes a straight leap.
    	// With runBonus 0 the player rises 15, 12, 9 on frames 0–2, then drops 9, 12, 15 on frames
    	// 3–5. Sideways modes also move 10 per frame. At the last frame the player lands (8) if
    	// something solid is below and otherwise falls (7). Solid ground reached earlier also
    	// lands.
    	if ((stage.keyState & 0x408) != 0) {
    		stage.keyState = stage.keyState & ~0x408;
            mode = 2;
            facing = 0;
        } else if ((stage.keyState & 0x104) != 0) {
        	stage.keyState = stage.keyState & ~0x104;
            mode = 1;
            facing = 1;
        }

        int tileType = stage.tileMap.getTile(tileRow, tileCol);

        // Tile id at the player's own tile.
        if (mode == 2 && (tileType == stairsUpFootTile || tileType == stairsUpTile)
                || mode == 1 && (tileType == stairsDownFootTile || tileType == stairsDownTile)) {
            mode = 0;
        }

        switch (mode) {
        case 0:
            if (tryGrab()) {
                return;
            }

            // true means the strip above is clear. When it returns false, the test has already set
            // state 7.
            if (isHeadBlocked()) {
                if (frame < 3) {
                	moveUp(runBoost + runBonus - frame * 3);
                } else {
                	moveDown(runBoost + runBonus - (5 - frame) * 3);
                }

                frame++;
                if (frame >= frameSequences[state].length) {
                    if (hitsSolidBelow()) {
                        setState(8);
                    } else {
                        setState(7);
                    }
                } else if (hitsSolidBelow()) {
                    setState(8);
                }
            }
            break;
        case 1:
            if (tryGrab()) {
                return;
            }

            if (collidesLeft()) {
                if (frame < 3) {
                	moveUp(runBoost + runBonus - frame * 3);
                } else {
                	moveDown(runBoost + runBonus - (5 - frame) * 3);
                }

                moveLeft(walkBoost + walkBonus);
                frame++;
                if (frame >= frameSequences[state].length) {
                    if (hitsSolidBelow()) {
                        setState(8);
                    } else {
                        setState(7);
                    }
                } else if (hitsSolidBelow()) {
                    setState(8);
                }
            }
            break;
        case 2:
            if (tryGrab()) {
                return;
            }

            if (collidesRight()) {
                if (frame < 3) {
                	moveUp(runBoost + runBonus - frame * 3);
                } else {
                	moveDown(runBoost + runBonus - (5 - frame) * 3);
                }

                moveRight(walkBoost + walkBonus);
                frame++;
                if (frame >= frameSequences[state].length) {
                    if (hitsSolidBelow()) {
                        setState(8);
                    } else {
                        setState(7);
                    }
                } else if (hitsSolidBelow()) {
                    setState(8);
                }
            }
        }
    }
    
    
    //更新跌落状态
    public final void updateFall() {
    	// Fall (state 7). Keys only turn the player, and a rope, bar or ledge can be grabbed.
    	// Otherwise checkTileEvents decides between dropping probeDepth px, landing, or dying on a
    	// pit tile.
    	advanceFrame(); 

        if ((stage.keyState & 0x408) != 0) {
        	stage.keyState = stage.keyState & ~0x408;
        	facing = 0;
        } else if ((stage.keyState & 0x104) != 0) {
        	stage.keyState = stage.keyState & ~0x104;
        	facing = 1;  
        }
        
        if (tryGrab()) {
            return;
        }

        switch (checkTileEvents()) {
            case 0:
            	moveDown(probeDepth);
                break;
            case 1:
                setState(8);
                break;
            case 2:
                setState(15);
                return;
        }
    	
    }
    
    /**
     * Level-end state 11 plays its animation once. It then resets frame and asks the stage to end
     * the level.
     */
    public final void updateLevelEnd() {
    	
        frame++;
        if (frame >= frameSequences[state].length) {
            frame = 0;
            stage.startLevelEnd();
            return;
        }
    }
    
    
    
    
    /**
     * Throw (state 13). Enemies are hit on frames after 3. At the end one use is spent, and when
     * none remain selectAttack moves back to the swing.
     */
    public final void updateThrow() {
        frame++;

        if (frame >= frameSequences[state].length) {
            counters[1]--;  //检查武器剩余数量  
            if (counters[1] <= 0) {
                counters[1] = 0;
                selectAttack();  
            }
            setState(0);  
        } else if (frame > 3) {
        	attackEnemies();  
        }
    }
    
    
    
    
    /**
     * Bar swing (state 16). Holding the facing key moves 4 px along the bar while a bar tile is
     * ahead, and drops into a fall when there is none. The other key only turns the player around,
     * and no key returns to hanging.
     */
    public final void updateBarSwing() {
    	advanceFrame(); 

        if ((stage.keyState & 0x408) != 0) {
            if (facing == 0) {
                if (hasBarAhead()) {
                	moveRight(4);
                    return;
                }
                setState(7);
                return;
            }
            facing = 0;
        } else if ((stage.keyState & 0x104) != 0) {
            if (facing == 1) {
                if (hasBarAhead()) {
                	moveLeft(4);
                    return;
                }
                setState(7);
                return;
            }
            facing = 1;
        } else {
            setState(17);
        }
    }
    
    
    
    
    
    /**
     * Bar hang (state 17). The facing key starts a swing and the other key turns the player. The
     * 0x1002 bits let go into a fall and are cleared.
     */
    public final void updateBarHang() {
    	advanceFrame(); 

        if ((this.stage.keyState & 0x408) != 0) {
            if (facing == 0) {
                setState(16);
                return;
            }
            facing = 0;
        } else if ((this.stage.keyState & 0x104) != 0) {
            if (facing == 1) {
                setState(16);
                return;
            }
            facing = 1;
        } else if ((this.stage.keyState & 0x1002) != 0) {
        	this.stage.keyState = this.stage.keyState & ~0x1002;
            setState(7);
        }
    }
    
    
    /**
     * State 18 behaves like updateLevelEnd: it plays once, then calls stage.startLevelEnd.
     */
    public final void updateAttackFrame() {
        frame++;
        if (frame >= frameSequences[state].length) {
            frame = 0;
            stage.startLevelEnd();
            return;
        }
    }
    
    //走下台阶后继续行走
    public final void updateWalkOn() {
        // After stairs (state 19) the player keeps walking stepSize per tick with no key held, and
        // stops only when some other key is pressed. Each step goes through checkCollisions, which
        // can bump, hop off a ledge, re-enter stairs or fall.
        if (facing == 0) {  
            if ((stage.keyState & 0x408) == 0 && stage.keyState != 0) {
                setState(0);
                return;
            }

            advanceFrame();
            if (checkCollisions()) {
                moveRight(stepSize);
            }
        } else if ((stage.keyState & 0x104) != 0 || stage.keyState == 0) {
            advanceFrame();
            if (checkCollisions()) {
                moveLeft(stepSize);
            }
        } else {
            setState(0);
        }
    }

    
    /**
     * State 20 only animates. It ends when the facing key is released.
     */
    public final void updateStep() {
    	advanceFrame();
        if (facing == 0) {
            if ((stage.keyState & 0x408) == 0) {
                setState(0);
            }
        } else if ((stage.keyState & 0x104) == 0) {
            setState(0);
        }
    }
    
    /**
     * Rope climb (state 21). The 0x41 bits climb 4 px until the rope top. The 0x1002 bits descend
     * 4 px while rope remains, and otherwise drop into a fall. No key returns to hanging.
     */
    public final void updateRopeClimb() {
        advanceFrame();

        if ((stage.keyState & 0x41) != 0) {
            if (belowRopeTop()) {
            	moveUp(4);  
            }
        } else if ((stage.keyState & 0x1002) != 0) {
            if (isHanging()) {
            	moveDown(4); 
            } else {
            	stage.keyState = stage.keyState & ~0x1002;
                setState(7);
                mode = 0;
            }
        } else {
            setState(22); 
        }
    }
    
    
    /**
     * Rope hang (state 22). Being off the rope tiles in ropeCol starts a fall. The facing key
     * jumps off sideways as a leap starting at frame 1, which skips the first 15 px rise. The
     * other key turns the player, and the climb bits enter state 21. 0x20 and 0x80 jump left or
     * right regardless of facing.
     */
    public final void updateRopeHang() {
        advanceFrame();

        if (!isHanging()) {
            setState(7);  
            mode = 0;
            return;
        }

        if ((stage.keyState & 0x408) != 0) {
        	stage.keyState = stage.keyState & ~0x408;  
            if (facing == 0) {
                mode = 2;  
                setState(6);  
                frame = 1;
            } else {
                facing = 0; 
                int[] hitbox = collisionBoxes[frameSequences[state][frame]];
                // Changing sides of the rope shifts the sprite by the collision box width, so the
                // mirrored box stays over the rope.
                posX = posX - (hitbox[2] - hitbox[0]);
            }
        } else if ((stage.keyState & 0x104) != 0) {  
        	stage.keyState = stage.keyState & ~0x104;
            if (facing == 1) {
                mode = 1;  
                setState(6);  
                frame = 1;
            } else {
                facing = 1;  
                int[] hitbox = collisionBoxes[frameSequences[state][frame]];
                posX = posX + (hitbox[2] - hitbox[0]);
            }
        } else if ((stage.keyState & 0x41) != 0 || (stage.keyState & 0x1002) != 0) {
            setState(21); 
        } else if ((stage.keyState & 0x20) != 0) { 
            mode = 1;
            facing = 1;
            setState(6);
            frame = 1;
        } else if ((stage.keyState & 0x80) != 0) {
            mode = 2;
            facing = 0;
            setState(6);
            frame = 1;
        }
    }
    
    
    //在向右上升的台阶上行走
    public final void updateStairsUp() {
    	// State 24. Facing left, the player descends one stepSize diagonally per tick with no key
    	// needed. Facing right, the player climbs only while 0x408 is held. When isPathClear finds
    	// floor it has already snapped posY, so the player takes one flat step and continues in
    	// state 19.
    	advanceFrame();

        if (facing == 1) {
            if (isPathClear()) {
                moveLeft(stepSize);
                moveDown(stepSize);
            } else {
                moveLeft(stepSize);
                setState(19);
            }
        } else if ((stage.keyState & 0x408) != 0) {
            if (isPathClear()) {
                moveRight(stepSize);
                moveUp(stepSize);
            } else {
                moveRight(stepSize);
                setState(19);
            }
        } else {
            setState(0);
        }
    }
    
    
    
    //在向右下降的台阶上行走
    public final void updateStairsDown() {
        // State 25, mirrored: facing right descends without a key, and facing left climbs while
        // 0x104 is held.
        advanceFrame();
        
        if (facing == 0) {
            if (isPathClear()) {
                moveRight(stepSize);
                moveDown(stepSize);
            } else {
                moveRight(stepSize);
                setState(19);
            }
        } else if ((stage.keyState & 0x104) != 0) {
            if (isPathClear()) {
                moveLeft(stepSize);
                moveUp(stepSize);
            } else {
                moveLeft(stepSize);
                setState(19);
            }
        } else {
            setState(0);
        }
    }
    
    
    // 从台角跳下
    public final void updateCornerHop() {
        // Corner hop (state 26) from a ledge edge. The player rises stepSize per frame for frames
        // 0–3, then falls stepSize per frame. Forward movement is stepSize plus the frames left,
        // so steps shrink: with 8 frames that is 18 px at frame 0 down to 11 at frame 7. Once
        // frame has advanced past 1, ground ends the hop in state 19. Reaching the end without
        // ground starts a fall.
        if (facing == 0) {
            if (tryGrab()) {
                return;
            }

            if (collidesRight()) {
                if (frame < 4) {
                	moveUp(stepSize);
                } else {
                	moveDown(stepSize);
                }

                moveRight(stepSize + (frameSequences[state].length - frame));
                frame++;

                if (frame >= frameSequences[state].length) {
                    if (hitsSolidBelow()) {
                        setState(19); 
                    } else {
                        setState(7);
                    }
                } else if (frame > 1) {
                    if (hitsSolidBelow()) {
                        setState(19);
                    }
                }
            }
        } else {
            if (tryGrab()) {
                return;
            }

            if (collidesLeft()) {
                if (frame < 4) {
                	moveUp(stepSize);
                } else {
                	moveDown(stepSize);
                }

                moveLeft(stepSize + (frameSequences[state].length - frame));
                frame++;

                if (frame >= frameSequences[state].length) {
                    if (hitsSolidBelow()) {
                        setState(19);
                    } else {
                        setState(7);
                    }
                } else if (frame > 1) {
                    if (hitsSolidBelow()) {
                        setState(19);
                    }
                }
            }
        }
    }




    
    /**
     * Per-tick dispatcher. The attack-switch key is handled first, then the current state's
     * handler. The one-shot states 3, 5, 8, 14 and 23 just play their animation, 5 then going to
     * the leap 6 and the rest to 0. State 9 ends by teleporting to the ledge target, and 15 holds
     * its last frame. The rope and bar-swing states also pan the camera after moving, and unknown
     * states do nothing.
     */
    public final void updateState() {
        consumeFlag();

        switch (state) {
        case 0:
        case 10:
        	updateGround();
            break;
        case 1:
        	updateWalk();
            break;
        case 2:
        	updateSprint();
            break;
        case 3:
        	frame++;
            if (frame >= frameSequences[state].length) {
            	setState(0);
            }
            break;
        case 4:
        	updateCrouch();
            break;
            
        case 5:
        	frame++;
            if (frame >= frameSequences[state].length) {
            	setState(6);
            }
            break;
            
        case 6:
        	updateLeap();
            break;
        case 7:
        	updateFall();
            break;
        case 8:
        	frame++;
            if (frame >= frameSequences[state].length) {
            	setState(0);
            }
            break;
        case 9:
        	frame++;
            if (frame >= frameSequences[state].length) {
                // Moves the player into the centre of the tile beyond the ledge that tryGrab
                // saved.
                this.posX = ((targetCol * stage.TILE_SIZE) + 8) - stage.cameraX;
                this.posY = ((targetRow * stage.TILE_SIZE) + 8) - stage.cameraY;
                setState(0);
            }
            break;
        case 11:
            updateLevelEnd();
            break;
        case 12:
        	frame++;
            if (frame >= frameSequences[state].length) {
            	setState(0);
            } else {
            	attackEnemies();
            }
            break;
        case 13:
        	updateThrow();
            break;
        case 14:
        	frame++;
            if (frame >= frameSequences[state].length) {
            	setState(0);
            }
            break;
        case 15:
        	frame++;
            if (frame >= frameSequences[state].length) {
                frame = frameSequences[state].length - 1;
                // Sets stage.subMode to 2 on every tick after the death animation ends.
                stage.subMode = 2;
            }
            break;
        case 16:
        	updateBarSwing();
        	updateCamera();
            break;
        case 17:
        	updateBarHang();
            break;
        case 18:
        	updateAttackFrame();
            break;
        case 19:
        	//走下台阶后继续行走
        	updateWalkOn();
            break;
        case 20:
        	updateStep();
            break;
        case 21:
        	updateRopeClimb();
        	updateCamera();
            break;
        case 22:
        	updateRopeHang();
        	updateCamera();
            break;
        case 23:
        	frame++;
            if (frame >= frameSequences[state].length) {
            	setState(0);
            }
            break;
        case 24:
        	updateStairsUp();
            break;
        case 25:
        	updateStairsDown();
            break;
            
        case 26:
        	updateCornerHop();
            break;
            
        default:
            break;
        }
    }


    /**
     * Linear membership test against floorTiles for the current level type.
     */
    public final boolean isFloorTile(int tileType) {
        for (int i = 0; i < floorTiles.length; i++) {
            if (tileType == floorTiles[i]) {
                return true;
            }
        }

        return false;
    }
    
    
    /**
     * Same test against wallTiles. A list holding only -1 matches nothing unless the map returns
     * -1.
     */
    public final boolean isWallTile(int tileType) {
        for (int i = 0; i < wallTiles.length; i++) {
            if (tileType == wallTiles[i]) {
                return true;
            }
        }

        return false;
    }
    
    

}
