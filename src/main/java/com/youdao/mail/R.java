package com.youdao.mail;

public final class R
{

    public static final class anim
    {

        public static final int tool_bar_in = 0x7f040000;
        public static final int tool_bar_out = 0x7f040001;
    }


    public static final class array
    {

        public static final int choose_attachment_type_with_camera = 0x7f060000;
        public static final int choose_attachment_type_without_camera = 0x7f060001;
        public static final int select_mark_as = 0x7f060002;
        public static final int sync_method_items = 0x7f060003;
        public static final int sync_method_values = 0x7f060004;
    }


    public static final class attr
    {
    }


    public static final class color
    {

        public static final int border = 0x7f070006;
        public static final int button_background_grey = 0x7f070008;
        public static final int folder_tag_background = 0x7f070009;
        public static final int item_content_color = 0x7f070000;
        public static final int item_option_clolor = 0x7f07000c;
        public static final int item_option_clolor_clicked = 0x7f07000b;
        public static final int item_read_color = 0x7f070002;
        public static final int item_script_color = 0x7f070001;
        public static final int item_unread_color = 0x7f070003;
        public static final int list_background = 0x7f070004;
        public static final int list_divider = 0x7f070005;
        public static final int login_links = 0x7f07000a;
        public static final int new_message_notifier_background = 0x7f070007;
    }


    public static final class dimen
    {

        public static final int attach_name_path_view_length = 0x7f080027;
        public static final int attachment_delete_height = 0x7f08001f;
        public static final int attachment_delete_width = 0x7f08001e;
        public static final int attachment_height = 0x7f08001b;
        public static final int attachment_name_padding_left = 0x7f080020;
        public static final int attachment_padding_bottom = 0x7f08001c;
        public static final int attachment_padding_right = 0x7f08001d;
        public static final int attachment_padding_top = 0x7f08001a;
        public static final int item_background_margin = 0x7f080000;
        public static final int item_content_margin = 0x7f080001;
        public static final int item_divider_height = 0x7f08000b;
        public static final int item_icon_size = 0x7f080002;
        public static final int item_text_padding = 0x7f080004;
        public static final int item_text_size = 0x7f080003;
        public static final int login_side_padding = 0x7f08000c;
        public static final int message_compose_add_attachment_button = 0x7f080019;
        public static final int message_compose_address_size = 0x7f080015;
        public static final int message_compose_drop_item_padding_left = 0x7f080021;
        public static final int message_compose_margin_left = 0x7f080017;
        public static final int message_compose_margin_right = 0x7f080018;
        public static final int message_compose_padding_top = 0x7f080016;
        public static final int message_item_content_size = 0x7f080005;
        public static final int message_item_margin = 0x7f080008;
        public static final int message_item_marginleft_in_from_and_subject = 0x7f08000f;
        public static final int message_item_marginleft_in_summary = 0x7f080010;
        public static final int message_item_marginright_in_summary = 0x7f080011;
        public static final int message_item_padding_bottom = 0x7f08000e;
        public static final int message_item_padding_left_of_selector = 0x7f080012;
        public static final int message_item_padding_top = 0x7f08000d;
        public static final int message_item_script_size = 0x7f080007;
        public static final int message_item_summary_size = 0x7f080006;
        public static final int message_item_token = 0x7f080009;
        public static final int message_warning_size = 0x7f08000a;
        public static final int new_message_notifier_close_height = 0x7f080024;
        public static final int new_message_notifier_prev_and_next_margin = 0x7f080025;
        public static final int new_message_notifier_prev_height = 0x7f080023;
        public static final int new_message_notifier_reply_height = 0x7f080022;
        public static final int new_message_notifier_summary_height = 0x7f080026;
        public static final int notifier_bottom_padding = 0x7f080014;
        public static final int notifier_side_padding = 0x7f080013;
    }


    public static final class drawable
    {

