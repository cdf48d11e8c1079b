// Stand-in for the Mixpanel analytics SDK: one instance per token, and every call is written to the
// log under the tag "Mixpanel".
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MixpanelAPI {
    private static final String TAG = "Mixpanel";
    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    public interface People {
        void identify(String distinctId);
        void set(JSONObject properties);
        void increment(Map<String, ? extends Number> properties);
    }

    private final String token;
    private final People people = new People() {
        public void identify(String distinctId) { log("people.identify " + distinctId); }
        public void set(JSONObject properties) { log("people.set " + properties); }
        public void increment(Map<String, ? extends Number> properties) { log("people.increment " + properties); }
    };

    private MixpanelAPI(String token) {
        this.token = token;
    }

    /**
     * Instances are keyed by token alone and the context is ignored, whereas the Mixpanel SDK also
     * keeps them per application context.
     */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token);
            instances.put(token, instance);
        }
        return instance;
    }

    private void log(String call) {
        Log.i(TAG, token + " " + call);
    }

    public void identify(String distinctId) { log("identify " + distinctId); }
    public void registerSuperProperties(JSONObject properties) { log("registerSuperProperties " + properties); }
    public void track(String eventName, JSONObject properties) { log("track " + eventName + " " + properties); }
    /**
     * Only logs; the Mixpanel SDK sends its queued events and profile updates here.
     */
    public void flush() { log("flush"); }
    public People getPeople() { return people; }
}
