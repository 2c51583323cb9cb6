/*
 * Feeds a list that mixes two kinds of rows. TicketRaw items become ticket rows, and every other
 * item is cast to DemoItemShop and shown as a shop row. getView inflates one of two layouts by
 * view type and builds a matching holder once for each new row view. It keeps that holder in the
 * view's tag, so recycled rows skip the findViewById lookups. Each holder's bind rewrites the
 * row's text and click listener, and every click goes to the single ItemListener given at
 * construction.
 */
package com.garratro.billet.clientv2.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public final class EventAdapter extends ArrayAdapter<Object> {

    /**
     * Receives every ticket QR click and shop click. The inner holder classes reach it through the
     * enclosing adapter, which is why they are non-static.
     */
    private final ItemListener listener;
    /**
     * Shop preview size in pixels, converted once from 120 x 180 dp for the current screen density
     * and handed to each shop holder.
     */
    private final int previewWidth;
    private final int previewHeight;

    public interface ItemListener {

        void onShopClick(long shopId);

        void onTicketQrClick(String qr);
    }


    public EventAdapter(Context context, ItemListener listener) {
        super(context, R.layout.item_profile, new ArrayList<Object>());
        this.listener = listener;
        previewWidth = AppUtils.dpToPx(context, 120);
        previewHeight = AppUtils.dpToPx(context, 180);
    }


    /**
     * Clears the old rows before adding the new ones, so the adapter never holds both sets. The
     * order of the given list becomes the row order.
     */
    public void setItems(List<Object> items) {
        clear();
        addAll(items);
        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        // Type 0 marks ticket rows and 1 marks everything else. Any item that is not a TicketRaw
        // must be a DemoItemShop, or the shop holder's cast fails during bind.
        return getItem(position) instanceof TicketRaw ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both values returned above. The list then only hands back a recycled view of
        // the same type, so the holder taken from its tag matches the row's layout.
        return 2;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
            if (getItemViewType(position) == 0) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.demo_item_ticket, parent, false);
                holder = new TicketViewHolder(convertView);

            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.demo_item_order, parent, false);
                holder = new ShopViewHolder(convertView, previewWidth, previewHeight);
            }

        } else {
            // A recycled view already carries the holder created when it was first inflated.
            holder = (ItemViewHolder) convertView.getTag();
        }


        // Binding runs on every call, for new and recycled rows alike, so text and listeners left
        // from a previous item are always overwritten.
        holder.bind(getItem(position));

        // Setting the tag after binding attaches the holder to newly inflated views. For recycled
        // views it just stores the same holder again.
        convertView.setTag(holder);

        return convertView;
    }


    /**
     * Common base that lets getView bind either row kind without knowing which holder it has.
     */
    private abstract class ItemViewHolder {

        protected abstract void bind(Object item);
    }


    private class TicketViewHolder extends ItemViewHolder {

        private final TextView nameView;
        private final TextView timeView;
        private final TextView personView;
        private final TextView seatView;
        private final ImageButtonAccent qrButton;


        private TicketViewHolder(View view) {
            super();
            nameView = view.findViewById(R.id.item_event_name);
            timeView = view.findViewById(R.id.item_event_time);
            personView = view.findViewById(R.id.item_event_person);
            seatView = view.findViewById(R.id.item_event_seat);
            qrButton = view.findViewById(R.id.item_event_btn_qr);
            View dataContainer = view.findViewById(R.id.item_event_data_container);

            // Rounded outline around the ticket details, with a 1 dp stroke in the accent color
            // and a 12 dp corner radius. It is built once per inflated row, not on every bind.
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setStroke(AppUtils.dpToPx(nameView.getContext(), 1),
                    SettingsManager.getInstance().getAccentColor());
            bg.setCornerRadius(AppUtils.dpToPx(nameView.getContext(), 12));
            dataContainer.setBackground(bg);
        }


        @SuppressLint("SetTextI18n")
        @Override
        protected void bind(Object item) {

            TicketRaw data = (TicketRaw) item;
            nameView.setText(data.name);
            timeView.setText(data.time);
            personView.setText(data.person);
            // Example: place "Hall B" and seat "14" display as "Hall B  seat 14", with two spaces
            // before the word seat.
            seatView.setText(data.place + "  seat " + data.seat);
            // The QR payload joins the ticket time and person with semicolons and adds a fixed
            // trailing text. It is rebuilt on each bind, so the button always sends the current
            // item's data.
            String qrData = data.time + ";" + data.person +
                    ";here will be a short TTL digital signature to prevent fraud";
            qrButton.setOnClickListener(view -> onQrClick(qrData, view));
        }

        private void onQrClick(String qr, View view) {
            listener.onTicketQrClick(qr);
        }
    }


    private class ShopViewHolder extends ItemViewHolder {

        private final int previewWidth;
        private final int previewHeight;
        private final TextView nameView;
        private final TextView propView;
        private final TextView descView;
        private final TextView priceView;
        private final ImageView imageView;


        private ShopViewHolder(View view, int width, int height) {
            super();
            previewWidth = width;
            previewHeight = height;
            nameView = view.findViewById(R.id.item_shop_name);
            propView = view.findViewById(R.id.item_shop_prop);
            descView = view.findViewById(R.id.item_shop_desc);
            priceView = view.findViewById(R.id.item_shop_price);
            imageView = view.findViewById(R.id.d_item_image);
        }


        @Override
        protected void bind(Object item) {
            DemoItemShop shop = (DemoItemShop) item;
            // The checkout image is requested at the adapter's preview size every time the row
            // binds.
            imageView.setImageBitmap(shop.getCheckoutBitmap(imageView.getContext(), previewWidth, previewHeight));
            nameView.setText(shop.name);
            propView.setText(shop.prop);
            descView.setText(shop.desc);
            priceView.setText(shop.getPriceDisplay(1));
            // Only the image is clickable, and it reports the shop's id rather than the item
            // itself.
            imageView.setOnClickListener(view -> onItemClick(shop, view));
        }

        private void onItemClick(DemoItemShop shop, View selectedImageView) {
            listener.onShopClick(shop.id);
        }
    }
}
