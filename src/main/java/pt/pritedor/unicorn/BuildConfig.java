package pt.pritedor.unicorn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pt.pritedor.unicornmm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mm";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "1.5.52";
  public static final String hdServerName = "Produção";
  public static final boolean isStaticEntity = true;
  public static final String customer = "MM";
}
