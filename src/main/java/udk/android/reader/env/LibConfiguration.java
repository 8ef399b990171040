/*
 * Holds the reader library's global settings as public static fields, plus helpers that derive
 * storage paths and cache limits from them. Other code reads these fields directly and can
 * reassign them at run time. Every storage path hangs off getProgramDataRoot unless a REQUEST_AS_*
 * override applies: book, temp, media temp, settings, history, collaboration and per-document meta
 * paths. A small set of annotation and toolbar fields can be persisted: getLocalSettings lazily
 * opens the settings file, applyLocalSetting copies stored values over the in-memory defaults, and
 * updateLocalSetting writes one key back. Static initializers adjust the form input font path and
 * the TTS language from the default locale when the class loads.
 */
package udk.android.reader.env;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.view.Display;

import java.io.File;
import java.util.Locale;

import udk.android.code.KeepName;
import udk.android.reader.pdf.InitializeEnvironment;
import udk.android.util.ConfigureFileManager;
import udk.android.util.DrawUtil;
import udk.android.util.LogUtil;
import udk.android.util.SystemUtil;
import udk.android.util.enc.HexStringUtil;

/**
 * The class has no instance state; every setting and helper is static, so a reassignment anywhere
 * in the process is seen by every later reader in that process.
 */
@KeepName
public class LibConfiguration {
	public static final String LAST_MODIFIED_DATE = "2018.01.19.13.19";
	public static final int RESOURCE_VERSION = 13;


	//사용자 로그 레벨 설정
	public static final int USER_LOG_LEVEL_DEBUG = 20;
	/**
	 * The levels rise with severity from 20 to 60 in steps of 10; NONE at 99 sits above every
	 * named level.
	 */
	public static final int USER_LOG_LEVEL_INFO = 30;
	public static final int USER_LOG_LEVEL_WARN = 40;
	public static final int USER_LOG_LEVEL_ERROR = 50;
	public static final int USER_LOG_LEVEL_FATAL = 60;
	public static final int USER_LOG_LEVEL_NONE = 99;

	/**
	 * Starts at USER_LOG_LEVEL_NONE, the highest value on the scale above.
	 */
	public static int USER_LOG_LEVEL = USER_LOG_LEVEL_NONE;

	public static boolean DEBUGCONSOLE = true;
	public static boolean DEBUGDRAW = false;
	public static boolean DEBUGFLAG_NATIVE_LOOKUPED_BITMAP_BLUR = false;//실제 데이터 bmp를 갖고 있는 memobject를 가져왔는지 확인하기 위해
	public static boolean DEBUGFLAG_PREDRAWANNOTATION_HIGHLIGHT = false;

	/**
	 * Scale factor read by dip2pixel. At its default of 1, dip values pass through unchanged, so
	 * it must be assigned the real density before conversions yield device pixels.
	 */
	public static float DENSITY = 1;
	/**
	 * Screen size fields start at zero, and no method in this class assigns them;
	 * lookupInitializeEnvironment takes its display size from the Display instead.
	 */
	public static float SCREEN_HEIGHT = 0;
	public static float SCREEN_WIDTH = 0;

	///////////////////////////////////
	// 스레드 우선 순위 설정
	///////////////////////////////////
	public static final int TEXT_SEARCH_THREAD_PRIORITY = 2;

	/**
	 * Used both as the charset for hashing content paths into meta directory names and for
	 * committing the local settings file. Changing it can therefore change the meta folder names
	 * computed for paths with non-ASCII characters.
	 */
	public static final String SYSTEM_CHARSET = "UTF-8";

	///////////////////////////////////
	// 동작 제한 설정
	///////////////////////////////////
	public static final int STREAM_OPEN_BUFFERSIZE = 10240;
	/**
	 * Both stream buffer sizes are 10240, that is 10 × 1024.
	 */
	public static final int STREAM_READ_BUFFERSIZE = 10240;
	/**
	 * Values for BOOKMARK_MANAGE_MODE, declared further down with INTERNAL (1) as its default.
	 */
	public static final int BOOKMARK_MANAGE_MODE_EXTERNAL = 0;
	public static final int BOOKMARK_MANAGE_MODE_INTERNAL = 1;
	public static boolean INDEPENDENT_TEMP_DIR = true;
	public static boolean INFO_CLOSETIME_ALL_THREADS_STACK_TRACE = false;
	public static boolean READER_APP_CONTEXT_LIFECYCLE_OUTTER_MANAGE = false;

	/**
	 * Storage overrides, each treated differently. getProgramDataRoot returns
	 * REQUEST_AS_PROGRAM_DATA_ROOT as is, without checking it. getBookDir uses REQUEST_AS_BOOK_DIR
	 * only while it already exists as a directory. getTempDir uses REQUEST_AS_TEMP_DIR whenever it
	 * is non-null and creates it if needed.
	 */
	public static File REQUEST_AS_PROGRAM_DATA_ROOT = null;
	public static File REQUEST_AS_BOOK_DIR = null;
	public static File REQUEST_AS_TEMP_DIR = null;
	/**
	 * Read by getProgramDataRoot on every call. The first picks the app's internal files directory
	 * over external storage as the base. The second names the root folder after the package
	 * instead of a fixed literal.
	 */
	public static boolean USE_INNER_FILEDIR_FOR_PROGRAM_DATA_ROOT = true;
	public static boolean USE_PACKAGE_NAME_AS_PROGRAM_DATA_ROOT_NAME = true;

	/**
	 * Starts null and is only filled by applyLocalSetting when the settings file holds this key.
	 */
	public static String SIGNATURE_LAST_USED_CERT_PATH = null;

	/**
	 * Defaults to Build.DEVICE at class load; applyLocalSetting replaces it with a stored author
	 * when the settings file has one.
	 */
	public static String ANNOTATION_AUTHOR = Build.DEVICE;

	///////////////////////////////////
	// 기본 동작 설정
	///////////////////////////////////
	public static final int NAVIGATION_HISTORY_SAVE_MAX = 100;
	public static final long DOUBLETAB_ACCEPT_TIME = 300;
	public static final long TRANSFORM_ACCEPT_TIME = 0 ;

	///////////////////////////////////
	// PDF 렌더링 설정
	///////////////////////////////////
	public static final boolean RENDER_FAILOVER = true;
	public static final long RENDER_FRAMERATE = 16;
	/**
	 * Timeouts kept as long values; unlike the final constants around them they can be reassigned
	 * at run time.
	 */
	public static long PROHIBIT_USER_INTERACTION_TIMEOUT = 5000;
	public static long HIGH_PRIORITY_WORKING_THAN_RENDER_TIMEOUT = 30000;
	public static String PDFVIEW_INNER_FACTORY_CLASS = null;
	public static boolean RENDER_WITH_SURFACEVIEW = true;
	public static boolean SWITCH_INNER_SURFACE_WITH_REGENERATE = true;
	public static boolean RENDER_WITH_PARSER_LIBRARY_MULTITHREAD = true;
	public static boolean RENDER_PAGEBOX = false;
	public static boolean PRIDICTION_LAST_ZOOMING_STATE = false;

	/**
	 * Three 0–255 components; the defaults of 255 each form white.
	 */
	public static int RENDER_DEFINITION_R = 255;
	public static int RENDER_DEFINITION_G = 255;
	public static int RENDER_DEFINITION_B = 255;

	///////////////////////////////////
	// Viewing Pager Mode 설정
	///////////////////////////////////
	public static boolean DOUBLE_PAGE_VIEWING = false;
	public static boolean USE_DOUBLE_PAGE_VIEWING = false;
	public static boolean DOUBLE_PAGE_COVER_EXISTS = true; 	//가로펼침에서 첫번째 페이지 (혹은 마지막 페이지) 혼자 나오는 경우를 설정

	// input values
	public static int DIRECT_INPUT_CURSOR_BLINK_TERM = 50;
	public static boolean DIRECT_INPUT_CURSOR_BLINK = true;

	///////////////////////////////////
	// 캐시 설정
	///////////////////////////////////
	public static final boolean BITMAP_NATIVE_CACHING = true;
	public static int TILE_DATA_CACHING_MAX_ZOOM_COUNT = 2;
	public static int TILE_DATA_CACHING_MAX_PAGE_COUNT = 4;

	public static boolean TRY_RENDER2BITMAP = true;
	public static boolean OTHERPAGE_TILEWORK = false;
	public static boolean LQ_PRERENDER = true;
	public static boolean LQ_PRERENDER_IN_FASTOPEN = false;

	/**
	 * Page image prefetch counts: 10 forward and 5 backward from the shown page, with 10 held in
	 * memory.
	 */
	public static int LQ_PAGEIMAGE_PREPARE_WORKCOUNT_FORWARD_FROM_SHOWN = 10;
	public static int LQ_PAGEIMAGE_PREPARE_WORKCOUNT_BACKWARD_FROM_SHOWN = 5;
	public static int LQ_PAGEIMAGE_PREPARE_COUNT_IN_MEMORY = 10;

	/**
	 * 65536 = 64 × 1024.
	 */
	public static final int FAST_URL_OPEN_BLOCK_SIZE = 65536;
	public static final boolean FAST_URL_OPEN_ONLY_FOR_SORTED = false;
	public static boolean FAST_URL_OPEN_USE_TEMP_DOC = false;
	public static boolean RENDERDATA_MAANGE_JOIN_FINALIZE = false;
	// setting for tapzoom mode
	public static final int SIZE_PIXEL_MAGNIFIER_BORDER = 5;
	public static final float TEXTSELECTION_CURSOREVENT_SIZE_INCREASE_RATIO = 2f;

