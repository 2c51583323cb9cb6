/*
 * Wraps one RecyclerView row that holds an image; the owner puts a bitmap into it through
 * setPreview, and it keeps no other state.
 */
package com.garratro.billet.clientv2.events;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.saptco.android.afct.R;

public class PreviewViewHolder extends RecyclerView.ViewHolder {


    private final ImageView imageView;


    PreviewViewHolder(View itemView) {
        super(itemView);

        imageView = itemView.findViewById(R.id.d_item_image);
    }

    void setPreview(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
