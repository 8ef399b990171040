/*
 * Shows the signed-in user's downloaded books for the current shelf, as either a list or a grid,
 * and lets the user sort them, check rows to delete or move, and return, extend or delete single
 * loans. All screen state lives in the shared `books` list; each element is a HashMap holding the
 * ContentRecord under "row" and a check state under "checkbox_mode_for_ui". Both adapters wrap
 * that same list. Every reload goes through LoadTask: it clears the list on the main thread,
 * rebuilds it on a worker thread while checking each loan locally or against the library server,
 * and then notifies the adapter for the current view mode. The delete, move, return and extend
 * tasks each end by cancelling any running load and starting a fresh one, so the screen is always
 * rebuilt from the database rather than edited in place.
 */
package app.library.ui;

import com.welvidex.ebooklib.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welvidex.ebooklib.abooka.ui.AbookaItemBookCover_FrameLayout;
import com.welvidex.ebooklib.retrofit.XmlForm.ReturnForm;
import com.welvidex.ebooklib.retrofit.XmlForm.ValidateForm;
import com.welvidex.ebooklib.util.IprThreadStopDataUtil;
import com.welvidex.ebooklib.util.IprUrlParam;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.recruit_mp.android.widget.HeaderFooterGridView;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.content.StorageMaster;
import app.converter.ConverterFactory;
import app.download.DateUtil;
import app.download.DeviceIdProvider;
import app.download.NetworkStatusUtil;
import app.download.SerializableUtil;
import app.reader.launcher.BookLauncher;
import app.reader.launcher.LoadingDialog;
import app.listener.CloseListener;
import app.log.ErrorLogger;
import app.api.ApiService;
import app.settings.AppSettings;
import app.settings.LoginUrlBuilder;
import app.storage.ContentCleaner;

/**
 * The hosting activity must implement CloseListener. onAttach casts it, and refreshToolbar, close,
 * openBasket and setShelfTitle are then called on it from the edit buttons, exitEditMode and
 * finishLoad.
 */
@SuppressLint("NewApi")
public class ShelfFragment extends Fragment implements View.OnClickListener {
   private HeaderFooterGridView gridView = null;
   private ListView listView = null;
   private LoadingDialog progressDialog = null;
   private View listHeaderView = null;
   private View gridHeaderView = null;
   private LinearLayout emptyView = null;
   private LinearLayout editPanel = null;
   private ImageView editPanelIcon = null;
   /**
    * True while rows show check boxes. A tap on a row then toggles CHECK and UNCHECK instead of
    * opening the book.
    */
   private boolean editMode = false;
   /**
    * Set only by the select-all button. It decides whether the next press checks or unchecks every
    * row, and which of normalIcon or selectIcon is visible.
    */
   private boolean allChecked = false;
   private ImageView normalIcon = null;
   private ImageView selectIcon = null;
   private TextView titleText = null;
   private TextView subtitleText = null;
   /**
    * 1 means list and 2 means grid. It picks which adapter notifyAdapter refreshes and which view
    * LoadTask.onPreExecute makes visible.
    */
   private int viewMode = 1;
   /**
    * 1 sorts by registration date (newest first), 2 by last read date (newest first) and 3 by
    * title (A to Z). Any other value makes loadBooks return -1 without querying.
    */
   private int sortMode = 1;
   private DisplayMetrics metrics;
   /**
    * Rebuilt from the library's site URL before each server call, by the loan check, return and
    * extend paths. Those paths all run on worker threads and share these two fields.
    */
   private Retrofit retrofit;
   private ApiService api;

   private CloseListener listener = null;
   /**
    * Backing list for both adapters and every task. Rows are appended from LoadTask's worker
    * thread. The adapters only see new rows after notifyDataSetChanged, because each caches its
    * count.
    */
   private List books = new ArrayList();
   private BookListAdapter listAdapter = null;
   private BookGridAdapter gridAdapter = null;

   int selectedIndex = -1;

   /**
    * Latest task of each kind. Most paths cancel the stored loadTask before replacing it, so two
    * loads never append into books at the same time.
    */
   private MoveTask moveTask = null;
   private DeleteTask deleteTask = null;
   private LoadTask loadTask = null;
   private ReturnTask returnTask = null;
   private ExtendTask extendTask = null;

   /**
    * Each adapter caches its row count in notifyDataSetChanged, so the adapter for the hidden view
    * keeps its old count until it is notified or a new load clears both.
    */
   private void notifyAdapter() {
      if (this.viewMode == 1)
         this.listAdapter.notifyDataSetChanged();
      else
         this.gridAdapter.notifyDataSetChanged();
   }

   /**
    * idx and contentId are not read. The whole adapter for the current view mode is refreshed,
    * exactly as in notifyAdapter.
    */
   private void notifyItemChanged(int idx, int contentId) {
      if (this.viewMode == 1)
         this.listAdapter.notifyDataSetChanged();
      else
         this.gridAdapter.notifyDataSetChanged();
   }

   /**
    * Leaves edit mode and hides the edit panel, but does not change any row's check state. Callers
    * that want the boxes gone call clearSelection first, as the OK button and the back key do.
    */
   private void exitEditMode() {
      this.editMode = false;
      this.allChecked = false;
      this.editPanel.setVisibility(View.GONE);
      this.editPanelIcon.setVisibility(View.GONE);
      this.normalIcon.setVisibility(View.VISIBLE);
      this.selectIcon.setVisibility(View.GONE);

      // The delete, move, return and extend flows all pass through here, so any wait dialog still
      // open from them is closed before the reload shows it again.
      if (this.progressDialog != null)
         this.progressDialog.cancel();

      // listener is set in onAttach. onCreateView calls this method, so the fragment must be
      // attached to a CloseListener activity before its view is created.
      this.listener.refreshToolbar();
   }

   /**
    * Stores sort mode 1 and rebuilds the shelf in that order, leaving edit mode first. The order
    * comes from the SQL ORDER BY in loadBooks; the current list is never reordered in memory.
    */
   private void sortByRegDate() {
      this.sortMode = 1;
      this.editMode = false;
      this.clearSelection();
      this.editPanel.setVisibility(View.GONE);
      this.editPanelIcon.setVisibility(View.GONE);

      // With an empty shelf nothing is reloaded. sortMode is still stored, so the next load of any
      // kind uses it.
      if (this.books.size() == 0)
         return;

      // A load still running is stopped so that it cannot keep appending rows into books after the
      // new load's onPreExecute has cleared the list.
      if (this.loadTask != null) {
         this.loadTask.cancelTask();
         this.loadTask = null;
      }

      // The shared dialog is created once and reused. It is shown locked, with only the spinner
      // and the wait text, until finishLoad cancels it.
      if (this.progressDialog == null)
         this.progressDialog = new LoadingDialog(this.getActivity());

      this.progressDialog.show();
      this.progressDialog.locked = true;
      this.progressDialog.showLoading();
      this.progressDialog.layout.setVisibility(View.GONE);
      this.progressDialog.messageText.setText(this.getResources().getString(R.string.please_wait));

      // The thread-pool executor lets the load start even while a delete, move, return or extend
      // task started with execute() is still holding AsyncTask's serial executor.
      this.loadTask = new LoadTask(this.getActivity());
      this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
   }

   /**
    * Same steps as sortByRegDate, but with sort mode 2, so loadBooks orders by CM_LAST_READ_DATE,
    * newest first.
    */
   private void sortByLastRead() {
      this.sortMode = 2;
      this.editMode = false;
      this.clearSelection();
      this.editPanel.setVisibility(View.GONE);
      this.editPanelIcon.setVisibility(View.GONE);

      if (this.books.size() == 0)
         return;

      if (this.loadTask != null) {
         this.loadTask.cancelTask();
         this.loadTask = null;
      }

      if (this.progressDialog == null)
         this.progressDialog = new LoadingDialog(this.getActivity());

      this.progressDialog.show();
      this.progressDialog.locked = true;
      this.progressDialog.showLoading();
      this.progressDialog.layout.setVisibility(View.GONE);
      this.progressDialog.messageText.setText(this.getResources().getString(R.string.please_wait));

      this.loadTask = new LoadTask(this.getActivity());
      this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
   }

   /**
    * Same steps as sortByRegDate, but with sort mode 3, so loadBooks orders by CM_TITLE ascending.
    */
   private void sortByTitle() {
      this.sortMode = 3;
      this.editMode = false;
      this.clearSelection();
      this.editPanel.setVisibility(View.GONE);
      this.editPanelIcon.setVisibility(View.GONE);

      if (this.books.size() == 0)
         return;

      if (this.loadTask != null) {
         this.loadTask.cancelTask();
         this.loadTask = null;
      }

      if (this.progressDialog == null)
         this.progressDialog = new LoadingDialog(this.getActivity());

      this.progressDialog.show();
      this.progressDialog.locked = true;
      this.progressDialog.showLoading();
      this.progressDialog.layout.setVisibility(View.GONE);
      this.progressDialog.messageText.setText(this.getResources().getString(R.string.please_wait));

      this.loadTask = new LoadTask(this.getActivity());
      this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
   }

   /**
    * Puts every row into CHECK, which the adapters draw with the checked image. The select-all
    * button calls it.
    */
   public void selectAllItems() {
      HashMap map;

      for (int i = 0; i < this.books.size(); i++) {
         map = (HashMap) this.books.get(i);
         map.put("checkbox_mode_for_ui", "CHECK");
      }

      this.notifyAdapter();
   }

