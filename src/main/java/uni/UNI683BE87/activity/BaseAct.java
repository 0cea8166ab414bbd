package uni.UNI683BE87.activity;

import android.app.Activity;

/**
 * 页面基类（MainActivity、LoginAct 继承）
 */
public class BaseAct extends Activity {
}
