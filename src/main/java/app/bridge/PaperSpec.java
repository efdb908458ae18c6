package app.bridge;

/**
 * Value holder for a paper name, its unit and its width in that unit.
 */
public final class PaperSpec {
    public final String name;
    public final String unit;
    public final float width;

    public PaperSpec(String name, String unit, float width) {
        this.name = name;
        this.unit = unit;
        this.width = width;
    }
}
