/*
 * Runs the login screen: the typed account and password go by POST to a password-login endpoint,
 * and the reply is handled by the login type chosen with the radio buttons. A reply with a token
 * is saved through UserPreference and followed by an admin-info or staff-info GET. When either of
 * those returns code 200, updateUserState stores the remember-me choice and the activity finishes
 * with RESULT_OK. A reply without a token fills a bottom wheel popup with accounts, and the row
 * the user picks starts an account login or a company login, which returns to the same token path.
 * OkHttp delivers every reply on a worker thread, so dialogs, toasts, the popup and finish are all
 * posted back with runOnUiThread, and the fields loginType, token and popupWindow carry state
 * between the radio listener, the callbacks and the popup.
 */
package uni.UNI683BE87.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import bean.OneLoginResp;
import bean.WheelItem;

import api.Urls;

import prefs.UserPreference;

import utils.LoadingDialog;
import utils.StringUtil;

import scanner.QrScanner;

import uni.UNI683BE87.R;
import uni.UNI683BE87.utils.WheelView;

import scanresult.ScanResultCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements OnClickListener so that one onClick method serves the login, forgot, register and
 * agreement text views and the password eye icon, all registered in onCreate.
 */
public class LoginAct extends BaseAct implements OnClickListener {

    public RadioGroup radioGroup;
    public RadioButton adminRadio, workerRadio, phoneRadio;
    public EditText accountEdit, pwdEdit;
    public ImageView pwdEyeImg;
    public CheckBox accountCheck, acceptCheck;
    /**
     * Holds the login type sent as the "type" form field of the password login, and it also picks
     * the branch that handles the reply. The radio listener sets it to 1, 2, 4 or 3. Until the
     * group reports a change, 2 is used.
     */
    public int loginType = 2;
    /**
     * Holds the last token taken from a login reply. It is written on OkHttp worker threads, and
     * updateUserState saves it again after an info request succeeds.
     */
    public String token;
    /**
     * Refers to the wheel popup that showWheelPopup created most recently. dismissPopup closes it
     * from the OK and Cancel buttons.
     */
    public PopupWindow popupWindow;

