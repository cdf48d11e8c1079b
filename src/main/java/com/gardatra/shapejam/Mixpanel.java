/*
 * Wraps one static Mixpanel client for the game and turns plain maps into JSON properties.
 * initialize must run before identify, setTraits, track or increment, which use the client without
 * a null check. flush alone works with a client that was never set up.
 */
package com.gardatra.shapejam;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Mixpanel {
    private static MixpanelAPI mixpanel = null;

    public static void initialize(String mixpanelToken) {
        mixpanel = MixpanelAPI.getInstance(ShapeJam.instance, mixpanelToken);
    }

    public static void flush() {
        if (mixpanel != null) mixpanel.flush();
    }

    public static void identify (String trackerId) {
        mixpanel.identify(trackerId);
        // Sets the same id for events and for the people profile.
        mixpanel.getPeople().identify(trackerId);
    }

    @SuppressWarnings("unused") public static void setNameTag (String name) {
    }

    @SuppressWarnings("unused") public static void setTraits (Map<String,?> traits) throws JSONException {
        final JSONObject properties = mapToJson(traits);
        System.out.println(traits);
        System.out.println(properties);
        // Traits become super properties sent with later events and are also stored on the people
        // profile.
        mixpanel.registerSuperProperties(properties);
        mixpanel.getPeople().set(properties);
    }

    public static void track (String action, Map<String,?> properties) throws JSONException {
        mixpanel.track(action, mapToJson(properties));
    }

    public static void increment (Map<String,Number> increments) {
        mixpanel.getPeople().increment(increments);
    }

    private static JSONObject mapToJson(Map<String,?> attrs) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String,?> entry : attrs.entrySet()) {
            String value = entry.getValue().toString();
            if (entry.getValue() instanceof Double) {
                final Double dbl = (Double) entry.getValue();
                // Whole-valued doubles lose their fraction, so 3.0 is sent as "3" while 2.5 stays
                // "2.5"; every value is sent as a string.
                if (dbl.intValue() == dbl) {
                    value = String.valueOf(dbl.intValue());
                }
            }
            json.put(entry.getKey(), value);
        }
        return json;
    }
}
