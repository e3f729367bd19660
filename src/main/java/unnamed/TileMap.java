/*
 * Loads a level made of map blocks laid on a two-by-two grid, with one grid cell left empty. It
 * draws the assembled tile layers and a miniature icon for each block. The player slides a
 * neighbouring block into the empty cell: its terrain, decor and cell data are copied inside the
 * full-size layers, characters standing in it move by one block, and its icon starts a SlidingIcon
 * animation. After construction, cursor (the empty cell) changes only in the four onXArrived
 * methods, and moves are refused while the icon at cursor is still moving. Static fields (cellMap,
 * map size, scroll, state) are shared by every instance and serve tile lookups and the camera.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import dream.game.Character;
import dream.game.ImageUtil;

/**
 * 关卡索引UI
 */
public final class TileMap {
    /**
     * Whole-map tile bytes in row-major order with row stride mapWidth; a byte of -1 marks a tile
     * that is not drawn.
     */
    private byte[] terrainLayer;         // 地图底层 实心图
    private byte[] decorLayer;         // 地图装饰层 空心图
    /**
     * Static, so the static lookups below (tileAtPixel, tileAtGrid, findMarkerPosition) read the
     * layer of whichever instance loaded last.
     */
    private static byte[] cellMap;
    /**
     * While loadLayers runs, this holds the size of the block file just read; afterwards it holds
     * the whole map size in tiles.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Tiles per block; segmentWidth << 5 is a block's width in pixels, since tiles are 32 pixels.
     */
    private static int segmentWidth;
    private static int segmentHeight;
    /**
     * Tiles needed to cover the screen, plus one for a partly shown tile at the edge.
     */
    private int viewColumns;
    private int viewRows;
    private static int screenWidth = Config.screenWidth;
    private static int screenHeight = Config.screenHeight;
    private Image[] tileImages;           //  地图格子
    private Image[] miniTileImages;       //  地图小地图
    public int columns;
    public int rows;
    /**
     * Row-major index of the empty grid cell, the one a neighbouring block slides into.
     */
    private int cursor;
    static Image[] markerImages;
    /**
     * Static and so shared by all instances, while previousState belongs to each instance.
     */
    public static int state = -1;
    private int previousState = 0;

    /**
     * Marker position inside the cell icon for character slots 0, 1 and 2, written by
     * setEntityOffset and read by drawEntities.
     */
    private int entityOffsetX0;
    private int entityOffsetY0;
    private int entityOffsetX1;
    private int entityOffsetY1;
    private int entityOffsetX2;
    private int entityOffsetY2;
    /**
     * Shared by tickAlternate and tickExpire, so calls to either count toward the same total.
     */
    private int tickCounter;
    /**
     * Size of a scaled miniature, taken from the last icon built in initEntities.
     */
    private static int iconWidth;
    private static int iconHeight;
    /**
     * One icon per grid cell in row-major order; the entry at the empty cell is null.
     */
    private SlidingIcon[] entities;
    /**
     * As ARGB, -1 is 0xFFFFFFFF, opaque white; buildTileImage clears the alpha of pixels equal to
     * it.
     */
    private int transparentColor = -1;

