/*
 * Holds the shop backend's endpoint URLs as mutable static strings. Each one is a "Module.Method"
 * service name appended to a shared query-string prefix, and that prefix is itself built from a
 * host address. The starting values are computed once at class initialization, in declaration
 * order, so HOST feeds API_PATH and API_PATH feeds every endpoint. The built strings are fixed at
 * that moment, so assigning a new HOST later changes nothing until update() is called, which
 * rebuilds the prefix and then every endpoint from the current HOST.
 */
package com.ralbevex.utils;

public class UrlUtils {

	/**
	 * Base scheme and host; a new value reaches API_PATH and the endpoints only after update()
	 * runs.
	 */
	public static String HOST = "https://api.shop.example";
	/**
	 * The service name travels in the "service" query parameter, so every endpoint is this prefix
	 * followed by a name such as "User.UserLogin".
	 */
	public static String API_PATH = HOST+"/shopV2/?service=";
	public static String login = API_PATH+"User.UserLogin";
	public static String postyzm = API_PATH+"User.Postyzm";
	public static String checkyzm = API_PATH+"User.Checkyzm";
	public static String market = API_PATH+"User.GetListMarket";
	public static String addReg12 = API_PATH+"User.AddReg12";
	public static String addReg3 = API_PATH+"User.AddReg3";
	public static String addReg4 = API_PATH+"User.AddReg4";
	public static String setPassword = API_PATH+"User.SetPassword";
	public static String getListGoods = API_PATH+"Index.GetListGoods";
	public static String listTodayOrder = API_PATH+"Order.ListTodayOrder";
	public static String checkVersion = API_PATH+"Index.CheckAppVersion";

	/**
	 * Catalogue endpoints under the Index module, covering categories and goods.
	 */
	public static String GetListClass = API_PATH+"Index.GetListClass";//获取分类
	public static String AddCategory = API_PATH+"Index.AddCategory";//添加分类
	public static String DelCategory = API_PATH+"Index.DelCategory";//删除分类
	public static String AddGoods = API_PATH+"Index.AddGoods";//添加商品
	public static String DelGoods = API_PATH+"Index.DelGoods";//删除商品
	public static String EidtGoods = API_PATH+"Index.EidtGoods";//修改商品


	/**
	 * Bank-card and withdrawal endpoints; they use two modules, Bank and Withdraw, under the same
	 * prefix.
	 */
	public static String GetBankName = API_PATH + "Bank.GetBankName" ;//获取银行名称
	public static String AddShopBank = API_PATH + "Bank.AddShopBank" ;//添加银行卡
	public static String GetShopBank = API_PATH + "Bank.GetShopBank" ;//获取银行卡列表
	public static String DelShopBank = API_PATH + "Bank.DelShopBank" ;//删除银行卡
	public static String AddWithdraw = API_PATH + "Withdraw.AddWithdraw" ;//添加取现申请
	public static String EditShopBank = API_PATH + "Bank.EditShopBank" ;//编辑银行卡信息
	public static String GetListWithdraw = API_PATH + "Withdraw.GetListWithdraw" ;//获取提现列表
	public static String ModifyPhone = API_PATH + "User.ModifyPhone";//修改手机号
	/**
	 * Holds the same URL as checkyzm above; update() rebuilds both from the same prefix, so they
	 * stay equal.
	 */
	public static String Checkyzm = API_PATH+"User.Checkyzm"; //验证码验证
	public static String ModifyPassword = API_PATH+"User.ModifyPassword"; //修改密码

