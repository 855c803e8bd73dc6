package tv.weltabex.iptv;

public final class R {
	private R() {
		// no-op
	}

	public static final class string {
		public static int package_name = 0x7f10005a;
		public static int custom_url_scheme = 0x7f100024;
		public static int title_activity_main = 0x7f10005d;
		public static int app_name = 0x7f10001c;

		private string() {
			// no-op
		}
	}

	public static final class color {
		public static int ic_launcher_background = 0x7f06003f;

		private color() {
			// no-op
		}
	}

	public static final class drawable {
		public static int splash = 0x7f0800c1;
		public static int ic_launcher_background = 0x7f0800b1;
		public static int ic_launcher_foreground = 0x7f0800b2;

		private drawable() {
			// no-op
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0e0000;
		public static int ic_launcher_round = 0x7f0e0002;
		public static int ic_launcher_foreground = 0x7f0e0001;

		private mipmap() {
			// no-op
		}
	}

	public static final class style {
		public static int AppTheme_NoActionBar = 0x7f110006;
		public static int AppTheme_NoActionBarLaunch = 0x7f110007;
		public static int AppTheme = 0x7f110005;

		private style() {
			// no-op
		}
	}

	public static final class layout {
		public static int activity_main = 0x7f0d001c;

		private layout() {
			// no-op
		}
	}

	public static final class xml {
		public static int file_paths = 0x7f130001;
		public static int network_security_config = 0x7f130002;
		public static int config = 0x7f130000;

		private xml() {
			// no-op
		}
	}
}
