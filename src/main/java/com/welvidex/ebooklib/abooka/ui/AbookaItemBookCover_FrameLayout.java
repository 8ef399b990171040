/*
 * Book cover tile that shows a cover image decoded from a temp file, with title, writer and
 * publisher text as placeholders until the image arrives. A ContentRecord (setBook) or a HashMap
 * (setDataMap) is bound first; those calls also look up the child views, so one of them must come
 * before loadCoverForBook or loadCoverForData. A load shows the text over a loading background and
 * starts a CoverLoadTask, which decodes the file on a worker thread and, back on the UI thread,
 * sets it as the background, clears the text and records the shown id. bookId and currentId let
 * repeated load calls skip work, and each load cancels the previous task.
 */
package com.welvidex.ebooklib.abooka.ui;

import com.welvidex.ebooklib.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.SqliteManager;

import app.storage.StoragePaths;

import com.welvidex.ebooklib.util.IprThreadStopDataUtil;

import java.io.File;
import java.util.HashMap;

import udk.android.util.LogUtil;

public class AbookaItemBookCover_FrameLayout extends FrameLayout {
    private static String TAG = "AbookaItemBookCover_FrameLayout";
    private static boolean isDebug;
    private ContentRecord book = null;
    /**
     * Content id whose cover is currently applied; loadCoverForBook skips reloading when it
     * already equals book.contentId, and it is reset to -100 while a load is pending.
     */
    private int bookId = -100;
    /**
     * At most one task is tracked; each load call cancels the previous one before starting
     * another.
     */
    private CoverLoadTask coverLoadTask = null;
    private ImageView coverImageView = null;
    /**
     * Set to the map's own id String once its cover is applied; loadCoverForData compares
     * references against it and resets it to "" while loading.
     */
    private String currentId = "";
    /**
     * Alternative source bound by setDataMap; String values are read under the keys "id", "title",
     * "name" and "dc:publisher".
     */
    private HashMap dataMap = null;
    private TextView nameView = null;
    private ImageView overlayBitmapView = null;
    private TextView publisherView = null;
    private TextView titleView = null;

    /**
     * Background decode of the cover file followed by a UI-thread update; its threadStopper lets
     * cancelLoad make the running steps bail out at each checkStop call.
     */
    private class CoverLoadTask extends AsyncTask {
        private IprThreadStopDataUtil threadStopper = new IprThreadStopDataUtil();

        /**
         * Built on the caller's thread, so the current cover bitmap is recycled before execute()
         * starts the background work.
         */
        public CoverLoadTask() {
            this.threadStopper.start();
            AbookaItemBookCover_FrameLayout.this.recycleCoverBitmap();
        }

        /**
         * Runs on the AsyncTask worker thread. When a ContentRecord is bound, its content id names
         * the temp file; otherwise the map's "id" does, and the book wins when both have been set.
         */
        protected Bitmap loadCoverBitmap(Void... params) {
            LogUtil.d("inno", TAG);
            String path;
            Bitmap bitmap = null;
            try {
                if (AbookaItemBookCover_FrameLayout.this.book != null) {
                    path = StoragePaths.getTmpFilePath(AbookaItemBookCover_FrameLayout.this.getContext(), AbookaItemBookCover_FrameLayout.this.book.contentId);
                } else {
                    path = StoragePaths.getNamedTmpPath(AbookaItemBookCover_FrameLayout.this.getContext(), ((String) AbookaItemBookCover_FrameLayout.this.dataMap.get("id")).toString());
                }
                // A missing file or undecodable data returns null, and applyCover then leaves the
                // text placeholders and loading background in place.
                if (!new File(path).exists()) {
                    return null;
                }
                // Checked before the decode so a stopped task skips it; IprThreadStopException is
                // caught below and returns the bitmap held so far, which is still null at this
                // point.
                this.threadStopper.checkStop();
                bitmap = BitmapFactory.decodeFile(path);
                if (bitmap == null) {
                    return null;
                }
                // Free the bitmap currently shown before handing over the new one
                if (AbookaItemBookCover_FrameLayout.this.coverImageView.getDrawable() instanceof BitmapDrawable) {
                    this.threadStopper.checkStop();
                    BitmapDrawable bd = (BitmapDrawable) AbookaItemBookCover_FrameLayout.this.coverImageView.getDrawable();
                    if (bd != null) {
                        Bitmap oldBitmap = bd.getBitmap();
                        if (oldBitmap != null && !oldBitmap.isRecycled()) {
                            oldBitmap.recycle();
                        }
                    }
                }
                return bitmap;
            } catch (IprThreadStopDataUtil.IprThreadStopException e) {
                return bitmap;
            } catch (OutOfMemoryError e) {
                Log.e("inno", String.valueOf(TAG) + ", Bitmap resize OutOfMemoryError");
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return null;
            } catch (Exception e) {
                Log.e("inno", String.valueOf(TAG) + ", Bitmap resize error " + e.toString());
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return null;
            }
        }

