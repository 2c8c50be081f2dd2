package fenvetix.postero.provider;

// vertex with position and colour
public class SVertex {
    /**
     * Position coordinates.
     */
    public float x;
    public float y;
    public float z;
    /**
     * Colour components.
     */
    public float r;
    public float g;
    public float b;
}
