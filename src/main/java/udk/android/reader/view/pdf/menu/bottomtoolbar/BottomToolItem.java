/*
 * Provides a padded LinearLayout that holds one square icon of the large icon size, with each
 * subclass supplying that icon through createIconView; every constructor runs initView, which sets
 * the padding and adds the icon.
 */
package udk.android.reader.view.pdf.menu.bottomtoolbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import udk.android.reader.res.DrawingResourceService;

/**
 * 기본 뷰. 이 기본 뷰의 서브클래스에서 아이콘을 지정한다.
 */
public abstract class BottomToolItem extends LinearLayout {

	public BottomToolItem(Context context) {
		super(context);
		initView(context);
	}
	
	public BottomToolItem(Context context, AttributeSet set) {
		super(context, set);
		initView(context);
	}
	
	@SuppressLint("NewApi")
	public BottomToolItem(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		initView(context);
	}
	
	/**
	 * Called from initView while the superclass constructor is still running, so an implementation
	 * must not rely on its own class's instance fields, which are not yet assigned at that point.
	 */
	abstract View createIconView();
	
	private void initView(Context context) {
		int paddingSize = DrawingResourceService.getInstance().getSizePxDefaultPadding(context);
		int iconSize = DrawingResourceService.getInstance().getSizePxIconLarge(context);
		
		this.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		
		LayoutParams lp = new LayoutParams(iconSize, iconSize);
		
		this.addView(createIconView(), lp);
	}
}
