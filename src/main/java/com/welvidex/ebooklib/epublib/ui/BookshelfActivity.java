/*
 * Lists the storages kept in the database and lets the user add, rename, re-password and delete
 * them. When a row is picked outside edit mode, it saves that row as the current bookshelf and
 * returns its id to the caller. loadBookshelf turns StorageMaster rows into maps in the items
 * list, which BookAdapter shares and draws with one BookItem per row. The static editMode flag,
 * flipped by the toolbar toggle, decides whether a row tap opens the edit dialog or picks the row,
 * and whether delete buttons show. Database writes are followed by refresh so the list is re-read.
 */
package com.welvidex.ebooklib.epublib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.content.SqliteManager;
import app.content.StorageMaster;
import app.database.LibraryDatabase;
import popup.EditDialog;
import popup.PasswordDialog;
import app.settings.AppSettings;
import adapter.BaseListAdapter;
import adapter.BaseItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookshelfActivity extends androidx.appcompat.app.AppCompatActivity implements OnClickListener {
	private ListView listView = null;
	private BookAdapter adapter = null;
	/**
	 * Rows as HashMaps with keys id, title, count and password. The adapter is built on this same
	 * list, so loadBookshelf refills it in place and only a notify is needed to redraw.
	 */
	private List items = new ArrayList();

	/**
	 * 라이브러리 아답터
	 * 
	 * 저장소 리스트를 보여준다.
	 */
	public class BookAdapter extends BaseListAdapter {

		public BookAdapter(Context context, List items, int layout) {
			super(context, items, layout);
		}

		@Override
		public BaseItemView createItemView(Context context, BaseListAdapter adapter,
				int layoutId, int viewType) {

			// Every row view is a BookItem, so all binding and click handling for a row lives in
			// BookItem.bindView.
			return new BookItem(context, adapter, layoutId, viewType);
		}
	}

	class BookItem extends BaseItemView {

		public BookItem(Context context, BaseListAdapter adapter, int layoutId,
				int viewType) {
			super(context, adapter, layoutId, viewType);

		}

		// 이 항목을 가진 액티비티
		BookshelfActivity activity() {
			return BookshelfActivity.this;
		}

		@Override
		public void bindView(Context context, final int position) {
			// The row map is fetched from the adapter at bind time and captured by the click
			// listeners below, so they act on the data as it was when the row was last bound.
			final HashMap item = getAdapter(BookshelfActivity.this)
					.getItem(position);
			// The id comes from SM_STORAGE_ID and is parsed from its string form. It is the
			// storage id used for selection and deletion, not the list position.
			final int id = Integer.parseInt(item.get("id").toString());
			LinearLayout bookResult = (LinearLayout) findViewById(R.id.bookResult);
			bookResult.setTag(Integer.valueOf(position));

			TextView bookTitleText = (TextView) findViewById(R.id.bookTitleText);
			TextView bookCountText = (TextView) findViewById(R.id.bookCountText);
			ImageView deleteBtn = (ImageView) findViewById(R.id.editButton);

			bookTitleText.setText(item.get("title").toString());
			bookCountText.setText("책 : " + item.get("count").toString());

			// 첫번째 라인은 삭제할수 없다.
			if (id == 1) {
				deleteBtn.setVisibility(View.GONE);
			} else {
				// Other rows show the delete button only while edit mode is on. Toggling the mode
				// calls notifyDataSetChanged, which rebinds the rows and re-runs this choice.
				if (isEditMode()) {
					deleteBtn.setVisibility(View.VISIBLE);
				} else {
					deleteBtn.setVisibility(View.GONE);
				}
			}

			/**
			 * 삭제버튼 클릭시
			 */
			deleteBtn.setOnClickListener(new DeleteClickListener(this, id, item));

			/**
			 * 책 클릭시
			 * 
			 * : 수정일때는 새로운 수정창을 보여준다. : 책고르기일때는 선택한 책으로 메인을 보여준다.
			 */
			bookResult.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Position 0 is handled separately at the bottom: it never asks for a password
					// and cannot be edited, only picked.
					if (position != 0) {
						// A non-empty stored password gates both editing and picking behind the
						// PasswordDialog, and its confirm button decides what happens next.
						if (item.get("password").toString().length() > 0) {
							// 비밀번호가 설정시
							final PasswordDialog passwordDialog = new PasswordDialog(
									getActivityContext(BookshelfActivity.this));
							// A touch outside does not close the password prompt, so a stray tap
							// cannot dismiss it.
							passwordDialog.setCanceledOnTouchOutside(false);
							passwordDialog.show();
							// 제목에 현재 저장소 명 전달
							passwordDialog.titleView.setText(item.get("title")
									.toString());

							passwordDialog.confirmButton
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View arg0) {
											// Empty input only shows a toast and keeps the dialog
											// open. Non-empty input is compared case-sensitively
											// with the stored password.
											if (passwordDialog.passwordInput.getText()
													.toString().length() == 0) {
												// 비밀번호 미입력시
												Toast.makeText(
														getActivityContext(BookshelfActivity.this),
														"암호를 입력해주세요.",
														Toast.LENGTH_LONG).show();
											} else if (item
													.get("password")
													.toString()
													.equals(passwordDialog.passwordInput
															.getText()
															.toString())) {
												// 비밀번호 일치
												if (isEditMode()) {
													final EditDialog editDialog = new EditDialog(
															getActivityContext(BookshelfActivity.this));
													editDialog.show();
													editDialog.titleInput
															.setText(item.get(
																	"title")
																	.toString());
													editDialog.passwordInput.setText(item
															.get("password")
															.toString());
													editDialog
															.setCanceledOnTouchOutside(false);
													// A back key-down closes the edit dialog without
													// saving and consumes the event, so the activity's
													// own back handling does not run.
													editDialog
															.setOnKeyListener(new DialogInterface.OnKeyListener() {
																@Override
																public boolean onKey(
																		DialogInterface dialogInterface,
																		int keyCode,
																		KeyEvent keyEvent) {
																	if (keyEvent
																			.getAction() == KeyEvent.ACTION_DOWN
																			&& keyCode == KeyEvent.KEYCODE_BACK) {
																		dialogInterface
																				.dismiss();
																		return true;
																	}
																	return false;
																}
															});
													editDialog.confirmButton
															.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(
																		View view) {
																	Log.e("test",
																			"ok btn"
																					+ editDialog.titleInput
																							.getText()
																							.toString());

																	String inputtedTitle = editDialog.titleInput
																			.getText()
																			.toString();
																	String inputtedPassword = editDialog.passwordInput
																			.getText()
																			.toString();

																	// The row is read again from the adapter at confirm
																	// time, so the comparison uses the values loaded by
																	// the last refresh.
																	final HashMap item = getAdapter(BookshelfActivity.this)
																			.getItem(
																					position);

																	String realTitle = item
																			.get("title")
																			.toString();

																	String realPassword = item.get("password").toString();
																	if (realPassword == null) {
																		realPassword = "";
																	}

																	// 변경사항 있을경우 db에 저장.
																	try {
																		// The comparison ignores case, so changing only
																		// letter case counts as unchanged: editing "Novels"
																		// to "novels" with the same password just closes the
																		// dialog and writes nothing.
																		if (inputtedTitle.equalsIgnoreCase(realTitle) && inputtedPassword.equalsIgnoreCase(realPassword)) {
																			editDialog.dismiss();
																		}else {
																			// The password is written before the title, each in
																			// its own StorageMaster call keyed by the storage
																			// id. If the first call throws, the catch skips the
																			// title update, the toast and the dismiss.
																			StorageMaster
																			.updateStoragePassword(
																					SqliteManager
																							.getInstance(getActivityContext(BookshelfActivity.this)),
																					Integer.parseInt(item
																							.get("id")
																							.toString()),
																					inputtedPassword);
																			StorageMaster
																			.updateStorageTitle(
																					SqliteManager
																							.getInstance(getActivityContext(BookshelfActivity.this)),
																					Integer.parseInt(item
																							.get("id")
																							.toString()),
																					inputtedTitle);
																	
																			Toast.makeText(
																					getActivityContext(BookshelfActivity.this),
																					getString(R.string.do_save),
																					Toast.LENGTH_LONG)
																					.show();
																			
																			editDialog
																					.dismiss();
																		
																		}
																	} catch (Exception e) {
																		e.printStackTrace();
																	}

																	// Runs whether or not anything was saved, even after
																	// an exception; the hook reloads the rows.
																	onPasswordEdited(
																			editDialog.titleInput
																					.getText()
																					.toString(),
																			editDialog.passwordInput
																					.getText()
																					.toString(),
																			position);

																}
															});
												} else {
													// Password matched outside edit mode: the storage id
													// becomes the current bookshelf in AppSettings and
													// is also returned in the result along with the
													// current mode, then the activity closes.
													AppSettings
															.setCurrentBookshelfId(
																	getActivityContext(BookshelfActivity.this),
																	id);

													Intent data = new Intent();
													data.putExtra("id", id);
													data.putExtra("mode",
															getMode());
													setResult(RESULT_OK, data);
													finish();
												}
											} else {
												Toast.makeText(
														getActivityContext(BookshelfActivity.this),
														"비밀번호가 틀렸습니다.",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
						} else {
							// With no password set, edit mode opens the same edit dialog directly,
							// with the same save rules as the password branch above.
							if (isEditMode()) {
								// 수정 다이얼로그 표시
								final EditDialog editDialog = new EditDialog(
										getActivityContext(BookshelfActivity.this));
								editDialog.show();
								editDialog.titleInput.setText(item.get("title")
										.toString());
								editDialog.passwordInput.setText(item.get("password")
										.toString());
								editDialog.setCanceledOnTouchOutside(false);
								editDialog
										.setOnKeyListener(new DialogInterface.OnKeyListener() {
											@Override
											public boolean onKey(
													DialogInterface dialogInterface,
													int keyCode,
													KeyEvent keyEvent) {
												if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
														&& keyCode == KeyEvent.KEYCODE_BACK) {
													dialogInterface.dismiss();
													return true;
												}
												return false;
											}
										});
								editDialog.confirmButton
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View view) {
												Log.e("test",
														"ok btn"
																+ editDialog.titleInput
																		.getText()
																		.toString());

												String inputtedTitle = editDialog.titleInput
														.getText().toString();
												String inputtedPassword = editDialog.passwordInput
														.getText().toString();

												final HashMap item = getAdapter(BookshelfActivity.this)
														.getItem(position);

												String realTitle = item.get(
														"title").toString();

												String realPassword = item
														.get("password")
														.toString();
												if (realPassword == null) {
													realPassword = "";
												}

												// 변경사항 있을경우 db에 저장.
												try {
													// Same case-insensitive test as above: only a real
													// difference triggers the two database updates and
													// the toast.
													if (inputtedTitle
															.equalsIgnoreCase(realTitle)
															&& inputtedPassword
																	.equalsIgnoreCase(realPassword)) {
														editDialog.dismiss();
													} else {
														StorageMaster
																.updateStoragePassword(
																		SqliteManager
																				.getInstance(getActivityContext(BookshelfActivity.this)),
																		Integer.parseInt(item
																				.get("id")
																				.toString()),
																		inputtedPassword);
														StorageMaster
																.updateStorageTitle(
																		SqliteManager
																				.getInstance(getActivityContext(BookshelfActivity.this)),
																		Integer.parseInt(item
																				.get("id")
																				.toString()),
																		inputtedTitle);

														Toast.makeText(
																getActivityContext(BookshelfActivity.this),
																"이름과 비밀번호가 변경되었습니다",
																Toast.LENGTH_LONG)
																.show();

														editDialog.dismiss();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}

												onPasswordEdited(
														editDialog.titleInput.getText()
																.toString(),
														editDialog.passwordInput.getText()
																.toString(),
														position);

											}
										});
							}
							/*
							 * 책고르기 일때
							 */
							else {
								// Picking a row without a password needs no check: it stores the
								// id as the current bookshelf and returns it with the mode.
								AppSettings.setCurrentBookshelfId(
										getActivityContext(BookshelfActivity.this),
										id);

								Intent data = new Intent();
								data.putExtra("id", id);
								data.putExtra("mode", getMode());
								setResult(RESULT_OK, data);
								finish();
							}
						}
					} else {
						// 첫번 째
						if (isEditMode()) {
							// 편집모드일때는 못들어간다.
							Toast.makeText(getContext(),
									getString(R.string.firstbook_deny),
									Toast.LENGTH_SHORT).show();
						} else {
							// Outside edit mode the first row can always be picked, whatever its
							// password value.
							AppSettings.setCurrentBookshelfId(
									getActivityContext(BookshelfActivity.this),
									id);

							Intent data = new Intent();
							data.putExtra("id", id);
							data.putExtra("mode", getMode());
							setResult(RESULT_OK, data);
							finish();

						}

					}
				}
			});

		}
	}

	/**
	 * Raw rows from the last findAllStorages call, each a HashMap keyed by database column names.
	 * loadBookshelf maps them to the shorter keys in items.
	 */
	ArrayList storageList = null;

	/**
	 * Rebuilds items from the database. It reads context, so it must run after onCreate assigns
	 * that field. Any exception is printed and leaves the list empty.
	 */
	private void loadBookshelf() {
		if (items.size() > 0) {
			items.clear();
		}
		try {

			storageList = StorageMaster.findAllStorages(
					SqliteManager.getInstance(context), null);
			for (int i = 0; storageList.size() > i; i++) {
				// 책데이터가공
				HashMap item = new HashMap();
				item.put("id", ((HashMap) storageList.get(i)).get("SM_STORAGE_ID"));
				item.put("title", ((HashMap) storageList.get(i)).get("SM_STORAGE_TITLE"));
				item.put("count", ((HashMap) storageList.get(i)).get("SM_CONTENT_COUNT"));
				item.put("password", ((HashMap) storageList.get(i)).get("SM_STORAGE_PASSWORD"));

				items.add(item);
			}
			// Here the adapter is notified only when more than one row loaded. refresh notifies
			// again unconditionally, so calls through refresh always redraw.
			if (items.size() > 1) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			items.removeAll(items);
		}
	}

	private LinearLayout openAddButton;
	private EditText titleInput;
	private EditText passwordInput;
	private LinearLayout addPanel;
	private Button saveButton;
	/**
	 * Static, so the edit state is shared by every instance of this activity and read through the
	 * static isEditMode from rows; it outlives a single screen.
	 */
	private static boolean editMode;

	/**
	 * Static accessors that the row views and the delete listener classes in this package use to
	 * reach a given activity's adapter and context.
	 */
	static BookAdapter getAdapter(BookshelfActivity ba) {
		return ba.adapter;
	}

	static Context getActivityContext(BookshelfActivity ba) {
		return ba.context;
	}

	static boolean isEditMode() {
		return editMode;
	}

	private Context context;
	private Toolbar toolbar;
	private Button editToggleButton;

	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		// Handles the panel and toolbar buttons by view id: open the add panel, save a new
		// storage, or toggle edit mode.
		int id = v.getId();

		if (id == R.id.openAddButton) {
			addPanel.setVisibility(View.VISIBLE);
		} else if (id == R.id.saveButton) {
			String title = titleInput.getText().toString();
			String password = passwordInput.getText().toString();

			// The title field is cleared before validation, while the password field keeps its
			// text.
			titleInput.setText("");

			// Titles need at least two characters: "A" is rejected with a toast, while "AB" is
			// saved.
			if (title.length() > 1) {
				// 2글자이상
				try {
					// The new id is the stored MAX plus one: if findLastStorage reports "5", the
					// storage is inserted with id 6.
					LibraryDatabase db = SqliteManager
							.getInstance(context);
					// 신규입력
					int maxId = Integer.parseInt(((String) StorageMaster
							.findLastStorage(db, null).get("MAX")).toString()) + 1;
					
					if (password.length() > 0) {
						// 비밀번호가 있을경우
						StorageMaster.insertStorageWithPassword(db, maxId, title,
								password);
					} else {
						StorageMaster.insertStorage(db, maxId, title);
					}

					// The list is reloaded and the panel hidden only after a successful insert. On
					// an exception the panel stays open.
					refresh();

					addPanel.setVisibility(View.GONE);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// 한글자이하
				Toast.makeText(context, getString(R.string.input_title_please),
						Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.editButton) {
			// 수정 모드 전환
			if (editToggleButton.getText().toString()
					.equals(getString(R.string.toggle_start_edit))) {
				// The current button label is the only record of which way to toggle, so the
				// toggle_start_edit and toggle_end_edit strings must differ.
				editToggleButton.setText(getString(R.string.toggle_end_edit));
				editToggleButton.setBackgroundResource(R.drawable.book_pressed);
				editToggleButton.setTextColor(getResources().getColorStateList(
						R.color.BookTextColor));

				// Entering edit mode also stops a touch outside the window from finishing the
				// activity, and the notify rebinds rows so delete buttons appear.
				editMode = true;
				adapter.notifyDataSetChanged();
				setFinishOnTouchOutside(false);
			} else if (editToggleButton.getText().toString()
					.equals(getString(R.string.toggle_end_edit))) {
				editToggleButton.setText(getString(R.string.toggle_start_edit));
				editToggleButton.setBackgroundResource(R.drawable.book);
				editToggleButton.setTextColor(getResources().getColorStateList(
						R.color.BookSubTextColor));

				editMode = false;
				setFinishOnTouchOutside(true);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Static like editMode: 0 for the list screen and 1 for selection. It is read by getMode and
	 * sent back with every selection result.
	 */
	private static int mode = 0; // 0 : list, 1: select

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bookshelf);
		// context must be set before loadBookshelf runs below, since that method and the static
		// accessors read it.
		context = this;

		openAddButton = (LinearLayout) findViewById(R.id.openAddButton);
		openAddButton.setOnClickListener(this);

		titleInput = (EditText) findViewById(R.id.titleInput);
		passwordInput = (EditText) findViewById(R.id.passwordInput);
		saveButton = (Button) findViewById(R.id.saveButton);
		addPanel = (LinearLayout) findViewById(R.id.addPanel);

		saveButton.setOnClickListener(this);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		editToggleButton = (Button) findViewById(R.id.editButton);
		editToggleButton.setOnClickListener(this);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		listView = (ListView) findViewById(R.id.bookshelfList);
		// The adapter wraps the same items list that loadBookshelf fills.
		adapter = new BookAdapter(this, items, R.layout.row_bookshelf);
		listView.setAdapter(adapter);

		loadBookshelf();

		Intent intent = getIntent();
		// The type extra picks the mode. Any other value leaves the static mode as a previous
		// instance left it. Mode is read after the first load, so loading does not depend on it.
		if (intent.getStringExtra("type").equals("list")) {
			// 수정 mode
			mode = 0;
		} else if (intent.getStringExtra("type").equals("select")) {
			// 책선택 select mode
			mode = 1;
		}
	}

	public void refresh() {
		loadBookshelf();
		adapter.notifyDataSetChanged();
	}

	/**
	 * The parameter is a storage id, not a list index, since DeleteClickListener passes the row's
	 * id. If that id is the current bookshelf, the current one is reset to 1, the id bindView
	 * never offers for deletion, before the row is deleted. Errors are printed and not rethrown.
	 */
	public void deleteBook(int position) {
		try {
			if (AppSettings.getCurrentBookshelfId(context) == position) {
				// 삭제하기전 현재 서재 id가 삭제할 아이디와 일치 하면 첫번째 아이디로 이동 시킨다.
				AppSettings.setCurrentBookshelfId(context, 1);
			}
			LibraryDatabase db = SqliteManager.getInstance(context);
			StorageMaster.deleteStorage(db, position);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	static int getMode() {
		return mode;
	}

	public void onPasswordEdited(String title, String password, int position) {
		// The rows keep the password read at load time, so reload them after an edit.
		refresh();
	}

	@Override
	public void onBackPressed() {
		// While edit mode is on, back only shows a toast, so the user must toggle editing off
		// first; otherwise the default back handling runs.
		if (editMode) {
			Toast.makeText(context, "수정을 완료해주세요", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent();
			intent.putExtra("mode", mode);
			super.onBackPressed();
		}
	}
}
