/*
 * Holds a single integer constant, resourceId, as a compile-time value.
 */
package app.resources2;

public final class ResourceIds {
    public static final int resourceId = 2131820646;
}
