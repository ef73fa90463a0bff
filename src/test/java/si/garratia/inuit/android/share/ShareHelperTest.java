package si.garratia.inuit.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareHelperTest {

    private static ResolveInfo target(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".ShareActivity";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        return info;
    }

    @Test
    public void chosenTargetGetsTheTextAndFacebookItsOwn() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, target("org.mail"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, target("com.facebook.katana"));
        final String[] chosen = new String[1];
        ShareCallback callback = new ShareCallback() {
            public void onTargetSelected(String appName) {
                chosen[0] = appName;
            }

            public void onShareIntent(String label, String pkg, String cls, String phone, String sms) {
            }

            public void onCancel() {
            }
        };

        ShareHelper.shareWithCallback("Title", "Story text", "FB text", Uri.parse("content://img/1"), "image/jpeg",
                "Share", activity, callback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.mail.ShareActivity", started.getComponent().getClassName());
        assertEquals("Story text", started.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", started.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("image/jpeg", started.getType());
        assertEquals(Uri.parse("content://img/1"), started.getParcelableExtra(Intent.EXTRA_STREAM));

        ShareHelper.shareWithCallback("Title", "Story text", "FB text", null, null, "Share", activity, callback);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("FB text", started.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(started.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
