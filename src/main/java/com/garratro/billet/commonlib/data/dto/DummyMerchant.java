/*
 * A demo carrier (merchant) of the dashboard's locally generated data.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class DummyMerchant {
    @Id
    public long id;
    public String name;

    public DummyMerchant() {
    }

    public DummyMerchant(String name) {
        this.name = name;
    }
}
