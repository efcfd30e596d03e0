package com.android.vending;

public final class R {

    public static final class anim {
        public static final int fade_in = 2130771968;
        public static final int fade_out = 2130771969;

        private anim() {
        }
    }

    public static final class attr {
        public static final int liquid = 2130837504;

        private attr() {
        }
    }

    public static final class color {
        public static final int buy_page_table = 2130903040;
        public static final int incompatible_text = 2130903041;
        public static final int informational_text = 2130903042;
        public static final int policy_link = 2130903043;
        public static final int promo_icon_background = 2130903044;
        public static final int separator_line = 2130903045;
        public static final int shadow = 2130903046;
        public static final int title_bar_informational_text = 2130903047;
        public static final int title_bar_shadow = 2130903048;
        public static final int title_bar_text = 2130903049;
        public static final int transparent = 2130903050;

        private color() {
        }
    }

    public static final class dimen {
        public static final int max_subcategory_text_size = 2130968576;
        public static final int max_title_text_size = 2130968577;
        public static final int max_title_with_subcategory_text_size = 2130968578;
        public static final int search_button_touch_padding = 2130968579;
        public static final int spam_icon_touch_padding = 2130968580;
        public static final int subcategory_width = 2130968581;
        public static final int title_width = 2130968582;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ad = 2131034112;
        public static final int ad2 = 2131034113;
        public static final int ad3 = 2131034114;
        public static final int applications = 2131034115;
        public static final int bg_promotion_app = 2131034116;
        public static final int bg_promotion_main = 2131034117;
        public static final int bottombar_portrait_565 = 2131034118;
        public static final int btn_framed_image = 2131034119;
        public static final int btn_gallery_arrow_left = 2131034120;
        public static final int btn_gallery_arrow_left_default = 2131034121;
        public static final int btn_gallery_arrow_left_press = 2131034122;
        public static final int btn_gallery_arrow_left_selected = 2131034123;
        public static final int btn_gallery_arrow_right = 2131034124;
        public static final int btn_gallery_arrow_right_default = 2131034125;
        public static final int btn_gallery_arrow_right_press = 2131034126;
        public static final int btn_gallery_arrow_right_selected = 2131034127;
        public static final int btn_square = 2131034128;
        public static final int btn_square_normal = 2131034129;
        public static final int btn_square_pressed = 2131034130;
        public static final int btn_square_selected = 2131034131;
        public static final int btn_strip = 2131034132;
        public static final int btn_strip_divider = 2131034133;
        public static final int btn_strip_mark_off = 2131034134;
        public static final int btn_strip_mark_on = 2131034135;
        public static final int btn_strip_normal = 2131034136;
        public static final int btn_strip_pressed = 2131034137;
        public static final int btn_strip_selected = 2131034138;
        public static final int ic_btn_back = 2131034139;
        public static final int ic_btn_billing_edit = 2131034140;
        public static final int ic_btn_next = 2131034141;
        public static final int ic_dialog_flag = 2131034142;
        public static final int ic_dialog_rate = 2131034143;
        public static final int ic_feedback_spam_off = 2131034144;
        public static final int ic_launcher_androidmarket = 2131034145;
        public static final int ic_market_bag = 2131034146;
        public static final int ic_market_bag_normal = 2131034147;
        public static final int ic_market_bag_pressed = 2131034148;
        public static final int ic_market_bag_selected = 2131034149;
        public static final int ic_menu_clear_rating = 2131034150;
        public static final int ic_menu_home = 2131034151;
        public static final int ic_menu_my_downloads = 2131034152;
        public static final int ic_menu_notifications = 2131034153;
        public static final int ic_menu_security_setting = 2131034154;
        public static final int ic_menu_stop = 2131034155;
        public static final int ic_network_error = 2131034156;
        public static final int ic_search_square_button = 2131034157;
        public static final int ic_vm_thumbnail_big = 2131034158;
        public static final int ic_vm_thumbnail_promo = 2131034159;
        public static final int logo_credit_cards = 2131034160;
        public static final int logo_google_checkout = 2131034161;
        public static final int market_android_logo = 2131034162;
        public static final int market_header = 2131034163;
        public static final int promo_frame_left_normal = 2131034164;
        public static final int promo_frame_middle_normal = 2131034165;
        public static final int promo_frame_normal = 2131034166;
        public static final int promo_frame_pressed = 2131034167;
        public static final int promo_frame_right_normal = 2131034168;
        public static final int promo_frame_selected = 2131034169;
        public static final int ringtones = 2131034170;
        public static final int screenshot_frame_highlight = 2131034171;
        public static final int screenshot_frame_normal = 2131034172;
        public static final int screenshot_frame_pressed = 2131034173;
        public static final int stat_notify_marketplace_update = 2131034174;
        public static final int stat_sys_install_complete = 2131034175;
        public static final int title_bar_med_market = 2131034176;
        public static final int title_bar_shadow = 2131034177;
        public static final int verificado = 2131034178;
        public static final int wallpapers = 2131034179;

