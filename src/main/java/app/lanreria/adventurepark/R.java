package app.lanreria.adventurepark;

/** Resource identifiers. */
public final class R {
  public static final class mipmap { public static final int ic_launcher = 0x7F020000; }
  public static final class drawable { public static final int ic_notification = 0x7F010000; }
  public static final class string { public static final int app_name = 0x7F030000; }
  public static final class style {
    public static final int AppTheme = 0x7F040000;
    public static final int AppThemeColored = 0x7F040001;
    public static final int AppThemeOcean = 0x7F040004;
    public static final int AppThemeForest = 0x7F040002;
    public static final int AppThemeLilac = 0x7F040003;
    public static final int AppThemeRed = 0x7F040005;
  }
}
