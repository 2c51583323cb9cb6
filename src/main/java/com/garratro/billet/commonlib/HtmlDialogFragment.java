/*
 * Shows caller-supplied HTML under a title in a bottom sheet and tells a host listener when the
 * sheet goes away. newInstance stores both strings in the arguments, onCreate reads them back, and
 * onCreateView loads the HTML into a WebView. Links in that WebView are handed to other apps
 * instead of being followed inside it. onAttach finds the DismissListener in the host Activity or
 * parent fragment, onDismiss calls it, and onDetach clears it.
 */
package com.garratro.billet.commonlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import app.ui.binding.WebSheetBinding;

import java.nio.charset.StandardCharsets;

public class HtmlDialogFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    public interface DismissListener {
        void onSheetDismissed();
    }

    private DismissListener dismissListener;
    private String htmlText;
    private String title;

    public static HtmlDialogFragment newInstance(String title, String htmlText) {
        HtmlDialogFragment frag = new HtmlDialogFragment();
        Bundle args = new Bundle();
        args.putString("argHtmlText", htmlText);
        args.putString("argTitle", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Object listener = context;
        if (!(context instanceof DismissListener)) {
            if (!(getParentFragment() instanceof DismissListener)) {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                        + DismissListener.class.getSimpleName() + " implementation.");
            }
            listener = getParentFragment();
        }
        this.dismissListener = (DismissListener) listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and taps outside close the sheet, and those closes reach onDismiss like any
        // other.
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, StyleIds.htmlDialogStyle);
        if (getArguments() != null) {
            this.htmlText = getArguments().getString("argHtmlText");
            this.title = getArguments().getString("argTitle");
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebSheetBinding binding = WebSheetBinding.inflate(inflater);
        binding.header.setText(this.title);
        // The HTML is passed as UTF-8 bytes in base64 so that characters such as '#' and '%' are
        // not read as URL syntax; htmlText must not be null, since getBytes is called on it.
        binding.webView.loadData(Base64.encodeToString(htmlText.getBytes(StandardCharsets.UTF_8),
                Base64.NO_PADDING),
                "text/html; charset=utf-8",
                "base64");
        binding.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation, including the first tap on any link, becomes an ACTION_VIEW
                // intent, and returning true keeps the WebView on the loaded HTML.
                final Intent openAction = new Intent(Intent.ACTION_VIEW,
                        request.getUrl());
                try {
                    view.getContext().startActivity(openAction);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link, so the tap does nothing.
                }
                return true;
            }
        });
        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.dismissListener = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Checked because dismissal can be reported after onDetach has cleared the listener.
        if (dismissListener != null) {
            dismissListener.onSheetDismissed();
        }
    }
}