	///////////////////////////////////
	// PDF 줌모드 설정
	///////////////////////////////////
	public static final float ZOOM_ERROR_ENDURANCE = 100;//scaling할때 지나치게 작아질 때 방어하기 위한 설정.
	public static final float PAGE_FOLDING_GRADIANT_AMOUNT = 20;//pageFolding시 음영 생기는 비율.
	public static final float DESIRE_ZOOM_ERROR_ENDURANCE = 20;
	public static final float PAGE_FOLDING_TOLERANCE = 1;//이 이하일 때 folding 미동작처리
	public static final float FITTING_TOLERANCE = 2;
	public static final int PARAGRAPH_FITING_AVAIL_HEIGHT_DIP = 30;//paragraph fitting시 hit 허용 한계치

	public static boolean PINCH_TO_ZOOM = true;
	public static float ZOOM_EASING = 0.2f;
	/**
	 * Choices for ZOOM_MIN_DEFAULT_METHOD, numbered 1 to 4; the default assigned below is width
	 * fit.
	 */
	public static final int ZOOM_MIN_DEFAULT_METHOD_WIDTHFIT = 1;
	public static final int ZOOM_MIN_DEFAULT_METHOD_HEIGHTFIT = 2;
	public static final int ZOOM_MIN_DEFAULT_METHOD_AUTOFIT_IMAGEFULL = 3;
	public static final int ZOOM_MIN_DEFAULT_METHOD_AUTOFIT_PAPERFULL = 4;
	public static int ZOOM_MIN_DEFAULT_METHOD = ZOOM_MIN_DEFAULT_METHOD_WIDTHFIT;
	public static boolean MOVE_WHILE_TWO_FINGER_ZOOM = false;//zoom 시에도 move가 가능하게 할 것이냐.
	/**
	 * Lies below ZOOM_MIN (0.01 against 0.05), so it falls outside the default zoom range of 0.05
	 * to 8 and cannot be mistaken for a zoom inside it.
	 */
	public static final float ZOOM_NOT_INITED = 0.01f;
	public static float ZOOM_MIN = 0.05f;
	public static float ZOOM_MAX = 8;
	public static float ZOOM_SENSITIVITY = 1;//zoom 반응 기능성.
	public static float ZOOM_INCREASE_RATIO_WITH_DOUBLETAB = 2f;
	/**
	 * Text zoom has its own bounds, 0.7 to 8, separate from the page zoom range.
	 */
	public static final float TEXT_ZOOM_MIN = 0.7f;
	public static final float TEXT_ZOOM_MAX = 8f;

	public static boolean PREPARE_LAST_ZOOMED_SCREENSHOT = true;
	public static boolean ZOOM_FOCUS_TO_VIEW_CENTER = true;
	public static boolean CACHING_CURRENT_BASIC_ONLY = true;
	public static boolean DONT_MEMORY_CACHE_BAGIC_IN_ZOOM = false;

	public static float TILESIZE_RATIO_FOR_DISPLAYRESOLUTION = 1f;//1이면 display 리솔루션에 맞게하고 2면 그의 2배에 대해 반응한다.
	public static boolean TRY_FIND_CACHED_TILE = true;
	public static boolean NO_BLOCK_IN_NO_EBOOKMODE_BASIC_RENDER = true;//ebook mode가 아닐때 basic 렌더를 기다리지 않도록 함

	///////////////////////////////////
	// PDF 페이지 레이어 설정
	///////////////////////////////////
	public static boolean USE_TOP_LAYER_ANNOTATION = false;
	public static boolean USE_SPEC_PAGE_LAYOUT = false;
	public static boolean USE_FORCE_LAYER_TYPE_SOFTWARE = false;
	public static boolean USE_ONE_LAYER_ANNOTATION_EXCEPT_MARKUP = false;//markup annoation외에는 render view(page)만을 이용한다.
	public static boolean USE_EBOOK_MODE = false;
	public static boolean EBOOK_MODE_FULLPAGE_INTERACTION = true;
	public static boolean EBOOK_MODE_MAGAZINE_LAYOUT = false;
	public static boolean USE_EBOOK_DEFAULT_FRAMEWORK = true;
	/**
	 * Values for CONTINUOUS_SCROLL_TYPE, numbered 1 to 3; the default assigned further down is
	 * vertical.
	 */
	public final static int CONTINUOUS_SCROLL_TYPE_NONE = 1;
	public final static int CONTINUOUS_SCROLL_TYPE_VERTICAL = 2;
	public final static int CONTINUOUS_SCROLL_TYPE_HORIZONTAL = 3;

	///////////////////////////////////
	// EbookMode 관련 Configuration
	///////////////////////////////////
	public static String PAGE_CURLING_PROCESSOR_FACTORY_CLASS = null; //외부 class object를 생성하는 factory 클래스
	public static float PAGE_FOLDING_ACTIVATE_TOLERANCE = 0;
	public static boolean PAGE_FOLDING_FADE = true;
	public static float PAGE_FOLDING_ACTIVATE_AREA_PERCENT = 0.2f;
	public static boolean PAGE_FOLDING_REFLECTION = false; //폴딩시 반사를 할건지 여부
	public static int PAGE_FOLDING_REFLECTION_ALPHA = 40; //폴딩시 반사의 alpha값
	/**
	 * Easing values are kept apart for single page (SP) and double page (DP) layouts, each with a
	 * step 1 and a step 2 value.
	 */
	public static float PAGE_FOLDING_STEP1_EASING_BOOST = 2.5f;
	public static float PAGE_FOLDING_SP_STEP1_EASING = 0.05f;
	public static float PAGE_FOLDING_SP_STEP2_EASING = 0.3f;
	public static float PAGE_FOLDING_DP_STEP1_EASING = 0.05f;
	public static float PAGE_FOLDING_DP_STEP2_EASING = 0.3f;
	public static boolean NEAR_PAGE_INNER_SYNC_FOR_CALL_STATE = false;

	///////////////////////////////////
	// Drag & Drop 및 Smart Navigation
	///////////////////////////////////
	public static boolean USE_SMART_NAVIGATION = false;

	///////////////////////////////////
	// 사용자 입력 설정
	///////////////////////////////////
	public static boolean LONGPRESS_WITH_RAW_EVENT = true;
	public static boolean LONGPRESSABLE_FROM_SELECTED_ANNOTATION = false;
	public static float SMART_INTERACTION_RATIO = 0.2f;
	public static float DIP_ACCEPT_DISTANCE_HIT_ANNOTATION = 10;
	public static boolean ENABLE_USERACTION_DOUBLETAP = false;
	public static boolean ENABLE_DIRECT_USER_INPUT = true;
	public static boolean NEW_INPUT_METHOD = false;
	public static boolean USE_CONTINUE_OPEN_KEYBOARD_WHEN_TAP_OTHER_INPUT_ANNOTATION = false;
	public static float AVAIL_VIEW_HEIGHT_RATIO_IN_DIRECT_USER_INPUT = 0.3f;

	///////////////////////////////////
	// ContextMenu 세팅, 사용여부 및 ui설정..
	///////////////////////////////////
	public static boolean USE_CONTEXTMENU_LISTENER = true;//false이면 등록 자체를 하지 않음
	public static boolean GROUPING_CONTEXTMENU_ADDANNOTATION_FOR_SELECTEDTEXT = true;
	public static int SIZE_DIP_CONTEXTMENU_TEXT = 14;
	public static int COLOR_RGB_CONTEXTMENU_BACKGROUND = 0x00000000;//0xRGB
	/**
	 * Both context menu text colours carry a full 0xFF alpha byte, unlike the background value
	 * above, which is given as RGB only.
	 */
	public static int COLOR_ARGB_CONTEXTMENU_TEXT_DEACTIVATED = 0xFFFFFFFF;
	public static int COLOR_ARGB_CONTEXTMENU_TEXT_ACTIVATED = 0xFFF7D07E;

	///////////////////////////////////
	// Header 공통 설정
	///////////////////////////////////
	public static int COLOR_32_HEADER_LINE = Color.GRAY;//ARGB
	public static int COLOR_32_HEADER_TEXT = Color.GRAY;//ARGB
	public static int SIZE_DIP_HEADER_LINE_HEIGHT = 2;		//라인의 높이
	public static int COLOR_32_BACKGROUND_LIGHT = Color.WHITE;
	public static int COLOR_32_TEXT_IN_LIGHT = Color.BLACK;
	public static int COLOR_32_TEXT_IN_BLACK = 0xFFEEEEEE;
	public static int COLOR_32_TEXT_PALE_IN_BLACK = 0xFFAAAAAA;
	public static float SIZE_TEXT_NORMAL = 12;
	public static float SIZE_TEXT_SMALL = 10;
	public static int SIZE_DIP_ICON_CHOICE = 40;
	public static int SIZE_DIP_PADDING = 5;
	public static int SIZE_DIP_ICON = 40;
	public static int SIZE_DIP_ICON_LARGE = 45;

	// Toolbar TextReflow용 설정
	public static final boolean ADJUST_FOR_TEXTREFLOW_HONEYCOMB_BUG = true;
	/**
	 * Values for TEXTREFLOW_VIEWTYPE; simple (1) is the default.
	 */
	public static final int TEXTREFLOW_VIEWTYPE_SIMPLE = 1;
	public static final int TEXTREFLOW_VIEWTYPE_ADVANCED = 2;
	public static int TEXTREFLOW_VIEWTYPE = TEXTREFLOW_VIEWTYPE_SIMPLE;

