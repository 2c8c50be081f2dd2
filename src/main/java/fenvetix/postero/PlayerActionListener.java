package fenvetix.postero;

import android.view.View;

/**
 * A listener class that provides callbacks for a few key players actions.
 * Simply override and map the functions required!
 */
public class PlayerActionListener {
	/**
	 * Every method defaults to a no-op; override only the callbacks you need.
	 */
	public void onSelected(int position, int selection) {
		// Override me!
	}
	
	public void onRemoveClick(int position) {
		// Override me!
	}
	
	public void onAddClick(int position, View v) {
		// Override me!
	}
}
