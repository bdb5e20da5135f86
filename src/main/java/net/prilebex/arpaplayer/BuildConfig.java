package net.prilebex.arpaplayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
