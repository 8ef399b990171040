/*
 * Shows a pdfView's pages as thumbnails in a horizontal Gallery backed by a ThumbnailAdapter,
 * whose items are page numbers held as Integers. Clicking an item moves the pdfView to that page
 * after 300 ms. Selecting an item records it in currentPage, and if the selection is still the
 * same one second later, loadThumbnails fills empty image views on background threads. refresh
 * reloads the adapter and reselects the pdfView's current page, taking right-to-left reading order
 * into account.
 */
package app.gallery;

import app.ui.ThumbnailAdapter;
import app.ui.DisplayUtils;
import app.ui.ResourceIds;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import udk.android.reader.view.pdf.PDFView;

public class ThumbnailGallery extends Gallery {

	private PDFView pdfView;

	private ThumbnailAdapter adapter;

	/**
	 * Last selected position; the delayed selection callback compares against it so only the most
	 * recent selection triggers thumbnail loading.
	 */
	private int currentPage;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false; // key events are ignored
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false; // key events are ignored
	}

	public ThumbnailGallery(final Context context, final PDFView pdfView) {
		super(context);
		this.setSpacing((int) DisplayUtils.toPixels(context, 4F));
		// Selection callbacks are not delivered while flinging, so thumbnail loading waits until
		// the fling settles.
		this.setCallbackDuringFling(false);
		this.pdfView = pdfView;
		adapter = new ThumbnailAdapter(getContext(), this.pdfView);
		this.setAdapter(adapter);
		this.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView adapterView, View view, final int position, long id) {
				postDelayed(new Runnable() {
					public void run() {
						// The adapter item is the page number, which differs from the position in
						// right-to-left order, so it is read from the adapter.
						Integer page = (Integer) adapterView.getAdapter().getItem(position);
						pdfView.page(page.intValue());
					}
				}, 300L);
			}
		});
		this.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView adapterView, final View view, final int page, long n3) {
				if (view == null) {
					return;
				}
				ThumbnailGallery.this.currentPage = page;
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Debounce: if another item was selected within the second, currentPage
						// has changed and this run does nothing.
						if (ThumbnailGallery.this.currentPage == page) {
							ThumbnailGallery.this.loadThumbnails();
						}
					}
				}, 1000L);
			}

			@Override
			public void onNothingSelected(AdapterView adapterView) {
			}
		});
	}

	public void refresh() {
		this.post(new Runnable() {
			@Override
			public void run() {
				ThumbnailGallery.this.adapter.notifyDataSetChanged();
				ThumbnailGallery.this.setPageSelection(ThumbnailGallery.this.pdfView.getPage());
			}
		});
	}

	public void setItemVisibility(int page, boolean visible) {
		for (int i = 0; i < this.getChildCount(); ++i) {
			View view = this.getChildAt(i);
			// Child views are recycled, so each one's page is looked up through its adapter
			// position; 0 and 8 are View.VISIBLE and View.GONE.
			if ((Integer) this.getItemAtPosition(this.getPositionForView(view)) != page) continue;
			view.findViewById(ResourceIds.pageMark).setVisibility(visible ? 0 : 8);
		}
	}

	public void loadThumbnails() {
		int i = 0;
		// Thumbnail size is 80 converted to pixels minus twice 2 converted; at a factor of 2 that
		// gives 160 - 8 = 152 pixels.
		final float f = DisplayUtils.toPixels(this.pdfView.getContext(), 80.0F) - DisplayUtils.toPixels(this.pdfView.getContext(), 2.0F) * 2.0F;
		// Captured so each loader thread can tell whether the pdfView's state changed before it
		// renders.
		final String uid = this.pdfView.getUnsafeUidForCurrentStateCaching();
		try {
			while (i < this.getChildCount()) {
				View child = this.getChildAt(i);
				final int position = this.getPositionForView(child);
				final int page = (Integer) this.getItemAtPosition(position);
				final ImageView thumb = (ImageView) child.findViewById(ResourceIds.thumbnailImage);
				// Only views without an image get a loader thread, one thread per empty child.
				if (thumb.getDrawable() == null) {
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(300L);
							} catch (Exception exception) {
								// interruption of the delay is ignored
							}
							// After the pause, render only if the gallery is shown, the position
							// is still visible, the image is still empty, the uid still matches
							// and the view is not closing; otherwise the work is dropped.
							if (ThumbnailGallery.this.isShown() && ThumbnailGallery.this.getFirstVisiblePosition() <= position && ThumbnailGallery.this.getLastVisiblePosition() >= position && thumb.getDrawable() == null && ThumbnailGallery.this.pdfView.getUnsafeUidForCurrentStateCaching().equals(uid) && !ThumbnailGallery.this.pdfView.isClosedOrReadyForClose()) {
								final Bitmap thumbnailedBitmap = ThumbnailGallery.this.pdfView.getThumbnailedBitmap(page, (int) f);
								// Rendering ran on this background thread; the bitmap is handed to
								// the image view through post because views must be changed on the
								// UI thread.
								thumb.post(new Runnable() {
									@Override
									public void run() {
										thumb.setImageBitmap(thumbnailedBitmap);
									}
								});
							}
						}
					}.start();
				}
				++i;
			}
		} catch (Exception exception) {
			// Any failure while walking the children stops the loop and is only logged.
			DisplayUtils.logException(exception);
		}
	}

	private void setPageSelection(final int page) {
		this.post(new Runnable() {
			@Override
			public void run() {
				// Left-to-right order maps page n to position n-1; right-to-left reverses it, so
				// with 10 pages, page 3 maps to position 7.
				if (!ThumbnailGallery.this.pdfView.isBookReadDirectionR2L()) {
					ThumbnailGallery.this.setSelection(page - 1);
				} else {
					ThumbnailGallery.this.setSelection(ThumbnailGallery.this.pdfView.getPageCount() - page);
				}
			}
		});
	}
}
