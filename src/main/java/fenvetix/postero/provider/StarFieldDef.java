package fenvetix.postero.provider;

/*
 * Used by the Star field as
 * it's Constructor Variables
 */
public class StarFieldDef
{
    /**
     * Stars are placed inside the box between the min and max bounds.
     */
    public int numStars;
    public float boundMinX;
    public float boundMinY;
    public float boundMinZ;
    public float boundMaxX;
    public float boundMaxY;
    public float boundMaxZ;
    public float warpFactor;

    public StarFieldDef() {
        // Warp factor starts at 1 unless set.
        warpFactor = 1.0f;
    }
}
