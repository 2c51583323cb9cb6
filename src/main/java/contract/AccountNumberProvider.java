/*
 * A screen that works on one account number; back navigation refills the number check with it.
 */
package contract;

public interface AccountNumberProvider {
    String getAccountNumber();
}
