/*
 * Scrolls a two-layer tile map through an offscreen buffer that holds every tile a partly scrolled
 * view can touch, used as a ring. Each scroll step redraws only the buffer row or column that
 * leaves the view, and paint draws the buffer four times so the wrapped seam lands in place.
 * loadMap must run first to fill the layers, the per-cell values and the tile sheet. redrawAround
 * then fills the whole buffer for a start position, and the scroll methods keep tileRow, tileCol
 * and the pixel offsets in step with it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMap {
    Image tileSheet;
    int viewWidth;
    int viewHeight;
    int tileSize;
    /**
     * Lower layer, indexed [row][col]: 0 is empty and other values are 1-based tile indexes into
     * tileSheet; tilesB uses the same encoding and is drawn over it.
     */
    short[][] tilesA; 
    short[][] tilesB; 
    short[][] flags; 
    int mapCols, mapRows;
    GameScreen canvas;
    Image buffer;
    Graphics bufferGraphics;
    int bufferHeight;
    int bufferWidth;
    int bufferRows;
    int bufferCols;
    int sheetTilesPerRow;
    /**
     * Pixel offset into the top-left visible tile; the scroll methods keep it within
     * 0..tileSize-1.
     */
    int offsetX;
    int offsetY;
    /**
     * Map column and row of the top-left visible tile; ring cell (tileCol % bufferCols, tileRow %
     * bufferRows) holds that tile.
     */
    int tileCol;
    int tileRow;
    int startCol;
    int startRow;

    public ScrollMap(GameScreen canvas, int viewWidth, int viewHeight, int tileSize)
    {
      this.canvas = canvas;
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      this.tileSize = tileSize;
      // Example: a 240-pixel view with 16-pixel tiles gives 239/16 + 2 = 16 columns (256 pixels),
      // enough for the 16 tiles a view offset by 1 to 15 pixels spans.
      this.bufferWidth = ((this.viewWidth - 1) / this.tileSize + 2);
      this.bufferWidth *= this.tileSize;
      this.bufferHeight = ((this.viewHeight - 1) / this.tileSize + 2);
      this.bufferHeight *= this.tileSize;
      this.bufferCols = (this.bufferWidth / this.tileSize);
      this.bufferRows = (this.bufferHeight / this.tileSize);
      try {
        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      } catch (Exception e) { 
    	  GameScreen.logError(new StringBuffer().append("Scroller Constructor Exception: ").append(e).toString());
      }
      this.bufferGraphics = this.buffer.getGraphics();
      // Cells that both layers leave empty are never cleared later, so they show black until some
      // tile is drawn there.
      this.bufferGraphics.setColor(0x000000);
      this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
    }

    public final void release()
    {
      this.bufferGraphics = null;
      this.buffer = null;
      this.tileSheet = null;
      this.canvas = null;
    }

    /**
     * Fills the whole buffer for the view whose top-left world pixel is (x, y); for example, x =
     * 100 with 16-pixel tiles gives tileCol 6 and offsetX 4. Map tile (tileRow + k, tileCol + m)
     * goes into ring cell ((startCol + m) % bufferCols, (startRow + k) % bufferRows), the
     * placement the scroll methods assume. x and y must leave bufferCols columns and bufferRows
     * rows inside the map, or the array reads go out of bounds.
     */
    final void redrawAround(int x, int y)
    {
      this.offsetX = (x % this.tileSize);
      this.offsetY = (y % this.tileSize);
      this.tileCol = (x / this.tileSize);
      this.tileRow = (y / this.tileSize);
      this.startCol = (x / this.tileSize);
      this.startRow = (y / this.tileSize);
      int j = this.startCol % this.bufferCols;
      int i = this.startRow % this.bufferRows;

      for (int k = 0; k < this.bufferRows; k++) {
        for (int m = 0; m < this.bufferCols; m++) {
          drawTile(j, i, tilesA[(k + this.tileRow)][(m + this.tileCol)]);
          drawTile(j, i, tilesB[(k + this.tileRow)][(m + this.tileCol)]);
          j++;
          j %= this.bufferCols;
        }
        i++;
        i %= this.bufferRows;
      }
    }

    /**
     * Clips to the cell and draws the whole sheet shifted so the wanted tile lands in it. Example:
     * 16-pixel tiles, 8 per sheet row, tile 11 becomes index 10, which is sheet row 1 and column
     * 2, so the sheet is drawn 16 pixels up and 32 pixels left of the cell. sheetTilesPerRow must
     * already be set by loadMap.
     */
    private void drawTile(int col, int row, int tile)
    {
      if (tile == 0) {
        return;
      }
      tile--;
      
      int k = col * this.tileSize;
      int i = row * this.tileSize;
      this.bufferGraphics.setClip(k, i, this.tileSize, this.tileSize);
      int m = i - tile / this.sheetTilesPerRow * this.tileSize;
      int n = k - tile % this.sheetTilesPerRow * this.tileSize;
      this.bufferGraphics.drawImage(this.tileSheet, n, m, 0);
    }

    /**
     * Puts the ring cell for tileCol and tileRow at (x - offsetX, y - offsetY), then repeats the
     * buffer to the right, lower right and below to cover the wrapped cells. Example: tileCol 20
     * in a 16-column, 256-pixel buffer is ring column 4, so the copies start at x - 64 - offsetX
     * and x + 192 - offsetX.
     */
    final void paint(Graphics g, int x, int y)
    {
      g.setClip(0, 0, this.viewWidth, this.viewHeight);

      int j = x + (-(this.tileCol % this.bufferCols) * this.tileSize - this.offsetX);
      int i = y + (-(this.tileRow % this.bufferRows) * this.tileSize - this.offsetY);
      g.drawImage(this.buffer, j, i, 0);

      j += this.bufferWidth;
      g.drawImage(this.buffer, j, i, 0);

      i += this.bufferHeight;
      g.drawImage(this.buffer, j, i, 0);

      j -= this.bufferWidth;
      g.drawImage(this.buffer, j, i, 0);
    }

    /**
     * Each time offsetY drops below zero, map row tileRow - 1 overwrites the ring row of the old
     * bottom row, which has the same index modulo bufferRows. A large offset loops once per tile,
     * and at row 0 offsetY is clamped to 0 instead.
     */
    final void scrollUp(int offset)
    {
      this.offsetY -= offset;

      while (this.offsetY < 0) {
        this.offsetY += this.tileSize;
        if (this.tileRow > 0) {
          int j = this.tileCol % this.bufferCols;
          int i = (this.tileRow - 1) % this.bufferRows;

          for (int k = 0; k < this.bufferCols; k++) {
            drawTile(j, i, tilesA[(this.tileRow - 1)][(this.tileCol + k)]);
            drawTile(j, i, tilesB[(this.tileRow - 1)][(this.tileCol + k)]);
            j++;
            j %= this.bufferCols;
          }
          this.tileRow -= 1;
        } else {
          this.offsetY = 0;
        }
      }
    }

    /**
     * The departing top ring row (tileRow % bufferRows) is reused for map row tileRow +
     * bufferRows. At mapRows - bufferRows, offsetY is held at tileSize - 1 so the view stops at
     * the last row.
     */
    final void scrollDown(int offset)
    {
      this.offsetY += offset;

      while (this.offsetY >= this.tileSize) {
        this.offsetY -= this.tileSize;
        if (this.tileRow < this.mapRows - this.bufferRows) {
          int j = this.tileCol % this.bufferCols;
          int i = this.tileRow % this.bufferRows;

          for (int k = 0; k < this.bufferCols; k++) {
            drawTile(j, i, tilesA[(this.tileRow + this.bufferRows)][(this.tileCol + k)]);
            drawTile(j, i, tilesB[(this.tileRow + this.bufferRows)][(this.tileCol + k)]);
            j++;
            j %= this.bufferCols;
          }
          this.tileRow += 1;
        } else {
          this.offsetY = (this.tileSize - 1);
        }
      }
    }

    /**
     * This is the same ring update across columns; drawTile takes the column first, so i is the
     * ring column and j walks the rows.
     */
    final void scrollLeft(int offset)
    {
      this.offsetX -= offset;

      while (this.offsetX < 0) {
        this.offsetX += this.tileSize;
        if (this.tileCol > 0) {
          int j = this.tileRow % this.bufferRows;
          int i = (this.tileCol - 1) % this.bufferCols;

          for (int k = 0; k < this.bufferRows; k++) {
            drawTile(i, j, tilesA[(this.tileRow + k)][(this.tileCol - 1)]);
            drawTile(i, j, tilesB[(this.tileRow + k)][(this.tileCol - 1)]);
            j++;
            j %= this.bufferRows;
          }
          this.tileCol -= 1;
        } else {
          this.offsetX = 0;
        }
      }
    }

    final void scrollRight(int offset)
    {
      this.offsetX += offset;

      while (this.offsetX >= this.tileSize) {
        this.offsetX -= this.tileSize;
        if (this.tileCol < this.mapCols - this.bufferCols) {
          int j = this.tileRow % this.bufferRows;
          int i = this.tileCol % this.bufferCols;

          for (int k = 0; k < this.bufferRows; k++) {
            drawTile(i, j, tilesA[(this.tileRow + k)][(this.tileCol + this.bufferCols)]);
            drawTile(i, j, tilesB[(this.tileRow + k)][(this.tileCol + this.bufferCols)]);
            j++;
            j %= this.bufferRows;
          }
          this.tileCol += 1;
        } else {
          this.offsetX = (this.tileSize - 1);
        }
      }
    }

    /**
     * Row comes before column, and any cell outside the map reads as 0.
     */
    public final int getTile(int row, int col)
    {
      if ((row >= this.mapRows) || (row < 0)) {
        return 0;
      }
      if ((col >= this.mapCols) || (col < 0)) {
        return 0;
      }
      return flags[row][col];
    }

    public final void loadMap(int level)
    {
      InputStream is = null;
      DataInputStream dis = null;
      this.canvas.repaint();
      this.canvas.sleepMs(50L);

      // Levels 6 and 8 read the map1 resource and are passed to enterLevel as level 1.
      if ((level == 6) || (level == 8)) {
        level = 1;
      }

      is = getClass().getResourceAsStream(new StringBuffer().append("map").append(level).toString());
      dis = new DataInputStream(is);
      try
      {
        // The resource is big-endian shorts: spawn column, spawn row, column count and row count,
        // then three row-major grids for tilesA, tilesB and flags. A missing resource makes this
        // read throw, which is logged below, and enterLevel is not called. Repaint and a 50 ms
        // sleep between stages let the screen update.
        short spawnCol = dis.readShort();
        short spawnRow = dis.readShort();
        this.mapCols = dis.readShort();
        this.mapRows = dis.readShort();
        this.canvas.repaint();
        this.canvas.sleepMs(50L);
        this.tilesA = new short[this.mapRows][this.mapCols];

        for (int j = 0; j < this.mapRows; j++) {
          for (int i = 0; i < this.mapCols; i++)
          {
            tilesA[j][i] = dis.readShort();
          }
        }
        this.canvas.repaint();
        this.canvas.sleepMs(50L);
        this.tilesB = new short[this.mapRows][this.mapCols];
        for (int j = 0; j < this.mapRows; j++) {
          for (int i = 0; i < this.mapCols; i++)
          {
            tilesB[j][i] = dis.readShort();
          }
        }
        this.canvas.repaint();
        this.canvas.sleepMs(50L);
        this.flags = new short[this.mapRows][this.mapCols];
        for (int j = 0; j < this.mapRows; j++) {
          for (int i = 0; i < this.mapCols; i++)
          {
            flags[j][i] = dis.readShort();
          }
        }
        this.canvas.repaint();
        this.canvas.sleepMs(50L);
        this.canvas.repaint();
        this.canvas.sleepMs(50L);

        // A level with no case keeps the sheet from an earlier load; if none exists, getWidth
        // below throws and the error is logged.
        switch (level) {
          case 2:
          case 3:
            this.tileSheet = this.canvas.loadImage("/map2.png");
            break;
          case 7:
          case 11:
            this.tileSheet = this.canvas.loadImage("/map5.png");
            break;
          case 1:
          case 6:
          case 8:
            this.tileSheet = this.canvas.loadImage("/map3.png");
            break;
          case 9:
          case 10:
            this.tileSheet = this.canvas.loadImage("/map1.png");
            break;
          case 4:
          case 5:
            this.tileSheet = this.canvas.loadImage("/map4.png");
        }

        this.canvas.repaint();
        this.canvas.sleepMs(50L);
        this.sheetTilesPerRow = (this.tileSheet.getWidth() / this.tileSize);
        this.canvas.enterLevel(level, spawnRow, spawnCol);
        this.canvas.repaint();
        this.canvas.sleepMs(50L);
      }
      catch (Exception e)
      {
    	  GameScreen.logError(new StringBuffer().append("loadMap error! ").append(e.toString()).toString());
      } finally {
        try {
          if (dis != null)
            dis.close();
        } catch (IOException e) {
        }
        if (is != null)
          try {
            is.close();
          } catch (IOException e) {
          }
      }
    }
  }
