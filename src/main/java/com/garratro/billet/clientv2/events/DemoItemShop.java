/*
 * One item of the demo shop, as the bundled res/raw/demo_shop.json lists it: id, name, a short
 * property line, a description, an optional sale label, the unit price and the preview images
 * (asset paths). count is the quantity in the checkout and starts at 1. Without a loadable image a
 * plain card in the accent colour stands for the preview.
 */
package com.garratro.billet.clientv2.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

import currency.CurrencyFormat;

public class DemoItemShop {
    public long id;
    public String name;
    public String prop;
    public String desc;
    public String sale;
    public double price;
    public List<String> images;
    public int count = 1;

    /**
     * The price of the given quantity with the currency's symbol.
     */
    public String getPriceDisplay(int quantity) {
        CurrencyFormat currencyFormat = CurrencyFormat.of(SettingsManager.getInstance().getCurrencyCode());
        return DateFormatter.formatDecimalWithUnit(price * quantity, currencyFormat.getDecimals(), currencyFormat.getSymbol());
    }

    /**
     * The preview images scaled to the given width, at least one.
     */
    public List<Bitmap> getPreviewBitmaps(Context context, int width) {
        List<Bitmap> result = new ArrayList<>();
        if (images != null) {
            for (String path : images) {
                Bitmap bitmap = load(context, path);
                if (bitmap != null) {
                    int height = Math.max(1, Math.round(width * (float) bitmap.getHeight() / bitmap.getWidth()));
                    result.add(Bitmap.createScaledBitmap(bitmap, Math.max(1, width), height, true));
                }
            }
        }
        if (result.isEmpty()) {
            result.add(placeholder(Math.max(1, width), Math.max(1, width * 4 / 3)));
        }
        return result;
    }

    /**
     * The first image fitted into the given box, for checkout and order rows.
     */
    public Bitmap getCheckoutBitmap(Context context, int width, int height) {
        Bitmap bitmap = images == null || images.isEmpty() ? null : load(context, images.get(0));
        if (bitmap == null) {
            return placeholder(Math.max(1, width), Math.max(1, height));
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private static Bitmap load(Context context, String path) {
        try {
            return AppUtils.loadBitmapFromAssets(context, path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Bitmap placeholder(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.argb(64, 0, 0, 0) | (SettingsManager.getInstance().getAccentColor() & 0x00FFFFFF));
        return bitmap;
    }
}
