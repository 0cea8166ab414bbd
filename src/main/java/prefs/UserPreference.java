/*
 * Reads and writes one preferences file, shared by the instance getters and the static
 * putObject/getObject. All writes use apply, which updates memory at once and disk later. Missing
 * strings read as "", remember defaults to false and tips to true. Stored objects live beside the
 * plain keys, so logout removes entries that putObject wrote.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import utils.LogUtil;

// 应用的本地存储（SharedPreferences）：NFC 卡号、推送 ID、提示开关、账号、token，以及页面/登录保存的对象
public class UserPreference {
    private final SharedPreferences sp;

    private UserPreference(Context context) {
        sp = prefs(context);
    }

    public static UserPreference get(Context context) {
        return new UserPreference(context);
    }

    private static SharedPreferences prefs(Context context) {
        // Package name plus "_preferences" is the same file the platform's default preferences
        // use, so values written there are visible here.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void clearNfc() {
        sp.edit().remove("nfc").apply();
    }

    public String getNfc() {
        return sp.getString("nfc", "");
    }

    public void setNfc(String nfc) {
        sp.edit().putString("nfc", nfc).apply();
    }

    public void setJPushId(String id) {
        sp.edit().putString("jpush_id", id).apply();
    }

    public String getJPushId() {
        return sp.getString("jpush_id", "");
    }

    public void setGtPushId(String id) {
        sp.edit().putString("gt_push_id", id).apply();
    }

    public String getGtPushId() {
        return sp.getString("gt_push_id", "");
    }

    // 通知设置提示，默认开启
    public boolean isTipEnabled() {
        return sp.getBoolean("tip_enabled", true);
    }

    public void setTipEnabled(boolean enabled) {
        sp.edit().putBoolean("tip_enabled", enabled).apply();
    }

    public boolean isRemember() {
        return sp.getBoolean("remember", false);
    }

    public void saveRemember(boolean remember) {
        sp.edit().putBoolean("remember", remember).apply();
    }

    public String getAccount() {
        return sp.getString("account", "");
    }

    public void saveAccount(String account) {
        sp.edit().putString("account", account).apply();
    }

    public void saveToken(String token) {
        sp.edit().putString("token", token).apply();
    }

    // 退出登录：清除 token 和登录信息，下次启动进入登录页
    public void logout() {
        // Removes the token and two stored objects in one apply. Account and remember are kept, so
        // a saved login name survives logout.
        sp.edit().remove("token").remove("baseUser:info").remove("userinfo").apply();
    }

    // 保存字符串或 Serializable 对象（Java 序列化后 Base64）
    public static void putObject(Context context, Object data, String key) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // A non-Serializable object throws NotSerializableException, an IOException, which
            // ends up as IllegalArgumentException. A null is written as a null reference and reads
            // back as null, the same as a missing key.
            oos.writeObject(data);
            oos.close();
            // NO_WRAP here must match the flag in getObject. Strings are stored Java-serialized
            // too, so a raw putString under the same key would not read back.
            prefs(context).edit().putString(key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot store " + key, e);
        }
    }

    // 取回 putObject 保存的对象，没有则返回 null
    public static Object getObject(Context context, String key) {
        String value = prefs(context).getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            return ois.readObject();
        } catch (Exception e) {
            LogUtil.log("getObject " + key + " failed: " + e);
            return null;
        }
    }
}
