package com.talrator.advertising;

public final class R {

	public static final class string {
		public static final int app_name = 0x7f030000;
	}
    public static final class layout {
        public static final int xiaomi_splash_container = 0x7f020000;
    }
    public static final class id {
        public static final int splash_ad_container = 0x7f05001f;
        public static final int your_content = 0x7f050020;
    }
    public static final class xml {
        public static final int file_paths = 0x7f010000;
        public static final int network_security_config = 0x7f010001;
    }
}
