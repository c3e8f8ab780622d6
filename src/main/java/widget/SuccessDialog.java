package widget;

import android.content.Context;
import android.content.DialogInterface;

import com.garmetra.extender.BasePageView;
import com.garmetra.extender.R;
import com.garmetra.extender.obj.ScheduleSettingPage;

/**
 * Tells that a schedule change was taken; closing it returns to the schedule settings page, so the
 * list shows the change.
 */
public class SuccessDialog extends MessageDialog {

	public SuccessDialog(final Context context) {
		super(context, context.getString(R.string.success));
		// A new page reloads its rows from the selected band, so it shows what the device's reply
		// stored.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ScheduleSettingPage.open(context, BasePageView.PageAnimation.LEFT_IN);
			}
		});
	}
}
