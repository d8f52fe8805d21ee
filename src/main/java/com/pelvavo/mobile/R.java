package com.pelvavo.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f050061;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f070096;

    public static int ic_splash_blank = 0x7f0700a2;

    public static int calnevia_donation_qr = 0x7f0700bc;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_CalneVia = 0x7f0f02d8;

    public static int Theme_CalneViaRuntime = 0x7f0f02db;

    public static int Theme_CalneVia_Starting = 0x7f0f02d9;

    public static int Theme_CalneVia_WebPreview_Dark = 0x7f0f02da;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110001;

    public static int data_extraction_rules = 0x7f110002;

    public static int file_paths = 0x7f110003;
  }
}
