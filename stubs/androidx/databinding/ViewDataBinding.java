// Stand-in for the data-binding runtime (androidx.databinding), which no registry serves as a
// plain library: a binding is a root view plus the views its layout names.
package androidx.databinding;

import android.view.View;

/**
 * Unlike the library's class, this has no pending-binding or lifecycle support.
 */
public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
