/*
 * Builds or edits a MenuTile in a modal dialog. The user types a label, picks an image (a bundled
 * preset from assets, a gallery photo cropped in CropImageDialog, or a symbol from
 * InputSymbolDialog), optionally tints it, and chooses an action whose settings view is swapped
 * into an animated container. Every choice writes straight into the shared `tile` field and is
 * mirrored in the preview holder. The colour switch, the colour bar and canColorize/tintColor move
 * together, with a tintColor of 0 meaning "use the theme default". onSaveClicked checks the
 * description, the bitmap and action readiness before handing the tile to the TileSaveListener
 * found in onAttach.
 */
package com.garratro.billet.clientv2.tiles;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.LinearLayoutDialogHeader;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.data.dto.MenuTile.MenuTileAction;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.rtugeek.android.colorseekbar.ColorSeekBar;
import com.rtugeek.android.colorseekbar.OnColorChangeListener;
import com.saptco.android.afct.R;


import tour.TourOverlay;

import prefs.Prefs;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Modal dialog to create new {@link MenuTile}.
 * Allows to:
 * <ul>
 * <li>Setup menu tile picture (pick from built-in picture, custom picture or symbol)</li>
 * <li>Setup menu tile description</li>
 * <li>Setup menu tile action</li>
 * </ul>
 */
