/**
 * One grid cell or one falling bonus piece. KitchenCanvas makes them once in init() and only
 * changes their fields afterwards.
 */
public final class Tile {
    public int state;
    public int type;
    public int flash;
    public int falling;
    public int swapDir;
    public int col;
    public int row;
    public int fallRow;
}
