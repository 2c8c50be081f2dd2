/*
 * Shows a long toast near the bottom of the screen, using the postero_toast layout and the app's
 * font, but only while the given root view is visible.
 */
package fenvetix.postero;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import fenvetix.postero.provider.Provider;

public class PosteroToast {

    public static void ShowToast(Context context, CharSequence text, int duration, ViewGroup rlRoot) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.postero_toast, null);
        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setTypeface(Provider.getFont(context));
        textView.setText(text);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        // The vertical margin is a fraction of the screen height: 0.05 lifts the toast 5% above
        // the bottom edge.
        toast.setMargin(0, (float)0.05);
        // The length is always LENGTH_LONG, whatever duration is passed in.
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        // A toast is built every time, but it is shown only when rlRoot is VISIBLE.
        if (rlRoot.getVisibility() == View.VISIBLE) {
            toast.show();
        }
    }
}
