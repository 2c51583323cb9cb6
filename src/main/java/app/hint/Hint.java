/*
 * One tutorial hint: a text shown next to a target view. A hint with rememberShown and a key is
 * shown once: the key is set in Prefs when it is shown, and a hint whose key is set is skipped.
 * align is the gravity of the text against the target (0: below it). Built with builder().
 */
package app.hint;

import android.view.View;

public class Hint {

    public final View target;
    public final boolean closeOnTouchOutside;
    public final int align;
    public final int textRes;
    public final boolean rememberShown;
    public final String key;

    private Hint(Builder b) {
        target = b.target;
        closeOnTouchOutside = b.closeOnTouchOutside;
        align = b.align;
        textRes = b.textRes;
        rememberShown = b.rememberShown;
        key = b.key;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private View target;
        private boolean closeOnTouchOutside = true;
        private int align;
        private int textRes;
        private boolean rememberShown;
        private String key;

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        public Builder closeOnTouchOutside(boolean value) {
            this.closeOnTouchOutside = value;
            return this;
        }

        public Builder align(int align) {
            this.align = align;
            return this;
        }

        public Builder text(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Builder rememberShown(boolean value) {
            this.rememberShown = value;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Hint build() {
            return new Hint(this);
        }
    }
}
