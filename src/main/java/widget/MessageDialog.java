package widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garmetra.extender.R;

/**
 * A message with an OK button. OK cancels the dialog, so callers act in their cancel listeners.
 */
public class MessageDialog extends Dialog {

	public MessageDialog(Context context, String message) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.own_dialog_message);
		((TextView) findViewById(R.id.message_text)).setText(message);
		findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is cancel, not dismiss, so cancel listeners such as SuccessDialog's run
				// when OK is pressed.
				cancel();
			}
		});
	}

	/**
	 * The title view comes from the content view set in the constructor.
	 */
	public void setTitleText(String title) {
		TextView titleView = (TextView) findViewById(R.id.message_title);
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}
}
