/*
 * Places map objects at tile positions and, by type code, draws and updates them against the hero
 * and the game screen. Types 10, 11 and 13 may start a stage when the hero comes near, type 9 is a
 * moving platform that can carry the hero, and types 1, 6 and 14 are picked up on contact.
 * Positions are world pixels: draw subtracts the camera passed in, while the platform code adds
 * game.cameraX and cameraY to the hero's position. Used-up sprites remove themselves from
 * game.sprites.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * The anchor starts 8 pixels into the home tile, and draw and the patrol bounds measure from
	 * it. Types 1, 6 and 9 cache their image in a game.images slot shared by every sprite of that
	 * type; the other types load their own copy.
	 */
	public Sprite(GameScreen game, Player player, int tileRow, int tileCol, int type, int variant, int direction)
	  {
	    this.game = game;
	    hero = player;
	    this.tileRow = tileRow;
	    this.tileCol = tileCol;
	    pixelY = tileRow * GameScreen.TILE_SIZE + 8;
	    pixelX = tileCol * GameScreen.TILE_SIZE + 8;
	    
	    this.type = type;
	    switch (type) {
	    case 1:
	      if (game.images[11] == null) {
	        game.images[11] = game.loadImage("/v11.png");
	      }
	      image = game.images[11];
	      width = 24;
	      height = 24;
	      break;
	    case 6:
	      if (game.images[6] == null) {
	        game.images[6] = game.loadImage("/v7.png");
	      }
	      image = game.images[6];
	      width = 25;
	      height = 30;
	      break;
	    case 9:
	      if (game.images[9] == null) {
	        game.images[9] = game.loadImage("/v9.png");
	      }
	      image = game.images[9];
	      width = image.getWidth();
	      height = image.getHeight();
	      this.variant = variant;
	      this.direction = direction;
	      break;
	    case 10:
	      image = game.loadImage("/b1.png");
	      width = image.getWidth();
	      height = image.getHeight();
	      break;
	    case 11:
	      image = game.loadImage("/b2.png");
	      width = image.getWidth();
	      height = image.getHeight();
	      this.direction = 1;
	      break;
	    case 13:
	      image = game.loadImage("/b3.png");
	      width = image.getWidth();
	      height = image.getHeight();
	      break;
	    case 14:
	      image = game.loadImage("/b4.png");
	      width = 28;
	      height = image.getHeight();
	    }
	    
	  }
	  
	  /**
	   * Skips sprites outside a 240 × 320 area at (cx, cy) widened by the sprite size; for
	   * example, width 24 and cx 100 draw only when 76 < pixelX < 364. Types 10, 11 and 13 sit
	   * with the anchor at their bottom centre and are flipped when direction is nonzero. The
	   * other types are centred on the anchor.
	   */
	  public final void draw(Graphics g, int cx, int cy)
	  {
	    DirectGraphics dg;
	    switch (type) {
	    case 10: case 11: case 13: 
	      if ((pixelX <= cx - width) || (pixelX >= cx + 240 + width) || (pixelY <= cy - height) || (pixelY >= cy + 320 + height))
	        return;
	      int px = pixelX - cx - width / 2;
	      int py = pixelY - cy - height;
	      if (direction == 0) {
	        g.setClip(px, py, width, height);
	        g.drawImage(image, px, py, 0);
	      }
	      else {
	        dg = DirectUtils.getDirectGraphics(g);
	        g.setClip(px, py, width, height);
	        dg.drawImage(image, px, py, 0, DirectGraphics.FLIP_HORIZONTAL);
	      }
	      break;

	    case 9: case 5: 
	      if ((pixelX > cx - width) && (pixelX < cx + 240 + width)) {
	        if ((pixelY <= cy - height) || (pixelY >= cy + 320 + height)) {
	          return;
	        }
	        int nx = pixelX - cx - width / 2;
	        int ny = pixelY - cy - height / 2;
	        g.setClip(nx, ny, width, height);
	        g.drawImage(image, nx, ny, 0);
	      }
	      break;
	    
	    case 1: 
	      if ((pixelX > cx - width) && (pixelX < cx + 240 + width)) {
	        if ((pixelY > cy - height) && (pixelY < cy + 320 + height)) {
	          int nx = pixelX - cx - width / 2;
	          int ny = pixelY - cy - height / 2;
	          g.setClip(nx, ny, width, height);
	          // The clip keeps a 24 × 24 box, and shifting the image 32 left and 3 up picks which
	          // part of it shows.
	          g.drawImage(image, nx - 32, ny - 3, 0);
	        }
	      }
	      break;
	    
	    case 6: case 14: 
	      if ((pixelX > cx - width) && (pixelX < cx + 240 + width)) {
	        if ((pixelY <= cy - height) || (pixelY >= cy + 320 + height)) {
	          return;
	        }
	        int nx = pixelX - cx - width / 2;
	        int ny = pixelY - cy - height / 2;
	        g.setClip(nx, ny, width, height);
	        // frame 0 or 1 selects a cell of a horizontal strip that is width pixels per frame.
	        g.drawImage(image, nx - frame * width, ny, 0);
	      }
	      break;
	    }
	  }
	  
	  public final void update() {
	    switch (type) {
	    case 10: case 11: case 13: 
	      updateState();
	      break;
	    case 9: 
	      // variant 0 patrols horizontally; any other value patrols vertically.
	      if (variant == 0) {
	        patrolX();
	      } else
	        patrolY();
	      break;
	    case 1: 
	      collectItem();
	      break;
	    case 6: case 14: 
	      useItem();
	    }
	    
	  }
	  
	  private void updateState()
	  {
	    // The image faces the hero: hero.facing 0 gives direction 1, which draw renders flipped.
	    direction = (hero.facing == 0 ? 1 : 0);
	    switch (state) {
	    case 0: 
	      // State 0 waits until the hero is on the same tile row and at most 4 columns away, then
	      // fires once and moves to state 1.
	      if ((hero.tileRow != tileRow) || (Math.abs(hero.tileCol - tileCol) > 4)) {
	        return;
	      }
	      switch (type) {
	      case 11: 
	        triggerEvent12();
	        break;
	      case 10: 
	        triggerWorldEvent();
	        break;
	      case 13: 
	        triggerEvent51();
	      }
	      
	      break;
	    case 1: 
	      // In state 1 the sprite removes itself on a later update, but not while game.subMode is
	      // 4.
	      if (game.subMode != 4)
	        game.sprites.removeElement(this);
	      break;
	    }
	    
	  }
	  
	  /**
	   * Stage by saveLevel: 1 → 0, 2 → 7, 6 → 35, 8 → 42. Any other level starts nothing, yet the
	   * sprite still goes to state 1 and is removed.
	   */
	  private void triggerWorldEvent()
	  {
	    if (game.saveLevel == 1) {
	      game.startStage(0);
	    } else if (game.saveLevel == 2) {
	      game.startStage(7);
	    } else if (game.saveLevel == 6) {
	      game.startStage(35);
	    } else if (game.saveLevel == 8)
	      game.startStage(42);
	    state = 1;
	  }
	  
	  private void triggerEvent12()
	  {
	    game.startStage(12);
	    state = 1;
	  }
	  
	  private void triggerEvent51()
	  {
	    game.startStage(51);
	    state = 1;
	  }
	  
	  protected final void release() {
	    game = null;
	    hero = null;
	    image = null;
	  }
	  
	  /**
	   * State 0 moves 2 pixels per call, bouncing 32 pixels either side of the anchor (home 168
	   * runs from 136 to 200). It captures a hero in state 6 or 7 whose box overlaps, with doubled
	   * height for leeway: posY is set to the platform's screen y and the hero goes to state 8.
	   * State 1 carries the hero until it enters state 6 or 7 or stops overlapping. State 2 moves
	   * without capturing for over 400 ms, then returns to 0.
	   */
	  public final void patrolX()
	  {
	    switch (state) {
	    case 0: {
	      switch (direction) {
	      case 0: 
	        pixelX += 2;
	        if (pixelX >= tileCol * GameScreen.TILE_SIZE + 8 + 32)
	          direction = 1;
	        break;
	      case 1: 
	        pixelX -= 2;
	        if (pixelX <= tileCol * GameScreen.TILE_SIZE + 8 - 32)
	          direction = 0;
	        break;
	      }
	      
	      if ((hero.state != 6) && (hero.state != 7)) {
	        return;
	      }
	      int mw = hero.bodyWidth;
	      int mh = hero.bodyHeight * 2;
	      // Adding the camera turns the hero's screen position into world pixels, and the test is
	      // a centre-distance box overlap.
	      int mv = Math.abs(hero.posX + game.cameraX - pixelX);
	      int mu = Math.abs(hero.posY + game.cameraY - pixelY);
	      if ((mv > (mw + width) / 2) || (mu > (mh + height) / 2))
	      {
	        break;
	      }
	      
	      hero.posY = (pixelY - game.cameraY);
	      hero.onPlatform = true;
	      hero.setState(8);
	      state = 1;
	      
	      break;
	    }
	    case 1: {
	      switch (direction) {
	      case 0: 
	        pixelX += 2;
	        hero.moveRight(2);
	        if (pixelX >= tileCol * GameScreen.TILE_SIZE + 8 + 32) {
	          direction = 1;
	        }
	        break;
	      case 1: 
	        pixelX -= 2;
	        hero.moveLeft(2);
	        if (pixelX <= tileCol * GameScreen.TILE_SIZE + 8 - 32) {
	          direction = 0;
	        }
	        break;
	      }
	      if ((hero.state != 6) && (hero.state != 7)) {
	        int mw = hero.bodyWidth;
	        int mh = hero.bodyHeight;
	        int mv = Math.abs(hero.posX + game.cameraX - pixelX);
	        int mu = Math.abs(hero.posY + game.cameraY - pixelY);
	        if ((mv > (mw + width) / 2) || (mu > (mh + height) / 2)) {
	          hero.onPlatform = false;
	          state = 2;
	          stateTime = System.currentTimeMillis();
	        }
	        return;
	      }
	      
	      state = 2;
	      hero.onPlatform = false;
	      stateTime = System.currentTimeMillis();
	      return;
	    }
	    case 2: 
	      switch (direction) {
	      case 0: 
	        pixelX += 2;
	        if (pixelX >= tileCol * GameScreen.TILE_SIZE + 8 + 32)
	          direction = 1;
	        break;
	      case 1: 
	        pixelX -= 2;
	        if (pixelX <= tileCol * GameScreen.TILE_SIZE + 8 - 32)
	          direction = 0;
	        break;
	      }
	      
	      long now = System.currentTimeMillis();
	      if (now - stateTime <= 400L) {
	        return;
	      }
	      state = 0;
	      return;
	    }
	  }
	  
	  /**
	   * This mirrors patrolX vertically with the same states and timing: it bounces 64 pixels
	   * above and below the anchor and moves the hero with moveDown and moveUp.
	   */
	  public final void patrolY()
	  {
	    switch (state) {
	    case 0: {
	      switch (direction) {
	      case 0: 
	        pixelY += 2;
	        if (pixelY >= tileRow * GameScreen.TILE_SIZE + 8 + 64)
	          direction = 1;
	        break;
	      case 1: 
	        pixelY -= 2;
	        if (pixelY <= tileRow * GameScreen.TILE_SIZE + 8 - 64)
	          direction = 0;
	        break;
	      }
	      if ((hero.state != 6) && (hero.state != 7)) {
	        return;
	      }
	      int mw = hero.bodyWidth;
	      int mh = hero.bodyHeight * 2;
	      int mv = Math.abs(hero.posX + game.cameraX - pixelX);
	      int mu = Math.abs(hero.posY + game.cameraY - pixelY);
	      if ((mv > (mw + width) / 2) || (mu > (mh + height) / 2))
	      {
	        break;
	      }
	      
	      hero.posY = (pixelY - game.cameraY);
	      hero.onPlatform = true;
	      hero.setState(8);
	      state = 1;
	      
	      break;
	    }
	    case 1: {
	      switch (direction) {
	      case 0: 
	        pixelY += 2;
	        hero.moveDown(2);
	        if (pixelY >= tileRow * GameScreen.TILE_SIZE + 8 + 64) {
	          direction = 1;
	        }
	        break;
	      case 1: 
	        pixelY -= 2;
	        hero.moveUp(2);
	        if (pixelY <= tileRow * GameScreen.TILE_SIZE + 8 - 64) {
	          direction = 0;
	        }
	        break;
	      }
	      if ((hero.state != 6) && (hero.state != 7)) {
	        int mw = hero.bodyWidth;
	        int mh = hero.bodyHeight;
	        int mv = Math.abs(hero.posX + game.cameraX - pixelX);
	        int mu = Math.abs(hero.posY + game.cameraY - pixelY);
	        if ((mv > (mw + width) / 2) || (mu > (mh + height) / 2)) {
	          hero.onPlatform = false;
	          state = 2;
	          stateTime = System.currentTimeMillis();
	        }
	        return;
	      }
	      
	      state = 2;
	      hero.onPlatform = false;
	      stateTime = System.currentTimeMillis();
	      return;
	    }
	    case 2: 
	      switch (direction) {
	      case 0: 
	        pixelY += 2;
	        if (pixelY >= tileRow * GameScreen.TILE_SIZE + 8 + 64)
	          direction = 1;
	        break;
	      case 1: 
	        pixelY -= 2;
	        if (pixelY <= tileRow * GameScreen.TILE_SIZE + 8 - 64)
	          direction = 0;
	        break;
	      }
	      
	      long now = System.currentTimeMillis();
	      if (now - stateTime <= 400L) {
	        return;
	      }
	      state = 0;
	      return;
	    }
	  }
	  
	  /**
	   * On overlap, the sprite removes itself, adds one to hero.counters[1] and starts stage 70
	   * while game.achievements[0] is false.
	   */
	  public final void collectItem()
	  {
	    if (hero.overlapsBox(pixelX, pixelY, width, height)) {
	      game.sprites.removeElement(this);
	      hero.counters[1] += 1;
	      if (!game.achievements[0]) {
	        game.startStage(70);
	      }
	    }
	  }
	  
	  /**
	   * frame alternates 0, 1 on each call to animate the strip. On contact, type 14 adds one herb
	   * and type 6 calls healOne; both then remove themselves.
	   */
	  public final void useItem()
	  {
	    frame += 1;
	    if (frame > 1) {
	      frame = 0;
	    }
	    if (hero.overlapsBox(pixelX, pixelY, width, height)) {
	      switch (type) {
	      case 14: 
	        hero.addHerb(1);
	        game.sprites.removeElement(this);
	        break;
	      case 6: 
	        hero.healOne();
	        game.sprites.removeElement(this);
	      }
	      
	    }
	  }
	  
	  protected Player hero;
	  protected GameScreen game;
	  protected int tileRow;
	  protected int tileCol;
	  protected int pixelX;
	  protected int pixelY;
	  /**
	   * 0 means waiting or free, 1 means triggered or carrying the hero, and 2 is the platform
	   * cooldown.
	   */
	  protected int state;
	  protected int frame;
	  protected int width;
	  protected int height;
	  /**
	   * For platforms, 0 moves +2 pixels and 1 moves -2; for trigger sprites, a nonzero value
	   * flips the image.
	   */
	  protected int direction;
	  protected Image image;
	  protected int type;
	  protected long stateTime;
	  protected int variant;

}
