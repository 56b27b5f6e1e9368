/*
 * Holds integer values in eight nested classes named after Android resource kinds: string, color,
 * drawable, mipmap, xml, style, layout and id. Each class, outer and nested, has only a private
 * constructor, so none can be instantiated and the values are reached as static fields. The fields
 * are public static but not final, so they are not compile-time constants: every read fetches the
 * current value, any code in the process can reassign one and every later reader sees the change,
 * and none can serve as a switch case label or annotation argument.
 */
package com.cyteto.service;

public final class Resources {
  private Resources() {}

  /**
   * UI text entries, grouped by name prefix: splash_, offline_, update_ and upd_, share_,
   * store_listing, perm_, live_, customer_loc_ and notif_, plus app_name.
   */
  public static final class string {
    private string() {}

    /**
     * Declaration order does not follow value order (offline_title holds a larger value than
     * offline_subtitle, which is larger than offline_server_subtitle), so an entry must never be
     * found by stepping from a neighbour.
     */
    public static int app_name = 2131755036;
    public static int splash_subline = 2131755232;
    public static int splash_tagline = 2131755233;
    public static int offline_title = 2131755196;
    public static int offline_subtitle = 2131755195;
    public static int offline_server_subtitle = 2131755194;
    public static int offline_retry = 2131755193;
    public static int update_title = 2131755252;
    public static int update_subtitle = 2131755251;
    public static int update_now = 2131755250;
    public static int update_later = 2131755249;
    public static int share_app_chooser = 2131755226;
    public static int share_preparing = 2131755228;
    public static int share_preparing_sub = 2131755229;
    public static int store_listing_title = 2131755235;
    public static int share_error_title = 2131755227;
    public static int upd_perm_title = 2131755244;
    public static int upd_perm_sub = 2131755243;
    public static int upd_close = 2131755237;
    public static int upd_allow = 2131755236;
    public static int upd_connecting = 2131755238;
    public static int upd_downloading = 2131755239;
    public static int upd_progress_fmt = 2131755245;
    public static int upd_ready_title = 2131755247;
    public static int upd_ready_sub = 2131755246;
    public static int upd_install = 2131755241;
    public static int upd_retry = 2131755248;
    public static int upd_error_title = 2131755240;
    public static int upd_latest = 2131755242;
    /**
     * The perm_ entries come in pairs, a short name and a _desc partner, for notif, loc, bg_loc,
     * cam, files and all_set; the rest stand alone.
     */
    public static int perm_enable_step = 2131755210;
    public static int perm_step_fmt = 2131755221;
    public static int perm_enable_fmt = 2131755209;
    public static int perm_notif = 2131755217;
    public static int perm_notif_desc = 2131755218;
    public static int perm_loc = 2131755213;
    public static int perm_loc_desc = 2131755214;
    public static int perm_bg_loc = 2131755204;
    public static int perm_bg_loc_desc = 2131755205;
    public static int perm_cam = 2131755206;
    public static int perm_cam_desc = 2131755207;
    public static int perm_files = 2131755211;
    public static int perm_files_desc = 2131755212;
    public static int perm_all_set = 2131755202;
    public static int perm_all_set_desc = 2131755203;
    public static int perm_ready = 2131755219;
    public static int perm_settings = 2131755220;
    public static int perm_need_all = 2131755215;
    public static int perm_need_foreground_loc = 2131755216;
    public static int perm_continue_home = 2131755208;
    /**
     * Two notification groups share this block: live_ and customer_loc_ each have a channel name,
     * a title and a body, and live_ alone adds a stop entry.
     */
    public static int live_channel_name = 2131755085;
    public static int live_notif_title = 2131755088;
    public static int live_notif_body = 2131755086;
    public static int live_notif_stop = 2131755087;
    public static int customer_loc_channel = 2131755073;
    public static int customer_loc_notif_title = 2131755075;
    public static int customer_loc_notif_body = 2131755074;
    public static int notif_channel_messages = 2131755189;
    public static int notif_channel_messages_desc = 2131755190;
    public static int notif_default_body = 2131755191;
    public static int notif_summary = 2131755192;
  }