	///////////////////////////////////
	// Package 컨셉을 지원하기 위한 특수 설정
	///////////////////////////////////
	@KeepName public static boolean PACKAGED_PDF_DOCUMENT_ENTRY_PREOPEN = false;//특정 파일을 우선오픈해야 하는 것을 처리
	@KeepName public static String PACKAGED_PDF_EXTRA_DATA = null;//특정 파일을 우선오픈해야 하는 것을 처리 관리용

	public static boolean SAVEAS_STREAM_AS_SAVEWRITE = false;

	///////////////////////////////////
	// UIView 관련 설정(UIView형식으로 넓은 기능을 내장한 화면 구성시 필요한 설정 세팅)
	///////////////////////////////////
	public static boolean UIVIEW_TITLEBAR_ENABLE = false;
	public static boolean UIVIEW_ALWAYS_CONFIRM_FOR_LINK_EXECUTE = true;
	public static boolean UIVIEW_CONFIRM_LINK_ACTION = true;
	public static boolean UIVIEW_CONTENTS_TEXTCOPY_ENABLE = true;
	public static boolean UIVIEW_CONTENTS_SEND_ENABLE = true;
	public static boolean UIVIEW_SUPPORT_COLORDICT = true;
	public static boolean UIVIEW_OPENTIME_PAGESTATE_RESTORATION = true;
	public static final int UIVIEW_TOOLBAR_CURRENT_ENABLE_NONE = 0x0000;//open이후 최소한의 기능만 제공하는 현계
	public static final int UIVIEW_TOOLBAR_CURRENT_ENABLE_ANNOTATION = 0x0001;//markup(text가 있는) annotation 기능만 작용된 상태
	/**
	 * Equal to the highest defined flag, 0x0001, so it marks the top of the
	 * UIVIEW_TOOLBAR_CURRENT_ENABLE values.
	 */
	public static final int UIVIEW_TOOLBAR_CURRENT_ENABLE_MOD_MAX = 0x0001;

	/**
	 * Starts with the annotation flag set rather than NONE.
	 */
	public static int UIVIEW_TOOLBAR_CURRENT_ENABLE = UIVIEW_TOOLBAR_CURRENT_ENABLE_ANNOTATION;
	public static boolean UIVIEW_MENU_ENABLE = false;
	public static int BOOKMARK_MANAGE_MODE = BOOKMARK_MANAGE_MODE_INTERNAL;

	///////////////////////////////////
	// Reader 동작 설정
	///////////////////////////////////
	public static boolean NOSCROLL_MODE_PAGING_WITH_FLING = true;
	public static boolean EBOOK_MODE_PAGING_WITH_FLING = true;
	public static boolean EBOOK_MODE_PAGE_FOLDING_WITH_USER_INTERACTION = true;
	public static boolean PRELOAD_OUTLINES_AFTER_OPEN = false;
	public static boolean SHINHAN_LOG = false;
	public static boolean USE_UI_NAVIGATION_MENU_PAGELAYOUT = false;
	public static boolean INDICATE_PROCESSING_EXTRACT_RESOURCE = true;
	public static boolean TRAILER_DOCID_DETECTION = true;
	public static boolean ENABLE_NOTIFICATION_BAR_ON_READER = false;
	public static int DEFAULT_BOOK_READ_DIRECTION = 9; 	  // UnityConstant의 READDIR_LEFTTORIGHT or READDIR_RIGHTTOLEFT

	public static boolean DEFAULT_BOOK_READ_DIRECTION_WITH_LANGUAGE = false;

	public static boolean BACKGROUND_TRANSPARENT = false;
	public static int DEFAULT_BACKGROUND_COLOR_R = 0;
	public static int DEFAULT_BACKGROUND_COLOR_G = 0;
	public static int DEFAULT_BACKGROUND_COLOR_B = 0;
	public static int PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE = 0xFFFFFFFF;//ARGB
	public static boolean SAVE_LASTEST_READED_STATE = false;
	public static final int COLOR_32_FOR_TEXTSELECTION = 0xFF3399FF;
	/**
	 * Alpha byte 0x22 keeps this link tint faint over page content, while the selected-bounds and
	 * search colours below use 0x88.
	 */
	public static final int COLOR_32_FOR_LINK = 0x22880055;//ARGB
	public static int COLOR_32_FOR_SELECTED_BOUNDS = 0x88BBBB00;//ARGB
	public static int COLOR_32_FOR_SEARCH = 0x88FF7700;//ARGB
	public static int COLOR_32_FOR_OUTLINE_TEXT = 0xFFFFFFFF;//ARGB
	public static boolean TEXT_SEARCH_INCLUDE_TEXT = false;
	public static int TEXT_SEARCH_INCLUDE_TEXT_WORD_INDEX_COUNT = 0;
	public static boolean ACCEPT_RENDER_MODE_CHANGE = true;
	public static boolean USE_TTS = false;
	public static boolean USE_EXTRACT_DATA = true;
	public static boolean USE_NOVIEW_LIBRARY = true;
	public static boolean KEY_INPUT_ADVANCED_PROCESS = true;
	public static boolean KEY_INPUT_ADVANCED_DELETE = true;

	public static boolean FLATTEN_WAIT_NEWRENDER = false;
	public static boolean USE_MULTIPLE_CONFIGURATION = false;

	public static boolean FIELD_FORMATTING_WITH_KOREAN_STYLE = false;

	@Deprecated
	public static String LANGUAGE_KO = "ko";
	@Deprecated
	public static String LANGUAGE_EN = "en";
	@Deprecated
	public static String CURRENT_LANGUAGE = "en";

	///////////////////////////////////
	// Annotation 세팅, 사용여부 및 ui설정..
	///////////////////////////////////
	public static boolean USE_ANNOTATION = true;
	public static boolean USE_ANNOTATION_HANDLE = true;
	public static boolean USE_ANNOTATION_CONTEXTMENU = true;
	public static boolean USE_ANNOTATION_ADD_CONTEXTMENU = false;
	public static boolean USE_ANNOTATION_OPEN = true;
	public static boolean FORCE_USE_ANNOTATION_OPEN_FOR_FREETEXT_ANNOTATION = true;
	public static boolean FORCE_USE_ANNOTATION_OPEN_FOR_TEXT_ANNOTATION = true;
	public static boolean USE_ANNOTATION_REPLY = false;
	public static boolean USE_ANNOTATION_CREATE_HIGHLIGHT = true;

	public static boolean USE_ANNOTATION_CREATE_UNDERLINE = true;
	public static boolean USE_ANNOTATION_CREATE_STRIKEOUT = true;
	public static boolean USE_ANNOTATION_CREATE_FREEHAND = true;
	public static boolean USE_ANNOTATION_CREATE_FILEATTACHMENT = false;
	public static boolean USE_ANNOTATION_CREATE_NOTE = true;
	public static boolean USE_ANNOTATION_CREATE_RECTANGLE = true;
	public static boolean USE_ANNOTATION_CREATE_OVAL = true;
	public static boolean USE_ANNOTATION_CREATE_LINE = true;
	public static boolean USE_ANNOTATION_CREATE_TEXTBOX = true;
	public static boolean USE_ANNOTATION_CREATE_POLYGON = false;

	public static boolean USE_ANNOTATION_ROTATION_POLYGON = false;
	public static boolean USE_ANNOTATION_ROTATION_EDIT_POLYGON = false;
	public static boolean USE_ANNOTATION_TYPEWRITER = false;
	public static boolean USE_ANNOTATION_CREATE_TYPEWRITER = false;
	public static boolean USE_ANNOTATION_CREATE_IMAGE = false;//note외에 다른 image삽입 annoatation
	public static boolean USE_ANNOTATION_CREATE_IMAGE_DRAW = false;//note외에 다른 image drawing annotation
	public static boolean USE_ANNOTATION_CREATE_AUDIO_RECORD = false;//audio recorder annotation
	public static boolean USE_ANNOTATION_CONTENTS_PREVIEW = false;
	public static boolean USE_ANNOTATION_ALPHA_IN_COLORPICKER = false;

	/**
	 * Values for ANNOTATION_CONTENTS_OPENTYPE, numbered 1 to 3; dialog (3) is the default.
	 */
	public final static int ANNOTATION_CONTENTS_OPENTYPE_ACTIVITY = 1;
	public final static int ANNOTATION_CONTENTS_OPENTYPE_POPUP = 2;
	public final static int ANNOTATION_CONTENTS_OPENTYPE_DIALOG = 3;