	public static String GetListOrder = API_PATH+"Order.GetListOrder"; //获取全部订单
	public static String GetUnListOrder = API_PATH+"Order.GetUnListOrder"; //获取未完成订单
	public static String GetOrderByStatus = API_PATH+"Order.GetOrderByStatus"; //根据订单状态获取订单
	public static String CloseBusinessV2 = API_PATH+"Index.CloseBusinessV2"; //休息修改状态
	public static String UpdateOrderStatus = API_PATH+"Order.UpdateOrderStatus"; //修改订单状态
	public static String SearchOrder = API_PATH+"Order.SearchOrder"; //根据收货人姓名，手机号，订单号查询订单
	public static String SearchOrdersn = API_PATH+"Order.SearchOrdersn"; //根据订单号查询订单
	public static String OrderPrint = API_PATH+"Order.OrderPrint"; //订单打印
	public static String OrderPrintV2 = API_PATH+"Order.OrderPrintV2"; //订单打印
	public static String LoginOut = API_PATH+"User.LoginOut"; //退出登录
	public static String EditShopInfo = API_PATH+"User.EditShopInfo"; //修改商家资料
	public static String UpdatePush = API_PATH+"User.UpdatePush"; //修改push标识
	public static String GetShopManageInfo = API_PATH+"Index.GetShopManageInfo"; //获取商家已开通业务
	public static String CheckStatus = API_PATH+"Index.CheckStatus"; //检测审核状态
	public static String PushExamine = API_PATH+"User.PushExamine"; //重新提交资质
	public static String GetShopTime = API_PATH+"Index.GetShopTime"; //获取商家营业时间
	public static String EditShopStatus = API_PATH+"Index.EditShopStatus"; //编辑商家营业状态
	/**
	 * These three have no inline notes here; their purposes are noted where update() reassigns
	 * them.
	 */
	public static String GetAppointmentOrderStatus = API_PATH+"Order.GetAppointmentOrderStatus";
	public static String GetAppointmentOrderCount = API_PATH+"Order.GetAppointmentOrderCount";
	public static String BluetoothPrint = API_PATH+"Order.BluetoothPrint";
	public static String EditGoodsType = API_PATH+"Index.EditGoodsType";//修改商品分类
	/**
	 * Rebuilds API_PATH from the current HOST, then every endpoint from API_PATH, giving the same
	 * values the declarations would give for whatever host is now set. Call it after changing
	 * HOST. A field declared above but not reassigned here would keep pointing at the old host. If
	 * HOST is null, Java string concatenation gives a prefix that begins with "null".
	 */
	public static void update(){
		// Must come first because every line below reads API_PATH; moving it later would build
		// those endpoints from the stale prefix. Any value assigned to API_PATH directly is
		// overwritten here.
		API_PATH = HOST+"/shopV2/?service=";
		login = API_PATH+"User.UserLogin";
		postyzm = API_PATH+"User.Postyzm";
		checkyzm = API_PATH+"User.Checkyzm";
		market = API_PATH+"User.GetListMarket";
		addReg12 = API_PATH+"User.AddReg12";
		addReg3 = API_PATH+"User.AddReg3";
		addReg4 = API_PATH+"User.AddReg4";
		setPassword = API_PATH+"User.SetPassword";
		getListGoods = API_PATH+"Index.GetListGoods";
		listTodayOrder = API_PATH+"Order.ListTodayOrder";
		checkVersion = API_PATH+"Index.CheckAppVersion";

		GetListClass = API_PATH+"Index.GetListClass";//获取分类
		AddCategory = API_PATH+"Index.AddCategory";//添加分类
		DelCategory = API_PATH+"Index.DelCategory";//删除分类
		AddGoods = API_PATH+"Index.AddGoods";//添加商品
		DelGoods = API_PATH+"Index.DelGoods";//删除商品
		EidtGoods = API_PATH+"Index.EidtGoods";//修改商品


		GetBankName = API_PATH + "Bank.GetBankName" ;//获取银行名称
		AddShopBank = API_PATH + "Bank.AddShopBank" ;//添加银行卡
		GetShopBank = API_PATH + "Bank.GetShopBank" ;//获取银行卡列表
		DelShopBank = API_PATH + "Bank.DelShopBank" ;//删除银行卡
		AddWithdraw = API_PATH + "Withdraw.AddWithdraw" ;//添加取现申请
		EditShopBank = API_PATH + "Bank.EditShopBank" ;//编辑银行卡信息
		GetListWithdraw = API_PATH + "Withdraw.GetListWithdraw" ;//获取提现列表
		ModifyPhone = API_PATH + "User.ModifyPhone";//修改手机号
		Checkyzm = API_PATH+"User.Checkyzm"; //验证码验证
		ModifyPassword = API_PATH+"User.ModifyPassword"; //修改密码

		GetListOrder = API_PATH+"Order.GetListOrder"; //获取全部订单
		GetUnListOrder = API_PATH+"Order.GetUnListOrder"; //获取未完成订单
		GetOrderByStatus = API_PATH+"Order.GetOrderByStatus"; //根据订单状态获取订单
		CloseBusinessV2 = API_PATH+"Index.CloseBusinessV2"; //休息修改状态
		UpdateOrderStatus = API_PATH+"Order.UpdateOrderStatus"; //修改订单状态
		SearchOrder = API_PATH+"Order.SearchOrder"; //根据收货人姓名，手机号，订单号查询订单
		SearchOrdersn = API_PATH+"Order.SearchOrdersn"; //根据订单号查询订单
		OrderPrint = API_PATH+"Order.OrderPrint"; //订单打印
		OrderPrintV2 = API_PATH+"Order.OrderPrintV2"; //订单打印
		LoginOut = API_PATH+"User.LoginOut"; //退出登录
		EditShopInfo = API_PATH+"User.EditShopInfo"; //修改商家资料
		UpdatePush = API_PATH+"User.UpdatePush"; //修改push标识
		GetShopManageInfo = API_PATH+"Index.GetShopManageInfo"; //获取商家已开通业务
		CheckStatus = API_PATH+"Index.CheckStatus"; //检测审核状态
		PushExamine = API_PATH+"User.PushExamine"; //重新提交资质
		// The order of the assignments after the prefix does not matter, since each endpoint
		// depends only on API_PATH.
		EditGoodsType = API_PATH+"Index.EditGoodsType"; //修改商品分类
		GetShopTime = API_PATH+"Index.GetShopTime"; //获取商家营业时间
		EditShopStatus = API_PATH+"Index.EditShopStatus"; //编辑商家营业状态
		GetAppointmentOrderStatus = API_PATH+"Order.GetAppointmentOrderStatus"; //获取预约单状态
		GetAppointmentOrderCount = API_PATH+"Order.GetAppointmentOrderCount"; //获取预约单数量
		BluetoothPrint = API_PATH+"Order.BluetoothPrint"; //蓝牙打印
	}

}
