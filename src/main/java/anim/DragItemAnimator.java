/*
 * The item animator of a drag-and-drop list: the default add, remove, move and change animations,
 * with changes not cross-faded, so that an item being dragged or rebound keeps its view.
 */
package anim;

import androidx.recyclerview.widget.DefaultItemAnimator;

public class DragItemAnimator extends DefaultItemAnimator {

    public DragItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