	public static int ANNOTATION_CONTENTS_OPENTYPE = ANNOTATION_CONTENTS_OPENTYPE_DIALOG;
	public static boolean SUPPORT_INOTE = false;
	public static boolean SUPPORT_HEBREW = true;
	public static boolean PALM_REJECTION = false;
	public static boolean PAGEMOVE_WITH_PALM_REJECTION = false;
	public static boolean ADJUST_MARKED_AREA_FOR_TEXT = false;//markup시 text 경계끝부분을 보정해주어야 하는 case에 사용한다.
	public static boolean ANNOTATION_SELECTION_HIGHLIGHT = true;
	public static boolean ANNOTATION_SELECTION_HIGHLIGHT_DASH = false;
	public static boolean UNUSE_ANNOTATION_CONTENTS_PREVIEW_FOR_FREETEXT_ANNOTATION = true;
	public static boolean UNUSE_ANNOTATION_CONTENTS_PREVIEW_FOR_INK_ANNOTATION = false;
	public static boolean UNUSE_ANNOTATION_CONTENTS_PREVIEW_FOR_HIGHLIGHT_ANNOTATION = false;
	public static boolean UNUSE_ANNOTATION_CONTENTS_PREVIEW_FOR_UNDERLINE_ANNOTATION = false;
	public static boolean UNUSE_ANNOTATION_CONTENTS_PREVIEW_FOR_STRIKEOUT_ANNOTATION = false;
	public static boolean UNUSE_ANNOTATION_CONTENTS_PREVIEW_FOR_TEXT_ANNOTATION = false;
	public static boolean USE_ANNOTATION_CONTEXTMENU_DELETE = true;
	public static boolean USE_ANNOTATION_CONTEXTMENU_PROPERTIES = false;
	public static boolean USE_ANNOTATION_CONTEXTMENU_FLATTEN = false;
	public static boolean USE_ANNOTATION_CONTEXTMENU_CANCEL = false;
	public static float SIZE_DIP_ANNOTATION_CONTENTS_PREVIEW_TEXTSIZE = 10;
	public static boolean USE_ANNOTATION_LIST_ON_TOOLBAR = false;
	public static boolean SAVE_ANNOTATION_IMMEDIATELY = false;
	public static boolean SELECT_ANNOTATION_AFTER_ADDED = true; //annotation을 생성하면 선택된다.
	public static boolean EXPORT_ANNOTATION_CONTENTS_AS_RICHTEXT = false;

	public static boolean USE_ANNOTATION_LIST_EXPORT = true;

	public static boolean ANNOTATION_EXPORT_FORCE_NM_GENERATION = true;
	/**
	 * The attachment and note names, the author, and the colour and width fields that follow are
	 * among the values applyLocalSetting can replace from the settings file.
	 */
	public static String ANNOTATION_FILEATTACHMENT_NAME = "Paperclip";
	public static int ANNOTATION_COLOR_FILEATTACHMENT = 0xFFF8CB6A;//ARGB
	public static String ANNOTATION_NOTE_NAME = "Note";
	public static int ANNOTATION_COLOR_NOTE = 0xFFF8CB6A;//ARGB
	public static int ANNOTATION_COLOR_FREEHAND = 0xFF333333;//ARGB
	public static float ANNOTATION_BORDERWIDTH_FREEHAND = 3;
	public static int ANNOTATION_COLOR_FIGURE = 0xFFFF8800;//ARGB
	public static boolean ANNOTATION_COLOR_FIGURE_INNER_EXISTS = false;
	/**
	 * The alpha byte 0x00 makes this inner colour fully transparent when read as ARGB. The same
	 * holds for the textbox and polygon inner colours. Each pairs with an *_INNER_EXISTS switch
	 * that defaults to false.
	 */
	public static int ANNOTATION_COLOR_FIGURE_INNER = 0x000088FF;//ARGB
	public static float ANNOTATION_BORDERWIDTH_FIGURE = 3;
	public static int ANNOTATION_COLOR_TEXTBOX = 0xFFFF8800;//ARGB
	public static boolean ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS = false;
	public static int ANNOTATION_COLOR_TEXTBOX_INNER = 0x000088FF;//ARGB
	public static float ANNOTATION_BORDERWIDTH_TEXTBOX = 3;
	public static float ANNOTATION_FONTSIZE_TEXTBOX = 12;
	public static int ANNOTATION_COLOR_HIGHLIGHT = 0xFFFFFF00;//ARGB
	public static int ANNOTATION_COLOR_UNDERLINE = 0xFF333333;//ARGB
	public static int ANNOTATION_COLOR_STRIKEOUT = 0xFF333333;//ARGB
	public static int ANNOTATION_CONTENTS_PREVIEW_LIMIT = 200;
	public static int ANNOTATION_COLOR_POLYGON = 0xFFFF8800;//ARGB
	public static boolean ANNOTATION_COLOR_POLYGON_INNER_EXISTS = false;
	public static int ANNOTATION_COLOR_POLYGON_INNER = 0x000088FF;//ARGB
	public static float ANNOTATION_BORDERWIDTH_POLYGON = 3;
	public static int ANNOTATION_CLEAR_TOLERANCE = 30;
	public static int SIZE_DIP_ANNOTATION_CONTEXTMENU_AREA_TOP_MARGIN = 0;
	public static boolean ANNOTATION_AUTHOR_EDITABLE = true;
	public static boolean ANNOTATION_AUTHOR_VISIBLE = true;

	/**
	 * ARGB_8888 keeps 8 bits per channel, including alpha, for drawn image annotations.
	 */
	public static Bitmap.Config ANNOTATION_IMAGE_DRAW_BITMAPCONFIG = Bitmap.Config.ARGB_8888;
	public static boolean ANNOTATION_IMAGE_DRAW_USE_SPENSDK_IF_POSSIBLE = false;
	public static boolean NIGHTMODE = false;
	public static int NIGHTMODE_LINE_HEIGHT_PERCENT = 150;//nightmode line height 다양하게 조정..
	/**
	 * Night mode defaults to 0xFF text components on a 0x00 background, i.e. white on black.
	 */
	public static int NIGHTMODE_FONT_COLOR_R = 0xFF;
	public static int NIGHTMODE_FONT_COLOR_G = 0xFF;
	public static int NIGHTMODE_FONT_COLOR_B = 0xFF;
	public static int NIGHTMODE_BG_COLOR_R = 0x00;
	public static int NIGHTMODE_BG_COLOR_G = 0x00;
	public static int NIGHTMODE_BG_COLOR_B = 0x00;

	// 썸네일 뷰 배치 설정
	public static int THUMBVIEW_VERTICAL_SPACING_DIP = 10;
	/**
	 * Thumbnail grid spacing and item size, given in dip as the names state.
	 */
	public static int THUMBVIEW_HORIZONTAL_SPACING_DIP = 5;
	public static int THUMBVIEW_ITEM_WIDTH_DIP = 90;
	public static int THUMBVIEW_ITEM_HEIGHT_DIP = 130;
	public static int THUMBVIEW_PADDING_DIP = 2;

	public static boolean USE_ANNOTATION_PAGE_ACTION_BY_OBJECT = false;
	public static float USE_ANNOTATION_PAGE_ACTION_BY_OBJECT_AMOUT = 0.7f;
	public static boolean USE_ANNOTATION_TAPPED_EFFECT_ADVANCED = false;
	public static boolean USE_COMBO_WIDGET_DISPLAY_ARROW = true;
	public static boolean USE_COMBO_WIDGET_DISPLAY_ARROW_ADVANCED = false;
	public static boolean USE_FREE_TEXT_ANNOTATION_HINT = false;

	public static boolean INSTANT_DELETE_EMPTY_TYPEWRITER = true;
	public static boolean BETA_FREEHAND_DRAWING_CALLBACK_IN_DOUBLEPAGE_VIEWING = false;
	public static boolean URL_DOWNLOAD_OPEN_CANCELABLE = true;
	public static boolean ANNOTATION_FREETEXT_BOUNDS_DECREASABLE_FOR_TEXT_FIT = true;
	public static final float ANNOTATION_FREETEXT_EXPAND_VERTICAL_ADJ = 1f;
	public static float NOZOOM_ANNOTATION_DEFAULT_ZOOMRATE = 1.3f;

	public static int ANNOTATION_LOOKUP_WIDGET_FAILOVER_COUNT = 3;//widget lookup 예외 처리 반복횟수
	public static long ANNOTATION_LOOKUP_WIDGET_FAILOVER_TERM = 100;//위와 같이 반복시 반복 텀.
	public static long ANNOTATION_APPEARENCE_UPDATE_REQ_POOLING_TERM = 200;
	public static boolean PAGE_CHANGE_TRY_TIME_LOOKUP_ANNOTATION = true;

	public static boolean ANNOTATION_LIST_MENU_COLLAPSE = true;

	public static boolean USE_MUTIT_SURFACEVIEW_WITH_ZORDER = true;
	///////////////////////////////////
	// Collaboration(sharing, comments, reply 등) 세팅, 사용여부 및 ui설정..
	///////////////////////////////////
	public static boolean USE_COLLABORATION = false;
	///////////////////////////////////
	// Javascript 세팅, 사용여부 및 ui설정..
	///////////////////////////////////
	public static boolean USE_JAVASCRIPT = false;
	///////////////////////////////////
	// XFDF 세팅, 사용여부 및 ui설정..
	///////////////////////////////////
	public static boolean XFDF_EXPORTTIME_DONT_LOOKUP_ANNOTATIONS_WITH_FASTOPEN = false; //fast open시 export할 때 annotation lookup을 하지 않는다
	public static boolean XFDF_STAMP_INCLUDE_IMAGE_DATA = false;

