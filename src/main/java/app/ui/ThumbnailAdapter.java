package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvidex.ebooklib.epublib.ezpdf.EzPdfActivity;

import udk.android.reader.view.pdf.PDFView;

/**
 * Items of the PDF reader's thumbnail strip: one per page of the open document. getItem gives the
 * 1-based page of a position (reversed for right-to-left books, so it matches the gallery's
 * selection). Each item is an 80 dp square with an empty image (ResourceIds.thumbnailImage, filled
 * later by the gallery), the page number, and a mark (ResourceIds.pageMark) shown when the page is
 * bookmarked.
 */
public class ThumbnailAdapter extends BaseAdapter {

    private final Context context;
    private final PDFView pdfView;

    public ThumbnailAdapter(Context context, PDFView pdfView) {
        this.context = context;
        this.pdfView = pdfView;
    }

    @Override
    public int getCount() {
        return pdfView.getPageCount();
    }

    @Override
    public Object getItem(int position) {
        if (pdfView.isBookReadDirectionR2L()) {
            return Integer.valueOf(pdfView.getPageCount() - position);
        }
        return Integer.valueOf(position + 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int page = ((Integer) getItem(position)).intValue();
        FrameLayout item = (FrameLayout) convertView;
        if (item == null || item.getTag() == null || ((Integer) item.getTag()).intValue() != page) {
            item = createItem(page);
        }
        item.findViewById(ResourceIds.pageMark).setVisibility(isBookmarked(page) ? View.VISIBLE : View.GONE);
        return item;
    }

    private FrameLayout createItem(int page) {
        int size = (int) DisplayUtils.toPixels(context, 80.0f);
        int margin = (int) DisplayUtils.toPixels(context, 2.0f);
        FrameLayout item = new FrameLayout(context);
        item.setTag(Integer.valueOf(page));
        item.setLayoutParams(new Gallery.LayoutParams(size, size));
        item.setBackgroundColor(Color.LTGRAY);

        ImageView thumb = new ImageView(context);
        thumb.setId(ResourceIds.thumbnailImage);
        thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(size - margin * 2, size - margin * 2, Gravity.CENTER);
        item.addView(thumb, thumbParams);

        TextView label = new TextView(context);
        label.setText(String.valueOf(page));
        label.setTextColor(Color.BLACK);
        item.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        View mark = new View(context);
        mark.setId(ResourceIds.pageMark);
        mark.setBackgroundColor(Color.RED);
        int markSize = (int) DisplayUtils.toPixels(context, 12.0f);
        item.addView(mark, new FrameLayout.LayoutParams(markSize, markSize * 2, Gravity.TOP | Gravity.RIGHT));
        return item;
    }

    private boolean isBookmarked(int page) {
        if (EzPdfActivity.viewerParam == null || EzPdfActivity.viewerParam.contentInfo == null) {
            return false;
        }
        for (int i = 0; i < EzPdfActivity.viewerParam.contentInfo.arrBookmarkInfo.size(); i++) {
            if (EzPdfActivity.viewerParam.contentInfo.arrBookmarkInfo.get(i).pageIndex == page) {
                return true;
            }
        }
        return false;
    }
}
