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
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

import kd.g_2;
import kd.k_2;

/**
 * Controls the saved state registry of an {@link Owner} and attaches it to the owner's lifecycle.
 */
public final class StateRestarter {

  private final SavedStateRegistry registry;

  private final Owner owner;

  /**
   * Track if the restarter is already attached to an {@link Owner}.
   */
  private boolean restored;

  public static final Factory factory = new Factory(null);

  private StateRestarter(Owner owner) {
    this.owner = owner;
    registry = new SavedStateRegistry();
  }

  /**
   * The marker argument is not used, so construction is the same as in the one-argument form.
   */
  public StateRestarter(Owner owner, g_2 marker) {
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
    lifecycle.a(new Recreator(owner));
    registry.e(lifecycle);
    // This flag is set only after both lifecycle calls succeed, so later performRestore calls skip
    // attaching again.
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
      registry.f(savedState);
    } else {
      throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
    }
  }

  public final void saveState(Bundle outBundle) {
    k_2.f(outBundle, "outBundle");
    registry.g(outBundle);
  }

  public static final class Factory {

    private Factory() {

    }

    public Factory(g_2 marker) {
      this();
    }

    public StateRestarter createFor(Owner owner) {
      k_2.f(owner, "owner");
      return new StateRestarter(owner, null);
    }
  }
}
