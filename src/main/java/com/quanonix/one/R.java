package com.quanonix.one;

public final class R {
	public static final class color {
		public static final int pingpp_common_text_color = 0x7f0d009e;
	}
	
	public static final class drawable {
		public static final int pingpp_alipay = 0x7f0202ee;
		public static final int pingpp_baidu = 0x7f0202ef;
		public static final int pingpp_common_pay_button_blue = 0x7f0202f0;
		public static final int pingpp_common_pay_button_green = 0x7f0202f1;
		public static final int pingpp_common_pay_channel_btton = 0x7f0202f2;
		public static final int pingpp_done = 0x7f0202f3;
		public static final int pingpp_failed = 0x7f0202f4;
		public static final int pingpp_shopping = 0x7f0202f5;
		public static final int pingpp_success = 0x7f0202f6;
		public static final int pingpp_unionpay = 0x7f0202f7;
		public static final int pingpp_wechat = 0x7f0202f8;
	}
	
	public static final class id {
		public static final int alipayButton = 0x7f0f0707;
		public static final int bfbButton = 0x7f0f0709;
		public static final int bill_layout = 0x7f0f070c;
		public static final int bill_list = 0x7f0f0706;
		public static final int button = 0x7f0f070d;
		public static final int category_name = 0x7f0f070f;
		public static final int count = 0x7f0f0711;
		public static final int error_msg = 0x7f0f070e;
		public static final int lable_order_number = 0x7f0f0702;
		public static final int lable_order_total_money = 0x7f0f0704;
		public static final int name = 0x7f0f0710;
		public static final int textView8 = 0x7f0f070b;
		public static final int textview_order_number = 0x7f0f0703;
		public static final int textview_total_money = 0x7f0f0705;
		public static final int title = 0x7f0f0075;
		public static final int upmpButton = 0x7f0f070a;
		public static final int wechatButton = 0x7f0f0708;
	}
	
	public static final class layout {
		public static final int pingpp_activity_pay = 0x7f040166;
		public static final int pingpp_activity_pay_failed = 0x7f040167;
		public static final int pingpp_activity_pay_successed = 0x7f040168;
		public static final int pingpp_bill_item = 0x7f040169;
	}
	
	public static final class string {
		public static final int pingpp_alipay = 0x7f080190;
		public static final int pingpp_back_activity_pay = 0x7f080191;
		public static final int pingpp_bfb = 0x7f080192;
		public static final int pingpp_continue_buy = 0x7f080193;
		public static final int pingpp_copyright = 0x7f080194;
		public static final int pingpp_create_bill = 0x7f080195;
		public static final int pingpp_label_amount = 0x7f080196;
		public static final int pingpp_label_bill_name = 0x7f080197;
		public static final int pingpp_pay_failed = 0x7f080198;
		public static final int pingpp_prompt_pay_falied = 0x7f080199;
		public static final int pingpp_title_activity_pay = 0x7f08019a;
		public static final int pingpp_title_activity_pay_failed = 0x7f08019b;
		public static final int pingpp_title_activity_pay_filed = 0x7f08019c;
		public static final int pingpp_title_activity_success = 0x7f08019d;
		public static final int pingpp_upmp = 0x7f08019e;
		public static final int pingpp_wechar = 0x7f08019f;
	}
	
	public static final class style {
		public static final int Theme = 0x7f0a011e;
	}
}
