/*
 * Lazily creates one shared Gson behind a synchronized getter so that callers reuse a single
 * instance.
 */
package com.ralbevex.manager;

import com.google.gson.Gson;

public class GsonManager {

    private static Gson mGson;

    private GsonManager() {

    }

    public static synchronized Gson getInstance() {
        if (mGson == null) {
            mGson = new Gson();
        }
        return mGson;
    }

}
