/*
 * Launches the home, guide, size-list and shop activities and the fav fragments under Robolectric,
 * and drives them through their views: tabs, preset tiles, dialog buttons, permission answers and
 * list rows. Each interaction is followed by settle, which advances the main looper so posted and
 * short delayed work runs before the assertions. Views are found by walking the hierarchy for a
 * type or for the text they show. Started activities are read from the shadow queue of the
 * activity or of the application. tearDown removes the stored reject flag so the rejected-camera
 * path stays local to the test that sets it.
 */
package com.gartavan.camera.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.gartavan.camera.CameraActivity;
import com.gartavan.camera.Const;
import com.gartavan.camera.R;
import com.gartavan.camera.model.PicSize;
import com.gartavan.camera.model.ShopItem;
import com.gartavan.camera.v2.fragment.HomeFragment;
import com.gartavan.camera.v2.fragment.ShopFragment;
import com.gartavan.camera.v2.fragment.fav.Data;
import com.gartavan.camera.v2.fragment.fav.SizeListFragment;
import com.gartavan.camera.v2.fragment.fav.TakePhotoSkillsFragment;
import com.gartavan.camera.view.HomeItemView;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogMenuItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The home (with its permission flows), guide, size list, shop and fav screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @Before
    public void setUp() {
        // Needed before SPUtils and utilcode's toasts can be used.
        Utils.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        SPUtils.getInstance().remove("reject");
    }

    @Test
    public void homeShowsPresetsTwoPerRowAndTabsSwitchToShop() {
        MainActivity activity = launch(MainActivity.class);
        assertEquals(HomeFragment.class, activity.getCurrentFragment().getClass());
        LinearLayout content = activity.findViewById(R.id.content);
        List<HomeItemView> items = findAll(content, HomeItemView.class);
        // One tile per preset in Const.picSizeList.
        assertEquals(Const.picSizeList.size(), items.size());
        // Tiles are grouped two per row, so 5 presets give (5 + 1) / 2 = 3 rows, the last holding
        // one tile.
        assertEquals((Const.picSizeList.size() + 1) / 2, content.getChildCount());
        assertEquals(2, ((ViewGroup) content.getChildAt(0)).getChildCount());
        assertTrue(texts(items.get(0)).contains("295×413px"));

        ViewPager pager = activity.findViewById(R.id.home_view_pager);
        QMUITabSegment tabs = activity.findViewById(R.id.home_tab_segment);
        // Switching to the shop tab moves the pager to page 1.
        clickText(tabs, "商家");
        assertEquals(1, pager.getCurrentItem());
        View innerView = findShop(activity).getView().findViewById(R.id.inner_view);
        // Inside the home the shop's inner view is visible, while ShopListActivity hides it.
        assertEquals(View.VISIBLE, innerView.getVisibility());
        clickText(tabs, "首页");
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void homeAlbumAsksThenOpensGalleryOrToastsOnDenial() {
        MainActivity activity = launch(MainActivity.class);
        chooseOnFirstPreset(activity, "从相册选择");
        clickDialogText("允许");
        // On denial, the toast asking for authorisation appears.
        answerPermission(activity, false);
        // utilcode's ToastUtils shows its text in the toast's own view
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("请允许获取相关授权"));

        chooseOnFirstPreset(activity, "从相册选择");
        clickDialogText("允许");
        answerPermission(activity, true);
        // Once permission is granted, the next start is the picture selector's activity.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.luck.picture.lib.basic.PictureSelectorSupporterActivity",
                gallery.getComponent().getClassName());
    }

    @Test
    public void homeCameraAsksThenOpensCameraOrSettingsWhenRejected() {
        MainActivity home = launch(MainActivity.class);
        chooseOnFirstPreset(home, "拍照");
        // The camera path shows a confirmation dialog before the allow dialog.
        clickDialogText("确定");
        clickDialogText("允许");
        answerPermission(home, true);
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The SIZE extra carries the first preset, whose name is 一寸.
        assertEquals("一寸", ((PicSize) camera.getSerializableExtra("SIZE")).name);

        // With reject stored, a fresh home sends the user to the app's settings page instead of
        // asking again.
        SPUtils.getInstance().put("reject", true);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        // Registers a handler for the details-settings intent so that it resolves under
        // Robolectric's package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(settings, info);

        MainActivity activity = launch(MainActivity.class);
        chooseOnFirstPreset(activity, "拍照");
        clickDialogText("确定");
        // This start is recorded on the application, not on the activity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + pkg, started.getDataString());
    }

    @Test
    public void guideButtonOpensSizeListAndFinishes() {
        GuideActivity guide = launch(GuideActivity.class);
        guide.findViewById(R.id.btn_photo).performClick();
        assertEquals(SpecListActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // The guide finishes itself after opening the size list.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void specListListsAllSizesAndEachOffersAlbumOrCamera() {
        SpecListActivity activity = launch(SpecListActivity.class);
        RecyclerView list = activity.findViewById(R.id.rv_list);
        assertEquals(Const.allPicList.size(), list.getAdapter().getItemCount());
        // Any row opens a menu offering both the album and the camera.
        list.getChildAt(0).performClick();
        List<String> menu = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(menu.contains("从相册选择") && menu.contains("拍照"));
    }

    @Test
    public void shopItemOpensItsLinkOrToastsWhenNothingHandlesIt() {
        ShopListActivity activity = launch(ShopListActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.inner_view).getVisibility());
        RecyclerView list = activity.findViewById(R.id.rv_list);
        assertEquals(ShopItem.getAllItem().size(), list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();
        clickDialogText("确定");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The first item's link is started as ACTION_VIEW with its path as the data.
        assertEquals(ShopItem.getAllItem().get(0).path, view.getDataString());

        // Makes starts with no matching handler fail, so the second item's link cannot open and
        // the install toast appears instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.getChildAt(1).performClick();
        clickDialogText("确定");
        assertEquals("需要安装淘宝App", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sizeTablesAndTipsShowWhenHosted() {
        MainActivity activity = launch(MainActivity.class);
        SizeListFragment sizes = SizeListFragment.newInstance(SizeListFragment.ID);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.zjz, sizes).addToBackStack(null).commit();
        settle();
        ViewPager pager = activity.findViewById(R.id.size_list_view_pager);
        // Opened with ID, the pager starts on page 1, whose list holds Data.genIDs().
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Data.genIDs().size(), pageList(sizes, pager).getAdapter().getItemCount());
        clickText(activity.findViewById(R.id.size_list_tab_segment), "签证");
        settle();
        // Clicking the visa tab moves to page 0, whose list holds Data.genSigns().
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Data.genSigns().size(), pageList(sizes, pager).getAdapter().getItemCount());

        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.zjz, new TakePhotoSkillsFragment()).addToBackStack(null).commit();
        settle();
        assertEquals("file:///android_asset/tps.html",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.tps_web)).getLastLoadedUrl());
        QMUITopBarLayout topBar = activity.findViewById(R.id.tps_topbar);
        assertEquals("拍照技巧", topBar.getTitleView().getText().toString());
        // The first ImageButton in the top bar is its back button; pressing it pops the skills
        // fragment and leaves SizeListFragment current.
        findAll(topBar, ImageButton.class).get(0).performClick();
        settle();
        assertEquals(SizeListFragment.class, activity.getCurrentFragment().getClass());
    }

    // ---- helpers ----

    private static <T extends Activity> T launch(Class<T> type) {
        // setup() runs create, start and resume; settle then lets posted work finish.
        T activity = Robolectric.buildActivity(type).setup().get();
        settle();
        return activity;
    }

    private static void settle() {
        // Three 50 ms steps advance the clock by 150 ms in all, so short delayed posts run; the
        // final idle runs whatever they queued for now.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShopFragment findShop(MainActivity activity) {
        // The shop fragment is a child of the current fragment, not of the activity.
        for (androidx.fragment.app.Fragment f : activity.getCurrentFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof ShopFragment) return (ShopFragment) f;
        }
        throw new AssertionError("no ShopFragment");
    }

    private static RecyclerView pageList(SizeListFragment host, ViewPager pager) {
        // FragmentPagerAdapter tags each page as "android:switcher:" + pager id + ":" + position,
        // so this finds the fragment of the current page.
        String tag = "android:switcher:" + pager.getId() + ":" + pager.getCurrentItem();
        return host.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.size_recycler_view);
    }

    private static void chooseOnFirstPreset(MainActivity activity, String choice) {
        findAll(activity.findViewById(R.id.content), HomeItemView.class).get(0).performClick();
        clickDialogText(choice);
    }

    private static void answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fails if the screen never asked for a permission.
        assertNotNull(request);
        if (grant) {
            // Also grants the permissions on the application, so later permission checks see them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The shadow only records the request, so the result is delivered by hand, with the same
        // answer for every permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    private static void clickDialogText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing; otherwise the click would land on a dismissed
        // dialog.
        assertTrue(dialog.isShowing());
        clickText(dialog.getWindow().getDecorView(), text);
    }

    /** Clicks the nearest clickable view (listener or QMUI menu item) around the TextView showing text. */
    private static void clickText(View root, String text) {
        for (TextView tv : findAll(root, TextView.class)) {
            if (text.contentEquals(tv.getText())) {
                View v = tv;
                while (!v.hasOnClickListeners() && !(v instanceof QMUIDialogMenuItemView)) v = (View) v.getParent();
                v.performClick();
                // Lets the effects of the click run before the caller asserts.
                settle();
                return;
            }
        }
        throw new AssertionError("no view showing " + text);
    }

    /**
     * Texts are collected in depth-first order, including empty ones.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView tv : findAll(root, TextView.class)) out.add(tv.getText().toString());
        return out;
    }

    private static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The root itself is included, then its children depth-first in child order.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(findAll(group.getChildAt(i), type));
        }
        return out;
    }
}
