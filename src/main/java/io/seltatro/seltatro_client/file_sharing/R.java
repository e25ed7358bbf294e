package io.seltatro.seltatro_client.file_sharing;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int public_room = 2131230972;
        public static int user_avatar = 2131230976;
    }

    public static final class id {
        private id() {}

        public static int imageView = 2131296484;
        public static int messageEdit = 2131296533;
        public static int profileNameView = 2131296606;
        public static int progressBar = 2131296607;
        public static int roomListView = 2131296618;
        public static int searchView = 2131296632;
        public static int sendButton = 2131296660;
        public static int textInputLayout = 2131296716;
        public static int textView = 2131296721;
    }

    public static final class layout {
        private layout() {}

        public static int activity_share = 2131492894;
        public static int profile_name_item = 2131492970;
        public static int room_item = 2131492971;
    }
}
