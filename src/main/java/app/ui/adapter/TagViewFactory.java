/*
 * Inflates a tag row and gives its main container a background chosen from an integer type. Type 0
 * uses the item_tag layout, and every other type uses item_tag_landbank.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.saptco.android.afct.R;

class TagViewFactory {

    static View createTagView(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View tagView = inflater.inflate(type == 0 ? R.layout.item_tag : R.layout.item_tag_landbank, parent, false);

        // Whichever layout is chosen must contain item_tag_container_main, because its background
        // is set without a null check.
        FrameLayout container = tagView.findViewById(R.id.item_tag_container_main);
        container.setBackground(tagBackground(parent.getContext(), type));

        return tagView;
    }

    private static Drawable tagBackground(Context context, int type) {
        int resId;
        // Types 1 to 4 each map to their own drawable. Type 0 and any unknown value fall back to
        // the default tag background.
        switch (type) {
            case 1:
                resId = R.drawable.bg_tag_first;
                break;
            case 2:
                resId = R.drawable.bg_tag_prepaid_gpr;
                break;
            case 3:
                resId = R.drawable.bg_tag_prepaid_abc;
                break;
            case 4:
                resId = R.drawable.bg_tag_gift;
                break;
            default:
                resId = R.drawable.shp_item_tag_bg;
                break;
        }
        return ContextCompat.getDrawable(context, resId);
    }

    static int getTagType(NfcTag tag) {
        return 0;
    }
}
