/*
 * Builds Material Dialogs dialogs that all share one bundled font, and returns each one built but
 * not shown, so the caller decides when to call show(). A resource id of -1 or below means "leave
 * this part out", so overloads can drop a title, message, custom layout or button by passing -1.
 * The public overloads fill in fixed defaults and delegate to buildDialog, for button dialogs, or
 * to createDialog, for progress dialogs. The text, choice and list dialogs configure their own
 * builders directly.
 */
package edu.evralix.android.apps.traveler.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;

/**
 * Helper class for creating customized dialogs.
 */
public class DialogHelper {

    /**
     * Creates a customized progress dialog, either indeterminate or with the given maximum progress.
     */
    private static MaterialDialog createDialog(Context context, boolean indeterminate,
                int titleId, int messageId, boolean cancelable, int maxProgress,
                        DialogInterface.OnCancelListener cancelListener, final Object... messageParams) {
        // The font is looked up on every call and passed in both typeface slots, so bold and
        // regular text render in the same face.
        final Typeface tf = ResourcesCompat.getFont(context, R.font.local_source_sans_pro);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .cancelable(cancelable)
                .typeface(tf, tf);

        // When a message is present, the format arguments go to the message and the title is used
        // as plain text. Without a message they format the title instead: titleId set with
        // messageId -1 gives getString(titleId, messageParams).
        if (titleId > -1) {
            // add the dialog title
            builder.title(messageId > -1 ? context.getString(titleId) : context.getString(titleId, messageParams));
        }
        // Every id check uses "> -1", so 0 counts as a real resource id and only negative values
        // skip the part.
        if (messageId > -1) {
            // add the dialog message
            builder.content(context.getString(messageId, messageParams));
        }
        // A null listener is never handed to the builder, which leaves the dialog without a cancel
        // listener.
        if (cancelListener != null) {
            builder.cancelListener(cancelListener);
        }
        // The maxProgress argument is only read on the determinate branch; for an indeterminate
        // dialog the 0 passed by callers has no effect.
        if (indeterminate) {
            // set the dialog to indeterminate
            builder.progress(true, 0);
        } else {
            // set the dialog to determinate progress
            builder.progress(false, maxProgress, true);
        }

        // Only build() is called, so the dialog is not displayed yet.
        return builder.build();
    }

    /**
     * Builds a customized Dialog using the specified parameters.
     */
    private static MaterialDialog buildDialog(Activity activity, int titleId,
                int messageId, int checkPromptId, int thumbsUpId,
                    int thumbsDownId, int neutralId, boolean cancelable,
                        boolean checked, MaterialDialog.SingleButtonCallback positiveCallback,
                            MaterialDialog.SingleButtonCallback negativeCallback,
                                MaterialDialog.SingleButtonCallback neutralCallback, Object... params) {
        // create the dialog builder with the default fonts
        final Typeface tf = ResourcesCompat.getFont(activity, R.font.local_source_sans_pro);
        // Each optional piece below is added only when its callback is non-null or its id is above
        // -1. A dialog can therefore end up with any mix of title, message, custom view and zero
        // to three buttons.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .cancelable(cancelable)
                .typeface(tf, tf);

        // add button callbacks
        if (positiveCallback != null) {
            // A callback is attached even if the matching label id is -1, so a callback alone does
            // not add a labelled button.
            builder.onPositive(positiveCallback);
        }
        if (negativeCallback != null) {
            builder.onNegative(negativeCallback);
        }
        if (neutralCallback != null) {
            builder.onNeutral(neutralCallback);
        }

        // set custom alert dialog title
        if (titleId > -1) {
            // Unlike createDialog, the title here is never formatted; params only ever reach the
            // message.
            builder.title(titleId);
        }

        // add prompt/alert message
        if (messageId > -1) {
            // params are format arguments for the message string, so their count and types must
            // match that string's placeholders.
            builder.content(activity.getString(messageId, params));
        }

        if (checkPromptId > -1) {
            // checkPromptId is used as a layout resource for a custom view, and checked is passed
            // as customView's second argument, the scroll-view wrapping flag.
            builder.customView(checkPromptId, checked);
        }

        // add button labels
        if (thumbsUpId > -1) {
            // Button labels are string resource ids; each button appears only when its id is above
            // -1.
            builder.positiveText(thumbsUpId);
        }
        if (thumbsDownId > -1) {
            builder.negativeText(thumbsDownId);
        }
        if (neutralId > -1) {
            builder.neutralText(neutralId);
        }

        return builder.build();
    }

