package edu.evralix.android.apps.traveler.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.appinvite.AppInviteReferral;

import edu.evralix.android.apps.traveler.ui.TripJoinActivity;

public class ReferrerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent referrerIntent) {
        Intent campaignIntent = new Intent("edu.evralix.android.apps.traveler.ACTION_DEEP_LINK_JOIN_TRIP");
        // Copies the Play Store referrer from the incoming intent onto the deep-link join-trip
        // action.
        Intent updatedIntent = AppInviteReferral.addPlayStoreReferrerToIntent(referrerIntent, campaignIntent);
        // No receiver in the app listens for this action, so an invitation goes on to the join screen.
        if (updatedIntent.getData() != null) {
            context.startActivity(updatedIntent.setClass(context, TripJoinActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
