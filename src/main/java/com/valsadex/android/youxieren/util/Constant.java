/*
 * Mutable static fields that the screens share as application-wide state. Nothing here resets
 * them, so tests reset the fields they rely on.
 */
package com.valsadex.android.youxieren.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 全局数据
 */
public class Constant {
	/** 客服电话 */
	public static String cs = "";
	/** 运费 */
	public static int freight = 0;
	/** 满多少免运费 */
	public static int full = 0;
	/** 下单成功提示 */
	public static String tips = "";
	public static String order_num = "";
	public static String redpaper_num = "";
	public static String reg_time = "";
	public static List<String> city_list = new ArrayList<String>();
	/** 配送时间 */
	public static List<String> sp_time_list = new ArrayList<String>();
	/**
	 * Holds one inner list for each entry of sp_time_list, and the two lists are kept the same
	 * size.
	 */
	public static List<List<String>> sp_time_list_child = new ArrayList<List<String>>();
	/** 地址列表及当前选择的地址 */
	public static List<HashMap<String, Object>> listAddress = new ArrayList<HashMap<String, Object>>();
	/**
	 * Index into listAddress of the address in use; the chooser sets it to the row the user taps.
	 */
	public static int listAddressPosition = 0;
	/** 红包列表及当前选择的红包，-1为未选 */
	public static List<HashMap<String, Object>> listRedpaper = new ArrayList<HashMap<String, Object>>();
	public static int listRedpaperIndex = -1;
}
