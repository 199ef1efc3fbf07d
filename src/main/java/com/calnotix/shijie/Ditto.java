/*
 * Hosts the Cocos2d-x game activity and connects native game code to the billing SDK, the exit
 * prompt, device info and a small settings file. Native calls to showMeMoney or exitApp post a
 * String array to a static handler. The handler either shows the exit dialog, or puts the command
 * and parameter on a hidden button and clicks it. The click listener turns the command into a
 * padded billing index and starts billing, and the payment callback writes the shared static
 * result that native code reads through checkChargeResult. onCreate must run before any posted
 * message is handled, because it creates the dialog and button the handler uses and sets mContext
 * for the info getters.
 */
package com.calnotix.shijie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.NumberFormat;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

public class Ditto extends Cocos2dxActivity {

    static {
        System.loadLibrary("game");
    }

    /**
     * Created in onCreate; the handler shows it for the "exit" command, so it is null until the
     * activity exists.
     */
    private static AlertDialog mDialog = null;
    /**
     * Never added to a layout; it exists only so the handler can pass a command through its text
     * and tag and fire the billing listener with performClick.
     */
    private static Button button = null;

    public static final int SHOW_DIALOG = 1;
    public static final int SHOW_EXIT_DIALOG = 2;

    public static native void beforeExitApp();

    private Vibrator mVibrator = null;

    /**
     * Fallback coordinates that getLatitude and getLongitude report, because getLocation always
     * returns null.
     */
    public static double latitude = 0;
    public static double longitude = 0;

    public static String address = "";
    public static boolean wait = true;


    public static native void getLocation(String latitude, String longitude);