   /**
    * NONE hides both check images, which is the state used outside edit mode. LoadTask also
    * creates every row in this state.
    */
   private void clearSelection() {
      HashMap map;

      for (int i = 0; i < this.books.size(); i++) {
         map = (HashMap) this.books.get(i);
         map.put("checkbox_mode_for_ui", "NONE");
      }

      this.notifyAdapter();
   }

   /**
    * UNCHECK shows the empty check image. It is used when entering edit mode, so that each row
    * becomes toggleable: a tap only toggles rows that are in CHECK or UNCHECK.
    */
   public void markAllUnchecked() {
      HashMap map;

      for (int i = 0; i < this.books.size(); i++) {
         map = (HashMap) this.books.get(i);
         map.put("checkbox_mode_for_ui", "UNCHECK");
      }

      this.notifyAdapter();
   }

   /**
    * Marks one row as CHECK. idx must be a valid index into books; the adapters pass their bound
    * position.
    */
   private void checkItem(int idx, int id) {
      HashMap map = (HashMap) this.books.get(idx);
      map.put("checkbox_mode_for_ui", "CHECK");
      this.notifyItemChanged(idx, id);
   }

   private void uncheckItem(int idx, int id) {
      HashMap map = (HashMap) this.books.get(idx);
      map.put("checkbox_mode_for_ui", "UNCHECK");
      this.notifyItemChanged(idx, id);
   }

   /**
    * Takes every CHECK row out of books and deletes it in DeleteTask. The rows vanish from the
    * list right away, and the reload after the task rebuilds the list from the database.
    */
   private void deleteCheckedItems() {
      ArrayList list = new ArrayList();

      // The loop walks backward so that removing index i never shifts an index still to be
      // visited. Example: with 3 rows where 0 and 2 are checked, i=2 is removed, i=1 is skipped
      // and i=0 is removed, giving list [row2, row0].
      for (int i = this.books.size() - 1; i > -1; i--) {
         HashMap map = (HashMap) this.books.get(i);
         // The state is never null for rows built by loadBooks, since each map is created with
         // "NONE" before it is added.
         String s = (String) map.get("checkbox_mode_for_ui");

         if (s.equals("CHECK")) {
            list.add((ContentRecord) map.get("row"));
            this.books.remove(i);
         }
      }

      // Nothing was checked, so no task runs. The view is refreshed and edit mode is left.
      if (list.size() == 0) {
         notifyAdapter();
         clearSelection();
         exitEditMode();
      } else {
         // A delete task still running is stopped before a new one takes its place in the field.
         if (this.deleteTask != null) {
            this.deleteTask.cancelTask();
            this.deleteTask = null;
         }

         if (this.progressDialog == null)
            this.progressDialog = new LoadingDialog(this.getActivity());

         this.progressDialog.show();
         this.progressDialog.locked = true;
         this.progressDialog.showLoading();
         this.progressDialog.layout.setVisibility(View.GONE);
         this.progressDialog.messageText.setText(this.getResources().getString(R.string.please_wait));

         this.deleteTask = new DeleteTask(this.getActivity());
         // The single ArrayList becomes params[0] in deleteBooks. execute() runs it on AsyncTask's
         // serial executor.
         this.deleteTask.execute(new ArrayList[]{list});
      }
   }

   /**
    * Same selection walk as deleteCheckedItems, but the checked records are handed to MoveTask
    * with the target storage id that onActivityResult received.
    */
   private void moveCheckedItems(int storageMasterId) {
      ArrayList list = new ArrayList();

      for (int i = this.books.size() - 1; i > -1; i--) {
         HashMap map = (HashMap) this.books.get(i);
         String s = (String) map.get("checkbox_mode_for_ui");

         if (s.equals("CHECK")) {
            list.add((ContentRecord) map.get("row"));
            this.books.remove(i);
         }
      }

      if (list.size() == 0) {
         notifyAdapter();
         clearSelection();
         exitEditMode();
      } else {
         if (this.moveTask != null) {
            this.moveTask.onCancelled();
            this.moveTask = null;
         }

         if (this.progressDialog == null)
            this.progressDialog = new LoadingDialog(this.getActivity());

         this.progressDialog.show();
         this.progressDialog.locked = true;
         this.progressDialog.showLoading();
         this.progressDialog.layout.setVisibility(View.GONE);
         this.progressDialog.messageText.setText(this.getResources().getString(R.string.please_wait));

         this.moveTask = new MoveTask(this.getActivity(), storageMasterId);
         this.moveTask.execute(new ArrayList[]{list});
      }
   }

   /**
    * Offline expiry check. When the current time is after row.endDate, the book's files and its
    * database row are deleted and false is returned. If either string fails to parse, the
    * exception is printed and true is returned, so the book is kept.
    */
   private boolean isLoanValidForList(ContentRecord row) {
      boolean result = true;

      try {
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

         // The current time is formatted by DateUtil and then parsed with the pattern above, so
         // the check works only while both use the same yyyy-MM-dd HH:mm:ss form.
         String now = DateUtil.format(new Date());
         String endDate = row.endDate;

         Date nowDate = sdf.parse(now);
         Date endDateObj = sdf.parse(endDate);

         // The test is strict: an end time equal to now to the second still counts as valid. A
         // book whose end was one minute ago is removed.
         if (nowDate.after(endDateObj)) {
            ContentCleaner.deleteItemFiles(getContext(), row);
            ContentMasterDao.deleteContent(SqliteManager.getInstance(getContext()), row.contentId, row.storageMasterId);
            result = false;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Online loan check, called once per row from loadBooks on a worker thread. A reply with error
    * code "0" keeps the book and may store its refreshed period. Any other code deletes the book's
    * files and database row. An empty body or a thrown exception falls back to isLoanValidForList.
    */
   private boolean isLoanValidForServer(ContentRecord row) {
      boolean result = true;

      try {
         HashMap libraryMap = LibraryMaster.findLibrary(
            SqliteManager.getInstance(getContext()), null, AppSettings.getUserId(getContext()));

         // If no library record is stored for the user, the book is kept without any check.
         if (libraryMap == null)
            return true;

         // The client is built against the library's own site URL, so each user's server comes
         // from the local library table rather than from a fixed address.
         this.retrofit = new Retrofit.Builder()
            .baseUrl((String) libraryMap.get("LM_SITE_URL"))
            .addConverterFactory(ConverterFactory.create())
            .build();

         this.api = (ApiService) this.retrofit.create(ApiService.class);

         String loanTokenUrl = (String) libraryMap.get("LM_SITE_URL");
         String loanTokenKey = (String) libraryMap.get("LM_HMAC_KEY");
         String orderSeq = row.orderSeq;

         Call<ValidateForm> call = null;

         // When the flag read through V(R.string.enable_under_market_ver9) is true, the hash-token endpoint is called,
         // and the stored period is not refreshed afterwards.
         if (Boolean.parseBoolean(this.getString(R.string.enable_under_market_ver9))) {
            String token = LoginUrlBuilder.buildLoanCheckTokenHash(
               loanTokenUrl, orderSeq, loanTokenKey);
            call = this.api.checkLoanHash(orderSeq, token);
         } else {
            String token = LoginUrlBuilder.buildLoanCheckToken(
               loanTokenUrl, orderSeq, loanTokenKey);
            Log.e("test", LoginUrlBuilder.buildLoanCheckUrl(
               loanTokenUrl, orderSeq, loanTokenKey));
            call = this.api.checkLoan(orderSeq, token);
         }

         // execute() is synchronous and blocks until the reply arrives, which is why this method
         // may only run off the main thread, as it does in loadBooks.
         Response response = call.execute();

         // With no body to read, the server's verdict is unknown and the local end date decides.
         if (response.body() == null)
            return isLoanValidForList(row);

         ValidateForm form = (ValidateForm) response.body();

         // Every code other than "0" counts as a lost loan. The local files and row are removed,
         // and the book is left out of this load.
         if (!form.getErrorCode().equals("0")) {
            Log.e("bookLoanValid", ((ValidateForm) response.body()).getErrorMsg());
            ContentCleaner.deleteItemFiles(getContext(), row);
            ContentMasterDao.deleteContent(SqliteManager.getInstance(getContext()), row.contentId, row.storageMasterId);
            result = false;
         } else if (!Boolean.parseBoolean(this.getString(R.string.enable_under_market_ver9))) {
            // The server's start and end dates replace the stored ones. A failure while saving
            // them is printed and does not change the result, so the book is still shown.
            String startDate = form.getStartDate();
            String endDate = form.getEndDate();

            try {
               ContentMasterDao.updatePeriod(SqliteManager.getInstance(getContext()), row.contentId, startDate, endDate);
               row.startDate = startDate; row.endDate = endDate; // the row shown now carries the refreshed period

               // For KM books, the license is a serialized IprUrlParam. Its end_date is kept as
               // bare digits: a yyyy-MM-dd HH:mm:ss value loses its dashes, colons and space and
               // becomes 14 digits in yyyyMMddHHmmss order.
               if (row.drmType.equalsIgnoreCase("KM")) {
                  IprUrlParam urlParam = (IprUrlParam) SerializableUtil.deserialize(row.drmLicense);
                  String endDateStr = "";

                  // A null end date from the server leaves end_date as the empty string.
                  if (endDate != null)
                     endDateStr = endDate.replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");

                  urlParam.end_date = endDateStr;
                  ContentMasterDao.updateDrmLicense(SqliteManager.getInstance(getContext()),
                     row.orderSeq, SerializableUtil.serialize(urlParam));
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      } catch (Exception e) {
         // Network, token or parse failures end up here, and the local end-date check then decides
         // whether the book stays.
         e.printStackTrace();

         if (result)
            result = isLoanValidForList(row);
      }

      return result;
   }

   /**
    * True when at least one row survived the last completed load, or when a load is still adding
    * rows.
    */
   public boolean hasBooks() {
      if (this.books != null && this.books.size() > 0)
         return true;

      return false;
   }

   /**
    * Extension is offered only near the end of a loan. One day is taken off the end date, and the
    * result is true once now is not before that point. An end 20 hours away gives true, an end 3
    * days away gives false, and an end already past also gives true. A parse failure gives false.
    */
   public boolean canExtend(ContentRecord row) {
      boolean result = false;

      try {
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

         String now = DateUtil.format(new Date());
         String endDate = row.endDate;

         Date nowDate = sdf.parse(now);
         Date endDateObj = sdf.parse(endDate);

         // Date is lenient, so taking a day from the 1st rolls back into the last day of the
         // previous month.
         endDateObj.setDate(endDateObj.getDate() - 1);

         if (!nowDate.before(endDateObj))
            result = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Asks for confirmation, then deletes one book at once on the main thread: its files and
    * database row are removed, edit mode is left and the shelf is reloaded. setCancelable(false)
    * means only the two buttons can close the dialog.
    */
   public void confirmDelete(final ContentRecord row) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setMessage("콘텐츠를 삭제 하시겠습니까?")
         .setCancelable(false)
         .setPositiveButton(this.getResources().getString(R.string.yes),
            new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
               try {
                  // This runs inside the button callback on the main thread, so the file and
                  // database work happens synchronously, unlike the multi-row path through
                  // DeleteTask.
                  ContentCleaner.deleteItemFiles(getContext(), row);
                  ContentMasterDao.deleteContent(SqliteManager.getInstance(getContext()), row.contentId, row.storageMasterId);

                  if (progressDialog != null)
                     progressDialog.cancel();

                  Toast.makeText(getContext(), "콘텐츠를 삭제하였습니다.", Toast.LENGTH_LONG).show();
                  exitEditMode();

                  if (loadTask != null) {
                     loadTask.cancelTask();
                     loadTask = null;
                  }

                  // The same shared dialog instance that was just cancelled is shown again as the
                  // reload's wait dialog.
                  if (progressDialog == null)
                     progressDialog = new LoadingDialog(getActivity());

                  progressDialog.show();
                  progressDialog.locked = true;
                  progressDialog.showLoading();
                  progressDialog.layout.setVisibility(View.GONE);
                  progressDialog.messageText.setText(
                     getResources().getString(R.string.please_wait));

                  loadTask = new LoadTask(getActivity());
                  loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         })
         .setNegativeButton(this.getResources().getString(R.string.no),
            new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();
            }
         });

      builder.setTitle("알림");
      builder.show();
   }

   /**
    * Asks for confirmation, then runs ExtendTask for this record. ExtendTask's finishExtend
    * reloads the shelf on success.
    */
   public void confirmExtend(final ContentRecord row) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setMessage("콘텐츠를 연장 하시겠습니까?")
         .setCancelable(false)
         .setPositiveButton(this.getResources().getString(R.string.yes),
            new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
               if (extendTask != null) {
                  extendTask.cancelTask();
                  extendTask = null;
               }

               // execute() queues the task on AsyncTask's serial executor, behind any delete, move
               // or return task that is still running.
               extendTask = new ExtendTask(getActivity(), row);
               extendTask.execute(new Void[0]);
            }
         })
         .setNegativeButton(this.getResources().getString(R.string.no),
            new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();
            }
         });

      builder.setTitle("알림");
      builder.show();
   }

