/*
 * A screen that may consume the back press itself (close a panel or sheet); MainFragment asks it
 * before going back. Returns true when it consumed it.
 */
package app.trip;

public interface NfcSupportChecker
{
    boolean consumeBackPress();
}
