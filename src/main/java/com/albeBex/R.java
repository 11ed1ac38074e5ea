package com.albeBex;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int dialog_ok_btn = 2131493035;
        public static final int dialog_cancel_btn = 2131493021;
        public static final int msg_activity_needs_new_apk = 2131493360;
    }

    public static final class layout {
        private layout() {
        }

        public static final int dialog_usr_msg = 2131361838;
        public static final int dialog_simple_text = 2131361837;
        public static final int dialog_progress_with_text = 2131361834;
        public static final int dialog_progress = 2131361833;
    }

    public static final class id {
        private id() {
        }

        public static final int tv_usrMsg = 2131231140;
        public static final int textViewMessage = 2131231084;
        public static final int tv_dialog_text = 2131231124;
        public static final int progressBar1 = 2131230963;
        public static final int scrollView1 = 2131231013;
        public static final int button1 = 2131230788;
        public static final int lytLogin = 2131230921;

    }

    public static final class drawable {
        private drawable() {
        }

        public static final int white_popup = 2131165592;
        public static final int ic_launcher = 2131165338;
        public static final int selector_txt_view_html = 2131165490;
    }
}
