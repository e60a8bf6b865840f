/*
 * Turns a layout resource id plus the root view inflated from it into the matching binding object,
 * whose constructor looks up that layout's child views by id. Each id is compared in turn and the
 * first match builds and returns a new binding. Ids of different layouts never coincide, so the
 * order of the checks does not change the result.
 */
package androidx.databinding;

import android.view.View;

import com.welrovan.theme.R;
import com.welrovan.theme.binding.IconShapeItemBinding;
import com.welrovan.theme.binding.RecommendItemBinding;
import com.welrovan.theme.binding.SimpleStoreLayoutBinding;
import com.welrovan.theme.binding.ThemeDetailBinding;
import com.welrovan.theme.binding.ThemePreviewConfigLayoutBinding;
import com.welrovan.theme.binding.ThemePreviewItemBinding;
import com.welrovan.theme.binding.ThemePreviewLayoutBinding;
import com.welrovan.theme.binding.WallpaperDetailBinding;
import com.welrovan.theme.binding.WallpaperDetailFragmentBinding;
import com.welrovan.theme.binding.WallpaperItemBinding;
import com.welrovan.theme.binding.WallpaperPreviewItemBinding;

/** The layout-to-binding table that data binding would generate for this app. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(View root, int layoutId) {
        if (layoutId == R.layout.simple_store_layout) return new SimpleStoreLayoutBinding(root);
        if (layoutId == R.layout.theme_detail_layout) return new ThemeDetailBinding(root);
        // Layout and binding names need not match: theme_list_item is wrapped by
        // RecommendItemBinding.
        if (layoutId == R.layout.theme_list_item) return new RecommendItemBinding(root);
        if (layoutId == R.layout.theme_preview_item) return new ThemePreviewItemBinding(root);
        if (layoutId == R.layout.theme_preview_layout) return new ThemePreviewLayoutBinding(root);
        if (layoutId == R.layout.theme_preview_config_layout) return new ThemePreviewConfigLayoutBinding(root);
        if (layoutId == R.layout.icon_shape_item) return new IconShapeItemBinding(root);
        if (layoutId == R.layout.layout_wallpaper_new_detail_activity) return new WallpaperDetailBinding(root);
        if (layoutId == R.layout.layout_wp_detail_fragment) return new WallpaperDetailFragmentBinding(root);
        if (layoutId == R.layout.wallpaper_item) return new WallpaperItemBinding(root);
        if (layoutId == R.layout.wallpaper_preview_item) return new WallpaperPreviewItemBinding(root);
        // Any other layout id gives null, so a caller must check before using the result.
        return null;
    }
}
