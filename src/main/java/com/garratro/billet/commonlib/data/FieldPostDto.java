/*
 * Body of the user fields endpoints: the user's field list under "fields", both as read from
 * api/v2/user/fields and as posted or deleted there.
 */
package com.garratro.billet.commonlib.data;

import java.util.ArrayList;
import java.util.List;

public class FieldPostDto {
    public List<FieldDto> fields;

    public FieldPostDto() {
    }

    /**
     * Wraps a copy of the list, so later changes to the caller's list do not change the body.
     */
    public static FieldPostDto create(List<FieldDto> fields) {
        FieldPostDto dto = new FieldPostDto();
        dto.fields = fields == null ? new ArrayList<>() : new ArrayList<>(fields);
        return dto;
    }
}
