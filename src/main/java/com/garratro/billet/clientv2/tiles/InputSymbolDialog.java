/*
 * Dialog that takes one symbol from a text field and renders it as a square bitmap of red glyph
 * outlines for a parent callback. A text watcher reduces whatever is typed to a single symbol. The
 * add button measures the text, scales it to fit a square whose edge length in pixels comes from
 * the arguments, draws it centred and hands the bitmap to the activity or parent fragment that
 * implements SymbolCallback. The keyboard is shown on resume and hidden on pause.
 */
package com.garratro.billet.clientv2.tiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

public class InputSymbolDialog extends AppCompatDialogFragment {
    interface SymbolCallback {
        void onSymbolCreated(Bitmap symbol);
    }

    private SymbolCallback callback;
    private int size;

    private MessageBar messageBar;

    private EditText input;

    /**
     * Rewrites the field after every edit so it holds one symbol. Each rewrite fires this watcher
     * again, and skipNext absorbs that call so the replacement is not processed a second time.
     */
    private class EmojiSpanWatcher implements TextWatcher {
        private boolean skipNext = false;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        @SuppressLint("CheckResult")
        public void afterTextChanged(Editable s) {
           if (skipNext) {
               skipNext = false;
               return;
           }
           if (s.length() == 0) {
               return;
           }

           // Runs EmojiCompat over the whole text so that spans exist before they are inspected
           // below.
           if (EmojiCompat.get().getLoadState() != EmojiCompat.LOAD_STATE_SUCCEEDED) {
               return;
           }
           EmojiCompat.get().process(s, 0, s.length(), Integer.MAX_VALUE, EmojiCompat.REPLACE_STRATEGY_ALL);
           EmojiSpan[] spans = s.getSpans(0, s.length(), EmojiSpan.class);
           EmojiSpan emojiSpan = null;

           int replacementSpanEnd = 0;
           // Keeps the EmojiSpan span that starts furthest right and tracks the largest span end, so any
           // text after that end carries no span.
           for (EmojiSpan span: spans) {
               if (emojiSpan == null || s.getSpanStart(emojiSpan) < s.getSpanStart(span)) {
                   emojiSpan = span;
               }
               if (s.getSpanEnd(span) > replacementSpanEnd) {
                   replacementSpanEnd = s.getSpanEnd(span);
               }
           }
           // Trailing text beyond the last span keeps only its surrogate chars. A plain letter
           // after a span leaves nothing, so the code falls through and that span's text wins. Any
           // stray surrogate chars replace the whole text instead.
           if (replacementSpanEnd < s.length()) { // there's some unprocessed characters
               String left = s.toString().substring(replacementSpanEnd, s.length());
               StringBuilder builder = new StringBuilder();
               for (char ch: left.toCharArray()) {
                   if (Character.isSurrogate(ch)) {
                       builder.append(ch);
                   }
               }
               String cleaned = builder.toString();
               if (cleaned.length() > 0) {
                   skipNext = true;
                   s.replace(0, s.length(), cleaned);
                   return;
               }
           }
           // Every remaining case rewrites the text, so skipNext is armed first. With no span the
           // field is cleared; for example, typing plain "A" empties it. Otherwise only the chosen
           // span's text is kept.
           skipNext = true;
           if (emojiSpan == null) {
               s.replace(0, s.length(), "");
           } else {
               String replacement = s.subSequence(s.getSpanStart(emojiSpan), s.getSpanEnd(emojiSpan)).toString();
               s.replace(0, s.length(), replacement);
           }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object callbackObj = context;
        // Prefers the activity, then a parent fragment; any other host fails at attach time.
        if (!(context instanceof SymbolCallback)) {
            if (getParentFragment() instanceof SymbolCallback) {
                callbackObj = getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + SymbolCallback.class.getSimpleName() + " implementation.");
            }
        }
        callback = (SymbolCallback) callbackObj;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        // Without arguments size stays 0.
        if (getArguments() != null) {
            size = getArguments().getInt(ARG_SIZE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so no container supplies layout params for the root view.
        View v = inflater.inflate(R.layout.dialog_input_symbol, null);

        messageBar = v.findViewById(R.id.common_msg_error);

        // Initialised here, before the watcher is attached, because the watcher calls
        // EmojiCompat.get() on the first edit.
        EmojiCompat.init(v.getContext());

        input = v.findViewById(R.id.d_input_symbol_desc);
        input.addTextChangedListener(new EmojiSpanWatcher());
        CommonButtonLight btnAdd = v.findViewById(R.id.d_input_symbol_btn_add);
        btnAdd.setOnClickListener(addClickListener);

        CommonButtonLightAccent btnCancel = v.findViewById(R.id.d_input_symbol_btn_cancel);
        btnCancel.setOnClickListener(this::onCancelClicked);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    private final View.OnClickListener addClickListener = this::onAddClicked;

    private void onAddClicked(View button) {
        if (getContext() == null) {
            return;
        }
        String text = input.getText().toString();
        if (text.length() == 0) {
            messageBar.setText("Enter symbol");
            return;
        }

        // Square ARGB bitmap with size px per side; anything not drawn stays transparent.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        // Text is first measured at size minus 20, then rescaled so that its larger bound equals
        // that value. For example, size 120 gives 100, and bounds of 50 by 80 give a ratio of 1.25
        // and a final text size of 125.
        float maxTextSize = size - 20;
        paint.setTextSize(maxTextSize);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setStrokeWidth(ViewUtils.dpToPx(getContext(),1));
        // STROKE style draws only the glyph outlines, 1 dp wide.
        paint.setStyle(Paint.Style.STROKE);

        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);

        float ratio = maxTextSize / Math.max(r.height(), r.width());

        paint.setTextSize(maxTextSize * ratio);

        // NO NEED TO MEASURE TEXT WIDTH, CAUSE ONLY ONE WORD EXPECTED, AND IT'S ALIGNED = CENTER
        float localTextHeight = paint.descent() - paint.ascent();
        // The baseline is set so the font's ascent-to-descent box is centred vertically: the
        // centre plus half that height, minus the descent.
        canvas.drawText(text, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f + localTextHeight / 2.0f - paint.descent(), paint);
        dismiss();

        callback.onSymbolCreated(bitmap);
    }

    private void onCancelClicked(View button) {
        dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden on every pause so it does not remain open once the dialog leaves
        // the screen.
        ViewUtils.hideKeyboard(input);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so focus and the keyboard request run after the field has been attached.
        input.post(this::showKeyboard);
    }

    private void showKeyboard() {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) input.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static final String ARG_SIZE = "argSize";
    /**
     * The argument is the bitmap edge length in pixels used by onAddClicked.
     */
    public static InputSymbolDialog newInstance(int size) {
        Bundle args = new Bundle();
        args.putInt(ARG_SIZE, size);
        InputSymbolDialog dlg = new InputSymbolDialog();
        dlg.setArguments(args);
        return dlg;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
