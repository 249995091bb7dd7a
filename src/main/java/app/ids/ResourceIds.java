/*
 * Holds a flat table of int ids whose names cover language names, phone number kinds, layout
 * positions and view or action names; nothing in this class reads them. Most fields get a literal
 * in their declaration, while a smaller set is declared without a value and assigned in the static
 * block at the end. The two groups behave differently for callers: literal fields are copied into
 * the reading class when it is compiled, while block-assigned fields are read at runtime after
 * ResourceIds has been initialized. None of the ids that DataPolicyDialog looks up, such as
 * dialog_title or accept_button, is declared here.
 */
package app.ids;

public final class ResourceIds {
	/**
	 * Each field whose declaration carries a literal is a compile-time constant, so javac copies
	 * its value into every class that reads it; changing a number here has no effect on those
	 * classes until they are recompiled too.
	 */
	public static final int AFRIKAANS = 2131361792;

	public static final int ARABIC = 2131361794;

	public static final int BENGALI = 2131361796;

	public static final int CENTER = 2131361798;

	public static final int CHINESE_SIMPLIFIED = 2131361799;

	public static final int CHINESE_TRADITIONAL = 2131361800;

	public static final int CZECH = 2131361802;

	public static final int DUTCH = 2131361806;

	public static final int ENGLISH = 2131361809;

	public static final int FARSI = 2131361810;

	/**
	 * FIXED_LINE through VOIP and UNKNOWN are separate ints, so code matching a value against them
	 * must list each one it handles; no grouping is encoded in the field itself.
	 */
	public static final int FIXED_LINE = 2131361811;

	public static final int FIXED_LINE_OR_MOBILE = 2131361812;

	public static final int FRENCH = 2131361813;

	public static final int GERMAN = 2131361819;

	public static final int GUJARATI = 2131361820;

	public static final int HEBREW = 2131361821;

	public static final int HINDI = 2131361822;

	public static final int INDONESIA = 2131361823;

	public static final int ITALIAN = 2131361824;

	public static final int JAPANESE = 2131361826;

	public static final int KOREAN = 2131361827;

	/**
	 * LEFT here and left further down are different fields holding different values, as are RIGHT
	 * and right; Java names are case-sensitive, so using the wrong case compiles and silently
	 * yields the other id.
	 */
	public static final int LEFT = 2131361828;

	/**
	 * The LOCALE, NETWORK and SIM names cover each ordering of one, two or all three words, for
	 * fifteen fields in total: three ending in _ONLY, six pairs and six triples.
	 */
	public static final int LOCALE_NETWORK = 2131361829;

	public static final int LOCALE_NETWORK_SIM = 2131361830;

	public static final int LOCALE_ONLY = 2131361831;

	public static final int LOCALE_SIM = 2131361832;

	public static final int LOCALE_SIM_NETWORK = 2131361833;

	public static final int MOBILE = 2131361835;

	public static final int NETWORK_LOCALE = 2131361836;

	public static final int NETWORK_LOCALE_SIM = 2131361837;

	public static final int NETWORK_ONLY = 2131361838;

	public static final int NETWORK_SIM = 2131361839;

	public static final int NETWORK_SIM_LOCALE = 2131361840;

	public static final int PAGER = 2131361842;

	public static final int PERSONAL_NUMBER = 2131361843;

	public static final int POLISH = 2131361844;

	public static final int PORTUGUESE = 2131361845;

	public static final int PREMIUM_RATE = 2131361846;

	public static final int PUNJABI = 2131361847;

	public static final int RIGHT = 2131361848;

	public static final int RUSSIAN = 2131361849;

	public static final int SHARED_COST = 2131361852;

	public static final int SIM_LOCALE = 2131361854;

	public static final int SIM_LOCALE_NETWORK = 2131361855;

	public static final int SIM_NETWORK = 2131361856;

	public static final int SIM_NETWORK_LOCALE = 2131361857;

	public static final int SIM_ONLY = 2131361858;

	public static final int SLOVAK = 2131361859;

	public static final int SPANISH = 2131361860;

	public static final int SWEDISH = 2131361861;

	public static final int TOLL_FREE = 2131361864;

	public static final int TURKISH = 2131361865;

	public static final int UAN = 2131361867;

	public static final int UKRAINIAN = 2131361868;

	public static final int UNKNOWN = 2131361869;

	public static final int UZBEK = 2131361870;

	public static final int VOICEMAIL = 2131361871;

	public static final int VOIP = 2131361872;

	/**
	 * Lowercase names begin here and are mixed with the uppercase ones only by value; the fields
	 * are not sorted strictly by name or by number.
	 */
	public static final int action0 = 2131361929;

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

	public static final int action_text = 2131361955;

	public static final int actions = 2131361957;

	public static final int activity_chooser_view_content = 2131361958;

	public static final int add = 2131361960;

	public static final int alertTitle = 2131361967;

	public static final int always = 2131361970;

	public static final int async = 2131361985;

	public static final int beginning = 2131361993;

	public static final int blocking = 2131361996;

	public static final int bottom = 2131361999;

	public static final int buttonPanel = 2131362020;

	public static final int cancel_action = 2131362029;

	public static final int checkbox = 2131362047;

	public static final int chronometer = 2131362052;

	public static final int collapseActionView = 2131362061;

	public static final int contentPanel = 2131362071;

	/**
	 * A blank final with no initializer: Java requires exactly one assignment in the static block,
	 * so deleting its line there, or adding a second assignment, is a compile error.
	 */
	public static final int countryCodeHolder;

	public static final int custom = 2131362087;

	public static final int customPanel = 2131362088;

