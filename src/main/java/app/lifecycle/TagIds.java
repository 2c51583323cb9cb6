/*
 * Supplies the tag key setViewTreeOwner uses to store a view's owner.
 */
package app.lifecycle;

/**
 * View Tag IDs resources.
 *
 */
public final class TagIds {

  public static final int ownerTagKey = 2131298175;
}
