// Stand-in for the data-binding library's ViewDataBinding: holds the root view of a bound layout.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /**
     * Sets the layout variable variableId; false when the layout has no such variable.
     */
    public abstract boolean setVariable(int variableId, Object value);
}
