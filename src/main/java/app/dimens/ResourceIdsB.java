/*
 * Holds a second group of resource id constants, each named after its hexadecimal value.
 */
package app.dimens;

/**
 * Resource ids referenced by their raw values.
 */
public final class ResourceIdsB {
    public static final int ID_7F090465 = 2131297381;
    public static final int ID_7F0906E5 = 2131298021;
    public static final int ID_7F090782 = 2131298178;
}
