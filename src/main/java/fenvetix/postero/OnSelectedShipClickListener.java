package fenvetix.postero;

/**
 * Callback base class; subclass it and override onClick.
 */
public class OnSelectedShipClickListener {
	/**
	 * 
	 * @param index The index of the selected ship.
	 */
	public void onClick(int index) {
		// Override me!
	}
}
