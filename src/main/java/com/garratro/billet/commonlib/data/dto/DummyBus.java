/*
 * A demo bus of the dashboard's locally generated data: it belongs to a merchant, runs on a route and carries clippies (a backlink of DummyClippie.bus).
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Backlink;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Transient;
import io.objectbox.relation.ToMany;
import io.objectbox.relation.ToOne;

@Entity
public class DummyBus {
    @Id
    public long id;
    public String name;
    public ToOne<DummyMerchant> merchant = new ToOne<>(this, DummyBusEntityInfo.merchantRelation);
    public ToOne<DummyRoute> route = new ToOne<>(this, DummyBusEntityInfo.routeRelation);
    @Backlink(to = "bus")
    public ToMany<DummyClippie> clippies = new ToMany<>(this, DummyBusEntityInfo.clippiesRelation);
    /** Set by ObjectBox; the relations resolve through it. */
    @Transient
    transient BoxStore __boxStore;

    public DummyBus() {
    }

    public DummyBus(String name) {
        this.name = name;
    }
}