        public static final int about = 0x7f020000;
        public static final int ad = 0x7f020001;
        public static final int add_attachment_button = 0x7f020002;
        public static final int add_sync_pop_account = 0x7f020003;
        public static final int add_sync_pop_account_menu = 0x7f020004;
        public static final int agency_blue = 0x7f020005;
        public static final int attachmanager = 0x7f020006;
        public static final int attachment_token = 0x7f020007;
        public static final int back = 0x7f020008;
        public static final int background = 0x7f020009;
        public static final int bottombar = 0x7f02000a;
        public static final int btn_check_off = 0x7f02000b;
        public static final int btn_check_on = 0x7f02000c;
        public static final int btn_close_normal = 0x7f02000d;
        public static final int change_folder = 0x7f02000e;
        public static final int compose = 0x7f02000f;
        public static final int compose_menu = 0x7f020010;
        public static final int create_contact = 0x7f020011;
        public static final int custom_folder = 0x7f020012;
        public static final int default_type_icon = 0x7f020013;
        public static final int delete = 0x7f020014;
        public static final int delete_menu = 0x7f020015;
        public static final int draft = 0x7f020016;
        public static final int exit = 0x7f020017;
        public static final int feedback = 0x7f020018;
        public static final int help = 0x7f020019;
        public static final int ic_attachment_small = 0x7f02001a;
        public static final int ic_menu_attachment = 0x7f02001b;
        public static final int ic_menu_cc = 0x7f02001c;
        public static final int ic_menu_close_clear_cancel = 0x7f02001d;
        public static final int ic_menu_save = 0x7f02001e;
        public static final int ic_menu_search = 0x7f02001f;
        public static final int ic_menu_send = 0x7f020020;
        public static final int icon = 0x7f020021;
        public static final int inbox = 0x7f020022;
        public static final int list_item_background = 0x7f020023;
        public static final int login = 0x7f020024;
        public static final int login_disable = 0x7f020025;
        public static final int login_enable = 0x7f020026;
        public static final int login_focused = 0x7f020027;
        public static final int login_pressed = 0x7f020028;
        public static final int logo = 0x7f020029;
        public static final int logout = 0x7f02002a;
        public static final int message_item_folder_background = 0x7f02002b;
        public static final int new_mail_background = 0x7f02002c;
        public static final int new_mail_icon = 0x7f02002d;
        public static final int next_disable = 0x7f02002e;
        public static final int next_enable = 0x7f02002f;
        public static final int next_mail = 0x7f020030;
        public static final int next_press = 0x7f020031;
        public static final int nextl = 0x7f020032;
        public static final int nextr = 0x7f020033;
        public static final int poster = 0x7f020034;
        public static final int prev_disable = 0x7f020035;
        public static final int prev_enable = 0x7f020036;
        public static final int prev_mail = 0x7f020037;
        public static final int prev_press = 0x7f020038;
        public static final int read_list_item_background = 0x7f020039;
        public static final int refresh = 0x7f02003a;
        public static final int refresh_menu = 0x7f02003b;
        public static final int rubbish = 0x7f02003c;
        public static final int rubbish_menu = 0x7f02003d;
        public static final int search = 0x7f02003e;
        public static final int select_all = 0x7f02003f;
        public static final int select_text = 0x7f020040;
        public static final int sender_button_background = 0x7f020041;
        public static final int sending = 0x7f020042;
        public static final int sent = 0x7f020043;

        public static final int setting = 0x7f020044;
        public static final int sync_menu = 0x7f020045;
        public static final int text_box = 0x7f020046;
        public static final int text_box_light = 0x7f020047;
        public static final int unread_background = 0x7f020048;
        public static final int unselect_items = 0x7f020049;
        public static final int translucent_background = 0x7f02004a;
        public static final int transparent_background = 0x7f02004b;
    }


    public static final class id
    {

