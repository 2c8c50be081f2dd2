/*
 * Holds a sphere's stack and slice counts, its diameter and an RGBA colour; the shape is fixed at
 * construction, while setColor can replace the colour at any time.
 */
package fenvetix.postero.drawable;

/**
 * The shield sphere a ship keeps while its shield defence is on: its resolution, diameter and
 * colour. Ship creates and colours it; the shield itself is drawn with MyRenderer's shield model.
 */
public class TempSphere {

	private short _stacks, _slices;
	private float _diameter;
	private float[] _color = new float[4];

	public TempSphere(short stacks, short slices, float diameter) {
		_stacks = stacks;
		_slices = slices;
		_diameter = diameter;
	}

	public void setColor(float red, float green, float blue, float alpha) {
		_color[0] = red;
		_color[1] = green;
		_color[2] = blue;
		_color[3] = alpha;
	}
}