        private drawable() {
        }
    }

    public static final class id {
        public static final int account_number_entry = 2131099648;
        public static final int add_credit_card_page = 2131099649;
        public static final int address1 = 2131099650;
        public static final int address2 = 2131099651;
        public static final int address_edit_button = 2131099652;
        public static final int address_edit_section = 2131099653;
        public static final int address_line1 = 2131099654;
        public static final int address_line2 = 2131099655;
        public static final int address_section = 2131099656;
        public static final int android_essentials_apply_button = 2131099657;
        public static final int android_essentials_results_summary = 2131099658;
        public static final int android_essentials_seekbar = 2131099659;
        public static final int android_essentials_selected_version = 2131099660;
        public static final int android_logo = 2131099661;
        public static final int asset_info = 2131099662;
        public static final int asset_list = 2131099663;
        public static final int asset_snippet = 2131099664;
        public static final int asset_snippet_layout = 2131099665;
        public static final int author = 2131099666;
        public static final int billing_information_description = 2131099667;
        public static final int billing_instruments = 2131099668;
        public static final int buttons = 2131099669;
        public static final int buttons_spacer_left = 2131099670;
        public static final int buttons_spacer_right = 2131099671;
        public static final int buy_page = 2131099672;
        public static final int buybutton = 2131099673;
        public static final int buypage_footer = 2131099674;
        public static final int cancel_button = 2131099675;
        public static final int canceldownloadbutton = 2131099676;
        public static final int carrier_banner = 2131099677;
        public static final int carrier_billing_edit = 2131099678;
        public static final int carrier_logo = 2131099679;
        public static final int carrier_tos_buttons_bar = 2131099680;
        public static final int carrier_tos_main = 2131099681;
        public static final int carrier_tos_negative_button = 2131099682;
        public static final int carrier_tos_positive_button = 2131099683;
        public static final int carrier_tos_progress = 2131099684;
        public static final int carrier_tos_text = 2131099685;
        public static final int category_label = 2131099686;
        public static final int category_name = 2131099687;
        public static final int category_text = 2131099688;
        public static final int cc_box = 2131099689;
        public static final int change_view_item = 2131099690;
        public static final int checkbox_checkout_tos = 2131099691;
        public static final int checkbox_checkout_tos_text = 2131099692;
        public static final int city = 2131099693;
        public static final int city_entry = 2131099694;
        public static final int city_state_section = 2131099695;
        public static final int city_state_separator = 2131099696;
        public static final int comment_body = 2131099697;
        public static final int comment_box = 2131099698;
        public static final int comment_list_item = 2131099699;
        public static final int content = 2131099700;
        public static final int country = 2131099701;
        public static final int credit_card_input = 2131099702;
        public static final int current_action = 2131099703;
        public static final int cvc_entry = 2131099704;
        public static final int cvc_label = 2131099705;
        public static final int description = 2131099706;
        public static final int details_cancel_download_item = 2131099707;
        public static final int details_clear_review_item = 2131099708;
        public static final int details_grp = 2131099709;
        public static final int details_security_menu_item = 2131099710;
        public static final int direct_debit_billing_information_title = 2131099711;
        public static final int download_progress_bar_view = 2131099712;
        public static final int download_progress_stub = 2131099713;
        public static final int downloading_status = 2131099714;
        public static final int edit_section = 2131099715;
        public static final int enter_your_billing_address = 2131099716;
        public static final int error_footer = 2131099717;
        public static final int error_msg = 2131099718;
        public static final int expiration_date_entry_1st = 2131099719;
        public static final int expiration_date_entry_2nd = 2131099720;
        public static final int expiration_date_separator = 2131099721;
        public static final int featured_apps = 2131099722;
        public static final int flag_content_instruction = 2131099723;
        public static final int flag_content_list = 2131099724;
        public static final int flag_message = 2131099725;
        public static final int full_image_gallery_buttons_bar = 2131099726;
        public static final int full_image_gallery_close_button = 2131099727;
        public static final int full_image_gallery_current_image = 2131099728;
        public static final int full_image_gallery_error_layout = 2131099729;
        public static final int full_image_gallery_image_layout = 2131099730;
        public static final int full_image_gallery_layout = 2131099731;
        public static final int full_image_gallery_load_spinner = 2131099732;
        public static final int full_image_gallery_next_image = 2131099733;
        public static final int full_image_gallery_prev_image = 2131099734;
        public static final int fullscreen_loading_indicator = 2131099735;
        public static final int german_direct_debit = 2131099736;
        public static final int google_checkout_logo = 2131099737;
        public static final int graphic_violence = 2131099738;
        public static final int harmful_to_device = 2131099739;
        public static final int hateful_content = 2131099740;
        public static final int help_info_menu_item = 2131099741;
        public static final int home = 2131099742;
        public static final int home_menu_item = 2131099743;
        public static final int info_buttons_bar = 2131099744;
        public static final int info_catalog_details = 2131099745;
        public static final int info_description = 2131099746;
        public static final int info_downloads_count_label = 2131099747;
        public static final int info_my_rating_bar = 2131099748;
        public static final int info_my_rating_label = 2131099749;
        public static final int info_ratings_count_label = 2131099750;
        public static final int info_screenshot_spacer = 2131099751;
        public static final int info_screenshot_th_1_p = 2131099752;
        public static final int info_screenshot_th_2_p = 2131099753;
        public static final int info_screenshot_th_layout_portraits = 2131099754;
        public static final int info_section = 2131099755;
        public static final int info_section_list = 2131099756;
        public static final int info_section_list_container = 2131099757;
        public static final int info_verified_badge = 2131099758;
        public static final int info_version_size = 2131099759;
        public static final int installbutton = 2131099760;
        public static final int language_english = 2131099761;
        public static final int language_english_row = 2131099762;
        public static final int language_group = 2131099763;
        public static final int language_spanish = 2131099764;
        public static final int language_spanish_row = 2131099765;
        public static final int launchbutton = 2131099766;
        public static final int left_button = 2131099767;
        public static final int left_loading_indicator = 2131099768;
        public static final int list_empty = 2131099769;
        public static final int list_empty_text = 2131099770;
        public static final int list_view = 2131099771;
        public static final int loading_more = 2131099772;
        public static final int loading_msg = 2131099773;
        public static final int logo_area = 2131099774;
        public static final int mark_off = 2131099775;
        public static final int mark_on = 2131099776;
        public static final int market_icon = 2131099777;
        public static final int meta_column = 2131099778;
        public static final int min_android = 2131099779;
        public static final int my_stuff_menu_item = 2131099780;
        public static final int mydownloads_grp = 2131099781;
        public static final int name = 2131099782;
        public static final int name_entry = 2131099783;
        public static final int nav_area = 2131099784;
        public static final int nav_button1 = 2131099785;
        public static final int nav_button2 = 2131099786;
        public static final int nav_button3 = 2131099787;
        public static final int nav_button3_alt = 2131099788;
        public static final int no_results_suggestion1 = 2131099789;
        public static final int no_results_suggestion2 = 2131099790;
        public static final int no_results_suggestion3 = 2131099791;
        public static final int no_results_suggestions_header = 2131099792;
        public static final int no_results_title = 2131099793;
        public static final int normal_grp = 2131099794;
        public static final int notification_icon = 2131099795;
        public static final int notification_percent = 2131099796;
        public static final int notification_progress = 2131099797;
        public static final int notification_status = 2131099798;
        public static final int notification_title = 2131099799;
        public static final int notifications_disabled = 2131099800;
        public static final int notifications_disabled_row = 2131099801;
        public static final int notifications_enabled = 2131099802;
        public static final int notifications_enabled_row = 2131099803;
        public static final int notifications_group = 2131099804;
        public static final int notifications_item = 2131099805;
        public static final int ok_button = 2131099806;
        public static final int other_objection = 2131099807;
        public static final int payment_logos = 2131099808;
        public static final int phone_number = 2131099809;
        public static final int phone_number_entry = 2131099810;
        public static final int postal_entry = 2131099811;
        public static final int price = 2131099812;
        public static final int price_or_state = 2131099813;
        public static final int progress = 2131099814;
        public static final int progress_bar = 2131099815;
        public static final int progress_bar_indeterminate = 2131099816;
        public static final int progress_view = 2131099817;
        public static final int promoted_app = 2131099818;
        public static final int promoted_category = 2131099819;
        public static final int purchase_button = 2131099820;
        public static final int purchase_button_area = 2131099821;
        public static final int rating = 2131099822;
        public static final int rating_description = 2131099823;
        public static final int rating_setter = 2131099824;
        public static final int refund_policy = 2131099825;
        public static final int refundbutton = 2131099826;
        public static final int release_notes_body = 2131099827;
        public static final int release_notes_title = 2131099828;
        public static final int retry_button = 2131099829;
        public static final int routing_number_entry = 2131099830;
        public static final int save_button = 2131099831;
        public static final int save_button_area = 2131099832;
        public static final int scroll_content = 2131099833;
        public static final int search_button = 2131099834;
        public static final int search_menu_item = 2131099835;
        public static final int security_settings = 2131099836;
        public static final int security_settings_desc = 2131099837;
        public static final int select_card = 2131099838;
        public static final int separator_line = 2131099839;
        public static final int sexual_content = 2131099840;
        public static final int spam_icon = 2131099841;
        public static final int state = 2131099842;
        public static final int state_entry = 2131099843;
        public static final int state_label = 2131099844;
        public static final int subcategory_name = 2131099845;
        public static final int submit_button = 2131099846;
        public static final int subtotal = 2131099847;
        public static final int tab_label = 2131099848;
        public static final int tax_and_total = 2131099849;
        public static final int tax_message = 2131099850;
        public static final int tax_row = 2131099851;
        public static final int thumbnail = 2131099852;
        public static final int time = 2131099853;
        public static final int title = 2131099854;
        public static final int title_and_author = 2131099855;
        public static final int title_area = 2131099856;
        public static final int title_carrier = 2131099857;
        public static final int title_subcategory = 2131099858;
        public static final int title_text = 2131099859;
        public static final int tos_buttons_bar = 2131099860;
        public static final int tos_main = 2131099861;
        public static final int tos_negative_button = 2131099862;
        public static final int tos_positive_button = 2131099863;
        public static final int tos_progress = 2131099864;
        public static final int tos_text = 2131099865;
        public static final int total = 2131099866;
        public static final int total_tax = 2131099867;
        public static final int uninstall_failed_message = 2131099868;
        public static final int uninstall_progress_step = 2131099869;
        public static final int uninstall_progress_title = 2131099870;
        public static final int uninstall_reason_defective = 2131099871;
        public static final int uninstall_reason_malicious = 2131099872;
        public static final int uninstall_reason_not_say = 2131099873;
        public static final int uninstall_reason_not_use = 2131099874;
        public static final int uninstall_reason_radio_group = 2131099875;
        public static final int uninstall_reason_storage = 2131099876;
        public static final int uninstall_status_step = 2131099877;
        public static final int uninstallandrefundbutton = 2131099878;
        public static final int uninstallbutton = 2131099879;
        public static final int updatebutton = 2131099880;
        public static final int zip_code = 2131099881;
        public static final int zip_code_entry = 2131099882;
        public static final int zip_entry = 2131099883;

