/*
 * Drives the LoginAct screen under Robolectric against a local LoginServer, started once per class
 * on the port fixed by the static block. Each test builds a fresh activity through open() or
 * login(), which fill the account, password and agreement views. It then clicks the login text and
 * polls the main looper with waitFor until the activity finishes, a toast appears or the company
 * wheel popup shows. The refusal tests compare LoginServer.requests() before and after, to show
 * that validation stops the request before it reaches the server. tearDown ends whichever
 * controller the last test built.
 */
package uni.UNI683BE87.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bean.UserInfo;
import bean.WheelItem;
import prefs.UserPreference;
import server.LoginServer;
import uni.UNI683BE87.R;
import uni.UNI683BE87.utils.WheelView;

@RunWith(RobolectricTestRunner.class)
public class LoginActTest {

    static {
        // api.Urls reads its base from this setting: the stand-in on a free port, so that runs side by side
        // (and the start on the pom's port) do not meet; the server takes its port from api.Urls too
        try (ServerSocket s = new ServerSocket(0)) {
            // Try-with-resources closes the socket before the server binds, so the port was only
            // free when it was probed; it is not reserved. The static block runs when the class
            // loads, before the @BeforeClass start.
            System.setProperty("api.base", "http://127.0.0.1:" + s.getLocalPort() + "/api");
        } catch (Exception e) {
            // A port that cannot be probed fails class loading, so every test in the class fails
            // rather than running against an unset base.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reassigned by every open(), so tearDown only ever ends the activity of the current test.
     */
    private ActivityController<LoginAct> controller;

    @BeforeClass
    public static void startServer() {
        LoginServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LoginServer.stop();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Walks the activity down in lifecycle order, so no resumed activity is left over for
            // the next test.
            controller.pause().stop().destroy();
        }
    }

    private LoginAct open() {
        // setup() runs create, start, resume and visible, so the views and listeners exist before
        // any field is set.
        controller = Robolectric.buildActivity(LoginAct.class).setup();
        return controller.get();
    }

    /**
     * Writes straight into the activity's views, bypassing the keyboard; accept only sets the
     * privacy agreement checkbox.
     */
    private LoginAct login(String account, String pwd, boolean accept) {
        LoginAct act = open();
        act.accountEdit.setText(account);
        act.pwdEdit.setText(pwd);
        act.acceptCheck.setChecked(accept);
        return act;
    }

    private static void click(Activity act, int id) {
        act.findViewById(id).performClick();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A ten-second wall-clock limit for the server's answer to come back.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Answers from the server reach the activity as tasks posted to the main looper, and
            // this runs them, so the condition must be read after each idle, not before.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test once the deadline has passed; until then it sleeps 20 ms and tries
            // again.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void assertRefused(LoginAct act, String toast) throws InterruptedException {
        int before = LoginServer.requests();
        click(act, R.id.loginTxt);
        // Waiting 100 ms before idling gives a request that was sent in error time to reach the
        // server, so the count check below would catch it.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // An unchanged count shows that the refusal happened locally and no request was sent.
        assertEquals(before, LoginServer.requests());
    }

    @Test
    public void emptyAccountIsRefused() throws Exception {
        assertRefused(login("", "123456", true), "請輸入手機賬號");
    }

    @Test
    public void emptyPasswordIsRefused() throws Exception {
        assertRefused(login("worker01", "", true), "請輸入密碼");
    }

    @Test
    public void uncheckedAgreementIsRefused() throws Exception {
        assertRefused(login("worker01", "123456", false), "請勾選已閱讀並接受用戶隱私協議");
    }

    @Test
    public void workerLogsIn() throws Exception {
        final LoginAct act = login("worker01", "123456", true);
        // Ticking the remember box is what makes the saved preference report isRemember() as true
        // in the assertions below.
        act.accountCheck.setChecked(true);
        click(act, R.id.loginTxt);
        waitFor(() -> act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        UserInfo info = (UserInfo) UserPreference.getObject(act, "userinfo");
        // This is the token the server gives for this account, stored by the activity as a
        // UserInfo under "userinfo".
        assertEquals("tk-worker01-101", info.getToken());
        assertEquals("worker01", UserPreference.get(act).getAccount());
        assertTrue(UserPreference.get(act).isRemember());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        LoginAct act = login("worker01", "bad", true);
        click(act, R.id.loginTxt);
        waitFor(() -> "賬號或密碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed login the screen stays open, and the server's own message is shown as the
        // toast.
        assertTrue(!act.isFinishing());
    }

    private WheelView wheelOf(final LoginAct act) throws InterruptedException {
        // popupWindow is null until a login returns several choices, so both null and
        // not-yet-showing are waited past.
        waitFor(() -> act.popupWindow != null && act.popupWindow.isShowing());
        return act.popupWindow.getContentView().findViewById(R.id.wheelView);
    }

    @Test
    public void severalCompaniesPickOne() throws Exception {
        final LoginAct act = login("multi01", "123456", true);
        click(act, R.id.loginTxt);
        WheelView wheel = wheelOf(act);
        assertEquals(2, wheel.getAdapter().getCount());
        // Selecting index 1 picks the second company; the token asserted below is the one the
        // server returns for that choice.
        wheel.setSeletion(1);
        act.popupWindow.getContentView().findViewById(R.id.okBtn).performClick();
        waitFor(() -> act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("tk-multi01-103", act.token);
    }

    @Test
    public void phoneLoginListsCompaniesAndStaff() throws Exception {
        final LoginAct act = login("61234567", "123456", true);
        act.phoneRadio.setChecked(true);
        // Checking the phone radio switches loginType to 4.
        assertEquals(4, act.loginType);
        click(act, R.id.loginTxt);
        ListAdapter items = wheelOf(act).getAdapter();
        assertEquals(2, items.getCount());
        // Each label is the company name followed by the account, and the first entry is the admin
        // account.
        assertEquals("二號地盤 admin01", items.getItem(0));
        assertEquals("一號地盤 worker01", items.getItem(1));

        // the admin account picked: its own type, not the phone screen's, asks for admin info
        act.popupWindow.getContentView().findViewById(R.id.okBtn).performClick();
        waitFor(() -> act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("tk-admin01-102", act.token);
    }

    // an admin's company picked on the worker screen: admin info, not staff info
    @Test
    public void adminCompanyPickedOnWorkerScreen() throws Exception {
        final LoginAct act = login("admin01", "123456", true);
        // A freshly opened screen starts with loginType 2.
        assertEquals(2, act.loginType);
        WheelItem company = new WheelItem();
        company.setAccount("admin01");
        company.setCompId(102);
        company.setAdmin(true);
        company.setLabel("二號地盤 admin01");
        ArrayList<WheelItem> data = new ArrayList<>();
        data.add(company);
        // Calls showWheelPopup directly, skipping the login request, so the wheel holds only an
        // entry marked admin while the screen type is still 2.
        act.showWheelPopup("选择地盘", data, "123456");
        act.popupWindow.getContentView().findViewById(R.id.okBtn).performClick();
        waitFor(() -> act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("tk-admin01-102", act.token);
    }

    @Test
    public void eyeTogglesPassword() {
        LoginAct act = open();
        // The screen opens with the open-eye icon and HideReturnsTransformationMethod, so the
        // password starts visible; each click flips both the icon and the mask.
        assertEquals(R.drawable.ic_eye_open, shadowOf(act.pwdEyeImg.getDrawable()).getCreatedFromResId());
        assertTrue(act.pwdEdit.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(act, R.id.pwdEyeImg);
        assertEquals(R.drawable.ic_eye_close, shadowOf(act.pwdEyeImg.getDrawable()).getCreatedFromResId());
        assertTrue(act.pwdEdit.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(act, R.id.pwdEyeImg);
        assertEquals(R.drawable.ic_eye_open, shadowOf(act.pwdEyeImg.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void forgetAndAgreementOpenTheirScreens() {
        LoginAct act = open();
        click(act, R.id.forgetTxt);
        Intent forget = shadowOf(act).getNextStartedActivity();
        assertEquals(ForgetAct.class.getName(), forget.getComponent().getClassName());
        // Builds the started ForgetAct from the captured intent, to show that it can start with
        // that intent.
        Robolectric.buildActivity(ForgetAct.class, forget).setup();
        click(act, R.id.agreementTxt);
        Intent agreement = shadowOf(act).getNextStartedActivity();
        assertEquals(WebAct.class.getName(), agreement.getComponent().getClassName());
        WebAct web = Robolectric.buildActivity(WebAct.class, agreement).setup().get();
        // The agreement screen always loads this fixed address.
        assertEquals("http://www.baidu.com", shadowOf(web.webView).getLastLoadedUrl());
    }

    /**
     * Depth-first search returning the first EditText in the tree, or null if there is none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void registerOpensScannedUrl() {
        LoginAct act = open();
        click(act, R.id.registTxt);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's text field stands in for a scan result; confirming it should open WebAct
        // with that text as the "url" extra.
        findEdit(dialog.getWindow().getDecorView()).setText("https://app.example/register?c=1");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(act).getNextStartedActivity();
        assertEquals(WebAct.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.example/register?c=1", web.getStringExtra("url"));
    }
}
