/*
 * The component whose saved state a StateRestarter controls and whose view tree ViewTreeOwnerKt
 * tags: it has a lifecycle and a saved state registry, as androidx's SavedStateRegistryOwner.
 */
package app.lifecycle;

import androidx.savedstate.SavedStateRegistryOwner;

public interface Owner extends SavedStateRegistryOwner {
}
