package com.jalnetor.top;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int launch_background = 2131230940;
        public static int splash_logo = 2131230955;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820574;
        public static int default_web_client_id = 2131820627;
        public static int facebook_app_id = 2131820681;
        public static int facebook_client_token = 2131820682;
        public static int gcm_defaultSenderId = 2131820694;
        public static int google_api_key = 2131820698;
        public static int google_app_id = 2131820699;
        public static int google_crash_reporting_api_key = 2131820700;
        public static int google_storage_bucket = 2131820701;
        public static int project_id = 2131820704;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 2131886278;
        public static int NormalTheme = 2131886279;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2132017153;
        public static int network_security_config = 2132017155;
    }
}
