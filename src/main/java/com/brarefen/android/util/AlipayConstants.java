package com.brarefen.android.util;

/**
 * 支付宝common常量
 */
public class AlipayConstants {

	// 合作身份者ID
	public static final String PARTNER = "";
	// 收款支付宝账号
	public static final String SELLER = "";
	
	// 商户私钥
	public static final String RSA_PRIVATE = "";
	// 支付宝公钥
	public static final String RSA_PUBLIC = 
		"";

}
