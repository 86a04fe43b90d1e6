/*
 * Declares the four Earth tracker modes as an enum.
 */
package ru.melredor.orbita;

/** The Earth tracker's modes, which SpaceTracker names; the TV app plays none of them. */
final class EarthTracker {
    enum Mode { TEA, WORKSHOP, WEATHER, CITY }
}