	///////////////////////////////////
	// Scrap 세팅, 사용여부 및 ui설정..
	///////////////////////////////////
	public static boolean USE_SCRAP = false;
	public static boolean SCRAP_MAINTAIN_HISTORY = false;//history 유지
	public static int SCRAP_THUMBNAIL_SIZE = 200;
	public static boolean SCRAP_DIM_UNSCRAPED_AREA = false;//scrap시 선택된 부분만 보이게 show는 함.
	public static int COLOR32_AREASELECTION_DRAWING_STROKE = 0xFF33B5E5;
	/**
	 * The three area selection colours share RGB 0x33B5E5 for stroke and fill. The fill differs
	 * from the stroke only in its alpha byte, 0x44 against 0xFF. The outer fill is a separate grey
	 * at alpha 0x88.
	 */
	public static int COLOR32_AREASELECTION_DRAWING_FILL = 0x4433B5E5;
	public static int COLOR32_AREASELECTION_DRAWING_OUT_FILL = 0x88888888;
	public static boolean DND_POSSIBLE = true;
	///////////////////////////////////
	// Form 세팅, 사용여부 및 ui설정..
	///////////////////////////////////
	public static boolean USE_FORM = true;
	public static boolean FORM_RADIOFIELD_TOGGLE_ENABLE = true;
	public static boolean FORM_PUSH_PRE_AFFECT = true;
	public static boolean FORMDATA_XML_INCLUDE_IMAGE_BUTTON_FIELD_DATA = false;
	public static boolean ENABLE_FORMFIELD_TAP_ACTION = true;
	public static boolean SAVE_FORMFIELD_IMMEDIATELY = false;
	/**
	 * Both form field tints use alpha 0x33 (51 of 255, about 20%), so the field stays visible
	 * through the tint.
	 */
	public static int COLOR_32_FORMFIELD_REQUIRED = 0x33AD4B0A; // ARGB
	public static int COLOR_32_FORMFIELD = 0x33059D7B; // ARGB