        public static final int Add_Attachment = 0x7f0c002c;
        public static final int ScrollView01 = 0x7f0c0008;
        public static final int Text01 = 0x7f0c003b;
        public static final int Text02 = 0x7f0c003c;
        public static final int about = 0x7f0c0063;
        public static final int account_email = 0x7f0c001a;
        public static final int account_password = 0x7f0c001b;
        public static final int add_attachment = 0x7f0c0067;
        public static final int add_bcc = 0x7f0c002a;
        public static final int add_cc = 0x7f0c0027;
        public static final int add_cc_bcc = 0x7f0c0065;
        public static final int add_receiver = 0x7f0c0024;
        public static final int advanced_settings = 0x7f0c000b;
        public static final int advanced_settings_button = 0x7f0c0012;
        public static final int agency = 0x7f0c0060;
        public static final int attach_icon = 0x7f0c0004;
        public static final int attach_name = 0x7f0c0005;
        public static final int attach_path = 0x7f0c0006;
        public static final int attach_sep = 0x7f0c0000;
        public static final int attach_tool_bar = 0x7f0c0001;
        public static final int attachmanager = 0x7f0c005f;
        public static final int attachment = 0x7f0c0052;
        public static final int attachment_delete = 0x7f0c0034;
        public static final int attachment_icon = 0x7f0c0036;
        public static final int attachment_name = 0x7f0c0035;
        public static final int attachment_token = 0x7f0c0047;
        public static final int attachments = 0x7f0c002e;
        public static final int back = 0x7f0c005b;
        public static final int bcc = 0x7f0c0029;
        public static final int cancel_delete_attach = 0x7f0c0003;
        public static final int cancel_sending = 0x7f0c006f;
        public static final int cc = 0x7f0c0026;
        public static final int close = 0x7f0c0057;
        public static final int compose = 0x7f0c005c;
        public static final int contacts_email_address = 0x7f0c003a;
        public static final int contacts_name = 0x7f0c0039;
        public static final int contacts_selector_checkbox = 0x7f0c0038;
        public static final int contacts_selector_layout = 0x7f0c0037;
        public static final int content = 0x7f0c0007;
        public static final int counter = 0x7f0c0055;
        public static final int delete = 0x7f0c004f;
        public static final int delete_attach = 0x7f0c0002;
        public static final int delete_messages = 0x7f0c003e;
        public static final int discard = 0x7f0c0033;
        public static final int exit = 0x7f0c0064;
        public static final int feedback = 0x7f0c005a;
        public static final int folder_item_counter = 0x7f0c0016;
        public static final int folder_item_icon = 0x7f0c0015;
        public static final int folder_item_title = 0x7f0c0017;
        public static final int forward_message = 0x7f0c004e;
        public static final int from = 0x7f0c0051;
        public static final int help = 0x7f0c0062;
        public static final int how_to_add_sync_pop_account = 0x7f0c0020;
        public static final int layout_bcc = 0x7f0c0028;
        public static final int layout_cc = 0x7f0c0025;
        public static final int layout_quoted_text = 0x7f0c002f;
        public static final int loading_bar = 0x7f0c0042;
        public static final int loading_tip = 0x7f0c0043;
        public static final int login_button = 0x7f0c001d;
        public static final int logo = 0x7f0c0019;
        public static final int logout = 0x7f0c0061;
        public static final int mark_messages_as = 0x7f0c0040;
        public static final int menu_discard = 0x7f0c006a;
        public static final int menu_save = 0x7f0c0069;
        public static final int menu_send = 0x7f0c0068;
        public static final int message_content = 0x7f0c002d;
        public static final int message_date = 0x7f0c0046;
        public static final int message_folder = 0x7f0c004b;
        public static final int message_from = 0x7f0c0048;
        public static final int message_selector = 0x7f0c0045;
        public static final int message_subject = 0x7f0c0049;
        public static final int message_summary = 0x7f0c004a;
        public static final int message_tool_bar = 0x7f0c003d;
        public static final int move_messages_to = 0x7f0c0041;
        public static final int move_messages_to_rubbish = 0x7f0c003f;
        public static final int next = 0x7f0c0056;
        public static final int next_mail = 0x7f0c0072;
        public static final int password = 0x7f0c000a;
        public static final int pop3_port = 0x7f0c000e;
        public static final int pop3_server = 0x7f0c000d;
        public static final int prev = 0x7f0c0054;
        public static final int prev_mail = 0x7f0c0071;
        public static final int quoted_text = 0x7f0c0031;
        public static final int refresh = 0x7f0c0058;
        public static final int register_netease_mail = 0x7f0c001f;
        public static final int remove_cc_bcc = 0x7f0c0066;
        public static final int reply = 0x7f0c0050;
        public static final int reply_all_message = 0x7f0c004d;
        public static final int reply_message = 0x7f0c004c;
        public static final int restore = 0x7f0c006d;
        public static final int retry_loading = 0x7f0c0044;
        public static final int rubbish = 0x7f0c006e;
        public static final int save = 0x7f0c0014;
        public static final int save_password = 0x7f0c001c;
        public static final int search = 0x7f0c005d;
        public static final int select_text = 0x7f0c0070;
        public static final int selected_all = 0x7f0c006c;
        public static final int send = 0x7f0c0032;
        public static final int sender = 0x7f0c0022;
        public static final int seperator = 0x7f0c0018;
        public static final int setting = 0x7f0c0059;
        public static final int show_quoted_text = 0x7f0c0030;
        public static final int smtp_port = 0x7f0c0011;
        public static final int smtp_server = 0x7f0c0010;
        public static final int spacing = 0x7f0c0013;
        public static final int spacing1 = 0x7f0c001e;
        public static final int spacing2 = 0x7f0c0021;
        public static final int subject = 0x7f0c002b;
        public static final int summary = 0x7f0c0053;
        public static final int sync = 0x7f0c005e;
        public static final int title_pop3 = 0x7f0c000c;
        public static final int title_smtp = 0x7f0c000f;
        public static final int to = 0x7f0c0023;
        public static final int unselected_all = 0x7f0c006b;
        public static final int username = 0x7f0c0009;
    }


