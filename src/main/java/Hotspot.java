/**
 * Tags a kind-1 map area with a numeric id fixed at construction and turns that id into display
 * text. Ids 1 to 13 each pick one string index passed to GameCanvas.instance.localize, rising from
 * 48 for id 1 to 69 for id 13 with some indices skipped; for example, id 3 asks for 51. Any other
 * id, including 0 or a negative value, returns a fixed English fallback message instead of calling
 * localize. The rectangle, the containment test and the activation flag all come from MapArea, so
 * a hotspot is placed and tested like any other area.
 */
public final class Hotspot extends MapArea {
    private int hotspotId;

    public Hotspot(int x, int y, int w, int h, int hotspotId) {
        super(x, y, w, h, 1);
        this.hotspotId = hotspotId;
    }

    public final int getHotspotId() {
        return this.hotspotId;
    }

    public final String getDescription() {
        String s;
        switch (this.hotspotId) {
            case 1: {
                s = GameCanvas.instance.localize(48);
                break;
            }
            case 2: {
                s = GameCanvas.instance.localize(50);
                break;
            }
            case 3: {
                s = GameCanvas.instance.localize(51);
                break;
            }
            case 4: {
                s = !GameCanvas.controlSwapped ? GameCanvas.instance.localize(55) : GameCanvas.instance.localize(55);
                break;
            }
            case 5: {
                s = GameCanvas.instance.localize(57);
                break;
            }
            case 6: {
                s = GameCanvas.instance.localize(59);
                break;
            }
            case 7: {
                s = !GameCanvas.controlSwapped ? GameCanvas.instance.localize(63) : GameCanvas.instance.localize(63);
                break;
            }
            case 8: {
                s = GameCanvas.instance.localize(64);
                break;
            }
            case 9: {
                s = GameCanvas.instance.localize(65);
                break;
            }
            case 10: {
                s = GameCanvas.instance.localize(66);
                break;
            }
            case 11: {
                s = GameCanvas.instance.localize(67);
                break;
            }
            case 12: {
                s = GameCanvas.instance.localize(68);
                break;
            }
            case 13: {
                s = GameCanvas.instance.localize(69);
                break;
            }
            default: {
                s = "Invalid hotspot id";
            }
        }
        return s;
    }
}
