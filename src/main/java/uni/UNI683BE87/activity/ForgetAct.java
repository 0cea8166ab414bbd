/*
 * Shows a screen built in code that tells the user a forgotten password must be reset by an
 * administrator, with a back button that closes it. launch is the only entry point shown, and it
 * passes no extras.
 */
package uni.UNI683BE87.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// 忘记密码：请管理员重置
public class ForgetAct extends Activity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, ForgetAct.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 16 dp to pixels for the padding; at a density of 2.0 this gives 32 px on every
        // side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView tipTxt = new TextView(this);
        tipTxt.setText("忘記密碼請聯繫管理員重置密碼");
        layout.addView(tipTxt);

        Button backBtn = new Button(this);
        backBtn.setText("返回");
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(backBtn);
        setContentView(layout);
    }
}
