package space.telrito.bezpecko;

/**
 * Convenience class that offers shortcut accessors to
 * resources in the app.
 */
public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 2131623941;

    private style() {}
  }
}
