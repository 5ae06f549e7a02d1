/*
 * Holds named int constants in nested classes grouped by resource kind (styleable, style, strings,
 * layout, id, drawable, dimen, color, anim), so other code can use these values by name. The class
 * has no logic and every member is a static final field. The only structured data is in Styleable,
 * where each int[] lists ids and the matching int constants are positions in those arrays. The
 * scalar fields are compile-time constants, so Java copies their values into every class that
 * reads them, and a changed value reaches those classes only when they are recompiled.
 */
package cn.cydevex.res;

public final class ResourceIds {

    /**
     * A constant named Array_attr gives the slot in the int[] named Array that holds the id for
     * that attribute, so Array[Array_attr] yields the id. For example,
     * PullToRefresh[PullToRefresh_ptrMode] is PullToRefresh[4], which is 2130772042.
     */
    public static final class Styleable {
        /**
         * FixedWHRatio has a single entry, so 0 is its only valid index, and the same holds for
         * PictureView_square against PictureView.
         */
        public static final int FixedWHRatio_ratio = 0;
        public static final int PictureView_square = 0;
        /**
         * The PullToRefresh indices cover 0 through 18, each used exactly once, which matches the
         * 19 entries in the PullToRefresh array. They follow the order of the array, not the order
         * of these names, so index 0 is ptrRefreshableViewBackground and index 1 is
         * ptrHeaderBackground.
         */
        public static final int PullToRefresh_ptrAdapterViewBackground = 16;
        public static final int PullToRefresh_ptrAnimationStyle = 12;
        public static final int PullToRefresh_ptrDrawable = 6;
        public static final int PullToRefresh_ptrDrawableBottom = 18;
        public static final int PullToRefresh_ptrDrawableEnd = 8;
        public static final int PullToRefresh_ptrDrawableStart = 7;
        public static final int PullToRefresh_ptrDrawableTop = 17;
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
        public static final int PullToRefresh_ptrMode = 4;
        public static final int PullToRefresh_ptrOverScroll = 9;
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
        public static final int PullToRefresh_ptrShowIndicator = 5;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
        /**
         * An array and its index constants must change together, because inserting an id in the
         * middle shifts every later slot and each index at or after that point would then read the
         * wrong id.
         */
        public static final int[] FixedWHRatio = {2130772013};
        public static final int[] PictureView = {2130772035};
        /**
         * The 19 ids here rise by one from 2130772038 to 2130772056, so slot k holds 2130772038 +
         * k; ptrDrawableBottom at index 18 therefore reads 2130772056.
         */
        public static final int[] PullToRefresh = {2130772038, 2130772039, 2130772040, 2130772041, 2130772042,
                2130772043, 2130772044, 2130772045, 2130772046, 2130772047, 2130772048, 2130772049, 2130772050,
                2130772051, 2130772052, 2130772053, 2130772054, 2130772055, 2130772056};
    }


    /**
     * Callers refer to these fields by their exact names, including the casing of
     * themeRightToLeftActivity and Widget_GifMoviewView, so renaming any field breaks every
     * reference to it.
     */
    public static final class Style {
        public static final int ActivityAnimationRightToLeft = 2131296373;
        public static final int ActivityAnimationTopToBottom = 2131296374;
        public static final int AppTheme = 2131296380;
        public static final int ThemeHoloLightDialog = 2131296277;
        public static final int Widget_GifMoviewView = 2131296559;
        public static final int themeRightToLeftActivity = 2131296561;
        public static final int themeTopBottomActivity = 2131296562;
    }


    /**
     * The two pull_to_refresh label groups sit far apart in value, 2131166294 to 2131166296 for
     * the plain labels and 2131166693 to 2131166695 for the from_bottom ones, so neither group can
     * be reached from the other by a fixed offset.
     */
    public static final class Strings {
        public static final int alert_dlg_default_title = 2131165270;
        public static final int cancel = 2131165394;
        public static final int confirm = 2131165470;
        public static final int default_personal_sign = 2131165590;
        public static final int pull_to_refresh_from_bottom_pull_label = 2131166693;
        public static final int pull_to_refresh_from_bottom_refreshing_label = 2131166694;
        public static final int pull_to_refresh_from_bottom_release_label = 2131166695;
        public static final int pull_to_refresh_pull_label = 2131166294;
        public static final int pull_to_refresh_refreshing_label = 2131166295;
        public static final int pull_to_refresh_release_label = 2131166296;
    }