        /**
         * Called from onPostExecute on the UI thread; a null bitmap changes nothing.
         */
        protected void applyCover(Bitmap img) {
            super.onPostExecute(img);
            if (img != null) {
                try {
                    this.threadStopper.checkStop();
                    // Replaces the cover_loading_bg background set by the load methods; the title,
                    // name and publisher placeholders are then cleared.
                    AbookaItemBookCover_FrameLayout.this.coverImageView.setBackgroundDrawable(new BitmapDrawable(img));
                    AbookaItemBookCover_FrameLayout.this.titleView.setText("");
                    AbookaItemBookCover_FrameLayout.this.nameView.setText("");
                    AbookaItemBookCover_FrameLayout.this.publisherView.setText("");
                    if (AbookaItemBookCover_FrameLayout.this.book != null) {
                        // Recording the id marks this cover as shown, so the next loadCoverForBook
                        // for the same book does nothing; the overlay (0 is View.VISIBLE, 8 is
                        // View.GONE) shows only when positionRate is empty.
                        AbookaItemBookCover_FrameLayout.this.bookId = AbookaItemBookCover_FrameLayout.this.book.contentId;
                        if (AbookaItemBookCover_FrameLayout.this.book.positionRate.equals("")) {
                            AbookaItemBookCover_FrameLayout.this.overlayBitmapView.setVisibility(0);
                        } else {
                            AbookaItemBookCover_FrameLayout.this.overlayBitmapView.setVisibility(8);
                        }
                    } else {
                        // toString on a String returns the same instance, so currentId holds the
                        // map's own object, which the reference check in loadCoverForData relies
                        // on; the database lookup by that id then decides the overlay, which is
                        // hidden when no record is found.
                        AbookaItemBookCover_FrameLayout.this.currentId = ((String) AbookaItemBookCover_FrameLayout.this.dataMap.get("id")).toString();
                        ContentRecord newBookdata = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(AbookaItemBookCover_FrameLayout.this.getContext()), ((String) AbookaItemBookCover_FrameLayout.this.dataMap.get("id")).toString());
                        if (newBookdata != null) {
                            AbookaItemBookCover_FrameLayout.this.bookId = newBookdata.contentId;
                            if (newBookdata.positionRate.equals("")) {
                                AbookaItemBookCover_FrameLayout.this.overlayBitmapView.setVisibility(0);
                            } else {
                                AbookaItemBookCover_FrameLayout.this.overlayBitmapView.setVisibility(8);
                            }
                        } else {
                            AbookaItemBookCover_FrameLayout.this.overlayBitmapView.setVisibility(8);
                        }
                    }
                } catch (IprThreadStopDataUtil.IprThreadStopException e) {
                } catch (Exception e2) {
                    Log.e("inno", String.valueOf(TAG) + ", Bitmap resize setBackgroundDrawable error " + e2.toString());
                    e2.printStackTrace();
                }
            }
        }

