/*
 * Creates a SavedStateRegistry for one Owner and ties it to that owner's lifecycle before bundle
 * state is restored or saved. Instances come from the shared factory, whose createFor hands the
 * owner to the two-argument constructor. performAttach must run while the lifecycle is still
 * INITIALIZED. performRestore attaches on demand and must run before the owner reaches STARTED.
 * saveState writes the registry into an outgoing bundle.
 */
package app.lifecycle;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryController;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Controls the saved state registry of an {@link Owner} and attaches it to the owner's lifecycle.
 */
public final class StateRestarter {

  private final SavedStateRegistryController controller;

  private final SavedStateRegistry registry;

  private final Owner owner;

  /**
   * Track if the restarter is already attached to an {@link Owner}.
   */
  private boolean restored;

  public static final Factory factory = new Factory(null);

  private StateRestarter(Owner owner) {
    this.owner = owner;
    controller = SavedStateRegistryController.create(owner);
    registry = controller.getSavedStateRegistry();
  }

  /**
   * The marker argument is not used, so construction is the same as in the one-argument form.
   */
  public StateRestarter(Owner owner, DefaultConstructorMarker marker) {
    this(owner);
  }

  public static StateRestarter create(Owner owner) {
    return factory.createFor(owner);
  }

  public final SavedStateRegistry getRegistry() {
    return registry;
  }

  public final void performAttach() {
    Lifecycle lifecycle = owner.getLifecycle();
    if (!(lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED)) {
      throw new IllegalStateException("Restarter must be created only during owner's initialization stage".toString());
    }
    // With savedstate 1.1.0 the controller adds the Recreator and attaches the registry to the
    // lifecycle in its performRestore, so performRestore below does both, and it too needs the
    // INITIALIZED state. This flag makes later performRestore calls skip the check above.
    restored = true;
  }

  public final void performRestore(Bundle savedState) {
    if (!restored) {
      performAttach();
    }
    Lifecycle lifecycle = owner.getLifecycle();
    // Restoring is allowed only while the state is below STARTED; at STARTED or later the call
    // throws instead.
    if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
      controller.performRestore(savedState);
    } else {
      throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
    }
  }

  public final void saveState(Bundle outBundle) {
    Intrinsics.checkNotNullParameter(outBundle, "outBundle");
    controller.performSave(outBundle);
  }

  public static final class Factory {

    private Factory() {

    }

    public Factory(DefaultConstructorMarker marker) {
      this();
    }

    public StateRestarter createFor(Owner owner) {
      Intrinsics.checkNotNullParameter(owner, "owner");
      return new StateRestarter(owner, null);
    }
  }
}
