/*
 * A demo conductor (clippie) of the dashboard's locally generated data, working on one bus.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Transient;
import io.objectbox.relation.ToOne;

@Entity
public class DummyClippie {
    @Id
    public long id;
    public String name;
    public ToOne<DummyBus> bus = new ToOne<>(this, DummyClippieEntityInfo.busRelation);
    /** Set by ObjectBox; the relations resolve through it. */
    @Transient
    transient BoxStore __boxStore;

    public DummyClippie() {
    }

    public DummyClippie(String name) {
        this.name = name;
    }
}
