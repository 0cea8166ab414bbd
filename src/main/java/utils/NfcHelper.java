/*
 * Each new NfcHelper fills static fields with the adapter, pending intent, intent filters and tech
 * lists that NFC foreground dispatch needs. So the most recent constructor call decides which
 * activity class receives tags.
 */
package utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

/**
 * NFC 前台调度所需的参数
 */
public class NfcHelper {
    public static NfcAdapter adapter;
    public static PendingIntent pendingIntent;
    public static IntentFilter[] filters;
    public static String[][] techLists;

    public NfcHelper(Context context) {
        // getDefaultAdapter returns null on a device without NFC, and the other fields are still
        // filled.
        adapter = NfcAdapter.getDefaultAdapter(context);
        // 读到卡时回到当前页面（onNewIntent）
        Intent intent = new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE lets the system add the tag extras to this intent when it fires.
        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        filters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        };
        // Each inner array names one technology, so a tag that supports any single one of them
        // matches.
        techLists = new String[][]{
                {NfcA.class.getName()},
                {NfcB.class.getName()},
                {NfcF.class.getName()},
                {NfcV.class.getName()},
                {IsoDep.class.getName()},
                {MifareClassic.class.getName()},
                {MifareUltralight.class.getName()},
                {Ndef.class.getName()}
        };
    }
}
