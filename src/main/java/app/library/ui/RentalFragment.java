/*
 * Shows the device's lent books as a list grouped by library, and lets the user open, download,
 * return or extend each loan. On view creation, on any activity result, and after a successful
 * return or extend, ListLoadTask reads the signed-in libraries and their non-purchase contents
 * from the local database into books. When it finds any, it starts ViewBuildTask, which posts
 * buildRentalViews to the UI thread; that method calls populateRentals for each library row.
 * Return and extend pass through a confirmation dialog, then ReturnTask or ExtendTask call the
 * library's server. Before a new task of a kind starts, the old one in that field is stopped, and
 * onDestroy stops them all.
 */
package app.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.abooka.ui.AbookaItemBookCover_FrameLayout;
import com.welvidex.ebooklib.util.IprThreadStopDataUtil;

import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.download.DateUtil;
import app.download.NetworkStatusUtil;
import app.reader.launcher.BookLauncher;
import app.reader.launcher.LoadingDialog;
import app.storage.ContentCleaner;
import app.storage.DownloadTask;
import app.listener.CloseListener;
import imaging.ImageOptions;
import app.log.ErrorLogger;
import app.api.ApiService;
import app.converter.ConverterFactory;
import app.database.LibraryDatabase;
import app.settings.LoginUrlBuilder;
import com.welvidex.ebooklib.retrofit.XmlForm.ReturnForm;
import com.welvidex.ebooklib.retrofit.XmlForm.ValidateForm;
import retrofit2.Call;
import retrofit2.Retrofit;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class RentalFragment extends Fragment {
	
	/**
	 * Filled from the window's default display in onCreateView.
	 */
	private DisplayMetrics metrics;
	
	/**
	 * The single tracked download; download() stops any earlier one, and dismissing downloadDialog
	 * stops it as well.
	 */
	private DownloadTask   downloadTask   = null;
	/**
	 * Shared by download() and the four download handlers; cancelling it fires the dismiss
	 * listener set in download(), which stops downloadTask.
	 */
	private LoadingDialog  downloadDialog = null;
	/**
	 * Loading dialog reused by list loads, view builds and the reloads after return or extend;
	 * created lazily the first time one of them needs it.
	 */
	private LoadingDialog  listDialog = null;
	
	/**
	 * Built while the fragment is constructed, so the Handler fields inside bind to the looper of
	 * the thread that constructs the fragment.
	 */
	private DownloadActions actions = new DownloadActions();
	
	/**
	 * Set in onAttach; the back key listener in onCreateView calls its close().
	 */
	private CloseListener listener = null;
	
	private LinearLayout listContainer = null;
	/**
	 * One HashMap per library with keys title, image_url, size and rental_list, an ArrayList of
	 * rental HashMaps. It is cleared in ListLoadTask.onPreExecute and refilled in its
	 * onPostExecute, both on the UI thread.
	 */
	private List         books  = new ArrayList();
	
	private ViewBuildTask viewBuildTask = null;
	
	/**
	 * Each task field is stopped and set to null before a replacement of the same kind starts, and
	 * all are stopped in onDestroy.
	 */
	private ListLoadTask listLoadTask = null;
	private ReturnTask   returnTask = null;
	private ExtendTask   extendTask = null;
	
	public RentalFragment() {
		super();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}


	/**
	 * 다운로드를 확인한다.
	 */
	public void confirmDownload(final HashMap book) {
		// Asks before downloading the rental's download_url. A network connect type of 0 is
		// treated as offline: a toast is shown and nothing starts. An exception from starting the
		// download is caught and reported with a toast.
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		
		// Not cancelable, so the back key and outside taps do not close it; the user must choose a
		// button.
		builder.setMessage("컨텐츠를 다운로드 하시겠습니까?")
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					if( NetworkStatusUtil.getNetworkConnectType(getContext()) == 0 ) {
						Toast.makeText(getContext(), "현재 네트워크에 연결되어 있지 않습니다.", Toast.LENGTH_LONG).show();
						return;
					}
					actions.download((String) book.get("download_url"));
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getContext(), "등록에 실패하였습니다.", Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		builder.setTitle("알림");
		builder.show();
	}
	
	/**
	 * 연장을 확인한다.
	 */
	public void confirmExtend(final HashMap book) {
		// Same flow as confirmReturn, but for an ExtendTask. The rental map's library_id and id
		// pick the library and the loan on the server.
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		
		builder.setMessage("컨텐츠를 연장 하시겠습니까?")
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if( NetworkStatusUtil.getNetworkConnectType(getContext()) == 0) {
					Toast.makeText(getContext(), "현재 네트워크에 연결되어 있지 않습니다.", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Cancel any existing task:
				if( getExtendTask() != null ){
					// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a
					// replaced task never shows its toast or restarts the list.
					getExtendTask().stop();
					setExtendTask(null);
				}
				
				// Launch a new task
				setExtendTask(new ExtendTask(getActivity(), book));
				getExtendTask().execute();	
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		builder.setTitle("알림");
		builder.show();
	}
	
	/**
	 * 반납을 확인한다.
	 */
	public void confirmReturn(final HashMap book) {
		// Asks before returning the given rental. A confirmed return needs a connection and
		// replaces any ReturnTask still in progress.
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		
		builder.setMessage("컨텐츠를 반납 하시겠습니까?")
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if( NetworkStatusUtil.getNetworkConnectType(getContext()) == 0) {
					Toast.makeText(getContext(), "현재 네트워크에 연결되어 있지 않습니다.", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Cancel any existing task:
				if( getReturnTask() != null ){
					getReturnTask().stop();
					setReturnTask(null);
				}
				
				// Launch a new task
				setReturnTask(new ReturnTask(getActivity(), book));
				getReturnTask().execute();	
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		builder.setTitle("알림");
		builder.show();
	}
	
	/**
	 * Replaces every row in listContainer with one row per entry in books. The work is posted
	 * through runOnUiThread, so ViewBuildTask can call it from its background thread. A failure in
	 * one row is logged and that row is left out; the remaining rows are still added.
	 */
	public void buildRentalViews() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listContainer.removeAllViews();
				
				for( int i = 0; i < books.size(); ++i ) {
					try {
						final HashMap book = (HashMap) books.get(i);
						
						View rowView = RentalFragment.this.getActivity().getLayoutInflater().inflate(R.layout.library_rental_row_view, null);
						
						// Init Cover Info
						TextView  title = (TextView) rowView.findViewById(R.id.titleText);
						TextView  size  = (TextView) rowView.findViewById(R.id.sizeText);
						ImageView cover = (ImageView) rowView.findViewById(R.id.coverImage);
						
						// title, size and image_url hold the library's title, its rental count and
						// its logo URL, as ListLoadTask sets them. A missing title or size throws
						// a NullPointerException, and that row is skipped.
						title.setText(  book.get("title").toString() );
						size .setText("대여도서 : " + book.get("size").toString() + "권" );
						
						Glide.with( getContext() )
						.load( book.get("image_url") )
						.apply(ImageOptions.defaultOptions())
						.into( cover );
						
						// Init Rentals
						final LinearLayout detailLayout = (LinearLayout) rowView.findViewById(R.id.detailLayout);
						
						populateRentals(detailLayout, book);
						
						// Init Toggle
						final LinearLayout toggleLayout = (LinearLayout) rowView.findViewById(R.id.toggleLayout);
						final ImageView    arrow        = (ImageView) rowView.findViewById(R.id.arrowImage);
						
						// The toggle's tag is a string state. "false" means the detail list is
						// showing, drawn with arrow_down in the main colour. "true" means it is
						// hidden, drawn with arrow_up in the sub colour. The starting tag comes
						// from the row layout.
						if( toggleLayout.getTag().toString().equals("false") ) {
							arrow.setBackgroundResource( R.drawable.arrow_down );
							arrow.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.ipr_app_color), PorterDuff.Mode.SRC_ATOP);
							
						} else {
							arrow.setBackgroundResource( R.drawable.arrow_up );
							arrow.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.ipr_app_color_sub), PorterDuff.Mode.SRC_ATOP);
						}
						toggleLayout.setOnClickListener( new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Each click flips the tag, the detail visibility and the arrow
								// together, so repeated clicks alternate between the two states.
								if( v.getTag().toString().equals("false") ) {
									detailLayout.setVisibility( View.GONE );
									arrow.setBackgroundResource( R.drawable.arrow_up );
									arrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.ipr_app_color), PorterDuff.Mode.SRC_ATOP);
									toggleLayout.setTag("true");
								} else {
									detailLayout.setVisibility( View.VISIBLE );
									arrow.setBackgroundResource( R.drawable.arrow_down );
									arrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.ipr_app_color_sub), PorterDuff.Mode.SRC_ATOP);
									toggleLayout.setTag("false");
								}
							}
						} );
						
						listContainer.addView(rowView);
					} catch( Exception e ) {
						e.printStackTrace(); ErrorLogger.logError(e);
					}
				}
			}
		});
	}
	
	
	/**
	 * 현재 시각이 만료일 하루 전 이후인지를 판별한다. (연장 버튼 표시 여부)
	 */
	public boolean isExpired(HashMap rental){
		// Returns true once the current time reaches one day before exp_dt; populateRentals shows
		// the extend button only then. The current time is formatted by DateUtil.formatDate and
		// parsed back with the same yyyy-MM-dd HH:mm:ss pattern as exp_dt. If either parse fails
		// or exp_dt is missing, the exception is swallowed and false is returned, which hides the
		// button.
		try{
			Date   currentDate = null;
			Date   expireDate  = null;
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		
			currentDate	= sdf.parse(DateUtil.formatDate(new Date()));
			
			expireDate	= sdf.parse(((String) rental.get("exp_dt")).toString());
			// Date.setDate is lenient, so subtracting from day 1 rolls back into the previous
			// month. Example: an exp_dt of 18:00 on day 10 becomes 18:00 on day 9. At 17:59 on day
			// 9 the result is false; from 18:00 on, including after exp_dt itself, it is true.
			expireDate.setDate(expireDate.getDate()-1);
			
			if(currentDate.before(expireDate)) {
				return false;
			} else {
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 대여 항목들을 채운다.
	 */
	public void populateRentals(final LinearLayout detailLayout, final HashMap book) {
		// Fills detailLayout with one inflated row per entry in the book's rental_list. addView
		// sits outside the try, so a rental whose setup throws still appears, partly filled. A
		// null rental_list throws out of this method, and buildRentalViews catches it for that
		// library row.
		detailLayout.removeAllViews();
		
		ArrayList rentals = (ArrayList) book.get("rental_list");
		for( int j = 0; j < rentals.size(); ++j ) {
			final HashMap rental = (HashMap) rentals.get(j);
			
			View rentalRowView = RentalFragment.this.getActivity().getLayoutInflater().inflate(R.layout.library_rentaled_row, null);
			final LinearLayout            itemLayout   = (LinearLayout) rentalRowView.findViewById(R.id.itemLayout);
			final AbookaItemBookCover_FrameLayout frameLayout  = (AbookaItemBookCover_FrameLayout) rentalRowView.findViewById(R.id.coverFrameLayout);
			final ProgressBar             progressBar  = (ProgressBar) rentalRowView.findViewById(R.id.progressBar);
			final TextView                progressText = (TextView) rentalRowView.findViewById(R.id.progressText);
			final TextView                company      = (TextView) rentalRowView.findViewById(R.id.companyText);
			final TextView                name         = (TextView) rentalRowView.findViewById(R.id.nameText);
			final TextView                title        = (TextView) rentalRowView.findViewById(R.id.row_title);
			final TextView                expDtText    = (TextView) rentalRowView.findViewById(R.id.expDtText);
			final Button                  openBt       = (Button)   rentalRowView.findViewById(R.id.openbt);
			final Button                  extendBt     = (Button)   rentalRowView.findViewById(R.id.extendbt);
			final Button                  returnBt     = (Button)   rentalRowView.findViewById(R.id.returnbt);
			
			try {
				// Wire frame and find nested image layers
				frameLayout.setDataMap(rental);

				ImageView   coverImage    = (ImageView) frameLayout.findViewById(R.id.cover_check_off);
				ImageView   markImage     = (ImageView) frameLayout.findViewById(R.id.markImage);
				ProgressBar coverProgress = (ProgressBar) frameLayout.findViewById(R.id.cover_progress);

				// In this list the cover frame's progress, mark and check layers are always
				// hidden.
				coverProgress.setVisibility(View.INVISIBLE);
				frameLayout.loadCoverForData();
				markImage.setVisibility(View.INVISIBLE);
				coverImage.setVisibility(View.INVISIBLE);

				// Get progress
				if( !((String) rental.get("download_use")).equals("true") ) {
					progressBar .setVisibility(View.INVISIBLE);
					progressText.setVisibility(View.INVISIBLE);
				}else {
					// Reading progress is shown only for rentals whose download_use is "true". For
					// those, the local content row is looked up using the rental id as its order
					// sequence.
					try {
						ContentRecord record = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(getContext()), ((String) rental.get("id")).toString());

						// Set visibility, max, and position
						progressBar.setVisibility(View.VISIBLE);
						progressText.setVisibility(View.VISIBLE);

						// positionRate is read as "current/total". Example "25/200": max 199,
						// progress 24, text 25*100/200 = 12%. The percentage is computed in long,
						// so multiplying by 100 does not overflow. A missing record, a rate
						// without "/", non-numeric parts or a zero total all throw into the catch,
						// which hides both the bar and the text.
						String[] rates = record.positionRate.split("/");

						progressBar.setMax(Integer.valueOf(rates[1]) - 1);
						progressBar.incrementProgressBy(1);
						progressBar.setProgress(Integer.valueOf(rates[0]) - 1);
						progressText.setText("" + (int) ((Long.valueOf(rates[0]) * 100) / Long.valueOf(rates[1])) + "%" );
					}catch( Exception e ) {
						e.printStackTrace(); ErrorLogger.logError(e);

						progressBar .setVisibility(View.INVISIBLE);
						progressText.setVisibility(View.INVISIBLE);
					}
				}

				// title, name, dc:publisher and exp_dt must be present. A missing one throws, and
				// the rest of the row, including its buttons, is left unset.
				title      .setText( ((String) rental.get("title")).toString() );
				name       .setText( ((String) rental.get("name")).toString() + "/" + ((String) rental.get("dc:publisher")).toString() );
				expDtText  .setText( ((String) rental.get("exp_dt")).toString() );

				// dc:provider is optional. The maps ListLoadTask builds never set it, so their
				// rows show an empty company line.
				if( rental.get("dc:provider") != null ){
					company.setText("공급:" + ((String) rental.get("dc:provider")).toString());
				} else {
					company.setText("");
				}

				// Tapping the row body opens the downloaded book, looked up again at click time by
				// the id in the view's tag. Rows that are not downloaded get no click handler.
				if( ((String) rental.get("download_use")).equals("true") ) {
					itemLayout.setTag( rental );
					itemLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								HashMap tag = (HashMap) v.getTag();

								ContentRecord record = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(getContext()), ((String) tag.get("id")).toString());

								BookLauncher.openBookAfterCheck(getActivity(), record);

							}catch( Exception e ) {
								e.printStackTrace();
							}
						}	
					});
				} else {
					itemLayout.setOnClickListener( null );
				}

				// The label and action follow the rental. Downloaded books open. etc_viewer
				// rentals get a label only and nothing happens on click. All others ask to
				// download from download_url. ListLoadTask's maps always carry download_use
				// "true", so they take the first branch.
				if( ((String) rental.get("download_use")).equals("true") ) {
					openBt.setText("열람하기");
				} else {
					if( ((String) rental.get("download_url")).equals("etc_viewer") ) {
						openBt.setText("열람(타사)");
					} else {
						openBt.setText("다운로드");
					}
				}
				openBt.setTag( rental );
				openBt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							HashMap tag = (HashMap) v.getTag();

							if( ((String) tag.get("download_use")).equals("true") ) {
								
								ContentRecord record = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(getContext()), ((String) tag.get("id")).toString() );
								
								BookLauncher.openBookAfterCheck(getActivity(), record);
								
							}else if( !((String) tag.get("download_url")).equals("etc_viewer") ) {
								confirmDownload( tag );
							}
						}catch( Exception e ) {
							e.printStackTrace();
						}
					}
				});

				// The return and extend buttons pass the same rental map through their tags to the
				// confirm dialogs.
				returnBt.setText("반납");
				returnBt.setTag( rental );
				returnBt.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HashMap tag = (HashMap) v.getTag();

						confirmReturn( tag );
					}
				});

				// The extend button appears only once isExpired reports the last day before
				// exp_dt; before that it is GONE and takes no space.
				if( isExpired(rental) ) {
					extendBt.setVisibility(View.VISIBLE);
					extendBt.setText("연장");
					extendBt.setTag( rental );
					extendBt.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HashMap tag = (HashMap) v.getTag();

							confirmExtend( tag );
						}
					});
				} else {
					extendBt.setVisibility(View.GONE);
				}
			}catch (Exception e) {
				e.printStackTrace(); ErrorLogger.logError(e);
			}
			detailLayout.addView(rentalRowView);
		}
	}
	
	/**
	 * A result for any request code reloads the list. A running load is stopped, the shared list
	 * dialog is shown in its loading state, and a fresh ListLoadTask starts.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if( listLoadTask != null ){
			listLoadTask.stop(); listLoadTask = null;
		}
		
		if( listDialog == null ) listDialog = new LoadingDialog(getActivity());
		listDialog.show();
		listDialog.locked = true;
		listDialog.showLoading();
		listDialog.layout.setVisibility(View.GONE);
		listDialog.messageText.setText( getResources().getString(R.string.getting_book_info) );
		
		listLoadTask = new ListLoadTask(getActivity());
		listLoadTask.execute();
	}
	
	/**
	 * The host activity must implement CloseListener; otherwise this cast throws
	 * ClassCastException during attach.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.listener = (CloseListener) activity;
	}
	
	/**
	 * Inflates the list, hooks the back key to the listener and starts the first list load behind
	 * the loading dialog. onResume adds nothing, so the list reloads only from here, from
	 * onActivityResult, from the download prompt's cancel button, and after a successful return or
	 * extend.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.library_tab_content_rental_list, container, false);
		listContainer = (LinearLayout) v.findViewById(R.id.listContainer);
	
		// The root view must hold focus in touch mode for its key listener to receive the back
		// key.
		v.setFocusableInTouchMode(true);
		v.requestFocus();	
	    v.setOnKeyListener( new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event ) {
				// Action 1 is KeyEvent.ACTION_UP, so close() runs once per press, on release, and
				// the event is consumed.
				if( keyCode == KeyEvent.KEYCODE_BACK && 1 == event.getAction() ) {
					getListener().close();
					return true;
				}
				return false;
			}
	    });
		
		this.metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
		
		try{
			// Launch a new task
			if( listLoadTask != null ){
				listLoadTask.stop(); listLoadTask = null;
			}
			
			if( listDialog == null ) listDialog = new LoadingDialog(getActivity());
			listDialog.show();
			listDialog.locked = true;
			listDialog.showLoading();
			listDialog.layout.setVisibility(View.GONE);
			listDialog.messageText.setText( getResources().getString(R.string.getting_book_info) );
			
			listLoadTask = new ListLoadTask(getActivity());
			listLoadTask.execute();
			
		}catch( Exception e ) {
			e.printStackTrace(); ErrorLogger.logError(e);
			Toast.makeText(getContext(), getResources().getString(R.string.error_load_list), Toast.LENGTH_LONG).show();
		}
		
		return v;	
	}
	
	/**
	 * Stops every task so that none of their onPostExecute callbacks run against this fragment
	 * after it is destroyed. It also dismisses the download dialog; the dialog's dismiss listener
	 * then finds downloadTask already null.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if( extendTask   != null ){ extendTask  .stop(); extendTask   = null; }
		if( returnTask   != null ){ returnTask  .stop(); returnTask   = null; }
		if( listLoadTask != null ){ listLoadTask.stop(); listLoadTask = null; }
		if( viewBuildTask!= null ){ viewBuildTask.stop(); viewBuildTask = null; }
		if( downloadTask != null ){ downloadTask.stop(); downloadTask = null; }
		if( downloadDialog != null ){ downloadDialog.dismiss(); downloadDialog = null; }
	}
	
	/**
	 * Starts downloads and hands DownloadTask four Handlers, for progress text, a prompt offering
	 * to open the book, errors, and a request to open a content id. The handlers work on the
	 * shared downloadDialog and check it for null before using it.
	 */
	private class DownloadActions {
		private ErrorHandler    errorHandler    = new ErrorHandler();
		private PromptHandler   promptHandler   = new PromptHandler();
		private ProgressHandler progressHandler = new ProgressHandler();
		private OpenHandler     openHandler     = new OpenHandler();
		
		public DownloadActions(){
			super();
		}
		
		/**
		 * 다운로드를 시작한다.
		 */
		public void download( String downloadURL ) {
			// Stops any earlier download first, so only one DownloadTask is tracked. The dismiss
			// listener is set again on every call and stops the current task whenever the dialog
			// closes by cancel or dismiss; the error, prompt and open handlers end a download this
			// way.
			if( downloadTask != null ){
				downloadTask.stop(); downloadTask = null;
			}
			
			if( downloadDialog == null ) downloadDialog = new LoadingDialog( RentalFragment.this.getActivity() );
			downloadDialog.show();
			downloadDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface unused) {
					if( downloadTask != null ){
						downloadTask.stop(); downloadTask = null;
					}
				}
			});
			downloadDialog.showLoading();
			downloadDialog.layout.setVisibility(View.GONE);
			downloadDialog.messageText.setText("파일을 내서재에 등록중입니다.");
			
			// The handlers are passed in the order progress, prompt, error, open.
			downloadTask = new DownloadTask( RentalFragment.this.getContext(), 
											 progressHandler,
											 promptHandler, 
											 errorHandler, 
											 openHandler );
			
			downloadTask.execute( downloadURL );
		}
		
		private class ErrorHandler extends Handler {
			/**
			 * Shows msg.obj's text in an alert. Confirming cancels downloadDialog, and its dismiss
			 * listener then stops the download task. A null obj throws here and is only printed.
			 */
			@Override
			public void handleMessage( Message msg ) {
				super.handleMessage(msg);
				
				try {
					new AlertDialog.Builder( RentalFragment.this.getContext() ).setMessage( msg.obj.toString() )
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener () {
						public void onClick(DialogInterface dialog, int which) {
							if( downloadDialog != null ) downloadDialog.cancel();
					    }
					})
					.show();

				}catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		
		private class PromptHandler extends Handler {
			/**
			 * Replaces the download dialog's message and asks whether to open the book now.
			 * Confirm closes the dialog and opens the first book through BookLauncher. Cancel
			 * closes it and reloads the rental list with the same steps as onActivityResult.
			 */
			@Override
			public void handleMessage( Message msg ) {
				super.handleMessage(msg);
				
				try {
					if( downloadDialog != null ) downloadDialog.messageText.setText( 
							getResources().getString(R.string.downloading_progress_message_2) );
					
					new AlertDialog.Builder( RentalFragment.this.getActivity() ).setMessage( getResources().getString(R.string.book_downloaded_message) )
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener () {
						public void onClick(DialogInterface dialog, int which) {
							if( downloadDialog != null ) downloadDialog.cancel();
					    
							BookLauncher.openFirstBook(RentalFragment.this.getActivity());
					    }
					})
					.setNegativeButton("취소", new DialogInterface.OnClickListener () {
						public void onClick(DialogInterface dialog, int which) {
							if( downloadDialog != null ) downloadDialog.cancel();
							
							// Cancel any existing task:
							if( getListLoadTask() != null ){
								getListLoadTask().stop();
								setListLoadTask(null);
							}
							
							// Launch a new task
							if( getListDialog() == null ) setListDialog(new LoadingDialog( RentalFragment.this.getActivity() ));
							getListDialog().show();
							getListDialog().locked = true;
							getListDialog().showLoading();
							getListDialog().layout.setVisibility(View.GONE);
							getListDialog().messageText.setText( getResources().getString(R.string.getting_book_info) );
							
							setListLoadTask(new ListLoadTask(RentalFragment.this.getActivity()));
							getListLoadTask().execute();
					    }
					})
					.show();

				}catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		
		private class ProgressHandler extends Handler {
			/**
			 * Copies msg.obj's text into the download dialog's message. Messages that arrive after
			 * onDestroy clears the dialog are ignored.
			 */
			@Override
			public void handleMessage( Message msg ) {
				super.handleMessage(msg);
				
				try {
					if( downloadDialog != null ) {
						downloadDialog.messageText.setText(msg.obj.toString());
					}
				}catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		
		private class OpenHandler extends Handler {
			/**
			 * Closes the download dialog first, then treats msg.obj as an order sequence, looks up
			 * that content and opens it. String.valueOf turns a null obj into the text "null", so
			 * the lookup runs with that key instead of throwing here.
			 */
			@Override
			public void handleMessage( Message msg ) {
				super.handleMessage(msg);
				
				try {
					if( downloadDialog != null ) downloadDialog.cancel();
					
					try {
						String content_id = (String.valueOf(msg.obj));
						ContentRecord record = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(getContext()), content_id );
						
						BookLauncher.openBookAfterCheck(RentalFragment.this.getActivity(), record);
						
					}catch( Exception e ) {
						e.printStackTrace();
					}
				}catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Its background step only posts buildRentalViews to the UI thread. It returns 0 when posting
	 * succeeded and -1 when it threw, and onPostExecute cancels the list dialog either way.
	 */
	private class ViewBuildTask extends AsyncTask<Void,Void,Integer> {
		private IprThreadStopDataUtil threadStop   = new IprThreadStopDataUtil();
		private WeakReference	  	contextRef = null;
		
		public ViewBuildTask( Context context)  {
			super();
			this.threadStop.start();
			this.contextRef = new WeakReference(context);
		}
		
		protected Integer buildViews(Void... arg0) {
			try {
				buildRentalViews();
			}catch( Exception e ) {
				e.printStackTrace(); ErrorLogger.logError(e);
				return -1;
			}
			return 0;
		}
		
		
		protected void finishBuild( Integer result ) {
			super.onPostExecute( result );

			try {
				if( listDialog != null ) listDialog.cancel();
			}catch( Exception e ) {
				e.printStackTrace(); ErrorLogger.logError(e);
			}
		}
		
		/**
		 * cancel(true) interrupts the worker thread if it is running and makes AsyncTask call
		 * onCancelled instead of onPostExecute. The other tasks' stop methods work the same way.
		 */
		public void stop(){
			this.cancel(true);this.threadStop.stop();
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			return buildViews(arg0);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if( this.contextRef != null ){
				this.contextRef.clear();
				this.contextRef = null;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			finishBuild( result );
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}	
	}
	
	/**
	 * 대여 도서 목록을 비운 뒤, 목록이 있으면 화면 구성 작업을 시작한다.
	 */
	private class ListLoadTask extends AsyncTask<Void,String,Integer> {	
		private IprThreadStopDataUtil threadStop   = new IprThreadStopDataUtil();
		private WeakReference 		contextRef = null;
		
		/**
		 * Filled on the background thread and merged into books only in onPostExecute, so books is
		 * not changed off the UI thread.
		 */
		private ArrayList loaded = new ArrayList();
		
		public ListLoadTask( Context context)  {
			super();
			this.threadStop.start();
			this.contextRef = new WeakReference(context);
		}
		
		protected Integer runLoad(Void... arg0) {
			// The rentals are the lent books on this device, one row per signed-in library they
			// came from (its title and logo), as ShelfFragment loads them from the database.
			try {
				LibraryDatabase db = SqliteManager.getInstance(getContext());
				ArrayList libraries = LibraryMaster.findLoginLibraries(db, null);
				// No signed-in libraries counts as an empty, successful load; onPostExecute then
				// adds nothing and builds no rows.
				if( libraries == null ) return 0;
				
				for( int i = 0; i < libraries.size(); ++i ) {
					threadStop.checkStop();
					HashMap library = (HashMap) libraries.get(i);
					// A library whose query returns null, or only purchases, gets no row at all.
					ArrayList records = ContentQuery.queryContentsByLibrary(db, (String) library.get("LM_ID"));
					if( records == null ) continue;
					
					ArrayList rentals = new ArrayList();
					for( int j = 0; j < records.size(); ++j ) {
						ContentRecord record = (ContentRecord) records.get(j);
						// "EVER" is a purchase, not a rental (ShelfFragment offers no return for it).
						if( record.sellType.equals("EVER") ) continue;
						
						// These keys are the ones populateRentals reads. download_use is always
						// "true" here, and download_url and dc:provider are never set.
						HashMap rental = new HashMap();
						rental.put("id", record.orderSeq);
						rental.put("download_use", "true");
						rental.put("title", record.title);
						rental.put("name", record.writer);
						rental.put("dc:publisher", record.publisher);
						rental.put("exp_dt", record.endDate);
						rental.put("library_id", record.libraryId);
						rentals.add(rental);
					}
					if( rentals.size() == 0 ) continue;
					
					HashMap book = new HashMap();
					book.put("title", library.get("LM_TITLE"));
					book.put("image_url", library.get("LM_LOGO_URL"));
					// size counts rentals after purchases are dropped; a library with three
					// records, one of them EVER, gets "2".
					book.put("size", String.valueOf(rentals.size()));
					book.put("rental_list", rentals);
					loaded.add(book);
				}
				return 0;
			}catch( Exception e ) {
				e.printStackTrace(); ErrorLogger.logError(e);
				// On any failure the partial result is discarded, so the list shows nothing
				// instead of some libraries and not others.
				loaded.clear();
				return -1;
			}
		}
		
		/**
		 * Runs on the UI thread. It merges loaded into books and closes the loading dialog; if
		 * anything was loaded, it reopens the dialog and starts a ViewBuildTask to build the rows.
		 * With no rentals the container stays empty, because onPreExecute cleared it.
		 */
		protected void finishLoad( Integer result ) {
			super.onPostExecute( result );

			try {
				getBooks().addAll(loaded);
				if( listDialog != null ) listDialog.cancel();
				
				if( getBooks().size() != 0 ) {
					// Cancel any existing task:
					if( getViewBuildTask() != null ){
						getViewBuildTask().stop();
						setViewBuildTask(null);
					}
						
					// Launch a new task
					if( getListDialog() == null ) setListDialog(new LoadingDialog(RentalFragment.this.getActivity()));
					getListDialog().show();
					getListDialog().locked = true;
					getListDialog().showLoading();
					getListDialog().layout.setVisibility(View.GONE);
					getListDialog().messageText.setText( getResources().getString(R.string.getting_book_info) );
					
					setViewBuildTask(new ViewBuildTask(RentalFragment.this.getActivity()));
					getViewBuildTask().execute();
				}
			}catch( Exception e ) {
				e.printStackTrace(); ErrorLogger.logError(e);
			}
		}
		
		protected void updateProgress(String... progress) {
			super.onProgressUpdate(progress);

			try {
				if( listDialog != null ) listDialog.messageText.setText(progress[0]);
			}catch( Exception e ) {
				e.printStackTrace(); ErrorLogger.logError(e);
			}
		}
		
		public void stop(){
			this.cancel(true);this.threadStop.stop();
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			return runLoad(arg0);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if( this.contextRef != null ){
				this.contextRef.clear();
				this.contextRef = null;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			finishLoad( result );
		}
		
		/**
		 * Clears books and the rows on the UI thread before the background load, so old rows
		 * vanish as soon as a reload starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Empty previous content
			getBooks().clear();
			listContainer.removeAllViews();
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			updateProgress( progress );
		}
		
	}
	
	/**
	 * 도서 반납 작업. 도서관에 반납을 요청하고 그 결과 메시지를 돌려준다.
	 */
	private class ReturnTask extends AsyncTask<Void,Void,String> {	
		private IprThreadStopDataUtil threadStop   = new IprThreadStopDataUtil();
		private WeakReference 		contextRef = null;
		private HashMap book = null;
		
		public ReturnTask( Context context, HashMap book )  {
			super();
			this.threadStop.start();
			this.contextRef = new WeakReference(context);
			this.book       = book;
		}
		
		/**
		 * Returns "" on success, or the server's message when its error code is not "0". It keeps
		 * the preset failure text when the library is not found, the call throws, or the body is
		 * null.
		 */
		protected String doReturn(Void... arg0) {
			String errorMsg = "컨텐츠반납에 실패하였습니다.";
			
			// Same server call as ShelfFragment's return, on the rental's own library.
			try {
				HashMap library = LibraryMaster.findLibrary(SqliteManager.getInstance(getContext()), null, (String) book.get("library_id"));
				if( library != null ) {
					String siteUrl  = (String) library.get("LM_SITE_URL");
					String memSeq   = (String) library.get("LM_MEM_SEQ");
					String hmacKey  = (String) library.get("LM_HMAC_KEY");
					String orderSeq = (String) book.get("id");
					ApiService api = new Retrofit.Builder().baseUrl(siteUrl)
							.addConverterFactory(ConverterFactory.create()).build().create(ApiService.class);
					
					Call<ReturnForm> call;
					// The string resource enable_under_market_ver9 is parsed as a boolean. "true"
					// in any case selects the hash-token endpoint; any other value selects the
					// plain one.
					if( Boolean.parseBoolean(getString(R.string.enable_under_market_ver9)) ) {
						call = api.returnLoanHash(orderSeq, memSeq, LoginUrlBuilder.buildReturnHashToken(siteUrl, orderSeq, memSeq, hmacKey));
					} else {
						call = api.returnLoan(orderSeq, memSeq, LoginUrlBuilder.buildReturnToken(siteUrl, orderSeq, memSeq, hmacKey));
					}
					
					// call.execute() is Retrofit's synchronous call and blocks this background
					// thread until the server answers.
					ReturnForm form = call.execute().body();
					errorMsg = form.getErrorCode().equals("0") ? "" : form.getErrorMsg();
				}
			}catch( Exception e ) {
				e.printStackTrace(); ErrorLogger.logError(e);
			}
			return errorMsg;
		}
		
			
		/**
		 * On success it shows a toast, deletes the files and content row of a downloaded rental,
		 * then reloads the list; otherwise it shows the error text. If the local record is not
		 * found, the delete throws, and the reload in the same try does not run.
		 */
		protected void finishReturn( String errorMsg ) {
			super.onPostExecute( errorMsg );

			try {
				if( errorMsg.equals("") ) {
					Toast.makeText(getContext(), "컨텐츠를 반납하였습니다.", Toast.LENGTH_LONG).show();										
					
					if( ((String) book.get("download_use")).equals("true") ) {
						ContentRecord record = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(getContext()), ((String) book.get("id")).toString());
						
						ContentCleaner.deleteItemFiles( getContext(), record );
						ContentMasterDao.deleteContent( SqliteManager.getInstance(getContext()), record.contentId, record.storageId );	
					}
					
					if( listDialog != null ) listDialog.cancel();
					
					// Cancel any existing task:
					if( getListLoadTask() != null ){
						getListLoadTask().stop();
						setListLoadTask(null);
					}
					
					// Launch a new task
					if( getListDialog() == null ) setListDialog(new LoadingDialog(RentalFragment.this.getActivity()));
					getListDialog().show();
					getListDialog().locked = true;
					getListDialog().showLoading();
					getListDialog().layout.setVisibility(View.GONE);
					getListDialog().messageText.setText( getResources().getString(R.string.getting_book_info) );
					
					setListLoadTask(new ListLoadTask(RentalFragment.this.getActivity()));
					getListLoadTask().execute();	
				} else {
					Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
				}
			}catch( Exception e ) {
				e.printStackTrace(); ErrorLogger.logError(e);
			}
		}
		
		public void stop(){
			this.cancel(true);this.threadStop.stop();
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			return doReturn(arg0);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if( this.contextRef != null ){
				this.contextRef.clear();
				this.contextRef = null;
			}
		}

		@Override
		protected void onPostExecute(String errorMsg) {
			finishReturn( errorMsg );
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * 도서 연장 작업. 도서관에 연장을 요청하고 그 결과 메시지를 돌려준다.
	 */
	private class ExtendTask extends AsyncTask<Void,Void,String> {
		
		private IprThreadStopDataUtil threadStop   = new IprThreadStopDataUtil();
		private WeakReference 		contextRef = null;
		private HashMap book = null;
		
		public ExtendTask( Context context, HashMap book )  {
			super();
			this.threadStop.start();
			this.contextRef = new WeakReference(context);
			this.book       = book;
		}
		
		/**
		 * Builds the same request as doReturn, but against the extend endpoints. On error code
		 * "0", the response's end date is written to the local content row before success is
		 * reported, so the reload that follows shows it as exp_dt.
		 */
		protected String doExtend(Void... arg0) {
			String errorMsg   = "컨텐츠 연장에 실패하였습니다.";
			
			// Same server call as ShelfFragment's extend; the new end date is stored on success.
			try {
				LibraryDatabase db = SqliteManager.getInstance(getContext());
				HashMap library = LibraryMaster.findLibrary(db, null, (String) book.get("library_id"));
				if( library != null ) {
					String siteUrl  = (String) library.get("LM_SITE_URL");
					String memSeq   = (String) library.get("LM_MEM_SEQ");
					String hmacKey  = (String) library.get("LM_HMAC_KEY");
					String orderSeq = (String) book.get("id");
					ApiService api = new Retrofit.Builder().baseUrl(siteUrl)
							.addConverterFactory(ConverterFactory.create()).build().create(ApiService.class);
					
					Call<ValidateForm> call;
					if( Boolean.parseBoolean(getString(R.string.enable_under_market_ver9)) ) {
						call = api.extendLoanHash(orderSeq, memSeq, LoginUrlBuilder.buildValidateHashToken(siteUrl, orderSeq, memSeq, hmacKey));
					} else {
						call = api.extendLoan(orderSeq, memSeq, LoginUrlBuilder.buildValidateToken(siteUrl, orderSeq, memSeq, hmacKey));
					}
					
					ValidateForm form = call.execute().body();
					if( form.getErrorCode().equals("0") ) {
						ContentRecord record = ContentQuery.findContentByOrderSeq(db, orderSeq);
						// A missing local row only skips the update; the extension still counts as
						// successful.
						if( record != null ) ContentMasterDao.updateEndDate(db, record.contentId, form.getEndDate());
						errorMsg = "";
					} else {
						errorMsg = form.getErrorMsg();
					}
				}
			}catch( Exception e ) {
				e.printStackTrace(); ErrorLogger.logError(e);
			}
			return errorMsg;
		}
		
		
		/**
		 * On success it reloads the list, so exp_dt and the extend button reflect the new end
		 * date. Errors appear as a toast, and the list stays as it was.
		 */
		protected void finishExtend( String errorMsg ) {
			super.onPostExecute( errorMsg );

			try {
				if( errorMsg.equals("") ) {
					Toast.makeText(getContext(), "컨텐츠기간을 연장하였습니다.", Toast.LENGTH_LONG).show();
					
					if( listDialog != null ) listDialog.cancel();
	
					// Cancel any existing task:
					if( getListLoadTask() != null ){
						getListLoadTask().stop();
						setListLoadTask(null);
					}
					
					// Launch a new task
					if( getListDialog() == null ) setListDialog(new LoadingDialog(RentalFragment.this.getActivity()));
					getListDialog().show();
					getListDialog().locked = true;
					getListDialog().showLoading();
					getListDialog().layout.setVisibility(View.GONE);
					getListDialog().messageText.setText( getResources().getString(R.string.getting_book_info) );
					
					setListLoadTask(new ListLoadTask(RentalFragment.this.getActivity()));
					getListLoadTask().execute();	
				} else {
					Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
				}
			}catch( Exception e ) {
				e.printStackTrace(); ErrorLogger.logError(e);
			}
		}
		
		public void stop(){
			this.cancel(true);this.threadStop.stop();
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			return doExtend(arg0);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if( this.contextRef != null ){
				this.contextRef.clear();
				this.contextRef = null;
			}
		}

		@Override
		protected void onPostExecute(String errorMsg) {
			finishExtend( errorMsg );
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	
	private List getBooks() {
		return this.books;
	}
	
	private LoadingDialog getListDialog() {
		return this.listDialog;
	}

	private ListLoadTask getListLoadTask() {
		return this.listLoadTask;
	}
	
	private ViewBuildTask getViewBuildTask() {
		return this.viewBuildTask;
	}

	private CloseListener getListener() {
		return this.listener;
	}

	
	private ReturnTask getReturnTask() {
		return this.returnTask;
	}
	
	private ExtendTask getExtendTask() {
		return this.extendTask;
	}

	

	/**
	 * The tasks and download handlers use this to create the shared list dialog when it is still
	 * null.
	 */
	private void setListDialog(LoadingDialog imageSavedialog) {
		this.listDialog = imageSavedialog;
	}
	
	private void setListLoadTask(ListLoadTask listLoadTask) {
		this.listLoadTask = listLoadTask;
	}
	
	private void setReturnTask(ReturnTask returnTask) {
		this.returnTask = returnTask;
	}

	private void setExtendTask(ExtendTask extendTask) {
		this.extendTask = extendTask;
	}
	
	
	private void setViewBuildTask(ViewBuildTask viewBuildTask) {
		this.viewBuildTask = viewBuildTask;
	}
}
