/*
 * Holds resource id constants under names that repeat each value in hexadecimal.
 */
package app.ids;

/**
 * Resource ids referenced by their raw values.
 */
public final class ResourceIdsA {
    public static final int ID_7F120273 = 2131886707;
    public static final int ID_7F12027F = 2131886719;
    public static final int ID_7F120280 = 2131886720;
}
