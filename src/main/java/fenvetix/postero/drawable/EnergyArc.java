/*
 * Produces the vertex and colour arrays for a jagged line between two points, split into a fixed
 * number of segments whose interior joints are pushed off the straight line by random
 * perpendicular offsets. update ages the arc and re-randomises the shape in three cases: after a
 * random delay, on every call when constant mutation is on, or whenever an endpoint has moved. It
 * also raises alpha from 0 to 1 over the lifetime. Effects reads the arrays through the getters
 * after update and draws them as line pairs.
 */
package fenvetix.postero.drawable;

import fenvetix.postero.provider.Vector3D;

/*
* Builds line segments with dynamic geometry to create a flickering energy arc
* */
public class EnergyArc {
    // Colour specification
    private float[] _colour;

    // Number of segments
    private int _segments;

    // Endpoints
    private Vector3D _from;
    private Vector3D _to;

    // Feedback parameters
    private final float _amplitude;
    private float _resultAmplitude;
    private float _alpha;
    private float _rate;
    private float _nextMutate;
    private float _lastMutate;
    private float _life;
    private float _age;
    private float[] vertices;
    private float[] colors;

    private boolean _constantMutate;

    private float
            _mag,
            _vecX,
            _vecY,
            _vecZ;

    public EnergyArc(Vector3D from, Vector3D to, int segments, float amplitude, float rate, float life, float[] colour){
        // Each segment stores its own start and end vertex, so 3 segments take 6 vertices: 18
        // position floats and 24 colour floats.
        vertices = new float[segments * 3 * 2];
        colors = new float[segments * 4 * 2];
        _mag = (float) Math.sqrt(
                ((from.x - to.x) * (from.x - to.x)) +
                        ((from.y - to.y) * (from.y - to.y)) +
                        ((from.z - to.z) * (from.z - to.z))
        );
        _vecX = (to.x - from.x) / _mag;
        _vecY = (to.y - from.y) / _mag;
        _vecZ = (to.z - from.z) / _mag;
        _segments = segments;
        _amplitude = amplitude;
        // Jitter scales with arc length: amplitude 0.15 on an arc of length 2 allows offsets up to
        // 0.3.
        _resultAmplitude = _amplitude * _mag;
        _from = from;
        _to = to;
        _rate = rate;
        _nextMutate = (float) ((Math.random() + 0.5) * _rate);
        _lastMutate = 0.f;
        _life = life;
        _age = 0.f;
        _alpha = 0.f;
        // Only the first three components are read; a null or shorter array falls back to a
        // default colour.
        if(colour != null && colour.length >= 3){
            _colour = colour;
        } else {
            _colour = new float[]{0.4f,0.4f,1.f};
        }
        mutate();
    }

    public void setConstantMutate(boolean mutate){
        _constantMutate = mutate;
    }

    public void update(double deltaT){
        _lastMutate += deltaT;
        _age += deltaT;
        boolean modded = _lastMutate > _nextMutate;

        // Check spacial position update
        if(_from.x != vertices[0] ||
                _from.y != vertices[1] ||
                _from.z != vertices[2] ||
                _to.x != vertices[vertices.length - 3] ||
                _to.y != vertices[vertices.length - 2] ||
                _to.z != vertices[vertices.length - 1]
        ){
            // mutate always writes the exact endpoints into the first and last vertex, so any
            // mismatch means the from or to vector has changed. Direction, length and amplitude
            // are then recomputed, and a new shape is forced.
            _mag = (float) Math.sqrt(
                    ((_from.x - _to.x) * (_from.x - _to.x)) +
                            ((_from.y - _to.y) * (_from.y - _to.y)) +
                            ((_from.z - _to.z) * (_from.z - _to.z))
            );
            _vecX = (_to.x - _from.x) / _mag;
            _vecY = (_to.y - _from.y) / _mag;
            _vecZ = (_to.z - _from.z) / _mag;
            _resultAmplitude = _amplitude * _mag;
            modded = true;
        }

        if(modded || _constantMutate){
            mutate();
            _lastMutate = 0.f;
            _nextMutate = (float) ((Math.random() + 0.5) * _rate);
        }

        // Fade in over the lifetime
        if(_life > 0) {
            // Alpha only reaches the colour array when mutate runs, so it steps up at each
            // re-randomisation. Life 0 or less gives full alpha at once.
            _alpha = _age / _life;
        } else {
            _alpha = 1.f;
        }
        if(_alpha > 1f){
            _alpha = 1.f;
        }
    }

