/*
 * Offers the player's current target URL to nearby NFC devices via Android Beam. The constructor
 * registers this object as the push-message and push-complete callbacks on the hosting activity,
 * but only when the device has an NFC adapter and the player's context is an Activity. When a beam
 * starts, createNdefMessage turns on foreground dispatch for that activity and wraps the
 * controller's target URL in a URI record. onPause turns dispatch off again, as the platform
 * requires before the activity pauses.
 */
package net.brinovan.stacks.core.android.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.util.Log;

import net.brinovan.stacks.core.android.MainPlayer;
import net.brinovan.stacks.core.android.controller.AbstractController;

/**
 * Manages NFC beam of URLs to other NFC devices.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NfcManager implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback
{
    /**
     * Null on devices without NFC, which disables every method here.
     */
    private NfcAdapter nfcAdapter;
    private MainPlayer player;
    /**
     * Stays null when the player's context is not an Activity; the callbacks are then never
     * registered.
     */
    private Activity activity;

    public NfcManager(MainPlayer player)
    {
        this.player = player;
        // Check whether NFC is enabled on device
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(player.getContext());
        if (this.nfcAdapter != null)
        {
            if (player.getContext() instanceof Activity)
            {
                Log.i("NfcManager", "Adding callback for NFC beam support");
                this.activity = (Activity) player.getContext();
                this.nfcAdapter.setNdefPushMessageCallback(this, this.activity);
                this.nfcAdapter.setOnNdefPushCompleteCallback(this, this.activity);
            }
        }
    }

    public void onPause()
    {
        if (this.nfcAdapter != null && this.activity != null)
        {
            Log.i("NfcManager", "Configuring activity to ignore foreground NFC beams.");
            this.nfcAdapter.disableForegroundDispatch(this.activity);
        }
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event)
    {
        NdefMessage msg = null;
        Log.i("NfcManager", "NfcEvent received");
        Log.i("NfcManager", "Configuring activity to consume foreground NFC beams.");
        // Routes NFC intents back to the same activity class; SINGLE_TOP reuses the running
        // instance instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.activity, 0,
                new Intent(this.activity, this.activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Null filters and tech lists leave dispatch unfiltered for this activity.
        this.nfcAdapter.enableForegroundDispatch(this.activity, pendingIntent, null, null);
        AbstractController controller = this.player.getController();
        if (controller != null)
        {
            String url = controller.getTargetUrl();
            if (url != null)
            {
                Log.i("NfcManager", "Sending device to " + url);
                NdefRecord rec = NdefRecord.createUri(url);
                msg = new NdefMessage(rec);
            }
        }
        // Null when there is no controller or no target URL, in which case nothing is beamed.
        return msg;
    }

    @Override
    public void onNdefPushComplete(NfcEvent event)
    {
        // Only logs; no state changes when a push completes.
        Log.i("NfcManager", "NFC device sent to URL");
    }
}
