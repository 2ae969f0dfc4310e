/**
 * Single callback for painting a rectangular area.
 */
public interface Paintable {
    void paint(int x, int y, int width, int height);
}
