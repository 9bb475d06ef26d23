package cn.brirovia.holidaycards.international;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
