/*
 * Holds three public float components that any caller may write directly. Methods that change the
 * vector work on the receiver itself. A vector handed out by reference, such as a position,
 * therefore changes for everyone holding it. clone, plus and minus are the ways to get an
 * independent vector.
 */
package fenvetix.postero.provider;

/**
 * A mutable 3 component vector. add, multiply, normalize and change work on this vector in place
 * (multiply also returns it, so calls can be chained); plus and minus return a new vector and leave
 * both operands unchanged.
 */
public class Vector3D implements Cloneable {

	public float x, y, z;

	public Vector3D() {
	}

	public Vector3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Vector3D clone() {
		return new Vector3D(x, y, z);
	}

	public void add(Vector3D v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public Vector3D plus(Vector3D v) {
		return new Vector3D(x + v.x, y + v.y, z + v.z);
	}

	public Vector3D minus(Vector3D v) {
		return new Vector3D(x - v.x, y - v.y, z - v.z);
	}

	/**
	 * Scales this vector in place and returns it, not a copy.
	 */
	public Vector3D multiply(double f) {
		// Each product is computed in double and narrowed back to float.
		x = (float) (x * f);
		y = (float) (y * f);
		z = (float) (z * f);
		return this;
	}

	public float modulus() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Scales this vector in place to length 1. A zero vector is left as it is.
	 */
	public void normalize() {
		float m = modulus();
		// For example, (3, 4, 0) has modulus 5 and becomes (0.6, 0.8, 0).
		if (m > 0) {
			x /= m;
			y /= m;
			z /= m;
		}
	}

	public float dot(Vector3D v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public void change(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