	public static final int decor_content_parent = 2131362097;

	public static final int default_activity_button = 2131362099;

	public static final int disableHome = 2131362120;

	public static final int edit_query = 2131362134;

	/**
	 * Because this field is not a constant expression, it cannot serve as a case label in a switch
	 * statement, unlike edit_query just above it.
	 */
	public static final int editText_search;

	public static final int end = 2131362140;

	public static final int end_padder = 2131362141;

	public static final int expand_activities_button = 2131362145;

	public static final int expanded_menu = 2131362146;

	public static final int fastscroll;

	public static final int forever = 2131362164;

	public static final int home = 2131362189;

	public static final int homeAsUp = 2131362190;

	public static final int icon = 2131362195;

	public static final int icon_group = 2131362197;

	public static final int ifRoom = 2131362200;

	public static final int image = 2131362201;

	/**
	 * image_flag and the other blank finals in this file are read from this class at runtime, so
	 * reading one triggers ResourceIds initialization first.
	 */
	public static final int image_flag;

	public static final int imageView_arrow;

	public static final int img_clear_query;

	public static final int img_dismiss;

	public static final int info = 2131362215;

	public static final int italic = 2131362224;

	public static final int item_touch_helper_previous_elevation = 2131362232;

	public static final int left = 2131362251;

	public static final int line1 = 2131362264;

	public static final int line3 = 2131362265;

	public static final int linear_flag_border;

	public static final int linear_flag_holder;

	public static final int listMode = 2131362272;

	public static final int list_item = 2131362273;

	public static final int media_actions = 2131362298;

	public static final int message = 2131362301;

	public static final int middle = 2131362302;

	public static final int multiply = 2131362317;

	public static final int never = 2131362324;

	public static final int none = 2131362327;

	public static final int normal = 2131362328;

	public static final int notification_background = 2131362329;

	public static final int notification_main_column = 2131362330;

	public static final int notification_main_column_container = 2131362331;

	public static final int parentPanel = 2131362360;

	/**
	 * Blank final like the others above; its value comes from the static block and only becomes
	 * visible once the class is initialized.
	 */
	public static final int preferenceDivider;

	public static final int progress_circular = 2131362396;

	public static final int progress_horizontal = 2131362397;

	public static final int radio = 2131362400;

	public static final int recycler_countryDialog;

	public static final int right = 2131362502;

	public static final int right_icon = 2131362503;

	public static final int right_side = 2131362505;

	/**
	 * The blank finals here (rlClickConsumer, rl_holder, rl_query_holder) are initialized in the
	 * static block in that same order.
	 */
	public static final int rlClickConsumer;

	public static final int rl_holder;

	public static final int rl_query_holder;

	public static final int rl_title = 2131362510;

	public static final int screen = 2131362523;

	public static final int scrollIndicatorDown = 2131362525;

	public static final int scrollIndicatorUp = 2131362526;

	public static final int scrollView = 2131362527;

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

	public static final int showCustom = 2131362563;

	public static final int showHome = 2131362564;

	public static final int showTitle = 2131362565;

	public static final int spacer = 2131362576;

	public static final int split_action_bar = 2131362578;

	public static final int src_atop = 2131362581;

	public static final int src_in = 2131362582;

	public static final int src_over = 2131362583;

	public static final int start = 2131362586;

	public static final int status_bar_latest_event_content = 2131362591;

	public static final int submenuarrow = 2131362596;

	public static final int submit_area = 2131362598;

	public static final int tabMode = 2131362601;

	public static final int tag_transition_group = 2131362612;

	public static final int text = 2131362618;

	public static final int text2 = 2131362619;

	public static final int textSpacerNoButtons = 2131362620;

	public static final int textSpacerNoTitle = 2131362621;

	/**
	 * The five textView_ blank finals are assigned consecutive values in the static block, from
	 * textView_code upward to textView_title.
	 */
	public static final int textView_code;

	public static final int textView_countryName;

	public static final int textView_noresult;

	public static final int textView_selectedCountry;

	public static final int textView_title;

	public static final int time = 2131362671;

	public static final int title = 2131362672;

	public static final int titleDividerNoCustom = 2131362673;

	public static final int title_template = 2131362675;

	public static final int top = 2131362684;

	public static final int topPanel = 2131362685;

	public static final int uniform = 2131362715;

	public static final int up = 2131362717;

	public static final int useLogo = 2131362720;

	public static final int withText = 2131362745;

	public static final int wrap_content = 2131362748;

	// Assigned here so these ids are not compile-time constants
	static {
		// Runs once, when the JVM first initializes ResourceIds; the assigned numbers are fixed
		// literals, so only when callers read them changes, not which values they get.
		countryCodeHolder = 2131362077;
		editText_search = 2131362133;
		fastscroll = 2131362151;
		imageView_arrow = 2131362206;
		image_flag = 2131362207;
		img_clear_query = 2131362213;
		img_dismiss = 2131362214;
		linear_flag_border = 2131362267;
		linear_flag_holder = 2131362268;
		preferenceDivider = 2131362388;
		// Each assignment matches a blank final declared above by name; a typo here would be a
		// compile error rather than a new field.
		recycler_countryDialog = 2131362485;
		rlClickConsumer = 2131362507;
		rl_holder = 2131362508;
		rl_query_holder = 2131362509;
		textView_code = 2131362655;
		textView_countryName = 2131362656;
		textView_noresult = 2131362657;
		textView_selectedCountry = 2131362658;
		// This is the last blank final to be assigned; after the block ends, every field in the
		// class holds its final value.
		textView_title = 2131362659;
	}
}
