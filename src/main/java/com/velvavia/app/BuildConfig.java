package com.velvavia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvavia.app";
  public static final String BUILD_TYPE = "release";
  public static final String SITE_URL = "https://portal.example/";
  public static final String[] TRUSTED_WEB_ORIGINS = new String[] {
    "https://portal.example",
    "https://mirror-b.example",
  };
  public static final String VERSION_NAME = "1.0.13";
  public static final int VERSION_CODE = 14;
  public static final String[] ENTRY_CONFIG_URLS = new String[] {
    "https://portal.example/android/entry.json",
    "https://mirror-a.example/entry.json",
  };
  public static final String ENTRY_CONFIG_PUBLIC_KEY =
    "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwmv0rVq1Vs8nS36gyp0YAvCAHfHYi/XsqfDycCttfnO9VBKl2y3/zI/l5QQuIydYFoFLL/1BxNzODVt6/AW1OGL81r+O8pc4U6R4pLO92cG/KhcpL+Vmu07lPs4M/lqHpA5cspTmiQwXxWwHTbcbdwnnNWYZ7Ijtj5LX4OcdGcangUXja2DEyG3oh3BVWLnko9B8D5T00VLizRuXSag40Xnu74ujANbRAznuxi4QRgvzZTbxqTczYcYLS5u/Bcbd6NKtS1XFtx5MPE9+DMB3CkW7HEKPhm53uketR8BFlV6V5NPXLz9zkfRE72qGPlqCpZJd+VS+yuqEXpphEPrJ6LKzVcVUTurzihIw2VieH9K0rgnL86tPJrnJiwTYVWobQ8TWUp2hs7dEO3BusAjDt3B3XnSXPsjAio9AAJolMFBX79/q0Gwx40D7C7EKXzt7LHY5Gxp4AHprvq675MhRGWzPxPI3svPE4wsNN3sBgb6psVK+8rDncWT3u2eztB4hAgMBAAE=";
  public static final String ENTRY_PROTOCOL_APPLICATION_ID = "com.velvavia.app";
  public static final String ENTRY_ASSET_STATEMENTS_URL =
    "https://portal.example/android/trusted-origins.json";

  public static final String[] ENTRY_ASSET_STATEMENTS_URLS = new String[] {
    "https://portal.example/android/trusted-origins.json",
    "https://mirror-a.example/trusted-origins.json",
  };
}