        /**
         * cancel(true) may interrupt the worker thread, and stopping threadStopper makes any later
         * checkStop in the task bail out.
         */
        public void cancelLoad() {
            cancel(true);
            this.threadStopper.stop();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCoverBitmap((Void[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task never reaches onPostExecute, so the cover bitmap is recycled here
            // instead.
            AbookaItemBookCover_FrameLayout.this.recycleCoverBitmap();
        }

        @Override
        protected void onPostExecute(Object result) {
            applyCover((Bitmap) result);
        }
    }

    public AbookaItemBookCover_FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (isDebug) {
            Log.v("inno", String.valueOf(TAG) + " finalize()");
        }
        if (this.coverLoadTask != null) {
            this.coverLoadTask.cancelLoad();
            this.coverLoadTask = null;
        }
    }

    /**
     * Inflates item_book_cover with no parent and adds it as a child; the cover_* views later
     * looked up by setBook and setDataMap live inside it.
     */
    public void inflateLayout() {
        addView(LayoutInflater.from(getContext()).inflate(R.layout.item_book_cover, null));
    }

    /**
     * Binds the map source and resolves the child views; if neither this nor setBook has run, a
     * load method hits null fields and only logs the exception.
     */
    public void setDataMap(HashMap dataMap2) {
        this.dataMap = dataMap2;
        this.coverImageView = (ImageView) findViewById(R.id.cover_image);
        this.overlayBitmapView = (ImageView) findViewById(R.id.cover_overlay);
        this.titleView = (TextView) findViewById(R.id.cover_title);
        this.nameView = (TextView) findViewById(R.id.cover_name);
        this.publisherView = (TextView) findViewById(R.id.cover_publisher);
    }

    /**
     * Binds a ContentRecord; because the task prefers book over dataMap, a bound book also decides
     * the file and overlay for later data-mode loads.
     */
    public void setBook(ContentRecord newBookdata) {
        this.book = newBookdata;
        this.coverImageView = (ImageView) findViewById(R.id.cover_image);
        this.overlayBitmapView = (ImageView) findViewById(R.id.cover_overlay);
        this.titleView = (TextView) findViewById(R.id.cover_title);
        this.nameView = (TextView) findViewById(R.id.cover_name);
        this.publisherView = (TextView) findViewById(R.id.cover_publisher);
    }

    /**
     * Recycles the bitmap behind the cover view's drawable when it is a BitmapDrawable; bitmaps
     * already recycled are skipped, and errors are only logged.
     */
    public void recycleCoverBitmap() {
        try {
            if (this.coverImageView != null && (this.coverImageView.getDrawable() instanceof BitmapDrawable)) {
                BitmapDrawable bd = (BitmapDrawable) this.coverImageView.getDrawable();
                if (bd != null) {
                    Bitmap oldBitmap = bd.getBitmap();
                    if (oldBitmap != null && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("inno", String.valueOf(TAG) + ", bitmap recycle error");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing further when this book's cover is already applied; otherwise it shows title,
     * writer and publisher over the loading background and starts a fresh task after cancelling
     * any earlier one.
     */
    public void loadCoverForBook() {
        try {
            if (this.coverLoadTask != null) {
                this.coverLoadTask.cancelLoad();
                this.coverLoadTask = null;
            }
            if (this.bookId != this.book.contentId) {
                // Reset first so that if this load is cancelled, a later call for the same book
                // still reloads.
                this.bookId = -100;
                this.titleView.setText(this.book.title);
                this.nameView.setText(this.book.writer);
                this.publisherView.setText(this.book.publisher);
                recycleCoverBitmap();
                this.coverImageView.setBackgroundResource(R.drawable.cover_loading_bg);
                this.coverLoadTask = new CoverLoadTask();
                this.coverLoadTask.execute(new Void[0]);
            }
        } catch (Exception e) {
            Log.e("inno", String.valueOf(TAG) + ", setCoverImage() error");
            e.printStackTrace();
        }
    }

    /**
     * Map-based counterpart of loadCoverForBook; a missing key leads to an exception on toString
     * that is caught and logged before any new task starts.
     */
    public void loadCoverForData() {
        try {
            if (this.coverLoadTask != null) {
                this.coverLoadTask.cancelLoad();
                this.coverLoadTask = null;
            }
            // currentId holds the same String instance from the map once its cover is shown
            if (this.currentId != this.dataMap.get("id")) {
                // Cleared so an interrupted load does not count as shown.
                this.currentId = "";
                this.titleView.setText(((String) this.dataMap.get("title")).toString());
                this.nameView.setText(((String) this.dataMap.get("name")).toString());
                this.publisherView.setText(((String) this.dataMap.get("dc:publisher")).toString());
                recycleCoverBitmap();
                this.coverImageView.setBackgroundResource(R.drawable.cover_loading_bg);
                this.coverLoadTask = new CoverLoadTask();
                this.coverLoadTask.execute(new Void[0]);
            }
        } catch (Exception e) {
            Log.e("inno", String.valueOf(TAG) + ", setCoverImage() error");
            e.printStackTrace();
        }
    }
}
