/**
 * Single callback for the events of an option menu: event flags, then the item's group, id and value.
 */
public interface Paintable {
    void paint(int events, int group, int id, int value);
}