    public float[] getLineCoords(){
        return vertices;
    }

    /**
     * Returns the float array length, not a vertex count; callers divide by 3.
     */
    public float getNumVertices(){
        return vertices.length;
    }

    public float getNumColors(){
        return colors.length;
    }

    public float[] getLineColors(){
        return colors;
    }

    private void mutate(){
        // Set origin
        vertices[0] = _from.x;
        vertices[1] = _from.y;
        vertices[2] = _from.z;
        // The first vertex is always white at alpha 0.5, so the arc's root stays visible while the
        // rest fades in.
        colors[0] = 1.f;
        colors[1] = 1.f;
        colors[2] = 1.f;
        colors[3] = 0.5f;
        // Each pass fills one line segment: start copied from the previous end, end displaced
        for(int i = 1; i <= (_segments * 2) - 1; i += 2) {
            // Copies the previous end vertex as this segment's start so consecutive line pairs
            // meet. For 3 segments: vertex 1 is jittered one third along, vertex 2 copies it,
            // vertex 3 is jittered two thirds along, vertex 4 copies it, and vertex 5 is the exact
            // end.
            if(i > 1){
                vertices[(i-1) * 3]     = vertices[((i-1) * 3) - 3];
                vertices[((i-1) * 3)+1] = vertices[((i-1) * 3) - 2];
                vertices[((i-1) * 3)+2] = vertices[((i-1) * 3) - 1];
                colors[(i-1) * 4]     = _colour[0];
                colors[((i-1) * 4)+1] = _colour[1];
                colors[((i-1) * 4)+2] = _colour[2];
                colors[((i-1) * 4)+3] = _alpha;
            }
            if(i == (_segments * 2) - 1){
                vertices[i * 3]     = _to.x;
                vertices[(i*3)+1] = _to.y;
                vertices[(i*3)+2] = _to.z;
            } else {
                float scalar = (float) (_resultAmplitude * ((Math.random() * 2) - 1));
                float tempX = (float) Math.random();
                float tempY = (float) Math.random();
                float tempZ = (float) Math.random();

                // Crossing a random vector with the unit direction gives a vector perpendicular to
                // the arc. It is normalised below and scaled by a signed random amount up to the
                // result amplitude.
                float normalX = tempY * _vecZ - tempZ * _vecY;
                float normalY = tempZ * _vecX - tempX * _vecZ;
                float normalZ = tempX * _vecY - tempY * _vecX;

                // Calculate magnitude from cross product and multiply
                float mag = (float) Math.sqrt((normalX * normalX) + (normalY * normalY) + (normalZ * normalZ));
                // i is odd, so integer division yields the joint index 1, 2, … exactly before
                // conversion to float.
                float step = (i + 1) / 2;
                vertices[i * 3]     = _from.x + step / _segments * _vecX * _mag + (normalX / mag * scalar);
                vertices[(i * 3)+1] = _from.y + step / _segments * _vecY * _mag + (normalY / mag * scalar);
                vertices[(i * 3)+2] = _from.z + step / _segments * _vecZ * _mag + (scalar * (normalZ / mag));
            }
            colors[i * 4]     = _colour[0];
            colors[(i * 4)+1] = _colour[1];
            colors[(i * 4)+2] = _colour[2];
            colors[(i * 4)+3] = _alpha;
        }
    }
}