  /**
   * Seven colour entries, each named with the edoor_ prefix.
   */
  public static final class color {
    private color() {}

    public static int edoor_green = 2131034215;
    public static int edoor_red = 2131034218;
    public static int edoor_amber = 2131034212;
    public static int edoor_ink = 2131034216;
    public static int edoor_muted = 2131034217;
    public static int edoor_cream = 2131034213;
    public static int edoor_cream_muted = 2131034214;
  }

  /**
   * Twelve entries; the splash_ and perm_ names echo the splash and permission groups listed in
   * the id class.
   */
  public static final class drawable {
    private drawable() {}

    public static int ic_edoor_app = 2131165348;
    public static int ic_edoor_app_fg = 2131165349;
    public static int ic_edoor_splash = 2131165350;
    public static int ic_stat_edoor = 2131165361;
    public static int splash_bg = 2131165437;
    public static int splash_glow = 2131165438;
    public static int splash_logo_circle = 2131165440;
    public static int splash_logo_bg = 2131165439;
    public static int splash_progress = 2131165441;
    public static int perm_icon_circle = 2131165436;
    public static int perm_card_bg = 2131165435;
    public static int ic_launcher_foreground = 2131165352;
  }

  /**
   * Two launcher entries, plain and round.
   */
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131951616;
    public static int update_paths = 2131951617;
  }

  /**
   * Two theme entries; Theme_EdoorService_Splash is a separate value, not derived from
   * Theme_EdoorService.
   */
  public static final class style {
    private style() {}

    public static int Theme_EdoorService_Splash = 2131821096;
    public static int Theme_EdoorService = 2131821095;
  }

  /**
   * Three layouts; activity_splash follows the view-binding naming that yields the
   * ActivitySplashBinding class SplashActivity inflates.
   */
  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
    public static int activity_splash = 2131427358;
    public static int activity_permissions = 2131427357;
  }

  /**
   * View entries; the splash* names match the binding fields SplashActivity reads, such as
   * splashGlow and splashContent, while offline* and update* form their own prefix groups.
   */
  public static final class id {
    private id() {}

    public static int webView = 2131231251;
    public static int progress = 2131231090;
    public static int webFrame = 2131231250;
    public static int navBarBg = 2131231028;
    public static int statusBarBg = 2131231170;
    public static int offlineView = 2131231052;
    public static int offlineTitle = 2131231051;
    public static int offlineSubtitle = 2131231050;
    public static int offlineRetryBtn = 2131231048;
    public static int offlineSpinner = 2131231049;
    public static int updateCard = 2131231235;
    public static int updateTitle = 2131231239;
    public static int updateSubtitle = 2131231238;
    public static int updateDismissBtn = 2131231236;
    public static int updateBtn = 2131231234;
    public static int updateProgress = 2131231237;
    public static int splashGlow = 2131231146;
    public static int splashLogoWrap = 2131231148;
    public static int splashLogo = 2131231147;
    public static int splashTitle = 2131231153;
    public static int splashTagline = 2131231152;
    public static int splashSub = 2131231151;
    public static int splashProgress = 2131231149;
    public static int splashRoot = 2131231150;
    public static int splashContent = 2131231145;
    /**
     * permRoot, stepDots, permCard, permIconWrap and the step* and btn* entries form the
     * permission-step group by name; root stands alone without a prefix.
     */
    public static int permRoot = 2131231085;
    public static int stepDots = 2131231173;
    public static int permCard = 2131231083;
    public static int permIconWrap = 2131231084;
    public static int stepIcon = 2131231174;
    public static int stepCounter = 2131231171;
    public static int stepTitle = 2131231175;
    public static int stepDesc = 2131231172;
    public static int btnEnableStep = 2131230821;
    public static int btnContinue = 2131230820;
    public static int root = 2131231102;
  }
}
