/*
 * Loads a level either as a scrolling strip image or as a tile map with an optional collision
 * grid, moves a camera toward a point or a followed sprite, and draws the visible map. In tile
 * mode, tiles are drawn into an off-screen buffer used as a wrapping ring. updateView and paint
 * draw only the tiles that come into view, and paint copies the buffer to the screen in up to four
 * pieces. updateCamera eases the view toward its goal within the bounds set by setBounds, while
 * getCellAt, resolveMove and the checkMove methods read the collision grid. loadLevel must run
 * first, because it creates the sheet, buffer and sizes the other methods use.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private GameScreen game;
    /**
     * A non-zero value skips the map file; 1 also draws tileSheet as a looping strip and makes the
     * checkMove methods return 0.
     */
    private int scrollMode;
    private int scrollOffset;
    public boolean scrollLocked;
    public int viewX;
    public int viewY;
    private int startCol;
    private int endCol;
    private int startRow;
    private int endRow;
    private int tileShift = 4;
    private int tileShiftY = 4;
    private int tilesPerRow;
    private Image tileSheet;	
    private Image background;
    /**
     * Ring of tile cells: tile (c, r) is drawn at cell c mod visibleCols and r mod visibleRows, so
     * scrolling overwrites cells that have left the view.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private int viewWidth;
    private int viewHeight;
    private int visibleCols;
    private int visibleRows;
    public int drawWidth;
    public int drawHeight;
    /**
     * The outer index is the first header dimension, read into mapCols, and drawTiles walks it as
     * rows; -1 marks an empty cell.
     */
    private short[][] tileIds;
    private int mapRows;
    private int mapCols;
    private int pixelWidth;
    private int pixelHeight;
    private int tileWidth = 16;
    private int tileHeight = 16;
    /**
     * Indexed [row][col] in 16-pixel cells; it is left unallocated when the file stores -1 as the
     * layer row count.
     */
    private byte[][] collisionGrid;
    public int layerCols;
    public int layerRows;
    public int layerCellW;
    public int layerCellH;
    private int layerPixelWidth = 16;
    private int layerPixelHeight = 16;
    private int targetX;
    private int targetY;
    private int speedX;
    private int speedY;
    /**
     * The camera keeps the target halfWidth pixels from the view's left edge and followRangeY
     * pixels below its top.
     */
    private int halfWidth;
    private int followRangeY;
    private Sprite target;
    private int accelX;
    private int accelY;
    public int minX;
    public int maxX;
    private int minY;
    private int maxY;
    /**
     * Only while this is set does arrival on both axes call the script's leaveWait, after which it
     * is cleared.
     */
    private boolean notified;
    public int offsetX;
    public int offsetY;

    public TileMap(GameScreen game) {
        this.game = game;
    }

	public final void loadLevel(String tileImage, String mapFile, int scrollMode, int levelWidth, int levelHeight) {
		this.scrollMode = scrollMode;

		// Only tile image names containing one of these two markers get a background image, which
		// paint draws above the map.
		if (tileImage.indexOf("tt.png") != -1) {
			this.background = GameScreen.loadImage("m/tt01.png");
		} else {
			if (tileImage.indexOf("ld.png") != -1) {
				this.background = GameScreen.loadImage("m/01.png");
			}
		}

		// Scroll mode takes the level size from the arguments, reads no map file and creates no
		// buffer; the layer sizes come from whatever layerCols, layerRows and the cell sizes
		// already hold.
		if (scrollMode != 0) {
			this.scrollLocked = true;
			this.pixelWidth = levelWidth;
			this.pixelHeight = levelHeight;
			System.out.println("w " +this.pixelWidth);
			this.mapCols = this.pixelWidth / 16;
			this.mapRows = this.pixelHeight / 16;
			this.viewWidth = GameScreen.screenWidth;
			this.viewHeight = GameScreen.screenHeight - this.tileHeight * 3;
			this.layerPixelWidth = this.layerCols * this.layerCellW;
			this.layerPixelHeight = this.layerRows * this.layerCellH;
			this.halfWidth = this.viewWidth >> 1;
			this.followRangeY = this.viewHeight - this.tileHeight * 2;
			// One extra column and row let partial tiles at both edges fit; a 240-pixel view gives
			// 16 columns and a drawWidth of 256.
			this.visibleCols = (this.viewWidth >> this.tileShift) + 1;
			this.visibleRows = (this.viewHeight >> this.tileShiftY) + 1;
			this.drawWidth = this.visibleCols << this.tileShift;
			this.drawHeight = this.visibleRows << this.tileShiftY;
			this.tileSheet = GameScreen.loadImage(tileImage);
			setBounds(0, this.viewWidth / 16, 0, this.viewHeight / 16);
		} else {
			try {
				DataInputStream in = GameScreen.openResource("/" + mapFile);
				// leading header byte is skipped
				in.readUnsignedByte();
				// After the skipped byte, the stream holds two unsigned-short dimensions, one byte
				// each for tile width and height, one short per tile, then a signed-short layer
				// row count.
				this.mapCols = in.readUnsignedShort();
				this.mapRows = in.readUnsignedShort();
				this.tileWidth = in.readUnsignedByte();
				this.tileHeight = in.readUnsignedByte();
				// pixelWidth follows the second dimension and pixelHeight the first, matching
				// drawTiles reading the [outer][inner] array as [row][col].
				this.pixelWidth = this.mapRows * this.tileWidth;
				this.pixelHeight = this.mapCols * this.tileHeight;
				this.tileIds = new short[this.mapCols][this.mapRows];
				
				for (int c = 0; c < this.mapCols; c++) {
				    for (int r = 0; r < this.mapRows; r++) {
				        this.tileIds[c][r] = in.readShort();
				    }
				}
				this.layerRows = in.readShort();
				// A layer row count of -1 means the file has no collision grid.
				if (this.layerRows != -1) {
					this.layerCols = in.readUnsignedShort();
					this.layerCellW = in.readUnsignedByte();
					this.layerCellH = in.readUnsignedByte();
					this.layerPixelWidth = this.layerCols * this.layerCellW;
					this.layerPixelHeight = this.layerRows * this.layerCellH;
					this.collisionGrid = new byte[this.layerRows][this.layerCols];
					for (int r = 0; r < this.layerRows; r++) {
					    for (int c = 0; c < this.layerCols; c++) {
					        this.collisionGrid[r][c] = in.readByte();
					    }
					}
				}
				GameScreen.closeStream(in);
			} catch (IOException e) {
			    GameScreen.logError(e, "l M");
			}
			this.viewWidth = GameScreen.screenWidth;
			this.viewHeight = GameScreen.screenHeight - this.tileHeight * 3;
			this.halfWidth = this.viewWidth >> 1;
			this.followRangeY = this.viewHeight - this.tileHeight * 2;
			this.visibleCols = (this.viewWidth >> this.tileShift) + 1;
			this.visibleRows = (this.viewHeight >> this.tileShiftY) + 1;
			this.drawWidth = this.visibleCols << this.tileShift;
			this.drawHeight = this.visibleRows << this.tileShiftY;
			this.tileSheet = GameScreen.loadImage(tileImage);
			this.buffer = Image.createImage(this.viewWidth + this.tileWidth, this.viewHeight + this.tileHeight);
			this.bufferGraphics = this.buffer.getGraphics();
			this.tilesPerRow = this.tileSheet.getWidth() >> this.tileShift;
			// The horizontal bounds span the second dimension and the vertical bounds the first,
			// both in tiles.
			setBounds(0, this.mapRows, 0, this.mapCols);
		}
	}

    public final void release() {
        this.tileIds = null;
        this.collisionGrid = null;
        this.tileSheet = null;
		this.background = null;
    }

	public final void setBounds(int c, int c2, int r, int r2) {
		System.out.println("c " + c + " c2 " + c2 + " r " + r + " r2 " + r2);

		// Arguments are tile counts shifted into pixels. For a lower bound, -1 means 0; for an
		// upper bound, it means the full map extent. Example: c2 of 20 gives maxX 320.
		this.minX = (c == -1) ? 0 : (c << this.tileShift);
		this.maxX = (c2 == -1) ? (this.mapRows << this.tileShift) : (c2 << this.tileShift);
		this.minY = (r == -1) ? 0 : (r << this.tileShiftY);
		this.maxY = (r2 == -1) ? (this.mapCols << this.tileShiftY) : (r2 << this.tileShiftY);
	}

    public final void setFollowPoint(int x, int y, int dx, int dy, boolean instant) {
        this.target = null;
        this.updateView(x, y, dx, dy, instant);
    }

    public final void followSprite(Sprite s, boolean instant) {
        this.target = s;
        this.updateView(this.target.posX, this.target.posY, this.target.speedX, this.target.speedDepth, instant);
    }

    private void updateView(int x, int y, int dx, int dy, boolean instant) {
        // An instant move puts the follow point at its offset, clamps the view to non-negative
        // coordinates and redraws every visible tile into the buffer. Otherwise only the goal and
        // speeds are stored for updateCamera.
        if (instant) {
            this.viewX = x - this.halfWidth;
            this.viewY = y - this.followRangeY;
            if (this.viewX < 0) this.viewX = 0;
            if (this.viewY < 0) this.viewY = 0;
            this.startCol = this.viewX >> this.tileShift;
            this.endCol = (this.viewX + this.viewWidth) >> this.tileShift;
            this.startRow = this.viewY >> this.tileShiftY;
            this.endRow = (this.viewY + this.viewHeight) >> this.tileShiftY;
            if (this.tileIds != null) {
                drawTiles(this.startCol, this.startRow, this.endCol, this.endRow);
            }
        } else {
            this.targetX = x;
            this.targetY = y;
            this.speedX = dx;
            this.speedY = dy;
        }
    }

	public final void updateCamera() {
		// A followed sprite refreshes the goal every tick. A zero speed becomes 1 while viewX or
		// viewY differs from the sprite's position, so the camera still creeps along.
		if (this.target != null) {
			this.targetX = this.target.posX;
			this.targetY = this.target.posY;
			this.speedX = Math.abs(this.target.speedX);
			this.speedY = Math.abs(this.target.jumpSpeed);
			if (this.viewX != this.targetX && this.speedX == 0) {
				this.speedX = 1;
			}
			if (this.viewY != this.targetY && this.speedY == 0) {
				this.speedY = 1;
			}
		}
		if (!this.scrollLocked) {
			this.scrollOffset -= 10;
		}
		boolean doneX = false, doneY = false;		
		int dx, dy, mod_dx, mod_dy;
		// mod_dx is the goal dx less this tick's step, so the camera moves right only while a full
		// step still fits. Example: halfWidth 120, targetX 500 and speedX 3 give dx 380 and mod_dx
		// 377; viewX 300 moves to 303 and, being more than 8 pixels away, accelX becomes 2.
		mod_dx = (dx = this.targetX - this.halfWidth) - this.speedX - this.accelX;
		if (this.viewX < mod_dx) {
			this.viewX += this.speedX + this.accelX;
			if (distance(this.viewX, mod_dx) > (this.tileWidth >> 1)) {
				this.accelX += 2;
			}
			if (this.viewX > mod_dx) {
				this.viewX = mod_dx;
				this.accelX = 0;
				this.speedX = 0;
				doneX = true;
			}
		} else if (this.viewX > dx) {
			// Moving left compares against dx itself and snaps to dx on overshoot.
			this.viewX -= this.speedX + this.accelX;
			if (distance(this.viewX, mod_dx) > (this.tileWidth >> 1)) {
				this.accelX += 2;
			}
			if (this.viewX < dx) {
				this.viewX = dx;
				this.accelX = 0;
				this.speedX = 0;
				doneX = true;
			}
		} else {
			// Between mod_dx and dx, the view jumps to the goal and the motion resets.
			this.accelX = 0;
			this.speedX = 0;
			this.viewX = this.targetX - this.halfWidth;
			doneX = true;
		}
		mod_dy = (dy = this.targetY - this.followRangeY) - this.speedY - this.accelY;
		if (this.viewY < mod_dy) {
			this.viewY += this.speedY + this.accelY;
			if (distance(this.viewY, mod_dy) > (this.tileHeight >> 1)) {
				this.accelY += 2;
			}
			if (this.viewY > dy) {
				this.viewY = dy;
				this.accelY = 0;
				this.speedY = 0;
				doneY = true;
			}
		} else if (this.viewY > dy) {
			this.viewY -= this.speedY + this.accelY;
			if (distance(this.viewY, mod_dy) > (this.tileHeight >> 1)) {
				this.accelY += 2;
			}
			if (this.viewY < dy) {
				this.viewY = dy;
				this.accelY = 0;
				this.speedY = 0;
				doneY = true;
			}
		} else {
			this.accelY = 0;
			this.speedY = 0;
			this.viewY = dy;
			doneY = true;
		}		
		// Clamping runs after the easing and also counts as arrival on that axis; maxX and maxY
		// are the far edges, so the view's right and bottom edges stop there.
		if (this.viewX <= this.minX) {
			this.viewX = this.minX;
			doneX = true;
		} else if (this.viewX >= this.maxX - this.viewWidth) {
			this.viewX = this.maxX - this.viewWidth;
			doneX = true;
		}
		if (this.viewY <= this.minY) {
			this.viewY = this.minY;
			doneY = true;
		} else if (this.viewY >= this.maxY - this.viewHeight) {
			this.viewY = this.maxY - this.viewHeight;
			doneY = true;
		}
		if (doneX && doneY && this.notified) {
			this.game.script.leaveWait();
			this.notified = !this.notified;
		}
	}

    private static int distance(int a, int b) {
        return Math.abs(a - b);
    }

    public final int getViewOffsetY() {
        if (this.background != null) {
            return this.background.getHeight();
        }
        return 0;
    }

	public final void paint(Graphics g) {
		if (scrollMode == 1) {
			// The strip scrolls left by scrollOffset and restarts at the sheet width. While a gap
			// shows on the left, a second copy one sheet width earlier fills it, and the area
			// below is filled with a flat colour.
			if (this.scrollOffset <= 0) {
				this.scrollOffset = this.tileSheet.getWidth();
			}
			if (this.scrollOffset <= this.tileSheet.getWidth()) {
				g.drawImage(this.tileSheet, this.scrollOffset - this.tileSheet.getWidth(), 0, 0);
			}
			g.drawImage(this.tileSheet, this.scrollOffset, 0, 0);
			g.setColor(0x9D9940);
			g.fillRect(0, this.tileSheet.getHeight(), viewWidth, viewHeight - this.tileSheet.getHeight());
		} else {
			g.drawImage(this.background, 0, 0, 0);
			// Map drawing is shifted below the background image and shifted back at the end.
			g.translate(0, background.getHeight());
			int newStartCol = viewX >> tileShift;
			int newStartRow = viewY >> tileShiftY;
			int newEndCol = (viewX + viewWidth) >> tileShift;
			int newEndRow = (viewY + viewHeight) >> tileShiftY;
			// Only columns or rows that newly entered the view are drawn into the buffer; the rest
			// of the ring still holds the earlier tiles.
			if (newStartCol != startCol || newEndCol != endCol) {
				if (newEndCol > endCol) {
					drawTiles(endCol + 1, newStartRow, newEndCol, newEndRow);
				} else if (newStartCol < startCol) {
					drawTiles(newStartCol, newStartRow, startCol - 1, newEndRow);
				}
				startCol = newStartCol;
				endCol = newEndCol;
			}
			if (newStartRow != startRow || newEndRow != endRow) {
				if (newEndRow > endRow) {
					drawTiles(newStartCol, endRow + 1, newEndCol, newEndRow);
				} else if (newStartRow < startRow) {
					drawTiles(newStartCol, newStartRow, newEndCol, startRow - 1);
				}
				startRow = newStartRow;
				endRow = newEndRow;
			}
			// These are the buffer positions of the view edges, and sx < ex means no horizontal
			// wrap. Example: drawWidth 256, viewWidth 240 and viewX 100 give sx 100 and ex 84, so
			// 156 pixels come from x 100 onward and 84 from x 0, placed at screen x 156.
			int sx = viewX % drawWidth;
			int sy = viewY % drawHeight;
			int ex = (viewX + viewWidth) % drawWidth;
			int ey = (viewY + viewHeight) % drawHeight;			
			boolean canBlitHorizontally = sx < ex;
			boolean canBlitVertically = sy < ey;			
			if (canBlitHorizontally && canBlitVertically) {
				blit(g, sx, sy, viewWidth, viewHeight, 0, 0);
			} else if (canBlitVertically) {
				int b = drawWidth - sx;
				blit(g, sx, sy, b, viewHeight, 0, 0);
				blit(g, 0, sy, ex, viewHeight, b, 0);
			} else if (canBlitHorizontally) {
				int h = drawHeight - sy;
				blit(g, sx, sy, viewWidth, h, 0, 0);
				blit(g, sx, 0, viewWidth, ey, 0, h);
			} else {
				int b = drawWidth - sx;
				int h = drawHeight - sy;
				blit(g, sx, sy, b, h, 0, 0);
				blit(g, 0, sy, ex, h, b, 0);
				blit(g, sx, 0, b, ey, 0, h);
				blit(g, 0, 0, ex, ey, b, h);
			}
			g.translate(0, -background.getHeight());
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
		}
	}

	private void drawTiles(int startCol, int startRow, int endCol, int endRow) {
		bufferGraphics.setColor(0);
		// Both loops stop at the array edges, so ranges past the map draw nothing.
		for (int r = startRow; r <= endRow && r < tileIds.length; r++) {
			for (int c = startCol; c <= endCol && c < tileIds[0].length; c++) {
				short packedData = tileIds[r][c];
				int drawX = (c % visibleCols) << tileShift;
				int drawY = (r % visibleRows) << tileShiftY;
				// The low 8 bits pick the sheet tile, and the bits from 12 up are passed on to
				// drawImageRegion. With 8 tiles per sheet row, tile 19 comes from x 48, y 32.
				int unpackedTileID = packedData & 0xFF;
				int unpackedFlip = (packedData >> 12) & 0xFF;
				int sheetX = (unpackedTileID % tilesPerRow) << tileShift;
				int sheetY = (unpackedTileID / tilesPerRow) << tileShiftY;
				if (packedData == -1) {
					bufferGraphics.fillRect(drawX, drawY, tileWidth, tileHeight);
				} else {
					GameScreen.drawImageRegion(bufferGraphics, tileSheet, sheetX, sheetY, tileWidth, tileHeight, unpackedFlip, drawX, drawY, 0);
				}
			}
		}
	}

	private void blit(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
		if (g != null) {
			// Clips to the destination rectangle, shifted by offsetX and offsetY, and draws the
			// whole buffer offset so that its point (sx, sy) lands at the rectangle's corner.
			int ax = (dx + offsetX);
			int ay = (dy + offsetY);
			g.setColor(0);
			g.setClip(ax, ay, w, h);
			g.drawImage(buffer, ax - sx, ay - sy, 0);
		}
	}

    public final int tileToPixel(int tilePos) {
        // Tile 3 with layerCellW 16 gives 48 + 8 = 56.
        return (tilePos << this.tileShift) + (this.layerCellW >> 1);
    }

    /**
     * Rounds to the nearest tile: pixel 40 gives (40 + 8) >> 4 = 3.
     */
    public final int[] toTile(int pixelX, int pixelY) {
        return new int[]{
            (pixelX + (this.tileWidth >> 1)) >> this.tileShift,
            (pixelY + (this.tileHeight >> 1)) >> this.tileShiftY
        };
    }

    private int getCellAt(int x, int y) {
        try {
            // Out-of-range points, and any exception such as a missing grid or an index past its
            // end, give -1; cells are looked up as 16-pixel squares.
            if (x < 0 || y < 0 || x > this.layerPixelWidth || y > this.layerPixelHeight) {
                return -1;
            }
            return this.collisionGrid[y / 16][x / 16];
        } catch (Exception e) {
            return -1;
        }
    }

	/**
	 * Walks from start to end with rows outer and x inner, both ends inclusive. It returns the
	 * first cell that differs from the start cell, with the point one step back on both axes; a
	 * change found at (16, 20) while moving right and down returns x 15, y 19. With no change, it
	 * returns the start cell and the end point.
	 */
	public final int[] resolveMove(int startX, int endX, int startY, int endY) {
		int firstCell = this.getCellAt(startX, startY);
		int stepX = startX <= endX ? 1 : -1;
		int stepY = startY <= endY ? 1 : -1;
		for (int y = startY; stepY == 1 ? y <= endY : y >= endY; y += stepY) {		
			for (int x = startX; stepX == 1 ? x <= endX : x >= endX; x += stepX) {
				int cell = this.getCellAt(x, y);
				if (firstCell != cell) {
					return new int[]{cell, x - stepX, y - stepY};
				}
			}
		}
		return new int[]{firstCell, endX, endY};
	}

    public final int checkMoveX(int startX, int offsetX, int y) {
        // Scroll mode 1 reports cell 0 without consulting the grid.
        if (scrollMode == 1) {
            return 0;
        }
        return getCellAt(startX + offsetX, y);
    }

    public final int checkMoveY(int startY, int offsetY, int x) {
        if (scrollMode == 1) {
            return 0;
        }
        return getCellAt(x, startY + offsetY);
    }
}
