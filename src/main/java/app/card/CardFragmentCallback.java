/*
 * Implemented by the dialog that hosts a bank-card form fragment; the fragment registers itself
 * when it is attached.
 */
package app.card;

public interface CardFragmentCallback {

    void attachCardFragment(CardFragmentApi fragment);
}
