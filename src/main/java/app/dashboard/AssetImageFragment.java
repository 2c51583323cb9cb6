/*
 * Shows one image from the app's assets in a zoomable view, under a header whose action leads
 * home. newInstance stores the asset name in the arguments, onCreate reads it back, and
 * onCreateView builds the view and schedules loadImage on the main thread 300 ms later. A null
 * name falls back to a default map image, and load failures are logged and reported through the
 * host screen.
 */
package app.dashboard;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.trip.TicketScreenView;

import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.ortiz.touchview.TouchImageView;
import com.saptco.android.afct.R;

import java.io.IOException;
import java.io.InputStream;

public class AssetImageFragment extends Fragment {

    /**
     * Asset file to show; null selects the default map image.
     */
    private String assetName;
    private TouchImageView imageView;
    private TicketScreenView host;

    public static AssetImageFragment newInstance(String param) {
        AssetImageFragment fragment = new AssetImageFragment();
        Bundle args = new Bundle();
        args.putString("arg_param", param);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null-safe comparison: two nulls match, and so does an equal non-null name.
     */
    public boolean isAsset(String assetName) {
        return this.assetName != null
                ? this.assetName.equals(assetName)
                : assetName == null;
    }

    /**
     * Returns early once detached. The stream is closed by try-with-resources, and an IOException
     * from open or decode is logged and its message passed to the host.
     */
    public void loadImage() {
        if (getContext() == null) {
            return;
        }
        try {
            AssetManager assets = getContext().getAssets();
            String fileName;
            if (this.assetName != null) {
                fileName = this.assetName;
            } else {
                fileName = "routes_map.png";
            }
            try (InputStream is = assets.open(fileName)) {
                Bitmap scaledImage = BitmapFactory.decodeStream(is);
                imageView.setImageBitmap(scaledImage);
            }

        } catch (IOException e) {
            ViewUtils.logException(e);
            host.showError(e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host comes from the activity or the parent fragment; anything else throws.
        Object host = context instanceof TicketScreenView ? context : getParentFragment();
        if (host instanceof TicketScreenView) {
            this.host = (TicketScreenView) host;
        } else {
            throw new RuntimeException(AssetImageFragment.this.getClass().getSimpleName() +
                    " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            assetName = getArguments().getString("arg_param");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_asset_image, container, false);

        new HeaderBar(view.findViewById(R.id.header_inner),
                getString(R.string.action_drawer_maps),
                () -> host.onHomeRequested());

        imageView = view.findViewById(R.id.d_coach_image);
        // Allows zooming from 0.1x out to 10x in.
        imageView.setMaxZoom(10f);
        imageView.setMinZoom(0.1f);
        // Loading waits 300 ms on the main thread rather than decoding inside onCreateView.
        ViewUtils.postDelayedOnMain(this::loadImage, 300);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }

}
