/*
 * Shows saved traveller profiles, each row with a name, the main document and a gender, plus a
 * popup menu for editing or deleting. setPersons replaces the list and deletePerson shrinks it;
 * both run the change on the main thread, posting it there when called from another thread. Rows
 * are recycled through a holder kept in the view's tag, and the holder forwards menu choices to
 * the ProfileListener.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public final class ProfileAdapter extends ArrayAdapter<TrainPerson> {

    private final ProfileListener listener;

    public interface ProfileListener {
        void onEdit(TrainPerson person);

        void onDelete(TrainPerson person);
    }

    public ProfileAdapter(@NonNull final Context context, @NonNull final ProfileListener listener) {
        // Starts with an empty list, so no rows appear until setPersons is called.
        super(context, R.layout.item_profile, new ArrayList<>());
        this.listener = listener;
    }

    public void removePerson(final TrainPerson person) {
        remove(person);
    }

    /**
     * Runs inline on the main thread and is posted otherwise, so the ArrayAdapter's list is
     * changed only there.
     */
    public void deletePerson(TrainPerson person) {
        final Runnable runnable = () -> removePerson(person);
        if (ViewUtils.isMainThread()) {
            runnable.run();
        } else {
            ViewUtils.runOnMainThread(runnable);
        }
    }

    private void replaceAll(final List<TrainPerson> persons) {
        // Clearing before adding means the shown list is exactly the given one, with no entries
        // left over from before.
        clear();
        addAll(persons);
    }

    public void setPersons(List<TrainPerson> persons) {
        final Runnable runnable = () -> replaceAll(persons);
        if (ViewUtils.isMainThread()) {
            runnable.run();
        } else {
            ViewUtils.runOnMainThread(runnable);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ProfileAdapter.ProfileViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_profile, parent, false);
            holder = new ProfileAdapter.ProfileViewHolder(convertView);
        } else {
            // A recycled row already carries its holder in its tag, which is set below on every
            // call.
            holder = (ProfileAdapter.ProfileViewHolder) convertView.getTag();
        }
        final TrainPerson person = getItem(position);
        // A null item leaves the recycled row showing its previous data.
        if (person != null) {
            holder.bind(person);
        }
        convertView.setTag(holder);
        return convertView;
    }

    private class ProfileViewHolder {
        private final TextView nameView;
        private final TextView idView;
        private final TextView contactView;
        private final ImageButtonAccent menuButton;
        /**
         * The person last bound to this holder. Menu choices act on it, so once the row is
         * recycled they refer to the new row's person.
         */
        private TrainPerson person;
        // Keeps the menu from being opened again while it is already shown
        private boolean menuShowing = false;

        public ProfileViewHolder(View view) {
            nameView = view.findViewById(R.id.item_profile_name);
            idView = view.findViewById(R.id.item_profile_id);
            contactView = view.findViewById(R.id.item_profile_contact);
            menuButton = view.findViewById(R.id.item_profile_icon_menu);
        }

        /**
         * Returns true for the edit and delete entries to mark the click as handled, and false for
         * anything else.
         */
        private boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.item_profile_menu_edit) {
                if (listener != null) {
                    listener.onEdit(person);
                }
                return true;
            } else if (id == R.id.item_profile_menu_delete) {
                if (listener != null) {
                    listener.onDelete(person);
                }
                return true;
            }
            return false;
        }

        private void onMenuDismiss(PopupMenu popupMenu) {
            menuShowing = false;
        }

        private void showMenu(View view) {
            if (menuShowing) {
                return;
            }
            // Set before the menu is built, so a second tap before dismissal returns early;
            // onMenuDismiss clears it again.
            menuShowing = true;
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.inflate(R.menu.item_profile_menu);
            popupMenu.setOnMenuItemClickListener(this::onMenuItemClick);
            popupMenu.show();
            popupMenu.setOnDismissListener(this::onMenuDismiss);
        }

        public void bind(TrainPerson person) {
            this.person = person;
            nameView.setText(person.getNameFull());
            // Gives text such as "passport 123456" or "national ID 123456", depending on which
            // document is the main one.
            String mainDocId = (person.isMainDocPassport() ? "passport" : "national ID") + " " + person.getMainDocNumber();
            idView.setText(mainDocId);
            if (person.isMale()) {
                contactView.setText(R.string.gender_male);
            } else if (person.isFemale()) {
                contactView.setText(R.string.gender_female);
            } else {
                // Cleared explicitly so that a recycled row never keeps the previous person's
                // gender.
                contactView.setText("");
            }
            // Set again on every bind. The holder's person is read only when a menu item is
            // chosen.
            menuButton.setOnClickListener(this::showMenu);
        }

    }


}
