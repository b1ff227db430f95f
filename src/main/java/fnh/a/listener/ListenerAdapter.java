/*
 * Gives both Listener callbacks empty bodies, so a subclass overrides only the ones it needs.
 */
package fnh.a.listener;

import robocode.ScannedRobotEvent;

public class ListenerAdapter implements Listener {
    @Override
    public void update() {

    }

    @Override
    public void onScanned(ScannedRobotEvent event) {

    }
}
