/*
 * Feeds an expandable list in which each group is one page of cached annotations and each child is
 * one annotation on that page. Groups, child counts and children are fetched from the annotation
 * service's cache on every call, using the current search string and the set of included
 * annotation types. Selection is kept as exceptions to a mode. With all-selected off,
 * checkedAnnotations holds the ticked rows; with it on, uncheckedAnnotations holds the rows the
 * user cleared. Callers must therefore read getChecked or getUnchecked according to isAllSelected.
 * Changing the filter, the type set or the mode invalidates the list so every visible row is
 * re-read.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.CircleAnnotation;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.FreeTextTypeWriterAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.ImageAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.reader.pdf.annotation.SquareAnnotation;
import udk.android.reader.pdf.annotation.StrikeOutAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.pdf.annotation.TextMarkupAnnotation;
import udk.android.reader.pdf.annotation.UnderlineAnnotation;
import udk.android.reader.res.Message;
import udk.android.reader.res.bitmap.BitmapService;
import udk.android.util.AssignChecker;
import udk.android.util.Workable;

/**
 * 작성서식, 형광펜서식 같은 어노테이션 정보를 출력하는 리스트 어댑터.
 *
 */
public class AnnotationListAdapter extends BaseExpandableListAdapter {

	/** 그룹제목 뷰 아이디 */
	private final static int groupTitleViewId = 360;
	/** 체크박스뷰 아이디 */
	private final static int checkBoxViewId = groupTitleViewId + 1;
	/** 아이콘뷰 아이디 */
	private final static int iconViewId = groupTitleViewId + 2;
	/** 서브젝트뷰 아이디 */
	private final static int subjectViewId = groupTitleViewId + 3;
	/** 텍스트뷰 아이디 */
	private final static int markedTextViewId = groupTitleViewId + 4;
	/** 사용하지 않는 뷰 아이디 */
	private static int reservedViewId = groupTitleViewId + 6;
	/** 내용뷰 아이디 */
	private final static int contentsViewId = groupTitleViewId + 5;

	/** PDF */
	private PDF pdf;
	/** 어노테이션 서비스 */
	private AnnotationService annotationService;
	/** 아이템 클릭 */
	private Workable<Annotation> itemClickWorker;

	/** 체크된 어노테이션들 */
	private List<Annotation> checkedAnnotations;
	/** uncheck된 어노테이션들 */
	private List<Annotation> uncheckedAnnotations;
	/** 전체선택여부 */
	private boolean allSelected;
	/** 포함타입 */
	private List<Class<? extends Annotation>> onlyIncludeTypes;
	/** 검색어 */
	private String filter;

	/**
	 * Starts with no search string (null), nothing checked, all-selected off and every known
	 * annotation type included; the annotation service is fetched once here and reused by later
	 * queries.
	 */
	public AnnotationListAdapter(PDF pdf, Workable<Annotation> itemClickWorker) {
		this.pdf = pdf;
		this.annotationService = pdf.getAnnotationService();
		this.checkedAnnotations = new ArrayList<Annotation>();
		this.uncheckedAnnotations = new ArrayList<Annotation>();
		this.allSelected = false;
		// getAllAnnotationTypes builds a new list on each call, so the adapter starts with its own
		// list of all eleven kinds.
		this.onlyIncludeTypes = this.getAllAnnotationTypes();
		this.itemClickWorker = itemClickWorker;
	}

	/**
	 * 파기한다.
	 */
	public void dispose() {
		// Only the two selection lists are emptied; the PDF, service and click worker stay
		// referenced.
		this.checkedAnnotations.clear();
		this.uncheckedAnnotations.clear();
	}

	/**
	 * 전체선택여부를 반환한다.
	 */
	public boolean isAllSelected() {
		return this.allSelected;
	}

	/**
	 * 전체선택여부를 UI Thread에서 설정한다.
	 */
	public void uiUpdateAllSelected(boolean value) {
		this.allSelected = value;

		// Both lists are emptied because their meaning flips with the mode: entries left over from
		// the other mode would otherwise tick or untick the wrong rows.
		this.checkedAnnotations.clear();
		this.uncheckedAnnotations.clear();

		// Invalidation forces every visible row to rebind, so the check boxes follow the new mode
		// at once.
		this.notifyDataSetInvalidated();
	}

	/**
	 * 체크된 어노테이션 목록을 반환한다.
	 */
	public List<Annotation> getChecked() {
		// Returns the live list itself; it lists the selection only while isAllSelected is false.
		return this.checkedAnnotations;
	}

