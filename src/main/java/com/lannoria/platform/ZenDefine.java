package com.lannoria.platform;

/**
 * ZenGame游戏参数定义类
 *
 */
public final class ZenDefine {
	/**
	 * 渠道标识
	 */
	public static final String CHANNEL = "channel";
	/**
	 * 子渠道标识
	 */
	public static final String SUB_CHANNEL = "sub_channel";
	/**
	 * zengame渠道约定的游戏ID
	 */
	public static final String GAME_ID = "gameid";
	/**
	 * 月卡、道具名称
	 */
	public static final String SUBJECT = "goodsname";
	/**
	 * 道具单价
	 */
	public static final String PRICE = "price";
	/**
	 * 原价
	 */
	public static final String PRE_PRICE = "preprice";
	/**
	 * 道具标识
	 */
	public static final String PRODUCT_ID = "goodsid";
	/**
	 * 购买数量
	 */
	public static final String AMOUNT = "goodscount";
	/**
	 * 支付附加参数
	 */
	public static final String EXTRA = "note";
	/**
	 * 支付方式
	 */
	public static final String PLAT_NAME = "platName";
	/**
	 * 平台类型
	 */
	public static final String PLAT_TYPE = "platType";
	/**
	 * 类型
	 */
	public static final String TYPE = "type";
	
	/**
	 * 用户ID
	 */
	public static final String USER_ID = "userid";
	/**
	 * UID
	 */
	public static final String UID = "uin";
	/**
	 * 用户名
	 */
	public static final String USER_NAME = "username";
	/**
	 * 登陆方式是否为游客
	 */
	public static final String IS_GUEST = "isGuest";
	/**
	 * 错误码
	 */
	public static final String ERROR_CODE = "errorCode";
	/**
	 * 错误描述
	 */
	public static final String ERROR_MSG = "errorMsg";
	/**
	 * 登陆返回参数
	 */
	public static final String LOGIN_NOTE = "login_note";
	/**
	 * 渠道配置文件名称
	 */
	public static final String CHANNEL_PROPERTIES = "channel.properties";
}
