/*
 * Gson deserializer that turns a JSON primitive into a Long, first as a date string read by
 * DateTimeUtils and otherwise as a plain number.
 */
package edu.evralix.android.apps.traveler.parser;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import edu.evralix.android.apps.traveler.util.DateTimeUtils;

import java.lang.reflect.Type;
import java.text.ParseException;

class DateDeserializer implements JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        Object output = null;
        output = parseDateOrLong(json, typeOfT, context);

        return output;
    }


    // Parses the value as a date string, falling back to a raw long value.
    public Long parseDateOrLong(JsonElement jsonElem, Type type, JsonDeserializationContext jdc) {
        Long date = null;
        try {
            date = DateTimeUtils.parseUsDateTime(jsonElem.getAsJsonPrimitive().getAsString());
        } catch (ParseException e) {
            // If the value is not numeric either, getAsLong's NumberFormatException escapes from
            // this method uncaught.
            date = jsonElem.getAsJsonPrimitive().getAsLong();
        }
        return date;
    }
}
