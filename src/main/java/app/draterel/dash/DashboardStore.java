/*
 * Keeps the most recently parsed dashboard Root in one instance, created on the first getInstance
 * call, so the dashboard screen can redraw from it without a new server request.
 */
package app.draterel.dash;

import com.garratro.billet.clientv2.uzdash.EventCountSet;
import com.garratro.billet.clientv2.uzdash.Root;

import java.util.List;

public class DashboardStore {

    List<EventCountSet> eventCountSets;

    private static DashboardStore instance;

    public static DashboardStore getInstance(){
        if(instance == null){
            instance = new DashboardStore();
        }
        return instance;
    }

    private Root root;

    public Root getRoot() {
        return root;
    }

    public void setRoot(Root root) {
        this.root = root;
    }
}
