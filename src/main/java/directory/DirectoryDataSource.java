/*
 * A paged table for DirectoryView: its column titles and, per page, the rows as arrays of cell
 * texts. getPageRows may be called off the main thread.
 */
package directory;

import java.util.List;

public interface DirectoryDataSource {
    int getColumnCount();

    String getColumnTitle(int column);

    int getPageCount();

    List<String[]> getPageRows(int page);
}
