// Stand-in for the QR scanner library's result callback (scanresult.ScanResultCallback).
package scanresult;

import android.content.Intent;

public interface ScanResultCallback {
    // 0: 扫码成功（INTENT_KEY_RESULT_SUCCESS） 1: 失败或取消（INTENT_KEY_RESULT_ERROR）
    void onResult(int resultCode, Intent data);
}
