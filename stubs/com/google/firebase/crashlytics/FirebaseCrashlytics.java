package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics' FirebaseCrashlytics (Firebase cannot be reached here): the
 * user id and custom keys are recorded nowhere.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
    }

    public void setCustomKey(String key, String value) {
    }
}
