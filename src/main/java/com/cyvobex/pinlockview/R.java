package com.cyvobex.pinlockview;

public final class R {

	private R() {
	}
	
	public static final class attr {
		public static final int dotDiameter = 2130968915;
		public static final int dotEmptyBackground = 2130968916;
		public static final int dotFilledBackground = 2130968917;
		public static final int dotSpacing = 2130968918;
		public static final int indicatorType = 2130969088;
		public static final int keypadButtonBackgroundDrawable = 2130969128;
		public static final int keypadButtonSize = 2130969129;
		public static final int keypadDeleteButtonDrawable = 2130969130;
		public static final int keypadDeleteButtonPressedColor = 2130969131;
		public static final int keypadDeleteButtonSize = 2130969132;
		public static final int keypadHorizontalSpacing = 2130969133;
		public static final int keypadShowDeleteButton = 2130969134;
		public static final int keypadTextColor = 2130969135;
		public static final int keypadTextSize = 2130969136;
		public static final int keypadVerticalSpacing = 2130969137;
		public static final int pinLength = 2130969381;

		private attr() {
		}
	}

	public static final class color {
		public static final int greyish= 2131099787;
		public static final int mine_shaft = 2131100207;
		public static final int white = 2131100300;

		private color() {
		}
	}

	public static final class dimen {
		public static final int default_button_size = 2131165279;
		public static final int default_delete_button_size = 2131165280;
		public static final int default_dot_diameter = 2131165282;
		public static final int default_dot_spacing = 2131165283;
		public static final int default_horizontal_spacing = 2131165284;
		public static final int default_text_size = 2131165286;
		public static final int default_vertical_spacing = 2131165287;

		private dimen() {
		}
	}

	public static final class drawable {
		public static final int dot_empty= 2131230893;
		public static final int dot_filled= 2131230894;
		public static final int ic_backspace= 2131230907;

		private drawable() {
		}
	}

	public static final class id {
		public static final int button= 2131361924;
		public static final int buttonImage= 2131361925;
		public static final int fill = 2131362067;
		public static final int fillWithAnimation = 2131362071;
		public static final int fixed = 2131362084;

		private id() {
		}
	}

	public static final class layout {
		public static final int layout_delete_item= 2131558472;
		public static final int layout_number_item= 2131558503;

		private layout() {
		}
	}

	public static final class string {
		public static final int app_name = 2131886109;

		private string() {
		}
	}

	public static final class styleable {
		public static final int[] PinLockView = {2130968915, 2130968916, 2130968917, 2130968918, 2130969088, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969381};
		public static final int PinLockView_dotDiameter = 0;
		public static final int PinLockView_dotEmptyBackground = 1;
		public static final int PinLockView_dotFilledBackground = 2;
		public static final int PinLockView_dotSpacing = 3;
		public static final int PinLockView_indicatorType = 4;
		public static final int PinLockView_keypadButtonBackgroundDrawable = 5;
		public static final int PinLockView_keypadButtonSize = 6;
		public static final int PinLockView_keypadDeleteButtonDrawable = 7;
		public static final int PinLockView_keypadDeleteButtonPressedColor = 8;
		public static final int PinLockView_keypadDeleteButtonSize = 9;
		public static final int PinLockView_keypadHorizontalSpacing = 10;
		public static final int PinLockView_keypadShowDeleteButton = 11;
		public static final int PinLockView_keypadTextColor = 12;
		public static final int PinLockView_keypadTextSize = 13;
		public static final int PinLockView_keypadVerticalSpacing = 14;
		public static final int PinLockView_pinLength = 15;

		private styleable() {
		}
	}

}
