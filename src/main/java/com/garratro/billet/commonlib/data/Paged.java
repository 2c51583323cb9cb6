/*
 * One page of a server list. The list endpoints answer with the page items under "content" and
 * the paging counters beside them; callers read only content.
 */
package com.garratro.billet.commonlib.data;

import java.util.ArrayList;
import java.util.List;

public class Paged<T> {
    public List<T> content = new ArrayList<>();
    public long totalElements;
    public int totalPages;

    public Paged() {
    }
}
