/*
 * Controls the reader's layout menu: a bottom contents view and a top title bar that slide in and
 * out together. While the menu is shown, the bottom toolbar is hidden and the PDF view gets
 * padding so the bars do not cover the page. The layoutMenuShowing flag records the current state
 * and lets showLayoutMenu skip calls that would change nothing. The class also swaps list panels
 * into the contents container, either through a TabUIProvider or by hiding the existing children
 * and inserting the list under a private id. showLayoutMenuWithSaveVisibleStatus and
 * hideLayoutMenuWithVisibleStatus are meant to be called as a pair.
 */
package udk.android.reader.view.pdf.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.view.TabUIProvider;
import udk.android.reader.view.pdf.AnnotationListView;
import udk.android.reader.view.pdf.AttachedFileListView;
import udk.android.reader.view.pdf.PDFMediaListView;
import udk.android.reader.view.pdf.PDFView;
import udk.android.util.LayoutUtil;
import udk.android.util.SystemUtil;
import udk.android.util.Workable;

public class PDFUIViewManageService {
	
	private LinearLayout contentsContainer;
	
	private PDFView pdfView;
	private View contentsView;
	private View titleBarView;
	
	private boolean layoutMenuShowing;
	
	private int tabContentsViewId;
	
	private TabUIProvider tabUIProvider;

	private boolean wasContentsVisible;
	
	public PDFUIViewManageService(LinearLayout contentsContainer, PDFView pdfView, View contentsView, View titleBarView, TabUIProvider tabUIProvider) {
		super();
		
		this.contentsContainer = contentsContainer;
		
		this.pdfView = pdfView;
		this.contentsView = contentsView;
		this.titleBarView = titleBarView;
		
		this.tabUIProvider = tabUIProvider;
		
		
		// find an id not yet used inside the container
		int viewId = -1626865628;
		// Steps the id up from its starting value until no view in the container has it. This
		// makes the tab id unique among the views present at construction time.
		while(contentsContainer.findViewById(viewId)!=null){
			viewId++;
		}
		this.tabContentsViewId = viewId;
	}

	/**
	 * Hides the menu only if the contents view was not visible when the last save ran.
	 * wasContentsVisible starts out false, so if no save has been done this always hides.
	 */
	public void hideLayoutMenuWithVisibleStatus() {
		if (!this.wasContentsVisible) {
			this.showLayoutMenu(false, true);
		}
	}

	/**
	 * Without a provider, the tab view counts as active when any direct child of the container
	 * carries tabContentsViewId.
	 */
	public boolean isTabContentsViewActivated(){
		if(this.tabUIProvider!=null){
			return this.tabUIProvider.isActivated();
		}else{
			for (int index = 0; index < this.contentsContainer.getChildCount(); index++) {
				if (this.contentsContainer.getChildAt(index).getId() == this.tabContentsViewId) {
					return true;
				}
			}
			return false;
		}
	}
	
	public boolean layoutMenuShown(){
		return this.layoutMenuShowing;
	}
	