    /**
     * Builds a customized Dialog with the given layout and two buttons.
     */
    public static MaterialDialog showDialog(Activity activity, int layoutId,
                int thumbsUpId, int thumbsDownId, boolean cancelable,
                    MaterialDialog.SingleButtonCallback btnPositiveCallback,
                        MaterialDialog.SingleButtonCallback btnNegativeCallback) {
        // Passes -1 for title, message and neutral button, so only the layout and up to two
        // buttons are shown; checked is fixed at true and no neutral callback is attached.
        return buildDialog(activity, -1, -1,
            layoutId, thumbsUpId, thumbsDownId, -1,
            cancelable, true, btnPositiveCallback, btnNegativeCallback, null);
    }

    /**
     * Builds a customized Dialog with the given layout, light text colors and an optional button.
     */
    public static MaterialDialog showSimpleDialog(Activity activity, int layoutId,
        int thumbsUpId, int accent, boolean cancelable) {
        // Builds its own builder rather than using buildDialog so it can set white content text,
        // light button and title colors, and a background taken from the accent color resource.
        final Typeface tf = ResourcesCompat.getFont(activity, R.font.local_source_sans_pro);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .cancelable(cancelable)
                .customView(layoutId, true)
                .contentColor(Color.WHITE)
                .typeface(tf, tf)
                .positiveColorRes(R.color.text_light)
                .neutralColorRes(R.color.text_light)
                .titleColorRes(R.color.text_light_2)
                .backgroundColorRes(accent);

        // No button callback is attached here, so only the positive label is configurable.
        if (thumbsUpId > -1) {
            builder.positiveText(thumbsUpId);
        }

        return builder.build();
    }

    /**
     * Builds a customized Dialog with up to three buttons.
     */
    public static MaterialDialog showDialog(Activity activity, int titleId,
            int messageId, int checkPromptId, int thumbsUpId,
                int thumbsDownId, int neutralId, boolean cancelable,
                    boolean checked, MaterialDialog.SingleButtonCallback btnPositiveCallback,
                        MaterialDialog.SingleButtonCallback btnNegativeCallback,
                            MaterialDialog.SingleButtonCallback btnNeutralCallback, Object... messageParams) {
        // Full pass-through to buildDialog, including the caller's checked flag for the custom
        // view.
        return buildDialog(activity, titleId, messageId,
            checkPromptId, thumbsUpId, thumbsDownId, neutralId, cancelable,
                checked, btnPositiveCallback, btnNegativeCallback, btnNeutralCallback, messageParams);
    }

    /**
     * Builds a customized Dialog with up to three buttons.
     */
    public static MaterialDialog showDialog(Activity activity, int titleId,
            int messageId, int checkPromptId, int thumbsUpId,
                int thumbsDownId, int neutralId, boolean cancelable,
                    MaterialDialog.SingleButtonCallback btnPositiveCallback,
                        MaterialDialog.SingleButtonCallback btnNegativeCallback,
                            MaterialDialog.SingleButtonCallback btnNeutralCallback, Object... messageParams) {
        // Same as the overload above except that checked is always true.
        return buildDialog(activity, titleId, messageId,
            checkPromptId, thumbsUpId, thumbsDownId, neutralId, cancelable,
                true, btnPositiveCallback, btnNegativeCallback, btnNeutralCallback, messageParams);
    }

    /**
     * Builds a Dialog with a formatted resource message.
     */
    public static MaterialDialog showDialog(Activity activity, int titleId,
                int messageId, int thumbsUpId, int thumbsDownId,
                    boolean cancelable, Object... messageParams) {
        // No callbacks, custom view or neutral button; the varargs become message format
        // arguments.
        return buildDialog(activity, titleId, messageId,
            -1, thumbsUpId, thumbsDownId, -1, cancelable,
                true, null, null, null, messageParams);
    }

    /**
     * Builds a Dialog with a formatted resource message and button callbacks.
     */
    public static MaterialDialog showDialog(Activity activity, int titleId,
            int messageId, int thumbsUpId, int thumbsDownId,
                boolean cancelable, MaterialDialog.SingleButtonCallback btnPositiveCallback,
                    MaterialDialog.SingleButtonCallback btnNegativeCallback, Object... messageParams) {
        // Same as the overload above but with positive and negative callbacks; the neutral
        // callback stays null.
        return buildDialog(activity, titleId, messageId,
            -1, thumbsUpId, thumbsDownId, -1, cancelable,
                true, btnPositiveCallback, btnNegativeCallback, null, messageParams);
    }

