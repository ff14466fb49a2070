package dev.alvevik.alpha;

public final class BuildConfig {
  // This avoids compiler warnings where we have BuildConfig.DEBUG false.
  @SuppressWarnings("PointlessBooleanExpression")
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "chat.alvevik";
  public static final String BUILD_TYPE = "debug";
  public static final String HISTORY_GENERATION = "public-interop-v2-20261108";
  public static final boolean MAM_GROUP_TRIAL = true;
  public static final boolean MAM_DIRECT_TRIAL = false;
  public static final boolean SERVER_SELECTION = false;
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "0.24.1";
}
