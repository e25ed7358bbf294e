package io.seltatro.seltatro_client.call_kit;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int accept_call_button = 2131230839;
        public static int end_call_button = 2131230874;
        public static int ic_call_notification = 2131230884;
    }

    public static final class id {
        private id() {}

        public static int acceptCallButton = 2131296271;
        public static int callStatusLabel = 2131296360;
        public static int constraintLayout = 2131296384;
        public static int endCallButton = 2131296438;
        public static int userNameLabel = 2131296752;
        public static int userPictureView = 2131296753;
    }

    public static final class layout {
        private layout() {}

        public static int activity_incoming_call = 2131492892;
    }

    public static final class string {
        private string() {}

        public static int incomingcall_status = 2131820627;
        public static int outgoingcall_status = 2131820731;
    }

    public static final class style {
        private style() {}

        public static int NoTitleBar_FullScreen_NoAnimation = 2131886385;
        public static int RoundedImageViewStyle = 2131886400;
    }
}
