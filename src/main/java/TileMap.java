/*
 * Holds a 13-column tile grid for a vertically scrolling level and draws it through a cached
 * off-screen frame. loadLevel reads one level's bytes into the grid and places the view at the
 * bottom, and updateScroll moves the view upward each call, wrapping back to loopRow when looping.
 * paint either draws tiles straight to the screen or goes through the cache, filling it on the
 * first pass and later shifting it by the scroll change and redrawing only the uncovered tiles.
 * savedScrollX and savedScrollY record the origin the cache currently shows, and shiftBuffer
 * depends on them matching its content.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Pixels taken off scrollY per updateScroll; allocate sets it to 1, and updateScroll sets it
     * to 0 once a non-looping map reaches the top.
     */
    public int scrollStep;
    public int offsetX;
    public int offsetY;
    /**
     * scrollX and scrollY are the view's pixel origin in the map, and the saved pair is the origin
     * the cached frame was drawn at.
     */
    public int scrollX, scrollY, savedScrollX, savedScrollY;
    public int viewWidth, viewHeight;
    /**
     * The 14 rows starting at loopRow + 1 are copied to the top of a looping map, and the view
     * wraps back to that row.
     */
    public int loopRow;
    public boolean looping;
    public boolean redraw = true;
    public byte[][] tiles;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * Cached picture of the view; backBuffer is scratch space used while shifting it.
     */
    private Image frameBuffer;
    private Image backBuffer;
    public int width;
    public int height;
    Image tileImage;
    /**
     * Byte boundaries of each level in the map resource; level n spans entries n and n + 1, so
     * levelNum runs from 0 to 6.
     */
    public static final int[] levelOffsets = {0, 390, 3380, 5980, 8580, 11180, 13780, 16380};

    public final void allocate(int columns, int rows) {
        scrollStep = 1;
        tiles = new byte[rows][columns];
        this.width = columns;
        this.height = rows;
    }

    /**
     * Returns -1 left of the map because Java division truncates toward zero, so without the
     * separate negative check small negative positions would map to column 0; rowAt does the same
     * for rows.
     */
    public final int columnAt(int x) {
        if (x + scrollX < 0) {
            return -1;
        }
        return (x + scrollX) / tileWidth;
    }

    public final int rowAt(int y) {
        if (y + scrollY < 0) {
            return -1;
        }
        return (y + scrollY) / tileHeight;
    }

    public final int tileAt(int column, int row) {
        // The column limit is fixed at 13 rather than taken from width; anything outside the grid
        // gives -1.
        if (row < tiles.length && column < 13 && row >= 0 && column >= 0) {
            return tiles[row][column];
        }
        return -1;
    }

    /**
     * looping and loopRow must be set before this call, because together they decide the grid size
     * and which rows are copied.
     */
    public final void loadLevel(Game g, String currentMap, int mapWidth, int mapHeight, int levelNum) {
        int y = 0;
        int k = 0;
        offsetX = 0;
        offsetY = 24;
        viewWidth = 176;
        viewHeight = 196;


        int h = looping ? 1 : 0;
        // A looping map gets 14 extra rows on top to hold a copy of the loop section.
        this.allocate(mapWidth, mapHeight + 14 * h);
        // The view starts at the bottom: a non-looping map 100 rows high gives 1600 - 196 = 1404.
        this.scrollY = (mapHeight + 14 * h) * tileHeight - this.viewHeight;
        savedScrollY = (mapHeight + 14 * h) * tileHeight - viewHeight;
        // Centres the 208 pixel wide, 13-column map in the 176 pixel view, giving 16.
        this.scrollX = (13 * tileWidth - viewWidth) / 2;
        savedScrollX = (13 * tileWidth - viewWidth) / 2;

        // When looping, level data fills from row 14 downward, leaving the top rows free for the
        // copy.
        y = looping ? 14 : 0;
        try {
        int index = 0;
        byte[] data = g.loadResource(currentMap, levelOffsets[levelNum], (levelOffsets[levelNum + 1] - levelOffsets[levelNum]));

            for (; y < this.height; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    // Data shorter than the grid leaves the remaining tiles at 0.
                    if (index < data.length) {
                        tiles[y][x] = data[index++];
                    }
                }
            }
            if (this.looping) {
                // Rows loopRow + 1 to loopRow + 14 are copied into rows 0 to 13, so the view at
                // the top of the map matches the view at the loop point.
                for (y = 0; y < 14; y++) {
                    for (k = 0; k < mapWidth; k++) {
                        this.tiles[y][k] = this.tiles[this.loopRow + 1 + y][k];
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * With redrawAll false it rebuilds the cache at the saved origin, resetting scrollX and
     * scrollY to it so the cache and the saved origin agree. With redrawAll true it draws only
     * non-zero tiles straight into g, shifted down by the field offsetY.
     */
    private final void drawTiles(Graphics g, boolean redrawAll) {
        Graphics offgr;
        if (!redrawAll) {
            scrollX = savedScrollX;
            scrollY = savedScrollY;
        }
        if (frameBuffer == null && !redrawAll) {
            // Both buffers are created at view size the first time the cache is drawn.
            frameBuffer = Image.createImage(viewWidth, viewHeight);
        }
        if (backBuffer == null && !redrawAll) {
            backBuffer = Image.createImage(viewWidth, viewHeight);
        }
        if (!redrawAll) {
            offgr = frameBuffer.getGraphics();
        } else {
            offgr = g;
        }
        int startX = scrollX / tileWidth;
        int startY = scrollY / tileHeight;
        int endX = (scrollX + viewWidth - 1) / tileWidth;
        int endY = (scrollY + viewHeight - 1) / tileHeight;
        // These locals hold the sub-tile pixel remainder and hide the fields; this.offsetY is the
        // screen placement.
        int offsetX = scrollX % tileWidth;
        int offsetY = scrollY % tileHeight;
        int horizontalTiles = tileImage.getWidth() / tileWidth;
        for (int i = startY; i <= endY; i++) {
            for (int j = startX; j <= endX; j++) {
                byte tileIndex = tiles[i][j];
                if (redrawAll) {
                    if (tileIndex != 0) {
                        offgr.setClip(-offsetX + (j - startX) * tileWidth,
                                this.offsetY - offsetY + (i - startY) * tileHeight,
                                tileWidth, tileHeight);
                        // The tile index picks a cell row by row in the sheet: with 8 tiles per
                        // sheet row, tile 11 is column 3 of row 1, so the sheet moves 48 pixels
                        // left and 16 pixels up.
                        offgr.drawImage(tileImage,
                                -offsetX + (j - startX) * tileWidth - (tileIndex % horizontalTiles) * tileWidth,
                                this.offsetY - offsetY + (i - startY) * tileHeight - (tileIndex / horizontalTiles) * tileHeight,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    offgr.setClip(-offsetX + (j - startX) * tileWidth,
                            -offsetY + (i - startY) * tileHeight,
                            tileWidth, tileHeight);
                    offgr.drawImage(tileImage,
                            -offsetX + (j - startX) * tileWidth - (tileIndex % horizontalTiles) * tileWidth,
                            -offsetY + (i - startY) * tileHeight - (tileIndex / horizontalTiles) * tileHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Copying through backBuffer keeps the shifted copy from reading the image it is drawing into.
     * Moving the view up one pixel from 1404 to 1403 gives shiftY 1: the old frame slides down one
     * pixel, and only rows up to uppery 87 are redrawn, which is row 87 alone since startY is also
     * 87.
     */
    private final void shiftBuffer() {
        Graphics offgr1, backgr;
        backgr = backBuffer.getGraphics();
        backgr.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        offgr1 = frameBuffer.getGraphics();
        offgr1.drawImage(backBuffer, savedScrollX - scrollX, savedScrollY - scrollY,
                Graphics.TOP | Graphics.LEFT);

        int shiftX = savedScrollX - scrollX;
        int shiftY = savedScrollY - scrollY;
        int startX = scrollX / tileWidth;
        int startY = scrollY / tileHeight;
        int endX = (scrollX + viewWidth - 1) / tileWidth;
        int endY = (scrollY + viewHeight - 1) / tileHeight;
        int offsetX = scrollX % tileWidth;
        int offsetY = scrollY % tileHeight;
        int horizontalTiles = tileImage.getWidth() / tileWidth;
        int uncovered = 0;
        int leftx = 0;
        int uppery = 0;
        // leftx and uppery are the column or row holding the old view's edge on the newly exposed
        // side; that tile and every tile past it on that side are redrawn, since it may be only
        // partly covered.
        if (shiftX > 0) {
            leftx = (scrollX + shiftX) / tileWidth;
        } else if (shiftX < 0) {
            leftx = (scrollX + viewWidth - 1 + shiftX) / tileWidth;
        }
        if (shiftY > 0) {
            uppery = (scrollY + shiftY) / tileHeight;
        } else if (shiftY < 0) {
            uppery = (scrollY + viewHeight - 1 + shiftY) / tileHeight;
        }

        // only the tiles uncovered by the shift are drawn again
        for (int i = startY; i <= endY; i++) {
            for (int j = startX; j <= endX; j++) {
                uncovered = 0;
                // Only one condition can mark a tile, and the horizontal ones are checked first;
                // tiles that are not marked keep the pixels from the moved picture.
                if ((shiftX < 0) && j >= leftx) {
                    uncovered = 1;
                } else if (shiftX > 0 && j <= leftx) {
                    uncovered = 1;
                } else if (shiftY < 0 && i >= uppery) {
                    uncovered = 1;
                } else if (shiftY > 0 && i <= uppery) {
                    uncovered = 1;
                }
                if (uncovered != 0) {
                    byte tileIndex = tiles[i][j];
                    offgr1.setClip(-offsetX + (j - startX) * tileWidth,
                            -offsetY + (i - startY) * tileHeight, 16, 16);
                    offgr1.drawImage(tileImage,
                            -offsetX + (j - startX) * tileWidth - (tileIndex % horizontalTiles) * tileWidth,
                            -offsetY + (i - startY) * tileHeight - (tileIndex / horizontalTiles) * tileHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The cache now shows the current origin.
        savedScrollX = scrollX;
        savedScrollY = scrollY;
    }

    public final void updateScroll() {
        // Moves the view toward the top of the map by scrollStep each call.
        if (this.scrollY > 0) {
            this.scrollY -= this.scrollStep;
            return;
        }
        if (this.looping) {
            // At the top, a looping map jumps back to row loopRow + 1, whose view matches the
            // copied top rows.
            this.scrollY = (this.loopRow + 1) * 16;
            // Setting the saved origin one pixel lower makes the next shiftBuffer move the cached
            // picture by a single pixel and redraw one row, instead of treating the jump as a
            // full-height move.
            this.savedScrollY = this.scrollY + 1;
            return;
        }
        this.scrollStep = 0;
    }

    /**
     * redrawAll bypasses the cache; otherwise the first paint after redraw is set fills the cache,
     * later paints shift it, and the result is placed at offsetX, offsetY.
     */
    public final void paint(Graphics g, boolean redrawAll) {
        if (redrawAll) {
            drawTiles(g, true);
            return;
        }
        if (redraw) {
            drawTiles(g, false);
            redraw = false;
        } else {
            shiftBuffer();
        }
        g.drawImage(frameBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Only scroll state is written; restoreState reads it back in the same order and leaves the
     * tiles, the images and redraw as they are.
     */
    public final void saveState(DataOutputStream out) throws IOException {
        out.writeInt(scrollStep);
        out.writeInt(offsetX);
        out.writeInt(offsetY);
        out.writeInt(scrollX);
        out.writeInt(scrollY);
        out.writeInt(savedScrollX);
        out.writeInt(savedScrollY);
        out.writeInt(loopRow);
        out.writeBoolean(looping);
    }

    public final void restoreState(DataInputStream in) throws IOException {
        scrollStep = in.readInt();
        offsetX = in.readInt();
        offsetY = in.readInt();
        scrollX = in.readInt();
        scrollY = in.readInt();
        savedScrollX = in.readInt();
        savedScrollY = in.readInt();
        loopRow = in.readInt();
        looping = in.readBoolean();
    }
}
