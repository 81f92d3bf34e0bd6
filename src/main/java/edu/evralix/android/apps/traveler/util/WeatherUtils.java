/*
 * Maps weather icon codes to drawable and color resources and builds the expanded weather dialog
 * from a TrackWeather. createWeatherDialog gets a dialog whose background comes from
 * getWeatherBackgroundColor. It fills the dialog's custom view with rounded values formatted for
 * the unit setting, adds the compass wording from getWindDirection when there is wind, and puts
 * the dialog variant of the icon from getWeatherIconResource above the summary. For cloudy, rain
 * and thunderstorm, the icon depends on the local hour of the reading's time; for the partly
 * cloudy codes it depends on cloud cover. The class keeps no state, and all its methods are
 * static.
 */
package edu.evralix.android.apps.traveler.util;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.TrackWeather;

import java.util.Calendar;

/**
 * This is a utility class for weather-related operations.
 */
public class WeatherUtils {

    /**
     * Returns an icon drawable resource representing the given icon value.
     * @param iconValue The icon value for which a drawable id will be returned.
     * @param returnForPathList Whether the returned icon is the variant used in the weather dialog.
     * @param dateTime An epoch with millisecond precision used to choose between day and night icons.
     * @param cloudCover An indication of the amount of cloud cover, used to select partly/mostly cloudy.
     * @return The associated icon drawable resource id.
     */
    public static int getWeatherIconResource(String iconValue, boolean returnForPathList, long dateTime, double cloudCover) {
        // Calendar.getInstance() uses the device's default time zone, so the hour below is the
        // local wall-clock hour of the reading, not UTC. It is computed up front even for codes
        // that never read it.
        Calendar calWeather = Calendar.getInstance();
        calWeather.setTimeInMillis(dateTime);
        int hourDayWeather = calWeather.get(Calendar.HOUR_OF_DAY);

        // TextUtils.isEmpty catches both null and empty codes, so a missing code gets the default
        // icon before any equals call could fail on null.
        if (TextUtils.isEmpty(iconValue)) {
            return R.drawable.ic_weather_default;
        } else if (iconValue.equals(AppConstants.WeatherIcon.CLEAR_DAY.getValue())) {
            // returnForPathList picks the dialog-style drawable and false picks the plain one.
            // Clear day and clear night arrive as separate codes, so they need no hour check.
            return returnForPathList ? R.drawable.ic_weather_clear_day_dialog : R.drawable.ic_weather_clear_day;
        } else if (iconValue.equals(AppConstants.WeatherIcon.CLEAR_NIGHT.getValue())) {
            return returnForPathList ? R.drawable.ic_weather_clear_night_dialog : R.drawable.ic_weather_clear_night;
        } else if (iconValue.equals(AppConstants.WeatherIcon.CLOUDY.getValue())) {
            // Day means hours 7 through 19 inclusive. For example, 06:59 counts as night, 07:00
            // and 19:59 as day, and 20:00 as night. Rain and thunderstorm use the same window.
            if (hourDayWeather < 20 && hourDayWeather > 6) {
                return returnForPathList ? R.drawable.ic_weather_cloudy_day_dialog : R.drawable.ic_weather_cloudy_day;
            } else {
                return returnForPathList ? R.drawable.ic_weather_cloudy_night_color : R.drawable.ic_weather_cloudy_night;
            }
        } else if (iconValue.equals(AppConstants.WeatherIcon.FOG.getValue())) {
            return returnForPathList ? R.drawable.ic_weather_fog_dialog : R.drawable.ic_weather_fog;
        } else if (iconValue.equals(AppConstants.WeatherIcon.HAIL.getValue())) {
            return returnForPathList ? R.drawable.ic_weather_hail_dialog : R.drawable.ic_weather_hail;
        } else if (iconValue.equals(AppConstants.WeatherIcon.PARTLY_CLOUDY_DAY.getValue())) {
            // Only a fraction strictly above 0.6 (60%) switches to the mostly-cloudy icon, and exactly
            // 0.6 stays partly cloudy. The night variant below uses the same threshold.
            if (cloudCover > 0.6) {
                return returnForPathList ? R.drawable.ic_weather_mostly_cloudy_day_dialog : R.drawable.ic_weather_mostly_cloudy_day;
            } else {
                return returnForPathList ? R.drawable.ic_weather_partly_cloudy_day_dialog : R.drawable.ic_weather_partly_cloudy_day;
            }
        } else if (iconValue.equals(AppConstants.WeatherIcon.PARTLY_CLOUDY_NIGHT.getValue())) {
            if (cloudCover > 0.6) {
                return returnForPathList ? R.drawable.ic_weather_mostly_cloudy_night_dialog : R.drawable.ic_weather_mostly_cloudy_night;
            } else {
                return returnForPathList ? R.drawable.ic_weather_partly_cloudy_night_dialog : R.drawable.ic_weather_partly_cloudy_night;
            }
        } else if (iconValue.equals(AppConstants.WeatherIcon.RAIN.getValue())) {
            if (hourDayWeather < 20 && hourDayWeather > 6) {
                return returnForPathList ? R.drawable.ic_weather_rain_day_dialog : R.drawable.ic_weather_rain_day;
            } else {
                return returnForPathList ? R.drawable.ic_weather_rain_night_dialog : R.drawable.ic_weather_rain_night;
            }
        } else if (iconValue.equals(AppConstants.WeatherIcon.SLEET.getValue())) {
            return returnForPathList ? R.drawable.ic_weather_sleet_dialog : R.drawable.ic_weather_sleet;
        } else if (iconValue.equals(AppConstants.WeatherIcon.SNOW.getValue())) {
            return returnForPathList ? R.drawable.ic_weather_snow_dialog : R.drawable.ic_weather_snow;
        } else if (iconValue.equals(AppConstants.WeatherIcon.THUNDERSTORM.getValue())) {
            if (hourDayWeather < 20 && hourDayWeather > 6) {
                return returnForPathList ? R.drawable.ic_weather_thunderstorm_day_dialog : R.drawable.ic_weather_thunderstorm_day;
            } else {
                return returnForPathList ? R.drawable.ic_weather_thunderstorm_night_dialog : R.drawable.ic_weather_thunderstorm_night;
            }
        } else if (iconValue.equals(AppConstants.WeatherIcon.WIND.getValue())) {
            return returnForPathList ? R.drawable.ic_weather_wind_dialog : R.drawable.ic_weather_wind;
        } else {
            // Any code not matched above falls back to the default icon, for both the dialog and
            // the plain variant.
            return R.drawable.ic_weather_default;
        }
    }

