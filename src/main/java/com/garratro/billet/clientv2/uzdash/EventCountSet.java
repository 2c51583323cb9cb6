/*
 * The event statistics of one object (a carrier, route, vehicle and so on, named by objectType and
 * objectName): the number of passes, the totals per payment type and the breakdown into the
 * objects below it.
 */
package com.garratro.billet.clientv2.uzdash;

public class EventCountSet extends Root {
    public String objectType;
    public String objectName;
    public long passCount;
}
