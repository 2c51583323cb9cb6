/*
 * The name the card list screen builds its tutorial hints under: builder() gives a builder whose
 * build() makes an app.hint.Hint, the one hint type the host's FragmentNavigator plays. A key marks
 * the hint as shown once (see Hint). The navigator draws every hint as a text under its target, so
 * the shape options (circular, padding, above) have no effect there.
 */
package hints;

import android.view.View;

import app.hint.Hint;

public final class TutorialHints {

    private TutorialHints() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Hint.Builder hint = Hint.builder();

        public Builder setTarget(View target) {
            hint.target(target);
            return this;
        }

        public Builder setCircular(boolean circular) {
            return this;
        }

        public Builder setPadding(int padding) {
            return this;
        }

        public Builder setShowAbove(boolean showAbove) {
            return this;
        }

        public Builder setText(int textRes) {
            hint.text(textRes);
            return this;
        }

        public Builder setKey(String key) {
            hint.key(key).rememberShown(key != null);
            return this;
        }

        public Hint build() {
            return hint.build();
        }
    }
}
