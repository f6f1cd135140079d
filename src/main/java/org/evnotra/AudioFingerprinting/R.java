package org.evnotra.AudioFingerprinting;

/** Automatically generated file. DO NOT MODIFY. */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int pgb=0x7f050002;
        public static final int play=0x7f050004;
        public static final int record=0x7f050003;
        public static final int tv=0x7f050001;
        public static final int wv=0x7f050000;
    }
    public static final class layout {
        public static final int landscape=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int play=0x7f040002;
        public static final int record=0x7f040001;
        public static final int recordPrompt=0x7f040003;
    }
}