    public static final class layout
    {

        public static final int atatch_seperator = 0x7f030000;
        public static final int attach_manager_layout = 0x7f030001;
        public static final int attach_manager_list_item = 0x7f030002;
        public static final int content_view = 0x7f030003;
        public static final int create_sync_pop_account = 0x7f030004;
        public static final int folder_list = 0x7f030005;
        public static final int folder_list_item = 0x7f030006;
        public static final int folder_list_seperator = 0x7f030007;
        public static final int login = 0x7f030008;
        public static final int message_compose = 0x7f030009;
        public static final int message_compose_attachment = 0x7f03000a;
        public static final int message_compose_contacts_selector_item = 0x7f03000b;
        public static final int message_compose_dropdown_item = 0x7f03000c;
        public static final int message_list = 0x7f03000d;
        public static final int message_list_footer = 0x7f03000e;
        public static final int message_list_item = 0x7f03000f;
        public static final int message_list_item_with_folder = 0x7f030010;
        public static final int message_view = 0x7f030011;
        public static final int new_mail_notifier = 0x7f030012;
    }


    public static final class menu
    {

        public static final int agency_list_menu = 0x7f0b0000;
        public static final int folder_list_menu = 0x7f0b0001;
        public static final int message_compose_option = 0x7f0b0002;
        public static final int message_list_menu = 0x7f0b0003;
        public static final int message_view_menu = 0x7f0b0004;
    }


    public static final class string
    {