        private id() {
        }
    }

    public static final class layout {
        public static final int add_credit_card = 2131165184;
        public static final int android_essentials_activity = 2131165185;
        public static final int asset_info = 2131165186;
        public static final int asset_info_description = 2131165187;
        public static final int asset_info_download_progress = 2131165188;
        public static final int asset_info_downloads_ratings_header = 2131165189;
        public static final int asset_info_my_review = 2131165190;
        public static final int asset_info_section_header = 2131165191;
        public static final int asset_info_simple_1_medium = 2131165192;
        public static final int asset_info_simple_2_medium = 2131165193;
        public static final int asset_list = 2131165194;
        public static final int asset_list_footer = 2131165195;
        public static final int asset_list_snippet = 2131165196;
        public static final int asset_snippet = 2131165197;
        public static final int asset_thumbnail = 2131165198;
        public static final int buypage = 2131165199;
        public static final int carrier_billing_edit = 2131165200;
        public static final int carrier_channel = 2131165201;
        public static final int carrier_tos = 2131165202;
        public static final int carrier_tos_and_address = 2131165203;
        public static final int categories_with_apps = 2131165204;
        public static final int categories_with_apps_list_item = 2131165205;
        public static final int checkout_tos = 2131165206;
        public static final int checkout_tos_title = 2131165207;
        public static final int comment_list_item = 2131165208;
        public static final int comments_activity = 2131165209;
        public static final int confirm_permissions = 2131165210;
        public static final int download_progress = 2131165211;
        public static final int featured_list_header = 2131165212;
        public static final int flag_content = 2131165213;
        public static final int flag_content_message = 2131165214;
        public static final int full_image_gallery = 2131165215;
        public static final int fullscreen_loading_indicator = 2131165216;
        public static final int german_direct_debit = 2131165217;
        public static final int home = 2131165218;
        public static final int left_loading_indicator = 2131165219;
        public static final int my_downloads_activity = 2131165220;
        public static final int nav_3buttons = 2131165221;
        public static final int notification_download_progress = 2131165222;
        public static final int promoted_app = 2131165223;
        public static final int promoted_category = 2131165224;
        public static final int release_notes_dialog = 2131165225;
        public static final int search_no_results = 2131165226;
        public static final int search_results = 2131165227;
        public static final int select_dialog_singlechoice = 2131165228;
        public static final int set_rating = 2131165229;
        public static final int settings_activity = 2131165230;
        public static final int tab_indicator = 2131165231;
        public static final int tabbed_app_browser = 2131165232;
        public static final int title = 2131165233;
        public static final int title_carrier = 2131165234;
        public static final int title_category = 2131165235;
        public static final int title_my_downloads = 2131165236;
        public static final int title_subcategory = 2131165237;
        public static final int tos = 2131165238;
        public static final int uninstall_application = 2131165239;
        public static final int write_review = 2131165240;

