/*
 * What the stop-to-stop path search minimises: TIME, the travel time (riding and walking).
 */
package com.garratro.billet.clientv2.control;

public enum SearchMode {
    TIME
}
