/*
 * Options screen that shows the stored OptionsDef in two widgets and writes them back. onCreate
 * fetches the options from Provider and sets the lighting checkbox and the detail radio button.
 * onPause reads both widgets into the same object and saves it through Provider, so leaving the
 * screen is the only point where changes are saved.
 */
package fenvetix.postero;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.Provider;

public class OptionsActivity extends Activity {
	private OptionsDef _options;
	
	private CheckBox chkLighting;
	private RadioGroup rgDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		this.chkLighting = (CheckBox)this.findViewById(R.id.chkLighting);
		this.rgDetail = (RadioGroup)this.findViewById(R.id.rgDetail);
		_options = Provider.getOptions(this.getApplicationContext());
		this.chkLighting.setChecked(_options.enableLighting);
		// Detail levels 1 to 3 select their own button; 0 and any other value fall through to
		// detail0.
		if (_options.detail==3) {
			this.rgDetail.check(R.id.detail3);
		} else if (_options.detail==2) {
				this.rgDetail.check(R.id.detail2);
		} else if (_options.detail==1) {
				this.rgDetail.check(R.id.detail1);
		} else {
			this.rgDetail.check(R.id.detail0);
		}
	}




	@Override
	protected void onPause() {
		super.onPause();
		
		// Mapped back in reverse order; if no button is checked, the id matches none of them and
		// detail becomes 0.
		if (this.rgDetail.getCheckedRadioButtonId()==R.id.detail3) {
			_options.detail = 3;
		} else if (this.rgDetail.getCheckedRadioButtonId()==R.id.detail2) {
			_options.detail = 2;
		} else if (this.rgDetail.getCheckedRadioButtonId()==R.id.detail1) {
			_options.detail = 1;
		} else {
			_options.detail = 0;
		}
		
		_options.enableLighting=this.chkLighting.isChecked();
		
		Provider.saveOptions(this.getApplicationContext(), _options);
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options, menu);
		return true;
	}

}
