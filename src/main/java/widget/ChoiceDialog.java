package widget;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog whose content the caller sets; the style names how it is meant to look.
 */
public class ChoiceDialog extends Dialog {

	public enum DialogStyle {
		alert
	}

	public ChoiceDialog(Context context, int theme, DialogStyle style) {
		// No content view is set here, so the caller must supply one.
		super(context, theme);
	}
}
