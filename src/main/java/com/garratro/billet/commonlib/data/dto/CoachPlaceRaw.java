/*
 * A seat place of a coach (servicePoints/coaches), kept flat in the local store with its coach id.
 * The place position on the coach plan is x, y in plan cells.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class CoachPlaceRaw {
    @Id(assignable = true)
    public long id;
    public long coachId;
    public String number;
    public String type;
    public int x;
    public int y;

    public CoachPlaceRaw() {
    }
}