   /**
    * Asks for confirmation, then runs ReturnTask. That task removes the local copy only after the
    * server accepts the return.
    */
   public void confirmReturn(final ContentRecord row) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setMessage("콘텐츠를 반납 하시겠습니까?")
         .setCancelable(false)
         .setPositiveButton(this.getResources().getString(R.string.yes),
            new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
               if (returnTask != null) {
                  returnTask.cancelTask();
                  returnTask = null;
               }

               // Any earlier return task is cancelled first, so only the latest confirmed return
               // can finish and reload.
               returnTask = new ReturnTask(getActivity(), row);
               returnTask.execute(new Void[0]);
            }
         })
         .setNegativeButton(this.getResources().getString(R.string.no),
            new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();
            }
         });

      builder.setTitle("알림");
      builder.show();
   }

   /**
    * Long-press menu used by the grid rows. It shows writer/publisher, end date and library, with
    * return and delete buttons. The third button offers extension only when canExtend is true;
    * otherwise it just closes the menu.
    */
   public void showItemMenu(ContentRecord row) {
      // canExtend is evaluated when the menu opens, so the button set reflects the time of the
      // long press.
      if (this.canExtend(row)) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
         builder.setMessage(row.writer + "/" + row.publisher + "\n" +
            row.endDate + "\n" + row.libraryTitle)

            .setPositiveButton("반납",
               new DialogInterface.OnClickListener() {

               public void onClick(DialogInterface dialog, int id) {
                  confirmReturn(row);
               }
            })
            .setNegativeButton("삭제",
               new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  confirmDelete(row);
               }
            })
            .setNeutralButton("연장",
               new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  confirmExtend(row);
               }
            });

         builder.setTitle(row.title);
         builder.show();
      } else {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
         builder.setMessage(row.writer + "/" + row.publisher + "\n" +
            row.endDate + "\n" + row.libraryTitle)

            .setPositiveButton("반납",
               new DialogInterface.OnClickListener() {

               public void onClick(DialogInterface dialog, int id) {
                  confirmReturn(row);
               }
            })
            .setNegativeButton("삭제",
               new DialogInterface.OnClickListener() {

               public void onClick(DialogInterface dialog, int id) {
                  confirmDelete(row);
               }
            })
            .setNeutralButton("취소",
               new DialogInterface.OnClickListener() {

               public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
               }
            });

         builder.setTitle(row.title);
         builder.show();
      }
   }

   /**
    * A wait dialog left open while the fragment was away is closed when it comes back. LoadTask's
    * own dialog is not touched here.
    */
   @Override
   public void onResume() {
      super.onResume();

      if (this.progressDialog != null)
         this.progressDialog.cancel();
   }

   /**
    * Closes the shared wait dialog so that it does not stay attached while the fragment is not
    * visible.
    */
   @Override
   public void onStop() {
      super.onStop();

      if (this.progressDialog != null)
         this.progressDialog.cancel();
   }

   /**
    * Entering edit mode sets every row to UNCHECK so that the empty boxes appear. Leaving sets
    * them back to NONE. Unlike exitEditMode, this does not reset allChecked or the select-all
    * icons.
    */
   public void toggleEditMode() {
      if (this.editMode) {
         this.editMode = false;
         this.clearSelection();
         this.editPanel.setVisibility(View.GONE);
         this.editPanelIcon.setVisibility(View.GONE);
      } else {
         this.editMode = true;
         // UNCHECK, not NONE, is needed here because row taps only toggle rows that are in CHECK
         // or UNCHECK.
         this.markAllUnchecked();
         this.editPanel.setVisibility(View.VISIBLE);
         this.editPanelIcon.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Stores grid mode and reloads, because only LoadTask.onPreExecute switches which of the list
    * and grid views is visible.
    */
   public void setGridMode() {
      this.viewMode = 2;
      this.editMode = false;
      this.clearSelection();
      this.editPanel.setVisibility(View.GONE);
      this.editPanelIcon.setVisibility(View.GONE);

      // On an empty shelf no load runs, so the visible view does not change until the next load;
      // the stored mode is used then.
      if (this.books.size() == 0)
         return;

      if (this.loadTask != null) {
         this.loadTask.cancelTask();
         this.loadTask = null;
      }

      if (this.progressDialog == null)
         this.progressDialog = new LoadingDialog(this.getActivity());

      this.progressDialog.show();
      this.progressDialog.locked = true;
      this.progressDialog.showLoading();
      this.progressDialog.layout.setVisibility(View.GONE);
      this.progressDialog.messageText.setText(this.getResources().getString(R.string.please_wait));

      this.loadTask = new LoadTask(this.getActivity());
      this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
   }

   /**
    * Stores list mode and reloads, mirroring setGridMode.
    */
   public void setListMode() {
      this.viewMode = 1;
      this.editMode = false;
      this.clearSelection();
      this.editPanel.setVisibility(View.GONE);
      this.editPanelIcon.setVisibility(View.GONE);

      if (this.books.size() == 0)
         return;

      if (this.loadTask != null) {
         this.loadTask.cancelTask();
         this.loadTask = null;
      }

      if (this.progressDialog == null)
         this.progressDialog = new LoadingDialog(this.getActivity());

      this.progressDialog.show();
      this.progressDialog.locked = true;
      this.progressDialog.showLoading();
      this.progressDialog.layout.setVisibility(View.GONE);
      this.progressDialog.messageText.setText(this.getResources().getString(R.string.please_wait));

      this.loadTask = new LoadTask(this.getActivity());
      this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
   }

   public boolean isEditMode() {
      return this.editMode;
   }

   /**
    * Handles a result from another activity by reading its "mode" extra. A missing extra reads as
    * 0, which reloads the shelf. Mode 1 moves the checked rows to the storage whose id is in "id".
    * Other modes and a null Intent are ignored.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      if (data != null) {
         int mode = data.getIntExtra("mode", 0);

         if (mode == 0) {
            if (this.loadTask != null) {
               this.loadTask.cancelTask();
               this.loadTask = null;
            }

            if (this.progressDialog == null)
               this.progressDialog = new LoadingDialog(this.getActivity());

            this.progressDialog.show();
            this.progressDialog.locked = true;
            this.progressDialog.showLoading();
            this.progressDialog.layout.setVisibility(View.GONE);
            this.progressDialog.messageText.setText(this.getResources().getString(R.string.please_wait));

            this.loadTask = new LoadTask(this.getActivity());
            this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
         } else if (mode == 1) {
            // A missing "id" extra gives 0, which is then passed on as the target storage id.
            int seq = data.getIntExtra("id", 0);

            try {
               StorageMaster.findStorage(SqliteManager.getInstance(getContext()), null, seq);
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.moveCheckedItems(seq);
         }
      }
   }

   /**
    * The cast throws ClassCastException when the activity does not implement CloseListener. A
    * non-Activity context leaves listener null.
    */
   @Override
   public void onAttach(Context activity) {
      super.onAttach(activity);

      if (activity instanceof Activity)
         this.listener = (CloseListener) (Activity) activity;
   }

   /**
    * Each sort choice exists twice, once in the list header and once in the grid header. Checking
    * its twin keeps both headers on the same option across view switches before the matching sort
    * runs.
    */
   @Override
   public void onClick(View view) {
      int id = view.getId();

      // The list header and the grid header keep the same sort choice checked.
      if (id == R.id.list_sort_date) {
         RadioButton button = (RadioButton) gridHeaderView.findViewById(
               R.id.grid_sort_date);
         button.setChecked(true);
         sortByRegDate();
      } else if (id == R.id.grid_sort_date) {
         RadioButton button = (RadioButton) listHeaderView.findViewById(
               R.id.list_sort_date);
         button.setChecked(true);
         sortByRegDate();
      } else if (id == R.id.list_sort_title) {
         RadioButton button = (RadioButton) gridHeaderView.findViewById(
               R.id.grid_sort_title);
         button.setChecked(true);
         this.sortByTitle();
      } else if (id == R.id.grid_sort_title) {
         RadioButton button = (RadioButton) listHeaderView.findViewById(
               R.id.list_sort_title);
         button.setChecked(true);
         this.sortByTitle();
      } else if (id == R.id.list_sort_read) {
         RadioButton button = (RadioButton) gridHeaderView.findViewById(
               R.id.grid_sort_read);
         button.setChecked(true);
         this.sortByLastRead();
      } else if (id == R.id.grid_sort_read) {
         RadioButton button = (RadioButton) listHeaderView.findViewById(
               R.id.list_sort_read);
         button.setChecked(true);
         this.sortByLastRead();
      }
   }

   /**
    * Inflates the shelf, wires up the headers, adapters and edit-panel buttons, and starts the
    * first load. Both data views stay invisible until that load's onPreExecute reveals the one for
    * viewMode.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_shelf, container, false);

      // The root view takes focus so that hardware key events reach the listener set below.
      view.setFocusableInTouchMode(true);
      view.requestFocus();
      view.setOnKeyListener(new View.OnKeyListener() {

         public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-up of Back is handled and consumed. In edit mode it leaves edit mode
            // with all rows back in NONE; otherwise it asks the activity to close the shelf.
            // Key-down and other keys return false and go on to other handlers.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (KeyEvent.ACTION_UP == event.getAction())) {
               if (isEditMode()) {
                  markAllUnchecked();
                  editMode = false;
                  clearSelection();
                  exitEditMode();
               } else {
                  listener.close();
               }

               return true;
            } else {
               return false;
            }
         }
      });

      this.metrics = new DisplayMetrics();
      this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
      Log.e("test", DeviceIdProvider.getDeviceId(this.getActivity()));

      // The headers are inflated without being attached because addHeaderView on the list and the
      // grid attaches them.
      this.listHeaderView = inflater.inflate(R.layout.shelf_list_header, container, false);
      this.gridHeaderView = inflater.inflate(R.layout.shelf_grid_header, container, false);

      this.emptyView = (LinearLayout) view.findViewById(R.id.shelf_empty);
      this.listHeaderView.findViewById(R.id.list_sort_date).setOnClickListener(this);
      this.listHeaderView.findViewById(R.id.list_sort_title).setOnClickListener(this);
      this.listHeaderView.findViewById(R.id.list_sort_read).setOnClickListener(this);

      this.gridHeaderView.findViewById(R.id.grid_sort_date).setOnClickListener(this);
      this.gridHeaderView.findViewById(R.id.grid_sort_title).setOnClickListener(this);
      this.gridHeaderView.findViewById(R.id.grid_sort_read).setOnClickListener(this);

      this.listView = (ListView) view.findViewById(R.id.shelf_list);
      // Both adapters are given this.books itself, so rows that LoadTask appends become visible
      // through either adapter once it is notified.
      this.listAdapter = new BookListAdapter(this.getContext(), this.books, R.layout.shelf_list_row);
      this.listView.setAdapter(this.listAdapter);
      this.listView.addHeaderView(this.listHeaderView);

      this.gridView = (HeaderFooterGridView) view.findViewById(R.id.shelf_grid);
      this.gridView.addHeaderView(this.gridHeaderView);
      // The grid adapter wraps the same list as the list adapter, so a position means the same row
      // in both.
      this.gridAdapter = new BookGridAdapter(this.getContext(), this.books, R.layout.shelf_grid_row);
      this.gridView.setAdapter(this.gridAdapter);

      // Both views start hidden. LoadTask.onPreExecute makes one of them visible according to
      // viewMode.
      listView.setVisibility(View.INVISIBLE);
      gridView.setVisibility(View.INVISIBLE);

      this.editPanel = (LinearLayout) view.findViewById(R.id.edit_panel);
      this.editPanel.setVisibility(View.GONE);

      this.editPanelIcon = (ImageView) view.findViewById(R.id.edit_panel_icon);
      this.editPanelIcon.setVisibility(View.GONE);

      RelativeLayout normalIconButton = (RelativeLayout) view.findViewById(R.id.edit_select_all_button);

      this.normalIcon = (ImageView) view.findViewById(R.id.edit_normal_icon);
      this.selectIcon = (ImageView) view.findViewById(R.id.edit_select_icon);
      this.normalIcon.setVisibility(View.VISIBLE);
      this.selectIcon.setVisibility(View.GONE);
      this.titleText = (TextView) view.findViewById(R.id.shelf_empty_title);
      this.subtitleText = (TextView) view.findViewById(R.id.shelf_empty_subtitle);

      // A login flag of "N" selects the guest texts for the empty-shelf message. Any other value
      // selects the signed-in texts.
      if (AppSettings.getLoginYn(this.getContext()).equals("N")) {
         this.titleText.setText(R.string.shelf_empty_title_guest);
         this.subtitleText.setText(R.string.shelf_empty_sub_guest);
      } else {
         this.titleText.setText(R.string.shelf_empty_title);
         this.subtitleText.setText(R.string.shelf_empty_sub);
      }

      // Select-all toggle. Each press flips allChecked, switches every row between CHECK and
      // UNCHECK, and swaps which of the two icons is shown.
      normalIconButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View view) {
            if (allChecked == true) {
               allChecked = false;
               markAllUnchecked();
               normalIcon.setVisibility(View.VISIBLE);
               selectIcon.setVisibility(View.GONE);
            } else {
               allChecked = true;
               selectAllItems();
               normalIcon.setVisibility(View.GONE);
               selectIcon.setVisibility(View.VISIBLE);
            }
         }
      });

      // Deletes the checked rows. editMode is cleared first, and the panel is hidden by
      // exitEditMode once the delete finishes or when nothing was checked.
      RelativeLayout editIconButton = (RelativeLayout) view.findViewById(R.id.edit_delete_button);
      editIconButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View view) {
            editMode = false;
            deleteCheckedItems();
         }
      });

      // Leaves edit mode. markAllUnchecked is followed by clearSelection, so every row ends in
      // NONE.
      RelativeLayout okButton = (RelativeLayout) view.findViewById(R.id.edit_ok_button);
      okButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View view) {
            markAllUnchecked();
            editMode = false;
            clearSelection();
            exitEditMode();
         }
      });

      // editMode is cleared but the rows keep their CHECK state, so a later onActivityResult with
      // mode 1 still finds checked rows for moveCheckedItems.
      RelativeLayout cancelButton = (RelativeLayout) view.findViewById(R.id.edit_move_button);
      cancelButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View view) {
            editMode = false;
            listener.openBasket();
         }
      });

      // Sets the starting panel and icon state and refreshes the toolbar, which is why listener
      // must already be set here.
      this.exitEditMode();

      // First load of the shelf. If starting it throws, the error is logged and shown as a toast,
      // and the view is still returned.
      try {
         if (this.loadTask != null) {
            this.loadTask.cancelTask();
            this.loadTask = null;
         }

         if (this.progressDialog == null)
            this.progressDialog = new LoadingDialog(this.getActivity());

         this.progressDialog.show();
         this.progressDialog.locked = true;
         this.progressDialog.showLoading();
         this.progressDialog.layout.setVisibility(View.GONE);
         this.progressDialog.messageText.setText(this.getResources().getString(R.string.please_wait));

         this.loadTask = new LoadTask(this.getActivity());
         this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      } catch (Exception e) {
         e.printStackTrace();
         ErrorLogger.log(e);
         Toast.makeText(this.getContext(), this.getResources().getString(R.string.shelf_load_error), Toast.LENGTH_LONG).show();
      }

      return view;
   }

   /**
    * Cancels the extend, return, delete and load tasks so they stop their loops where they check
    * the stopper. A cancelled task gets onCancelled instead of onPostExecute, so it does not
    * reload or show toasts.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();

      if (this.extendTask != null) {
         this.extendTask.cancelTask();
         this.extendTask = null;
      }

      if (this.returnTask != null) {
         this.returnTask.cancelTask();
         this.returnTask = null;
      }

      if (this.deleteTask != null) {
         this.deleteTask.cancelTask();
         this.deleteTask = null;
      }

      if (this.loadTask != null) {
         this.loadTask.cancelTask();
         this.loadTask = null;
      }
   }

   /**
    * Deletes a list of records off the main thread and shows a per-row count in the shared wait
    * dialog. It reloads the shelf on success or shows a failure toast otherwise.
    */
   private class DeleteTask extends AsyncTask {
      private WeakReference contextRef = null;
      /**
       * Stop flag shared between cancelTask on the main thread and the delete loop on the worker
       * thread.
       */
      private IprThreadStopDataUtil stopper = new IprThreadStopDataUtil();

      public DeleteTask(Context context) {
         super();
         this.stopper.reset();
         this.contextRef = new WeakReference(context);
      }

      /**
       * Deletes each record's files and database row in order. It returns 0 when every row is done
       * and -1 at the first exception, including a stop. Rows handled before the failure stay
       * deleted.
       */
      protected Integer deleteBooks(ArrayList... params) {
         try {
            Context context = (Context) this.contextRef.get();
            ArrayList list = params[0];

            for (int i = 0; i < list.size(); i++) {
               this.stopper.checkStopped();

               ContentRecord row = (ContentRecord) list.get(i);
               // Progress text counts from 1: the second of five rows gives "(2/5 …) title".
               String msg = "(" + (i + 1) + "/" + list.size()
                  + " 삭제중) " + row.title;

               this.publishProgress(new String[]{msg});

               ContentCleaner.deleteItemFiles(getContext(), row);
               ContentMasterDao.deleteContent(SqliteManager.getInstance(getContext()), row.contentId, row.storageMasterId);
            }

            // 0 and -1 are the only results. finishDelete compares against 0.
            return 0;
         } catch (Exception e) {
            e.printStackTrace();

            return -1;
         }
      }

      /**
       * On 0, closes the dialog, shows a toast, leaves edit mode and reloads from the database. On
       * -1, only closes the dialog and shows the failure toast.
       */
      protected void finishDelete(Integer result) {
         super.onPostExecute(result);

         try {
            if (result.equals(0)) {
               if (progressDialog != null)
                  progressDialog.cancel();

               Toast.makeText(getContext(), "콘텐츠를 삭제하였습니다.", Toast.LENGTH_LONG).show();
               exitEditMode();

               if (loadTask != null) {
                  loadTask.cancelTask();
                  loadTask = null;
               }

               if (progressDialog == null)
                  progressDialog = new LoadingDialog(getActivity());

               progressDialog.show();
               progressDialog.locked = true;
               progressDialog.showLoading();
               progressDialog.layout
                  .setVisibility(View.GONE);
               progressDialog.messageText
                  .setText(getResources().getString(R.string.please_wait));

               loadTask = new LoadTask(getActivity());
               loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
               // The rows were already taken out of books before the task started, and no reload
               // runs on this path.
               if (progressDialog != null)
                  progressDialog.cancel();

               Toast.makeText(getContext(), "콘텐츠 삭제에 실패하였습니다.", Toast.LENGTH_LONG).show();
            }
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
         }
      }

      /**
       * Runs on the main thread for each publishProgress call and puts the row message into the
       * shared dialog, if one exists.
       */
      protected void updateProgress(String... params) {
         super.onProgressUpdate(params);

         try {
            if (progressDialog != null)
               progressDialog.messageText.setText(params[0]);
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
         }
      }

      /**
       * cancel(true) stops onPostExecute and interrupts the worker thread. stop() sets the flag
       * the loop checks between rows.
       */
      public void cancelTask() {
         this.cancel(true);
         this.stopper.stop();
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.deleteBooks((ArrayList[]) params);
      }

      /**
       * Runs on the main thread instead of onPostExecute once the task is cancelled. It only drops
       * the weak context reference.
       */
      @Override
      protected void onCancelled() {
         super.onCancelled();

         if (this.contextRef != null) {
            this.contextRef.clear();
            this.contextRef = null;
         }
      }

      @Override
      protected void onPostExecute(Object result) {
         this.finishDelete((Integer) result);
      }

      @Override
      protected void onProgressUpdate(Object[] values) {
         this.updateProgress((String[]) values);
      }
   }

   /**
    * Same structure as DeleteTask, but each record is moved to another storage in the database; no
    * files are deleted.
    */
   private class MoveTask extends AsyncTask {
      private WeakReference contextRef = null;
      private IprThreadStopDataUtil stopper = new IprThreadStopDataUtil();
      /**
       * Target storage id from onActivityResult's "id" extra. Every record in the batch goes to
       * this storage.
       */
      private int targetIndex;

      public MoveTask(Context context, int targetIndex) {
         super();
         this.stopper.reset();
         this.contextRef = new WeakReference(context);
         this.targetIndex = targetIndex;
      }

      /**
       * Moves each record from its current storageMasterId to targetIndex. It returns 0 when all
       * rows are moved, or -1 at the first exception or stop, with earlier moves kept.
       */
      protected Integer moveBooks(ArrayList... params) {
         try {
            Context context = (Context) this.contextRef.get();
            ArrayList list = params[0];

            for (int i = 0; i < list.size(); i++) {
               this.stopper.checkStopped();

               ContentRecord row = (ContentRecord) list.get(i);
               String msg = "(" + (i + 1) + "/" + list.size()
                  + " 이동중) " + row.title;

               this.publishProgress(new String[]{msg});

               // Both the current and the target storage are passed, so the DAO can locate the
               // record by its content id and old storage.
               ContentMasterDao.moveStorage(SqliteManager.getInstance(getContext()),
                  row.contentId, row.storageMasterId, targetIndex);
            }

            return 0;
         } catch (Exception e) {
            e.printStackTrace();

            return -1;
         }
      }

      /**
       * On 0, reloads the shelf, which now leaves out the moved books if the current shelf is not
       * the target. On -1, only shows the failure toast.
       */
      protected void finishMove(Integer result) {
         super.onPostExecute(result);

         try {
            if (result.equals(0)) {
               if (progressDialog != null)
                  progressDialog.cancel();

               Toast.makeText(getContext(), "이동이 완료되었습니다.", Toast.LENGTH_LONG).show();
               exitEditMode();

               if (loadTask != null) {
                  loadTask.cancelTask();
                  loadTask = null;
               }

               if (progressDialog == null)
                  progressDialog = new LoadingDialog(getActivity());

               progressDialog.show();
               progressDialog.locked = true;
               progressDialog.showLoading();
               progressDialog.layout
                  .setVisibility(View.GONE);
               progressDialog.messageText
                  .setText(getResources().getString(R.string.please_wait));

               loadTask = new LoadTask(getActivity());
               loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
               if (progressDialog != null)
                  progressDialog.cancel();

               Toast.makeText(getContext(), "콘텐츠 이동에 실패하였습니다.", Toast.LENGTH_LONG).show();
            }
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
         }
      }

      protected void updateProgress(String... params) {
         super.onProgressUpdate(params);

         try {
            if (progressDialog != null)
               progressDialog.messageText.setText(params[0]);
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
         }
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.moveBooks((ArrayList[]) params);
      }

      @Override
      protected void onCancelled() {
         super.onCancelled();

         if (this.contextRef != null) {
            this.contextRef.clear();
            this.contextRef = null;
         }
      }

      @Override
      protected void onPostExecute(Object result) {
         this.finishMove((Integer) result);
      }

      @Override
      protected void onProgressUpdate(Object[] values) {
         this.updateProgress((String[]) values);
      }
   }

   /**
    * Rebuilds books for the current shelf in the current sort order and checks each loan on the
    * way. It shows its own dialog, and also closes the shared one when it finishes.
    */
   private class LoadTask extends AsyncTask {
      private WeakReference contextRef = null;
      private IprThreadStopDataUtil stopper = new IprThreadStopDataUtil();
      /**
       * Holds the current bookshelf id from AppSettings, despite its name. loadBooks queries with
       * it and finishLoad looks up the shelf title with it.
       */
      private int loadedCount = 0;
      /**
       * This task's own dialog, separate from the fragment's shared progressDialog. The reload
       * paths show both, and finishLoad cancels both.
       */
      private LoadingDialog dialog = null;

      public LoadTask(Context context) {
         super();
         this.stopper.reset();
         this.contextRef = new WeakReference(context);
      }

      /**
       * Queries the shelf's records in the chosen order, then keeps each one only if its loan is
       * still valid. Rows that fail the check are deleted from disk and the database by the check
       * itself. It returns 0 when done and -1 for a bad sort mode, a null query result or an
       * exception.
       */
      protected Integer loadBooks(Void... params) {
         try {
            this.loadedCount = AppSettings.getCurrentBookshelfId(getContext());

            String orderBy = "";
            String order = "";

            // Example: sortMode 2 gives "ORDER BY CM.CM_LAST_READ_DATE DESC". sortMode 0 returns
            // -1 before any query runs.
            if (sortMode == 3) {
               orderBy = "CM.CM_TITLE";
               order = "ASC";
            } else if (sortMode == 2) {
               orderBy = "CM.CM_LAST_READ_DATE";
               order = "DESC";
            } else if (sortMode == 1) {
               orderBy = "CM.CM_REG_DATE";
               order = "DESC";
            } else {
               return -1;
            }

            // A null result leaves books empty, as onPreExecute left it, and finishLoad then shows
            // the empty view.
            ArrayList list = ContentQuery.findStorageContents(
               SqliteManager.getInstance(getContext()), this.loadedCount, orderBy, order);

            if (list == null)
               return -1;

            for (int i = 0; i < list.size(); i++) {
               // The stop flag set by cancelTask is checked before each row.
               this.stopper.checkStopped();

               ContentRecord row = (ContentRecord) list.get(i);

               // With connection type 0 only the local end-date check runs. Any other type asks
               // the library server once per row, so a large shelf makes one blocking request for
               // each book.
               if (NetworkStatusUtil.getNetworkConnectType(getContext()) == 0) {
                  if (isLoanValidForList(row)) {
                     HashMap map = new HashMap();
                     map.put("row", row);
                     map.put("checkbox_mode_for_ui", "NONE");
                     books.add(map);
                  }
               } else if (isLoanValidForServer(row)) {
                  // A cancel can come while the server answers; the row then is not this load's.
                  this.stopper.checkStopped();
                  HashMap map = new HashMap();
                  map.put("row", row);
                  map.put("checkbox_mode_for_ui", "NONE");
                  books.add(map);
               }
            }

            // Success means the query ran and every row was checked, even if no rows were kept.
            return 0;
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
            // On failure the partly filled list is emptied, so the shelf never shows a partial
            // load. A cancelled load leaves it to the load that replaced it.
            if (!this.isCancelled())
               books.removeAll(books);

            return -1;
         }
      }

      /**
       * Runs on the main thread after loadBooks. It closes both dialogs, notifies the current
       * adapter only on success, toggles the empty view, refreshes the toolbar and sets the shelf
       * title. In b2c mode " ▼" is appended to the title. A missing storage record throws and is
       * logged.
       */
      protected void finishLoad(Integer result) {
         super.onPostExecute(result);

         try {
            if (this.dialog != null)
               this.dialog.cancel();

            if (progressDialog != null)
               progressDialog.cancel();

            // On -1 no adapter is notified, so both keep the count of 0 that onPreExecute gave
            // them.
            if (result.equals(0)) {
               if (viewMode == 1)
                  listAdapter.notifyDataSetChanged();
               else
                  gridAdapter.notifyDataSetChanged();
            }

            // The empty view follows the real list size, even after a failed load.
            if (books.size() == 0)
               emptyView.setVisibility(View.VISIBLE);
            else
               emptyView.setVisibility(View.GONE);

            listener.refreshToolbar();
            // The title comes from the storage record with the id read at load time, not from
            // AppSettings now.
            HashMap map = StorageMaster.findStorage(SqliteManager.getInstance(getContext()), null, this.loadedCount);

            // getAppMode must not return null, or the exception is caught and the title is left
            // unchanged.
            if (AppSettings.getAppMode(getContext()).equals("b2c")) {
               listener.setShelfTitle(
                  ((String) map.get("SM_STORAGE_TITLE")).toString() + " ▼");
            } else {
               listener.setShelfTitle(
                  ((String) map.get("SM_STORAGE_TITLE")).toString());
            }
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
         }
      }

      protected void updateProgress(String... params) {
         super.onProgressUpdate(params);

         try {
            if (progressDialog != null)
               progressDialog.messageText.setText(params[0]);
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
         }
      }

      public void cancelTask() {
         this.cancel(true);
         this.stopper.stop();

         // onPostExecute, which closes the dialog otherwise, is not called for a cancelled load.
         if (this.dialog != null)
            this.dialog.cancel();
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.loadBooks((Void[]) params);
      }

      @Override
      protected void onCancelled() {
         super.onCancelled();

         if (this.contextRef != null) {
            this.contextRef.clear();
            this.contextRef = null;
         }
      }

      @Override
      protected void onPostExecute(Object result) {
         this.finishLoad((Integer) result);
      }

      /**
       * Runs on the main thread before loadBooks. It empties the list, resets both adapters, shows
       * the view for viewMode and opens this task's own locked dialog.
       */
      @Override
      protected void onPreExecute() {
         super.onPreExecute();

         // Clearing here, not on the worker thread, makes both adapters' cached counts drop to 0
         // on the main thread before any row is appended.
         books.clear();
         listAdapter.notifyDataSetChanged();
         gridAdapter.notifyDataSetChanged();

         listView.setVisibility(View.INVISIBLE);
         gridView.setVisibility(View.INVISIBLE);

         // Both views were hidden first, so exactly one is visible afterwards: the list for mode
         // 1, the grid for any other value.
         if (viewMode == 1)
            listView.setVisibility(View.VISIBLE);
         else
            gridView.setVisibility(View.VISIBLE);

         // dialog is always null at this point for a new task, so a fresh LoadingDialog is made
         // for each load.
         if (this.dialog == null)
            this.dialog = new LoadingDialog(getActivity());

         this.dialog.show();
         this.dialog.locked = true;
         this.dialog.showLoading();
         this.dialog.layout.setVisibility(View.GONE);
         this.dialog.messageText.setText(getResources().getString(R.string.please_wait));
      }

      @Override
      protected void onProgressUpdate(Object[] values) {
         this.updateProgress((String[]) values);
      }
   }

   /**
    * Returns one loan to the library server. Only after the server accepts does it delete the
    * local files and database row and reload. A refusal shows the server's message.
    */
   private class ReturnTask extends AsyncTask {
      private WeakReference contextRef = null;
      private IprThreadStopDataUtil stopper = new IprThreadStopDataUtil();
      private ContentRecord row = null;

      public ReturnTask(Context context, ContentRecord row) {
         super();
         this.stopper.reset();
         this.contextRef = new WeakReference(context);
         this.row = row;
      }

      /**
       * Returns "" on success. Otherwise it returns the server's error message, or the default
       * failure text when there is no library record, the call throws, or the body cannot be read.
       */
      protected String returnBook(Void... params) {
         String msg = "콘텐츠반납에 실패하였습니다.";

         try {
            HashMap libraryMap = LibraryMaster.findLibrary(
               SqliteManager.getInstance(getContext()), null, AppSettings.getUserId(getContext()));

            // Without a library record no request is made, and the default failure text is
            // returned.
            if (libraryMap != null) {
               retrofit = new Retrofit.Builder()
                  .baseUrl((String) libraryMap.get("LM_SITE_URL"))
                  .addConverterFactory(ConverterFactory.create())
                  .build();

               api = (ApiService) retrofit.create(ApiService.class);

               Call<ReturnForm> call = null;

               // The flag selects the hashed-token endpoint. Both branches send the order sequence
               // and member sequence with a token built from the site URL and HMAC key.
               if (Boolean.parseBoolean(getString(R.string.enable_under_market_ver9))) {
                  String token = LoginUrlBuilder.buildReturnHashToken(
                     (String) libraryMap.get("LM_SITE_URL"), this.row.orderSeq,
                     (String) libraryMap.get("LM_MEM_SEQ"),
                     (String) libraryMap.get("LM_HMAC_KEY"));
                  call = api.returnLoanHash(this.row.orderSeq,
                     (String) libraryMap.get("LM_MEM_SEQ"), token);
               } else {
                  String token = LoginUrlBuilder.buildReturnToken(
                     (String) libraryMap.get("LM_SITE_URL"), this.row.orderSeq,
                     (String) libraryMap.get("LM_MEM_SEQ"),
                     (String) libraryMap.get("LM_HMAC_KEY"));
                  call = api.returnLoan(this.row.orderSeq,
                     (String) libraryMap.get("LM_MEM_SEQ"), token);
               }

               Response response = call.execute();

               // A null body makes getErrorCode throw a NullPointerException. The catch below then
               // leaves the default failure message.
               if (response != null) {
                  if (((ReturnForm) response.body()).getErrorCode().equals("0")) {
                     msg = "";
                  } else {
                     msg = ((ReturnForm) response.body()).getErrorMsg();
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return msg;
      }

      /**
       * The empty string is the success marker. Any other text, including a null error message
       * from the server turned into a string by the toast, is shown as is.
       */
      protected void finishReturn(String result) {
         super.onPostExecute(result);

         try {
            if (result.equals("")) {
               Toast.makeText(getContext(), "콘텐츠를 반납하였습니다.", Toast.LENGTH_LONG)
                  .show();
               // Local removal happens only after the server confirmed the return, so a failed
               // return keeps the book on the device.
               ContentCleaner.deleteItemFiles(getContext(), this.row);
               ContentMasterDao.deleteContent(SqliteManager.getInstance(getContext()), this.row.contentId, this.row.storageMasterId);

               if (progressDialog != null)
                  progressDialog.cancel();

               exitEditMode();

               if (loadTask != null) {
                  loadTask.cancelTask();
                  loadTask = null;
               }

               if (progressDialog == null)
                  progressDialog = new LoadingDialog(getActivity());

               progressDialog.show();
               progressDialog.locked = true;
               progressDialog.showLoading();
               progressDialog.layout.setVisibility(View.GONE);
               progressDialog.messageText.setText(getResources().getString(R.string.please_wait));

               loadTask = new LoadTask(getActivity());
               loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
               Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
            }
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
         }
      }

      public void cancelTask() {
         this.cancel(true);
         this.stopper.stop();
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.returnBook((Void[]) params);
      }

      @Override
      protected void onCancelled() {
         super.onCancelled();

         if (this.contextRef != null) {
            this.contextRef.clear();
            this.contextRef = null;
         }
      }

      @Override
      protected void onPostExecute(Object result) {
         this.finishReturn((String) result);
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
      }
   }

   /**
    * List-mode adapter over the shared books list. Each row shows cover, check state, reading
    * progress, text fields and delete/return/extend buttons.
    */
   private class BookListAdapter extends BaseAdapter {
      private LayoutInflater inflater = null;
      public List items = null;
      private int layoutRes;
      private ListHolder holder = null;
      /**
       * Cached row count, refreshed only in notifyDataSetChanged. Rows that the worker thread
       * appends stay hidden from the list until the next notify.
       */
      private int count = -1;

      public BookListAdapter(Context context, List list, int layoutRes) {
         super();
         this.inflater = LayoutInflater.from(context);
         this.items = list;
         this.layoutRes = layoutRes;
         this.count = list.size();
      }

      public HashMap getItem(int position) {
         return (HashMap) this.items.get(position);
      }

      public int getCount() {
         return this.count;
      }

      public long getItemId(int position) {
         return position;
      }

      /**
       * Uses a holder kept in the view's tag to avoid repeated findViewById calls, then rebinds
       * every field for the row at position. Any exception while binding is logged and the view is
       * returned partly filled.
       */
      public View getView(final int position, View convertView, ViewGroup parent) {
         View view = convertView;

         // A recycled view already carries a holder in its tag. Only a new view is inflated and
         // looked up.
         if (view == null) {
            this.holder = new ListHolder();
            view = this.inflater.inflate(this.layoutRes, parent, false);
            this.holder.checkArea = (LinearLayout) view.findViewById(R.id.row_check_area);
            this.holder.cover = (AbookaItemBookCover_FrameLayout) view.findViewById(R.id.book_cover);
            this.holder.progressBar = (ProgressBar) view.findViewById(R.id.row_progress);
            this.holder.infoText = (TextView) view.findViewById(R.id.row_info);
            this.holder.volumeText = (TextView) view.findViewById(R.id.row_volume);
            this.holder.titleText = (TextView) view.findViewById(R.id.row_title);
            this.holder.dueDateText = (TextView) view.findViewById(R.id.row_due_date);
            this.holder.percentText = (TextView) view.findViewById(R.id.row_percent);
            this.holder.deleteButton = (Button) view.findViewById(R.id.row_delete_button);
            this.holder.extendButton = (Button) view.findViewById(R.id.row_extend_button);
            this.holder.returnButton = (Button) view.findViewById(R.id.row_return_button);
            view.setTag(this.holder);
         } else {
            this.holder = (ListHolder) view.getTag();
         }

         ContentRecord row = null;

         try {
            // listAdapter is this same adapter when the list is showing, so the lookup hits the
            // shared books list.
            HashMap map = (HashMap) listAdapter.getItem(position);
            row = (ContentRecord) map.get("row");
            String s = (String) map.get("checkbox_mode_for_ui");
            this.holder.cover.setBook(row);

            ImageView checked = (ImageView) this.holder.cover.findViewById(R.id.cover_check_on);
            ImageView unchecked = (ImageView) this.holder.cover.findViewById(R.id.cover_check_off);
            ProgressBar pb = (ProgressBar) this.holder.cover.findViewById(R.id.cover_progress);
            pb.setVisibility(View.INVISIBLE);

            this.holder.cover.loadCoverForBook();

            checked.setVisibility(View.INVISIBLE);
            unchecked.setVisibility(View.INVISIBLE);

            // NONE leaves both images hidden, which is how rows look outside edit mode.
            if (s.equals("CHECK"))
               checked.setVisibility(View.VISIBLE);
            else if (s.equals("UNCHECK"))
               unchecked.setVisibility(View.VISIBLE);

            // positionRate must not be null. An empty string means no reading position, so the bar
            // and the percentage are hidden.
            if (row.positionRate.equals("")) {
               this.holder.progressBar.setVisibility(View.INVISIBLE);
               this.holder.percentText.setVisibility(View.INVISIBLE);
            } else {
               try {
                  this.holder.progressBar.setVisibility(View.VISIBLE);
                  this.holder.percentText.setVisibility(View.VISIBLE);

                  // positionRate holds "current/total"
                  String[] itemRate = row.positionRate.split("/");
                  // Worked example: "30/120" gives max 119, progress 29 and percent 30*100/120 =
                  // 25, shown as "25%". The division truncates, so "1/3" shows 33%.
                  this.holder.progressBar.setMax(Integer.valueOf(itemRate[1]) - 1);
                  this.holder.progressBar.incrementProgressBy(1);
                  this.holder.progressBar.setProgress(Integer.valueOf(itemRate[0]) - 1);
                  long currentPos = Long.valueOf(itemRate[0]);
                  long maxPos = Long.valueOf(itemRate[1]);
                  // The long arithmetic keeps large positions from overflowing int when multiplied
                  // by 100.
                  String percentText = (int) (currentPos * 100 / maxPos) + "%";
                  this.holder.percentText.setText(percentText);
               } catch (Exception e) {
                  e.printStackTrace();
                  ErrorLogger.log(e);

                  this.holder.progressBar.setVisibility(View.INVISIBLE);
                  this.holder.percentText.setVisibility(View.INVISIBLE);
               }
            }

            this.holder.titleText.setText(row.title);
            this.holder.volumeText.setText(row.writer + "/" + row.publisher);
            this.holder.dueDateText.setText(row.endDate);
            this.holder.infoText.setText(row.libraryTitle);

            this.holder.checkArea.setOnClickListener(new View.OnClickListener() {

               public void onClick(View view) {
                  // A cached count of 0 means the list was just cleared for a reload, so the tap
                  // is ignored.
                  if (count == 0) {
                     return;
                  }

                  HashMap map = (HashMap) listAdapter.getItem(position);
                  ContentRecord r = (ContentRecord) map.get("row");
                  String s = (String) map.get("checkbox_mode_for_ui");

                  // In edit mode the tap toggles between CHECK and UNCHECK. A row in NONE is left
                  // unchanged.
                  if (editMode == true) {
                     if (s.equals("CHECK"))
                        uncheckItem(position, r.contentId);
                     else if (s.equals("UNCHECK"))
                        checkItem(position, r.contentId);
                  } else {
                     if (r == null)
                        return;

                     try {
                        // The record is read again from the database by id before opening, so the
                        // launcher sees current values rather than the copy stored in the map at
                        // load time.
                        r = ContentQuery.findContentById(SqliteManager.getInstance(getContext()), r.contentId);
                        BookLauncher.openBookAfterCheck(getActivity(), r);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
            });

            // ★콘텐츠 삭제를 위한 onClick 이벤트 처리
            this.holder.deleteButton.setText("삭제");
            // The record is kept in the button's tag, so the click acts on the row this view shows
            // now, even after the view is recycled for another position.
            this.holder.deleteButton.setTag(row);
            this.holder.deleteButton.setOnClickListener(new View.OnClickListener() {

               public void onClick(View view) {
                  ContentRecord r = (ContentRecord) view.getTag();
                  confirmDelete(r);
               }
            });

            // Books sold as "EVER", and any book when the login flag is not "Y", get no return or
            // extend buttons.
            if (row.sellType.equals("EVER") || !AppSettings.getLoginYn(getContext()).equalsIgnoreCase("Y")) {
               this.holder.extendButton.setVisibility(View.GONE);
               this.holder.returnButton.setVisibility(View.GONE);
            } else {
               // ★콘텐츠 반납을 위한 onClick 이벤트 처리
               this.holder.returnButton.setVisibility(View.VISIBLE);
               this.holder.returnButton.setText("반납");
               this.holder.returnButton.setTag(row);
               this.holder.returnButton.setOnClickListener(new View.OnClickListener() {

                  public void onClick(View view) {
                     ContentRecord r = (ContentRecord) view.getTag();
                     confirmReturn(r);
                  }
               });

               // ★콘텐츠 연장을 위한 onClick 이벤트 처리
               if (canExtend(row)) {
                  this.holder.extendButton.setVisibility(View.VISIBLE);
                  this.holder.extendButton.setText("연장");
                  this.holder.extendButton.setTag(row);
                  this.holder.extendButton.setOnClickListener(new View.OnClickListener() {

                     public void onClick(View view) {
                        ContentRecord r = (ContentRecord) view.getTag();
                        confirmExtend(r);
                     }
                  });
               } else {
                  this.holder.extendButton.setVisibility(View.GONE);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
         }

         return view;
      }

      /**
       * Updates the cached count before the base class tells the list to redraw, so getCount
       * matches the list again.
       */
      @Override
      public void notifyDataSetChanged() {
         this.count = this.items.size();

         super.notifyDataSetChanged();
      }

      /**
       * View lookups cached per row view through setTag.
       */
      class ListHolder {
         LinearLayout checkArea = null;
         AbookaItemBookCover_FrameLayout cover = null;
         ProgressBar progressBar = null;
         TextView percentText = null;
         TextView infoText = null;
         TextView volumeText = null;
         TextView titleText = null;
         TextView dueDateText = null;
         Button deleteButton = null;
         Button extendButton = null;
         Button returnButton = null;
      }

   }

   /**
    * Grid-mode adapter over the same books list. Each cell shows only the cover, check state and a
    * progress bar. A long press opens showItemMenu for return, delete or extend.
    */
   private class BookGridAdapter extends BaseAdapter {
      private LayoutInflater inflater = null;
      public List items = null;
      private int layoutRes = -1;
      private GridHolder holder = null;
      private int count;

      public BookGridAdapter(Context context, List list, int layoutRes) {
         super();
         this.inflater = LayoutInflater.from(context);
         this.items = list;
         this.count = list.size();
         this.layoutRes = layoutRes;
      }

      public HashMap getItem(int position) {
         return (HashMap) this.items.get(position);
      }

      public int getCount() {
         return this.count;
      }

      public long getItemId(int position) {
         return position;
      }

      /**
       * Same holder pattern as the list adapter. A tap toggles checks in edit mode or opens the
       * book otherwise, and a long press opens the item menu.
       */
      public View getView(final int position, View convertView, ViewGroup parent) {
         View view = convertView;

         if (view == null) {
            this.holder = new GridHolder();
            view = this.inflater.inflate(this.layoutRes, parent, false);
            this.holder.checkArea = (LinearLayout) view.findViewById(R.id.row_check_area);
            this.holder.checkArea.setTag(position);
            this.holder.cover = (AbookaItemBookCover_FrameLayout) view.findViewById(R.id.book_cover);
            view.setTag(this.holder);
         } else {
            this.holder = (GridHolder) view.getTag();
         }

         try {
            // Rows are read through listAdapter. Both adapters wrap the same list object, so a
            // position gives the same map here.
            HashMap map = (HashMap) listAdapter.getItem(position);
            ContentRecord row = (ContentRecord) map.get("row");
            String s = (String) map.get("checkbox_mode_for_ui");

            this.holder.cover.setBook(row);

            ImageView checked = (ImageView) this.holder.cover.findViewById(R.id.cover_check_on);
            ImageView unchecked = (ImageView) this.holder.cover.findViewById(R.id.cover_check_off);
            ProgressBar pb = (ProgressBar) this.holder.cover.findViewById(R.id.cover_progress);
            pb.setVisibility(View.INVISIBLE);

            this.holder.cover.loadCoverForBook();

            checked.setVisibility(View.INVISIBLE);
            unchecked.setVisibility(View.INVISIBLE);

            if (s.equals("CHECK"))
               checked.setVisibility(View.VISIBLE);
            else if (s.equals("UNCHECK"))
               unchecked.setVisibility(View.VISIBLE);

            // Same "current/total" parsing as the list row. Example: "30/120" gives max 119 and
            // progress 29, with no percentage text in the grid.
            if (row.positionRate.equals("")) {
               pb.setVisibility(View.INVISIBLE);
            } else {
               try {
                  pb.setVisibility(View.VISIBLE);
                  String[] itemRate = row.positionRate.split("/");
                  pb.setMax(Integer.valueOf(itemRate[1]) - 1);
                  pb.incrementProgressBy(1);
                  pb.setProgress(Integer.valueOf(itemRate[0]) - 1);
               } catch (Exception e) {
                  e.printStackTrace();
                  ErrorLogger.log(e);
                  pb.setVisibility(View.INVISIBLE);
               }
            }

            // Same tap behaviour as the list rows, without the check on the cached count.
            this.holder.checkArea.setOnClickListener(new View.OnClickListener() {

               public void onClick(View view) {
                  HashMap map = (HashMap) listAdapter.getItem(position);
                  ContentRecord r = (ContentRecord) map.get("row");
                  String s = (String) map.get("checkbox_mode_for_ui");

                  if (editMode == true) {
                     if (s.equals("CHECK"))
                        uncheckItem(position, r.contentId);
                     else if (s.equals("UNCHECK"))
                        checkItem(position, r.contentId);
                  } else {
                     if (r == null)
                        return;

                     try {
                        r = ContentQuery.findContentById(SqliteManager.getInstance(getContext()), r.contentId);
                        BookLauncher.openBookAfterCheck(getActivity(), r);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
            });

            // The long press opens the item menu for this cell's record, with return, delete and,
            // near the end of the loan, extend.
            this.holder.checkArea.setOnLongClickListener(new View.OnLongClickListener() {

               public boolean onLongClick(View view) {
                  HashMap map = (HashMap) listAdapter.getItem(position);
                  ContentRecord row = (ContentRecord) map.get("row");
                  showItemMenu(row);
                  // Returning false leaves the long press unconsumed, so the view's normal click
                  // handling can still run when the touch is released.
                  return false;
               }
            });
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
         }

         return view;
      }

      @Override
      public void notifyDataSetChanged() {
         this.count = this.items.size();

         super.notifyDataSetChanged();
      }

      class GridHolder {
         LinearLayout checkArea = null;
         AbookaItemBookCover_FrameLayout cover = null;
      }

   }

   /**
    * Asks the library server to extend one loan. On success it stores the new end date locally and
    * reloads the shelf, so canExtend and the row buttons use it.
    */
   private class ExtendTask extends AsyncTask {
      private WeakReference contextRef = null;
      private IprThreadStopDataUtil stopper = new IprThreadStopDataUtil();
      private ContentRecord row = null;

      public ExtendTask(Context context, ContentRecord row) {
         super();
         this.stopper.reset();
         this.contextRef = new WeakReference(context);
         this.row = row;
      }

      /**
       * Returns "" when the server answers "0". Otherwise it returns the server's message, or the
       * default failure text when there is no library record, the call throws or the body is null.
       */
      protected String extendBook(Void... params) {
         String msg = "콘텐츠 연장에 실패하였습니다.";

         try {
            HashMap libraryMap = LibraryMaster.findLibrary(
               SqliteManager.getInstance(getContext()), null, AppSettings.getUserId(getContext()));

            // Without a library record no request is made, and the default failure text comes
            // back.
            if (libraryMap != null) {
               retrofit = new Retrofit.Builder()
                  .baseUrl((String) libraryMap.get("LM_SITE_URL"))
                  .addConverterFactory(ConverterFactory.create())
                  .build();

               api = (ApiService) retrofit.create(ApiService.class);

               Call<ValidateForm> call = null;

               if (Boolean.parseBoolean(getString(R.string.enable_under_market_ver9))) {
                  String token = LoginUrlBuilder.buildValidateHashToken(
                     (String) libraryMap.get("LM_SITE_URL"), this.row.orderSeq,
                     (String) libraryMap.get("LM_MEM_SEQ"),
                     (String) libraryMap.get("LM_HMAC_KEY"));
                  call = api.extendLoanHash(this.row.orderSeq,
                     (String) libraryMap.get("LM_MEM_SEQ"), token);
               } else {
                  String token = LoginUrlBuilder.buildValidateToken(
                     (String) libraryMap.get("LM_SITE_URL"), this.row.orderSeq,
                     (String) libraryMap.get("LM_MEM_SEQ"),
                     (String) libraryMap.get("LM_HMAC_KEY"));
                  call = api.extendLoan(this.row.orderSeq,
                     (String) libraryMap.get("LM_MEM_SEQ"), token);
               }

               Response response = call.execute();

               // A null body makes form.getErrorCode throw. The catch keeps the default failure
               // message.
               if (response != null) {
                  ValidateForm form = (ValidateForm) response.body();

                  if (form.getErrorCode().equals("0")) {
                     // Only the end date is updated; the stored start date stays as it was.
                     ContentMasterDao.updateEndDate(SqliteManager.getInstance(getContext()), this.row.contentId, form.getEndDate());
                     msg = "";
                  } else {
                     msg = form.getErrorMsg();
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return msg;
      }

      /**
       * On "" shows a toast, closes the shared dialog, leaves edit mode and reloads so that the
       * new end date is displayed. Any other string is shown as a toast.
       */
      protected void finishExtend(String result) {
         super.onPostExecute(result);

         try {
            if (result.equals("")) {
               Toast.makeText(getContext(), "콘텐츠기간을 연장하였습니다.", Toast.LENGTH_LONG)
                  .show();

               if (progressDialog != null)
                  progressDialog.cancel();

               exitEditMode();

               if (loadTask != null) {
                  loadTask.cancelTask();
                  loadTask = null;
               }

               if (progressDialog == null)
                  progressDialog = new LoadingDialog(getActivity());

               progressDialog.show();
               progressDialog.locked = true;
               progressDialog.showLoading();
               progressDialog.layout.setVisibility(View.GONE);
               progressDialog.messageText.setText(getResources().getString(R.string.please_wait));

               loadTask = new LoadTask(getActivity());
               loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
               Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
            }
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
         }
      }

      public void cancelTask() {
         this.cancel(true);
         this.stopper.stop();
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.extendBook((Void[]) params);
      }

      @Override
      protected void onCancelled() {
         super.onCancelled();

         if (this.contextRef != null) {
            this.contextRef.clear();
            this.contextRef = null;
         }
      }

      @Override
      protected void onPostExecute(Object result) {
         this.finishExtend((String) result);
      }

      /**
       * No dialog is shown while the extension request runs; feedback comes only from
       * finishExtend's toast.
       */
      @Override
      protected void onPreExecute() {
         super.onPreExecute();
      }
   }

}
