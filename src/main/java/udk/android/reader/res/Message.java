package udk.android.reader.res;

/**
 * Texts the reader library shows: dialog buttons and titles, hints and annotation type names.
 */
public class Message {

	public static String AUTHOR = "작성자";
	public static String CANCEL = "취소";
	public static String CONFIRM = "확인";
	public static String DELETE = "삭제";
	public static String REPLY = "답글";
	public static String NONE = "(내용 없음)";
	public static String NO_AUTHOR = "(작성자 없음)";
	public static String NO_SUBJECT = "(제목 없음)";
	public static String PLEASE_INPUT_CONTENTS = "내용을 입력하세요";
	public static String PROCESSING = "처리 중입니다...";
	public static String THIS_PAGE_HAS_NO_TEXT = "이 페이지에는 텍스트가 없습니다.";
	public static String WOULDYOU_DELETE_THIS_ANNOTATION = "이 주석을 삭제하시겠습니까?";

	public static String NOTE = "메모";
	public static String FREEHAND = "자유곡선";
	public static String HIGHLIGHT = "형광펜";
	public static String UNDERLINE = "밑줄";
	public static String STRIKEOUT = "취소선";
	public static String RECTANGLE = "사각형";
	public static String OVAL = "원";
	public static String LINE = "직선";
	public static String STAMP = "이미지";
	public static String TEXT_BOX = "텍스트 상자";
	public static String TYPE_WRITER = "타자기";
}
