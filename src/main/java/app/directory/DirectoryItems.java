/*
 * The directory screen's table: the stops of the city's transport network as the app keeps them
 * (ObjectBox ServiceStopRaw, loaded with the trip history), one stop a row, 20 rows a page.
 */
package app.directory;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.ServiceStopRaw;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

import directory.DirectoryDataSource;
import io.objectbox.Box;

public class DirectoryItems implements DirectoryDataSource {
    static final int PAGE_SIZE = 20;
    private static final int[] COLUMNS = {R.string.f_directory_col_id, R.string.f_directory_col_name, R.string.f_directory_col_short};

    private Box<ServiceStopRaw> box() {
        return App.getBoxStore().boxFor(ServiceStopRaw.class);
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnTitle(int column) {
        return App.getContext().getString(COLUMNS[column]);
    }

    /**
     * At least one page, so an empty directory shows its header and "1 of 1".
     */
    @Override
    public int getPageCount() {
        long count = box().count();
        return (int) Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    @Override
    public List<String[]> getPageRows(int page) {
        List<String[]> rows = new ArrayList<>();
        for (ServiceStopRaw stop : box().query().build().find((long) page * PAGE_SIZE, PAGE_SIZE)) {
            rows.add(new String[]{String.valueOf(stop.id), stop.name, stop.shortName == null ? "" : stop.shortName});
        }
        return rows;
    }
}
