/*
 * The name the trip history screen builds its tutorial hints under: create() gives a builder whose
 * build() makes an app.hint.Hint, the hint type the host's FragmentNavigator plays. A key marks the
 * hint as shown once (see Hint); a skippable hint also closes on a touch outside it. The navigator
 * draws every hint as a text under its target, so the shape options (circular, offset) have no
 * effect there.
 */
package hints;

import android.view.View;

import app.hint.Hint;

public final class HintBuilder {

    private final Hint.Builder hint = Hint.builder();

    private HintBuilder() {
    }

    public static HintBuilder create() {
        return new HintBuilder();
    }

    public HintBuilder target(View target) {
        hint.target(target);
        return this;
    }

    public HintBuilder setCircular(boolean circular) {
        return this;
    }

    public HintBuilder setOffset(int offset) {
        return this;
    }

    public HintBuilder setText(int textRes) {
        hint.text(textRes);
        return this;
    }

    public HintBuilder setSkippable(boolean skippable) {
        hint.closeOnTouchOutside(skippable);
        return this;
    }

    public HintBuilder setKey(String key) {
        hint.key(key).rememberShown(key != null);
        return this;
    }

    public Hint build() {
        return hint.build();
    }
}
