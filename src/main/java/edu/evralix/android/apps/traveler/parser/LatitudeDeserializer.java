/*
 * Gson deserializer that turns a JSON number or numeric string into a Long, logging the result
 * first.
 */
package edu.evralix.android.apps.traveler.parser;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import edu.evralix.android.apps.traveler.util.Logger;

import java.lang.reflect.Type;
import java.math.BigDecimal;

class LatitudeDeserializer implements JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // toPlainString expands exponents, so 4.5E7 becomes 45000000L; a fraction such as 45.5
        // makes Long.valueOf throw NumberFormatException.
        BigDecimal value = new BigDecimal(json.getAsJsonPrimitive().getAsString());
        Logger.log("***> lat", "" + Long.valueOf(value.toPlainString()));

        return Long.valueOf(value.toPlainString());
    }
}
