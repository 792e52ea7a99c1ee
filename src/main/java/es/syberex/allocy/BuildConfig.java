package es.syberex.allocy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LEGAL_TERMS = "https://vendor.example/Legal/terminos-app.html";
  public static final String APPLICATION_ID = "es.syberex.allocy.app.oplus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "orangeApp";
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "8.1.2";
  public static final String CONFIG_TERMINAL = "https://support.vendor.example/terminales.php";
  public static final String SUPPORT_WEB = "https://support.vendor.example/";
  public static final String SMS_ADDRESS = "OPLUS";
  public static final String WS_URL = "https://api.backend.example/";
  public static final String WEBAPP_URL = "https://vendor.example/#/home/";
}
