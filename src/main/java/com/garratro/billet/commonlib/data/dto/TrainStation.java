/*
 * A train station kept in ObjectBox with its name and time zone.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class TrainStation {

    public long id;

    public String name;

    /**
     * Time zone id of the station, in which its departure times are given.
     */
    public String timeZone;

    public TrainStation() {
    }
}
