/*
 * Static helpers for views. They apply a Typeface to menu titles, tabs and input layouts; set
 * plain or HTML text while hiding the view when the text is null, empty or blank; read sizes from
 * theme or system resources; and provide small animation, elevation and color helpers. Each method
 * acts directly on the view or resources it receives and keeps no state between calls. The device
 * type is read from a string resource and turned into a Device with at most one flag set.
 */
package edu.evralix.android.apps.traveler.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Device;

public class ViewUtils {
    public static void setMenuItemTypeface(MenuItem item, Typeface tf){
        SpannableStringBuilder sb;

        // The title is wrapped in a span covering its full length. SPAN_INCLUSIVE_INCLUSIVE also
        // extends the typeface to text later inserted at either end.
        sb = new SpannableStringBuilder(item.getTitle());
        CustomTypefaceSpan cp = new CustomTypefaceSpan("", tf);

        sb.setSpan(cp, 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(sb);
    }

    /**
     * Assumes the TabLayout's first child is a ViewGroup that holds one ViewGroup per tab; any
     * other layout throws ClassCastException. Only direct TextView children of each tab get the
     * typeface, applied with NORMAL style.
     */
    public static void setTabTypeface(TabLayout tabs, Typeface tf){
        final ViewGroup tabStrip = (ViewGroup) tabs.getChildAt(0);
        final int tabsCount = tabStrip.getChildCount();
        ViewGroup tabChildGroup;
        View tabChild;
        int tabChildCount;
        for (int x = 0; x < tabsCount; x++) {
            tabChildGroup = (ViewGroup) tabStrip.getChildAt(x);
            tabChildCount = tabChildGroup.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                tabChild = tabChildGroup.getChildAt(i);
                if (tabChild instanceof TextView) {
                    ((TextView) tabChild).setTypeface(tf, Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Null, empty or whitespace-only text hides the checkbox. Otherwise the checkbox is shown with
     * the untrimmed text.
     */
    public static void setCheckBoxText(CheckBox view, String text){
        if(text != null){
            if(TextUtils.isEmpty(text.trim())){
                view.setVisibility(View.GONE);
            }
            else{
                view.setVisibility(View.VISIBLE);
                view.setText(text);
            }
        }
        else{
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the helpers below that hide their view, these three always show the view, even for
     * null or empty text.
     */
    public static void setEditText(EditText view, String text){
        //force visible - always
        view.setVisibility(View.VISIBLE);
        view.setText(text);
    }

    public static void setInputText(TextInputEditText view, String text){
        //force visible - always
        view.setVisibility(View.VISIBLE);
        view.setText(text);
    }

    public static void setEditHint(EditText view, String text){
        //force visible - always
        view.setVisibility(View.VISIBLE);
        view.setHint(text);
    }

    /**
     * Does nothing when the id is not found under browser. Otherwise the view is hidden for null,
     * empty or blank text, and shown with the text in every other case.
     */
    public static void setTextById(View browser, int textViewId, String text){
        TextView view = browser.findViewById(textViewId);
        //condition to show - all conditions must be true
        if(!TextUtils.isEmpty(text) && view != null ){
            if(TextUtils.isEmpty(text.trim())){
                view.setVisibility(View.GONE);
            }
            else{
                view.setVisibility(View.VISIBLE);
                view.setText(text);
            }
        }
        else if(view != null){
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as setTextById, applied to a view already in hand, so view must be non-null.
     */
    public static void setTextOrHide(TextView view, String text){
        //condition to show - all conditions must be true
        if(!TextUtils.isEmpty(text)){
            if(TextUtils.isEmpty(text.trim())){
                view.setVisibility(View.GONE);
            }
            else{
                view.setVisibility(View.VISIBLE);
                view.setText(text);
            }
        }
        else{
            view.setVisibility(View.GONE);
        }
    }

    /**
     * prefix is joined in front of text before Html.fromHtml, so it may carry markup. Only text is
     * checked, so a blank text hides the view even when prefix is not blank.
     */
    public static void setHtmlText(TextView view, String prefix, String text){
        //condition to show - all conditions must be true
        if(!TextUtils.isEmpty(text)){
            if(TextUtils.isEmpty(text.trim())){
                view.setVisibility(View.GONE);
            }
            else{
                view.setVisibility(View.VISIBLE);
                view.setText(Html.fromHtml(prefix + text));
            }
        }
        else{
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Combines the id lookup of setTextById with the HTML rendering of setHtmlText.
     */
    public static void setHtmlTextById(View browser, int textViewId, String preFix, String text){
        TextView view = browser.findViewById(textViewId);
        //condition to show - all conditions must be true
        if(!TextUtils.isEmpty(text) && view != null ){
            if(TextUtils.isEmpty(text.trim())){
                view.setVisibility(View.GONE);
            }
            else{
                view.setVisibility(View.VISIBLE);
                view.setText(Html.fromHtml(preFix + text));
            }
        }
        else if(view != null){
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Reads actionBarSize in pixels and returns -1 when no dimension is found. The TypedArray is
     * recycled before returning so it goes back to the shared pool.
     */
    public static int getActionBarSize(Activity activity) {
        TypedValue typedValue = new TypedValue();
        int[] textSizeAttr = new int[] { R.attr.actionBarSize };
        int indexOfAttrTextSize = 0;
        TypedArray a = activity.obtainStyledAttributes(typedValue.data, textSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * All three flags start false. The first key equal to the device_type string sets its flag,
     * and an unmatched value leaves all three false.
     */
    public static Device getDevice(Context c){

        String device = c.getString(R.string.device_type);
        Device d = new Device();
        d.setIsPhone(false);
        d.setIs7InchTablet(false);
        d.setIs10InchTablet(false);
        if(device.equals(c.getString(R.string.device_type_phone_key))) {
            d.setIsPhone(true);
        } else if(device.equals(c.getString(R.string.device_type_7_inch_tablet_key)))
            d.setIs7InchTablet(true);
        else if(device.equals(c.getString(R.string.device_type_10_inch_tablet_key)))
            d.setIs10InchTablet(true);

        return d;
    }

    /**
     * The float from applyDimension is truncated toward zero. For example, 3 dp at density 1.5 is
     * 4.5 px and returns 4.
     */
    public static int dpToPx(Resources resources, int dp) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    public static void setLayoutTypeface(TextInputLayout til, Typeface typeface) {
        if (typeface != null && til != null)
            til.setTypeface(typeface);
    }

    /**
     * Raises the FAB to the pressed elevation on touch down and lowers it back to the default on
     * up or cancel. Returning false leaves the event to the view's own handling, so clicks still
     * fire.
     */
    @SuppressLint("ClickableViewAccessibility")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static android.view.View.OnTouchListener createFabTouchListener(final Context context, final FloatingActionButton fab) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        fab.setElevation(context.getResources().getDimension(R.dimen.elevation_fab_pressed));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        fab.setElevation(context.getResources().getDimension(R.dimen.elevation_fab_default));
                        break;
                }

                return false;

            }
        };
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. It returns 0 when the dimension
     * is not found or the lookup throws.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }catch(Exception e){
            // do nothing
        }
        return result;
    }

    /**
     * Slides the toolbar up by its own height over 200 ms. showToolbar moves it back to 0 over 250
     * ms.
     */
    public static void hideToolbar(final Toolbar toolbar) {
        toolbar.animate().translationY(-toolbar.getHeight())
                .setDuration(200)
                .start();
    }

    public static void showToolbar(Toolbar toolbar) {
        toolbar.animate().translationY(0)
                .setDuration(200 + 50)
                .start();
    }

    /**
     * The view must exist under browser, because a null result from findViewById throws here.
     */
    public static void hideView(View browser, int viewId){
        browser.findViewById(viewId).setVisibility(View.GONE);
    }

    public static void showView(View browser, int viewId){
        browser.findViewById(viewId).setVisibility(View.VISIBLE);
    }

    /**
     * Scales each RGB channel by factor and caps it at 255, keeping alpha unchanged. For example,
     * red 200 with factor 0.8 becomes 160. A factor above 1 lightens the color instead.
     */
    public static int darkenColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);

        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }
}
