/*
 * A stop of the services/stops list, kept in the local store by its server id so trip details can
 * name their stops.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class ServiceStopRaw {
    @Id(assignable = true)
    public long id;
    public String name;
    public String shortName;

    public ServiceStopRaw() {
    }

    public String getName() {
        return name;
    }
}