public class TileCreateDialog extends AppCompatDialogFragment implements
        CropImageDialog.CropListener, InputSymbolDialog.SymbolCallback, TourOverlay.TourListener {

    /**
     * Working copy of the tile. onCreate replaces it with the "argTile" argument when arguments
     * exist. The pickers, the description watcher and the action view all write into this same
     * object, which is later passed to the listener.
     */
    private MenuTile tile = new MenuTile();
    private TilePreview.TilePreviewHolder tilePreview;
    private CommonText descriptionField;
    private ImageButtonAccent photoButton, symbolButton;
    private CommonButtonLight saveButton;
    private SwitchAccent colorSwitch;
    private ColorSeekBar colorBar;
    private FrameLayout actionContainer;
    private SpinnerString actionSpinner;
    private MessageBar errorBar;
    private TourOverlay helpOverlay;
    private TextView actionHelpText;
    /**
     * Settings view for the current action. It is rebuilt on each spinner selection and asked
     * isReady before saving, so a null value blocks saving.
     */
    private BaseMenuTile actionView;

    /**
     * Host that receives the confirmed tile. It is set in onAttach from the activity or the parent
     * fragment and cleared in onDetach.
     */
    private TileSaveListener listener;

    /**
     * Listeners are held as final fields so the same instance can be detached and reattached, as
     * setClosestColor does with colorChangeListener.
     */
    private final View.OnClickListener photoClickListener = this::onPhotoClicked;
    private final View.OnClickListener symbolClickListener = this::onSymbolClicked;
    private final View.OnClickListener saveClickListener = this::onSaveClicked;
    private final OnColorChangeListener colorChangeListener = this::onColorPicked;
    private final View.OnClickListener presetClickListener = this::onPresetClicked;
    private final LabeledSpinner.SelectListener<String> actionSelectListener = this::onActionSelected;
    private final CompoundButton.OnCheckedChangeListener colorSwitchListener = this::onColorSwitchChanged;

    /**
     * Request code 22 is matched in onRequestPermissionsResult, which relaunches the picker when
     * the permission is granted.
     */
    private void requestStoragePermission() {
        requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
        }, 22);
    }

    /**
     * Calculate distance between two colors.
     *
     * @param first Color 1.
     * @param second Color 2.
     * @return Distance.
     */
    private float colorDistance(int first, int second) {
        // Weighted Manhattan distance over the RGB channels, with green weighted 1.1 and blue 1.3.
        // Example: (255,0,0) against (200,10,0) gives 55 + 1.1*10 + 0 = 66.
        return Math.abs(Color.red(first) - Color.red(second))
                + 1.1f * Math.abs(Color.green(first) - Color.green(second))
                + 1.3f * Math.abs(Color.blue(first) - Color.blue(second));
    }

    /**
     * Theme colour used whenever tintColor is 0: the accent colour in night mode, otherwise the
     * primary dark colour. It returns 0 when the fragment has no context.
     */
    private int defaultTintColor() {
        if (getContext() == null) {
            return 0;
        }

        if (Prefs.isNightMode(getContext())) {
            return SettingsManager.getInstance().getAccentColor();
        } else {
            return SettingsManager.getInstance().getPrimaryDarkColor();
        }
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked. launchImagePicker calls this before every gallery
     * launch.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(App.getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fills the preset strip with one 64dp ImageView per bitmap that decodes from the
     * "icon_action" asset folder, each tinted like defaultTintColor. Views are collected first,
     * and the container is cleared only when at least one of them loaded. An empty, unreadable or
     * fully undecodable folder therefore leaves the existing children in place. Click listeners
     * are attached by the caller.
     */
    private void populateIconPresets(LinearLayout linearLayout) {
        final int presetMargin = ViewUtils.dpToPx(linearLayout.getContext(), 16);
        final int presetSize = ViewUtils.dpToPx(linearLayout.getContext(), 64);
        final List<ImageView> children = new LinkedList<>();

        final AssetManager assets = linearLayout.getContext().getAssets();
        final TypedValue typedValue = new TypedValue();
        Drawable tileDrawable = null;
        // Resolve the theme's selectableItemBackground for the preset backgrounds.
        if (linearLayout.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)) {
            tileDrawable = ContextCompat.getDrawable(linearLayout.getContext(), typedValue.resourceId);
        }

        final String[] assetFiles;
        try {
            assetFiles = assets.list("icon_action");
            if (assetFiles == null) {
                return;
            }

            if (assetFiles.length < 1) {
                return;
            }
        } catch (IOException ex) {
            // An IO failure is logged and leaves the strip untouched.
            AuditEvent.e(ex);
            return;
        }

        for (String assetFile : assetFiles) {
            // list returns names relative to the folder, so each one is prefixed with
            // "icon_action/" again before loading.
            final Bitmap tileBitmap = ViewUtils.loadBitmapFromAssets(linearLayout.getContext(), String.format("icon_action/%s", assetFile));
            // Files that fail to decode are skipped without any message.
            if (tileBitmap != null) {
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(presetSize, presetSize);
                layoutParams.setMarginEnd(presetMargin);

                final ImageView tileImageView = new ImageView(linearLayout.getContext());
                tileImageView.setLayoutParams(layoutParams);
                tileImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                tileImageView.setBackground(tileDrawable);
                tileImageView.setImageBitmap(tileBitmap);

                final ColorStateList tintList = ColorStateList.valueOf(Prefs.isNightMode(linearLayout.getContext()) ? SettingsManager.getInstance().getAccentColor() : SettingsManager.getInstance().getPrimaryDarkColor());
                tileImageView.setImageTintList(tintList);

                children.add(tileImageView);
            }
        }

        if (children.size() == 0) {
            return;
        }

        // The last preset gets fresh params without the end margin, so spacing appears only
        // between items and not after the final one.
        children.get(children.size() - 1).setLayoutParams(new LinearLayout.LayoutParams(presetSize, presetSize));

        linearLayout.removeAllViews();
        for (ImageView iv : children) {
            linearLayout.addView(iv);
        }
    }

    private void onPhotoClicked(View v) {
        launchImagePicker();
    }

    /**
     * Resolves the chosen title back to a MenuTileAction, updates the help text, then swaps the
     * settings view. If the container already has height, it first collapses to 0 over 300ms and
     * the new view is built when the collapse ends. Otherwise the view is built at once. Empty
     * titles and titles that fromTitle cannot map are ignored.
     */
    private void onActionSelected(String actionTitle) {
        if (TextUtils.isEmpty(actionTitle) || actionTitle == null) {
            return;
        }

        final MenuTileAction action = MenuTileAction.fromTitle(actionSpinner.getContext(), actionTitle);
        if (action == null) {
            return;
        }

        actionHelpText.setText(getString(action.subtitleResId));

        final Runnable drawTileAction = () -> showActionView(action);

        // Already initalized;
        // - Collapse the container
        // - Set new action view
        // - Expand the container
        final int height = actionContainer.getHeight();
        // A height of 0 means there is nothing visible to collapse, so the swap skips the collapse
        // animation.
        if (height > 0) {
            final ValueAnimator containerAnimator = ValueAnimator.ofInt(height, 0);
            containerAnimator.setDuration(300);
            containerAnimator.setInterpolator(new LinearInterpolator());
            containerAnimator.addUpdateListener(this::applyContainerHeightAnimated);
            containerAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // showActionView is queued through the main thread once the container has
                    // reached zero height.
                    ViewUtils.runOnMainThread(drawTileAction);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            containerAnimator.start();
        } else {
            drawTileAction.run();
        }
    }

    /**
     * tile.actionType is written before BaseMenuTile.create, so the new view is built for the
     * chosen action. The container is then measured at its current width with unbounded height to
     * find the target height for the expand animation.
     */
    private void showActionView(MenuTileAction action) {
        tile.actionType = action.name();

        actionView = BaseMenuTile.create(tile);

        actionContainer.removeAllViews();
        actionContainer.addView(actionView.createView(actionContainer.getContext()));

        // An UNSPECIFIED height spec yields the content's natural height even though the layout
        // params height is still 0 after the collapse.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(actionContainer.getWidth(), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        actionContainer.measure(widthSpec, heightSpec);
        final int measuredHeight = actionContainer.getMeasuredHeight();
        // When measuring yields 0, no expand animation runs; only a layout pass is requested.
        if (measuredHeight == 0) {
            // This will cause new layout pass.
            actionContainer.requestLayout();
            return;
        }

        final Runnable expandContainer = () -> expandContainer(measuredHeight);
        ViewUtils.runOnMainThread(expandContainer);
    }

    /**
     * Update callback for the collapse. It writes each animated int into the layout params height
     * and requests layout.
     */
    private void applyContainerHeightAnimated(ValueAnimator valueAnimator) {
        final int containerHeight = (Integer) valueAnimator.getAnimatedValue();
        actionContainer.getLayoutParams().height = containerHeight;
        actionContainer.requestLayout();
    }

    /**
     * Animates the height from 0 to the measured target over 300ms, which leaves the params height
     * at that fixed pixel value.
     */
    private void expandContainer(int containerHeight) {
        final ValueAnimator containerAnimator = ValueAnimator.ofInt(0, containerHeight);
        containerAnimator.setDuration(300);
        containerAnimator.setInterpolator(new LinearInterpolator());
        containerAnimator.addUpdateListener(this::applyContainerHeight);
        containerAnimator.start();
    }

    private void applyContainerHeight(ValueAnimator valueAnimator) {
        final int containerHeight = (Integer) valueAnimator.getAnimatedValue();
        actionContainer.getLayoutParams().height = containerHeight;
        actionContainer.requestLayout();
    }

    /**
     * The symbol dialog is sized as 96dp in pixels and shown as a child. This class implements its
     * SymbolCallback through onSymbolCreated.
     */
    private void onSymbolClicked(View v) {
        final int symbolSize = ViewUtils.dpToPx(App.getContext(), 96);
        final InputSymbolDialog symbolDialog = InputSymbolDialog.newInstance(symbolSize);

        symbolDialog.show(getChildFragmentManager(), InputSymbolDialog.class.getSimpleName());
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * Checks run in order: description, then bitmap, then action readiness. The first failure
     * shows its message and stops; only a description failure also focuses and marks the field. On
     * success the dialog is dismissed and the tile is passed to the listener.
     */
    private void onSaveClicked(View v) {
        if (TextUtils.isEmpty(tile.description)) {
            showErrorResource(R.string.err_tile_description_empty);
            descriptionField.requestFocus();
            descriptionField.markInvalid();
            return;
        }

        if (tile.bitmap == null) {
            showErrorResource(R.string.err_tile_image_empty);
            return;
        }

        if (actionView == null || !actionView.isReady()) {
            showErrorResource(R.string.err_tile_action_not_set);
            return;
        }

        dismiss();
        listener.onTileConfirmed(tile);
    }

    /**
     * Snaps the bar to the palette entry nearest to color by colorDistance. It starts from the
     * first entry and replaces it only on a strictly smaller distance, so ties keep the earlier
     * entry. It returns without change for a null bar or an empty palette.
     */
    private void setClosestColor(ColorSeekBar colorBar, final int color) {
        if (colorBar == null || colorBar.getColors().size() == 0) {
            return;
        }

        int closestColor = colorBar.getColors().get(0);
        float distanceToColor = colorDistance(color, closestColor);

        for (int iColor : colorBar.getColors()) {
            final float distance = colorDistance(color, iColor);
            if (distance < distanceToColor) {
                closestColor = iColor;
                distanceToColor = distance;
            }
        }

        // The listener is removed around setColor so that syncing the bar cannot reach
        // onColorPicked and overwrite tile.tintColor with the snapped colour.
        colorBar.setOnColorChangeListener(null);
        colorBar.setColor(closestColor);
        colorBar.setOnColorChangeListener(colorChangeListener);
    }

    /**
     * Syncs the switch and bar with the tile after its image changes. Colourisable tiles show the
     * switch, checked only when a non-zero tint is stored; other tiles get the switch unchecked
     * and faded out. Each setChecked that changes state goes through onColorSwitchChanged, which
     * shows or hides the bar.
     */
    private void refreshColorControls() {
        if (tile.canColorize) {
            if (colorSwitch.getVisibility() == View.INVISIBLE) {
                ViewUtils.fadeToVisibility(colorSwitch, View.VISIBLE);
            }

            if (tile.tintColor == 0) {
                setClosestColor(colorBar, defaultTintColor());
                colorSwitch.setChecked(false);
            } else {
                setClosestColor(colorBar, tile.tintColor);
                colorSwitch.setChecked(true);
            }
        } else {
            colorSwitch.setChecked(false);
            if (colorSwitch.getVisibility() == View.VISIBLE) {
                ViewUtils.fadeToVisibility(colorSwitch, View.INVISIBLE);
            }
        }
    }

    /**
     * Shows or hides the bar to match the switch. For colourisable tiles, unchecking resets
     * tintColor to 0. The preview is then tinted with the theme default when the tint is 0, or
     * with the stored tint otherwise, and the bar is snapped to match. Checking alone leaves
     * tintColor at 0 until the bar is moved.
     */
    private void onColorSwitchChanged(CompoundButton compoundButton, boolean checked) {
        if (checked && colorBar.getVisibility() == View.INVISIBLE) {
            ViewUtils.fadeToVisibility(colorBar, View.VISIBLE);
        } else if (!checked && colorBar.getVisibility() == View.VISIBLE) {
            ViewUtils.fadeToVisibility(colorBar, View.INVISIBLE);
        }

        if (tile.canColorize) {
            if (!checked) {
                tile.tintColor = 0;
            }

            if (tile.tintColor == 0) {
                tilePreview.imageView.setColorFilter(defaultTintColor());
                setClosestColor(colorBar, defaultTintColor());
            } else {
                tilePreview.imageView.setColorFilter(tile.tintColor);
                setClosestColor(colorBar, tile.tintColor);
            }
        }
    }

    /**
     * Stores the picked colour even for tiles that cannot be colourised, but tints the preview
     * only when canColorize is true.
     */
    private void onColorPicked(int position, int color) {
        tile.tintColor = color;

        if (tile.canColorize) {
            tilePreview.imageView.setColorFilter(tile.tintColor);
        }
    }

    /**
     * The preset's bitmap goes through MenuTile.toTileBitmap with false, whereas cropped images
     * use true.
     */
    private void onPresetClicked(View view) {
        final Drawable preview = ((ImageView) view).getDrawable();
        if (preview instanceof BitmapDrawable) {
            final Bitmap source = ((BitmapDrawable) preview).getBitmap();
            final Bitmap customImage = MenuTile.toTileBitmap(source, false);

            tilePreview.imageView.setImageBitmap(customImage);
            tile.setBitmap(customImage);
        }

        // Avoid visual effects on 2-nd and other clicks.
        if (!tile.canColorize) {
            // A first preset click after a photo or symbol turns the tile colourisable with the
            // default tint and fades in an unchecked switch.
            tile.canColorize = true;
            tile.tintColor = 0;
            tilePreview.imageView.setColorFilter(defaultTintColor());

            colorSwitch.setChecked(false);
            ViewUtils.fadeToVisibility(colorSwitch, View.VISIBLE);
        }
    }

    /**
     * The tile travels as a parcelable under "argTile" and onCreate reads it back. A tile whose id
     * is 0 opens with the create header, and any other tile with the edit header.
     */
    public static TileCreateDialog newInstance(MenuTile tile) {
        Bundle args = new Bundle();
        args.putParcelable("argTile", tile);

        TileCreateDialog fragment = new TileCreateDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onTourStarted() {
        // Saving is blocked while the help tour runs. Callbacks that arrive before the fragment is
        // STARTED are ignored.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            saveButton.setEnabled(false);
        }
    }

    @Override
    public void onTourStopped() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            saveButton.setEnabled(true);
        }
    }

    /**
     * Builds the help tour in on-screen order. Hints for the colour switch, the colour bar and the
     * action settings are added only when those views are visible or expanded. Nothing happens
     * when the view is gone, the fragment is not started, or a tour is already running.
     */
    private void showHelpOverlay() {
        if (getView() == null || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }

        if (!helpOverlay.isIdle()) {
            return;
        }

        final int margin = ViewUtils.dpToPx(descriptionField.getContext(), 4);

        ViewUtils.hideKeyboard(descriptionField);

        helpOverlay.addHint(tilePreview.view, getString(R.string.tile_help_tile_preview), 0);
        helpOverlay.addHint(descriptionField, getString(R.string.tile_help_edit_name), margin);

        if (colorSwitch.getVisibility() == View.VISIBLE) {
            helpOverlay.addHint(colorSwitch, getString(R.string.tile_help_color_switch), margin);
        }

        if (colorBar.getVisibility() == View.VISIBLE) {
            helpOverlay.addHint(colorBar, getString(R.string.tile_help_color_bar), margin);
        }
        helpOverlay.addHint(photoButton, getString(R.string.tile_help_btn_image), -margin);
        helpOverlay.addHint(symbolButton, getString(R.string.tile_help_btn_symbol), -margin);

        final View presetScroller = getView().findViewById(R.id.d_tile_create_embedded_scroller);
        helpOverlay.addHint(presetScroller, getString(R.string.tile_help_container_icons), -margin);

        helpOverlay.addHint(actionSpinner, getString(R.string.tile_help_list_actions), margin);

        // Only when the action setup is shown.
        if (actionContainer.getHeight() > 0) {
            helpOverlay.addHint(actionContainer, getString(R.string.tile_help_action_setup), 0);
        }

        helpOverlay.start();
    }

    /**
     * Both error helpers do nothing until the error bar is bound and the fragment has a context.
     */
    private void showErrorResource(int resId) {
        if (errorBar == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        errorBar.setText(resId);
    }

    private void showError(String errorMessage) {
        if (errorBar == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        errorBar.setText(errorMessage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 21 is the request code used by launchImagePicker, and a cancelled pick is ignored. The
        // cropped result comes back through onCropped.
        if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
            final Uri sourceUri = data.getData();

            // Show dialog to crop downloaded image.
            final CropImageDialog cropDialog = CropImageDialog.newInstance(sourceUri);
            cropDialog.show(getChildFragmentManager(), CropImageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onCropped(Bitmap bitmap) {
        // A null crop result shows a fixed message and leaves the tile unchanged.
        if (bitmap == null) {
            showError("Cannot read selected image, choose another one");
            return;
        }

        // Cropped photos follow the same path as symbols after conversion with toTileBitmap(...,
        // true).
        onSymbolCreated(MenuTile.toTileBitmap(bitmap, true));
    }

    @Override
    public void onSymbolCreated(Bitmap bitmap) {
        // Photos and symbols keep their own colours. canColorize becomes false, the tint and
        // colour filter are cleared, and refreshColorControls then hides the colour controls.
        tilePreview.imageView.setImageBitmap(bitmap);
        tile.setBitmap(bitmap);
        tile.canColorize = false;
        tile.tintColor = 0;

        tilePreview.imageView.clearColorFilter();
        refreshColorControls();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final Object target;
        // The activity takes precedence over a parent fragment. Attaching to a host that
        // implements neither throws, so a TileSaveListener host is required.
        if (context instanceof TileSaveListener) {
            target = context;
        } else if (getParentFragment() instanceof TileSaveListener) {
            target = getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
                    TileSaveListener.class.getSimpleName() + " implementation.");
        }
        listener = (TileSaveListener) target;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.MainDialog);

        // Without arguments the new MenuTile from the field initializer is kept. A tile with no
        // action type defaults to ADD_TRANSPORT_CARD, so onCreateView always has a name to pass to
        // MenuTileAction.valueOf.
        if (getArguments() != null) {
            tile = getArguments().getParcelable("argTile");
            if (TextUtils.isEmpty(tile.actionType)) {
                tile.actionType = MenuTileAction.ADD_TRANSPORT_CARD.name();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.dialog_tile_create, null);

        final LinearLayoutDialogHeader header =
                layout.findViewById(R.id.d_tile_create_header);
        // An id of 0 marks a tile that has not been saved before.
        if (tile.id == 0L) {
            header.setText(R.string.d_tile_create_header_create);
        } else {
            header.setText(getString(R.string.d_tile_create_header_edit, tile.description));
        }
        header.setOnHelpListener(this::showHelpOverlay);

        errorBar = layout.findViewById(R.id.common_msg_error);

        // INFO: Prepare image view to draw custom image.
        // INFO: Tile for editing can be either empty or inflated from existing one.
        tilePreview = new TilePreview.TilePreviewHolder(layout.findViewById(R.id.d_tile_create_tile), 0);
        // A new tile without an image gets a grey placeholder and is marked colourisable with the
        // default tint, so the placeholder takes the theme colour.
        if (tile.bitmap != null) {
            tilePreview.imageView.setImageBitmap(tile.getBitmap());
        } else {
            final Bitmap placeholder = MenuTile.toTileBitmap(BitmapFactory
                    .decodeResource(getResources(), R.mipmap.tiles_question_gray_160x160), true);
            tilePreview.imageView.setImageBitmap(placeholder);

            tile.canColorize = true;
            tile.tintColor = 0;
        }
        if (tile.canColorize) {
            if (tile.tintColor == 0) {
                tilePreview.imageView.setColorFilter(defaultTintColor());
            } else {
                tilePreview.imageView.setColorFilter(tile.tintColor);
            }
        }
        // The preview text follows the preference flags: 18sp or 12sp font, and 5 lines instead of
        // 2 when "tilesAdvanced" is set.
        final int tileTextSize = Prefs.getBoolean("tilesLargeFont") ? 18 : 12;
        tilePreview.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tileTextSize);
        tilePreview.textView.setMaxLines(Prefs.getBoolean("tilesAdvanced") ? 5 : 2);

        // INFO: Need to monitor text change events in order to use text as default Tile label.
        descriptionField = layout.findViewById(R.id.d_tile_create_desc);
        descriptionField.getEditText().addTextChangedListener(new DescriptionWatcher());
        // Setting the text fires DescriptionWatcher, which copies it to the preview label and to
        // tile.description.
        descriptionField.setText(TextUtils.isEmpty(tile.description)
                ? "" : tile.description);

        photoButton = layout.findViewById(R.id.d_tile_create_btn_photo);
        // The photo and symbol buttons work only when "tilesAdvanced" is set. Otherwise they are
        // removed from layout, and only presets remain.
        if (Prefs.getBoolean("tilesAdvanced")) {
            photoButton.setOnClickListener(photoClickListener);
        } else {
            photoButton.setVisibility(View.GONE);
        }

        symbolButton = layout.findViewById(R.id.d_tile_create_btn_symbol);
        if (Prefs.getBoolean("tilesAdvanced")) {
            symbolButton.setOnClickListener(symbolClickListener);
        } else {
            symbolButton.setVisibility(View.GONE);
        }

        saveButton = layout.findViewById(R.id.d_tile_create_btn_save);
        saveButton.setOnClickListener(saveClickListener);

        CommonButtonLightAccent cancelButton = layout.findViewById(R.id.d_tile_create_btn_cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);

        colorSwitch = layout.findViewById(R.id.d_tile_create_switch_color);
        colorSwitch.setOnCheckedChangeListener(colorSwitchListener);

        colorBar = layout.findViewById(R.id.d_tile_create_bar_color);
        // A one-shot listener sets the bar's initial state after the first layout, then removes
        // itself. The colour listener is attached only at the end, so these initial snaps cannot
        // write into tile.tintColor. For a stored tint the switch is checked, which reveals the
        // bar through onColorSwitchChanged.
        colorBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                colorBar.removeOnLayoutChangeListener(this);

                if (tile.canColorize) {
                    if (tile.tintColor == 0) {
                        colorBar.setVisibility(View.INVISIBLE);
                        colorBar.setAlpha(0F);

                        setClosestColor(colorBar, defaultTintColor());
                    } else {
                        setClosestColor(colorBar, tile.tintColor);
                        colorSwitch.setChecked(true);
                    }
                } else {
                    colorBar.setVisibility(View.INVISIBLE);
                    colorBar.setAlpha(0F);

                    colorSwitch.setVisibility(View.INVISIBLE);
                    colorSwitch.setAlpha(0F);
                }

                colorBar.setOnColorChangeListener(colorChangeListener);
            }
        });

        final MenuTileAction action = MenuTileAction.valueOf(tile.actionType);
        actionHelpText = layout.findViewById(R.id.d_tile_create_action_help);
        actionHelpText.setText(getString(action.subtitleResId));

        // Get actions layout.
        actionView = BaseMenuTile.create(tile);
        actionContainer = layout.findViewById(R.id.d_tile_create_container_action);
        actionContainer.addView(actionView.createView(actionContainer.getContext()));

        actionSpinner = layout.findViewById(R.id.d_tile_create_action);
        actionSpinner.setItems(MenuTileAction.getTitles(actionSpinner.getContext(), false));
        actionSpinner.setOnSelectListener(actionSelectListener);
        // The current action is preselected by its title string, the same kind of string that
        // fromTitle maps back in onActionSelected.
        actionSpinner.selectItem(getString(action.titleResId));

        // The tour overlay is drawn inside dialog_container and reports start and stop to this
        // fragment.
        helpOverlay = new TourOverlay(layout.findViewById(R.id.dialog_container));
        helpOverlay.setListener(this);

        return layout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any result other than a single granted permission on request 22 shows the gallery
        // permission error.
        if (requestCode == 22 &&
                grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchImagePicker();
        } else {
            showErrorResource(R.string.err_gallery_permission_not_granted);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Presets are rebuilt each time view state is restored. Every child of the strip then gets
        // the preset listener, which casts each clicked view to ImageView.
        if (getView() != null) {
            final LinearLayout linearLayout = getView().findViewById(R.id.d_tile_create_embedded_container);
            populateIconPresets(linearLayout);

            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                linearLayout.getChildAt(i).setOnClickListener(presetClickListener);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Without the permission this only requests it, and the picker opens later from
     * onRequestPermissionsResult once it is granted. The pick returns with request code 21 to
     * onActivityResult.
     */
    private void launchImagePicker() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
            return;
        }

        final Intent pickPhotoIntent =
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhotoIntent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        startActivityForResult(Intent.createChooser(pickPhotoIntent, "Complete action using"),
                21);
    }

    /**
     * Implemented by the hosting activity or parent fragment. It receives the tile only after
     * onSaveClicked's checks pass.
     */
    interface TileSaveListener {
        void onTileConfirmed(MenuTile tile);
    }

    /**
     * Keeps the preview label and tile.description in step with every edit; only afterTextChanged
     * does any work.
     */
    private class DescriptionWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            final String content = s.toString();
            tilePreview.textView.setText(content);
            tile.description = content;
        }
    }
}