	///////////////////////////////////
	// Form2.0 세팅
	///////////////////////////////////
	public static boolean FIELDWORK_NEW_HANDLE = true;
	/**
	 * Default form input font path. The static block below replaces it when the default locale's
	 * language is Korean.
	 */
	public static String FORM_FIELD_INPUT_FONT_PATH =
			"/system/fonts/DroidSansFallback.ttf";
	static {
		// Any Throwable from the locale lookup is swallowed silently, leaving the default path in
		// place.
		try {
			// Only language codes are compared, so a Korean locale of any country switches the
			// font. The replacement path starts with a %Fonts% prefix instead of an absolute path.
			if ( Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage()) ) {
				FORM_FIELD_INPUT_FONT_PATH = "%Fonts%/NanumGothic.ttf";
			}
		} catch ( Throwable t ) {}
	};
	public static boolean DONT_HIGHLIGHT_READ_ONLY_FIELD = true;

	public static boolean ROUNDED_FORMAT_VALUE = false; 	  //라운드 하게 포매팅할 지 여부
	public static boolean ADVANCED_FORMDATA_IMPORT_NOTIFY = true;

	public static long PEN_MAX_CONTENTS_LENGTH_BYTE = (0 * 1024);
	public static boolean USE_FORMFILD_LOOKUP_SORT = true;
	public static boolean USE_EXPORT_CDATA_IMAGE = false;

	///////////////////////////////////
	// 전자서명 세팅, 사용여부 및 ui설정..
	// 전자서명은 form과 독립되어있다.
	///////////////////////////////////
	public static boolean USE_SIGNATURE_TOOLKIT = false;
	public static boolean USE_SIGNATURE_NPKI = false;
	public static boolean USE_SIGNATURE_INNER_HANDLING = false;
	public static final int SIGN_MAX_CONTENTS_LENGTH_KB = 6;//전자서명 contents 사이즈 제한(kb)
	// media 관련 세팅
	public static boolean USE_IN_PDF_LEFT_TOP_ALIGN = false;
	public static boolean USE_SYNC_CONCURRENT_ANIMATION_OBJECT = false;

	public static boolean EDUPDF_AUTODETECT = false;

	///////////////////////////////////
	// 퀴즈 관련 설정
	///////////////////////////////////
	public static boolean USE_QUIZ = true;
	public static boolean QUIZ_DRAGGABLE = true;
	public static boolean QUIZ_CONTENTS_OPENTIME_PRE_SERVE = true;
	public static boolean QUIZ_SAVE_TOGGLELAYER_STATE = true;
	public static boolean QUIZ_SHOW_ANSWER_FOR_ONLY_INCORRECT = true;
	public static boolean QUIZ_SHOW_PROCESSING_DIALOG = true; //로딩 다이얼로그를 띄우라는 명령에도 띄울 것인지를 설정한다.
	public static boolean QUIZ_DRAWING_MARK_AS_BITMAP = true;
	public static boolean QUIZ_DRAWING_CORRECTOPTION_AS_BITMAP = true;

	public static boolean AUDIO_PLAY_WITH_TEXT_HIGHLIGHT = true;
	public static boolean AUDIO_PLAY_WITH_TEXT_HIGHLIGHT_SUBTITLE_ONLY = false;
	public static boolean PROGRESSIVE_IN_AUDIO_PLAY_WITH_TEXT_HIGHLIGHT = false;
	public static int AUDIO_TEXT_HIGHLIGHT_COLOR = 0xFF05FDE6;
	public static boolean AUDIO_TEXT_HIGHLIGHT_AS_MULTIPLY = true;

	///////////////////////////////////
	//column fitting 접근성 기능
	///////////////////////////////////
	public static boolean USE_COLUMNFIT = true;
	public static float COLUMN_FITTING_PADDING = 2f;
	public static boolean COLUMN_FITTING_WITH_ROTATION = true; //rotation이후에 column을 콕 짚어주는 형태...

	///////////////////////////////////
	//페이지 테마 설정(night mode 등)
	///////////////////////////////////
	public static boolean USE_VIEW_MODE = false;

	///////////////////////////////////
	//toolbar item 설정
	///////////////////////////////////
	public static boolean USE_TOOLBAR_ITEM_FOR_SCROLL_LOCK_DEACTIVATE = true;

	public static boolean CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL = true;
	public static boolean CONTINUOUS_SCROLL_SEAMLESS = false;
	/**
	 * Defaults to vertical continuous scrolling.
	 */
	public static int CONTINUOUS_SCROLL_TYPE = CONTINUOUS_SCROLL_TYPE_VERTICAL;
	/**
	 * Base gap between pages. CONTINUOUS_SCROLL_PAGE_TERM(width, height) adds to it in auto mode;
	 * otherwise it is returned unchanged.
	 */
	public static float CONTINUOUS_SCROLL_PAGE_TERM = 5;
	public static boolean CONTINUOUS_SCROLL_PAGE_TERM_AUTO = false;
	public static float CONTINUOUS_SCROLL_SENSITIVITY = 0.3F;
	/**
	 * Returns the gap between pages in continuous scroll. Half the height surplus is added only
	 * when seamless scrolling is off, auto mode is on and the page is portrait. Example: width
	 * 600, height 800, base 5 gives (800 − 600) / 2 + 5 = 105. Square and landscape pages,
	 * seamless mode, or auto mode off all return the base 5. A square page counts as not portrait
	 * because the test is strictly width < height.
	 */
	public static float CONTINUOUS_SCROLL_PAGE_TERM(float width, float height) {
		if (!CONTINUOUS_SCROLL_SEAMLESS && CONTINUOUS_SCROLL_PAGE_TERM_AUTO && width < height) {
			return (height-width)/2.f+CONTINUOUS_SCROLL_PAGE_TERM;
		} else {
			return CONTINUOUS_SCROLL_PAGE_TERM;
		}
	}
	public static boolean CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING = true;

	public static boolean USE_SCROLLBAR = false;
	public static boolean USE_ALWAYS_VISIBLE_SCROLLBAR = false;
	public static boolean USE_IN_PDF_SCROLLBAR = false;
	public static int DEFAULT_SCROLLBAR_WIDTH_DIP = 10;
	public static int DEFAULT_SCROLLBAR_BACKGROUND_COLOR = 0xAACCCCCC;
	public static int DEFAULT_SCROLLBAR_THUMB_COLOR = 0xAA444444;
	public static int DEFAULT_SCROLLBAR_HIDE_DELAY = 1000;


	public static boolean USE_BANNER_VIEW = false;

	///////////////////////////////////
	//text selection 접근성 기능
	///////////////////////////////////

	public static boolean USE_IMAGESELECTION = false;
	public static boolean USE_TEXTSELECTION = true;
	public static boolean USE_TEXTFUNCTION_DEFAULT_COPY = true;
	public static final int SIZE_DIP_CURSOR = 16;
	/**
	 * Starts equal to the 16 dip value; no code in this class rescales it by DENSITY.
	 */
	public static int SIZE_PX_CURSOR = 16;
	public static int COLOR_32_FOR_VOICEREADING = 0x55004400;//ARGB
	public static boolean USE_TEXTSELECTION_MAGNIFIER = false;
	public static float SIZE_DIP_MAGNIFIER_WIDTH = 200;

	///////////////////////////////////
	// Cache용 설정 Cache을 하기 위한 알고리즘.
	///////////////////////////////////
	public static boolean CACHING_PARAM_ENCRYPT_ALWAYS = true;
	public static boolean OPEN_METHOD_NO_CACHING = false;
	public static long FILECACHE_STORAGE_FREESPACE_LIMIT_MB = 200;
	public static int STREAM_OPEN_CACHESIZE_MB = 100;
	public static int CACHING_PARAM_SPLASH_IMAGE_MAX_CACHEABLE__SIZE_MB = 200;

	/**
	 * Page image cache limits: entry count, memory MB and file MB. Callers reach them through the
	 * EX_ getters below, so the OPEN_METHOD_NO_CACHING switch can zero them.
	 */
	public static int CACHING_PARAM_PAGE_IMAGE_CACHE_SIZE_CNT = 20000;
	public static int CACHING_PARAM_PAGE_IMAGE_CACHE_MEM_SIZE_MB = 20;
	public static int CACHING_PARAM_PAGE_IMAGE_CACHE_FILE_SIZE_MB = 1000;
	/**
	 * Returns 0 while OPEN_METHOD_NO_CACHING is set, else the configured value. The field itself
	 * is never changed, so clearing the switch restores the old limit on the next call. The two
	 * page image getters that follow work the same way.
	 */
	public static int EX_CACHING_PARAM_PAGE_IMAGE_CACHE_MEM_SIZE_MB() {if (OPEN_METHOD_NO_CACHING) {return 0;}else {return CACHING_PARAM_PAGE_IMAGE_CACHE_MEM_SIZE_MB;}}
	public static int EX_CACHING_PARAM_PAGE_IMAGE_CACHE_FILE_SIZE_MB() {if (OPEN_METHOD_NO_CACHING) {return 0;}else {return CACHING_PARAM_PAGE_IMAGE_CACHE_FILE_SIZE_MB;}}
	public static int EX_CACHING_PARAM_PAGE_IMAGE_CACHE_SIZE_CNT() {if (OPEN_METHOD_NO_CACHING) {return 0;}else {return CACHING_PARAM_PAGE_IMAGE_CACHE_SIZE_CNT;}}

	/**
	 * Splash image cache limits, exposed through the EX_ getters below with the same zeroing rule
	 * as the page image limits.
	 */
	public static int CACHING_PARAM_SPLASH_IMAGE_CACHE_SIZE_CNT = 30;
	public static int CACHING_PARAM_SPLASH_IMAGE_CACHE_MEM_SIZE_MB = 20;
	public static int CACHING_PARAM_SPLASH_IMAGE_CACHE_FILE_SIZE_MB = 300;
	public static int EX_CACHING_PARAM_SPLASH_IMAGE_CACHE_MEM_SIZE_MB() {if (OPEN_METHOD_NO_CACHING) {return 0;}else {return CACHING_PARAM_SPLASH_IMAGE_CACHE_MEM_SIZE_MB;}}
	public static int EX_CACHING_PARAM_SPLASH_IMAGE_CACHE_FILE_SIZE_MB() {if (OPEN_METHOD_NO_CACHING) {return 0;}else {return CACHING_PARAM_SPLASH_IMAGE_CACHE_FILE_SIZE_MB;}}
	public static int EX_CACHING_PARAM_SPLASH_IMAGE_CACHE_SIZE_CNT() {if (OPEN_METHOD_NO_CACHING) {return 0;}else {return CACHING_PARAM_SPLASH_IMAGE_CACHE_SIZE_CNT;}}
	/**
	 * Unlike its neighbours, this getter ignores OPEN_METHOD_NO_CACHING and always returns the
	 * configured value, 200 by default.
	 */
	public static int EX_CACHING_PARAM_SPLASH_IMAGE_MAX_CACHEABLE__SIZE_MB() {return CACHING_PARAM_SPLASH_IMAGE_MAX_CACHEABLE__SIZE_MB;};

	public static int CACHING_PARAM_STREAM_CACHE_SIZE_CNT = 60;
	public static int CACHING_PARAM_STREAM_CACHE_MEM_SIZE_MB = 100;
	/**
	 * The −1 default passes through EX_CACHING_PARAM_STREAM_CACHE_FILE_SIZE_MB unchanged while
	 * caching is on, and is replaced by 0 when it is off.
	 */
	public static int CACHING_PARAM_STREAM_CACHE_FILE_SIZE_MB = -1;
	/**
	 * Reverses the pattern of the other getters. With no caching the stream open cache becomes 200
	 * MB, twice the default STREAM_OPEN_CACHESIZE_MB of 100, instead of 0.
	 */
	public static int EX_STREAM_OPEN_CACHESIZE_MB()  {if (OPEN_METHOD_NO_CACHING) {return 200;}else {return STREAM_OPEN_CACHESIZE_MB;}}
	public static int EX_CACHING_PARAM_STREAM_CACHE_MEM_SIZE_MB() {if (OPEN_METHOD_NO_CACHING) {return 0;}else {return CACHING_PARAM_STREAM_CACHE_MEM_SIZE_MB;}}
	public static int EX_CACHING_PARAM_STREAM_CACHE_FILE_SIZE_MB() {if (OPEN_METHOD_NO_CACHING) {return 0;}else {return CACHING_PARAM_STREAM_CACHE_FILE_SIZE_MB;}}
	public static int EX_CACHING_PARAM_STREAM_CACHE_SIZE_CNT() {if (OPEN_METHOD_NO_CACHING) {return 0;}else {return CACHING_PARAM_STREAM_CACHE_SIZE_CNT;}}

	public static boolean CACHING_TILE_STARTADJ = true; //tile cache시  startx, y를 캐시된 것을 기반으로 한다.

	///////////////////////////////////
	// 동작 설정
	///////////////////////////////////
	public static final int OPEN_HISTORY_LIMIT = 30;//최대 history갯수
	public static int FORWARD_BASIC_PAGE_FILE_CACHE = 3;

	///////////////////////////////////
	// Toolbar 설정
	///////////////////////////////////
	public static boolean USE_TOOLBAR = true;
	public static boolean TOOLBAR_ANNOTATION_DIRECT_EXPAND = true;
	public static boolean TOOLBAR_STATE_ANNOTATION_EXPAND = true;
	public static boolean TOOLBAR_STATE_ENABLE_EDIT = true;
	public static boolean TOOLBAR_STATE_ENABLE_SIGN = true;
	public static boolean TOOLBAR_STATE_ENABLE_SCRAP_RIGHTANGLED = false;
	public static boolean TOOLBAR_STATE_ENABLE_SCRAP_FREE = false;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_LIST = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_NOTE = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_FILEATTACHMENT = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_FREEHAND = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_SPEN_DRAW = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_DRAW = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_TEXTBOX = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_TYPEWRITER = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT_CONTINUOUS = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT_CONTINUOUS = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE_CONTINUOUS = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_RECTANGLE = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_OVAL = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_LINE = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_ARROW = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_AUDIO_RECORD = true;
	public static int SIZE_DIP_TOOLBAR = 30;
	public static float OPACITY_TOOLBAR = 1;
	public static int SIZE_DIP_MAIN_MENU_TEXT = 22;
	public static int COLOR_32_MENU_DEACTIVATED = 0xFF000000;
	public static int COLOR_32_MENU_ACTIVATED = 0xFF2E7663;

	public static boolean ATOOLBAR_STYLE_FLAT = true;
	/**
	 * Computed once at class load by DrawUtil.applyAlpha from an RGB literal and an alpha of 0xB2.
	 */
	public static int COLOR_32_ATOOLBAR_BG = DrawUtil.applyAlpha(0x230C00, 0xB2);

	// 기본값은 시스템 언어, 실패하면 "en"
	public static String TTS_LANGUAGE = "en";
	static {
		// Runs after the "en" field initializer above, so the locale's language replaces that
		// default. On any Throwable the error is logged and "en" stays. applyLocalSetting can
		// later override the result with a stored value.
		try {
			TTS_LANGUAGE = Locale.getDefault().getLanguage();
		} catch ( Throwable t ) {
			LogUtil.e(t);
		}
	}

	public static boolean USE_MEDIA_CONTROL_TOOLBAR = true;
	public static boolean USE_MEDIA_CONTROL_TOOLBAR_WITH_OPTION = true;
	public static boolean USE_MEDIA_CONTROL_TOOLBAR_WITH_TEXT_HIGHLIGHT = false;
	public static boolean USE_IN_PDF_DOWNLOAD = false;
	public static String DEFAULT_IN_PDF_DOWNLOAD_PATH = null;
	public static boolean USE_MEDIA_ADVANCED_CONTROL_TOOLBAR = false;
	public static boolean USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_DRAG_DROP = false;
	public static boolean USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_VIDEO = false;
	public static boolean USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_SOUND = false;
	public static boolean MEDIA_ALL_CLOSE_WHEN_PAGE_CHNAGE = false;

	public static boolean SUPPORT_BGM = false;
	public static boolean USE_BGM = true;

	public static boolean USE_SINGLE_EACH_MEDIA_HANDLE = false;
	public static boolean USE_MULTIPLE_MEDIA_HANDLE = false;
	public static boolean ADVANCED_MULTIMEDIA_HANDLE = false;

	public static boolean MEDIA_V2 = true;

	public static boolean USE_MEDIA_SUBTITLE_AUTO_SCROLL = false;

	public static boolean USE_MEDIA_EXTERN_RESOURCE = false;
	public static String DEFAULT_MEDIA_EXTERN_RESOURCE_PREFIX = "replace://";

	public static boolean USE_PRESENTER_MODE = false;
	public static boolean USE_PRESENTER_AUTO_ZOOM = false;

	public static boolean USE_LINK = true;
	public static boolean USE_DEFAULT_LINK_ACTION_LAUNCH_EXTERN = true;
	public static boolean USE_DEFAULT_LINK_ACTION = true;
	public static boolean LINK_HIGHLIGHT = true;
	public static boolean LINK_INDICATE = true;
	public static boolean USE_PAGE_TRANSFORM = false;
	public static boolean USE_PAGE_TRANSFORM_PUNCH = false;

	public static boolean USE_NATIVE_IMAGE_STREAM_FOR_ALPHA = true;
	public static boolean USE_NATIVE_IMAGE_STREAM_FOR_RGB = true;
	public static boolean USE_FAST_IMAGE_COMPRESS = false;

	@Deprecated
	public static boolean TILE_DATA_NATIVE_MANAGE = false;
	public static boolean USE_NRDS = false;
	public static boolean DUPLICATED_CACHING_ON_TILE_DATA_NATIVE_MANAGE = true;
	public static boolean PRERENDER_CURRENTPAGE_TILE = true;
	public static boolean PRERENDER_NEXTPAGE_TILE = true;
	public static boolean NATIVE_FILE_CACHING_FOR_TILE_EXTRA = true;
	public static int NATIVE_FILE_CACHING_FOR_TILE_COUNTLIMIT_PER_PAGE = 4;
	public static int NATIVE_FILE_CACHING_FOR_TILE_SIZE_FAULT_IGNORE_ADJ = 2;


	/**
	 * Tests whether the book directory's absolute path occurs anywhere within bookPath's absolute
	 * path, as a substring match rather than a parent walk. Example: with a book dir of
	 * /x/library, /x/library/sub/a.pdf returns true. Calling it goes through getBookDir, which may
	 * create the default library folder as a side effect.
	 */
	public static boolean isInBookDir(Context context, File bookPath) {
		return bookPath.getAbsolutePath().indexOf(getBookDir(context).getAbsolutePath()) >= 0;
	}
	/**
	 * Converts dip to pixels as dip × DENSITY + 0.5. The half-pixel offset means an int cast of
	 * the result rounds to nearest rather than down. Example: 10 dip at density 1.5 gives 15.5,
	 * which casts to 16. At exactly density 1 the input is returned unchanged, without the offset.
	 */
	public static float dip2pixel(float dip) {
		if (DENSITY != 1) {
			return (dip * DENSITY + 0.5f);
		} else {
			return dip;
		}
	}
	/**
	 * Builds the path <root>/colorpicker only; neither the file nor its folder is created here.
	 */
	public static File getColorPickerConfigurationFile(Context context) {
		return new File(getProgramDataRoot(context).getAbsoluteFile() + File.separator + "colorpicker");
	}
	/**
	 * Returns <root>/collaboration.db as a string; the database file is not created here.
	 */
	public static String getCollaborationDB(Context context) {
		return getProgramDataRoot(context).getAbsolutePath() +  File.separator + "collaboration.db";
	}

	/**
	 * Root of every derived storage path. A non-null REQUEST_AS_PROGRAM_DATA_ROOT wins outright,
	 * with no existence check. Otherwise the folder name and base come from the two USE_*
	 * switches. The directory is not created here; getBookDir and getTempDir create it indirectly,
	 * because mkdirs also makes missing parents.
	 */
	public static File getProgramDataRoot(Context context) {
		if (REQUEST_AS_PROGRAM_DATA_ROOT != null) {
			return REQUEST_AS_PROGRAM_DATA_ROOT;
		} else {
			String root = "ezPDFReader";
			if (USE_PACKAGE_NAME_AS_PROGRAM_DATA_ROOT_NAME) root = context.getApplicationContext().getPackageName();
			// Example with the default switches: <filesDir>/<packageName>. With
			// USE_INNER_FILEDIR_FOR_PROGRAM_DATA_ROOT false, the base becomes the external storage
			// directory instead.
			File r = new File((USE_INNER_FILEDIR_FOR_PROGRAM_DATA_ROOT?context.getFilesDir():Environment.getExternalStorageDirectory()).getAbsolutePath() + File.separator + root);
			return r;
		}
	}
	/**
	 * Returns the library folder for books. The override is rechecked on every call; if it is
	 * missing, or is a plain file, the default <root>/bookdata/library is used.
	 */
	public static File getBookDir(Context context) {
		if (REQUEST_AS_BOOK_DIR != null && REQUEST_AS_BOOK_DIR.exists() && REQUEST_AS_BOOK_DIR.isDirectory()) {
			return REQUEST_AS_BOOK_DIR;
		} else {
			File f = new File(getProgramDataRoot(context).getAbsolutePath() + "/bookdata/library");
			if (!f.exists()) {
				// mkdirs also creates missing parents, including the program data root. Its result
				// is not checked, and f is returned either way.
				f.mkdirs();
			}
			return f;
		}
	}
	/**
	 * Returns the temp folder's absolute path, creating the folder first if needed. Unlike the
	 * book dir override, REQUEST_AS_TEMP_DIR is used whenever it is non-null, even if it does not
	 * yet exist.
	 */
	public static String getTempDir(Context context) {
		File tempDir = REQUEST_AS_TEMP_DIR != null ? REQUEST_AS_TEMP_DIR : new File(getProgramDataRoot(context).getAbsolutePath() + "/temp");
		// The isDirectory check also covers a plain file at that path. mkdirs is not checked, and
		// the path is returned regardless.
		if (!tempDir.exists() || !tempDir.isDirectory()) {
			tempDir.mkdirs();
		}
		return tempDir.getAbsolutePath();
	}


	/**
	 * Builds on getTempDir, so the temp folder is created first and the media folder becomes its
	 * subfolder "m".
	 */
	public static String getMediaTempDir(Context context) {
		File tempDir = new File(getTempDir(context)  + File.separator + "m");
		if (!tempDir.exists() || !tempDir.isDirectory()) {
			tempDir.mkdirs();
		}
		return tempDir.getAbsolutePath();
	}

	/**
	 * Cached settings file handle shared by getLocalSettings, applyLocalSetting and
	 * updateLocalSetting. It stays null until a construction succeeds.
	 */
	private static ConfigureFileManager localSettings;

	/**
	 * Opens the settings file on first use and returns the same instance afterwards. Concatenating
	 * the File uses its path string, giving <root>/settings.view.
	 */
	public static ConfigureFileManager getLocalSettings(Context context) {
		if (localSettings == null) {
			String fileUrl =  getProgramDataRoot(context) + "/settings.view";
			try {
				localSettings = new ConfigureFileManager(fileUrl, true);
			} catch (Exception e) {
				// A failed open is logged and leaves the cache null. The next call tries again,
				// and callers must handle a null return.
				LogUtil.e(e);
			}
		}
		return localSettings;
	}
	/**
	 * Copies persisted values over the in-memory defaults, and returns silently when the settings
	 * file cannot be opened. Each read passes the field's current value as the fallback, so keys
	 * absent from the file leave that field unchanged. Repeated calls give the same result while
	 * the file is unchanged.
	 */
	public static void applyLocalSetting(Context context) {
		ConfigureFileManager localSettings = getLocalSettings(context);
		if (localSettings == null) return;
		SIGNATURE_LAST_USED_CERT_PATH = localSettings.getString(LibConstant.GLOBAL_CONFKEY_SIGNATURE_LAST_USED_CERT_PATH, SIGNATURE_LAST_USED_CERT_PATH);
		ANNOTATION_AUTHOR = localSettings.getString(LibConstant.GLOBAL_CONFKEY_ANNOTATION_AUTHOR, ANNOTATION_AUTHOR);
		ANNOTATION_NOTE_NAME = localSettings.getString(LibConstant.GLOBAL_CONFKEY_ANNOTATION_NOTE_NAME, ANNOTATION_NOTE_NAME);
		ANNOTATION_COLOR_HIGHLIGHT = localSettings.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_HIGHLIGHT, ANNOTATION_COLOR_HIGHLIGHT);
		ANNOTATION_COLOR_UNDERLINE = localSettings.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_UNDERLINE, ANNOTATION_COLOR_UNDERLINE);
		ANNOTATION_COLOR_STRIKEOUT = localSettings.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_STRIKEOUT, ANNOTATION_COLOR_STRIKEOUT);
		ANNOTATION_COLOR_NOTE = localSettings.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_NOTE, ANNOTATION_COLOR_NOTE);

		// Border widths and font size are read with getFloat, colours with getInt as packed ARGB,
		// and the *_INNER_EXISTS switches with getBoolean, matching each field's type.
		ANNOTATION_COLOR_FREEHAND = localSettings.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FREEHAND, ANNOTATION_COLOR_FREEHAND);
		ANNOTATION_BORDERWIDTH_FREEHAND = localSettings.getFloat(LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_FREEHAND, ANNOTATION_BORDERWIDTH_FREEHAND);
		ANNOTATION_COLOR_FIGURE = localSettings.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE, ANNOTATION_COLOR_FIGURE);
		ANNOTATION_COLOR_FIGURE_INNER_EXISTS = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE_INNER_EXISTS, ANNOTATION_COLOR_FIGURE_INNER_EXISTS);
		ANNOTATION_COLOR_FIGURE_INNER = localSettings.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE_INNER, ANNOTATION_COLOR_FIGURE_INNER);
		ANNOTATION_BORDERWIDTH_FIGURE = localSettings.getFloat(LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_FIGURE, ANNOTATION_BORDERWIDTH_FIGURE);
		ANNOTATION_COLOR_TEXTBOX = localSettings.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX, ANNOTATION_COLOR_TEXTBOX);
		ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS= localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS, ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS);
		ANNOTATION_COLOR_TEXTBOX_INNER = localSettings.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX_INNER, ANNOTATION_COLOR_TEXTBOX_INNER);
		ANNOTATION_BORDERWIDTH_TEXTBOX = localSettings.getFloat(LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_TEXTBOX, ANNOTATION_BORDERWIDTH_TEXTBOX);
		ANNOTATION_FONTSIZE_TEXTBOX = localSettings.getFloat(LibConstant.GLOBAL_CONFKEY_ANNOTATION_FONTSIZE_TEXTBOX, ANNOTATION_FONTSIZE_TEXTBOX);

		ANNOTATION_COLOR_POLYGON = localSettings.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON, ANNOTATION_COLOR_POLYGON);
		ANNOTATION_COLOR_POLYGON_INNER_EXISTS = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON_INNER_EXISTS, ANNOTATION_COLOR_POLYGON_INNER_EXISTS);
		ANNOTATION_COLOR_POLYGON_INNER = localSettings.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON_INNER, ANNOTATION_COLOR_POLYGON_INNER);
		ANNOTATION_BORDERWIDTH_POLYGON = localSettings.getFloat(LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_POLYGON, ANNOTATION_BORDERWIDTH_POLYGON);

		// Replaces the locale-derived language set at class load whenever a stored value exists.
		TTS_LANGUAGE = localSettings.getString(LibConstant.GLOBAL_CONFKEY_TTS_LANGUAGE, TTS_LANGUAGE);

		// Only the toolbar switches listed from here on are restored. TOOLBAR_STATE_ENABLE_EDIT
		// and TOOLBAR_ANNOTATION_DIRECT_EXPAND are not read here and keep their coded defaults.
		TOOLBAR_STATE_ANNOTATION_EXPAND = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ANNOTATION_EXPAND, TOOLBAR_STATE_ANNOTATION_EXPAND);
		TOOLBAR_STATE_ENABLE_SIGN = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_SIGN, TOOLBAR_STATE_ENABLE_SIGN);
		TOOLBAR_STATE_ENABLE_SCRAP_RIGHTANGLED = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_SCRAP_RIGHTANGLED, TOOLBAR_STATE_ENABLE_SCRAP_RIGHTANGLED);
		TOOLBAR_STATE_ENABLE_SCRAP_FREE = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_SCRAP_FREE, TOOLBAR_STATE_ENABLE_SCRAP_FREE);

		TOOLBAR_STATE_ENABLE_ANNOTATION_LIST = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_LIST, TOOLBAR_STATE_ENABLE_ANNOTATION_LIST);
		TOOLBAR_STATE_ENABLE_ANNOTATION_NOTE = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_NOTE, TOOLBAR_STATE_ENABLE_ANNOTATION_NOTE);
		TOOLBAR_STATE_ENABLE_ANNOTATION_FREEHAND = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_FREEHAND, TOOLBAR_STATE_ENABLE_ANNOTATION_FREEHAND);

		TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_DRAW= localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_DRAW, TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_DRAW);
		TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_SPEN_DRAW= localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_SPEN_DRAW, TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_SPEN_DRAW);


		TOOLBAR_STATE_ENABLE_ANNOTATION_TEXTBOX = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_TEXTBOX, TOOLBAR_STATE_ENABLE_ANNOTATION_TEXTBOX);
		TOOLBAR_STATE_ENABLE_ANNOTATION_TYPEWRITER = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_TYPEWRITER, TOOLBAR_STATE_ENABLE_ANNOTATION_TYPEWRITER);
		TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE, TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE);

		TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT, TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT);
		TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT_CONTINUOUS = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT_CONTINUOUS, TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT_CONTINUOUS);
		TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT, TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT);
		TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT_CONTINUOUS = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT_CONTINUOUS, TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT_CONTINUOUS);
		TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE, TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE);
		TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE_CONTINUOUS = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE_CONTINUOUS, TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE_CONTINUOUS);

		TOOLBAR_STATE_ENABLE_ANNOTATION_RECTANGLE = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_RECTANGLE, TOOLBAR_STATE_ENABLE_ANNOTATION_RECTANGLE);
		TOOLBAR_STATE_ENABLE_ANNOTATION_OVAL = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_OVAL, TOOLBAR_STATE_ENABLE_ANNOTATION_OVAL);
		TOOLBAR_STATE_ENABLE_ANNOTATION_LINE = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_LINE, TOOLBAR_STATE_ENABLE_ANNOTATION_LINE);

		TOOLBAR_STATE_ENABLE_ANNOTATION_FILEATTACHMENT = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_FILEATTACHMENT, TOOLBAR_STATE_ENABLE_ANNOTATION_FILEATTACHMENT);

		TOOLBAR_STATE_ENABLE_ANNOTATION_ARROW = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_ARROW, TOOLBAR_STATE_ENABLE_ANNOTATION_ARROW);
		TOOLBAR_STATE_ENABLE_ANNOTATION_AUDIO_RECORD = localSettings.getBoolean(LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_AUDIO_RECORD, TOOLBAR_STATE_ENABLE_ANNOTATION_AUDIO_RECORD);
	}
	/**
	 * Writes one key to the settings file and commits the file in SYSTEM_CHARSET. The matching
	 * static field is not touched, so a caller that wants the change in effect now must also
	 * assign the field or call applyLocalSetting. Failures to open, update or commit are logged,
	 * never thrown.
	 */
	public static void updateLocalSetting(Context context, String key, Object value) {
		ConfigureFileManager localSettings = getLocalSettings(context);
		if (localSettings == null) return;
		try {
			// The update comes before commit so that the new value is part of what gets written.
			localSettings.update(key, value);
			localSettings.commit(SYSTEM_CHARSET);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	/**
	 * Returns the path <root>/bookdata/openhistory without creating it.
	 */
	public static final String getOpenHistorySavePath(Context context) {
		return getProgramDataRoot(context).getAbsolutePath() + "/bookdata/openhistory";
	}
	/**
	 * Uses the file's absolute path as the key, so it matches the String overload only when that
	 * overload is given the same absolute path.
	 */
	public static String metaDirPathForContent(Context context, File file) {
		return metaDirPathForContent(context, file.getAbsolutePath());
	}

	/**
	 * Maps a content path to <metaDir>/<hash>, where the hash comes from
	 * HexStringUtil.hashWithSHA1 over fileUrl in SYSTEM_CHARSET. The same string always lands in
	 * the same folder. Different spellings of one file, such as relative versus absolute, give
	 * different folders.
	 */
	public static String metaDirPathForContent(InitializeEnvironment initialize, String fileUrl) {
		String metaDirPath = null;
		try {
			String hashedContentPath = HexStringUtil.hashWithSHA1(fileUrl, SYSTEM_CHARSET);
			metaDirPath = initialize.getMetaDirPath() + "/" + hashedContentPath;
		} catch (Exception e) {
			// On failure the error is logged and null is returned; bookmarkPath and thumbnailPath
			// pass that null straight on.
			LogUtil.e(e);
		}
		return metaDirPath;
	}
	/**
	 * Builds a new InitializeEnvironment on every call; the result is not cached. It stores the
	 * context and the display size, then fills every directory path from the program data root.
	 * getTempDir and getMediaTempDir create their folders as a side effect. The resource, meta,
	 * fonts, configuration and version paths are only set as strings.
	 */
	public static InitializeEnvironment lookupInitializeEnvironment(Context context) {
		InitializeEnvironment initialize = new InitializeEnvironment();
		initialize.setContext(context);
		Display display = SystemUtil.getDisplay(context);
		// Display.getWidth and getHeight give pixel sizes at the current rotation, so the two
		// values swap when the device turns.
		initialize.setDisplayWidth(display.getWidth());
		initialize.setDisplayHeight(display.getHeight());

		File rootPath = getProgramDataRoot(context);
		initialize.setTempDirPath(getTempDir(context));
		initialize.setMediaTempDirPath(getMediaTempDir(context));
		initialize.setResourceDirPath(rootPath.getAbsolutePath() + "/resource");
		initialize.setMetaDirPath(rootPath.getAbsolutePath() + "/bookdata/meta");
		// Reads back the resource path set two lines above, so this line must stay after
		// setResourceDirPath.
		initialize.setFontsDirPath(initialize.getResourceDirPath() + "/Fonts");
		initialize.setCfgFilePath(rootPath.getAbsolutePath() + "/configuration");
		initialize.setVersionDirPath(rootPath.getAbsolutePath() + "/version");
		return initialize;
	}

	/**
	 * Returns <meta>/<hash>/bookmark, or null when the meta path cannot be built. The chain passes
	 * through lookupInitializeEnvironment, so each call queries the display and ensures the temp
	 * folders exist.
	 */
	public static String bookmarkPath(Context context, File file) {
		String metaDirPath = metaDirPathForContent(context, file);
		if (metaDirPath == null) return null;
		return metaDirPath + "/bookmark";
	}

	/**
	 * Same result as the File overload when fileUrl equals that file's absolute path.
	 */
	public static String bookmarkPath(Context context, String fileUrl) {
		String metaDirPath = metaDirPathForContent(context, fileUrl);
		if (metaDirPath == null) return null;
		return metaDirPath + "/bookmark";
	}

	/**
	 * Returns <meta>/<hash>/cover for the file's absolute path, or null when hashing fails.
	 */
	public static String thumbnailPath(Context context, File file) {
		String metaDirPath = metaDirPathForContent(context, file);
		if (metaDirPath == null) return null;
		return metaDirPath + "/cover";
	}

	/**
	 * String form of thumbnailPath; the path is hashed exactly as given.
	 */
	public static String thumbnailPath(Context context, String fileUrl) {
		String metaDirPath = metaDirPathForContent(context, fileUrl);
		if (metaDirPath == null) return null;
		return metaDirPath + "/cover";
	}

	/**
	 * Bridge from a Context to the InitializeEnvironment overload. A new environment is built on
	 * every call, so resolving many documents repeats that setup, including the display query and
	 * the temp folder checks.
	 */
	public static String metaDirPathForContent(Context context, String fileUrl) {
		return metaDirPathForContent(lookupInitializeEnvironment(context), fileUrl);
	}
}
