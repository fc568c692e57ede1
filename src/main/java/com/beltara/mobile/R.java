package com.beltara.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int assets_edprev_cinema = 2131165263;
    public static int assets_edprev_fun = 2131165264;
    public static int assets_edprev_hype = 2131165265;
    public static int assets_edprev_luxe = 2131165266;
    public static int assets_edprev_quick = 2131165267;
    public static int assets_edprev_soft = 2131165268;
    public static int assets_edprev_standard = 2131165269;
    public static int assets_ic_alert = 2131165270;
    public static int assets_ic_back = 2131165271;
    public static int assets_ic_chat = 2131165272;
    public static int assets_ic_check = 2131165273;
    public static int assets_ic_clock = 2131165274;
    public static int assets_ic_coins = 2131165275;
    public static int assets_ic_download = 2131165276;
    public static int assets_ic_external = 2131165277;
    public static int assets_ic_eye = 2131165278;
    public static int assets_ic_film = 2131165279;
    public static int assets_ic_gift = 2131165280;
    public static int assets_ic_image = 2131165281;
    public static int assets_ic_key = 2131165282;
    public static int assets_ic_license = 2131165283;
    public static int assets_ic_mic = 2131165284;
    public static int assets_ic_music = 2131165285;
    public static int assets_ic_next = 2131165286;
    public static int assets_ic_package = 2131165287;
    public static int assets_ic_play = 2131165288;
    public static int assets_ic_plus = 2131165289;
    public static int assets_ic_refresh = 2131165290;
    public static int assets_ic_scissors = 2131165291;
    public static int assets_ic_share = 2131165292;
    public static int assets_ic_shield = 2131165293;
    public static int assets_ic_sliders = 2131165294;
    public static int assets_ic_sparkles = 2131165295;
    public static int assets_ic_stop = 2131165296;
    public static int assets_ic_trash = 2131165297;
    public static int assets_ic_wand = 2131165298;
    public static int assets_ui_hero = 2131165299;
    public static int assets_ui_modeedit = 2131165300;
    public static int assets_ui_modeproduct = 2131165301;
    public static int assets_ui_modetalk = 2131165302;
    public static int rn_edit_text_material = 2131165337;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131296260;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_background = 2131492865;
    public static int ic_launcher_foreground = 2131492866;
    public static int ic_launcher_round = 2131492867;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131558400;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623965;
    public static int react_native_dev_server_ip = 2131624020;
    public static int shopee_access_desc = 2131624024;
    public static int shopee_access_label = 2131624025;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131689479;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131820544;
    public static int network_security_config = 2131820545;
    public static int shopee_access = 2131820547;
  }
}
