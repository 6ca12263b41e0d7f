/*
 * Shared API constants: a reusable Gson type token for responses whose payload type is Null, and
 * the method name and form field names for the user login call.
 */
package com.ralbevex.api;

import com.google.gson.reflect.TypeToken;

public class Api {

    public static final TypeToken<Null> TYPE_TOKEN_NULL = new TypeToken<Null>() {
    };

    public static class User {

        public static class Login {

            public static final String apiName = "User.UserLogin";

            public static final String PARAM_PHONE = "phone";
            public static final String PARAM_DEVICE_NUMBER = "device_number";
            public static final String PARAM_PASSWORD = "password";
        }
    }
}
