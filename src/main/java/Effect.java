/**
 * An ingredient flying from a cleared run to its shelf. Positions and steps are in hundredths of
 * a pixel.
 */
public final class Effect {
    public boolean active;
    public boolean toLine;
    public int kind;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int age;
}
