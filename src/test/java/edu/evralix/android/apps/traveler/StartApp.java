package edu.evralix.android.apps.traveler;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import edu.evralix.android.apps.traveler.stub.server.BackendServer;

/**
 * The README start command; no test of any job (the name keeps it out of normal test runs):
 * <pre>mvn -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Daccount=someone@example.com]
 *     [-Ddata=stubs/.../example-data.json] [-Dshot=target/start.png]</pre>
 * Starts the local replacement backend (stubs/) with the data file and points the app at it, then
 * launches the manifest's launcher activity as Android would (create, start, resume, visible),
 * following each activity that one starts until a screen stays. With an account, the device has
 * it as a com.google account, and the runner does what the user would: on the sign-in screen it
 * taps Sign in and picks the account in Android's chooser; on the first login's intro it taps
 * Skip. Storage access is granted (the user allows it when asked). Prints the screen's class and
 * visible texts, and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final long QUIET_MS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        String data = System.getProperty("data", "stubs/edu/evralix/android/apps/traveler/stub/server/example-data.json");
        BackendServer server = new BackendServer(0, Paths.get(data), null).start();
        System.setProperty("traveler.server", "http://127.0.0.1:" + server.getPort());
        String account = System.getProperty("account", "");
        if (!account.isEmpty()) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        }
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> shown = null;
        for (int step = 0; step < 12 && intent != null; step++) {
            if (shown != null) {
                shown.pause();
            }
            ActivityController<? extends Activity> next = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            if (shown != null) {
                shown.stop();
                if (shown.get().isFinishing()) {
                    shown.destroy();
                }
            }
            shown = next;
            System.out.println("-> " + shown.get().getClass().getSimpleName());
            intent = awaitStarted();
            if (intent == null) {
                intent = actAsUser(shown.get(), account);
            }
        }

        Activity screen = shown.get();
        System.out.println("SCREEN " + screen.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("  " + text);
        }
        String shot = System.getProperty("shot", "target/start.png");
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT " + Paths.get(shot).toAbsolutePath());
        server.stop();
    }

    /** The user's part on the two screens that wait for one; the intent that follows, or null. */
    private Intent actAsUser(Activity screen, String account) {
        if (screen.getClass().getSimpleName().equals("AccountActivity") && !account.isEmpty()) {
            System.out.println("   tap Sign in, choose " + account);
            screen.findViewById(R.id.sign_in_button).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
            shadowOf(app).getNextStartedActivity();
            Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
            shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, chosen);
            return awaitStarted();
        }
        if (screen.getClass().getSimpleName().equals("WelcomeActivity")) {
            System.out.println("   tap Skip");
            screen.findViewById(R.id.button_skip).performClick();
            return awaitStarted();
        }
        return null;
    }

    /** The next activity started, waiting while the app's background work goes on; null when none comes. */
    private Intent awaitStarted() {
        long quietUntil = System.currentTimeMillis() + QUIET_MS;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
