/*
 * A screen that works on one phone number; back navigation refills the number check with it.
 */
package contract;

public interface PhoneNumberProvider {
    String getPhoneNumber();
}
