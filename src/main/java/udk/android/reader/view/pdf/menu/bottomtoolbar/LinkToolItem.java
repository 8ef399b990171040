/*
 * Supplies the link tool's icon to BottomToolItem; with only a Context constructor it cannot be
 * inflated from XML, which needs the AttributeSet form.
 */
package udk.android.reader.view.pdf.menu.bottomtoolbar;

import android.content.Context;
import android.view.View;

import udk.android.reader.res.DrawingResourceService;

/**
* 링크 도구 버튼
*/
public class LinkToolItem extends BottomToolItem {

	public LinkToolItem(Context context) {
		super(context);
	}
	
	@Override
	final View createIconView() {
		return DrawingResourceService.getInstance().getIconForToolLink(getContext());
	}
}
