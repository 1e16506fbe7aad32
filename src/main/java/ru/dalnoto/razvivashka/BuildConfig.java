package ru.dalnoto.razvivashka;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
