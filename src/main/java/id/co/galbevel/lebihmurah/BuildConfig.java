package id.co.galbevel.lebihmurah;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
