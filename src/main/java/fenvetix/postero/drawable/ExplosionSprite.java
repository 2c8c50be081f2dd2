/*
 * Animates an explosion sprite that grows and then fades, and that can report itself as a light
 * source. Each update call adds the elapsed time to the age and recomputes size and alpha in two
 * phases, split at 40% of the lifespan. It then pushes alpha, scale and optional rotation to the
 * Sprite base class. Light attenuation is derived from the current alpha and size, so it follows
 * the same animation.
 */
package fenvetix.postero.drawable;

import android.content.Context;

import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.Vector3D;

public class ExplosionSprite extends Sprite implements ILightSource {

	private float _age;
	private float _lifeSpan;
	private float _maxAlpha;
	private float _startAlpha;

	private boolean _lightSource;
	private boolean _collapsing;

	private float _size;
	private float _minSize;
	private float _maxSize;

	private final float TYPICAL_SIZE = 0.5f;

	public ExplosionSprite(Vector3D position, Vector3D velocity, float initialSize, float maxSize, float lifeSpan, float startAlpha, float maxAlpha, int type, boolean collapsing, boolean lightSource) {
		super(position, velocity, initialSize, initialSize, maxAlpha, type);

        _size = initialSize;
        _minSize = initialSize;
        _maxSize = maxSize;
        _age = 0;
        _lifeSpan = lifeSpan;
        _startAlpha = startAlpha;
        _maxAlpha = maxAlpha;
        _lightSource = lightSource;
        _collapsing = collapsing;
	}

	public ExplosionSprite(Context context, Vector3D position, Vector3D velocity, float initialSize, float maxSize, float lifeSpan, float startAlpha, float maxAlpha, int type, boolean collapsing, boolean lightSource, OptionsDef optionsDef) {
		super(context, position, velocity, initialSize, initialSize, maxAlpha, type, optionsDef);

		_size = initialSize;
		_minSize = initialSize;
		_maxSize = maxSize;
		_age = 0;
		_lifeSpan = lifeSpan;
		_startAlpha = startAlpha;
		_maxAlpha = maxAlpha;
		_lightSource = lightSource;
		_collapsing = collapsing;
	}

    public void changePosition(Vector3D pos) {
    	super._position = pos;
    }

	public Vector3D getLightPosition() {
		return super.getPosition();
	}

	public float getLightAttenuation() {
		if (_alpha > 0) {
			// Brighter and larger explosions attenuate less: alpha 0.5 at size 1.0 gives a ratio
			// of 2 and an attenuation of 1 / (0.5 * 2) = 1. When alpha is zero or below, a large
			// constant is returned instead of dividing by zero.
			float sizeRatio = (_size / this.TYPICAL_SIZE);			
			float attenuation = 1.0f / (_alpha * sizeRatio);
			return attenuation;
		}
		else {
			return 1000f;
		}		
	}
	
	public boolean getIsLightSource() {
		return _lightSource;
	}

	private float _rotRate = 0.0f;

	public void setRotationRate(float degPerSec) {
		_rotRate = degPerSec;
	}

	private float _alpha = 1.0f;

	/**
	 * Returns false once the age has passed the lifespan, which tells the caller the sprite is
	 * finished; until then it returns true.
	 */
	public boolean update(double time) {

		// No alpha change unless overridden
		_alpha = 1f;

		_age = (float)(_age + time);

		// First 40% of the lifespan (age below 0.4 when lifeSpan is 1.0): a collapsing explosion
		// eases out to full size by the end of this phase, while a non-collapsing one grows
		// linearly over the whole lifespan. Alpha eases from _startAlpha to _maxAlpha.
		if (_age < _lifeSpan / 2.5f) {
			if (_collapsing) {
				_size = MathUtils.easeOut(_age, _minSize, _maxSize - _minSize, _lifeSpan / 2.5f);
			}
			else {
				_size = MathUtils.linearScale(_age, _minSize, _maxSize - _minSize, _lifeSpan);
			}
			
			_alpha = MathUtils.easeOut(_age, _startAlpha, _maxAlpha - _startAlpha, _lifeSpan / 2.5f);
		}
		else if (_age < _lifeSpan) {
			
			// For the remaining 60%, a collapsing explosion shrinks linearly from _maxSize to the
			// halfway size (min 0.2 and max 1.0 give 0.6). Alpha falls linearly from _maxAlpha to
			// 0 at the end of the lifespan.
			float midSize = (_maxSize - _minSize)/2 + _minSize;
			
			if (_collapsing) {
				_size = MathUtils.linearScale(_age - (_lifeSpan / 2.5f), _maxSize, midSize - _maxSize, _lifeSpan - (_lifeSpan / 2.5f));
			}
			else {
				_size = MathUtils.linearScale(_age, _minSize, _maxSize - _minSize, _lifeSpan);
			}

			_alpha = MathUtils.linearScale(_age - (_lifeSpan / 2.5f), _maxAlpha, -_maxAlpha, _lifeSpan - (_lifeSpan / 2.5f));
		}
		else if (_age > _lifeSpan) {
			return false;
		}

		super.setAlpha(_alpha);

		// Scale is relative to the initial size, which the base class received as its width and
		// height; for example, size 0.6 from 0.2 gives a scale of 3.
		float currentScale = _size / _minSize;
		super.setScale(currentScale);

		// rotate
		if(_rotRate > 0) {
			// Rotation is applied only for a positive rate; a zero or negative rate leaves the
			// angle alone.
			super.setRotation((float)(c_customRotAngle + _rotRate * time), 0.0f, 0.0f, 1.0f);
		}

		return true;
	}

}