    /**
     * Builds a customized Dialog using the specified message.
     */
    public static MaterialDialog showTextDialog(Activity activity, int titleId,
            String message, int thumbsUpId, int thumbsDownId,
                boolean cancelable, MaterialDialog.SingleButtonCallback btnPositiveCallback,
                    MaterialDialog.SingleButtonCallback btnNegativeCallback) {
        // The message is a literal String set as is, with no resource lookup and no formatting.
        final Typeface tf = ResourcesCompat.getFont(activity, R.font.local_source_sans_pro);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .content(message)
                .cancelable(cancelable)
                .typeface(tf, tf);

        // add button callbacks
        if (btnPositiveCallback != null) {
            builder.onPositive(btnPositiveCallback);
        }
        if (btnNegativeCallback != null) {
            builder.onNegative(btnNegativeCallback);
        }

        // set custom alert dialog title
        if (titleId > -1) {
            builder.title(titleId);
        }
        // Positive and negative labels are optional, like the title; there is no neutral button.
        if (thumbsUpId > -1) {
            builder.positiveText(thumbsUpId);
        }
        if (thumbsDownId > -1) {
            builder.negativeText(thumbsDownId);
        }

        return builder.build();
    }

    /**
     * Creates, formats and returns a list dialog
     * for single-selection data options.
     */
    public static MaterialDialog showChoiceDialog(Activity activity,
            int titleId, int options, MaterialDialog.ListCallback callback,
                    MaterialDialog.SingleButtonCallback callback2) {
        // options is an array resource id that fills the list, and the cancel button label is
        // always added whatever the caller passes.
        final Typeface tf = ResourcesCompat.getFont(activity, R.font.local_source_sans_pro);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .items(options)
                .itemsCallback(callback)
                .negativeText(R.string.dialog_cancel)
                .typeface(tf, tf);

        // add dialog title and cancel button callback
        if (titleId > -1) {
            // The title is optional here, but showListDialog below sets its title without a -1
            // check.
            builder.title(titleId);
        }
        // callback2 only runs for the cancel button; item picks go to the list callback.
        if (callback2 != null) {
            builder.onNegative(callback2);
        }

        return builder.build();
    }

    /**
     * Creates, formats and returns an alert dialog choice-list widget
     * for multiple-selection data options.
     */
    public static MaterialDialog showListDialog(Activity activity,
                int titleId, int selectedId, String[] items, Integer[] ids,
                        MaterialDialog.ListCallbackMultiChoice callback,
                            MaterialDialog.SingleButtonCallback onLeftButton,
                                MaterialDialog.SingleButtonCallback onRightButton) {
        // apply default font
        final Typeface tf = ResourcesCompat.getFont(activity, R.font.local_source_sans_pro);

        // create custom dialog and configure builder options
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(titleId)
                .items(items)
                .alwaysCallMultiChoiceCallback()
                .itemsCallbackMultiChoice(ids, callback)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .onPositive(onLeftButton)
                .typeface(tf, tf);

        // selectedId is used as a string resource for the content text, not as a selection index;
        // preselection comes from ids.
        if (selectedId > -1) {
            builder.content(selectedId);
        }
        // add cancel button callback (optional)
        if (onRightButton != null) {
            // The OK handler was set unconditionally above, while the cancel handler is only set
            // when non-null.
            builder.onNegative(onRightButton);
        }

        return builder.build();
    }

    /**
     * Builds an indeterminate progress dialog.
     */
    public static MaterialDialog showConfirmDialog(Activity activity, int titleId, int messageId, boolean cancelable) {
        // Indeterminate spinner with no cancel listener and no format arguments; with messageId -1
        // the title is formatted with an empty argument list.
        return createDialog(activity, true, titleId, messageId, cancelable, 0, null);
    }

    /**
     * Builds a determinate progress dialog with the given maximum progress.
     */
    public static MaterialDialog showCancelableDialog(Activity activity, int titleId, int messageId,
            boolean cancelable, int maxProgress, DialogInterface.OnCancelListener cancelListener, Object... messageParams) {
        // Determinate bar running up to maxProgress; the format arguments go to the message, or to
        // the title when messageId is -1.
        return createDialog(activity, false, titleId, messageId, cancelable, maxProgress, cancelListener, messageParams);
    }
}
