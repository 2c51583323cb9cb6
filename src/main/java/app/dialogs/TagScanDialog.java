/*
 * The NFC scan of AddTagDialog (scan mode 2): a prompt to hold the card to the phone. While it is
 * resumed the activity reads NFC cards in reader mode; the first card read gives its number (the
 * card's UID as an unsigned decimal number) to the host's SearchListener through onQuery, and the
 * dialog closes. Without NFC, or with NFC switched off, it says so and waits for Cancel.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.math.BigInteger;

import app.trip.SearchListener;

public class TagScanDialog extends DialogFragment implements NfcAdapter.ReaderCallback {

    private SearchListener listener;
    private TextView messageView;

    public static TagScanDialog newInstance() {
        return new TagScanDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SearchListener) {
            listener = (SearchListener) context;
        } else if (getParentFragment() instanceof SearchListener) {
            listener = (SearchListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + SearchListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_tag_scan, container, false);
        messageView = root.findViewById(R.id.d_tag_scan_message);
        root.findViewById(R.id.d_tag_scan_cancel).setOnClickListener(v -> dismiss());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        NfcAdapter adapter = activity == null ? null : NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || !adapter.isEnabled()) {
            messageView.setText(R.string.error_no_nfc);
            return;
        }
        adapter.enableReaderMode(activity, this, NfcAdapter.FLAG_READER_NFC_A
                | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        NfcAdapter adapter = activity == null ? null : NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            try {
                adapter.disableReaderMode(activity);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Called on the NFC thread; the number goes to the listener on the main thread.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        final String number = new BigInteger(1, tag.getId()).toString();
        ViewUtils.runOnMainThread(() -> {
            if (listener != null && isAdded()) {
                listener.onQuery(number);
                dismissAllowingStateLoss();
            }
        });
    }
}
