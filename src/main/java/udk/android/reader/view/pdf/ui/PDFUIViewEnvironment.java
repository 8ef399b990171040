/*
 * Holds shared constants for the PDF UI: fixed view ids, sizes in dp, one color, and two mutable
 * feature switches. The ids run in order from ID_TITLE, so ID_TITLE_BACKGROUND is 7701 and
 * ID_PDFVIEW is 7755. After that, ids come from the reservedViewId counter. The titlebar and
 * PDFUIViewManageService read these values to build the layout, to find views by id and to size
 * the PDF view's padding.
 */
package udk.android.reader.view.pdf.ui;

public class PDFUIViewEnvironment {

	public static final int ID_TITLE = 7700;
	public static final int ID_TITLE_BACKGROUND = ID_TITLE + 1;
	public static final int ID_TITLE_MAINBAR = ID_TITLE + 2;
	public static final int ID_TITLE_MENU_LIST = ID_TITLE + 3;
	public static final int ID_TITLE_MENU_VIEWMODE = ID_TITLE + 4;
	public static final int ID_TITLE_TEXT = ID_TITLE + 5;
    public static final int ID_NAV_INTERACTION_FILTER = ID_TITLE + 6;
	
	public static final int ID_NAV = ID_TITLE + 7;
	public static final int ID_NAV_PAGE = ID_TITLE + 8;
	public static final int ID_NAV_BOOKMARK= ID_TITLE + 9;
	public static final int ID_NAV_SEARCH = ID_TITLE + 10;
	public static final int ID_NAV_QUICKBAR = ID_TITLE + 11;
	public static final int ID_NAV_MENU = ID_TITLE + 12;
	
	public static final int ID_NAV_MENU_SEARCH = ID_TITLE + 13;
	public static final int ID_NAV_MENU_SEARCH_HIT = ID_TITLE + 14;
	public static final int ID_NAV_MENU_TOC = ID_TITLE + 15;
	public static final int ID_NAV_MENU_TOC_HIT = ID_TITLE + 16;
	public static final int ID_NAV_MENU_BOOKMARK = ID_TITLE + 17;
	public static final int ID_NAV_MENU_BOOKMARK_HIT = ID_TITLE + 18;
	public static final int ID_NAV_MENU_HISTORY_BACKWARD = ID_TITLE + 19;
	public static final int ID_NAV_MENU_HISTORY_BACKWARD_HIT = ID_TITLE + 20;
	public static final int ID_NAV_MENU_HISTORY_FORWARD = ID_TITLE + 21;
	public static final int ID_NAV_MENU_HISTORY_FORWARD_HIT = ID_TITLE + 22;
	public static final int ID_NAV_MENU_TTS = ID_TITLE + 23;
	public static final int ID_NAV_MENU_TTS_HIT = ID_TITLE + 24;
	public static final int ID_NAV_MENU_SYNC = ID_TITLE + 25;
	public static final int ID_NAV_MENU_SYNC_HIT = ID_TITLE + 26;
	public static final int ID_NAV_MENU_MORE = ID_TITLE + 27;
	public static final int ID_NAV_MENU_MORE_HIT = ID_TITLE + 28;	
	public static final int ID_NAV_MENU_TOC_INFO = ID_TITLE + 29;
	public static final int ID_NAV_MENU_BOOKMARK_INFO = ID_TITLE + 30;
	
	public static final int ID_NAV_SEARCH_STATE = ID_TITLE + 31;
	public static final int ID_NAV_SEARCH_STATE_DETAIL = ID_TITLE + 32;
	public static final int ID_NAV_SEARCH_STOP = ID_TITLE + 33;
	public static final int ID_NAV_SEARCH_THUMBS = ID_TITLE + 34;
	
	public static final int ID_NAV_BOOKMARK_ACTION = ID_TITLE + 35;
	public static final int ID_NAV_BOOKMARK_STOP = ID_TITLE + 36;
	public static final int ID_NAV_BOOKMARK_THUMBS = ID_TITLE + 37;
	