    /**
     * 默认初始化宫格个数
     */
    public TileMap(String[] names, String path, int columnCount, int rowCount, int emptyCell) {
        // The grid is fixed at two by two with cell 2, the bottom-left one, empty, so the three
        // other cells take names 0 to 2 in row-major order.
        this.cursor = 2;

        this.columns = 2;
        this.rows = 2;

        // For example, a 240-pixel-wide screen gives 240 / 32 + 1 = 8 columns.
        this.viewColumns = screenWidth / 32 + 1;
        this.viewRows = screenHeight / 32 + 1;

        try {
            // loadLayers opens the names as .map resources, so it has to run before initEntities
            // rewrites them to .png.
            loadLayers(names, this.columns, this.rows, this.cursor); //初始化关卡数据

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The 32-pixel sheet serves drawMapLayer; the 12-pixel sheet, named by inserting m before
        // .png, must be cut before initEntities because buildTileImage draws from miniTileImages.
        this.tileImages = splitSheet(path, this.tileImages, 32);
        String subStr = path.substring(0, path.indexOf(".png"));
        this.miniTileImages = splitSheet(subStr + "m.png", this.miniTileImages, 12);

        try {
            initEntities(names, this.columns, this.rows, this.cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // setState stores the current static state as previousState, which tickAlternate reads.
        setState(1);
    }

    public final void setState(int newState) {
        this.previousState = state;
        state = newState;
    }

    public static int getState() {
        return state;
    }

    /**
     * 移动角色至选框
     * @param from 索引
     */
    private void moveEntityToCursor(int from) {
        // from must be the cell next to cursor; it is left null so it reads as the cell that
        // becomes empty once the slide lands.
        this.entities[this.cursor] = this.entities[from]; // 角色移动至选中宫格索引
        this.entities[from] = null;
    }


    /**
     * A slide has landed: the icon came from the neighbouring cell, which is now the empty one.
     */
    static void onLeftArrived(TileMap map) {
        // Pairs with moveRight: with cursor 2, moveRight uses from 3, and adding 1 makes cursor 3,
        // the cell the icon left.
        map.cursor += 1;
    }

    /**
     * Pairs with moveLeft, whose source cell is cursor - 1.
     */
    static void onRightArrived(TileMap map) {
        map.cursor -= 1;
    }

    /**
     * Pairs with moveDown, whose source cell is cursor + columns.
     */
    static void onUpArrived(TileMap map, int columns) {
        map.cursor += columns;
    }

    /**
     * Pairs with moveUp, whose source cell is cursor - columns.
     */
    static void onDownArrived(TileMap map, int columns) {
        map.cursor -= columns;
    }

    private boolean isCursorBusy() {
        // cursor still points at the destination until the slide lands, so the icon found here is
        // the one still moving and new moves wait for it.
        if (this.entities[this.cursor] != null && SlidingIcon.isMoving(this.entities[this.cursor])) {
            return true;
        }
        return false;
    }

    /**
     *  关卡行走
     */
    private void shiftEntities(Character[] characters, int direction) {
        // direction 1 to 4 means left, right, up, down. A character is picked when one step in
        // that direction from its cell lands on cursor, meaning it stands in the block being
        // moved.
        int target = 0;
        for (int n = 0; n < characters.length; n += 1) {
            if (characters[n] != null) {

                switch (direction) {
                    case 1:
                        target = cellIndexOf(characters[n]) - 1; // 左移
                        break;
                    case 2:
                        target = cellIndexOf(characters[n]) + 1; // 右移
                        break;
                    case 3:
                        target = cellIndexOf(characters[n]) - this.columns; // 上移
                        break;
                    case 4:
                        target = cellIndexOf(characters[n]) + this.columns; // 下移
                        break;
                }

                if (this.cursor == target) {
                    // The offset is taken from the position before the move; since the shift is a
                    // whole block, the place inside the block and so the offset stay the same.
                    setEntityOffset(characters[n].getPosX(), characters[n].getPosY(), n);

                    int posX = characters[n].getPosX();
                    int posY = characters[n].getPosY();
                    int newScrollX = scrollX;
                    int newScrollY = scrollY;
                    switch (direction) {
                        case 1:
                            // segmentWidth << 5 is the block width in pixels, for example 10 tiles
                            // give 320.
                            posX -= segmentWidth << 5;
                            newScrollX -= segmentWidth << 5;
                            break;
                        case 2:
                            posX += segmentWidth << 5;
                            newScrollX += segmentWidth << 5;
                            break;
                        case 3:
                            posY -= segmentHeight << 5;
                            newScrollY -= segmentHeight << 5;
                            break;
                        case 4:
                            posY += segmentHeight << 5;
                            newScrollY += segmentHeight << 5;
                            break;
                    }
                    characters[n].setPosX(posX);
                    characters[n].setPosY(posY);
                    // 重置镜头视角依附于主角
                    if (characters[n].getPlayerId() == 0) {
                        // Only slot 0 moves the camera by the same amount; setScrollX and
                        // setScrollY clamp the result to the map.
                        setScrollX(newScrollX);
                        setScrollY(newScrollY);
                    }
                }
            }
        }
    }

    /**
     * 移动光标
     */
    public final void moveRight(Character[] characters) {
        // Pulls the block right of the empty cell leftward. With two columns the test holds for
        // cursor 1 and 3, the right-hand column, where no block lies to the right.
        if ((this.cursor - 1) % this.columns == 0) {
            System.out.println("右边界无法移动~");
            return;
        }

        if (isCursorBusy()) {
            return;
        }

        // The steps run in this order: the icon moves into the cursor slot, the map data is
        // copied, characters shift, then the slide starts; shiftEntities relies on cursor still
        // being the destination.
        int from = this.cursor + 1;
        moveEntityToCursor(from);
        swapCells(from, this.cursor);
        shiftEntities(characters, 1);

        this.entities[this.cursor].slideLeft();
    }

    public final void moveLeft(Character[] characters) {
        // Holds for cursors in the left-hand column, where no block lies to the left.
        if (this.cursor % this.columns == 0) {
            System.out.println("左边界无法移动~");
            return;
        }

        if (isCursorBusy()) {
            return;
        }

        int from = this.cursor - 1;


        moveEntityToCursor(from);
        swapCells(from, this.cursor);
        shiftEntities(characters, 2);

        this.entities[this.cursor].slideRight();
    }

    public final void moveDown(Character[] characters) {
        // With two rows and two columns this holds for cursor 2 and 3, the bottom row.
        if (this.cursor >= (this.rows - 1) * this.columns) {
            System.out.println("下边界无法移动~");
            return;
        }

        if (isCursorBusy()) {
            return;
        }


        int from = this.cursor + this.columns;
        moveEntityToCursor(from);
        swapCells(from, this.cursor);
        shiftEntities(characters, 3);

        this.entities[this.cursor].slideUp();
    }

    public final void moveUp(Character[] characters) {
        // Holds for cursors in the top row, where no block lies above.
        if (this.cursor < this.columns) {
            System.out.println("上边界无法移动~");
            return;
        }

        if (isCursorBusy()) {
            return;
        }

        int from = this.cursor - this.columns;
        moveEntityToCursor(from);
        swapCells(from, this.cursor);
        shiftEntities(characters, 4);

        this.entities[this.cursor].slideDown();
    }

    public final int getCursor() {
        return this.cursor;
    }

    /**
     * 宫格在屏幕上的位置及小图尺寸，取不到时返回 0,0,1,1
     */
    public final int[] getEntityBounds(int index) {
        // Width and height are the block size at 12 pixels per tile, the miniature size before
        // scaling, not iconWidth or iconHeight.
        int[] bounds = new int[4];
        try {
            int[] pos = this.entities[index].getScreenPosition();
            bounds[0] = pos[0];
            bounds[1] = pos[1];
            bounds[2] = segmentWidth * 12;
            bounds[3] = segmentHeight * 12;
        } catch (Exception ex) {
            // Reached when the entry is null, such as a settled empty cell, or the index is
            // outside the array.
            bounds[0] = 0;
            bounds[1] = 0;
            bounds[2] = 1;
            bounds[3] = 1;
        }
        return bounds;
    }

    private int cellIndexOf(Character character) {
        // For example, with 10-by-8-tile blocks (320 by 256 pixels), posX 480 and posY 100 give
        // column 1, row 0 and index 1.
        int col = character.getPosX() / (segmentWidth << 5);
        int row = character.getPosY() / (segmentHeight << 5);
        int index = row * this.columns + col;
        return index;
    }

    /**
     * 初始化关卡宫格小图
     */
    private void initEntities(String[] names, int cols, int rowCount, int markedIdx) {
        // The array is made only on the first call and kept after that.
        if (this.entities == null) {
            this.entities = new SlidingIcon[cols * rowCount];
        }

        // Rewrites the caller's array in place; a name without .map makes indexOf return -1 and
        // substring throw, which the constructor catches.
        for (int i = 0; i < names.length; ++ i) {
            int dot = names[i].indexOf(".map");
            names[i] = names[i].substring(0, dot);
            names[i] = names[i] + ".png";
        }

        // names holds entries only for cells other than markedIdx, so past that cell the index
        // drops by one; with markedIdx 2, cell 3 reads names[2].
        int skip = 0;
        for (int row = 0; row < this.rows; row += 1) {
            for (int col = 0; col < this.columns; col += 1) {
                if (row * this.columns + col == markedIdx) {
                    skip --;
                }
                else {
                    String path = names[row * this.columns + col + skip];
                    path = path.substring(0, path.indexOf(".png"));
                    // The miniature of a block comes from a separate file, the base name with
                    // m.map appended.
                    Image[] imgs = loadTileData(path + "m.map", new Image[2]);

                    // 缩放小地图
                    imgs[0] = ImageUtil.scaleImage(imgs[0], 115, 90);
                    imgs[1] = ImageUtil.scaleImage(imgs[0], 115, 90);

                    // Every cell is assumed to have the same scaled size. The last one sets
                    // iconWidth and iconHeight, which setEntityOffset uses.
                    TileMap.iconWidth = imgs[0].getWidth();
                    TileMap.iconHeight = imgs[0].getHeight();

                    // 宫格按行列间隔 5 像素排列
                    this.entities[row * this.columns + col] = new SlidingIcon(this, row * this.columns + col, 0 + 5 * col + col * TileMap.iconWidth, 0 + 5 * row + row * TileMap.iconHeight, imgs[0]);
                }
            }
        }
    }

    private Image[] loadTileData(String str, Image[] images) {
        try {
            byte[] terrain = null;
            byte[] decor = null;
            byte[] cells = null;
            // The file holds width and height as unsigned shorts, then w·h shorts of terrain, w·h
            // shorts of decor and w·h cell bytes, each row-major; the byte casts keep only the low
            // 8 bits of each short.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(str));
            int w = in.readUnsignedShort();
            int h = in.readUnsignedShort();

            terrain = new byte[w * h];
            decor = new byte[w * h];
            cells = new byte[w * h];
            // 第一道地图
            for (int y = 0; y < h; ++ y) {
                for (int x = 0; x < w; ++ x) {
                    terrain[x + w * y] = (byte)in.readUnsignedShort();
                }
            }
            for (int y = 0; y < h; ++y) {
                for (int x = 0; x < w; ++x) {
                    decor[x + w * y] = (byte)in.readUnsignedShort();
                }
            }
            for (int y = 0; y < h; ++ y) {
                for (int x = 0; x < w; ++x) {
                    cells[x + w * y] = in.readByte();
                }
            }
            in.close();
            images[0] = buildTileImage(terrain, w, h); // 地图底层
            images[1] = buildTileImage(decor, w, h); // 地图装饰层
            return images;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any read or drawing failure returns null instead of the array.
            return null;
        }
    }

    // 小地图
    private Image buildTileImage(byte[] foregroundLayer, int w, int h) {
        // Each tile becomes a 12-pixel square. A mutable MIDP image starts out white, so untouched
        // squares are opaque white and become transparent in the pass below.
        Image img = Image.createImage(w * 12, h * 12);
        int startX = 0;
        int startY = 0;
        try {
            Graphics g = img.getGraphics();

            int cols = startX + w;
            int rowCount = startY + h;
            int y = 0;
            while (y < rowCount) {
                int x = 0;

                while (x < cols) {
                    // A stored byte of -1 widens to int -1, and -1 & 0x3FFF gives 16383, so empty
                    // tiles are skipped.
                    int disTileIndex = (foregroundLayer[x + w * y] & 0x3FFF); // 16383 表示空格
                    if (disTileIndex != 16383)
                        SpriteSet.drawImageAligned(g, this.miniTileImages[disTileIndex], 0, 0, 12, 12, 0, x * 12, y * 12, 0);
                    x += 1;
                }
                y += 1;
            }
        } catch (Exception e) {
            // After a drawing error the partly drawn image still goes through the transparency
            // pass.
            System.out.println("生成小地图错误");
        }

        int w2 = img.getWidth();
        int h2 = img.getHeight();
        int[] rgb = new int[w2 * h2]; // 将白色像素设为透明
        img.getRGB(rgb, 0, w2, 0, 0, w2, h2);

        for (int x = 0; x < w2; x += 1) {
            for (int y = 0; y < h2; y += 1) {
                // For example, 0xFFFFFFFF & 0x00FFFFFF = 0x00FFFFFF: same colour, zero alpha.
                if (this.transparentColor == rgb[y * w2 + x])
                    rgb[y * w2 + x] &= 0x00FFFFFF;
            }
        }
        // Passing true makes the new image honour the cleared alpha bytes.
        img = Image.createRGBImage(rgb, w2, h2, true);
        return img;
    }

    /**
     * Reads bw·bh - 1 block files from strArr, one per non-empty cell; every file must share the
     * same size because all blocks are placed on one grid.
     */
    private void loadLayers(String[] strArr, int bw, int bh, int emptyIndex) {
        try {
            byte[][] terrainBlocks = new byte[(bw * bh - 1)][];
            byte[][] decorBlocks = new byte[(bw * bh - 1)][];
            byte[][] cellBlocks = new byte[(bw * bh - 1)][];

            // foreach map data
            for (int i = 0; i < (bw * bh - 1); i += 1) {
                DataInputStream din = new DataInputStream("".getClass().getResourceAsStream(strArr[i]));
                mapWidth = din.readUnsignedShort(); // 原始
                mapHeight = din.readUnsignedShort(); // 原始

                if (this.terrainLayer == null) {
                    // These first allocations are sized from the first file and are replaced by
                    // assembleLayer below.
                    this.terrainLayer = new byte[mapWidth * mapHeight * bw * bh];
                }
                if (this.decorLayer == null) {
                    this.decorLayer = new byte[mapWidth * mapHeight * bw * bh];
                }
                if (cellMap == null) {
                    cellMap = new byte[mapWidth * mapHeight * bw * bh];
                }

                byte[] bb = new byte[mapWidth * mapHeight];
                byte[] bb2 = new byte[mapWidth * mapHeight];
                byte[] bb3 = new byte[mapWidth * mapHeight];
                if (terrainBlocks[i] == null) {
                    terrainBlocks[i] = new byte[mapWidth * mapHeight];
                }
                if (decorBlocks[i] == null) {
                    decorBlocks[i] = new byte[mapWidth * mapHeight];
                }
                if (cellBlocks[i] == null) {
                    cellBlocks[i] = new byte[mapWidth * mapHeight];
                }

                // 装配不同图层， 裁剪地图用的
                for (int y = 0; y < mapHeight; y += 1) {
                    for (int x = 0; x < mapWidth; x += 1) {
                        int value = din.readUnsignedShort();
                        // Only the low 8 bits are kept: 300 becomes 44, and 0xFFFF becomes -1, the
                        // empty value.
                        bb[x + mapWidth * y] = (byte)value;
                    }
                }
                for (int y = 0; y < mapHeight; y += 1) {
                    for (int x = 0; x < mapWidth; x += 1) {
                        int value = din.readUnsignedShort();
                        bb2[x + mapWidth * y] = (byte)value;
                    }
                }
                for (int y = 0; y < mapHeight; y += 1) {
                    for (int x = 0; x < mapWidth; x += 1) {
                        byte value = din.readByte();
                        bb3[x + mapWidth * y] = value;
                    }
                }
                din.close();
                System.arraycopy(bb, 0, terrainBlocks[i], 0, bb.length);
                System.arraycopy(bb2, 0, decorBlocks[i], 0, bb2.length);
                System.arraycopy(bb3, 0, cellBlocks[i], 0, bb3.length);
            }

            // 构建整张关卡地图
            this.terrainLayer = assembleLayer(bw, bh, terrainBlocks, mapWidth, mapHeight, emptyIndex);
            this.decorLayer = assembleLayer(bw, bh, decorBlocks, mapWidth, mapHeight, emptyIndex);
            cellMap = assembleLayer(bw, bh, cellBlocks, mapWidth, mapHeight, emptyIndex);

            // Afterwards the segment fields hold the block size and mapWidth the whole map:
            // 10-tile blocks on two columns give mapWidth 20.
            segmentWidth = mapWidth;
            segmentHeight = mapHeight;
            mapWidth *= bw;
            mapHeight *= bh;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 复制图层
    private byte[] assembleLayer(int cols, int rowCount, byte[][] blocks, int blockWidth, int blockHeight, int emptyIndex) {
        // Room for cols by rowCount blocks, each blockWidth by blockHeight bytes.
        byte[] result = new byte[rowCount * blockHeight * (cols * blockWidth)];

        for (int i = 0; i < cols * rowCount; i += 1) {

            byte[] block = null;

            // The empty cell reuses one loaded block array, overwritten with -1 in place; with
            // emptyIndex 2, cell 0 has already copied blocks[0] by then.
            if (i == emptyIndex) { // 空出的宫格
                int j = 0;
                if (emptyIndex != 0) {
                    j = 0;
                    block = blocks[j];
                }
                else {
                    j = 1;
                    block = blocks[j];
                }
                for (int k = 0; k < blocks[j].length; k += 1) {
                    block[k] = -1;
                }
            } else if (emptyIndex < i) {
                block = blocks[i - 1];
            } else {
                block = blocks[i];
            }
            byte[] src = block;

            // The destination offset is blockCol·blockWidth plus blockRow whole block rows: for
            // cell 3 with 10-by-8 blocks on 2 columns, 10 + 1·10·2·8 = 170.
            int blockCol = i % cols;
            int blockRow = i / cols;

            // 关卡地图背景大块 result
            copyBlock(result, src, blockCol * blockWidth + blockRow * blockWidth * cols * blockHeight, blockWidth, blockHeight, cols);

        }
        return result;
    }

    /**
     * 将数据块逐行复制到目标图层
     */
    private static byte[] copyBlock(byte[] dest, byte[] src,
                                    int offset, int width, int height, int cols) {
        // The destination row stride width·cols equals the full map width; dest itself is
        // returned, so the callers' reassignments keep the same array.
        int i = 0;
        while (i < height) {
            System.arraycopy(src, 0 + i * width, dest, offset + i * width * cols, width);
            i += 1;
        }
        return dest;
    }


    /**
     * 地图切片
     */
    private static Image[] splitSheet(String path, Image[] images, int size) {
        try {
            Image img = ImageUtil.loadImage(path);
            // Partial tiles at the right and bottom edges are dropped: a 128-by-64 sheet with size
            // 32 gives 4·2 = 8 images, numbered y·4 + x.
            int cols = img.getWidth() / size;
            int rowCount = img.getHeight() / size;
            images = new Image[cols * rowCount];
            int y = 0;
            while (y < rowCount) {
                int x = 0;
                while (x < cols) {
                    images[y * cols + x]
                            = Image.createImage(img, x * size, y * size, size, size, 0);
                    x += 1;
                }
                y += 1;
            }
        } catch (Exception ex) {
            // On failure the array passed in is returned, which is null when the constructor's
            // field is still unset.
            ex.printStackTrace();
        }
        return images;
    }

    // 绘制地图
    public final void drawMapLayer(Graphics g, int offsetX, int offsetY, int layerIndex, int mode) {
        g.setClip(0, 0, screenWidth, screenHeight);

        byte[] layer = null;

        switch (layerIndex) {
            case 0:
                layer = this.terrainLayer;
                break;
            case 1:
                layer = this.decorLayer;
                break;
            case 2:
                layer = cellMap;
                break;
        }
        // offsetX is the negated scroll: offsetX -100 gives startCol 3, whose tile is drawn at 96
        // - 100 = -4.
        int startCol = -offsetX / 32;
        int startRow = -offsetY / 32;
        int endCol = startCol + this.viewColumns;
        int endRow = startRow + this.viewRows;
        for (int row = startRow; row < endRow; row += 1) {
            if (row >= 0 && row < mapHeight) {
                for (int col = startCol; col < endCol; col += 1) {
                    if (col >= 0 && col < mapWidth) {
                        boolean condition = false;
                        // A tile is drawn only when it also falls inside the window given by
                        // scrollX and scrollY, bounds included, so offsetX and offsetY need to
                        // agree with the scroll for the visible range to be filled.
                        if(col >= scrollX/32 && col <= scrollX/32 + Config.screenWidth/32){
                            if (row >= scrollY/32 && row <= scrollY/32 + Config.screenHeight/32) {
                                condition = true;
                            }
                        }
                        if (condition) {
                            int disTileIndex = (layer[col + mapWidth * row] & 0x3FFF);
                            // 地图底层
                            if (disTileIndex != 16383)
                                SpriteSet.drawImageAligned(g, this.tileImages[disTileIndex], 0, 0, 32, 32, 0, (col << 5) + offsetX, (row << 5) + offsetY, 0);
                        }
                    }
                }
            }
        }
    }


    /**
     * 绘制关卡里行走的角色人物
     */
    public final void drawEntities(Graphics g, Character[] characters) {

        // Characters are drawn relative to the icon's current screen position, so during a slide
        // their markers move with the icon.
        for (int cell = 0; cell < this.entities.length; cell += 1) {
            if (this.entities[cell] != null) {
                // 绘制宫格图
                SlidingIcon slideIcon = this.entities[cell];
                int pos[] = slideIcon.getScreenPosition();
                g.drawImage(slideIcon.image, pos[0], pos[1], 0);

                // 行走的角色
                for (int i = 0; i < characters.length; i += 1) {
                    if (characters[i] != null) {
                        int posX = characters[i].getPosX();
                        int posY = characters[i].getPosY();
                        boolean facingRight = characters[i].isFacingRight();
                        // Same cell index as cellIndexOf, computed inline.
                        int cellIndex = posX / (segmentWidth << 5) + posY / (segmentHeight << 5) * this.columns;

                        if (cell == cellIndex) {
                            int offsetX = 0;
                            int offsetY = 0;
                            // Slots 1 and 2 are lifted by 4 and 2 pixels on top of their offsets.
                            if (i == 0) {
                                offsetX = this.entityOffsetX0;
                                offsetY = this.entityOffsetY0;
                            }
                            if (i == 1) {
                                offsetX = this.entityOffsetX1;
                                offsetY = this.entityOffsetY1 - 4;
                            }
                            if (i == 2) {
                                offsetX = this.entityOffsetX2;
                                offsetY = this.entityOffsetY2 - 2;
                            }

                            int cellPos[] = this.entities[cellIndex].getScreenPosition();

                            // markerImages is indexed by character slot, so it needs at least as
                            // many entries as characters.
                            if (markerImages[i] != null) {
                                // 绘制角色图标，主角朝左时镜像
                                int rx = Sprite.TRANS_NONE;
                                if (i == 0 && (!facingRight)) {
                                    rx = Sprite.TRANS_MIRROR;
                                }
                                // With the bottom-centre anchor the marker stands on the point at
                                // its offset, shifted up by half the marker width and down by 12
                                // pixels.
                                g.drawRegion(markerImages[i], 0, 0, markerImages[i].getWidth(), markerImages[i].getHeight(), rx, cellPos[0] + offsetX, cellPos[1] + offsetY - (markerImages[i].getWidth() >> 1) + 12, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    }
                }
                // Each icon's update runs once per call, after it and its markers are drawn.
                this.entities[cell].update();
            }
        }
    }

    // 闪烁
    public final void tickAlternate() {
        // Every 5 calls, the lagging previousState picks the next state: starting from state 1
        // with previousState 0, successive steps give 1, 0, 0, 1, 1, so state flips every 10
        // calls. With previousState -1, as right after construction, neither branch runs.
        this.tickCounter ++;
        if (this.tickCounter == 5) {
            if (this.previousState == 0) {
                setState(1);
            }
            else if (this.previousState == 1) {
                setState(0);
            }
            this.tickCounter = 0;
        }
    }

    // 计时结束后复位状态
    public final void tickExpire() {
        // After 10 calls this sets state to 0 directly, leaving previousState as it was.
        this.tickCounter ++;
        if (this.tickCounter == 10) {
            state = 0;
            this.tickCounter = 0;
        }
    }

    /**
     * 设置选中宫格图中的人物摆放位置
     */
    public final void setEntityOffset(int posX, int posY, int index) {
        // Only slots 0 to 2 are stored; other indexes change nothing.
        if (index == 0) {
            // This scales the position inside the cell to the icon size. For example, with
            // segmentWidth 10 (320 px), posX 480 and iconWidth 115, the result is 115·160/320 = 57.
            this.entityOffsetX0
                    = (iconWidth * (posX % (segmentWidth << 5)))
                    / (segmentWidth << 5);
            this.entityOffsetY0
                    = (iconHeight * (posY % (segmentHeight << 5)))
                    / (segmentHeight << 5);
        }
        else if (index == 1) {
            this.entityOffsetX1
                    = (iconWidth * (posX % (segmentWidth << 5)))
                    / (segmentWidth << 5);
            this.entityOffsetY1
                    = (iconHeight * (posY % (segmentHeight << 5)))
                    / (segmentHeight << 5);
        }
        else if (index == 2) {

            this.entityOffsetX2
                    = (iconWidth * (posX % (segmentWidth << 5)))
                    / (segmentWidth << 5);
            this.entityOffsetY2
                    = (iconHeight * (posY % (segmentHeight << 5)))
                    / (segmentHeight << 5);
        }
    }

    private void swapCells(int from, int to) {

        // The row stride segmentWidth·columns is mapWidth: for cell 3 with 10-by-8 blocks,
        // 1·10·2·8 + 1·10 = 170, which is tile (10, 8).
        int fromOffset = from / this.columns * segmentWidth * this.columns * segmentHeight + from % this.columns * segmentWidth;
        int toOffset = to / this.columns * segmentWidth * this.columns * segmentHeight + to % this.columns * segmentWidth;

        // Each layer copies the from block over the to block; the from block is then blanked
        // below.
        byte[] terrain = extractLayer(this.terrainLayer, fromOffset, segmentWidth, segmentHeight);
        this.terrainLayer = copyBlock(this.terrainLayer, terrain, toOffset, segmentWidth, segmentHeight, this.columns);
        byte[] decor = extractLayer(this.decorLayer, fromOffset, segmentWidth, segmentHeight);
        this.decorLayer = copyBlock(this.decorLayer, decor, toOffset, segmentWidth, segmentHeight, this.columns);
        byte[] cells = extractLayer(cellMap, fromOffset, segmentWidth, segmentHeight);
        cellMap = copyBlock(cellMap, cells, toOffset, segmentWidth, segmentHeight, this.columns);

        // cells is reused as a block of -1s once it has been written. The cell just vacated
        // becomes empty in all three layers.
        for (int k = 0; k < cells.length; k += 1) {
            cells[k] = -1;
        }

        this.terrainLayer = copyBlock(this.terrainLayer, cells, fromOffset, segmentWidth, segmentHeight, this.columns);
        this.decorLayer = copyBlock(this.decorLayer, cells, fromOffset, segmentWidth, segmentHeight, this.columns);
        cellMap = copyBlock(cellMap, cells, fromOffset, segmentWidth, segmentHeight, this.columns);
    }

    /**
     * Reads h rows of w bytes with row stride mapWidth, the reverse of copyBlock with cols =
     * columns.
     */
    private byte[] extractLayer(byte[] layer, int offset, int w, int h) {
        byte[] bs = new byte[w * h];

        int y = 0;
        while (y < h) {
            System.arraycopy(layer, offset + y * mapWidth, bs, y * w, w);
            y += 1;
        }
        return bs;
    }


    /**
     * 查找标记为 5 的格子中心位置
     */
    public static int[] findMarkerPosition(int mark) {
        // If no cell holds 5, index stays 0 and the result is (16, 16), the centre of the first
        // tile.
        int index = 0;
        for (int i = 0; i < cellMap.length; i += 1) {
            if (cellMap[i] == 5) {
                index = i;
                break;
            }
        }
        int col = index % mapWidth;
        int row = index / mapWidth;
        // Adding 16 gives the tile centre: with mapWidth 20, index 45 is column 5, row 2, so (176,
        // 80).
        int x = (col << 5) + 16;
        int y = (row << 5) + 16;
        return new int[]{x, y};
    }


    public static final byte tileAtPixel(int x, int y) {
        byte tile = 0;

        // y equal to 0 also counts as outside and gives -1.
        if (y >= mapHeight << 5 || y <= 0) {
            return -1;
        }

        try {
            // Other exceptions, such as cellMap still being null, fall to the empty catch and
            // return 0.
            tile = cellMap[y / 32 * mapWidth + x / 32];
        } catch (ArrayIndexOutOfBoundsException ex) {
            return -1;
        }
        catch (Exception ex) {

        }
        return tile;
    }

    public static final byte tileAtGrid(int col, int row) {
        byte tile = 0;

        // row equal to mapHeight passes this test; for col 0 or more its index then lies past the
        // end of cellMap and the catch returns -1.
        if (row > mapHeight || row < 0) {
            return -1;
        }

        try {
            tile = cellMap[row * mapWidth + col];
        } catch (ArrayIndexOutOfBoundsException ex) {
            return -1;
        }
        catch (Exception ex) {

        }
        return tile;
    }

    public static final byte[] getCellData() {
        // The array itself is returned, so callers see later swaps.
        return cellMap;
    }

    public static final int getPixelWidth() {
        return mapWidth << 5;
    }

    public static final int getPixelHeight() {
        return mapHeight << 5;
    }

    public static final int getTileColumns() {
        return mapWidth;
    }


    /**
     * One-shot camera nudges: 0 up, 1 down, 2 left, 3 right; each is cleared when used and only
     * the first set flag is handled per call.
     */
    public static boolean[] scrollFlags = new boolean[4]; // 预设镜头标志位 Flag
    public static int scrollX = 0;
    public static int scrollY = 0;

    /**
     * 镜头跟随玩家
     */
    public static void trackHero(Character character) {
        // First centres on the character minus the camera offset without clamping; a set flag then
        // nudges the view by the character's maxSpeed through the clamping setters.
        setScroll(character.getPosX() - Config.cameraOffsetX,
                character.getPosY() - Config.cameraOffsetY);

        int speed = character.maxSpeed;
        int nx = scrollX;
        int ny = scrollY;

        // 跟随角色移动
        if (scrollFlags[0]) {
            scrollFlags[0] = !scrollFlags[0];

            ny = scrollY;

            // Scrolls up only if the view stays at or above 0 and the character is no lower than
            // centerY from the map's bottom.
            if ((ny -= speed) >= 0) {

                if (character.getPosY() <= (mapHeight << 5) - Config.centerY)
                    setScrollY(ny);
                return;
            }
        }
        else if (scrollFlags[1]) {

            scrollFlags[1] = !scrollFlags[1];

            ny = scrollY;
            // Scrolls down only if the view stays within the map's height and the character is at
            // least centerY from the top.
            if ((ny += speed) <= (mapHeight << 5) - Config.screenHeight) {

                if (character.getPosY() >= Config.centerY)
                    setScrollY(ny);
                return;
            }
        }
        else if (scrollFlags[2]) {

            scrollFlags[2] = !scrollFlags[2];

            nx = scrollX;
            // Scrolls left only if the view stays at or right of 0 and the character is no closer
            // than centerX to the map's right edge.
            if ((nx -= speed) >= 0) {

                if (character.getPosX() <= (mapWidth << 5) - Config.centerX)
                    setScrollX(nx);
                return;
            }
        }
        else if (scrollFlags[3]) {

            scrollFlags[3] = !scrollFlags[3];
            nx = scrollX;
            // Scrolls right only if the view stays within the map's width and the character is at
            // least centerX from the left.
            if ((nx += speed) <= (mapWidth << 5) - Config.screenWidth) {

                if (character.getPosX() >= Config.centerX)
                    setScrollX(nx);
                return;
            }
        }
    }

    public static int getScrollX() {
        return scrollX;
    }

    public static int getScrollY() {
        return scrollY;
    }

    private static void setScrollX(int x) {
        // Clamps to 0 to map width minus screen width, for example 1280 - 240 = 1040; on a map
        // narrower than the screen the upper bound is negative and wins.
        if (x < 0) {
            x = 0;
        }
        scrollX = x;
        if (scrollX > (mapWidth << 5) - Config.screenWidth) {
            scrollX = (mapWidth << 5) - Config.screenWidth;
        }

    }

    private static void setScrollY(int y) {
        if (y < 0) {
            y = 0;
        }
        scrollY = y;
        if (scrollY > (mapHeight << 5) - Config.screenHeight) {
            scrollY = (mapHeight << 5) - Config.screenHeight;
        }

    }

    public static void setScroll(int x, int y) {
        // Unlike setScrollX and setScrollY this sets both values without clamping.
        scrollX = x;
        scrollY = y;
    }
}
