// Stand-in for Google Play services app invites (not served here): the invitation becomes a plain Android
// share (ACTION_SEND) of its message and deep link.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

    private AppInviteInvitation() {
    }

    public static final class IntentBuilder {
        private final CharSequence title;
        private CharSequence message;
        private Uri deepLink;
        private CharSequence callToActionText;

        public IntentBuilder(CharSequence title) {
            if (title == null) throw new NullPointerException("title");
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        /** A plain share carries no image; the image is accepted and ignored. */
        public IntentBuilder setCustomImage(Uri customImage) {
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence callToActionText) {
            this.callToActionText = callToActionText;
            return this;
        }

        /** Other platforms are not reached by a plain share; the target is accepted and ignored. */
        public IntentBuilder setOtherPlatformsTargetApplication(int targetPlatform, String clientId) {
            return this;
        }

        public Intent build() {
            StringBuilder text = new StringBuilder();
            if (message != null) text.append(message);
            if (deepLink != null) {
                if (text.length() > 0) text.append("\n\n");
                if (callToActionText != null) text.append(callToActionText).append(": ");
                text.append(deepLink);
            }
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title.toString())
                    .putExtra(Intent.EXTRA_TEXT, text.toString());
            return Intent.createChooser(send, title);
        }
    }
}
