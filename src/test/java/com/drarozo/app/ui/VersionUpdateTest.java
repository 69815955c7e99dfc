package com.drarozo.app.ui;

import static com.drarozo.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drarozo.app.R;
import com.drarozo.app.entity.UserPrefrence;

import backend.StubBackend;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The stand-in server holds release 1.1 (stubs/server/backend.json); the app is 1.0. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubBackend.Release release;

    @Before
    public void signedIn() throws Exception {
        StubBackend.start();
        release = StubBackend.release;
        UserPrefrence.putUserId(app, "1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void restoreRelease() {
        StubBackend.release = release;
        release.newVersion = "1.1";
        release.isForce = "0";
    }

    private static Dialog shownDialogWith(int viewId) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId).getVisibility() == View.VISIBLE);
        return ShadowDialog.getLatestDialog();
    }

    private void assertInstalls(Intent install) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("target/app.ap_")), Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    @Test
    public void mainScreenShowsTheNewReleaseAndInstallsIt() throws Exception {
        CbhMainActivity main = Robolectric.setupActivity(CbhMainActivity.class);
        Dialog dialog = shownDialogWith(R.id.dialog_update_layout);
        assertTrue(UserPrefrence.hasNewVersion(app));
        ListView notes = dialog.findViewById(R.id.dialog_lv);
        assertEquals("1.新增商城分享", notes.getAdapter().getItem(0));
        assertEquals("2.修复登录问题", notes.getAdapter().getItem(1));
        assertEquals("稍后再说", ((Button) dialog.findViewById(R.id.dialog_update_later_btn)).getText().toString());

        dialog.findViewById(R.id.dialog_update_now_btn).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertInstalls(shadowOf(main).getNextStartedActivity());
        waitFor(main::isFinishing);
    }

    @Test
    public void laterKeepsTheAppOpenAndRefusingAForcedUpdateClosesIt() throws Exception {
        CbhMainActivity later = Robolectric.setupActivity(CbhMainActivity.class);
        Dialog dialog = shownDialogWith(R.id.dialog_update_layout);
        dialog.findViewById(R.id.dialog_update_later_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(later.isFinishing());

        release.isForce = "1";
        CbhMainActivity main = Robolectric.setupActivity(CbhMainActivity.class);
        Button exit = shownDialogWith(R.id.dialog_update_layout).findViewById(R.id.dialog_update_later_btn);
        assertEquals("退出程序", exit.getText().toString());
        exit.performClick();
        waitFor(main::isFinishing);
        assertEquals("取消下载，程序即将退出...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userCentreInstallsOnlyAnApkSignedAsTheInstalledApp() throws Exception {
        Signature ours = new Signature("0a0b0c");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{ours};
        String download = new File(Environment.getExternalStorageDirectory(), "update.apk").getAbsolutePath();
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature("0d0e0f")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(download, archive);

        CbhMainActivity main = Robolectric.setupActivity(CbhMainActivity.class);
        shownDialogWith(R.id.dialog_update_layout).dismiss();
        Fragment centre = main.getSupportFragmentManager().getFragments().get(1);
        waitFor(() -> ReflectionHelpers.getField(centre, "newVersionUrl") != null);
        View versionRow = main.findViewById(R.id.user_center_version_update_img);
        versionRow.performClick();
        shownDialogWith(R.id.dialog_update_layout).findViewById(R.id.dialog_update_now_btn).performClick();
        waitFor(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(download).exists());
        assertNull(shadowOf(main).getNextStartedActivity());

        archive.signatures = new Signature[]{ours};
        versionRow.performClick();
        shownDialogWith(R.id.dialog_update_layout).findViewById(R.id.dialog_update_now_btn).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertInstalls(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void noNewVersionWhenTheServerHoldsNoneOrThisOne() throws Exception {
        UserPrefrence.setHasNewVersion(app, true);
        StubBackend.release = null;
        Robolectric.setupActivity(CbhMainActivity.class);
        waitFor(() -> !UserPrefrence.hasNewVersion(app));

        StubBackend.release = release;
        release.newVersion = "1.0";
        CbhMainActivity main = Robolectric.setupActivity(CbhMainActivity.class);
        waitFor(() -> "张三".equals(((TextView) main.findViewById(R.id.user_center_username_tv)).getText().toString()));
        main.findViewById(R.id.user_center_version_update_img).performClick();
        Dialog dialog = shownDialogWith(R.id.dialog_no_new_version_info_tv);
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_lv).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_update_layout).getVisibility());
        dialog.findViewById(R.id.dialog_update_sure_btn).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(UserPrefrence.hasNewVersion(app));
    }
}
