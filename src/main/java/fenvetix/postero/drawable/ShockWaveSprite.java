/*
 * ShockWaveSprite is a sprite whose size grows from a minimum towards a maximum while its alpha
 * falls from 1 over a set lifespan. Both constructors build the base sprite at minSize and give it
 * a random tilt about an axis in the XY plane; update then advances age and pushes the new alpha
 * and scale into the sprite.
 */
package fenvetix.postero.drawable;

import android.content.Context;

import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.Vector3D;

public class ShockWaveSprite extends Sprite {

	private float _lifeSpan;
	private float _age;
	private float _size;
	private float _minSize, _maxSize;

	public ShockWaveSprite(Vector3D pos, Vector3D vel, float minSize,
			float maxSize, float lifeSpan, float zDepth, int textureHandle) {
		super(pos, vel, minSize, minSize, zDepth, textureHandle);

		_size = minSize;
		_minSize = minSize;
		_maxSize = maxSize;
		_age = 0;
		_lifeSpan = lifeSpan;

		// The tilt is 50 to 80 degrees here, 30 to 80 degrees in the other constructor; each axis
		// component lies in [-0.5, 0.5).
		float rot = (float) (Math.random() * 30.0f + 50.0f);
		super.setRotation(rot, (float) Math.random() - 0.5f,
				(float) Math.random() - 0.5f, 0.0f);
	}
	
	public ShockWaveSprite(Context context, Vector3D pos, Vector3D vel, float minSize,
			float maxSize, float lifeSpan, float zDepth, int textureHandle, OptionsDef opt) {
		super(context, pos, vel, minSize, minSize, zDepth, textureHandle, opt);

		_size = minSize;
		_minSize = minSize;
		_maxSize = maxSize;
		_age = 0;
		_lifeSpan = lifeSpan;

		float rot = (float) (Math.random() * 50.0f + 30.0f);
		super.setRotation(rot, (float) Math.random() - 0.5f,
				(float) Math.random() - 0.5f, 0.0f);
	}

	public boolean update(double elapsedMilliSec) {
		_age += elapsedMilliSec;

		// Size starts at _minSize with a change of _maxSize - _minSize spread over _lifeSpan;
		// alpha starts at 1 with a change of -1 over the same span.
		_size = MathUtils.linearScale(_age, _minSize, _maxSize - _minSize,
				_lifeSpan);
		float alpha = MathUtils.linearScale(_age, 1.0f, -1.0f, _lifeSpan);

		super.setAlpha(alpha);

		// The base sprite was made at minSize, so scale is relative to it: minSize 2 and size 6
		// give a scale of 3.
		float scale = _size / _minSize;
		super.setScale(scale);

		// Always returns true; age never ends the sprite here.
		return true;
	}

}