        public static final int about = 0x7f09004a;
        public static final int about_content = 0x7f09004c;
        public static final int about_title = 0x7f09004b;
        public static final int account_format_error = 0x7f09003d;
        public static final int account_overload = 0x7f0900aa;
        public static final int add_pop_account = 0x7f0900a6;
        public static final int advanced_settings = 0x7f09009a;
        public static final int agency = 0x7f090095;
        public static final int agent = 0x7f0900a4;
        public static final int app_name = 0x7f090000;
        public static final int as_read = 0x7f090019;
        public static final int as_unread = 0x7f09001a;
        public static final int attach_can_not_open = 0x7f0900ca;
        public static final int attach_context_menu_delete = 0x7f0900cd;
        public static final int attach_context_menu_open = 0x7f0900cc;
        public static final int attach_context_menu_title = 0x7f0900cb;
        public static final int attach_del_failed = 0x7f0900cf;
        public static final int attach_del_success = 0x7f0900ce;
        public static final int attach_managerment = 0x7f0900c9;
        public static final int attach_opening = 0x7f0900d0;
        public static final int attachmanager = 0x7f0900c3;
        public static final int auto_load_images = 0x7f090086;
        public static final int auto_load_images_desc = 0x7f090087;
        public static final int auto_load_images_key = 0x7f090085;
        public static final int autocomplete_error = 0x7f0900ab;
        public static final int back_to_folders = 0x7f090052;
        public static final int back_to_messages = 0x7f090053;
        public static final int base_setting = 0x7f090080;
        public static final int basic_settings = 0x7f09009b;
        public static final int cancel = 0x7f090049;
        public static final int cancel_action = 0x7f0900a0;
        public static final int cancel_sending = 0x7f09005f;
        public static final int candel_delete_attach = 0x7f0900c7;
        public static final int change_folder = 0x7f090051;
        public static final int choose_attachment_dialog_title = 0x7f090037;
        public static final int clear_action = 0x7f09009f;
        public static final int clear_data = 0x7f09008a;
        public static final int clear_data_desc = 0x7f09008b;
        public static final int clear_data_key = 0x7f090089;
        public static final int compose = 0x7f090006;
        public static final int compose_title = 0x7f090036;
        public static final int confirm = 0x7f090048;
        public static final int confirm_delete = 0x7f090020;
        public static final int confirm_delete_desc = 0x7f090021;
        public static final int confirm_no_title_message = 0x7f090035;
        public static final int confirm_save_draft = 0x7f09002c;
        public static final int connect_failed = 0x7f090042;
        public static final int create_sync_pop_account_failed = 0x7f090094;
        public static final int create_sync_pop_account_success = 0x7f090093;
        public static final int data_manager = 0x7f090088;
        public static final int date_format_ch = 0x7f0900d9;
        public static final int date_format_long_ch = 0x7f0900da;
        public static final int default_sign = 0x7f090084;
        public static final int delete = 0x7f09000c;
        public static final int deleted_tip = 0x7f090022;
        public static final int discard_action = 0x7f09002d;
        public static final int downlaod_attachment_success = 0x7f09005c;
        public static final int download_attachment_canceled = 0x7f09005a;
        public static final int download_attachment_failed = 0x7f09005b;
        public static final int download_attachment_loading = 0x7f090047;
        public static final int draft_box = 0x7f0900b9;
        public static final int duplicated_pop_account = 0x7f0900a9;
        public static final int exit = 0x7f09004e;
        public static final int feedback = 0x7f09004f;
        public static final int feedback_address = 0x7f090068;
        public static final int feedback_content_format = 0x7f090069;
        public static final int feedback_subject = 0x7f09006a;
        public static final int folder_title = 0x7f090013;
        public static final int folder_title_agency = 0x7f0900a7;
        public static final int folder_updated = 0x7f090046;
        public static final int forward = 0x7f09003c;
        public static final int hello = 0x7f0900c4;
        public static final int help = 0x7f090050;
        public static final int help_file = 0x7f090067;
        public static final int help_title = 0x7f090066;
        public static final int hint_keyword = 0x7f0900b1;
        public static final int hint_port = 0x7f09009d;
        public static final int hint_server_address = 0x7f09009c;
        public static final int how_to_add_sync_pop_account = 0x7f0900be;
        public static final int how_to_add_sync_pop_account_message = 0x7f0900bf;
        public static final int invalid_pop_server = 0x7f0900ac;
        public static final int invalid_username_or_password = 0x7f0900a8;
        public static final int loading_failed = 0x7f090009;
        public static final int loading_tip = 0x7f090007;
        public static final int login = 0x7f090004;
        public static final int login_address = 0x7f090002;
        public static final int login_failed = 0x7f09003f;
        public static final int login_invalid_domain_add_pop = 0x7f09000e;
        public static final int login_password = 0x7f090003;
        public static final int login_started = 0x7f09000d;
        public static final int login_success = 0x7f09000f;
        public static final int login_tip = 0x7f090001;
        public static final int logout = 0x7f090014;
        public static final int mail_sent_failed = 0x7f090090;
        public static final int mail_sent_success = 0x7f09008f;
        public static final int mails_resent_success = 0x7f090091;
        public static final int mails_updated = 0x7f090061;
        public static final int mark_as = 0x7f090015;
        public static final int mark_as_title = 0x7f090017;
        public static final int message_compose_attachment_size = 0x7f09005d;
        public static final int message_compose_bcc_hint = 0x7f090026;
        public static final int message_compose_body_hint = 0x7f090028;
        public static final int message_compose_cc_hint = 0x7f090025;
        public static final int message_compose_email_being_sent = 0x7f09008e;
        public static final int message_compose_error_invalid_email = 0x7f090034;
        public static final int message_compose_error_no_recipients = 0x7f09003a;
        public static final int message_compose_reply_header_fmt = 0x7f09005e;
        public static final int message_compose_subject_hint = 0x7f090027;
        public static final int message_compose_to_hint = 0x7f090024;
        public static final int message_draft_discard = 0x7f09003b;
        public static final int message_draft_saved = 0x7f090039;
        public static final int message_hide_quoted_text = 0x7f09008d;
        public static final int message_show_quoted_text = 0x7f090029;
        public static final int move_to = 0x7f090016;
        public static final int move_to_title = 0x7f090018;
        public static final int msg_list_context_menu_del = 0x7f0900d4;
        public static final int msg_list_context_menu_mark_as = 0x7f0900d3;
        public static final int msg_list_context_menu_move = 0x7f0900d6;
        public static final int msg_list_context_menu_open = 0x7f0900d2;
        public static final int msg_list_context_menu_spam = 0x7f0900d5;
        public static final int msg_list_context_menu_title = 0x7f0900d1;
        public static final int my_photo = 0x7f0900d7;
        public static final int new_mail_format = 0x7f090059;
        public static final int next_mail = 0x7f090055;
        public static final int no = 0x7f0900c2;
        public static final int no_attachs = 0x7f0900c8;
        public static final int no_mails = 0x7f090060;
        public static final int no_next_mail = 0x7f090057;
        public static final int no_password = 0x7f0900a2;
        public static final int no_prev_mail = 0x7f090056;
        public static final int no_username = 0x7f0900a1;
        public static final int not_logged_in = 0x7f0900b6;
        public static final int notify_desc = 0x7f090074;
        public static final int notify_flash = 0x7f09007b;
        public static final int notify_flash_desc = 0x7f09007c;
        public static final int notify_flash_key = 0x7f09007a;
        public static final int notify_preview_mail = 0x7f09007d;
        public static final int notify_preview_mail_desc = 0x7f09007f;
        public static final int notify_preview_mail_key = 0x7f09007e;
        public static final int notify_ring = 0x7f090076;
        public static final int notify_ring_key = 0x7f090075;
        public static final int notify_switcher = 0x7f090073;
        public static final int notify_switcher_key = 0x7f090072;
        public static final int notify_title = 0x7f090071;
        public static final int notify_vibrate = 0x7f090078;
        public static final int notify_vibrate_desc = 0x7f090079;
        public static final int notify_vibrate_key = 0x7f090077;
        public static final int now_searching = 0x7f0900b5;
        public static final int on_creating_pop_account = 0x7f0900ad;
        public static final int operation_caneled = 0x7f0900b7;
        public static final int other = 0x7f0900a5;
        public static final int page = 0x7f0900dc;
        public static final int page_can_not_load_more = 0x7f0900e0;
        public static final int page_load_picture = 0x7f0900de;
        public static final int page_loading = 0x7f0900d8;
        public static final int page_preview = 0x7f0900df;
        public static final int page_send_to = 0x7f0900dd;
        public static final int password_changed = 0x7f090044;
        public static final int password_empty = 0x7f09003e;
        public static final int permanently_delete = 0x7f09001f;
        public static final int please_fill_required_fields = 0x7f0900af;
        public static final int pop3_server = 0x7f090098;
        public static final int pop_account_password = 0x7f090097;
        public static final int pop_account_sync_failed = 0x7f0900ae;
        public static final int pop_account_username = 0x7f090096;
        public static final int prev_mail = 0x7f090054;
        public static final int preview_attachment_failed = 0x7f090065;
        public static final int query_clear_data = 0x7f09008c;
        public static final int query_sync_contact = 0x7f090040;
        public static final int recover = 0x7f09001e;
        public static final int refresh = 0x7f090005;
        public static final int regiser_netease_mail_url = 0x7f0900c0;
        public static final int register = 0x7f0900bc;
        public static final int register_netease_mail = 0x7f0900bd;
        public static final int render_page_error = 0x7f0900db;
        public static final int reply = 0x7f09000a;
        public static final int reply_all = 0x7f09000b;
        public static final int retry_loading = 0x7f090008;
        public static final int rubbish = 0x7f09001b;
        public static final int s_view_btn = 0x7f0900c5;
        public static final int s_view_btn_del = 0x7f0900c6;
        public static final int save_action = 0x7f09009e;
        public static final int save_draft_action = 0x7f09002b;
        public static final int save_password = 0x7f090058;
        public static final int search_label = 0x7f0900b0;
        public static final int search_mails = 0x7f0900b2;
        public static final int search_result_loaded = 0x7f0900b3;
        public static final int search_result_stored = 0x7f0900b4;
        public static final int select_all = 0x7f090092;
        public static final int select_text = 0x7f090010;
        public static final int select_text_tip = 0x7f090011;
        public static final int select_text_tip_failed = 0x7f090012;
        public static final int send_action = 0x7f09002a;
        public static final int sender = 0x7f090023;
        public static final int sending_box = 0x7f0900b8;
        public static final int sent_box = 0x7f0900ba;
        public static final int server_error = 0x7f090043;
        public static final int setting = 0x7f09004d;
        public static final int sign_setting = 0x7f090082;
        public static final int sign_setting_desc = 0x7f090083;
        public static final int sign_setting_key = 0x7f090081;
        public static final int smtp_server = 0x7f090099;
        public static final int sync_contact_failed = 0x7f090064;
        public static final int sync_contact_loading = 0x7f090041;
        public static final int sync_contacts = 0x7f090062;
        public static final int sync_contacts_success = 0x7f090063;
        public static final int sync_mails_method = 0x7f090070;
        public static final int sync_mails_method_key = 0x7f09006f;
        public static final int sync_mails_switcher = 0x7f09006d;
        public static final int sync_mails_switcher_desc = 0x7f09006e;
        public static final int sync_mails_switcher_key = 0x7f09006c;
        public static final int sync_mails_title = 0x7f09006b;
        public static final int title_add_attachment = 0x7f09002f;
        public static final int title_add_cc = 0x7f09002e;
        public static final int title_choose_attachment_type = 0x7f090038;
        public static final int title_discard = 0x7f090032;
        public static final int title_remove_cc = 0x7f090033;
        public static final int title_save = 0x7f090031;
        public static final int title_select_sender = 0x7f0900a3;
        public static final int title_send = 0x7f090030;
        public static final int trash_box = 0x7f0900bb;
        public static final int un_rubbish = 0x7f09001c;
        public static final int un_selected = 0x7f09001d;
        public static final int unknow_error = 0x7f090045;
        public static final int yes = 0x7f0900c1;
    }


    public static final class style
    {

        public static final int EditText = 0x7f0a0005;
        public static final int EditTextTitle = 0x7f0a0004;
        public static final int Theme = 0x7f0a0001;
        public static final int Theme_Translucent = 0x7f0a0002;
        public static final int Theme_Transparent = 0x7f0a0003;
        public static final int ClearDataPreference = 0x7f0a0000;
    }


    public static final class xml
    {

        public static final int searchable = 0x7f050000;
        public static final int setting = 0x7f050001;
    }

}
