// Stand-in for the data-binding runtime: maps a layout id to its binding class. The app holds
// the implementation, androidx.databinding.DataBinderMapperImpl, as a generated one would be.
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    /**
     * The library's getDataBinder also takes a DataBindingComponent.
     */
    public abstract ViewDataBinding getDataBinder(View root, int layoutId);
}
