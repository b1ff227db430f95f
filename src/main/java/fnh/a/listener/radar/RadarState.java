/*
 * States the radar sweeper moves through; only a scan leads to LOCK.
 */
package fnh.a.listener.radar;

enum RadarState {
    INIT, STARTUP, SEARCH, LOCK
}
