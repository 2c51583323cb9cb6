/*
 * A coach of the servicePoints/coaches list with its seat places.
 */
package com.garratro.billet.commonlib.data.dto;

import java.util.List;

public class CoachRaw {
    public long id;
    public String name;
    public List<CoachPlaceRaw> places;

    public CoachRaw() {
    }
}
