/*
 * Holds the radio button of one icon-shape choice, looked up by id once in the given root.
 */
package com.welrovan.theme.binding;

import android.view.View;
import android.widget.RadioButton;

import androidx.databinding.ViewDataBinding;

import com.welrovan.theme.R;

public class IconShapeItemBinding extends ViewDataBinding {
    public final RadioButton shapeButton;

    public IconShapeItemBinding(View root) {
        super(root);
        shapeButton = root.findViewById(R.id.shape_button);
    }
}