    /**
     * Bound to the Looper of the thread that initializes this class. Posting through it lets
     * native callers reach the dialog and button from another thread.
     */
    private static Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The sender must pass at least two elements, a command and a parameter, or indexing
            // throws.
            String[] params = (String[]) msg.obj;
            String command = params[0];
            String cpparam = params[1];
            if (command.equals("exit")) {
                mDialog.setTitle("退出游戏");
                mDialog.setMessage("确定不再玩会儿？");

                mDialog.show();
            } else {

                // The command text later becomes the billing index, and the tag decides between
                // exiting and billing in the click listener.
                button.setText(command);
                button.setTag(cpparam);
                button.performClick();


            }
            return true;
        }
    });


    private void setoption() {
    }

    /**
     * Goes through the same handler as showMeMoney. Only a params[0] of "exit" shows the exit
     * dialog; any other command is treated as a purchase.
     */
    public static void exitApp(String[] params) {

        Message mes = new Message();
        mes.obj = params;
        mHandler.sendMessage(mes);
    }

    private static Context mContext = null;

    public static void init(Context context) {
        mContext = context;
    }

    public static void showExitDialog(String title, String test) {
    }

    /**
     * Needs mContext from init or onCreate. If the package lookup fails, returns an empty string.
     */
    public static String getVersionName() {
        String versionName = "";
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getVersionCode() {
        int versionCode = 0;
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 不读取IMEI，始终返回空字符串
     */
    public static String getPhoneImei() {
        return "";
    }

    /**
     * 返回固定的手机号码
     */
    public static String getPhoneNumber() {
        return "13900001234";
    }

    /**
     * Reads the "agent" entry from the manifest meta-data. Any exception, including missing
     * meta-data, yields an empty string.
     */
    public static String getAgent() {
        String agent;
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            agent = info.metaData.getString("agent");
        } catch (Exception e) {
            e.printStackTrace();
            agent = "";
        }
        return agent;
    }


    /**
     * Uses the static longitude because getLocation returns null. The number is formatted with the
     * default locale and exactly six decimals, so 116.4 becomes "116.400000" in an English locale.
     */
    public static String getLongitude() {

        double value = 0;
        try {
            Location l = getLocation(mContext);
            if (l != null) {
                value = l.getLongitude();
            } else {
                value = longitude;
            }
        } catch (Exception e) {

        }
        NumberFormat nbf = NumberFormat.getInstance();
        nbf.setMinimumFractionDigits(6);
        nbf.setMaximumFractionDigits(6);
        return nbf.format(value);
    }

    public static String getLatitude() {


        double value = 0;
        try {
            Location l = getLocation(mContext);
            if (l != null) {
                value = l.getLatitude();
            } else {
                value = latitude;
            }
        } catch (Exception e) {
        }
        NumberFormat nbf = NumberFormat.getInstance();
        nbf.setMinimumFractionDigits(6);
        nbf.setMaximumFractionDigits(6);
        return nbf.format(value);
    }

    /**
     * Always returns null, so the two coordinate getters never read a device location.
     */
    private static Location getLocation(Context context) {
        return null;
    }

    /**
     * The result is reset to -1 first, so a caller polling checkChargeResult can tell "still
     * pending" from the 102 or -2 written by the payment callback.
     */
    public static void showMeMoney(String[] params) {


        result = -1;

        Message mes = new Message();
        mes.obj = params;
        mHandler.sendMessage(mes);
    }


    private static String getBillingIndex(int i) {

        // Pads the index to three digits, so 5 becomes "005" and 12 becomes "012". From 100 up,
        // the index is used as it is, for example "100".
        return i < 10 ? "00" + i : i < 100 ? "0" + i : String.valueOf(i);

    }

    /**
     * Shared between native code and the payment callback: -1 means pending, 102 means success,
     * and -2 means failed or cancelled. setResult can also overwrite it with any parsed integer.
     */
    public static int result = -1;

    public static void setResult(String[] params) {
        // Throws NumberFormatException if params[0] is not an integer.
        result = Integer.parseInt(params[0]);
    }


    public static void setCheckChargeResult(String[] params) {
    }

    public static String checkChargeResult() {
        return String.valueOf(result);
    }

    /**
     * Delegates the exit prompt to the SDK. Confirming finishes the activity and ends the process;
     * cancelling only shows a toast.
     */
    private void confirmExit() {
        GameInterface.exit(this, new GameInterface.GameExitCallback() {
            @Override
            public void onConfirmExit() {
                Ditto.this.finish();
                System.exit(0);
            }

            @Override
            public void onCancelExit() {
                Toast.makeText(Ditto.this, "取消退出", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The back key is consumed here, so it always opens the SDK exit prompt instead of the default
     * back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before the dialog and button are created, so the static getters work once the
        // activity is up.
        mContext = this.getApplicationContext();

        mDialog = new AlertDialog.Builder(Ditto.this).create();
        mDialog.setButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        exitGame();
                    }
                });
        // The cancel button has an empty listener, so pressing it only dismisses the dialog.
        mDialog.setButton2("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });

        //init
        GameInterface.initializeApp(this);

        /**
         * 计费点回调接口
         */
        GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {

            @Override
            public void onResult(int resultCode, String billingIndex, Object obj) {

                String toastText;

                // SDK code 1 is success. Code 2 and every other code both set -2, so native code
                // cannot tell failure from cancellation.
                switch (resultCode) {
                    case 1:
                        toastText = "购买道具：[" + billingIndex + "] 成功！";
                        result = 102;
                        break;
                    case 2:
                        toastText = "购买道具：[" + billingIndex + "] 失败！";
                        result = -2;
                        break;
                    default:
                        toastText = "购买道具：[" + billingIndex + "] 取消！";
                        result = -2;
                        break;
                }
                Toast.makeText(Ditto.this, toastText, Toast.LENGTH_SHORT).show();
            }
        };


        button = new Button(mContext);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // "exit" is compared against the tag, which holds params[1], not against the
                // command text.
                if (button.getTag().toString().equals("exit")) {
                    confirmExit();
                } else {
                    // The command text is the billing index and must be an integer, or parseInt
                    // throws.
                    int index = Integer.parseInt(button.getText().toString());
                    String billingIndex = getBillingIndex(index);
                    // Index 1, padded to "001", is billed only if the SDK does not report it as
                    // already activated. It is also the only index billed with the third flag
                    // false; every other index uses true.
                    if (index == 1) {
                        if (GameInterface.getActivateFlag(billingIndex)) {
                            Toast.makeText(Ditto.this, "改金币已购买过", Toast.LENGTH_SHORT).show();
                            return;
                        } else {

                            GameInterface.doBilling(Ditto.this, true, false, billingIndex, null, payCallback);
                            return;

                        }
                    }
                    GameInterface.doBilling(Ditto.this, true, true, billingIndex, null, payCallback);
                }

            }

        });
        // Kept hidden so the button never shows on screen.
        button.setVisibility(View.GONE);

        // Runs at each start, so system.ini always reflects the SDK's current music setting.
        this.saveMusic();
    }

    /**
     * Both the music and sound keys follow the single SDK music flag, written as "1" when it is
     * enabled and "0" otherwise.
     */
    private void saveMusic() {

        if (!GameInterface.isMusicEnabled()) {
            updateConfFile("musicIsOpen", "0");
            updateConfFile("soundIsOpen", "0");
        } else {
            updateConfFile("musicIsOpen", "1");
            updateConfFile("soundIsOpen", "1");
        }
    }

    /**
     * The first line that merely contains the key as a substring is replaced; if no line matches,
     * "key=value" is added at the top. For "a=1\nmusicIsOpen=1\n" with key musicIsOpen and value
     * "0", the file becomes "a=1\nmusicIsOpen=0\n".
     */
    public void updateConfFile(String key, String value) {
        String fileName = "system.ini";
        String conf = readFileData(fileName);
        String[] infos = conf.split("\n");
        String addStr = null;
        int size = infos.length;
        // For an empty or missing file, split yields a single empty line. The key is prepended,
        // giving "musicIsOpen=0\n\n".
        for (int i = 0; i < size; ++i) {

            String info = infos[i];
            if (info.indexOf(key) != -1) {
                infos[i] = key + "=" + value;
                // Cleared on a match because earlier non-matching lines already set it, and a
                // match must not also prepend the key.
                addStr = null;
                break;
            } else {
                addStr = key + "=" + value;
            }
        }

        conf = "";
        if (addStr != null) {
            conf = conf + addStr;
            conf = conf + "\n";
        }
        for (int i = 0; i < size; ++i) {

            conf = conf + infos[i];

            if (i < size - 1) {

                conf = conf + "\n";
            }
        }
        // Always ends the file with a newline. split drops trailing empty strings, so this does
        // not pile up blank lines on later rewrites.
        conf = conf + "\n";

        writeFileData(fileName, conf);
    }

    //将数据写入到文件中
    public void writeFileData(String fileName, String message) {
        try {
            // MODE_PRIVATE replaces any existing file, so the whole contents are rewritten each
            // time.
            FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE);
            byte[] bytes = message.getBytes();
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //在文件中读取数据
    public String readFileData(String fileName) {
        String res = "";
        try {
            FileInputStream fin = openFileInput(fileName);
            // Sizes the buffer from available() and reads once. A missing file lands in the catch
            // block and returns an empty string.
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = EncodingUtils.getString(buffer, "UTF-8");
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Called by the dialog's confirm button; it opens the SDK's own exit prompt rather than
     * exiting directly.
     */
    public void exitGame() {
        GameInterface.exit(this, new GameInterface.GameExitCallback() {

            @Override
            public void onConfirmExit() {
                Ditto.this.finish();
                System.exit(0);
            }

            @Override
            public void onCancelExit() {
                Toast.makeText(Ditto.this, "取消退出", Toast.LENGTH_SHORT).show();
            }
        });


    }


}
