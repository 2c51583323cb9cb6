/*
 * Stores an Owner as a tag on a view under the TagIds owner key.
 */
package app.lifecycle;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ViewTreeOwnerKt {
  public static final void setViewTreeOwner(View $this$setViewTreeOwner, Owner owner) {
    Intrinsics.checkNotNullParameter($this$setViewTreeOwner, "<this>");
    $this$setViewTreeOwner.setTag(TagIds.ownerTagKey, owner);
  }
}
