/*
 * Hosts a four-tab store screen (theme, wallpaper, live wallpaper, mine) whose RadioGroup swaps
 * fragments in one container by hiding and showing them rather than replacing them, so each tab
 * keeps its state once created. onCreate first resolves a storage base path that is shared through
 * static fields of other classes, then sets up the tab icons and adds the starting fragment chosen
 * by the "EXTRA_TAB" extra. Last, it requests storage permissions; the permission result decides
 * whether configs are requested or the activity finishes. A static preview bitmap and item list
 * are exposed through static accessors and released in onDestroy, along with image-loader caches.
 */
package com.welrovan.theme.store;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.welrovan.theme.binding.SimpleStoreLayoutBinding;
import com.welrovan.theme.store.config.ThemeConfigService;
import com.welrovan.theme.store.config.WpaperConfigService;
import com.welrovan.theme.store.fragment.LiveWallpaperFragment;
import com.welrovan.theme.store.fragment.MineFragment;
import com.welrovan.theme.store.fragment.StoreTabFragment;
import com.welrovan.theme.store.fragment.ThemeFragment;
import com.welrovan.theme.store.fragment.WallpaperFragment;
import com.welrovan.theme.store.beans.StoreItem;
import com.welrovan.theme.store.progress.ImageLoader;
import com.welrovan.theme.store.util.DisplayUtils;
import com.welrovan.theme.store.util.PathUtils;
import com.welrovan.theme.store.util.ToastUtils;
import com.welrovan.theme.store.util.WallpaperBeanCache;

import java.io.File;
import java.util.ArrayList;

public final class SimpleStoreActivity extends AppCompatActivity {
    private SimpleStoreLayoutBinding binding;
    /**
     * The fragment currently shown. It stays null until a tab switch happens in this instance,
     * because the initial add in onCreate does not set it.
     */
    private Fragment currentFragment;
    /**
     * Each tab fragment is created lazily on first use and reused afterwards. After recreation
     * they are looked up again by tag, so the same instances stay attached.
     */
    private LiveWallpaperFragment liveWallpaperFragment;
    private MineFragment mineFragment;
    private ThemeFragment themeFragment;
    private WallpaperFragment wallpaperFragment;
    /**
     * Static, so it outlives a single activity instance; it is cleared only in onDestroy.
     */
    private static Bitmap previewBitmap = null;
    private static ArrayList<StoreItem> storeItems = null;

    public static final Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public static final ArrayList<StoreItem> getStoreItems() {
        return storeItems;
    }

