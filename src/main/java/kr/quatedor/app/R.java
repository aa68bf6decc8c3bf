package kr.quatedor.app;

/**
 * Resource IDs for the app's layouts, views, strings and other resources.
 */
public final class R {
  private R() {}

  public static final class id {
    private id() {}
    public static int errorRetry = 2131230899;
    public static int errorView = 2131230900;
    public static int hostSwitch = 2131230937;
    public static int webView = 2131231214;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131427356;
  }

  public static final class color {
    private color() {}
    public static int brand = 2131034145;
    public static int ic_launcher_background = 2131034208;
    public static int white = 2131034887;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_stat_cam = 2131165338;
    public static int ic_launcher_foreground = 2131165329;
    public static int ic_launcher_fallback = 2131165328;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 2131886081;
    public static int data_extraction_rules = 2131886080;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131689500;
    public static int error_retry = 2131689537;
    public static int error_title = 2131689538;
    public static int error_message = 2131689536;
    public static int no_app_for_link = 2131689652;
    public static int download_started = 2131689533;
    public static int download_failed = 2131689532;
    public static int no_app_for_file_chooser = 2131689651;
    public static int host_switch_title = 2131689548;
    public static int host_switch_label = 2131689547;
    public static int host_home = 2131689544;
    public static int host_partner = 2131689545;
    public static int host_rider = 2131689546;
    public static int host_admin = 2131689543;
    public static int no_app_for_share = 2131689653;
    public static int cam_channel_name = 2131689517;
    public static int cam_channel_desc = 2131689516;
    public static int cam_notice_channel_name = 2131689520;
    public static int cam_notice_channel_desc = 2131689519;
    public static int cam_notice_title = 2131689522;
    public static int cam_notice_text = 2131689521;
    public static int cam_action_stop = 2131689515;
    public static int cam_notif_title = 2131689525;
    public static int cam_notif_starting = 2131689524;
    public static int cam_notif_gps_off = 2131689523;
    public static int cam_overlay_hint = 2131689526;
    public static int cam_precise_needed = 2131689527;
    public static int cam_location_settings_hint = 2131689518;
  }

  public static final class style {
    private style() {}
    public static int Theme_QuatedorApp = 2131755553;
  }
}
