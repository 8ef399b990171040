/*
 * Builds the reader's title bar as a vertical LinearLayout whose only child is a FrameLayout of
 * fixed title height. In that frame a background image sits under a horizontal row holding a
 * hidden button, a title TextView and another hidden button. Both constructors run initViews.
 * Every view gets an id from PDFUIViewEnvironment so other code can look it up with findViewById.
 */
package udk.android.reader.view.pdf.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import udk.android.reader.res.bitmap.BitmapService;
import udk.android.util.SystemUtil;

public class PDFUITitlebar extends LinearLayout {

	public PDFUITitlebar(Context context) {
		super(context);
		this.initViews(context);
	}

	public PDFUITitlebar(Context context, AttributeSet as) {
		super(context, as);
		this.initViews(context);
	}

	private void initViews(Context context){
		this.setId(PDFUIViewEnvironment.ID_TITLE);
		this.setOrientation(LinearLayout.VERTICAL);
		

		// view group
		FrameLayout container = new FrameLayout(context);
		// -1 is MATCH_PARENT, so the frame fills the width, and its height is fixed at
		// SIZE_DIP_TITLE_HEIGHT (45 dp) converted to pixels.
		LinearLayout.LayoutParams titleContainerParams = new LinearLayout.LayoutParams(-1, SystemUtil.dipToPixel(context, PDFUIViewEnvironment.SIZE_DIP_TITLE_HEIGHT));
		this.addView(container, titleContainerParams);
		
		// background
		ImageView bkg = new ImageView(context);
		bkg.setId(PDFUIViewEnvironment.ID_TITLE_BACKGROUND);
		bkg.setBackgroundDrawable(new BitmapDrawable(context.getResources(), BitmapService.getInstance().getIcon("top_back")));
		bkg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// FrameLayout draws its children in the order they are added, so the background must be
		// added before mainbar for the row to draw on top of it.
		container.addView(bkg, new FrameLayout.LayoutParams(-1, -1));
		
		
		LinearLayout mainbar = new LinearLayout(context);
		mainbar.setId(PDFUIViewEnvironment.ID_TITLE_MAINBAR);
		mainbar.setOrientation(LinearLayout.HORIZONTAL);
		mainbar.setGravity(Gravity.CENTER_VERTICAL);
		int padding = SystemUtil.dipToPixel(context, 5);
		mainbar.setPadding(padding, padding, padding, padding);
		container.addView(mainbar, new FrameLayout.LayoutParams(-1, -1));
		
		
		// Both buttons are squares with SIZE_DIP_BUTTON (30 dp) on each side.
		int size = SystemUtil.dipToPixel(context, PDFUIViewEnvironment.SIZE_DIP_BUTTON);
		LinearLayout.LayoutParams btnParams = null;
		
		// list
		ImageView img = new ImageView(context);
		img.setId(PDFUIViewEnvironment.ID_TITLE_MENU_LIST);
		img.setImageBitmap(BitmapService.getInstance().getIcon("butt_list"));
		// A GONE view takes no layout space, so the title text can use the width this button would
		// have taken.
		img.setVisibility(View.GONE);// 미사용
		btnParams = new LinearLayout.LayoutParams(size, size);
		btnParams.weight = 0.0f;
		mainbar.addView(img, btnParams);
		
		// text
		TextView textview = new TextView(context);
		textview.setId(PDFUIViewEnvironment.ID_TITLE_TEXT);
		textview.setSingleLine(true);
		textview.setEllipsize(TextUtils.TruncateAt.END);
		textview.setTextColor(0xFFFFFFFF);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		textview.setGravity(Gravity.CENTER_VERTICAL);
		// A black shadow with radius 3 and no offset gives the white text a halo, so it stays
		// readable on any background.
		textview.setShadowLayer(3.0f, 0.0f, 0.0f, 0xFF000000);
		
		btnParams = new LinearLayout.LayoutParams(
					(ViewGroup.LayoutParams.WRAP_CONTENT),
					(ViewGroup.LayoutParams.WRAP_CONTENT));
		// Weight 1 against the buttons' weight 0 gives the text all the leftover width, and
		// single-line END ellipsizing cuts long titles off with an ellipsis.
		btnParams.weight = 1.0f;
		mainbar.addView(textview, btnParams);
		
		// view mode
		img = new ImageView(context);
		img.setId(PDFUIViewEnvironment.ID_TITLE_MENU_VIEWMODE);
		img.setImageBitmap(BitmapService.getInstance().getIcon("butt_text"));
		img.setVisibility(View.GONE);// 미사용
		btnParams = new LinearLayout.LayoutParams(size, size);
		btnParams.weight = 0.0f;
		mainbar.addView(img, btnParams);

		
	}
}