	public static final int ID_NAV_SUBMODE_ZOOM = ID_TITLE + 38;
	public static final int ID_NAV_SUBMODE_THUMB = ID_TITLE + 39;
	
	public static final int ID_NAV_ZOOM = ID_TITLE + 40;
	public static final int ID_NAV_ZOOM_PROGRESS = ID_TITLE + 41;
	
	public static final int ID_NAV_PAGEMODE = ID_TITLE + 42;
	public static final int ID_NAV_GOTO = ID_TITLE + 43;
	
	public static final int ID_NAV_DISP_CURRENT_PAGE = ID_TITLE + 44;
	public static final int ID_NAV_DISP_TOTAL_PAGE = ID_TITLE + 45;
	public static final int ID_NAV_DISP_ZOOM = ID_TITLE + 46;
	
	public static final int ID_NAV_THUMBS = ID_TITLE + 47;
	public static final int ID_NAV_BUTTON_TOP = ID_TITLE + 48;
	public static final int ID_NAV_BUTTON_BOTTOM = ID_TITLE + 49;
	public static final int ID_NAV_PAGE_THUMBNAIL = ID_TITLE + 50;
	public static final int ID_NAV_PAGE_DESC = ID_TITLE + 51;
	public static final int ID_NAV_PAGE_BOOKMARK_RIBON = ID_TITLE + 52;
	
	public static final int ID_BOTTOMTOOLBAR_CONTAINER = ID_TITLE + 53;
	public static final int ID_BOTTOMTOOLBAR = ID_TITLE + 54;
	
	public static final int ID_PDFVIEW = ID_TITLE + 55;
	
	// 추가되는 뷰의 아이디는 전부 reservedViewId 를 이용해서 추가해야 한다.
	private static int reservedViewId = ID_TITLE + 56;
	
	/**
	 * Post-increment gives this id 7756 and leaves the counter at 7757 for the next view added.
	 */
	public static final int ID_CONTENTS_VIEW_CONTAINER = reservedViewId++;
	
	/**
	 * ARGB black with alpha 0x88, which is 136 of 255 or about 53% opacity.
	 */
	public static final int COLOR_NAVIGATION_BACKGROUND = 0x88000000;
	

	/**
	 * The title frame's height, and also the top padding the PDF view gets while the layout menu
	 * is shown.
	 */
	public static final int SIZE_DIP_TITLE_HEIGHT = 45 ;
	public static final int SIZE_DIP_BUTTON = 30 ;
	
	
	/**
	 * The bottom padding the PDF view gets while the layout menu is shown.
	 */
	public static final int SIZE_DIP_NAVIGATIONBAR_HEIGHT = 104 ;

	public static final int SIZE_DIP_NAV_PAGE_THUMBNAIL_WIDTH = 40 ;
	public static final int SIZE_DIP_NAV_PAGE_THUMBNAIL_HEIGHT = 50 ;
	public static final int SIZE_DIP_NAV_PAGE_THUMBNAIL_PADDING = 2 ;
	
	public static final int SIZE_DIP_NAVIGATION_MENUBAR_HEIGHT = 50;
	public static final int SIZE_DIP_NAVIGATION_QUICKBAR_HEIGHT = 30;
	/**
	 * Works out to 50 + 2 × 2 = 54 dp: the thumbnail plus its padding above and below.
	 */
	public static final int SIZE_DIP_NAVIGATION_THUMBNAIL_HIEHGT = SIZE_DIP_NAV_PAGE_THUMBNAIL_HEIGHT + (2 * SIZE_DIP_NAV_PAGE_THUMBNAIL_PADDING);
	public static final int SIZE_DIP_NAVIGATION_BUTTON = 40;
	
	
	
	/**
	 * Opentime에서 레이아웃 메뉴 표시하기
	 */
	public static boolean OPENTIME_SHOW_LAYOUT_MENU = true;
	/**
	 * 네비게이션 패널에서 thumb 선택시 추가로 South Bar를 표시할 것인가?
	 */
	public static boolean USE_NAVIGATION_QUICKBAR = true;


}
