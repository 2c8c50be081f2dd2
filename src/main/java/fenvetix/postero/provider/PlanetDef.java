/*
 * Describes one planet or black hole: position, a mass-scaled gravity term, radius, optional outer
 * radius, colour, rings, atmosphere and volcano. detectCollision tests a movement segment first
 * against the body, then against the outer radius, and reports which one was hit.
 */
package fenvetix.postero.provider;

public class PlanetDef implements IObstacle {
	/**
	 * mG = mass * G is computed once in the constructor, so a later change to mass does not update
	 * it.
	 */
	private final float G = 0.0967384f;
	private static final float MAX_ROTATION_RATE = 0.01f;

	private int _uniqueID;

	private float _radius;

	private Integer _textureResourceID = null;
	private float _outerRadius;
	private boolean _blackHole;

	private boolean _hasRings;
	private Integer _ringTextureResourceID;
	private float _ringScale;

	private VolcanoDef _volcanoDef;

	private float[] _color;
	private float _rotationRate;

	public class AtmosphereDef{
		public float height;
		public float thickness;
		public float[] colour;
	}
	private AtmosphereDef _atmosphere;

	float mass;
	Vector3D position;
	private float mG;

	public PlanetDef(int uniqueID, float mass, Vector3D v, float radius, float[] color){
		this.mass = mass;
		position = v;
		mG = mass*G;
		_color = color;
		_radius = radius;
		cr = new CollisionResult();
		_uniqueID = uniqueID;
		// Math.random()*2 - 0.5 lies in [-0.5, 1.5), so the rate lies in [-0.005, 0.015) and is
		// positive three times in four.
		_rotationRate = (float)(Math.random()*2-0.5)*MAX_ROTATION_RATE;
	}

	public void setColor(float[] color){
		_color = color;
	}

	public void setAtmosphere(AtmosphereDef atmosphere){
		_atmosphere = atmosphere;
	}

	public AtmosphereDef getAtmosphere(){
		return _atmosphere;
	}

	public int getID() {
		return _uniqueID;
	}

	public float getMG(){
		return mG;
	}

	public Vector3D getPosition() {
		return position;
	}

	public float getOuterRadius() {
		return _outerRadius;
	}

	public void setOuterRadius(float outerRadius) {
		this._outerRadius = outerRadius;
	}

	public boolean getIsBlackHole() {
		return _blackHole;
	}

	public void setIsBlackHole(boolean isBlackHole) {
		this._blackHole = isBlackHole;
	}

	public float getRadius() {
		return _radius;
	}

	public float[] getColor() {
		return _color;
	}

	public float getRotationRate() {
		return _rotationRate;
	}

	public Integer getTextureResourceID() {
		return _textureResourceID;
	}

	public void setTextureResourceID(Integer textureResourceID) {
		this._textureResourceID = textureResourceID;
	}

	/**
	 * hasRings is unboxed, so it must not be null.
	 */
	public void setRings(Boolean hasRings, Integer ringTexture, float ringScale) {
		_hasRings = hasRings;
		_ringTextureResourceID = ringTexture;
		_ringScale = ringScale;
	}

	public boolean getHasRings(){
		return _hasRings;
	}

	public Integer getRingTextureResourceID() {
		return _ringTextureResourceID;
	}

	public float getRingScale() {
		return _ringScale;
	}
	
	public void setVolcano(VolcanoDef volcanoDef){
		this._volcanoDef = volcanoDef;
	}
	
	public VolcanoDef getVolcanoDef(){
		return _volcanoDef;
	}

	/**
	 * Every detectCollision call shares this one result and overwrites it, so read it before the
	 * next call.
	 */
	CollisionResult cr;
	@Override
	public CollisionResult detectCollision(Vector3D start, Vector3D end, Float playerRadius) {
		//check collision with the planet and return the collision result

		cr.collisionPosition = null;
		cr.outerRadius = false;
		//check potential collisions
		float r = _radius;
		// The player's radius widens the body radius but not the outer radius tested below.
		if(playerRadius != null)
			r += playerRadius;
		cr.collisionPosition = MathUtils.collideLineCircle(start, end, position, r);
		// The outer test runs only when the body was missed and an outer radius above 0.0001 is
		// set. outerRadius is true only when the outer radius alone was hit.
		if(cr.collisionPosition == null && _outerRadius > 0.0001f){
			//check the outer radius, e.g. for black hole gravity pull
			cr.collisionPosition = MathUtils.collideLineCircle(start, end, position, _outerRadius);
			if(cr.collisionPosition != null){
                cr.outerRadius = true;
            }
		}
		return cr;
	}
}
