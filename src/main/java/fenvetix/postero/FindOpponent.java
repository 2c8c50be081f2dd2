/*
 * Activity that only displays the find-opponent layout, with no further logic.
 */
package fenvetix.postero;

import android.app.Activity;
import android.os.Bundle;

public class FindOpponent extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_opponent);
	}
}
