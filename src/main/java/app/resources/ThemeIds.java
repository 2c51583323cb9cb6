/*
 * Exposes one theme resource identifier as a compile-time integer constant.
 */
package app.resources;

public final class ThemeIds {

  public static final int themeId = 2131887263;
}
