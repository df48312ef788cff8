package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in hit builders: a hit is a map of its fields. */
public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
