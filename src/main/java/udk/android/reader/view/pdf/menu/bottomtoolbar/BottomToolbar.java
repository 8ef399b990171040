package udk.android.reader.view.pdf.menu.bottomtoolbar;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Base of the PDF view's bottom toolbars: a LinearLayout that each toolbar fills with its own
 * controls.
 */
public class BottomToolbar extends LinearLayout {

	public BottomToolbar(Context context) {
		super(context);
	}
}
