/*
 * Checks how a queued billing request becomes a result code and a toast. The stub SDK answers
 * unpaid unless a test calls setPaid(true). A request reads "-1" until the main looper runs, then
 * "-2" on failure or "102" on success.
 */
package com.calnotix.shijie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.cmgame.billing.api.GameInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void launch() throws Exception {
        // Each test needs a running game activity, started the same way DittoTest starts it.
        DittoTest.launch();
    }

    @After
    public void resetSdk() {
        // The stub keeps these flags in static fields, so they outlive a test. Only "001" is
        // cleared because it is the only index a test marks as bought.
        GameInterface.setPaid(false);
        GameInterface.setActivateFlag("001", false);
    }

    /** Queues a request as the native code does, then lets the handler run it. */
    private static void buy(String index) {
        Ditto.showMeMoney(new String[]{index, "cp"});
        assertEquals("-1", Ditto.checkChargeResult());
        // Robolectric holds posted work until the main looper idles, which is why the pending "-1"
        // can be seen first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidBillingReportsFailure() {
        buy("5");
        assertEquals("-2", Ditto.checkChargeResult());
        // Billing indexes are shown as three digits, so "5" becomes "005".
        assertEquals("购买道具：[005] 失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidBillingReports102() {
        GameInterface.setPaid(true);
        buy("12");
        assertEquals("102", Ditto.checkChargeResult());
        assertEquals("购买道具：[012] 成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void indexOneIsBilledOnceAndNotWhenAlreadyBought() {
        buy("1");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("购买道具：[001] 失败！", ShadowToast.getTextOfLatestToast());

        GameInterface.setActivateFlag("001", true);
        buy("1");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("改金币已购买过", ShadowToast.getTextOfLatestToast());
        // A refused repeat purchase never reaches billing, so the code stays at the pending "-1".
        assertEquals("-1", Ditto.checkChargeResult());
    }

    @Test
    public void indexesFrom100AreBilledWithThreeDigits() {
        buy("120");
        assertEquals("购买道具：[120] 失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setResultSetsWhatCheckChargeResultReports() {
        Ditto.setResult(new String[]{"102"});
        assertEquals("102", Ditto.checkChargeResult());
    }
}
