package com.alveno.nim;

/**
 * Settings of this build.
 */
public class Config {
    /**
     * The environment this build is for (development, testing, pre-release or production); it
     * picks the hosts the app talks to.
     */
    public static final String NODE_ENV = "production";
}
