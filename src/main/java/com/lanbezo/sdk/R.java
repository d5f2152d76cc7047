package com.lanbezo.sdk;

public final class R {
  public static final class attr {
    public static final int density = 2130771969;
    public static final int scale = 2130771968;
  }
  public static final class color {
    public static final int blue = 2131165186;
    public static final int darkgray = 2131165185;
    public static final int orange = 2131165189;
    public static final int transparent = 2131165184;
    public static final int white = 2131165187;
    public static final int yellow = 2131165188;
  }
  public static final class drawable {
    public static final int activity_base_back = 2130837504;
    public static final int activity_base_btn_blue = 2130837505;
    public static final int activity_base_btn_blue_pressed = 2130837506;
    public static final int activity_base_btn_blue_selector = 2130837507;
    public static final int activity_base_btn_orange = 2130837508;
    public static final int activity_base_btn_orange_pressed = 2130837509;
    public static final int activity_base_btn_orange_selector = 2130837510;
    public static final int activity_base_editor_selector = 2130837512;
    public static final int activity_base_frame = 2130837513;
    public static final int activity_base_frame_selected = 2130837514;
    public static final int activity_base_selector = 2130837515;
    public static final int ic_launcher = 2130837560;
  }
  public static final class id {
    public static final int activity_login_back = 2131296314;
    public static final int activity_login_logout = 2131296319;
    public static final int activity_login_password = 2131296317;
    public static final int activity_login_regist = 2131296320;
    public static final int activity_login_submit = 2131296318;
    public static final int activity_login_title = 2131296315;
    public static final int activity_login_titlebar = 2131296313;
    public static final int activity_login_username = 2131296316;
    public static final int activity_regist_back = 2131296364;
    public static final int activity_regist_email = 2131296370;
    public static final int activity_regist_marketcatalog = 2131296371;
    public static final int activity_regist_password = 2131296367;
    public static final int activity_regist_repassword = 2131296368;
    public static final int activity_regist_submit = 2131296372;
    public static final int activity_regist_tel = 2131296369;
    public static final int activity_regist_title = 2131296365;
    public static final int activity_regist_titlebar = 2131296363;
    public static final int activity_regist_username = 2131296366;
  }
  public static final class layout {
    public static final int activity_login = 2130903052;
    public static final int activity_regist = 2130903064;
  }
  public static final class string {
    public static final int app_name = 2131034112;
  }
  public static final class style {
    public static final int AppBaseTheme = 2131099648;
    public static final int AppTheme = 2131099649;
    public static final int loginDialog = 2131099650;
  }
  public static final class styleable {
    public static final int[] AsyncImageView = { 0x7f010000, 0x7f010001 };
    public static final int AsyncImageView_density = 1;
    public static final int AsyncImageView_scale = 0;
  }
}
