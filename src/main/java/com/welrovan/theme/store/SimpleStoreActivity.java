package com.welrovan.theme.store;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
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

import kotlin.jvm.internal.Intrinsics;

public final class SimpleStoreActivity extends AppCompatActivity {
    private SimpleStoreLayoutBinding binding;
    private Fragment currentFragment;
    private LiveWallpaperFragment liveWallpaperFragment;
    private MineFragment mineFragment;
    private ThemeFragment themeFragment;
    private WallpaperFragment wallpaperFragment;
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
     * Maps a checked tab id to its fragment and tag. Each fragment is created once and then
     * reused. Ids outside the four tabs return without switching.
     */
    private static final void onTabChecked(SimpleStoreActivity simpleStoreActivity, RadioGroup radioGroup, int i2) {
        StoreTabFragment fragment;
        String str;
        Fragment fragment2 = simpleStoreActivity.currentFragment;
        if (fragment2 == null) {
            fragment2 = simpleStoreActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        if (i2 == R.id.theme_tab) {
            if (simpleStoreActivity.themeFragment == null) {
                simpleStoreActivity.themeFragment = new ThemeFragment();
            }
            ThemeFragment themeFragment = simpleStoreActivity.themeFragment;
            str = "THEME";
            fragment = themeFragment;
        } else if (i2 == R.id.wallpaper_tab) {
            if (simpleStoreActivity.wallpaperFragment == null) {
                simpleStoreActivity.wallpaperFragment = new WallpaperFragment();
            }
            WallpaperFragment wallpaperFragment = simpleStoreActivity.wallpaperFragment;
            str = "WALLPAPER";
            fragment = wallpaperFragment;
        } else if (i2 == R.id.live_wallpaper_tab) {
            if (simpleStoreActivity.liveWallpaperFragment == null) {
                simpleStoreActivity.liveWallpaperFragment = new LiveWallpaperFragment();
            }
            LiveWallpaperFragment liveWallpaperFragment = simpleStoreActivity.liveWallpaperFragment;
            str = "LIVE_WALLPAPER";
            fragment = liveWallpaperFragment;
        } else if (i2 != R.id.mine_tab) {
            return;
        } else {
            if (simpleStoreActivity.mineFragment == null) {
                simpleStoreActivity.mineFragment = new MineFragment();
            }
            MineFragment mineFragment = simpleStoreActivity.mineFragment;
            str = "MINE";
            fragment = mineFragment;
        }
        simpleStoreActivity.switchFragment(fragment2, fragment, str);
    }

    /**
     * setCompoundDrawables uses the drawable's existing bounds, so setBounds must come first. The
     * empty StateListDrawable replaces the radio button's default indicator.
     */
    private final void setTabIcon(RadioButton radioButton, Drawable drawable, int i2, int i3) {
        drawable.setBounds(0, 0, i3, i3);
        radioButton.setButtonDrawable(new StateListDrawable());
        radioButton.setCompoundDrawablePadding(i2);
        radioButton.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Does nothing when old and new are the same object. A null old fragment takes the branch with
     * no removal call. The tag is stored with newly added fragments so onCreate can find them
     * after a restore.
     */
    private final void switchFragment(Fragment fragment, Fragment fragment2, String str) {
        if (Intrinsics.areEqual(fragment, fragment2)) {
            return;
        }
        if (fragment == null) {
            FragmentTransaction h2 = getSupportFragmentManager().beginTransaction();
            if (fragment2.isAdded()) {
                h2.show(fragment2);
            } else {
                h2.add(R.id.fragment_container, fragment2, str);
            }
            h2.commit();
        } else if (fragment2.isAdded()) {
            FragmentTransaction h3 = getSupportFragmentManager().beginTransaction();
            h3.hide(fragment);
            h3.show(fragment2);
            h3.commit();
        } else {
            FragmentTransaction h4 = getSupportFragmentManager().beginTransaction();
            h4.hide(fragment);
            h4.add(R.id.fragment_container, fragment2, str);
            h4.commit();
        }
        // Updated only after the transaction is built, so the next switch acts on this fragment.
        this.currentFragment = fragment2;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        String str;
        super.onCreate(bundle);
        // The flags and colour are set only from API 21; older devices keep the theme's status
        // bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(67108864);
            getWindow().addFlags(Integer.MIN_VALUE);
            getWindow().setStatusBarColor(-328966);
        }
        Utils.Companion.init(this);
        // basePath is static and shared with KKStoreTabHostActivity, so it is resolved only once,
        // while it is still empty.
        if (TextUtils.isEmpty(KKStoreTabHostActivity.basePath)) {
            // App-specific external storage comes first; the shared external storage root is used
            // only when that returns null.
            File externalFilesDir = getExternalFilesDir(null);
            if (externalFilesDir != null) {
                KKStoreTabHostActivity.basePath = externalFilesDir.getPath();
                str = Intrinsics.stringPlus(KKStoreTabHostActivity.basePath, "/.ThemePlay/");
                PathUtils.rootPath = str;
                WallpaperBeanCache.wallpaperPath = Intrinsics.stringPlus(str, "wallpaper/");
            } else {
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                if (externalStorageDirectory != null) {
                    KKStoreTabHostActivity.basePath = externalStorageDirectory.getPath();
                    str = Intrinsics.stringPlus(KKStoreTabHostActivity.basePath, "/.ThemePlay/");
                    PathUtils.rootPath = str;
                    WallpaperBeanCache.wallpaperPath = Intrinsics.stringPlus(str, "/wallpaper/");
                }
            }
        }
        // If neither location resolved, only a toast is shown; the activity still builds its UI
        // with an empty basePath.
        if (TextUtils.isEmpty(KKStoreTabHostActivity.basePath)) {
            ToastUtils.makeText(this, R.string.external_not_mounted, 1).show();
        }
        ViewDataBinding e2 = DataBindingUtil.setContentView(this, R.layout.simple_store_layout);
        this.binding = (SimpleStoreLayoutBinding) e2;
        Bundle extras = getIntent().getExtras();
        // The tab defaults to "THEME" when there are no extras or no "EXTRA_TAB" key.
        String string = extras == null ? "THEME" : extras.getString("EXTRA_TAB", "THEME");
        Resources resources = getResources();
        // Icons are drawn as 30dp squares with 0dp padding, whatever the drawable's own aspect
        // ratio.
        int b = DisplayUtils.dpToPx(this, 30.0f);
        int b2 = DisplayUtils.dpToPx(this, 0.0f);
        Drawable c = ResourcesCompat.getDrawable(resources, R.drawable.theme_tab_icon, null);
        if (c != null) {
            int minimumHeight = (c.getMinimumHeight() * b) / c.getMinimumWidth();
            SimpleStoreLayoutBinding simpleStoreLayoutBinding2 = this.binding;
            AppCompatRadioButton appCompatRadioButton = simpleStoreLayoutBinding2.themeTab;
            setTabIcon(appCompatRadioButton, c, b2, b);
        }
        Drawable c2 = ResourcesCompat.getDrawable(resources, R.drawable.wallpaper_tab_icon, null);
        if (c2 != null) {
            int minimumHeight2 = (c2.getMinimumHeight() * b) / c2.getMinimumWidth();
            SimpleStoreLayoutBinding simpleStoreLayoutBinding3 = this.binding;
            AppCompatRadioButton appCompatRadioButton2 = simpleStoreLayoutBinding3.wallpaperTab;
            setTabIcon(appCompatRadioButton2, c2, b2, b);
        }
        Drawable c3 = ResourcesCompat.getDrawable(resources, R.drawable.live_wallpaper_tab_icon, null);
        if (c3 != null) {
            SimpleStoreLayoutBinding simpleStoreLayoutBinding4 = this.binding;
            AppCompatRadioButton appCompatRadioButton3 = simpleStoreLayoutBinding4.liveWallpaperTab;
            setTabIcon(appCompatRadioButton3, c3, b2, b);
        }
        Drawable c4 = ResourcesCompat.getDrawable(resources, R.drawable.mine_tab_icon, null);
        if (c4 != null) {
            SimpleStoreLayoutBinding simpleStoreLayoutBinding5 = this.binding;
            AppCompatRadioButton appCompatRadioButton4 = simpleStoreLayoutBinding5.mineTab;
            setTabIcon(appCompatRadioButton4, c4, b2, b);
        }
        // Fragments are added only on a fresh start. An unrecognised EXTRA_TAB value adds none,
        // leaving the container empty until a tab is checked.
        if (bundle == null) {
            switch (string) {
                case "WALLPAPER":
                    if (this.wallpaperFragment == null) {
                        this.wallpaperFragment = new WallpaperFragment();
                    }
                    FragmentTransaction h2 = getSupportFragmentManager().beginTransaction();
                    WallpaperFragment wallpaperFragment = this.wallpaperFragment;
                    h2.add(R.id.fragment_container, wallpaperFragment, "WALLPAPER");
                    h2.commit();
                    break;
                case "LIVE_WALLPAPER":
                    if (this.liveWallpaperFragment == null) {
                        this.liveWallpaperFragment = new LiveWallpaperFragment();
                    }
                    FragmentTransaction h3 = getSupportFragmentManager().beginTransaction();
                    LiveWallpaperFragment liveWallpaperFragment = this.liveWallpaperFragment;
                    h3.add(R.id.fragment_container, liveWallpaperFragment, "LIVE_WALLPAPER");
                    h3.commit();
                    break;
                case "THEME":
                    if (this.themeFragment == null) {
                        this.themeFragment = new ThemeFragment();
                    }
                    FragmentTransaction h4 = getSupportFragmentManager().beginTransaction();
                    ThemeFragment themeFragment = this.themeFragment;
                    h4.add(R.id.fragment_container, themeFragment, "THEME");
                    h4.commit();
                    break;
                case "MINE":
                    if (this.mineFragment == null) {
                        this.mineFragment = new MineFragment();
                    }
                    FragmentTransaction h5 = getSupportFragmentManager().beginTransaction();
                    MineFragment mineFragment = this.mineFragment;
                    h5.add(R.id.fragment_container, mineFragment, "MINE");
                    h5.commit();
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
            FragmentTransaction h6 = getSupportFragmentManager().beginTransaction();
            // The theme fragment gets a different call from the other three, whichever tab was
            // active before the restore.
            ThemeFragment themeFragment2 = this.themeFragment;
            if (themeFragment2 != null) {
                h6.show(themeFragment2);
            }
            WallpaperFragment wallpaperFragment2 = this.wallpaperFragment;
            if (wallpaperFragment2 != null) {
                h6.hide(wallpaperFragment2);
            }
            LiveWallpaperFragment liveWallpaperFragment2 = this.liveWallpaperFragment;
            if (liveWallpaperFragment2 != null) {
                h6.hide(liveWallpaperFragment2);
            }
            MineFragment mineFragment2 = this.mineFragment;
            if (mineFragment2 != null) {
                h6.hide(mineFragment2);
            }
        }
        // currentFragment is still null at this point. The first tab change therefore takes the
        // old fragment from the fragment manager by container id.
        SimpleStoreLayoutBinding simpleStoreLayoutBinding6 = this.binding;
        simpleStoreLayoutBinding6.tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup radioGroup, int i2) {
                SimpleStoreActivity.onTabChecked(SimpleStoreActivity.this, radioGroup, i2);
            }
        });
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These statics are shared by every instance; destroying any one instance clears the
        // cached wallpaper beans, preview bitmap and store items.
        WallpaperBeanCache.beans.clear();
        WallpaperBeanCache.beans.trimToSize();
        Glide.get(this).clearMemory();
        com.squareup.picasso.Picasso wVar = ImageLoader.picasso;
        if (wVar != null) {
            wVar.shutdown();
            // ImageLoader.picasso is left null after the call on it.
            ImageLoader.picasso = null;
        }
        previewBitmap = null;
        ArrayList<StoreItem> arrayList = storeItems;
        if (arrayList != null) {
            arrayList.clear();
        }
        storeItems = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Glide.with(this).pauseRequests();
    }

    @Override
    public void onRequestPermissionsResult(int i2, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i2, strArr, iArr);
        // Only request code 123 is handled. An empty result array counts as not granted, and only
        // the first result is checked.
        if (i2 == 123) {
            Toast toast = null;
            if ((!(iArr.length == 0)) && iArr[0] == 0) {
                sendBroadcast(new Intent(Intrinsics.stringPlus(getPackageName(), ".refreshwallpaper1")));
                // When the theme can be applied, the configs are requested and the activity stays
                // open. Every other outcome in this branch shows a toast and finishes.
                if (DisplayUtils.canApplyTheme(getApplicationContext())) {
                    WpaperConfigService.requestConfig(this);
                    ThemeConfigService.requestConfig(this);
                    sendBroadcast(new Intent("com.welrovan.themeaction_uninstalled_theme"));
                    return;
                } else {
                    toast = ToastUtils.makeText(getApplicationContext(), R.string.no_flautotheme, 1);
                }
            } else {
                toast = Toast.makeText(this, "Please allow permission for theme!", 1);
            }
            toast.show();
            finish();
            return;
        }
        // Any other request code only shows a toast and does not finish.
        Toast.makeText(getApplicationContext(), "It's a pity!", 1).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(this).resumeRequests();
    }
}
