package com.fenbelia.fm;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_android_gms_fonts_certs = 0x7f010000;

    public static int com_google_android_gms_fonts_certs_dev = 0x7f010001;

    public static int com_google_android_gms_fonts_certs_prod = 0x7f010002;
  }

  public static final class drawable {
    private drawable() {}

    public static int og = 0x7f05001d;

    public static int wm = 0x7f05001e;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Radio61 = 0x7f0a000d;
  }
}
