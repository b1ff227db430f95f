/*
 * Two callbacks a component implements: a no-argument update and a handler for scanned-robot
 * events.
 */
package fnh.a.listener;

import robocode.ScannedRobotEvent;

public interface Listener {
    void update();

    void onScanned(ScannedRobotEvent event);
}
