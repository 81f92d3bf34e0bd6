package edu.evralix.android.apps.traveler.util.iab;

/**
 * A billing call that failed; the message carries its IabResult.
 */
public class IabException extends Exception {
    public IabException(int response, String message) {
        this(new IabResult(response, message), null);
    }

    public IabException(IabResult result, Throwable cause) {
        super(result.toString(), cause);
    }
}
