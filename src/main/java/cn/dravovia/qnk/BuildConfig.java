package cn.dravovia.qnk;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
