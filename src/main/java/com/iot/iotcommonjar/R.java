package com.iot.iotcommonjar;

public final class R {
	public static final class anim { 
		public static final int start_anim = 0x7f050018; 
	} 
	public static final class color { 
		public static final int transparent = 0x7f0c009e; 
	} 
	public static final class dimen{
		public static final int activity_horizontal_margin = 0x7f08001d;
		public static final int activity_vertical_margin = 0x7f08005b;
	}
	public static final class drawable { 
		public static final int ic_launcher = 0x7f0200a6; 
		public static final int large_progress = 0x7f0200d1; 
		public static final int load_dialog = 0x7f0200d3; 
		public static final int loadingbg = 0x7f0200d4; 
	}
	public static final class id {
		public static final int dialogImg = 0x7f0e0268;
		public static final int dialogTxt = 0x7f0e0269;
	}
	public static final class layout {
		public static final int load_dialog_layout = 0x7f0400c1;
	}
	public static final class mipmap {
		public static final int ic_launcher = 0x7f030029;
	}
	public static final class string {
		public static final int action_settings = 0x7f070085;
		public static final int app_name = 0x7f070087;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f09000c;
		public static final int AppTheme = 0x7f0900a1;
		public static final int CustomDialog = 0x7f0900d8;
		public static final int CustomProgressDialog = 0x7f0900d9;
	}
	
}
