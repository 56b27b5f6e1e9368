package com.cyteto.service;

/**
 * The portal's origin, which the API clients and the updater talk to: https://portal.clinic.example
 * unless the JVM system property edoor.portal.origin points elsewhere (read once, at class load).
 */
public final class Constants {
    public static final String ORIGIN =
            System.getProperty("edoor.portal.origin", "https://portal.clinic.example");

    private Constants() {}
}
