/*
 * Marks a route as a favorite, kept in ObjectBox as the route id only.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class RouteDtoFav {

    public long id;
    public long routeId;

    public RouteDtoFav() {
    }

    public RouteDtoFav(long id, long routeId) {
        this.id = id;
        this.routeId = routeId;
    }
}
