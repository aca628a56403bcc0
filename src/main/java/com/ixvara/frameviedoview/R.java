package com.ixvara.frameviedoview;

public final class R {

    private R() {
    }

    /**
     * Wrapper for string resource IDs.
     */
    public static final class string {
        public static final int slf4android_email_extra_text = 2131886610;
        public static final int slf4android_email_subject = 2131886611;

        private string() {
        }
    }
}