	public void showLayoutMenu(boolean show, boolean animate) {
		// This needs pdfView to have a parent that contains ID_CONTENTS_VIEW_CONTAINER. The
		// toolbar's visibility is set before the early returns below, so it runs even when the
		// menu state does not change.
		View v = ((ViewGroup)this.pdfView.getParent()).findViewById(PDFUIViewEnvironment.ID_CONTENTS_VIEW_CONTAINER).findViewById(PDFUIViewEnvironment.ID_BOTTOMTOOLBAR);
		v.setVisibility(show ? View.GONE : View.VISIBLE);
		
		boolean shown = this.layoutMenuShown();
		
		TranslateAnimation animation;
		Animation.AnimationListener anilistener;
		
		if (!show) {
			if (!shown) {
				return;
			}
			
			if (!animate) {
				this.contentsView.setVisibility(View.GONE);
				if(LibConfiguration.UIVIEW_TITLEBAR_ENABLE) this.titleBarView.setVisibility(View.GONE);
			} else {
				// Type 1 is RELATIVE_TO_SELF, so Y moves from 0 to 1.0 of the view's own height
				// and slides it down out of sight. GONE is set only when the animation ends, so
				// the view stays drawn for the whole 300 ms.
				animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, 1.0F);
				animation.setDuration(300L);
				
				animation.setAnimationListener(new Animation.AnimationListener() {
					public final void onAnimationEnd(Animation anim) {
						PDFUIViewManageService.this.contentsView.setVisibility(View.GONE);
					}

					public final void onAnimationRepeat(Animation anim) {
					}

					public final void onAnimationStart(Animation anim) {
					}
				});
				this.contentsView.startAnimation(animation);
				if (LibConfiguration.UIVIEW_TITLEBAR_ENABLE) {
					// -1.0 of its own height slides the title bar upward off the screen.
					TranslateAnimation titleAnimation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, -1.0F);
					titleAnimation.setDuration(300L);
					
					anilistener = new Animation.AnimationListener() {
						public final void onAnimationEnd(Animation anim) {
							PDFUIViewManageService.this.titleBarView.setVisibility(View.GONE);
						}
						
						public final void onAnimationRepeat(Animation anim) {
						}
						
						public final void onAnimationStart(Animation anim) {
						}
					};
					
					titleAnimation.setAnimationListener(anilistener);
					this.titleBarView.startAnimation(titleAnimation);
				}
			}
		} else {
			if (shown) {
				return;
			}
			
			// The view is made VISIBLE before the animation starts so it can be drawn as it slides
			// in from 1.0 down to 0.
			this.contentsView.setVisibility(View.VISIBLE);
			
			if (animate) {
				animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 1.0F, 1, 0.0F);
				animation.setDuration(300L);
				this.contentsView.startAnimation(animation);
			}
			
			if (LibConfiguration.UIVIEW_TITLEBAR_ENABLE) {
				this.titleBarView.setVisibility(View.VISIBLE);
				
				if (animate) {
					animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, -1.0F, 1, 0.0F);
					animation.setDuration(300L);
					this.titleBarView.startAnimation(animation);
				}
			}
		}
		// This is reached only when the state really changes, because both branches return early
		// when it is already as requested.
		this.adjustContentForLayoutMenu(show);
		this.layoutMenuShowing = show;
	}

	public void showLayoutMenuWithSaveVisibleStatus() {
		// The visibility is read before showing the menu, because showLayoutMenu makes
		// contentsView VISIBLE and reading it afterwards would always give true.
		this.wasContentsVisible = (this.contentsView.getVisibility() == View.VISIBLE);
	    this.showLayoutMenu(true, true);
	}
	
	public void toggleLayoutMenu() {
		if(this.layoutMenuShown()) {
			this.showLayoutMenu(false, true);
		} else {
			this.showLayoutMenu(true, true);
		}
	}
	
	public void adjustContentForLayoutMenu() {
		final boolean visible = this.layoutMenuShown();
		this.adjustContentForLayoutMenu(visible);
	}

	public void adjustContentForLayoutMenu(boolean visible) {
		final int left = 0;
		// For example, with the title bar enabled and visible true, the padding is top 45 dp and
		// bottom 104 dp in pixels. With visible false all four sides are 0, so the page uses the
		// whole view.
		final int top = LibConfiguration.UIVIEW_TITLEBAR_ENABLE && visible ? (int) LayoutUtil.convertDpToPixel(pdfView.getContext(), PDFUIViewEnvironment.SIZE_DIP_TITLE_HEIGHT) : 0;
		final int right = 0;
		final int bottom = visible ? SystemUtil.dipToPixel(pdfView.getContext(), PDFUIViewEnvironment.SIZE_DIP_NAVIGATIONBAR_HEIGHT) : 0;
		pdfView.innerPadding(left, top, right, bottom);
	}

	public void uiActivateTabContentsViewAnnotationList() {
		// Any panel already open is removed first, so in fallback mode the container holds at most
		// one child with tabContentsViewId.
		uiDeactivateTabContentsView();
		
		AnnotationListView contentView = new AnnotationListView(contentsContainer.getContext(), pdfView.getPDF(), 
				
				new Workable() {
					@Override
					public void work(Object object) {
						Annotation selected = (Annotation) object;
						
						if(pdfView.getViewMode()!=PDFView.ViewMode.PDF){
							// The view switches to PDF mode first, because the page-to-view
							// conversion below works on the mode currently shown.
							pdfView.changeViewMode(PDFView.ViewMode.PDF);
						}
						
						// The annotation's area at the current zoom is converted to view
						// coordinates, and its center becomes the focus point used to fit its
						// page.
						RectF pageRect = selected.area(pdfView.getZoom());
						RectF layoutRect = pdfView.convertPageBoundsToViewBounds(pageRect);
						PointF layoutPos = new PointF(layoutRect.centerX(), layoutRect.centerY());
						
						pdfView.updateFitDirectly(selected.getPage(), layoutPos);
						
						pdfView.getAnnotationService().select(selected);

						
						// On devices that are not tablets, the list is closed after a pick so the
						// document comes back into view.
						if(!LayoutUtil.isTablet(contentsContainer.getContext())){
							uiDeactivateTabContentsView();
						}
					}
		}
		, 
		new Runnable() {
			@Override
			public void run() {
				uiDeactivateTabContentsView();
			}
		}
		);
		
		contentView.setCacheColorHint(Color.TRANSPARENT);
		contentView.setId(this.tabContentsViewId);
		contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		contentView.uiActivate();
		if(tabUIProvider!=null){
			tabUIProvider.uiActivate(contentView);
		}else{
			// Fallback: every existing child is hidden and the list is put at index 0.
			// uiDeactivateTabContentsView later removes it by id and shows the others again.
			for (int index = 0; index < contentsContainer.getChildCount(); index++) {
				contentsContainer.getChildAt(index).setVisibility(View.GONE);
			}
			contentsContainer.addView(contentView, 0);
		}
	}
	public void uiActivateTabContentsViewAttachedFileList() {
		uiDeactivateTabContentsView();
		
		AttachedFileListView contentView = new AttachedFileListView(contentsContainer.getContext(), pdfView.getPDF(), 
				new Runnable() {
			@Override
			public void run() {
				uiDeactivateTabContentsView();
			}
		});
		
		contentView.setCacheColorHint(Color.TRANSPARENT);
		contentView.setId(this.tabContentsViewId);
		contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		contentView.uiActivate();
		if(tabUIProvider!=null){
			tabUIProvider.uiActivate(contentView);
		}else{
			for (int index = 0; index < contentsContainer.getChildCount(); index++) {
				contentsContainer.getChildAt(index).setVisibility(View.GONE);
			}
			contentsContainer.addView(contentView, 0);
		}
	}

	
	public void uiActivateTabContentsViewMediaList() {
		uiDeactivateTabContentsView();
		
		PDFMediaListView contentView = new PDFMediaListView(contentsContainer.getContext(), pdfView, 
				new Runnable() {
			@Override
			public void run() {
				uiDeactivateTabContentsView();
			}
		});
		
		contentView.setCacheColorHint(Color.TRANSPARENT);
		contentView.setId(this.tabContentsViewId);
		contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		if(tabUIProvider!=null){
			tabUIProvider.uiActivate(contentView);
		}else{
			for (int index = 0; index < contentsContainer.getChildCount(); index++) {
				contentsContainer.getChildAt(index).setVisibility(View.GONE);
			}
			contentsContainer.addView(contentView, 0);
		}

	}


	
	
	public void uiDeactivateTabContentsView() {
		if(tabUIProvider!=null){
			tabUIProvider.uiDeactivate();
		}else{
			for (int index = 0; index < contentsContainer.getChildCount(); index++) {
				if (contentsContainer.getChildAt(index).getId() == tabContentsViewId) {
					contentsContainer.removeViewAt(index);
					// removeViewAt moves the later children down one place. Without the decrement,
					// the child that moves into this slot would be skipped. Every child that stays
					// is set VISIBLE, including any that were hidden before the panel opened.
					index--;
				} else {
					contentsContainer.getChildAt(index).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public void uiUpdateLayoutTitleBarState() {
		
		
		// While the menu is shown, this hides a title bar that is still on screen and re-applies
		// the padding for the shown state.
		if(this.layoutMenuShown()) {
			if(this.titleBarView.getVisibility() != View.GONE) {
				this.titleBarView.setVisibility(View.GONE);
				this.adjustContentForLayoutMenu(true);
			}
		}
	}
	
	
	
}