        private layout() {
        }
    }

    public static final class menu {
        public static final int base = 2131230720;

        private menu() {
        }
    }

    public static final class plurals {
        public static final int info_ratercount_label = 2131296256;
        public static final int notification_updates_available_message = 2131296257;
        public static final int search_complete_title = 2131296258;

        private plurals() {
        }
    }

    public static final class string {
        public static final int Tos_locale_replacement = 2131361792;
        public static final int above_average = 2131361793;
        public static final int accept = 2131361794;
        public static final int account_number = 2131361795;
        public static final int add_card = 2131361796;
        public static final int address_continued = 2131361797;
        public static final int address_label = 2131361798;
        public static final int android_essentials_apply = 2131361799;
        public static final int android_essentials_apply_hint = 2131361800;
        public static final int android_essentials_empty = 2131361801;
        public static final int android_essentials_intro = 2131361802;
        public static final int android_essentials_loading = 2131361803;
        public static final int android_essentials_not_compatible = 2131361804;
        public static final int android_essentials_results_summary = 2131361805;
        public static final int android_essentials_selected_version_value = 2131361806;
        public static final int android_essentials_title = 2131361807;
        public static final int android_market_accepts = 2131361808;
        public static final int app_flag_description = 2131361809;
        public static final int application = 2131361810;
        public static final int application_name = 2131361811;
        public static final int apps = 2131361812;
        public static final int apps_lowercase = 2131361813;
        public static final int asset_browser_download_initiated = 2131361814;
        public static final int asset_browser_purchase_initiated = 2131361815;
        public static final int asset_free_label = 2131361816;
        public static final int asset_list_no_items = 2131361817;
        public static final int asset_min_android_short = 2131361818;
        public static final int authorizing_purchase = 2131361819;
        public static final int authorizing_state = 2131361820;
        public static final int average = 2131361821;
        public static final int back = 2131361822;
        public static final int background_data_prompt_cancel = 2131361823;
        public static final int background_data_prompt_message = 2131361824;
        public static final int background_data_prompt_ok = 2131361825;
        public static final int background_data_prompt_title = 2131361826;
        public static final int bank_account_information = 2131361827;
        public static final int below_average = 2131361828;
        public static final int bill_my_phone_account = 2131361829;
        public static final int billing_address = 2131361830;
        public static final int billing_address_label = 2131361831;
        public static final int billing_information_description = 2131361832;
        public static final int browse = 2131361833;
        public static final int buy = 2131361834;
        public static final int buypage_errors = 2131361835;
        public static final int buypage_footer = 2131361836;
        public static final int by_author = 2131361837;
        public static final int call_developer_label = 2131361838;
        public static final int cancel = 2131361839;
        public static final int cancel_download = 2131361840;
        public static final int card_number = 2131361841;
        public static final int carrier_tos_and_address_title = 2131361842;
        public static final int carrier_tos_title = 2131361843;
        public static final int catalog_networking_error = 2131361844;
        public static final int change_view = 2131361845;
        public static final int checkout_tos = 2131361846;
        public static final int checkout_tos_link = 2131361847;
        public static final int checkout_tos_title = 2131361848;
        public static final int city = 2131361849;
        public static final int city_state_separator = 2131361850;
        public static final int clear_my_review = 2131361851;
        public static final int comment_context_menu_title = 2131361852;
        public static final int comments_activity_name = 2131361853;
        public static final int content_flagged = 2131361854;
        public static final int content_settings = 2131361855;
        public static final int cvc_code = 2131361856;
        public static final int decline = 2131361857;
        public static final int default_refund_policy = 2131361858;
        public static final int details = 2131361859;
        public static final int details_activity_name = 2131361860;
        public static final int developer_label = 2131361861;
        public static final int dialog_asset_declined_ccauthfailed_message = 2131361862;
        public static final int dialog_asset_declined_general_message = 2131361863;
        public static final int dialog_asset_declined_maxinstalls_message = 2131361864;
        public static final int dialog_asset_declined_notpurchased_message = 2131361865;
        public static final int dialog_asset_declined_removed_message = 2131361866;
        public static final int dialog_asset_declined_title = 2131361867;
        public static final int dialog_asset_download_error_title = 2131361868;
        public static final int dialog_asset_removed_malicious_message = 2131361869;
        public static final int dialog_asset_removed_nonmalicious_message = 2131361870;
        public static final int dialog_asset_removed_title = 2131361871;
        public static final int dialog_installation_failure_title = 2131361872;
        public static final int dialog_server_notification_title = 2131361873;
        public static final int direct_debit_billing_information = 2131361874;
        public static final int disable_notifications_option = 2131361875;
        public static final int done = 2131361876;
        public static final int download_downloading = 2131361877;
        public static final int download_downloading_obb = 2131361878;
        public static final int download_failed = 2131361879;
        public static final int download_paused = 2131361880;
        public static final int download_pending = 2131361881;
        public static final int download_progress_size = 2131361882;
        public static final int download_progress_size_obb = 2131361883;
        public static final int downloader_service_name = 2131361884;
        public static final int downloading = 2131361885;
        public static final int downloading_section = 2131361886;
        public static final int edit = 2131361887;
        public static final int empty_downloads = 2131361888;
        public static final int enable_notifications_option = 2131361889;
        public static final int enter_credit_card = 2131361890;
        public static final int enter_your_address_sentence = 2131361891;
        public static final int enter_your_address_title = 2131361892;
        public static final int excellent = 2131361893;
        public static final int expiration_date = 2131361894;
        public static final int expiration_date_pattern = 2131361895;
        public static final int expiration_date_separator = 2131361896;
        public static final int fatal_error = 2131361897;
        public static final int featured_str = 2131361898;
        public static final int flag_content_activity_name = 2131361899;
        public static final int flag_graphic_violence = 2131361900;
        public static final int flag_harmful_prompt = 2131361901;
        public static final int flag_harmful_to_device = 2131361902;
        public static final int flag_hateful_content = 2131361903;
        public static final int flag_other_concern_prompt = 2131361904;
        public static final int flag_other_objection = 2131361905;
        public static final int flag_page_description = 2131361906;
        public static final int flag_sexual_content = 2131361907;
        public static final int flagging_description = 2131361908;
        public static final int flagging_title = 2131361909;
        public static final int game = 2131361910;
        public static final int game_flag_description = 2131361911;
        public static final int games = 2131361912;
        public static final int games_lowercase = 2131361913;
        public static final int general_error = 2131361914;
        public static final int general_error_noretry = 2131361915;
        public static final int general_error_server_unavailable = 2131361916;
        public static final int general_error_title = 2131361917;
        public static final int help_and_info = 2131361918;
        public static final int hint_apartment_number = 2131361919;
        public static final int hint_city = 2131361920;
        public static final int hint_expiration_date = 2131361921;
        public static final int hint_expiration_month = 2131361922;
        public static final int hint_expiration_year = 2131361923;
        public static final int hint_plz = 2131361924;
        public static final int hint_state = 2131361925;
        public static final int hint_street_and_house_number = 2131361926;
        public static final int hint_zip_code = 2131361927;
        public static final int home = 2131361928;
        public static final int homepage_activity_name = 2131361929;
        public static final int info_catalog_type_featured = 2131361930;
        public static final int info_catalog_type_normal = 2131361931;
        public static final int info_comments_label = 2131361932;
        public static final int info_detail_apk = 2131361933;
        public static final int info_detail_category = 2131361934;
        public static final int info_detail_developer = 2131361935;
        public static final int info_detail_min_android = 2131361936;
        public static final int info_detail_obb = 2131361937;
        public static final int info_detail_package = 2131361938;
        public static final int info_detail_type = 2131361939;
        public static final int info_detail_verified = 2131361940;
        public static final int info_downloadcount_label = 2131361941;
        public static final int info_error_noid = 2131361942;
        public static final int info_error_noid_title = 2131361943;
        public static final int info_my_comment = 2131361944;
        public static final int info_my_rating = 2131361945;
        public static final int info_my_review = 2131361946;
        public static final int info_post_comment = 2131361947;
        public static final int info_rate_it = 2131361948;
        public static final int info_read_all_comments = 2131361949;
        public static final int info_version_only = 2131361950;
        public static final int info_version_size = 2131361951;
        public static final int install = 2131361952;
        public static final int install_failed_already_exists = 2131361953;
        public static final int install_failed_conflicting_provider = 2131361954;
        public static final int install_failed_cpu_abi_incompatible = 2131361955;
        public static final int install_failed_insufficient_storage = 2131361956;
        public static final int install_failed_invalid_apk = 2131361957;
        public static final int install_failed_missing_shared_library = 2131361958;
        public static final int install_failed_newer_sdk = 2131361959;
        public static final int install_failed_older_sdk = 2131361960;
        public static final int install_failed_replace_couldnt_delete = 2131361961;
        public static final int install_failed_update_incompatible = 2131361962;
        public static final int install_parse_failed_bad_certificates = 2131361963;
        public static final int install_parse_failed_bad_manifest = 2131361964;
        public static final int install_parse_failed_bad_package_name = 2131361965;
        public static final int installed = 2131361966;
        public static final int installer_service_name = 2131361967;
        public static final int installing = 2131361968;
        public static final int invalid_address = 2131361969;
        public static final int invalid_cc = 2131361970;
        public static final int invalid_city = 2131361971;
        public static final int invalid_credit_card = 2131361972;
        public static final int invalid_credit_card_message = 2131361973;
        public static final int invalid_cvc = 2131361974;
        public static final int invalid_expiration_date = 2131361975;
        public static final int invalid_expiration_month = 2131361976;
        public static final int invalid_expiration_year = 2131361977;
        public static final int invalid_instrument = 2131361978;
        public static final int invalid_name = 2131361979;
        public static final int invalid_phone = 2131361980;
        public static final int invalid_postal_code = 2131361981;
        public static final int invalid_state = 2131361982;
        public static final int language_english = 2131361983;
        public static final int language_settings_title = 2131361984;
        public static final int language_spanish = 2131361985;
        public static final int launch = 2131361986;
        public static final int loading = 2131361987;
        public static final int local_db_sync_service_name = 2131361988;
        public static final int location = 2131361989;
        public static final int mark_as_spam = 2131361990;
        public static final int mark_as_spam_confirmation_dialog = 2131361991;
        public static final int market_content_label = 2131361992;
        public static final int market_title_lowercase = 2131361993;
        public static final int market_update_button = 2131361994;
        public static final int market_update_download_failed = 2131361995;
        public static final int market_update_downloading = 2131361996;
        public static final int market_update_required_message = 2131361997;
        public static final int market_update_required_title = 2131361998;
        public static final int my_downloads_activity_name = 2131361999;
        public static final int my_downloads_section = 2131362000;
        public static final int my_downloads_short_title = 2131362001;
        public static final int my_downloads_title_lowercase = 2131362002;
        public static final int my_stuff = 2131362003;
        public static final int name_billed_label = 2131362004;
        public static final int name_label = 2131362005;
        public static final int name_on_card = 2131362006;
        public static final int nav_apps_label = 2131362007;
        public static final int network_error_list_footer = 2131362008;
        public static final int networking_error = 2131362009;
        public static final int networking_error_title = 2131362010;
        public static final int next = 2131362011;
        public static final int no = 2131362012;
        public static final int no_featured_apps = 2131362013;
        public static final int no_permissions = 2131362014;
        public static final int no_sub_categories = 2131362015;
        public static final int no_valid_credit_cards = 2131362016;
        public static final int no_valid_credit_cards_message = 2131362017;
        public static final int nocomments = 2131362018;
        public static final int non_refundable_message = 2131362019;
        public static final int non_refundable_title = 2131362020;
        public static final int not_enough_space = 2131362021;
        public static final int not_usable_for_this_purchase = 2131362022;
        public static final int notfound_error = 2131362023;
        public static final int notfound_error_title = 2131362024;
        public static final int notification_asset_download_failure_message = 2131362025;
        public static final int notification_asset_download_failure_status = 2131362026;
        public static final int notification_asset_removed_message = 2131362027;
        public static final int notification_asset_removed_status = 2131362028;
        public static final int notification_download_declined_message = 2131362029;
        public static final int notification_download_declined_status = 2131362030;
        public static final int notification_download_progress_indeterminate = 2131362031;
        public static final int notification_download_progress_message = 2131362032;
        public static final int notification_download_progress_message_compact = 2131362033;
        public static final int notification_downloading_update = 2131362034;
        public static final int notification_installation_failure_message = 2131362035;
        public static final int notification_installation_failure_status = 2131362036;
        public static final int notification_installation_success_message = 2131362037;
        public static final int notification_installation_success_status = 2131362038;
        public static final int notification_not_refundable_message = 2131362039;
        public static final int notification_options_title = 2131362040;
        public static final int notification_parental_control_enabled_1 = 2131362041;
        public static final int notification_parental_control_enabled_title = 2131362042;
        public static final int notification_ready_to_install_message = 2131362043;
        public static final int notification_refund_failed_message = 2131362044;
        public static final int notification_refund_failed_status = 2131362045;
        public static final int notification_refund_failed_title = 2131362046;
        public static final int notification_server_notification_status = 2131362047;
        public static final int notification_server_notification_title = 2131362048;
        public static final int notification_updates_available_status = 2131362049;
        public static final int notification_updates_available_title = 2131362050;
        public static final int notifications = 2131362051;
        public static final int notlaunched = 2131362052;
        public static final int notlaunched_title = 2131362053;
        public static final int notrefunded = 2131362054;
        public static final int ok = 2131362055;
        public static final int open_application = 2131362056;
        public static final int pay_for_this_with = 2131362057;
        public static final int perm_check_license_desc = 2131362058;
        public static final int perm_check_license_label = 2131362059;
        public static final int perm_description = 2131362060;
        public static final int perm_separator = 2131362061;
        public static final int permanent_error = 2131362062;
        public static final int phone_number = 2131362063;
        public static final int phone_number_disclaimer = 2131362064;
        public static final int poor = 2131362065;
        public static final int post_comment = 2131362066;
        public static final int postal_code = 2131362067;
        public static final int powered_by_google_checkout = 2131362068;
        public static final int purchase_application_activity_name = 2131362069;
        public static final int purchase_button = 2131362070;
        public static final int purchase_now_amount = 2131362071;
        public static final int purchased = 2131362072;
        public static final int rate_it = 2131362073;
        public static final int refund = 2131362074;
        public static final int refunded = 2131362075;
        public static final int refunding = 2131362076;
        public static final int replace_app_message = 2131362077;
        public static final int replace_app_title = 2131362078;
        public static final int retry = 2131362079;
        public static final int ring_flag_description = 2131362080;
        public static final int ringtone = 2131362081;
        public static final int ringtones = 2131362082;
        public static final int routing_number = 2131362083;
        public static final int save = 2131362084;
        public static final int saving_billing_information = 2131362085;
        public static final int saving_credit_card = 2131362086;
        public static final int saving_debit_card = 2131362087;
        public static final int screenshot_dialog_header = 2131362088;
        public static final int search = 2131362089;
        public static final int search_error_noquery = 2131362090;
        public static final int search_error_noquery_title = 2131362091;
        public static final int search_hint = 2131362092;
        public static final int search_in_progress = 2131362093;
        public static final int search_label = 2131362094;
        public static final int search_no_assets = 2131362095;
        public static final int search_no_assets_title = 2131362096;
        public static final int search_results_activity_name = 2131362097;
        public static final int search_suggestion1 = 2131362098;
        public static final int search_suggestion2 = 2131362099;
        public static final int search_suggestion3 = 2131362100;
        public static final int search_suggestions_title = 2131362101;
        public static final int search_title_lowercase = 2131362102;
        public static final int security_permissions_activity_name = 2131362103;
        public static final int security_settings_desc = 2131362104;
        public static final int security_settings_menu = 2131362105;
        public static final int select_location = 2131362106;
        public static final int select_payment = 2131362107;
        public static final int select_payment_method = 2131362108;
        public static final int send_email_label = 2131362109;
        public static final int state = 2131362110;
        public static final int submit = 2131362111;
        public static final int subtotal = 2131362112;
        public static final int tax = 2131362113;
        public static final int tax_updated_warning = 2131362114;
        public static final int top_free = 2131362115;
        public static final int top_paid = 2131362116;
        public static final int tos_title = 2131362117;
        public static final int total = 2131362118;
        public static final int transient_error = 2131362119;
        public static final int uninstall = 2131362120;
        public static final int uninstall_activity_name = 2131362121;
        public static final int uninstall_anyway = 2131362122;
        public static final int uninstall_application = 2131362123;
        public static final int uninstall_application_and_cancel = 2131362124;
        public static final int uninstall_application_text_non_refund = 2131362125;
        public static final int uninstall_application_text_refund = 2131362126;
        public static final int uninstall_failed = 2131362127;
        public static final int uninstall_reason_defective = 2131362128;
        public static final int uninstall_reason_malicious = 2131362129;
        public static final int uninstall_reason_not_say = 2131362130;
        public static final int uninstall_reason_not_use = 2131362131;
        public static final int uninstall_reason_prompt = 2131362132;
        public static final int uninstall_reason_storage = 2131362133;
        public static final int uninstall_refund_fail_body = 2131362134;
        public static final int uninstall_refund_fail_title = 2131362135;
        public static final int uninstall_report_app = 2131362136;
        public static final int uninstall_system_app_updates = 2131362137;
        public static final int uninstallandrefund = 2131362138;
        public static final int uninstalling = 2131362139;
        public static final int uninstalling_application = 2131362140;
        public static final int uninstalling_updates = 2131362141;
        public static final int unrated = 2131362142;
        public static final int update = 2131362143;
        public static final int update_checkin_db_service_name = 2131362144;
        public static final int upgradable = 2131362145;
        public static final int use_a_credit_card = 2131362146;
        public static final int use_a_debit_card = 2131362147;
        public static final int use_another_credit_card = 2131362148;
        public static final int use_another_debit_card = 2131362149;
        public static final int view_applications_label = 2131362150;
        public static final int view_website_label = 2131362151;
        public static final int wall_flag_description = 2131362152;
        public static final int wallpaper = 2131362153;
        public static final int wallpapers = 2131362154;
        public static final int whats_new = 2131362155;
        public static final int yes = 2131362156;
        public static final int you_must_accept_tos = 2131362157;
        public static final int your_full_name = 2131362158;

        private string() {
        }
    }

    public static final class style {
        public static final int TallTitleBarTheme = 2131427328;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] LiquidLayout = {com.android.vending.R.attr.liquid};
        public static final int LiquidLayout_liquid = 0;

        private styleable() {
        }
    }

    public static final class xml {
        public static final int searchable = 2131558400;

        private xml() {
        }
    }

    private R() {
    }
}
