/*
 * Stand-in for a minified EMV card-reading library (the card data its parser returns), not the
 * real code. Written from its one caller, app.nfc.NfcTagReader: holder name a(), card number b(),
 * expiry c() as MM/YY, holder first and last name d() and e(), the payment application f() with
 * its label q(). The stand-in parser reads nothing, so every value is empty.
 */
package j3;

public class c_2 {

    /** The payment application read from the card. */
    public static class Application {
        public String q() {
            return null;
        }
    }

    public String a() {
        return null;
    }

    public String b() {
        return null;
    }

    public String c() {
        return null;
    }

    public String d() {
        return null;
    }

    public String e() {
        return null;
    }

    public Application f() {
        return new Application();
    }
}
