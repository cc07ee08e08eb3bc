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
    short[][] tilesA; 
    short[][] tilesB; 
    short[][] flags; 
    int mapRows, mapCols;
    GameScreen canvas;
    Image buffer;
    Graphics bufferGraphics;
    int bufferHeight;
    int bufferWidth;
    int bufferRows;
    int bufferCols;
    int sheetTilesPerRow;
    int offsetX;
    int offsetY;
    int tileCol;
    int tileRow;
    int startCol;
    int startRow;

    public ScrollMap(GameScreen paramCollision, int paramInt1, int paramInt2, int paramInt3)
    {
      this.canvas = paramCollision;
      this.viewWidth = paramInt1;
      this.viewHeight = paramInt2;
      this.tileSize = paramInt3;
      this.bufferWidth = ((this.viewWidth - 1) / this.tileSize + 2);
      this.bufferWidth *= this.tileSize;
      this.bufferHeight = ((this.viewHeight - 1) / this.tileSize + 2);
      this.bufferHeight *= this.tileSize;
      this.bufferCols = (this.bufferWidth / this.tileSize);
      this.bufferRows = (this.bufferHeight / this.tileSize);
      try {
        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      } catch (Exception localException) { 
    	  GameScreen.logError(new StringBuffer().append("Scroller Constructor Exception: ").append(localException).toString());
      }
      this.bufferGraphics = this.buffer.getGraphics();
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

    final void redrawAround(int paramInt1, int paramInt2)
    {
      this.offsetX = (paramInt1 % this.tileSize);
      this.offsetY = (paramInt2 % this.tileSize);
      this.tileCol = (paramInt1 / this.tileSize);
      this.tileRow = (paramInt2 / this.tileSize);
      this.startCol = (paramInt1 / this.tileSize);
      this.startRow = (paramInt2 / this.tileSize);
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

    private void drawTile(int paramInt1, int paramInt2, int paramInt3)
    {
      if (paramInt3 == 0) {
        return;
      }
      paramInt3--;
      
      int k = paramInt1 * this.tileSize;
      int i = paramInt2 * this.tileSize;
      this.bufferGraphics.setClip(k, i, this.tileSize, this.tileSize);
      int m = i - paramInt3 / this.sheetTilesPerRow * this.tileSize;
      int n = k - paramInt3 % this.sheetTilesPerRow * this.tileSize;
      this.bufferGraphics.drawImage(this.tileSheet, n, m, 0);
    }

    final void paint(Graphics paramGraphics, int paramInt1, int paramInt2)
    {
      paramGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);

      int j = paramInt1 + (-(this.tileCol % this.bufferCols) * this.tileSize - this.offsetX);
      int i = paramInt2 + (-(this.tileRow % this.bufferRows) * this.tileSize - this.offsetY);
      paramGraphics.drawImage(this.buffer, j, i, 0);

      j += this.bufferWidth;
      paramGraphics.drawImage(this.buffer, j, i, 0);

      i += this.bufferHeight;
      paramGraphics.drawImage(this.buffer, j, i, 0);

      j -= this.bufferWidth;
      paramGraphics.drawImage(this.buffer, j, i, 0);
    }

    final void scrollUp(int paramInt)
    {
      this.offsetY -= paramInt;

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

    final void scrollDown(int paramInt)
    {
      this.offsetY += paramInt;

      while (this.offsetY >= this.tileSize) {
        this.offsetY -= this.tileSize;
        if (this.tileRow < this.mapCols - this.bufferRows) {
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

    final void scrollLeft(int paramInt)
    {
      this.offsetX -= paramInt;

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

    final void scrollRight(int paramInt)
    {
      this.offsetX += paramInt;

      while (this.offsetX >= this.tileSize) {
        this.offsetX -= this.tileSize;
        if (this.tileCol < this.mapRows - this.bufferCols) {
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

    public final int getTile(int paramInt1, int paramInt2)
    {
      if ((paramInt1 >= this.mapCols) || (paramInt1 < 0)) {
        return 0;
      }
      if ((paramInt2 >= this.mapRows) || (paramInt2 < 0)) {
        return 0;
      }
      return flags[paramInt1][paramInt2];
    }

    public final void loadMap(int paramInt)
    {
      InputStream localInputStream = null;
      DataInputStream localDataInput = null;
      this.canvas.repaint();
      this.canvas.sleepMs(50L);

      if ((paramInt == 6) || (paramInt == 8)) {
        paramInt = 1;
      }

      localInputStream = getClass().getResourceAsStream(new StringBuffer().append("map").append(paramInt).toString());
      localDataInput = new DataInputStream(localInputStream);
      try
      {
        short s1 = localDataInput.readShort();
        short s2 = localDataInput.readShort();
        this.mapRows = localDataInput.readShort();
        this.mapCols = localDataInput.readShort();
        this.canvas.repaint();
        this.canvas.sleepMs(50L);
        this.tilesA = new short[this.mapCols][this.mapRows];

        for (int j = 0; j < this.mapCols; j++) {
          for (int i = 0; i < this.mapRows; i++)
          {
            tilesA[j][i] = localDataInput.readShort();
          }
        }
        this.canvas.repaint();
        this.canvas.sleepMs(50L);
        this.tilesB = new short[this.mapCols][this.mapRows];
        for (int j = 0; j < this.mapCols; j++) {
          for (int i = 0; i < this.mapRows; i++)
          {
            tilesB[j][i] = localDataInput.readShort();
          }
        }
        this.canvas.repaint();
        this.canvas.sleepMs(50L);
        this.flags = new short[this.mapCols][this.mapRows];
        for (int j = 0; j < this.mapCols; j++) {
          for (int i = 0; i < this.mapRows; i++)
          {
            flags[j][i] = localDataInput.readShort();
          }
        }
        this.canvas.repaint();
        this.canvas.sleepMs(50L);
        this.canvas.repaint();
        this.canvas.sleepMs(50L);

        switch (paramInt) {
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
        this.tileSheet.getHeight();
        this.canvas.enterLevel(paramInt, s2, s1);
        this.canvas.repaint();
        this.canvas.sleepMs(50L);
      }
      catch (Exception localException)
      {
    	  GameScreen.logError(new StringBuffer().append("loadMap error! ").append(localException.toString()).toString());
      } finally {
        try {
          if (localDataInput != null)
            localDataInput.close();
        } catch (IOException localIOException2) {
        }
        if (localInputStream != null)
          try {
            localInputStream.close();
          } catch (IOException localIOException3) {
          }
      }
    }
  }
