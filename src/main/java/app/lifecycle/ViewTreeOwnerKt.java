/*
 * Stores an Owner as a tag on a view under the TagIds owner key.
 */
package app.lifecycle;

import android.view.View;

import kd.k_2;

public final class ViewTreeOwnerKt {
  public static final void setViewTreeOwner(View $this$setViewTreeOwner, Owner owner) {
    k_2.f($this$setViewTreeOwner, "<this>");
    $this$setViewTreeOwner.setTag(TagIds.ownerTagKey, owner);
  }
}
