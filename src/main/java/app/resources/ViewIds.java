/*
 * Holds 108 named int constants and no behaviour, laid out like DrawableIds. Names are in
 * character-code order and values rise strictly, so none repeat, and each is a compile-time
 * constant that javac copies into its readers. Every value is above DrawableIds' largest,
 * 2131231532, starting here at 2131361930, so an int taken from one class never equals one from
 * the other.
 */
package app.resources;

/**
 * As plain int fields these are interchangeable with any other int at compile time. Only the
 * separate numeric ranges tell them apart at run time.
 */
public final class ViewIds {
	/**
	 * The first seven action_bar names take consecutive values, 2131361930 to 2131361936.
	 * action_container then skips 2131361937.
	 */
	public static final int action_bar = 2131361930;

	public static final int action_bar_activity_content = 2131361931;

	public static final int action_bar_container = 2131361932;

	public static final int action_bar_root = 2131361933;

	public static final int action_bar_spinner = 2131361934;

	public static final int action_bar_subtitle = 2131361935;

	public static final int action_bar_title = 2131361936;

	public static final int action_container = 2131361938;

	public static final int action_context_bar = 2131361939;

	public static final int action_divider = 2131361940;

	public static final int action_image = 2131361942;

	public static final int action_menu_divider = 2131361944;

	public static final int action_menu_presenter = 2131361945;

	public static final int action_mode_bar = 2131361946;

	public static final int action_mode_bar_stub = 2131361947;

	public static final int action_mode_close_button = 2131361948;

	/**
	 * action_text is 2131361955, seven past action_mode_close_button's 2131361948. actions, at
	 * 2131361957, sorts after it because the underscore comes before s.
	 */
	public static final int action_text = 2131361955;

	public static final int actions = 2131361957;

	public static final int activity_chooser_view_content = 2131361958;

	public static final int add = 2131361960;

	/**
	 * Mixed-case names sort by their codes, where uppercase letters come below lowercase ones and
	 * below the underscore.
	 */
	public static final int alertTitle = 2131361967;

	public static final int async = 2131361985;

	public static final int blocking = 2131361996;

	public static final int bottom = 2131361999;

	public static final int buttonPanel = 2131362020;

	public static final int checkbox = 2131362047;

	public static final int chronometer = 2131362052;

	public static final int content = 2131362070;

	public static final int contentPanel = 2131362071;

	public static final int custom = 2131362087;

	public static final int customPanel = 2131362088;

	public static final int decor_content_parent = 2131362097;

	public static final int default_activity_button = 2131362099;

	public static final int edit_query = 2131362134;

	public static final int end = 2131362140;

	public static final int expand_activities_button = 2131362145;

	public static final int expanded_menu = 2131362146;

	public static final int forever = 2131362164;

	public static final int group_divider = 2131362181;

	public static final int home = 2131362189;

	public static final int icon = 2131362195;

	public static final int icon_group = 2131362197;

	public static final int image = 2131362201;

	public static final int info = 2131362215;

	public static final int italic = 2131362224;

	public static final int left = 2131362251;

	/**
	 * line1 and line3 take consecutive values, 2131362264 and 2131362265, so a digit in a name
	 * says nothing about its number.
	 */
	public static final int line1 = 2131362264;

	public static final int line3 = 2131362265;

	/**
	 * listMode precedes list_item because M sorts before the underscore. The values agree:
	 * 2131362272, then 2131362273.
	 */
	public static final int listMode = 2131362272;

	public static final int list_item = 2131362273;

	public static final int message = 2131362301;

	public static final int multiply = 2131362317;

	public static final int none = 2131362327;

	public static final int normal = 2131362328;

	public static final int notification_background = 2131362329;

	public static final int notification_main_column = 2131362330;

	public static final int notification_main_column_container = 2131362331;

	public static final int parentPanel = 2131362360;

	public static final int progress_circular = 2131362396;

	public static final int progress_horizontal = 2131362397;

	public static final int radio = 2131362400;

	/**
	 * The widest step in the class is here: radio at 2131362400 to right at 2131362502, a jump of
	 * 102.
	 */
	public static final int right = 2131362502;

	public static final int right_icon = 2131362503;

	public static final int right_side = 2131362505;

	public static final int screen = 2131362523;

	public static final int scrollIndicatorDown = 2131362525;

	public static final int scrollIndicatorUp = 2131362526;

	public static final int scrollView = 2131362527;

	/**
	 * search_badge and search_bar are 2131362536 and 2131362537. search_button skips 2131362538,
	 * and the eight names from it to search_voice_btn run 2131362539 to 2131362546 without gaps.
	 */
	public static final int search_badge = 2131362536;

	public static final int search_bar = 2131362537;

	public static final int search_button = 2131362539;

	public static final int search_close_btn = 2131362540;

	public static final int search_edit_frame = 2131362541;

	public static final int search_go_btn = 2131362542;

	public static final int search_mag_icon = 2131362543;

	public static final int search_plate = 2131362544;

	public static final int search_src_text = 2131362545;

	public static final int search_voice_btn = 2131362546;

	public static final int select_dialog_listview = 2131362554;

	public static final int shortcut = 2131362561;

	public static final int spacer = 2131362576;

	public static final int split_action_bar = 2131362578;

	public static final int src_atop = 2131362581;

	public static final int src_in = 2131362582;

	public static final int src_over = 2131362583;

	public static final int start = 2131362586;

	public static final int submenuarrow = 2131362596;

	public static final int submit_area = 2131362598;

	public static final int tabMode = 2131362601;

	/**
	 * The three tag_ entries are consecutive, 2131362612 to 2131362614.
	 */
	public static final int tag_transition_group = 2131362612;

	public static final int tag_unhandled_key_event_manager = 2131362613;

	public static final int tag_unhandled_key_listeners = 2131362614;

	public static final int text = 2131362618;

	public static final int text2 = 2131362619;

	public static final int textSpacerNoButtons = 2131362620;

	public static final int textSpacerNoTitle = 2131362621;

	public static final int time = 2131362671;

	public static final int title = 2131362672;

	/**
	 * titleDividerNoCustom (2131362673) sorts before title_template (2131362675) for the same
	 * character-code reason. One number is skipped between them.
	 */
	public static final int titleDividerNoCustom = 2131362673;

	public static final int title_template = 2131362675;

	public static final int toast_icon = 2131362677;

	public static final int toast_root = 2131362678;

	public static final int toast_text = 2131362679;

	public static final int top = 2131362684;

	public static final int topPanel = 2131362685;

	/**
	 * Near the end the steps widen again: topPanel is 2131362685, uniform 2131362715 and up
	 * 2131362717. wrap_content, at 2131362748, holds the largest value in the class.
	 */
	public static final int uniform = 2131362715;

	public static final int up = 2131362717;

	public static final int wrap_content = 2131362748;
}
