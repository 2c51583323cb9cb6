/*
 * An account as the server sends it (api/v2/accounts) and as it is posted back on create and
 * edit. Ids travel as text; amounts are in minor units.
 */
package com.garratro.billet.commonlib.data.common;

public class AccountRaw {
    public String id;
    public String name;
    public String number;
    public String type;
    public long balance;
    public String currency;
    public int status;
    public Long limit;
    public boolean active;

    public AccountRaw() {
    }
}
