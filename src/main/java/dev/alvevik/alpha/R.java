package dev.alvevik.alpha;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_background = 2131099682;
  }

  public static final class drawable {
    private drawable() {}

    public static int after_hours_home_aurora = 2131230816;
    public static int after_hours_light_layer_1 = 2131230817;
    public static int after_hours_light_layer_2 = 2131230818;
    public static int after_hours_list_still = 2131230819;
    public static int after_hours_login_still = 2131230820;
    public static int brand_mark = 2131230821;
    public static int brand_wordmark_dark = 2131230822;
    public static int brand_wordmark_light = 2131230823;
    public static int ic_launcher_foreground = 2131230942;
    public static int ic_launcher_monochrome = 2131230943;
    public static int ic_notification_alvevik = 2131230944;
    public static int launch_background = 2131230948;
    public static int launch_brand_icon = 2131230949;
  }

  public static final class font {
    private font() {}

    public static int barlow_condensed_light = 2131296256;
  }

  public static final class layout {
    private layout() {}

    public static int inline_player = 2131558444;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
  }

  public static final class raw {
    private raw() {}

    public static int barlow_condensed_ofl = 2131755008;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820574;
    public static int app_update_manifest_url = 2131820575;
    public static int gcm_defaultSenderId = 2131820667;
    public static int google_api_key = 2131820671;
    public static int google_app_id = 2131820672;
    public static int google_crash_reporting_api_key = 2131820673;
    public static int google_storage_bucket = 2131820674;
    public static int project_id = 2131820675;
  }

  public static final class style {
    private style() {}

    public static int AlvevikLaunch = 2131886273;
    public static int AlvevikLaunchBase = 2131886274;
    public static int AlvevikRuntimeDark = 2131886275;
    public static int AlvevikRuntimeLight = 2131886276;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2132017153;
    public static int share_paths = 2132017154;
    public static int update_paths = 2132017155;
  }
}
