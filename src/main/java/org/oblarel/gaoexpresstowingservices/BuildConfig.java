package org.oblarel.gaoexpresstowingservices;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
