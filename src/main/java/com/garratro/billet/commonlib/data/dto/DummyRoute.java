/*
 * A demo route of the dashboard's locally generated data, with the buses that run on it (a backlink of DummyBus.route).
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Backlink;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Transient;
import io.objectbox.relation.ToMany;

@Entity
public class DummyRoute {
    @Id
    public long id;
    public String name;
    @Backlink(to = "route")
    public ToMany<DummyBus> buses = new ToMany<>(this, DummyRouteEntityInfo.busesRelation);
    /** Set by ObjectBox; the relations resolve through it. */
    @Transient
    transient BoxStore __boxStore;

    public DummyRoute() {
    }

    public DummyRoute(String name) {
        this.name = name;
    }
}