    /**
     * Some names here also appear in Id with other values: view_alert_dlg is 2130968806 here but
     * 2131624645 in Id. A reference therefore has to name the nested class to get the intended
     * value.
     */
    public static final class Layout {
        public static final int just_id = 2130968772;
        public static final int pull_to_refresh_header_horizontal = 2130968786;
        public static final int pull_to_refresh_header_vertical = 2130968787;
        public static final int view_action_sheet = 2130968802;
        public static final int view_action_sheet_item = 2130968803;
        public static final int view_alert_dlg = 2130968806;
        public static final int view_edit_sheet = 2130968836;
        public static final int view_edit_sheet_item = 2130968837;
        public static final int view_input_alert_dlg = 2130968878;
        public static final int view_load_fail = 2130968976;
        public static final int view_progress_hud = 2130969000;
        public static final int view_tips_dlg = 2130969022;
    }


    /**
     * The fields here are not ordered by value, and each value appears only once in this class, so
     * every id maps back to exactly one name.
     */
    public static final class Id {
        public static final int alertDlgFrame = 2131624459;
        public static final int alertDlgRoot = 2131624761;
        public static final int bnCancel = 2131624764;
        public static final int bnConfirm = 2131624146;
        public static final int bnNavbarLeft = 2131624641;
        public static final int bnNavbarRight = 2131624642;
        /**
         * Nine fields declared apart from each other have consecutive values from 2131623969 to
         * 2131623977: both, disabled, manualOnly, the four pull* fields, flip and rotate.
         */
        public static final int both = 2131623969;
        public static final int checkBox = 2131624147;
        public static final int disabled = 2131623970;
        public static final int dividerLine = 2131624756;
        public static final int dlgFrame = 2131625240;
        public static final int etInput = 2131624357;
        public static final int fl_inner = 2131624705;
        public static final int flip = 2131623976;
        public static final int gridview = 2131623941;
        public static final int imageProgress = 2131625218;
        public static final int imvTitleIcon = 2131624762;
        public static final int ivIcon = 2131624814;
        public static final int layoutRoot = 2131624753;
        public static final int manualOnly = 2131623971;
        public static final int pullDownFromTop = 2131623972;
        public static final int pullFromEnd = 2131623973;
        public static final int pullFromStart = 2131623974;
        public static final int pullUpFromBottom = 2131623975;
        /**
         * The pull_to_refresh_ ids run from 2131624706 to 2131624709, with text at 2131624708
         * below sub_text at 2131624709, even though sub_text is declared first.
         */
        public static final int pull_to_refresh_image = 2131624706;
        public static final int pull_to_refresh_progress = 2131624707;
        public static final int pull_to_refresh_sub_text = 2131624709;
        public static final int pull_to_refresh_text = 2131624708;
        public static final int rootView = 2131624034;
        public static final int rotate = 2131623977;
        public static final int textErrMsg = 2131625175;
        public static final int textMessage = 2131624763;
        public static final int textNetSetting = 2131625176;
        public static final int textProgress = 2131625219;
        public static final int title = 2131623999;
        public static final int tvItem = 2131624755;
        public static final int tvMessage = 2131624495;
        public static final int tvTitle = 2131624236;
        public static final int vMask = 2131624813;
        public static final int vTitleDivider = 2131624812;
        public static final int vgActionContainer = 2131624754;
        public static final int vgNavbarTitle = 2131624643;
        public static final int vgTitle = 2131624262;
        public static final int viewActionSheet = 2131624647;
        public static final int viewButtonDivider = 2131624765;
        public static final int viewEditSheet = 2131624648;
        public static final int viewProgressHub = 2131625217;
        public static final int viewTipsDlg = 2131624649;
        /**
         * view_progress_hub and viewProgressHub differ only in how they are spelled but hold
         * different values, 2131624644 and 2131625217. view_alert_dlg and view_input_alert_dlg
         * also exist in Layout with other values, so pick a field by its exact name and class.
         */
        public static final int view_alert_dlg = 2131624645;
        public static final int view_input_alert_dlg = 2131624646;
        public static final int view_progress_hub = 2131624644;
    }


