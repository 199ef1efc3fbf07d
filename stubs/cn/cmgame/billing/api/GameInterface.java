/*
 * Stand-in for the billing SDK's GameInterface, which is not available here. It holds only the
 * members that the game shell calls. Nothing is charged: billing answers unpaid (2) unless a
 * test's own call to setPaid makes it answer paid (1).
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashSet;
import java.util.Set;

public class GameInterface {

    public interface IPayCallback {
        void onResult(int resultCode, String billingIndex, Object obj);
    }

    public interface GameExitCallback {
        void onConfirmExit();

        void onCancelExit();
    }

    private static boolean musicEnabled = true;
    private static boolean paid = false;
    private static final Set<String> activated = new HashSet<String>();

    public static void initializeApp(Activity activity) {
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static boolean getActivateFlag(String billingIndex) {
        return activated.contains(billingIndex);
    }

    public static void doBilling(Context context, boolean useSms, boolean isRepeated,
                                 String billingIndex, String cpParam, IPayCallback callback) {
        callback.onResult(paid ? 1 : 2, billingIndex, null);
    }

    public static void exit(Context context, final GameExitCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle("退出")
                .setMessage("确定要退出吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirmExit();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancelExit();
                    }
                })
                .show();
    }

    /** For tests only: the SDK's music setting. */
    public static void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }

    /** For tests only: whether billing answers paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** For tests only: marks a billing index as bought or not. */
    public static void setActivateFlag(String billingIndex, boolean bought) {
        if (bought) {
            activated.add(billingIndex);
        } else {
            activated.remove(billingIndex);
        }
    }
}
