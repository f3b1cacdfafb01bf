package pl.meldalia.autostop.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
