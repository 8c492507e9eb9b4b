package com.torviRio;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001d;
    public static int default_web_client_id = 0x7f0e0064;
    public static int facebook_app_id = 0x7f0e0065;
    public static int facebook_client_token = 0x7f0e0066;
    public static int fb_login_protocol_scheme = 0x7f0e006a;
    public static int firebase_database_url = 0x7f0e006c;
    public static int gcm_defaultSenderId = 0x7f0e006d;
    public static int google_api_key = 0x7f0e006e;
    public static int google_app_id = 0x7f0e006f;
    public static int google_crash_reporting_api_key = 0x7f0e0070;
    public static int google_storage_bucket = 0x7f0e0071;
    public static int project_id = 0x7f0e0084;
  }

  public static final class drawable {
    private drawable() {}

    public static int rn_edit_text_material = 0x7f07009b;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f090005;
    public static int react_native_inspector_proxy_port = 0x7f090006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0007;
  }

  public static final class xml {
    private xml() {}

    public static int accessory_filter = 0x7f110000;
    public static int device_filter = 0x7f110001;
  }
}