	/**
	 * Returns the live list of rows cleared by the user; it is meaningful only while isAllSelected
	 * is true.
	 */
	public List<Annotation> getUnchecked() {
		return this.uncheckedAnnotations;
	}

	@Override
	public Annotation getChild(int groupPosition, int childPosition) {
		// The group list is re-queried from the cache on each call, so a child position is only
		// valid against the current filter and types.
		List<Annotation> annotations = this.getGroup(groupPosition);
		return annotations.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// With group ids spaced by 10000, group 2, child 3 gives 20000 + 3 = 20003.
		return this.getGroupId(groupPosition) + childPosition;
	}

	@Override
	public View getChildView(
		final int groupPosition,
		int childPosition,
		boolean isLastChild,
		View view,
		final ViewGroup viewGroup
	) {
		// 뷰 영역이 없으면 새로 생성한다.
		if (view == null) {
			// Context
			Context context = viewGroup.getContext();

			// Five dip converted to pixels is shared by the row, the subject and the lower text
			// views.
			int padding = (int) LibConfiguration.dip2pixel(5);

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setPadding(padding, padding, padding, padding);
			layout.setGravity(Gravity.CENTER_VERTICAL);

			CheckBox checkBox = new CheckBox(context);
			// Fixed ids let the binding code below find each part again with findViewById when the
			// list hands back a recycled row.
			checkBox.setId(checkBoxViewId);
			LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			checkBoxParams.weight = 0;
			layout.addView(checkBox, checkBoxParams);

			ImageView imageView = new ImageView(context);
			imageView.setBackgroundColor(0xffdddddd);
			imageView.setId(iconViewId);
			// The icon box is 60 by 60 raw pixels, not dip, on a light grey background.
			LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(60, 60);
			imageViewParams.weight = 0;
			layout.addView(imageView, imageViewParams);

			LinearLayout textLayout = new LinearLayout(context);
			textLayout.setOrientation(LinearLayout.VERTICAL);

			TextView textView = new TextView(context);
			textView.setId(subjectViewId);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setPadding(padding, padding, padding, padding);
			textView.setTextSize(LibConfiguration.SIZE_TEXT_NORMAL);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textParams.weight = 0;
			textLayout.addView(textView, textParams);

			TextView markedTextView = new TextView(context);
			markedTextView.setId(markedTextViewId);
			markedTextView.setTextSize(LibConfiguration.SIZE_TEXT_SMALL);
			markedTextView.setGravity(Gravity.CENTER_VERTICAL);
			markedTextView.setPadding(padding, 0, padding, padding);
			LinearLayout.LayoutParams markedTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			markedTextParams.weight = 0;
			textLayout.addView(markedTextView, markedTextParams);

			TextView contentsView = new TextView(context);
			contentsView.setId(contentsViewId);
			contentsView.setTextSize(10);
			contentsView.setGravity(Gravity.CENTER_VERTICAL);
			contentsView.setPadding(padding, 0, padding, padding);
			LinearLayout.LayoutParams contentsViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			contentsViewParams.weight = 0;
			textLayout.addView(contentsView, contentsViewParams);

			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the text column take all width left after the check box and icon,
			// which have weight 0.
			textLayoutParams.weight = 1;
			layout.addView(textLayout, textLayoutParams);

			view = layout;
		}

		// 데이터 영역!
		final AnnotationListAdapter adapter = this;
		// Everything from here runs for both new and recycled rows, so each field must be set on
		// every pass.
		final Annotation annotation = this.getChild(groupPosition, childPosition);

		// 개체 상세를 확인한다.
		if (annotation.isDetailLookuped() == false) {
			// Details are looked up lazily, the first time a row is shown, before author, subject
			// and contents are read.
			this.pdf.getAnnotationService().lookupAnnotationDetail(annotation);
		}

		CheckBox checkBox = (CheckBox) view.findViewById(checkBoxViewId);
		// The old listener is removed first: setChecked on a recycled row would otherwise fire the
		// previous row's listener and change the selection lists for the wrong annotation.
		checkBox.setOnCheckedChangeListener(null);
		if (this.allSelected) {
			// In all-selected mode a row is ticked unless the user has cleared it.
			checkBox.setChecked(!this.uncheckedAnnotations.contains(annotation));
		} else {
			checkBox.setChecked(this.checkedAnnotations.contains(annotation));
		}
		// The new listener captures this row's annotation and updates the list that matches the
		// mode at the time of the click; the contains checks keep each annotation in a list at
		// most once.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// 전체선택일때
				if (adapter.allSelected == true) {
					// 불링된 거면
					if (b == true) {
						// 언체크 목록에서 이 어노테이션을 지운다.
						if (adapter.uncheckedAnnotations.contains(annotation) == true) {
							adapter.uncheckedAnnotations.remove(annotation);
						}
					}
					// 체크해제된 거면
					else {
						// 언체크 목록에 이 어노테이션을 추가한다.
						if (adapter.uncheckedAnnotations.contains(annotation) == false) {
							adapter.uncheckedAnnotations.add(annotation);
						}
					}
				}
				// 전체선택이 아닐때
				else {
					// 불링된 거면
					if (b == true) {
						// 체크 목록에 이 어노테이션을 추가한다.
						if (adapter.checkedAnnotations.contains(annotation) == false) {
							adapter.checkedAnnotations.add(annotation);
						}
					}
					// 체크해제된 거면
					else {
						// 체크 목록에서 이 어노테이션을 지운다.
						if (adapter.checkedAnnotations.contains(annotation) == true) {
							adapter.checkedAnnotations.remove(annotation);
						}
					}
				}
			}
		});

		String annotationAuthor = annotation.getAuthor();
		String annotationSubject = annotation.getSubject();

		// Subject가 없을 수도 있다.
		if (AssignChecker.isEmpty(annotationSubject) == true) {
			// An empty subject or author is replaced by a placeholder message, so the title always
			// reads as "subject ( author )".
			annotationSubject = Message.NO_SUBJECT;
		}

		// 어노테이션 Author 가 없을 수도 있다.
		if (AssignChecker.isEmpty(annotationAuthor) == true) {
			annotationAuthor = Message.NO_AUTHOR;
		}

		// The icon is chosen by the annotation's type name.
		Bitmap bitmap = BitmapService.getInstance().getIconForAnnotation(annotation.getTypeName());
		ImageView imageView = (ImageView) view.findViewById(iconViewId);
		imageView.setImageBitmap(bitmap);

		TextView textView = (TextView) view.findViewById(subjectViewId);
		textView.setText(annotationSubject + " ( " + annotationAuthor + " )");

		// Text Markup 일 경우 하이라이팅 텍스트 보여주기!
		TextView markedTextView = (TextView) view.findViewById(markedTextViewId);
		// Only text markup annotations show the marked text; other rows clear and hide the view so
		// a recycled row keeps no stale text.
		if (annotation instanceof TextMarkupAnnotation) {
			String markedText = this.annotationService.getMarkedTextString((TextMarkupAnnotation) annotation);
			markedTextView.setText(markedText);
			markedTextView.setVisibility(View.VISIBLE);
		} else {
			markedTextView.setText("");
			markedTextView.setVisibility(View.GONE);
		}

		// 어노테이션 내용!
		TextView contentsView = (TextView) view.findViewById(contentsViewId);
		// Contents are shown only when assigned; otherwise the view is cleared and hidden for the
		// same recycling reason.
		if (AssignChecker.isAssigned(annotation.getContents()) == true) {
			contentsView.setText(annotation.getContents());
			contentsView.setVisibility(View.VISIBLE);
		} else {
			contentsView.setText("");
			contentsView.setVisibility(View.GONE);
		}

		// The click listener is replaced on every bind so a tap always reports the annotation now
		// shown in the row.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				adapter.itemClickWorker.work(annotation);
			}
		});

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The count comes from the same cached query as getChild, so both agree for the same
		// filter and types.
		return this.getGroup(groupPosition).size();
	}

	/**
	 * The group position is first mapped to a page through the cache, then that page's annotations
	 * are fetched, both times with the current search string and included types.
	 */
	@Override
	public List<Annotation> getGroup(int groupPosition) {
		// 페이지..
		return this.annotationService.getAnnotationsFromCached(
			this.annotationService.getAnnotationPageFromCached(groupPosition, this.filter, this.onlyIncludeTypes),
			this.filter,
			this.onlyIncludeTypes
		);
	}

	/**
	 * 검색어를 반환한다.
	 */
	public String getFilter() {
		return this.filter;
	}

	/**
	 * 검색어를 UI Thread 에서 설정한다.
	 */
	public void uiUpdateFilter(String filter) {
		// The search string is stored as given, null included, and the list is re-queried.
		this.filter = filter;

		this.notifyDataSetInvalidated();
	}

	@Override
	public int getGroupCount() {
		// The group count is the number of pages the service reports for the current search string
		// and types.
		return this.annotationService.getAnnotationPageCountFromCached(this.filter, this.onlyIncludeTypes);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Groups are spaced 10000 apart so child ids can add their position, as in getChildId.
		return groupPosition * 10000;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
		if (view == null) {
			// Context
			Context context = viewGroup.getContext();

			int padding = (int) LibConfiguration.dip2pixel(5);

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setPadding(padding, padding, padding, padding);

			View emptyView = new View(context);
			// A blank 50 by 30 dip view indents the title.
			LinearLayout.LayoutParams emptyViewParams = new LinearLayout.LayoutParams((int) LibConfiguration.dip2pixel(50), (int) LibConfiguration.dip2pixel(30));
			emptyViewParams.weight = 0;
			layout.addView(emptyView, emptyViewParams);

			TextView textView = new TextView(context);
			textView.setId(groupTitleViewId);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setPadding(padding, padding, padding, padding);
			LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) LibConfiguration.dip2pixel(30));
			textViewParams.weight = 1;
			layout.addView(textView, textViewParams);

			view = layout;
		}

		// The title uses the first annotation's page, so each group returned by the cache is
		// expected to hold at least one annotation.
		Annotation cachedFirstAnnotation = this.getGroup(groupPosition).get(0);
		// For example, three annotations on page 7 give "7 page ( 3 )".
		String title = String.valueOf(cachedFirstAnnotation.getPage()) + " page ( " + this.getChildrenCount(groupPosition) + " )";

		TextView textView = (TextView) view.findViewById(groupTitleViewId);
		textView.setText(title);

		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are derived from positions that shift with the filter, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children report as not selectable; taps are handled by the click listener set on each
		// row.
		return false;
	}

	/**
	 * 전체 어노테이션 타입을 반환한다.
	 */
	public List<Class<? extends Annotation>> getAllAnnotationTypes() {
		// Names from getAnnotationDisplayedTypeNames follow the order of whatever list is passed,
		// so this order also fixes the display order when the full list is used.
		List<Class<? extends Annotation>> types = new ArrayList<Class<? extends Annotation>>();
		types.add(TextAnnotation.class);
		types.add(InkAnnotation.class);
		types.add(FreeTextTypeWriterAnnotation.class);
		types.add(FreeTextAnnotation.class);
		types.add(ImageAnnotation.class);
		types.add(HighlightAnnotation.class);
		types.add(StrikeOutAnnotation.class);
		types.add(UnderlineAnnotation.class);
		types.add(SquareAnnotation.class);
		types.add(CircleAnnotation.class);
		types.add(LineAnnotation.class);

		return types;
	}

	/**
	 * 포함하는 어노테이션 타입간의 이름을 반환한다.
	 */
	public List<String> getAnnotationDisplayedTypeNames(List<Class<? extends Annotation>> types) {
		List<String> names = new ArrayList<String>();

		// A null list yields an empty result, and a type not among the eleven kinds is skipped, so
		// the result can be shorter than the input.
		if (AssignChecker.isAssigned(types)) {
			for (Class<? extends Annotation> type : types) {
				if (type == TextAnnotation.class) {
					names.add(Message.NOTE);
				} else if (type == InkAnnotation.class) {
					names.add(Message.FREEHAND);
				} else if (type == FreeTextTypeWriterAnnotation.class) {
					names.add(Message.TYPE_WRITER);
				} else if (type == FreeTextAnnotation.class) {
					names.add(Message.TEXT_BOX);
				} else if (type == ImageAnnotation.class) {
					names.add(Message.STAMP);
				} else if (type == HighlightAnnotation.class) {
					names.add(Message.HIGHLIGHT);
				} else if (type == StrikeOutAnnotation.class) {
					names.add(Message.STRIKEOUT);
				} else if (type == UnderlineAnnotation.class) {
					names.add(Message.UNDERLINE);
				} else if (type == SquareAnnotation.class) {
					names.add(Message.RECTANGLE);
				} else if (type == CircleAnnotation.class) {
					names.add(Message.OVAL);
				} else if (type == LineAnnotation.class) {
					names.add(Message.LINE);
				}
			}
		}

		return names;
	}

	/**
	 * 포함되는 어노테이션 타입들을 반환한다.
	 */
	public List<Class<? extends Annotation>> getOnlyIncludeTypes() {
		// Returns the live list used by every cache query.
		return this.onlyIncludeTypes;
	}

	/**
	 * 포함되는 어노테이션 타입들을 UI Thread에서 설정한다.
	 */
	public void uiUpdateOnlyInclude(List<Class<? extends Annotation>> types) {
		// The list is stored as given, not copied; later changes to it by the caller alter the
		// queries without an invalidation.
		this.onlyIncludeTypes = types;

		this.notifyDataSetInvalidated();
	}
}
