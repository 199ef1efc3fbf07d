/*
 * Exercises the game activity as the host starts it: the music setting mirrored into system.ini,
 * the two routes to the SDK exit dialog, the info getters and the key-value config file.
 * BillingTest shares the launch helper, so both classes test the activity that the package itself
 * would open.
 */
package com.calnotix.shijie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import cn.cmgame.billing.api.GameInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DittoTest {

    /** Starts the manifest's launcher activity, as the host does. */
    static Ditto launch() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.calnotix.shijie");
        // Resolving through the launch intent picks the activity the manifest declares. asSubclass
        // throws ClassCastException if that class is not a Ditto.
        String name = pm.resolveActivity(intent, 0).activityInfo.name;
        // setup() drives create, start and resume, so launch work has already run when the caller
        // gets the activity.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Ditto.class), intent).setup().get();
    }

    @After
    public void resetSdk() {
        // The music test turns the stub's static flag off, so it is restored for later tests.
        GameInterface.setMusicEnabled(true);
    }

    @Test
    public void launchMirrorsTheSdkMusicSettingIntoSystemIni() throws Exception {
        Ditto ditto = launch();
        assertTrue(ditto.getApplication() instanceof CmgameApplication);
        assertEquals("soundIsOpen=1\nmusicIsOpen=1\n", ditto.readFileData("system.ini"));

        GameInterface.setMusicEnabled(false);
        // Both keys follow the single SDK music flag: true gives 1 for each and false gives 0 for
        // each.
        assertEquals("soundIsOpen=0\nmusicIsOpen=0\n", launch().readFileData("system.ini"));
    }

    @Test
    public void backAndTheGameDialogLeadToTheSdkExitConfirmation() throws Exception {
        Ditto ditto = launch();

        // A true result means the key was consumed; the SDK confirmation titled "退出" appears
        // instead of the activity closing.
        assertTrue(ditto.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog sdkDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", shadowOf(sdkDialog).getTitle().toString());
        sdkDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The cancel toast only appears after the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消退出", ShadowToast.getTextOfLatestToast());

        // exitApp posts the game's own "退出游戏" dialog, and its positive button then opens the SDK
        // confirmation.
        Ditto.exitApp(new String[]{"exit", ""});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog gameDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gameDialog.isShowing());
        assertEquals("退出游戏", shadowOf(gameDialog).getTitle().toString());
        gameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("退出", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aBillingRequestWithExitAsCpparamShowsTheSdkExitConfirmation() throws Exception {
        launch();
        // A cpparam of "exit" leads to the exit confirmation instead of billing, so no purchase
        // toast is shown.
        Ditto.showMeMoney(new String[]{"5", "exit"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("退出", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void infoComesFromTheManifestAndTheStaticFields() throws Exception {
        // The getters are read after init receives the activity. The version name and code come
        // from the manifest.
        Ditto.init(launch());
        assertEquals("1.0", Ditto.getVersionName());
        assertEquals(1, Ditto.getVersionCode());
        assertEquals("default", Ditto.getAgent());

        Ditto.latitude = 39.9;
        Ditto.longitude = 116.4;
        // Coordinates are reported with six decimals, so 39.9 reads "39.900000".
        assertEquals("39.900000", Ditto.getLatitude());
        assertEquals("116.400000", Ditto.getLongitude());
    }

    @Test
    public void updateConfFileReplacesAPresentKeyAndPrependsAMissingOne() throws Exception {
        Ditto ditto = launch();
        // A file that does not exist reads as an empty string.
        assertEquals("", ditto.readFileData("missing.ini"));

        ditto.updateConfFile("musicIsOpen", "0");
        ditto.updateConfFile("lang", "zh");
        // Starting from "soundIsOpen=1\nmusicIsOpen=1\n", musicIsOpen is rewritten in place and
        // the new lang key goes in front.
        assertEquals("lang=zh\nsoundIsOpen=1\nmusicIsOpen=0\n", ditto.readFileData("system.ini"));
    }
}
