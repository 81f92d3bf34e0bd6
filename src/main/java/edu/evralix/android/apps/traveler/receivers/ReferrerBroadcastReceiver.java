package edu.evralix.android.apps.traveler.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.appinvite.AppInviteReferral;

public class ReferrerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent referrerIntent) {
        Intent campaignIntent = new Intent("edu.evralix.android.apps.traveler.ACTION_DEEP_LINK_JOIN_TRIP");
        // Copies the Play Store referrer from the incoming intent onto the deep-link join-trip
        // action.
        Intent updatedIntent = AppInviteReferral.addPlayStoreReferrerToIntent(referrerIntent, campaignIntent);
        // A local broadcast only reaches receivers registered inside this app process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(updatedIntent);
    }
}
