/*
 * A demo fare payment of the dashboard's locally generated data: when, how much (in minor units), cash or not, and the clippie, bus, merchant and route it was taken on.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Transient;
import io.objectbox.relation.ToOne;
import java.util.Date;

@Entity
public class DummyTransaction {
    @Id
    public long id;
    public Date date;
    public int amount;
    public boolean cash;
    public ToOne<DummyClippie> clippie = new ToOne<>(this, DummyTransactionEntityInfo.clippieRelation);
    public ToOne<DummyBus> bus = new ToOne<>(this, DummyTransactionEntityInfo.busRelation);
    public ToOne<DummyMerchant> merchant = new ToOne<>(this, DummyTransactionEntityInfo.merchantRelation);
    public ToOne<DummyRoute> route = new ToOne<>(this, DummyTransactionEntityInfo.routeRelation);
    /** Set by ObjectBox; the relations resolve through it. */
    @Transient
    transient BoxStore __boxStore;

    public DummyTransaction() {
    }
}
