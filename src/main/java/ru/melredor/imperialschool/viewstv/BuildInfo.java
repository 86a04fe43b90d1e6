/*
 * Exposes the build's version string and integer build code as constants.
 */
package ru.melredor.imperialschool.viewstv;

public final class BuildInfo {
    public static final String VERSION = "0.7.0";
    public static final int CODE = 12;
}
