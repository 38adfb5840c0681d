package tw.com.lanvotix.android.account;

public final class R {
	public static final class xml {
		public static final int authenticator=0x7f040000;
	}
	public static final class string {
		public static final int ba_account_label=0x7f0a002a;
		public static final int ba_account_picker_title=0x7f0a002b;
		public static final int ba_auth_token_warning=0x7f0a002c;
		public static final int ba_copyright=0x7f0a002d;
		public static final int ba_edit_send=0x7f0a002e;
		public static final int ba_forget_password=0x7f0a002f;
		public static final int ba_init_warning=0x7f0a0030;
		public static final int ba_loading=0x7f0a0031;
		public static final int ba_login=0x7f0a0032;
		public static final int ba_login_failed=0x7f0a0033;
		public static final int ba_networking_error=0x7f0a0034;
		public static final int ba_password_empty=0x7f0a0035;
		public static final int ba_password_hint=0x7f0a0036;
		public static final int ba_sign_up=0x7f0a0037;
		public static final int ba_something_wrong=0x7f0a0038;
		public static final int ba_userid_empty=0x7f0a0039;
		public static final int ba_userid_hint=0x7f0a003a;
		public static final int ba_welcome_message=0x7f0a003b;
		public static final int bahamut=0x7f0a003c;
	}
	public static final class layout {
		public static final int ba_login=0x7f030006;
	}
	public static final class id {
		public static final int ba_forget_password=0x7f0d003f;
		public static final int ba_login=0x7f0d003d;
		public static final int ba_password=0x7f0d003b;
		public static final int ba_playground=0x7f0d003c;
		public static final int ba_refresh_layout=0x7f0d0039;
		public static final int ba_sign_up=0x7f0d003e;
		public static final int ba_userid=0x7f0d003a;
	}
	public static final class drawable {
		public static final int ba_cloud=0x7f020002;
		public static final int ba_ground=0x7f020003;
		public static final int ba_login_bg=0x7f020004;
		public static final int ba_login_button=0x7f020005;
		public static final int ba_top_button=0x7f020006;
		public static final int ic_ba_account=0x7f02007a;
	}
	public static final class color {
		public static final int ba_gray=0x7f070002;
		public static final int ba_hint_text=0x7f070003;
		public static final int ba_top_button=0x7f070004;
		public static final int ba_white=0x7f070005;
		public static final int holo_blue_light = 0x7f070014;
        public static final int holo_green_light = 0x7f070015;
        public static final int holo_orange_light = 0x7f070016;
        public static final int holo_red_light = 0x7f070017;
	}
}
