package com.norronex.leyserkids.teacher;

public final class R {
  private R() {}

  public static final class color {
    public static int notification_color = 2131100514;

    private color() {}
  }

  public static final class drawable {
    public static int assets_img_appintro_notificationallow = 2131230841;
    public static int assets_img_appintro_page1 = 2131230842;
    public static int assets_img_appintro_page2 = 2131230843;
    public static int assets_img_avatar_avatar = 2131230844;
    public static int assets_img_avatar_kidfemale = 2131230845;
    public static int assets_img_avatar_kidmale = 2131230846;
    public static int assets_img_bus_bus = 2131230847;
    public static int assets_img_bus_locationsignal = 2131230848;
    public static int assets_img_cake = 2131230849;
    public static int assets_img_calendar_calendar = 2131230850;
    public static int assets_img_calendar_event = 2131230851;
    public static int assets_img_checkoff = 2131230852;
    public static int assets_img_checkon = 2131230853;
    public static int assets_img_defaultchop = 2131230854;
    public static int assets_img_delete = 2131230855;
    public static int assets_img_faceregister_noregister = 2131230856;
    public static int assets_img_faceregister_registered = 2131230857;
    public static int assets_img_file_icon_icondoc = 2131230858;
    public static int assets_img_file_icon_iconjpg = 2131230859;
    public static int assets_img_file_icon_iconother = 2131230860;
    public static int assets_img_file_icon_iconpdf = 2131230861;
    public static int assets_img_file_icon_iconpng = 2131230862;
    public static int assets_img_file_icon_iconppt = 2131230863;
    public static int assets_img_file_icon_iconxsl = 2131230864;
    public static int assets_img_institutionicon = 2131230865;
    public static int assets_img_lkt_logo = 2131230866;
    public static int assets_img_login_bg = 2131230867;
    public static int assets_img_login_logo = 2131230868;
    public static int assets_img_punch_aki_ipadcross = 2131230869;
    public static int assets_img_punch_aki_ipadverticalbg = 2131230870;
    public static int assets_img_punch_fuyu_ipadcross = 2131230871;
    public static int assets_img_punch_fuyu_ipadverticalbg = 2131230872;
    public static int assets_img_punch_goschool = 2131230873;
    public static int assets_img_punch_haru_ipadcross = 2131230874;
    public static int assets_img_punch_haru_ipadverticalbg = 2131230875;
    public static int assets_img_punch_leaveschool = 2131230876;
    public static int assets_img_punch_natsu_ipadcross = 2131230877;
    public static int assets_img_punch_natsu_ipadverticalbg = 2131230878;
    public static int assets_img_recording_recording = 2131230879;
    public static int assets_img_teacherpunch_bg = 2131230880;
    public static int assets_img_teacherpunch_bg_vertical = 2131230881;
    public static int assets_img_teacherpunch_punch_end = 2131230882;
    public static int assets_img_teacherpunch_punch_rest_end = 2131230883;
    public static int assets_img_teacherpunch_punch_rest_start = 2131230884;
    public static int assets_img_teacherpunch_punch_start = 2131230885;
    public static int assets_img_user_avatar = 2131230886;
    public static int icon = 2131231031;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231168;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231169;
    public static int notification_icon = 2131231177;
    public static int rn_edit_text_material = 2131231188;
    public static int splash = 2131231192;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427397;

    private integer() {}
  }

  public static final class layout {
    public static int launch_screen = 2131558464;

    private layout() {}
  }

  public static final class raw {
    public static int assets_audio_button = 2131820544;
    public static int assets_audio_detectionfailure = 2131820545;
    public static int assets_audio_detectionsuccess = 2131820546;
    public static int assets_audio_punch = 2131820547;

    private raw() {}
  }

  public static final class string {
    public static int API_SERVER = 2131886080;
    public static int AUTH_SERVER = 2131886081;
    public static int BUILD_NUMBER = 2131886082;
    public static int CHAT_SERVER = 2131886083;
    public static int CLIENT_ID = 2131886084;
    public static int CLIENT_SECRET = 2131886085;
    public static int CLOUD_SERVER = 2131886086;
    public static int ENV = 2131886087;
    public static int FIREBASE_API_KEY = 2131886088;
    public static int FIREBASE_APP_ID = 2131886089;
    public static int FIREBASE_AUTH_DOMAIN = 2131886090;
    public static int FIREBASE_DATABASE_URL = 2131886091;
    public static int FIREBASE_MESSAGING_SENDER_ID = 2131886092;
    public static int FIREBASE_PROJECT_ID = 2131886093;
    public static int FIREBASE_STORAGE_BUCKET = 2131886094;
    public static int GA_TRACK_ID = 2131886095;
    public static int GIT_HASH = 2131886096;
    public static int PUBLIC_SERVER = 2131886097;
    public static int SERVER_NAME = 2131886098;
    public static int app_name = 2131886128;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886173;
    public static int default_web_client_id = 2131886194;
    public static int firebase_database_url = 2131886277;
    public static int gcm_defaultSenderId = 2131886278;
    public static int google_api_key = 2131886279;
    public static int google_app_id = 2131886280;
    public static int google_crash_reporting_api_key = 2131886281;
    public static int google_storage_bucket = 2131886282;
    public static int project_id = 2131886406;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131951629;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2132082690;

    private xml() {}
  }
}