    public static final void setPreviewBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    /**
     * Maps the checked RadioButton id to its tab fragment and tag, creating the fragment on first
     * selection. An unknown id returns without switching. These tags must match the ones used in
     * onCreate, since recreation finds fragments by them.
     */
    private static final void onTabChecked(SimpleStoreActivity simpleStoreActivity, RadioGroup radioGroup, int checkedId) {
        StoreTabFragment fragment;
        String tag;
        Fragment current = simpleStoreActivity.currentFragment;
        // Before any switch, the fragment already in the container is treated as the one to hide.
        if (current == null) {
            current = simpleStoreActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        if (checkedId == R.id.theme_tab) {
            if (simpleStoreActivity.themeFragment == null) {
                simpleStoreActivity.themeFragment = new ThemeFragment();
            }
            tag = "THEME";
            fragment = simpleStoreActivity.themeFragment;
        } else if (checkedId == R.id.wallpaper_tab) {
            if (simpleStoreActivity.wallpaperFragment == null) {
                simpleStoreActivity.wallpaperFragment = new WallpaperFragment();
            }
            tag = "WALLPAPER";
            fragment = simpleStoreActivity.wallpaperFragment;
        } else if (checkedId == R.id.live_wallpaper_tab) {
            if (simpleStoreActivity.liveWallpaperFragment == null) {
                simpleStoreActivity.liveWallpaperFragment = new LiveWallpaperFragment();
            }
            tag = "LIVE_WALLPAPER";
            fragment = simpleStoreActivity.liveWallpaperFragment;
        } else if (checkedId != R.id.mine_tab) {
            return;
        } else {
            if (simpleStoreActivity.mineFragment == null) {
                simpleStoreActivity.mineFragment = new MineFragment();
            }
            tag = "MINE";
            fragment = simpleStoreActivity.mineFragment;
        }
        simpleStoreActivity.switchFragment(current, fragment, tag);
    }

    /**
     * Bounds must be set explicitly because setCompoundDrawables draws at the bounds as given; for
     * example, 30dp at density 2 gives 60×60 px. The empty StateListDrawable replaces the default
     * radio circle, so only the top icon shows.
     */
    private final void setTabIcon(RadioButton radioButton, Drawable drawable, int padding, int size) {
        drawable.setBounds(0, 0, size, size);
        radioButton.setButtonDrawable(new StateListDrawable());
        radioButton.setCompoundDrawablePadding(padding);
        radioButton.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Hides rather than removes the outgoing fragment, so its views and state survive. A fragment
     * is added with its tag only the first time it is shown, and selecting the fragment already
     * shown does nothing.
     */
    private final void switchFragment(Fragment from, Fragment to, String tag) {
        if (from == to) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // With nothing to hide, the target is only shown or added.
        if (from == null) {
            if (to.isAdded()) {
                transaction.show(to);
            } else {
                transaction.add(R.id.fragment_container, to, tag);
            }
        } else if (to.isAdded()) {
            transaction.hide(from);
            transaction.show(to);
        } else {
            transaction.hide(from);
            transaction.add(R.id.fragment_container, to, tag);
        }
        transaction.commit();
        // Recorded so that the next tab change hides this fragment.
        this.currentFragment = to;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        String rootPath;
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(-328966);
        }
        Utils.Companion.init(this);
        // The base path is resolved only while it is empty: the app-specific external files
        // directory is tried first, then the shared external storage root. The root and wallpaper
        // paths derived from it are written into static fields of other classes. Example: basePath
        // "/x" gives rootPath "/x/.ThemePlay/" and wallpaper path "/x/.ThemePlay/wallpaper/".
        if (TextUtils.isEmpty(KKStoreTabHostActivity.basePath)) {
            File externalFilesDir = getExternalFilesDir(null);
            if (externalFilesDir != null) {
                KKStoreTabHostActivity.basePath = externalFilesDir.getPath();
                rootPath = KKStoreTabHostActivity.basePath + "/.ThemePlay/";
                PathUtils.rootPath = rootPath;
                WallpaperBeanCache.wallpaperPath = rootPath + "wallpaper/";
            } else {
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                if (externalStorageDirectory != null) {
                    KKStoreTabHostActivity.basePath = externalStorageDirectory.getPath();
                    rootPath = KKStoreTabHostActivity.basePath + "/.ThemePlay/";
                    PathUtils.rootPath = rootPath;
                    WallpaperBeanCache.wallpaperPath = rootPath + "/wallpaper/";
                }
            }
        }
        // If both sources were unavailable, basePath is still empty; the user is warned, but the
        // screen still loads.
        if (TextUtils.isEmpty(KKStoreTabHostActivity.basePath)) {
            ToastUtils.makeText(this, R.string.external_not_mounted, Toast.LENGTH_LONG).show();
        }
        this.binding = DataBindingUtil.setContentView(this, R.layout.simple_store_layout);
        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing key default to the theme tab. An unrecognised value reaches
        // the switch default and adds no fragment.
        String tab = extras == null ? "THEME" : extras.getString("EXTRA_TAB", "THEME");
        Resources resources = getResources();
        int iconSize = DisplayUtils.dpToPx(this, 30.0f);
        int iconPadding = DisplayUtils.dpToPx(this, 0.0f);
        Drawable themeIcon = ResourcesCompat.getDrawable(resources, R.drawable.theme_tab_icon, null);
        if (themeIcon != null) {
            setTabIcon(this.binding.themeTab, themeIcon, iconPadding, iconSize);
        }
        Drawable wallpaperIcon = ResourcesCompat.getDrawable(resources, R.drawable.wallpaper_tab_icon, null);
        if (wallpaperIcon != null) {
            setTabIcon(this.binding.wallpaperTab, wallpaperIcon, iconPadding, iconSize);
        }
        Drawable liveWallpaperIcon = ResourcesCompat.getDrawable(resources, R.drawable.live_wallpaper_tab_icon, null);
        if (liveWallpaperIcon != null) {
            setTabIcon(this.binding.liveWallpaperTab, liveWallpaperIcon, iconPadding, iconSize);
        }
        Drawable mineIcon = ResourcesCompat.getDrawable(resources, R.drawable.mine_tab_icon, null);
        if (mineIcon != null) {
            setTabIcon(this.binding.mineTab, mineIcon, iconPadding, iconSize);
        }
        // Only a fresh start adds the first fragment. On recreation the fragment manager has
        // already restored the fragments, and adding them again would stack duplicates in the
        // container.
        if (bundle == null) {
            switch (tab) {
                case "WALLPAPER":
                    if (this.wallpaperFragment == null) {
                        this.wallpaperFragment = new WallpaperFragment();
                    }
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.wallpaperFragment, "WALLPAPER").commit();
                    break;
                case "LIVE_WALLPAPER":
                    if (this.liveWallpaperFragment == null) {
                        this.liveWallpaperFragment = new LiveWallpaperFragment();
                    }
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.liveWallpaperFragment, "LIVE_WALLPAPER").commit();
                    break;
                case "THEME":
                    if (this.themeFragment == null) {
                        this.themeFragment = new ThemeFragment();
                    }
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.themeFragment, "THEME").commit();
                    break;
                case "MINE":
                    if (this.mineFragment == null) {
                        this.mineFragment = new MineFragment();
                    }
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.mineFragment, "MINE").commit();
                    break;
                default:
                    break;
            }
        } else {
            // Pick up the fragments restored by the fragment manager
            this.themeFragment = (ThemeFragment) getSupportFragmentManager().findFragmentByTag("THEME");
            this.wallpaperFragment = (WallpaperFragment) getSupportFragmentManager().findFragmentByTag("WALLPAPER");
            this.liveWallpaperFragment = (LiveWallpaperFragment) getSupportFragmentManager().findFragmentByTag("LIVE_WALLPAPER");
            this.mineFragment = (MineFragment) getSupportFragmentManager().findFragmentByTag("MINE");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (this.themeFragment != null) {
                transaction.show(this.themeFragment);
            }
            if (this.wallpaperFragment != null) {
                transaction.hide(this.wallpaperFragment);
            }
            if (this.liveWallpaperFragment != null) {
                transaction.hide(this.liveWallpaperFragment);
            }
            if (this.mineFragment != null) {
                transaction.hide(this.mineFragment);
            }
        }
        // The listener is installed after the initial fragment setup, so that setup triggers no
        // switch.
        this.binding.tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                SimpleStoreActivity.onTabChecked(SimpleStoreActivity.this, radioGroup, checkedId);
            }
        });
        // Request code 123 is the one matched in onRequestPermissionsResult; the result arrives
        // later, asynchronously.
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases process-wide caches: the wallpaper bean list is emptied and its capacity
        // trimmed, and Glide's memory cache is cleared. The shared Picasso is shut down and its
        // field nulled, so the field does not keep a shut-down instance.
        WallpaperBeanCache.beans.clear();
        WallpaperBeanCache.beans.trimToSize();
        Glide.get(this).clearMemory();
        com.squareup.picasso.Picasso picasso = ImageLoader.picasso;
        if (picasso != null) {
            picasso.shutdown();
            ImageLoader.picasso = null;
        }
        previewBitmap = null;
        if (storeItems != null) {
            storeItems.clear();
        }
        storeItems = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Glide requests stay paused while the activity is not in the foreground and are resumed
        // in onResume.
        Glide.with(this).pauseRequests();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, which is READ_EXTERNAL_STORAGE in the request
        // order. When granted, a refresh broadcast is sent; if canApplyTheme also passes, both
        // configs are requested and the activity stays open. Otherwise a toast is shown and the
        // activity finishes, including when the result array is empty.
        if (requestCode == 123) {
            Toast toast = null;
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendBroadcast(new Intent(getPackageName() + ".refreshwallpaper1"));
                if (DisplayUtils.canApplyTheme(getApplicationContext())) {
                    WpaperConfigService.requestConfig(this);
                    ThemeConfigService.requestConfig(this);
                    sendBroadcast(new Intent("com.welrovan.themeaction_uninstalled_theme"));
                    return;
                } else {
                    toast = ToastUtils.makeText(getApplicationContext(), R.string.no_flautotheme, Toast.LENGTH_LONG);
                }
            } else {
                toast = Toast.makeText(this, "Please allow permission for theme!", Toast.LENGTH_LONG);
            }
            toast.show();
            finish();
            return;
        }
        // Results for any other request code only show a toast; the activity stays open.
        Toast.makeText(getApplicationContext(), "It's a pity!", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(this).resumeRequests();
    }
}