    /**
     * Fields whose names end in an underscore, such as dlg_item_bg_left_, are separate from the
     * forms without it and hold different values: 2130837807 against 2130837806 for
     * dlg_item_bg_left.
     */
    public static final class Drawable2 {
        public static final int check_box_checked = 2130837746;
        public static final int check_box_selector = 2130837749;
        public static final int check_box_uncheck = 2130837751;
        public static final int common_item_pressed = 2130838149;
        public static final int default_ptr_flip = 2130837791;
        public static final int default_ptr_rotate = 2130837792;
        public static final int dialog_bg = 2130837796;
        public static final int dlg_item_bg_left = 2130837806;
        public static final int dlg_item_bg_left_ = 2130837807;
        public static final int dlg_item_bg_left_pressed = 2130837808;
        public static final int dlg_item_bg_right = 2130837809;
        public static final int dlg_item_bg_right_ = 2130837810;
        public static final int dlg_item_bg_right_pressed = 2130837811;
        public static final int dlg_item_click_selector = 2130837812;
        /**
         * common_item_pressed at 2130838149 and dlg_item_normal at 2130838150 lie above the rest
         * of this class, so the values do not form one unbroken run.
         */
        public static final int dlg_item_normal = 2130838150;
        public static final int et_bg_blue_selector = 2130837819;
        public static final int et_bg_normal = 2130837820;
        public static final int et_bg_pressed = 2130837821;
        public static final int indicator_arrow = 2130837919;
        public static final int indicator_bg_bottom = 2130837920;
        public static final int indicator_bg_top = 2130837921;
        public static final int item_sheet_selector = 2130837925;
        public static final int item_sheet_selector_night = 2130837926;
        public static final int load_fail = 2130837933;
        public static final int loading = 2130837934;
        public static final int shape_view_progress_hud = 2130838034;
        public static final int sheet_bg = 2130838039;
        public static final int sheet_bg2 = 2130838040;
        public static final int sheet_bg_night = 2130838041;
    }


    /**
     * The two header_footer paddings have adjacent values, 2131230790 and 2131230791, as do the
     * three indicator fields from 2131230804 to 2131230806. waiting_dlg_text_size stands apart at
     * 2131230845.
     */
    public static final class Dimen {
        public static final int header_footer_left_right_padding = 2131230790;
        public static final int header_footer_top_bottom_padding = 2131230791;
        public static final int indicator_corner_radius = 2131230804;
        public static final int indicator_internal_padding = 2131230805;
        public static final int indicator_right_padding = 2131230806;
        public static final int waiting_dlg_text_size = 2131230845;
    }


    /**
     * Values rise in the text order of the names rather than by the numbers in them, so black_10
     * at 2131558425 comes before black_3 at 2131558427, and white_20 at 2131558539 comes before
     * white_26 at 2131558540.
     */
    public static final class Color2 {
        public static final int bg_33 = 2131558410;
        public static final int bg_black_alpha_20 = 2131558411;
        public static final int bg_item_press_night = 2131558419;
        public static final int bg_navbar = 2131558420;
        public static final int bg_navbar_divider = 2131558421;
        public static final int black = 2131558424;
        public static final int black_10 = 2131558425;
        public static final int black_20 = 2131558426;
        public static final int black_3 = 2131558427;
        public static final int black_30 = 2131558428;
        public static final int black_40 = 2131558429;
        public static final int black_5 = 2131558430;
        public static final int black_50 = 2131558431;
        public static final int black_60 = 2131558432;
        public static final int black_70 = 2131558433;
        public static final int black_8 = 2131558434;
        public static final int black_80 = 2131558435;
        public static final int black_90 = 2131558436;
        public static final int dark_50 = 2131558451;
        public static final int divide_line_day = 2131558458;
        public static final int gray_80 = 2131558459;
        public static final int white = 2131558538;
        public static final int white_20 = 2131558539;
        public static final int white_26 = 2131558540;
        public static final int white_30 = 2131558541;
        public static final int white_40 = 2131558542;
        public static final int white_50 = 2131558543;
        public static final int white_60 = 2131558544;
        public static final int white_80 = 2131558545;
        public static final int white_alpha_60 = 2131558546;
        public static final int white_pressed = 2131558547;
    }


    /**
     * Values rise in the text order of the names, from anim_left_in at 2131034134 to
     * slide_out_to_top at 2131034152. For example, anim_stay_300 at 2131034139 comes before
     * anim_stay_50 at 2131034140.
     */
    public static final class Anim {
        public static final int anim_left_in = 2131034134;
        public static final int anim_left_out = 2131034135;
        public static final int anim_right_in = 2131034136;
        public static final int anim_right_out = 2131034137;
        public static final int anim_stay_300 = 2131034139;
        public static final int anim_stay_50 = 2131034140;
        public static final int anim_stay_500 = 2131034141;
        public static final int anim_top_in = 2131034142;
        public static final int anim_top_out = 2131034143;
        public static final int base_slide_right_out = 2131034144;
        public static final int menu_hide = 2131034147;
        public static final int menu_show = 2131034148;
        public static final int slide_in_from_bottom = 2131034149;
        public static final int slide_in_from_top = 2131034150;
        public static final int slide_out_to_bottom = 2131034151;
        public static final int slide_out_to_top = 2131034152;
    }
}
