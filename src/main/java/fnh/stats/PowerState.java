/*
 * Marks which cap, if any, last shaped PowerGun's chosen shot power.
 */
package fnh.stats;

enum PowerState{
    NORMAL,
    KILL,
    FLOOR,
    DEAD
}