    /**
     * Starts the login screen for a result and casts context to Activity, so callers must pass an
     * Activity. The caller receives RESULT_OK after a successful admin or staff info request.
     */
    public static void launchForResult(Context context, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(context, LoginAct.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any of the findViewById calls below, or they would
        // return null.
        setContentView(R.layout.activity_login);

        ((TextView) findViewById(R.id.loginTxt)).setOnClickListener(this);
        ((TextView) findViewById(R.id.forgetTxt)).setOnClickListener(this);
        ((TextView) findViewById(R.id.registTxt)).setOnClickListener(this);
        ((TextView) findViewById(R.id.agreementTxt)).setOnClickListener(this);
        accountEdit = findViewById(R.id.accountEdit);
        pwdEdit = findViewById(R.id.pwdEdit);
        radioGroup = findViewById(R.id.radiogroup);
        // Maps the checked button to loginType by comparing its displayed text with string
        // resources, not by view id. Editing those strings or the button labels changes the
        // mapping. For example, picking the button whose text equals type_phone sets loginType to
        // 4.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkdId) {
                RadioButton rb = findViewById(checkdId);
                String btnText = rb.getText().toString();
                if (btnText.equals(getString(R.string.type_admin))) {
                    loginType = 1;
                } else if (btnText.equals(getString(R.string.type_worker))) {
                    loginType = 2;
                } else if (btnText.equals(getString(R.string.type_phone))) {
                    loginType = 4;
                } else {
                    loginType = 3;
                }
            }
        });
        adminRadio = findViewById(R.id.adminRadio);
        workerRadio = findViewById(R.id.workerRadio);
        phoneRadio = findViewById(R.id.phoneRadio);
        accountCheck = findViewById(R.id.accountCheck);
        // The listener is empty. The checkbox state is read only when updateUserState runs after a
        // successful login.
        accountCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        acceptCheck = findViewById(R.id.acceptCheck);
        pwdEyeImg = findViewById(R.id.pwdEyeImg);
        pwdEyeImg.setOnClickListener(this);
        // The eye starts selected, with the open drawable and HideReturnsTransformationMethod, so
        // the password shows as plain text until the first tap. onClick keeps these three settings
        // in step whenever it toggles them.
        pwdEyeImg.setSelected(true);
        pwdEyeImg.setImageDrawable(getDrawable(R.drawable.ic_eye_open));
        pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // Restores the remember-me state. The checkbox mirrors the saved flag, and the saved
        // account fills the field only when the flag is true and the account is non-null and
        // non-empty.
        boolean isRemember = UserPreference.get(this).isRemember();
        accountCheck.setChecked(isRemember);
        String accountString = UserPreference.get(this).getAccount();
        if (isRemember) {
            if (accountString != null && !accountString.equals("")) {
                accountEdit.setText(accountString);
            }
        }
    }

    /**
     * Checks the input in a fixed order: empty account, then empty password, then the agreement
     * box left unchecked. The first failure shows a toast and returns, so no request is sent. Both
     * values are trimmed, and the trimmed password is the one posted.
     */
    public final void attemptLogin() {
        String accountString = accountEdit.getText().toString().trim();
        String pwdString = pwdEdit.getText().toString().trim();
        if (StringUtil.isEmpty(accountString)) {
            Toast.makeText(this, "請輸入手機賬號", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtil.isEmpty(pwdString)) {
            Toast.makeText(this, "請輸入密碼", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!acceptCheck.isChecked()) {
            Toast.makeText(this, "請勾選已閱讀並接受用戶隱私協議", Toast.LENGTH_SHORT).show();
            return;
        }
        requestPasswordLogin(accountString, pwdString);
    }

    /**
     * Opens the QR scanner as the registration entry point. Code 0 opens the scanned text as a
     * page in WebAct, and code 1 shows the scanner's error text. Any other code is ignored.
     */
    public final void openRegister() {
        QrScanner.start(this, new ScanResultCallback() {
            @Override
            public void onResult(int code, Intent data) {
                // 0：成功，1：失败
                switch (code) {
                    case 0:
                        String urlString = data.getStringExtra("INTENT_KEY_RESULT_SUCCESS");
                        WebAct.open(LoginAct.this, urlString);
                        break;
                    case 1:
                        Toast.makeText(LoginAct.this, data.getStringExtra("INTENT_KEY_RESULT_ERROR"), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    //选择地盘后按公司ID登录
    public final void requestCompanyLogin(String account, long compId, int type) {
        // Runs when the user confirms a row in the popup built from an accounts list. It sends
        // account, compId and type as query parameters of a GET. A 200 reply with a token
        // continues to requestAdminInfo when type is 1 and to requestStaffInfo otherwise. The
        // loading dialog is shown only while the activity is not finishing.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.get(LoginAct.this).show();
                }
            });
        }
        Map<String, Object> parametersMap = new HashMap<>();
        parametersMap.put("account", account);
        parametersMap.put("compId", compId);
        parametersMap.put("type", type);
        Uri.Builder builder = Uri.parse(Urls.companyLoginUrl).buildUpon();
        // HashMap iteration order is unspecified, so the order of the query parameters can differ
        // from the order of the put calls. Each value is turned into a string with String.valueOf,
        // so compId 42 becomes "42".
        Iterator<String> iterator = parametersMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            builder.appendQueryParameter(key, String.valueOf(parametersMap.get(key)));
        }

        String murl = builder.toString();
        Log.e("caget", "three murl = " + murl);

        Request.Builder rbuilder = new Request.Builder().url(murl);
        rbuilder.method("GET", null);
        Request request = rbuilder.build();

        // A new OkHttpClient is built for every request, so no connection pool or configuration is
        // shared between the login steps.
        final OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);

        // enqueue runs the callbacks on an OkHttp worker thread, which is why every dialog and
        // toast below is wrapped in runOnUiThread.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("caget", "three onFailure");
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.get(LoginAct.this).dismiss();
                        }
                    });
                }
                // The failure toast is posted even when the activity is finishing. Only the dialog
                // dismissal is guarded by isFinishing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginAct.this, "網絡連接失敗", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed before the body is parsed. On the token path, the
                // follow-up info request shows it again, so the user sees it close and reopen.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.get(LoginAct.this).dismiss();
                        }
                    });
                }
                // string() reads the whole body into memory and can be called once per response.
                String responseStr = response.body().string();
                Log.e("caget", "three responseStr length = " + responseStr.length());
                // If Gson yields null, for example for an empty body, none of the branches below
                // run and no message is shown.
                OneLoginResp resp = new GsonBuilder().create().fromJson(responseStr, OneLoginResp.class);
                if (resp != null) {
                    if (resp.getCode() == 200) {
                        // The token is kept in the field, then saved, and the whole data object is
                        // stored under the key "userinfo" before the info request is made.
                        token = resp.getData().getToken();
                        if (token != null && !token.equals("")) {
                            Log.e("caget", "two responseStr 获取token成功");
                            UserPreference.get(LoginAct.this).saveToken(token);
                            UserPreference.putObject(LoginAct.this, resp.getData(), "userinfo");
                            // type here is the method parameter chosen from the popup row, not the
                            // loginType field. An admin row (1) goes to the admin info request,
                            // and any other value goes to the staff info request.
                            if (type == 1) {
                                requestAdminInfo(resp.getData().getAdminId());

                            } else {
                                long compId = resp.getData().getCompId();
                                String cwr = resp.getData().getCwr();
                                requestStaffInfo(compId, cwr);
                            }
                        } else {
                            Log.e("caget", "two responseStr token为空");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                    } else {
                        // For a non-200 code, the server's msg is shown as a toast, and the dialog
                        // dismissal is posted once more from inside that UI runnable.
                        final String message = resp.getMsg();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginAct.this, message, Toast.LENGTH_SHORT).show();
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialog.get(LoginAct.this).dismiss();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    //如果登录返回为admin用户的
    public final void requestAdminInfo(long adminId) {
        // Fetches admin info by adminId with a GET. Only the reply code is used: a 200 persists
        // the user state and returns RESULT_OK to the caller, and any other code shows the server
        // msg.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.get(LoginAct.this).show();
                }
            });
        }
        Map<String, Object> parametersMap = new HashMap<>();
        parametersMap.put("adminId", adminId);
        Uri.Builder builder = Uri.parse(Urls.adminInfoUrl).buildUpon();
        // A single parameter is appended, so the URL becomes adminInfoUrl followed by an adminId
        // query parameter, for example adminId=7.
        Iterator<String> iterator = parametersMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            builder.appendQueryParameter(key, String.valueOf(parametersMap.get(key)));
        }

        String murl = builder.toString();
        Log.e("caget", "getStaffInfo murl = " + murl);

        Request.Builder rbuilder = new Request.Builder().url(murl);
        rbuilder.method("GET", null);
        Request request = rbuilder.build();

        final OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.get(LoginAct.this).dismiss();
                        }
                    });
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginAct.this, "網絡連接失敗", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.get(LoginAct.this).dismiss();
                        }
                    });
                }
                String responseStr = response.body().string();
                Log.e("caget", "getAdminInfo responseStr = " + responseStr);
                OneLoginResp resp = new GsonBuilder().create().fromJson(responseStr, OneLoginResp.class);
                if (resp != null) {
                    if (resp.getCode() == 200) {


                        // updateUserState runs here on the worker thread, before the runnable that
                        // finishes the activity. The remember flag, account and token are
                        // therefore saved before the result is delivered.
                        updateUserState();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.get(LoginAct.this).dismiss();
                                // setResult must come before finish so that the launchForResult
                                // caller receives RESULT_OK.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });

                    } else {
                        final String message = resp.getMsg();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginAct.this, message, Toast.LENGTH_SHORT).show();
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialog.get(LoginAct.this).dismiss();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Posts account, password and type as a form to accountLoginUrl. It is called from the
     * phone-type path with loginType 4, using the typed account, and from the popup's account list
     * with 1 or 2. A token reply follows the same save-then-info path. A type other than 1, such
     * as 4, goes to requestStaffInfo.
     */
    public final void requestAccountLogin(String account, String password, int type) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.get(LoginAct.this).show();
                }
            });
        }
        Map<String, Object> parametersMap = new HashMap<>();
        parametersMap.put("account", account);
        parametersMap.put("password", password);
        parametersMap.put("type", type);
        // 含密码，放在 POST 表单里，不放进网址
        FormBody.Builder builder = new FormBody.Builder();
        Iterator<String> iterator = parametersMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            builder.add(key, String.valueOf(parametersMap.get(key)));
        }

        // The URL is used unchanged, because all parameters travel in the form body.
        String murl = Urls.accountLoginUrl;
        Log.e("caget", "two murl = " + Urls.accountLoginUrl);

        Request.Builder rbuilder = new Request.Builder().url(murl);
        rbuilder.method("POST", builder.build());
        Request request = rbuilder.build();

        final OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("caget", "two onFailure");
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.get(LoginAct.this).dismiss();
                        }
                    });
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginAct.this, "網絡連接失敗", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.get(LoginAct.this).dismiss();
                        }
                    });
                }
                String responseStr = response.body().string();
                Log.e("caget", "two responseStr length = " + responseStr.length());
                OneLoginResp resp = new GsonBuilder().create().fromJson(responseStr, OneLoginResp.class);
                if (resp != null) {
                    if (resp.getCode() == 200) {
                        // The token path matches requestCompanyLogin: save the token and the
                        // "userinfo" object, then branch on the type parameter.
                        token = resp.getData().getToken();
                        if (token != null && !token.equals("")) {
                            Log.e("caget", "two responseStr 获取token成功");
                            UserPreference.get(LoginAct.this).saveToken(token);
                            UserPreference.putObject(LoginAct.this, resp.getData(), "userinfo");
                            if (type == 1) {
                                requestAdminInfo(resp.getData().getAdminId());

                            } else {
                                long compId = resp.getData().getCompId();
                                String cwr = resp.getData().getCwr();
                                requestStaffInfo(compId, cwr);
                            }
                        } else {
                            Log.e("caget", "two responseStr 没有token");

                            // With no token, the reply's accounts list is copied field by field
                            // (compId, admin flag, label, account) into new WheelItems for the
                            // popup. An empty list produces a popup with no rows.
                            ArrayList<WheelItem> list = resp.getData().getAccounts();
                            final ArrayList<WheelItem> data = new ArrayList<>();
                            for (int i = 0; i < list.size(); i++) {
                                long compId = list.get(i).getCompId();
                                boolean isAdmin = list.get(i).isAdmin();
                                String label = list.get(i).getLabel();
                                String account = list.get(i).getAccount();
                                WheelItem wheelItem = new WheelItem();
                                wheelItem.setCompId(compId);
                                wheelItem.setAdmin(isAdmin);
                                wheelItem.setLabel(label);
                                wheelItem.setAccount(account);
                                data.add(wheelItem);

                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The company-list title routes the popup's OK button to
                                    // requestCompanyLogin, which does not send the password. The
                                    // password is passed only because showWheelPopup takes it for
                                    // the other title.
                                    showWheelPopup("选择地盘", data, password);
                                }
                            });
                        }
                    } else {
                        final String message = resp.getMsg();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginAct.this, message, Toast.LENGTH_SHORT).show();
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialog.get(LoginAct.this).dismiss();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Fetches staff info with a GET that takes compId and cwr from the login reply. As with the
     * admin request, a 200 persists the user state and finishes with RESULT_OK, and any other code
     * shows the server msg.
     */
    public final void requestStaffInfo(long compId, String cwr) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.get(LoginAct.this).show();
                }
            });
        }
        Map<String, Object> parametersMap = new HashMap<>();
        parametersMap.put("compId", compId);
        parametersMap.put("cwr", cwr);
        Uri.Builder builder = Uri.parse(Urls.staffInfoUrl).buildUpon();
        Iterator<String> iterator = parametersMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            builder.appendQueryParameter(key, String.valueOf(parametersMap.get(key)));
        }

        String murl = builder.toString();
        Log.e("caget", "getStaffInfo murl = " + murl);

        Request.Builder rbuilder = new Request.Builder().url(murl);
        rbuilder.method("GET", null);
        Request request = rbuilder.build();

        final OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.get(LoginAct.this).dismiss();
                        }
                    });
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginAct.this, "網絡連接失敗", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.get(LoginAct.this).dismiss();
                        }
                    });
                }
                String responseStr = response.body().string();
                // The full staff-info reply is written to the log, unlike the login replies, which
                // log only their length.
                Log.e("caget", "getStaffInfo responseStr = " + responseStr);
                OneLoginResp resp = new GsonBuilder().create().fromJson(responseStr, OneLoginResp.class);
                if (resp != null) {
                    if (resp.getCode() == 200) {
                        // State is saved on the worker thread before the UI runnable sets the
                        // result and finishes, in the same order as requestAdminInfo.
                        updateUserState();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.get(LoginAct.this).dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });


                    } else {
                        final String message = resp.getMsg();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginAct.this, message, Toast.LENGTH_SHORT).show();
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialog.get(LoginAct.this).dismiss();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The null and isShowing checks make this a no-op when no popup has been created yet or the
     * current one is already closed.
     */
    public final void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * The first login step. It posts account, password and the current loginType to
     * passwordLoginUrl. The reply handler reads the loginType field again when the reply arrives,
     * so the branch follows the radio state at that moment, not at send time.
     */
    public final void requestPasswordLogin(String account, String password) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.get(LoginAct.this).show();
                }
            });
        }
        Map<String, Object> parametersMap = new HashMap<>();
        parametersMap.put("account", account);
        parametersMap.put("password", password);
        parametersMap.put("type", loginType);
        // 含密码，放在 POST 表单里，不放进网址
        FormBody.Builder builder = new FormBody.Builder();
        // The form fields are built from the map, so the password is never placed in the URL or in
        // the logged string.
        Iterator<String> iterator = parametersMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            builder.add(key, String.valueOf(parametersMap.get(key)));
        }

        String murl = Urls.passwordLoginUrl;
        Log.e("caget", "one murl = " + Urls.passwordLoginUrl);

        Request.Builder rbuilder = new Request.Builder().url(murl);
        rbuilder.method("POST", builder.build());
        Request request = rbuilder.build();

        final OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("caget", "one onFailure");
                // Here the failure toast is posted before the dialog dismissal, which is the
                // reverse of the other request methods. Both run later on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginAct.this, "網絡連接失敗", Toast.LENGTH_SHORT).show();
                    }
                });
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.get(LoginAct.this).dismiss();
                        }
                    });
                }
            }

            @Override//根据用户名密码登录,{第一种：直接返回token，第二种：没有token且type为1\2，第三种：type为4}
            public void onResponse(Call call, Response response) throws IOException {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.get(LoginAct.this).dismiss();
                        }
                    });
                }
                String responseStr = response.body().string();
                Log.e("caget", "one responseStr length = " + responseStr.length());
                OneLoginResp resp = new GsonBuilder().create().fromJson(responseStr, OneLoginResp.class);
                if (resp != null) {
                    if (resp.getCode() == 200) {
                        // The token and hasCompanies are both read for every login type, but
                        // hasCompanies is used only in the type 4 branch.
                        token = resp.getData().getToken();
                        boolean hasCompanies = resp.getData().hasCompanies();
                        // Types 1 and 2: a non-empty token is saved and leads to the admin or
                        // staff info request, chosen by loginType. A null or empty token leads to
                        // the account-list popup instead.
                        if (loginType == 1 || loginType == 2) {
                            if (token != null && !token.equals("")) {
                                Log.e("caget", "one responseStr 获取token成功");
                                UserPreference.get(LoginAct.this).saveToken(token);
                                UserPreference.putObject(LoginAct.this, resp.getData(), "userinfo");
                                if (loginType == 1) {
                                    requestAdminInfo(resp.getData().getAdminId());

                                } else {
                                    long compId = resp.getData().getCompId();
                                    String cwr = resp.getData().getCwr();
                                    requestStaffInfo(compId, cwr);
                                }

                            } else {
                                Log.e("caget", "one responseStr 没有token");

                                // Builds the popup rows from the accounts list, just as
                                // requestAccountLogin does. Confirming a row then goes through
                                // requestCompanyLogin.
                                ArrayList<WheelItem> list = resp.getData().getAccounts();
                                final ArrayList<WheelItem> data = new ArrayList<>();
                                for (int i = 0; i < list.size(); i++) {
                                    long compId = list.get(i).getCompId();
                                    boolean isAdmin = list.get(i).isAdmin();
                                    String label = list.get(i).getLabel();
                                    String account = list.get(i).getAccount();
                                    WheelItem wheelItem = new WheelItem();
                                    wheelItem.setCompId(compId);
                                    wheelItem.setAdmin(isAdmin);
                                    wheelItem.setLabel(label);
                                    wheelItem.setAccount(account);
                                    data.add(wheelItem);

                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWheelPopup("选择地盘", data, password);
                                    }
                                });
                            }

                        } else if (loginType == 4) {
                            if (hasCompanies) {//不直接返回token，判断有无company，若有弹出选择框{选企业跟员工+id}并判断admin，wor.
                                // Companies are appended before staffs, so wheel indices run over
                                // all companies first. For example, with 2 companies and 3 staffs,
                                // index 3 is the second staff. The account-list title sends the
                                // chosen row to requestAccountLogin with type 1 or 2.
                                ArrayList<WheelItem> companies = resp.getData().getCompanies();
                                ArrayList<WheelItem> staffs = resp.getData().getStaffs();
                                final ArrayList<WheelItem> data = new ArrayList<>();
                                for (int i = 0; i < companies.size(); i++) {
                                    long compId = companies.get(i).getCompId();
                                    boolean isAdmin = companies.get(i).isAdmin();
                                    String label = companies.get(i).getLabel();
                                    String account = companies.get(i).getAccount();
                                    WheelItem wheelItem = new WheelItem();
                                    wheelItem.setCompId(compId);
                                    wheelItem.setAdmin(isAdmin);
                                    wheelItem.setLabel(label);
                                    wheelItem.setAccount(account);
                                    data.add(wheelItem);
                                }
                                for (int i = 0; i < staffs.size(); i++) {
                                    long compId = staffs.get(i).getCompId();
                                    boolean isAdmin = staffs.get(i).isAdmin();
                                    String label = staffs.get(i).getLabel();
                                    String account = staffs.get(i).getAccount();
                                    WheelItem wheelItem = new WheelItem();
                                    wheelItem.setCompId(compId);
                                    wheelItem.setAdmin(isAdmin);
                                    wheelItem.setLabel(label);
                                    wheelItem.setAccount(account);
                                    data.add(wheelItem);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWheelPopup("选择账号", data, password);
                                    }
                                });
                            } else {//判断无企业与员工，若有用户，直接登录获取token
                                // With no company list, the typed account and password are posted
                                // again to the account login with type 4. There, a token reply
                                // leads to requestStaffInfo, because 4 is not 1. No branch handles
                                // loginType 3, so a 200 reply for that type only dismisses the
                                // dialog.
                                requestAccountLogin(account, password, loginType);
                            }
                        }

                    } else {
                        final String message = resp.getMsg();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginAct.this, message, Toast.LENGTH_SHORT).show();
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialog.get(LoginAct.this).dismiss();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shows a bottom popup whose wheel lists the labels of data in order, starting at index 0. The
     * title string picks what the OK button does: the exact account-list title calls
     * requestAccountLogin with the password, and any other title calls requestCompanyLogin. In
     * both cases, an admin row maps to type 1 and any other row maps to type 2. This method must
     * run on the UI thread, which is why callers post it with runOnUiThread.
     */
    public final void showWheelPopup(final String title, final ArrayList<WheelItem> data, final String password) {

        final ArrayList<String> dataStringList = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            dataStringList.add(data.get(i).getLabel());
        }

        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_wheel_layout, null);
        ((TextView) contentView.findViewById(R.id.titleTxt)).setText(title);
        final WheelView wheelView = contentView.findViewById(R.id.wheelView);
        wheelView.setItems(dataStringList);
        wheelView.setSeletion(0);

        Button okBtn = contentView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the selected index is read. This triggers the
                // dismiss listener, which restores the window alpha before the next request
                // starts.
                dismissPopup();
                int index = wheelView.getSeletedIndex();
                Log.e("caget", "showPopwindow index = " + index);
                // The comparison uses the literal title, so a caller that passes any other text
                // falls through to the company branch.
                if (title.equals("选择账号")) {
                    Log.e("caget", "选择账号 responseStr 没有token");
                    // The wheel index matches the data index, because dataStringList was built
                    // from data in the same order. Every row therefore keeps its own account,
                    // compId and admin flag.
                    String account = data.get(index).getAccount();
                    int type = 1;
                    if (data.get(index).isAdmin()) {
                        type = 1;
                    } else {
                        type = 2;
                    }
                    Log.e("caget", "选择账号 account = " + account + "  type = " + type);
                    requestAccountLogin(account, password, type);
                } else {
                    String account = data.get(index).getAccount();
                    long compId = data.get(index).getCompId();
                    int type = 1;
                    if (data.get(index).isAdmin()) {
                        type = 1;
                    } else {
                        type = 2;
                    }
                    Log.e("caget", "选择地盘 account = " + account + "  compId = " + compId + "  type = " + type);
                    requestCompanyLogin(account, compId, type);
                }
            }
        });
        Button cancelBtn = contentView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });

        // The popup is as wide as the screen and as tall as its content, and each call replaces
        // the popupWindow reference.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwindow_anim_style); //设置动画
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sets the activity window's alpha to 0.4, so the whole screen behind the popup is dimmed
        // while it shows. The dismiss listener sets it back to 1.
        lp.alpha = 0.4f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        // Every way of closing the popup, including the OK and Cancel buttons through
        // dismissPopup, restores full opacity here.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setAttributes(lp);
            }
        });
    }


    /**
     * Persists the remember-me choice after an info request succeeds. When the box is checked, it
     * saves the flag and the trimmed text of the account field, which is what the user typed, not
     * an account picked in the popup. When the box is unchecked, it saves false and an empty
     * account. The token saved at the end is the one from the latest login reply.
     */
    public final void updateUserState() {
        Log.e("caget", "updateUserState!!!!");
        String accountString = "";
        if (accountCheck.isChecked()) {
            UserPreference.get(this).saveRemember(true);
            accountString = accountEdit.getText().toString().trim();
            Log.e("caget", "account = " + accountString);
            UserPreference.get(this).saveAccount(accountString);
        } else {
            UserPreference.get(this).saveRemember(false);
            // Clearing the account together with the flag keeps onCreate from refilling the field
            // on the next launch.
            UserPreference.get(this).saveAccount("");
        }
        UserPreference.get(this).saveToken(token);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.e("caget", "LoginAct onBackPressed");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        // The five ids are dispatched here. The agreement text opens a fixed page in WebAct, and
        // the forgot text opens ForgetAct.
        switch (v.getId()) {
            case R.id.loginTxt:
                attemptLogin();
                break;
            case R.id.forgetTxt:
                ForgetAct.launch(this);
                break;
            case R.id.registTxt:
                openRegister();
                break;
            case R.id.agreementTxt:
                WebAct.open(this, "http://www.baidu.com");
                break;
            case R.id.pwdEyeImg:
                // Each tap swaps the selected state, the drawable and the transformation together.
                // A selected icon means the password is shown in plain text, and an unselected
                // icon means it is masked.
                if (pwdEyeImg.isSelected()) {
                    pwdEyeImg.setSelected(false);
                    pwdEyeImg.setImageDrawable(getDrawable(R.drawable.ic_eye_close));
                    pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    pwdEyeImg.setSelected(true);
                    pwdEyeImg.setImageDrawable(getDrawable(R.drawable.ic_eye_open));
                    pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls the static LoadingDialog.release after the base teardown, so that the dialog
        // obtained through LoadingDialog.get(this) during the requests is let go along with the
        // activity.
        LoadingDialog.release();
    }
}