    /**
     * Creates and returns a dialog displaying expanded weather information.
     */
    public static com.afollestad.materialdialogs.MaterialDialog createWeatherDialog(AppCompatActivity activity, boolean isPathWeather, TrackWeather weather, String contextName) {
        // The dialog's background color resource is chosen from the icon code alone, so
        // weather.getIcon() must not be null here.
        com.afollestad.materialdialogs.MaterialDialog dialog = DialogHelper.showSimpleDialog(activity, R.layout.dialog_path_weather, R.string.dialog_close, getWeatherBackgroundColor(weather.getIcon()), true);
        // When getCustomView() is null nothing is filled in, but the dialog is still returned.
        if (dialog.getCustomView() != null) {
            int pathConditionTitleRes;
            // isPathWeather picks the beginning-of-path title, and otherwise the ending title is
            // used. contextName is shown unchanged as the name line.
            if (isPathWeather) {
                pathConditionTitleRes = R.string.content_weather_conditions_beginning;
            } else {
                pathConditionTitleRes = R.string.content_weather_conditions_ending;
            }
            ViewUtils.setTextById(dialog.getCustomView(), R.id.weather_conditions, activity.getString(pathConditionTitleRes));
            ViewUtils.setTextById(dialog.getCustomView(), R.id.path_name, contextName);

            // The preferred-units setting defaults to false, so when no value is stored the
            // imperial formats are used.
            boolean isMetric = SettingsPrefs.getBooleanSetting(activity, R.string.settings_preferred_units_key, false);

            String sTemperature;
            String sAppTemperature;
            String sVisibility;
            // Only the format string changes with the setting. The numbers are rounded as stored,
            // with no unit conversion here. Math.round rounds half up, so 21.5 gives 22 and -3.5
            // gives -3.
            if (isMetric) {
                sTemperature = activity.getString(R.string.content_value_temperature_c, Long.toString(Math.round(weather.getTemperature())));
                sAppTemperature = activity.getString(R.string.content_value_temperature_c, Long.toString(Math.round(weather.getApparentTemperature())));
                sVisibility = activity.getString(R.string.content_value_weather_visibility_metric, Long.toString(Math.round(weather.getVisibility())));
            } else {
                sTemperature = activity.getString(R.string.content_value_temperature_f, Long.toString(Math.round(weather.getTemperature())));
                sAppTemperature = activity.getString(R.string.content_value_temperature_f, Long.toString(Math.round(weather.getApparentTemperature())));
                sVisibility = activity.getString(R.string.content_value_weather_visibility, Long.toString(Math.round(weather.getVisibility())));
            }

            // Stays null when wind speed is zero or negative. The null later leaves the wind row
            // untouched instead of showing a direction for calm air.
            String sWindBearingSpeed = null;
            if (weather.getWindSpeed() > 0) {
                String sWindDirection = getWindDirection(weather.getWindBearing());
                if (isMetric) {
                    sWindBearingSpeed = activity.getString(R.string.content_value_weather_wind_metric, Long.toString(Math.round(weather.getWindSpeed())), sWindDirection);

                } else {
                    sWindBearingSpeed = activity.getString(R.string.content_value_weather_wind, Long.toString(Math.round(weather.getWindSpeed())), sWindDirection);
                }
            }

            // Cloud cover and humidity are fractions scaled to whole percents; for example, 0.456
            // becomes 46%.
            String sCloudCover = Long.toString(Math.round(weather.getCloudCover() * 100)) + "%";
            String sHumidity = Long.toString(Math.round(weather.getHumidity() * 100)) + "%";

            ViewUtils.setTextById(dialog.getCustomView(), R.id.temperature, sTemperature);
            ViewUtils.setTextById(dialog.getCustomView(), R.id.feels_like_temperature, activity.getString(R.string.content_value_felt_like_temperature, sAppTemperature));
            // Each label is wrapped in a light color and combined with its value as HTML by
            // ViewUtils.
            ViewUtils.setHtmlTextById(dialog.getCustomView(), R.id.cloud_cover, FormatUtils.wrapWithColor(activity.getString(R.string.content_weather_cloud_cover_label), "#eeeeee"), sCloudCover);
            ViewUtils.setHtmlTextById(dialog.getCustomView(), R.id.humidity, FormatUtils.wrapWithColor(activity.getString(R.string.content_weather_humidity_label), "#eeeeee"), sHumidity);
            if (!TextUtils.isEmpty(sWindBearingSpeed)) {
                ViewUtils.setHtmlTextById(dialog.getCustomView(), R.id.wind_bearing_speed, FormatUtils.wrapWithColor(activity.getString(R.string.content_weather_wind_label), "#eeeeee"), sWindBearingSpeed);
            }
            ViewUtils.setHtmlTextById(dialog.getCustomView(), R.id.visibility, FormatUtils.wrapWithColor(activity.getString(R.string.content_weather_visibility_label), "#eeeeee"), sVisibility);
            TextView summaryView = (TextView) dialog.getCustomView().findViewById(R.id.summary);
            // Asks for the dialog variant (true) and passes the reading's time and cloud cover, so
            // day/night and partly/mostly cloudy resolve the same way as for the plain icons.
            Drawable drawable = ContextCompat.getDrawable(activity, WeatherUtils.getWeatherIconResource(weather.getIcon(), true, weather.getTime(), weather.getCloudCover()));
            if (drawable != null) {
                int iconSize = drawable.getIntrinsicHeight();
                // setCompoundDrawables draws with the drawable's existing bounds, so they are
                // first set to its intrinsic size. Without this step the bounds would be empty and
                // the icon would not show.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), iconSize);
                summaryView.setCompoundDrawables(null, drawable, null, null);
            }
            ViewUtils.setTextById(dialog.getCustomView(), R.id.summary, weather.getSummary());
            ViewUtils.setTextById(dialog.getCustomView(), R.id.summary_hourly, weather.getHourlySummary());
            // An empty label is passed, so only the powered-by string resource is rendered as
            // HTML. A link inside it becomes clickable once the movement method is set below.
            ViewUtils.setHtmlTextById(dialog.getCustomView(), R.id.powered_by, "", activity.getString(R.string.content_weather_powered_by));
            TextView poweredByView = (TextView) dialog.getCustomView().findViewById(R.id.powered_by);
            //allow clicks on the link to launch the default browser
            poweredByView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return dialog;
    }

    /**
     * Maps an icon code to a background color resource. Clear day and snow share the day color,
     * clear night has its own, and every other known code gets the cloudy color. Unknown codes
     * fall back to the day color. The code must be non-null, because equals is called on it
     * directly.
     */
    private static int getWeatherBackgroundColor(String weatherCode) {
        if (weatherCode.equals(AppConstants.WeatherIcon.CLEAR_DAY.getValue())
                || weatherCode.equals(AppConstants.WeatherIcon.SNOW.getValue())) {
            return R.color.background_weather_day;
        } else if (weatherCode.equals(AppConstants.WeatherIcon.CLEAR_NIGHT.getValue())) {
            return R.color.background_weather_night;
        } else if (weatherCode.equals(AppConstants.WeatherIcon.CLOUDY.getValue())
                || weatherCode.equals(AppConstants.WeatherIcon.FOG.getValue())
                || weatherCode.equals(AppConstants.WeatherIcon.HAIL.getValue())
                || weatherCode.equals(AppConstants.WeatherIcon.PARTLY_CLOUDY_DAY.getValue())
                || weatherCode.equals(AppConstants.WeatherIcon.PARTLY_CLOUDY_NIGHT.getValue())
                || weatherCode.equals(AppConstants.WeatherIcon.RAIN.getValue())
                || weatherCode.equals(AppConstants.WeatherIcon.SLEET.getValue())
                || weatherCode.equals(AppConstants.WeatherIcon.THUNDERSTORM.getValue())
                || weatherCode.equals(AppConstants.WeatherIcon.WIND.getValue())) {
            return R.color.background_weather_cloudy;
        } else {
            return R.color.background_weather_day;
        }
    }

    /**
     * Turns a bearing in degrees into one of 16 compass names, each covering 22.5 degrees centered
     * on its point; for example, 100 falls in 78.75 to 101.25 and gives east. North takes both
     * ends of the circle, so negative values and values of 348.75 or more, even above 360, all
     * give north. Every other non-NaN value lands in a later range, so null comes only from NaN.
     */
    private static String getWindDirection(double windBearing) {
        if ((windBearing >= 348.75) || (windBearing < 11.25)) {
            return "north";
        } else if ((windBearing >= 11.25) && (windBearing < 33.75)) {
            return "north-northeast";
        } else if ((windBearing >= 33.75) && (windBearing < 56.25)) {
            return "northeast";
        } else if ((windBearing >= 56.25) && (windBearing < 78.75)) {
            return "east-northeast";
        } else if ((windBearing >= 78.75) && (windBearing < 101.25)) {
            return "east";
        } else if ((windBearing >= 101.25) && (windBearing < 123.75)) {
            return "east-southeast";
        } else if ((windBearing >= 123.75) && (windBearing < 146.25)) {
            return "southeast";
        } else if ((windBearing >= 146.25) && (windBearing < 168.75)) {
            return "south-southeast";
        } else if ((windBearing >= 168.75) && (windBearing < 191.25)) {
            return "south";
        } else if ((windBearing >= 191.25) && (windBearing < 213.75)) {
            return "south-southwest";
        } else if ((windBearing >= 213.75) && (windBearing < 236.25)) {
            return "southwest";
        } else if ((windBearing >= 236.25) && (windBearing < 258.75)) {
            return "west-southwest";
        } else if ((windBearing >= 258.75) && (windBearing < 281.25)) {
            return "west";
        } else if ((windBearing >= 281.25) && (windBearing < 303.75)) {
            return "west-northwest";
        } else if ((windBearing >= 303.75) && (windBearing < 326.25)) {
            return "northwest";
        } else if ((windBearing >= 326.25) && (windBearing < 348.75)) {
            return "north-northwest";
        } else {
            return null;
        }
    }
}
