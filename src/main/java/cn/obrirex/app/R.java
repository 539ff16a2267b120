package cn.obrirex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int icon=0x7f0700c7;
    public static int push=0x7f0700e0;
    public static int splash=0x7f0700f1;
    public static int splash_for_android11=0x7f0700f2;

    private drawable() {}
  }

  public static final class string {
    public static int app_name=0x7f11001c;

    private string() {}
  }

  public static final class style {
    public static int DCloudActivityTheme=0x7f1200a5;
    public static int DCloudActivityWithSPlashTheme=0x7f1200ae;
    public static int DCloudSplashTheme=0x7f1200af;
    public static int DCloudTranslucentTheme=0x7f1200b2;

    private style() {}
  }
}
