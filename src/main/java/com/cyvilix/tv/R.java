package com.cyvilix.tv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int btn_tv_text = 2130771968;
    public static int fh_accent = 2130771969;
    public static int fh_bg = 2130771970;
    public static int fh_border = 2130771971;
    public static int fh_danger = 2130771972;
    public static int fh_muted = 2130771973;
    public static int fh_primary = 2130771974;
    public static int fh_surface = 2130771975;
    public static int fh_text = 2130771976;
    public static int ic_launcher_background = 2130771977;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 2130837504;
    public static int btn_tv = 2130837505;
    public static int card_tv = 2130837506;
    public static int edit_tv = 2130837507;
    public static int ic_launcher_foreground = 2130837508;
    public static int ic_stat_tv = 2130837509;
  }

  public static final class id {
    private id() {}

    public static int autostart_fix = 2130903040;
    public static int autostart_status = 2130903041;
    public static int error = 2130903042;
    public static int error_countdown = 2130903043;
    public static int error_detail = 2130903044;
    public static int error_retry = 2130903045;
    public static int error_settings = 2130903046;
    public static int kiosk_status = 2130903047;
    public static int kiosk_toggle = 2130903048;
    public static int prompt = 2130903049;
    public static int prompt_body = 2130903050;
    public static int prompt_primary = 2130903051;
    public static int prompt_secondary = 2130903052;
    public static int prompt_title = 2130903053;
    public static int reset = 2130903054;
    public static int save = 2130903055;
    public static int update_check = 2130903056;
    public static int update_install = 2130903057;
    public static int update_status = 2130903058;
    public static int url = 2130903059;
    public static int url_error = 2130903060;
    public static int version = 2130903061;
    public static int webview_container = 2130903062;
  }

  public static final class layout {
    private layout() {}

    public static int activity_player = 2130968576;
    public static int activity_settings = 2130968577;
    public static int view_error = 2130968578;
    public static int view_prompt = 2130968579;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131034112;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131099648;
    public static int channel_description = 2131099649;
    public static int channel_name = 2131099650;
    public static int error_brand = 2131099651;
    public static int error_countdown = 2131099652;
    public static int error_detail = 2131099653;
    public static int error_hint = 2131099654;
    public static int error_retry = 2131099655;
    public static int error_retrying = 2131099656;
    public static int error_settings = 2131099657;
    public static int error_title = 2131099658;
    public static int notification_text = 2131099659;
    public static int notification_title = 2131099660;
    public static int prompt_autostart_body = 2131099661;
    public static int prompt_autostart_primary = 2131099662;
    public static int prompt_autostart_title = 2131099663;
    public static int prompt_later = 2131099664;
    public static int prompt_update_body = 2131099665;
    public static int prompt_update_primary = 2131099666;
    public static int prompt_update_title = 2131099667;
    public static int settings_autostart_adb = 2131099668;
    public static int settings_autostart_blocked = 2131099669;
    public static int settings_autostart_fix = 2131099670;
    public static int settings_autostart_ok = 2131099671;
    public static int settings_kiosk_off = 2131099672;
    public static int settings_kiosk_on = 2131099673;
    public static int settings_kiosk_pending = 2131099674;
    public static int settings_kiosk_turn_off = 2131099675;
    public static int settings_kiosk_turn_on = 2131099676;
    public static int settings_reset = 2131099677;
    public static int settings_reset_done = 2131099678;
    public static int settings_save = 2131099679;
    public static int settings_startup = 2131099680;
    public static int settings_tips = 2131099681;
    public static int settings_title = 2131099682;
    public static int settings_update_check = 2131099683;
    public static int settings_update_checking = 2131099684;
    public static int settings_update_downloading = 2131099685;
    public static int settings_update_failed = 2131099686;
    public static int settings_update_idle = 2131099687;
    public static int settings_update_install = 2131099688;
    public static int settings_update_installing = 2131099689;
    public static int settings_update_ready = 2131099690;
    public static int settings_update_unknown_sources = 2131099691;
    public static int settings_update_unknown_sources_adb = 2131099692;
    public static int settings_update_uptodate = 2131099693;
    public static int settings_updates = 2131099694;
    public static int settings_url_error = 2131099695;
    public static int settings_url_label = 2131099696;
    public static int settings_version = 2131099697;
  }

  public static final class style {
    private style() {}

    public static int Theme_CyvilixTV = 2131165184;
    public static int TvButton = 2131165185;
  }
}
