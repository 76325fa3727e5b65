package com.solralio.api;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int message=0x7f030001;
    }
    public static final class raw {
        public static final int w400_115ms=0x7f040000;
        public static final int w400_300ms=0x7f040001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int button_scan=0x7f05000d;
        public static final int connect=0x7f05000e;
        public static final int discoverable=0x7f05000f;
        public static final int none_found=0x7f05000a;
        public static final int none_paired=0x7f050009;
        public static final int not_connected=0x7f050002;
        public static final int scanning=0x7f050007;
        public static final int select_device=0x7f050008;
        public static final int send=0x7f050001;
        public static final int title_connected_to=0x7f050005;
        public static final int title_connecting=0x7f050004;
        public static final int title_not_connected=0x7f050006;
        public static final int title_other_devices=0x7f05000c;
        public static final int title_paired_devices=0x7f05000b;
        public static final int bt_not_enabled_leaving=0x7f050003;
    }
}
