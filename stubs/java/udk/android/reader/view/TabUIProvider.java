/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view), whose native renderer
 * is not available: only the members the engine's Java classes call.
 */
package udk.android.reader.view;

import android.view.View;

/** Shows the PDF UI's tab contents (annotation, attachment or media lists) in the host's own UI. */
public interface TabUIProvider {
	boolean isActivated();

	void uiActivate(View contentView);

	void uiDeactivate();
}
