/*
 * Shows a two-pane shop catalogue with a cart panel: categories on the left, and products of the
 * chosen sub-category on the right. onCreate starts ThreadGetData on a worker thread. It sends the
 * request built by getData, parses the JSON reply into the category lists, the nested product list
 * and the banner list, and fills shared Constant settings. It then sends message 1 to myHandler,
 * which builds the adapters on the main thread. Quantities live as num strings inside listItem:
 * initCart copies the non-zero ones into the static listCart, initCartDown copies them back, and
 * the plus and minus buttons adjust the static cartNum and totalPrice.
 */
package com.valsadex.android.youxieren.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.Volley;
import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.listener.OnAdapterScrollListener;
import com.valsadex.android.youxieren.util.CanvasImageTask;
import com.valsadex.android.youxieren.util.Constant;
import com.valsadex.android.youxieren.util.PublicUtil;
import com.valsadex.android.youxieren.util.UpdateManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ProductActivity extends Activity implements OnClickListener
{
	/**
	 * Left category tree; initList puts a header row above the groups for the first entry of the
	 * reply's left array.
	 */
	private ExpandableListView expandabelListView;
	private ListView lv_right;
	private ListView lv_header; // 头部ListView
	private AdapterLeft adapterLeft;
	private AdapterRight adapterRight;
	private AdapterHeader adapterHeader;
	/**
	 * Group names, one per left entry after the first; groupArrayIcon holds the matching bitmap at
	 * the same index, and AdapterLeft reads both by group position.
	 */
	private List<String> groupArray;
	private List<Bitmap> groupArrayIcon;
	/**
	 * Sub-category names per group. childArray.get(g).get(c) is the child row whose products
	 * AdapterRight reads from listItem.get(g).get(c), so listItem must hold at least as many child
	 * lists per group as this does.
	 */
	private List<List<String>> childArray;
	/**
	 * Products indexed as [group][child][item]; each map holds goods_name, price, pic, goods_id,
	 * market_price, unit and the chosen quantity num, all as strings. Group g here comes from
	 * entry g+1 of the reply's right array, just as groupArray[g] comes from entry g+1 of the left
	 * array, so the two stay aligned.
	 */
	private List<List<ArrayList<HashMap<String, Object>>>> listItem = new ArrayList<List<ArrayList<HashMap<String, Object>>>>();
	/**
	 * Banner rows, each a map with pic and url, shown by AdapterHeader in lv_header.
	 */
	private List<HashMap<String, Object>> listItemHeader = new ArrayList<HashMap<String, Object>>();;// 头部图片数据
	/**
	 * Set by the loader thread before it sends message -1, which shows this text in a toast.
	 */
	private String errorMsg;
	private Dialog dialog;
	private View vHeader; // ListViewHeader
	private TextView tv_location;
	private String location = "";
	private TextView tv_header;
	private ImageView img_header;
	private RelativeLayout rl_group;
	/**
	 * Header row content taken from the first left entry; headerImg stays null if loading its icon
	 * threw.
	 */
	private Bitmap headerImg; // 头部imageview
	private String headerTv; // 头部textview
	/**
	 * True while the header row is selected: lv_header is shown instead of lv_right, and
	 * AdapterLeft highlights no child.
	 */
	private Boolean isClickHeader = false;
	/**
	 * Position of the selected child row; AdapterRight reads products from listItem at these two
	 * indices, so listItem.get(0).get(0) must exist once the right adapter is attached.
	 */
	private int leftGroupIndex = 0;
	private int leftChildIndex = 0;
	private RelativeLayout rl_hui;
	private RelativeLayout rl_myHome;
	private RelativeLayout rl_cart; // Top购物车
	private RelativeLayout rl_suo;
	private RelativeLayout rl_bottom;
	private RelativeLayout rl_address;
	private RelativeLayout rl_btn_cart;
	private RelativeLayout rl_btn_cart_down;
	private RelativeLayout rl_cart_num;
	private RelativeLayout rl_cart_num_down;
	private TextView tv_cart_num;
	private TextView tv_cart_num_down;
	private TextView tv_totalPrice;
	private TextView tv_freight;
	private TextView tv_freight_info;
	/**
	 * Badge count, the sum of chosen quantities; the plus and minus handlers change it by one, and
	 * initCartDown and the panel-closing handlers recount it.
	 */
	public static int cartNum = 0;
	/**
	 * Address returned by the address picker; getData sends it only when it is not empty.
	 */
	private String address = "";
	/**
	 * Rows of the cart panel, built by initCart from the non-zero quantities in listItem; each map
	 * holds num, goods_name, price, pic, goods_id, market_price and unit.
	 */
	public static List<HashMap<String, Object>> listCart = new ArrayList<HashMap<String, Object>>(); // 购物车List
	private AdapterCart adapterCart;// 购物车Adapter
	private Button btn_submit;
	private ListView lv_cart;
	private Boolean isLeftChildClick = false;
	private boolean isClickSub = false; // 购物车-减号-点击判断
	public static List<List<ArrayList<HashMap<String, Object>>>> listItemImg = new ArrayList<List<ArrayList<HashMap<String, Object>>>>();
	/**
	 * Running total in whole currency units; the plus and minus handlers add or subtract one unit
	 * price per click instead of recomputing it from the lists.
	 */
	public static int totalPrice = 0;  // 总价

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product);
		groupArray = new ArrayList<String>();
		groupArrayIcon = new ArrayList<Bitmap>();
		childArray = new ArrayList<List<String>>();
		// initLayout binds the views first, because initList and initPrice, run later from the
		// handler, use them.
		initLayout();
		// The dialog is created before the loader thread starts because every message the handler
		// handles dismisses it.
		dialog = PublicUtil.createLoadingDialog(ProductActivity.this, "数据加载中...");
		dialog.show();
		// The network request runs on this worker thread, since Android rejects network calls on
		// the main thread.
		Thread myThread = new Thread(new ThreadGetData());// 获取数据，创建新的线程
		myThread.start();
		UpdateManager manager = new UpdateManager(ProductActivity.this);
		manager.checkUpdate(true);
	}

	// 选址页面返回重新获取数据
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The branch is chosen by result code, not request code. RESULT_OK (-1) carries an address
		// and reloads the whole catalogue for it; code 1 only re-syncs the screen with the static
		// listCart and totalPrice.
		switch (resultCode)
		{
		case RESULT_OK:
			// Kept in the field so getData adds it to the reload request as the address parameter.
			address = data.getExtras().getString("address");
			// Fresh lists, so the reload does not append to the previous categories and products.
			groupArray = new ArrayList<String>();
			groupArrayIcon = new ArrayList<Bitmap>();
			childArray = new ArrayList<List<String>>();
			listItem = new ArrayList<List<ArrayList<HashMap<String, Object>>>>();
			listItemHeader = new ArrayList<HashMap<String, Object>>();
			// The loader thread fills these lists, so no shown list reads them until initList sets
			// new adapters. adapterRight null also keeps onPause from rebuilding the cart from them.
			expandabelListView.setAdapter((ExpandableListAdapter) null);
			adapterRight = null;
			lv_right.setAdapter(null);
			lv_header.setAdapter(null);
			// The reload then runs as on creation; initList removes the old header row before
			// adding a new one.
			dialog = PublicUtil.createLoadingDialog(ProductActivity.this, "数据加载中...");
			dialog.show();
			Thread myThread = new Thread(new ThreadGetData());// 获取数据，创建新的线程
			myThread.start();
			break;
		case 1:
			initCartDown();// 把item内的请求数恢复
			tv_totalPrice.setText("￥" + totalPrice);
			// Freight is waived once the total reaches Constant.full: with full at 50, a total of
			// 49 shows Constant.freight and a total of 50 shows 0.
			if (totalPrice >= Constant.full)
			{
				tv_freight.setText("0元");
			} else
			{
				tv_freight.setText(Constant.freight + "元");
			}
			// 购物车数量
			cartNum = 0;
			// Recounted as the sum of row quantities, e.g. rows with num 2 and 3 give a badge of
			// 5.
			for (int i = 0; i < listCart.size(); i++)
			{
				int num = Integer.parseInt(listCart.get(i).get("num").toString());
				cartNum += num;
			}
			initCartNum();
			break;
		default:
			break;
		}
	}

	// 离开页面时保存购物车
	@Override
	protected void onPause()
	{
		super.onPause();
		// With the panel open, listCart already holds the panel's edits.
		if (adapterRight != null && rl_btn_cart.getVisibility() == View.VISIBLE)
		{
			// initCart replaces listCart with the non-zero quantities from listItem, so the static
			// list holds the cart while the activity is away.
			initCart();
		}
	}

	/**
	 * GPS测试
	 */
	public void initGPS()
	{
		SharedPreferences personal = getSharedPreferences("gps", MODE_PRIVATE);
		String lat = personal.getString("lat", "0");
		String lon = personal.getString("lng", "0");
		Toast.makeText(getApplicationContext(), String.valueOf(lat) + String.valueOf(lon), 5000).show();
	}



	class MyThrea implements Runnable
	{
		@Override
		public void run()
		{
			// 延时5秒后通知加载完成
			try
			{
				Thread.sleep(5000L);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			myHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * 右边ListView数据
	 */
	public void initRightData()
	{
		// 1.数据
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("title", "优选甜蜜蜜红富士苹果");
		map.put("price", "20/4斤");
		map.put("num", "1");
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("title", "优选入口甜海南千禧圣女果");
		map1.put("price", "120/4斤");
		map1.put("num", "10");
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("title", "富含维C台湾正宗小台农芒果");
		map2.put("price", "23/4斤");
		map2.put("num", "100");
	}

	/**
	 * 初始化购物车数量
	 */
	public void initCartNum()
	{
		// Negative counts are clamped to 0. This happens when the cart minus handler removes the
		// last row: initCartDown has already recounted to 0 before that handler subtracts one.
		cartNum = (cartNum > 0) ? cartNum : 0;
		// Both badge views show the same count and hide together at 0.
		if (cartNum > 0)
		{
			rl_cart_num.setVisibility(View.VISIBLE);
			tv_cart_num.setText(cartNum + "");
			rl_cart_num_down.setVisibility(View.VISIBLE);
			tv_cart_num_down.setText(cartNum + "");
		} else
		{
			rl_cart_num.setVisibility(View.GONE);
			rl_cart_num_down.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化要提交的购物车数据
	 */
	public void initCart()
	{
		// A fresh list on each call, filled in group, child and item order with every product
		// whose num is not "0"; products at quantity 0 do not enter the cart.
		listCart = new ArrayList<HashMap<String, Object>>();
		lv_cart = (ListView) findViewById(R.id.lv_cart);
		for (int i = 0; i < listItem.size(); i++)
		{// 父michanel
			for (int j = 0; j < listItem.get(i).size(); j++)
			{// 子michanel
				for (int k = 0; k < listItem.get(i).get(j).size(); k++)
				{// 具体数据
					String num = listItem.get(i).get(j).get(k).get("num").toString();
					if (!num.equals("0"))
					{
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("num", num);
						map.put("goods_name", listItem.get(i).get(j).get(k).get("goods_name").toString());
						map.put("price", listItem.get(i).get(j).get(k).get("price").toString());
						map.put("pic", listItem.get(i).get(j).get(k).get("pic"));
						map.put("goods_id", listItem.get(i).get(j).get(k).get("goods_id").toString());
						map.put("market_price", listItem.get(i).get(j).get(k).get("market_price").toString());
						map.put("unit", listItem.get(i).get(j).get(k).get("unit").toString());
						listCart.add(map);
					}
				}
			}

		}
		// A new adapter is attached each time, so the panel shows exactly the rebuilt list.
		adapterCart = new AdapterCart(this);
		lv_cart.setAdapter(adapterCart);
	}

	/**
	 * 初始化主页购物车数量
	 */
	public void initCartDown()
	{
		// Reverse of initCart: each product's num is reset to "0", then set to the quantity of any
		// listCart row with the same goods_id, and each match adds its quantity to cartNum. A
		// product listed in two sub-categories gets the quantity in both, so one cart row of 3 for
		// it adds 6.
		cartNum = 0;
		for (int i = 0; i < listItem.size(); i++)
		{// 父michanel
			for (int j = 0; j < listItem.get(i).size(); j++)
			{// 子michanel
				for (int k = 0; k < listItem.get(i).get(j).size(); k++)
				{// 具体数据
					String goods_id = listItem.get(i).get(j).get(k).get("goods_id").toString();
					listItem.get(i).get(j).get(k).put("num", "0");
					for (int h = 0; h < listCart.size(); h++)
					{
						// goods_id is compared as a string with the row's stored value, which
						// initCart stores as a String, so equal ids match.
						if (goods_id.equals(listCart.get(h).get("goods_id")))
						{
							listItem.get(i).get(j).get(k).put("num", "" + listCart.get(h).get("num"));
							// The badge shows summed quantities, as the close handlers count them.
							cartNum += Integer.parseInt(listCart.get(h).get("num").toString());
						}
					}
				}
			}
		}
		initCartNum();
		// This needs adapterRight, so the method can only run after initList has created it.
		adapterRight.notifyDataSetChanged(); // 刷新
	}

	/**
	 * 初始化PListView
	 */
	public void initList()
	{
		// Rebuilt on every successful load. The header row is created and added before setAdapter,
		// which older Android versions require for list headers.
		adapterLeft = new AdapterLeft(ProductActivity.this, getApplicationContext());
		// A reload first removes the header of the previous load.
		if (vHeader != null)
		{
			expandabelListView.removeHeaderView(vHeader);
		}
		vHeader = getLayoutInflater().inflate(R.layout.item_header_left, null);
		tv_header = (TextView) vHeader.findViewById(R.id.tv_group);
		img_header = (ImageView) vHeader.findViewById(R.id.img_group);
		rl_group = (RelativeLayout) vHeader.findViewById(R.id.rl_group);
		tv_header.setText(headerTv);
		if (headerImg != null)
		{
			img_header.setImageBitmap(headerImg);
		}
		// 设置点击事件
		vHeader.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Selecting the header gives it a white background and the highlight colour. The
				// left list is redrawn so no child stays highlighted, and the banner list replaces
				// the products.
				isClickHeader = true;
				rl_group.setBackgroundColor(Color.rgb(255, 255, 255));
				tv_header.setTextColor(Color.rgb(255, 184, 24));
				adapterLeft.notifyDataSetChanged(); // 刷新左边listView
				lv_header.setVisibility(View.VISIBLE);
				lv_right.setVisibility(View.GONE);
			}
		});
		expandabelListView.addHeaderView(vHeader); // 增加头部
		expandabelListView.setAdapter(adapterLeft); // 设置左边List
		// ListView 去掉前面的箭头
		expandabelListView.setGroupIndicator(null);

		// 展开所有Mechanel
		int groupCount = groupArray.size();
		// Every group is expanded once the adapter is set, so all sub-categories are visible;
		// groupCount is read after loading, so a reload expands the new groups.
		for (int i = 0; i < groupCount; i++)
		{
			expandabelListView.expandGroup(i);
		}
		// 右ListView默认数据
		adapterRight = new AdapterRight(this);
		lv_right.setAdapter(adapterRight);
		// 子菜单点击事件
		expandabelListView.setOnChildClickListener(new OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView expandablelistview, View clickedView, int groupPosition, int childPosition, long childId)
			{
				// Selecting a child switches from banners to products and resets the header
				// colours. It stores the child's indices for AdapterRight and redraws both lists;
				// returning false leaves the click unconsumed.
				isLeftChildClick = true;
				lv_header.setVisibility(View.GONE);
				lv_right.setVisibility(View.VISIBLE);
				isClickHeader = false;
				tv_header.setTextColor(Color.rgb(62, 62, 62));
				rl_group.setBackgroundColor(Color.rgb(230, 231, 235));
				leftChildIndex = childPosition;
				leftGroupIndex = groupPosition;
				adapterLeft.notifyDataSetChanged();
				adapterRight.notifyDataSetChanged(); // 刷新右边面listView
				return false;
			}
		});
		adapterHeader = new AdapterHeader(this); // 头部imageview
		lv_header.setAdapter(adapterHeader);
		lv_header.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Banners with an empty url do nothing when clicked; others open EventActivity
				// with the url. arg2 indexes listItemHeader directly because lv_header has no
				// header rows.
				if (listItemHeader.get(arg2).get("url").toString().length() > 0)
				{
					Intent intent = new Intent();
					intent.putExtra("url", listItemHeader.get(arg2).get("url").toString());
					intent.setClass(ProductActivity.this, EventActivity.class);
					ProductActivity.this.startActivity(intent);
					PublicUtil.animEnter(ProductActivity.this);
				}
			}
		});

		// Initial state after a load: the header row is selected and the banner list shown, the
		// same as clicking the header.
		isClickHeader = true;
		rl_group.setBackgroundColor(Color.rgb(255, 255, 255));
		tv_header.setTextColor(Color.rgb(255, 184, 24));
		adapterLeft.notifyDataSetChanged(); // 刷新左边listView
		lv_header.setVisibility(View.VISIBLE);
		lv_right.setVisibility(View.GONE);
		Log.i("shoplog", "---走到childarray了--");
		for (int i = 0; i < childArray.size(); i++)
		{
			for (int j = 0; j < childArray.get(i).size(); j++)
			{
				Log.i("shoplog", "---childArray---i=" + i + "----j=" + j + "---value-->" + childArray.get(i).get(j).toString());
			}
		}
	}

	/**
	 * 初始化价格
	 */
	public void initPrice()
	{
		// The freight label follows the same threshold rule as in onActivityResult;
		// tv_freight_info shows the threshold Constant.full itself.
		tv_totalPrice.setText("￥" + totalPrice);
		if (totalPrice >= Constant.full)
		{
			tv_freight.setText("0元");
		} else
		{
			tv_freight.setText(Constant.freight + "元");
		}
		tv_freight_info.setText(""+Constant.full);
	}

	/**
	 * 初始化布局
	 */
	public void initLayout()
	{
		// Only binds views and click listeners; all setup that needs loaded data waits for
		// initList. Every clickable part routes to this activity's onClick, which tells them apart
		// by identity.
		tv_freight_info = (TextView) findViewById(R.id.tv_freight_info);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		expandabelListView = (ExpandableListView) findViewById(R.id.lv_left);
		lv_right = (ListView) findViewById(R.id.lv_right);
		lv_header = (ListView) findViewById(R.id.lv_header);
		rl_hui = (RelativeLayout) findViewById(R.id.rl_hui);
		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		rl_cart = (RelativeLayout) findViewById(R.id.rl_cart);
		rl_suo = (RelativeLayout) findViewById(R.id.rl_suo);
		rl_myHome = (RelativeLayout) findViewById(R.id.rl_myHome);
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		rl_btn_cart = (RelativeLayout) findViewById(R.id.rl_btn_cart);
		rl_btn_cart_down = (RelativeLayout) findViewById(R.id.rl_btn_cart_down);
		rl_cart_num = (RelativeLayout) findViewById(R.id.rl_cart_num);
		rl_cart_num_down = (RelativeLayout) findViewById(R.id.rl_cart_num_down);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_totalPrice = (TextView) findViewById(R.id.tv_price);
		tv_freight = (TextView) findViewById(R.id.tv_freight);
		tv_cart_num = (TextView) findViewById(R.id.tv_cart_num);
		tv_cart_num_down = (TextView) findViewById(R.id.tv_cart_num_down);
		// 设置点击事件
		btn_submit.setOnClickListener(this);
		rl_hui.setOnClickListener(this);
		rl_address.setOnClickListener(this);
		rl_myHome.setOnClickListener(this);
		rl_btn_cart_down.setOnClickListener(this);
		rl_btn_cart.setOnClickListener(this);
	}

	/**
	 * 初始化数据
	 */
	public void initData()
	{
		List<String> tempArray = new ArrayList<String>();
		tempArray.add("当季优选");
		tempArray.add("缤纷水果");
		tempArray.add("五谷杂粮");

		for (int i = 0; i < groupArray.size(); i++)
		{
			childArray.add(tempArray);
		}
	}

	// 获取菜单数据
	class ThreadGetData implements Runnable
	{
		@SuppressWarnings("unchecked")
		@Override
		public void run()
		{
			// 网络请求
			String result = getData();
			// getData returns an empty string on a non-200 status or a caught network error, which
			// becomes message 0, the generic network toast.
			if (result.length() <= 0)
			{
				myHandler.sendEmptyMessage(0);
			} else
			{
				try
				{
					// Expected reply: success, plus data holding location, left, right and config.
					// A success other than "1" sends data as the error text with message -1; a
					// missing key or malformed JSON ends in the catch below with message 0.
					JSONObject jsonResult = new JSONObject(result);
					if (jsonResult.getString("success").equals("1"))
					{
						// data
						String data = jsonResult.getString("data");
						JSONObject jsonData = new JSONObject(data);
						// location
						location = jsonData.getString("location");
						// left data
						String left = jsonData.getString("left");
						JSONArray jsonLeftArray = new JSONArray(left);
						// Entry 0 of left becomes the header row and entries 1 onward become
						// groups, so left entry i fills groupArray[i-1], groupArrayIcon[i-1] and
						// childArray[i-1], the last from the cat_name of each submenu object.
						for (int i = 0; i < jsonLeftArray.length(); i++)
						{
							// left item
							JSONObject jsonLeft = new JSONObject(jsonLeftArray.getString(i));
							// 除了第一个以外，其它的都放在左边的listView
							if (i != 0)
							{
								groupArray.add(jsonLeft.getString("name")); // 名称
								groupArrayIcon.add(PublicUtil.returnBitMap(jsonLeft.getString("icon") + "")); // 图片
								// submenu
								JSONArray jsonSubArray = new JSONArray(jsonLeft.getString("submenu"));
								List<String> tempArray = new ArrayList<String>();
								for (int j = 0; j < jsonSubArray.length(); j++)
								{
									// sub item
									String sub = jsonSubArray.getString(j);
									JSONObject jsonSub = new JSONObject(sub);
									tempArray.add(jsonSub.getString("cat_name"));
								}
								childArray.add(tempArray);
							} else
							{
								// 第一个是头部的ImageView
								try
								{
									// An exception from the header icon is swallowed, so the
									// header keeps its name with headerImg null; an exception from
									// a group icon above is not caught there and reaches the outer
									// catch.
									headerImg = PublicUtil.returnBitMap(jsonLeft.getString("icon")); // 图片
								} catch (Exception e)
								{

								}
								headerTv = jsonLeft.getString("name"); // 名称
							}
						}

						// right data
						String right = jsonData.getString("right");
						JSONArray jsonRightArray = new JSONArray(right);
						// Entry 0 of right is the banner block, so k starts at 1 and listItem[k-1]
						// lines up with groupArray[k-1]. Each entry is an array per sub-category,
						// each of those an array of product objects, and every product starts at
						// num "0".
						for (int k = 1; k < jsonRightArray.length(); k++)
						{
							// right中的第一个为列表头
							String rightArray3 = jsonRightArray.getString(k);
							JSONArray jsonRightArray3 = new JSONArray(rightArray3);
							// 父michanel
							List<ArrayList<HashMap<String, Object>>> listItemChild = new ArrayList<ArrayList<HashMap<String, Object>>>();
							for (int i = 0; i < jsonRightArray3.length(); i++)
							{// 子michanel
								String rightArray2 = jsonRightArray3.getString(i);
								JSONArray jsonRightArray2 = new JSONArray(rightArray2);
								// 具体数据
								ArrayList<HashMap<String, Object>> childlistItem = new ArrayList<HashMap<String, Object>>();
								for (int j = 0; j < jsonRightArray2.length(); j++)
								{
									// right item
									JSONObject jsonRight = new JSONObject(jsonRightArray2.getString(j));

									// 1.数据
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("goods_name", jsonRight.getString("goods_name"));
									map.put("price", jsonRight.getString("price"));
									map.put("pic", jsonRight.getString("pic")); // 后台返回来，前台直接拿去请求
									map.put("goods_id", jsonRight.getString("goods_id"));
									map.put("market_price", jsonRight.getString("market_price"));
									map.put("unit", jsonRight.getString("unit"));
									map.put("num", "0");

									childlistItem.add(map);
								}
								listItemChild.add(childlistItem); // 子item
							}
							listItem.add(listItemChild);// 父item
						}
						// right header img
						String header = jsonRightArray.getString(0);
						JSONArray jsonHeaderArray = new JSONArray(header);
						String headerItem = jsonHeaderArray.getString(0);
						JSONArray jsonHeaderItemArray = new JSONArray(headerItem);
						for (int i = 0; i < jsonHeaderItemArray.length(); i++)
						{
							// 1.数据
							HashMap<String, Object> map = new HashMap<String, Object>();
							String str_headerItem = jsonHeaderItemArray.getString(i);
							JSONObject jsonHeaderItem = new JSONObject(str_headerItem);

							map.put("pic", jsonHeaderItem.getString("pic"));
							map.put("url", jsonHeaderItem.getString("url"));
							listItemHeader.add(map);
						}

						// Constant
						String config = jsonData.getString("config");
						JSONObject jsonConfig = new JSONObject(config);
						Constant.cs = jsonConfig.getString("cs");
						Constant.freight = Integer.parseInt(jsonConfig.getString("freight")); // 运费
						Constant.full = Integer.parseInt(jsonConfig.getString("full")); // 包邮
						Constant.tips = jsonConfig.getString("tips"); // 关于津贴
						Constant.order_num = jsonConfig.getString("order_num");//待发货订单数量
						Constant.redpaper_num = jsonConfig.getString("redpaper_num");//津贴数量
						Constant.reg_time = jsonConfig.getString("reg_time");//注册时间
						// city_list
						String city_list = jsonConfig.getString("city_list");
						JSONArray jsonCityArray = new JSONArray(city_list);
						// Cleared before filling so a reload replaces the cities rather than
						// appending to them.
						Constant.city_list.clear();
						for (int i = 0; i < jsonCityArray.length(); i++)
						{
							Constant.city_list.add(jsonCityArray.getString(i));
						}
						// sp_time
						JSONArray jsonSpArray = new JSONArray(jsonConfig.getString("sp_time"));
						// sp_time_list[i] is the time label of entry i and sp_time_list_child[i]
						// its timeinfo strings; both are cleared together to keep the indices
						// paired.
						Constant.sp_time_list.clear();
						Constant.sp_time_list_child.clear();
						for (int i = 0; i < jsonSpArray.length(); i++)
						{
							JSONObject jsonSp = new JSONObject(jsonSpArray.getString(i)); // 星期
							Constant.sp_time_list.add(jsonSp.getString("time"));
							List<String> list = new ArrayList<String>();
							JSONArray jsonSpChild =  new JSONArray(jsonSp.getString("timeinfo"));
							for(int j = 0; j < jsonSpChild.length(); j++)
							{
								list.add(jsonSpChild.getString(j));
							}
							Constant.sp_time_list_child.add(list);
						}
						// 地址数据
						JSONArray jsonListAddressArray = new JSONArray(jsonConfig.getString("address_list")); // 地址信息
						// An empty address_list leaves the previous Constant.listAddress and its
						// position untouched; a non-empty one replaces the list and resets the
						// position to 0.
						if (jsonListAddressArray.length() > 0)
						{
							Constant.listAddress = new ArrayList<HashMap<String, Object>>();
							Constant.listAddressPosition = 0;
						}
						for (int i = 0; i < jsonListAddressArray.length(); i++)
						{
							HashMap<String, Object> map = new HashMap<String, Object>();
							JSONObject jsonAddress = new JSONObject(jsonListAddressArray.getString(i));
							map.put("name", jsonAddress.getString("name"));
							map.put("address", jsonAddress.getString("address"));
							map.put("tel", jsonAddress.getString("tel"));
							Constant.listAddress.add(map);
						}

						// Sent only after every list and setting is filled, so the handler builds
						// the screen from complete data.
						myHandler.sendEmptyMessage(1);
					} else
					{
						errorMsg = jsonResult.getString("data");
						myHandler.sendEmptyMessage(-1);
					}
				} catch (Exception e)
				{
					myHandler.sendEmptyMessage(0);
				}
			}
		}
	};

	/**
	 * 请求数据
	 * 
	 * @return
	 */
	public String getData()
	{
		// Builds the request from stored values. lat and lng default to "0" when no position was
		// saved, mobile defaults to an empty string, loc_type is fixed to GCJ, and the body is
		// form-encoded as UTF-8.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SharedPreferences personal = getSharedPreferences("gps", MODE_PRIVATE);
		String lat = personal.getString("lat", "0");
		String lng = personal.getString("lng", "0");
		Log.i("shoplog", "----lat-->" + lat + "lng----lng-->" + lng);
		SharedPreferences preUser = getSharedPreferences("user", MODE_PRIVATE);
		String tel = preUser.getString("tel", "");
		params.add(new BasicNameValuePair("lat", lat));
		params.add(new BasicNameValuePair("lng", lng));
		params.add(new BasicNameValuePair("loc_type", "GCJ"));
		params.add(new BasicNameValuePair("mobile", tel));
		if (!address.equals(""))
		{
			params.add(new BasicNameValuePair("address", address));
		}
		String url = "https://shop.example/api/newapp/get_data.php";
		HttpPost httpPost = new HttpPost(url);
		String result = "";

		try
		{
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			// Both connecting and waiting for data give up after 30 seconds, which bounds how long
			// the worker thread blocks at each stage.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpResponse httpResponse = client.execute(httpPost);
			// Only a 200 reply yields a body; other statuses and the caught exceptions leave
			// result empty.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				result = EntityUtils.toString(httpResponse.getEntity());
				Log.i("shoplog", "-----result---->" + result);
				Log.i("shoplog", "----result的长度-->" + result.length());
			}
		} catch (ConnectTimeoutException e)
		{
			e.printStackTrace();
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Created while the activity is constructed on the main thread, so the loader's messages are
	 * handled there, where views may be touched. A what of 0 means a network or parse failure, -1
	 * a server refusal with errorMsg, and 1 success; each dismisses the loading dialog.
	 */
	private Handler myHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				dialog.dismiss();
				Toast.makeText(ProductActivity.this, "网络不给力，请稍后再试!", 2000).show();
			} else if (msg.what == -1)
			{
				dialog.dismiss();
				Toast.makeText(ProductActivity.this, errorMsg, 2000).show();
			} else if (msg.what == 1)
			{
				dialog.dismiss();
				tv_location.setText(location);
				// 初始化数据
				initList(); // 初始化左边和右边的listView
				initCartDown(); // 恢复购物车里的数量
				initPrice(); // 初始化金额
				// setPackage makes the intent explicit, which stopService needs on Android 5.0 and
				// later when the intent names only an action.
				stopService(new Intent("com.location.service").setPackage(getPackageName())); // 停止启动服务
			}
		};
	};

	/**
	 * 购物车动画：缩小
	 */
	public void suo()
	{
		// Shrinks rl_suo to 90% around its centre over 500 ms. setFillAfter keeps it shrunk until
		// kuo plays the reverse 200 ms scale back to full size; suo runs when the cart panel
		// opens, kuo when it closes.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);// 设置动画
		scaleAnimation.setDuration(500);// 设置动画持续时间
		rl_suo.setAnimation(scaleAnimation);
		scaleAnimation.setFillAfter(true); // 阻止动画前跳
		rl_suo.startAnimation(scaleAnimation);
	}

	/**
	 * 购物车动画：放大
	 */
	public void kuo()
	{
		ScaleAnimation scaleAnimation_back = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);// 设置动画
		scaleAnimation_back.setDuration(200);// 设置动画持续时间
		rl_suo.setAnimation(scaleAnimation_back);
		scaleAnimation_back.setFillAfter(true); // 阻止动画前跳
		rl_suo.startAnimation(scaleAnimation_back);
	}

	/**
	 * 点击事件
	 */
	public void onClick(View v)
	{
		// rl_btn_cart opens the panel. rl_btn_cart_down and rl_hui, which is visible only while
		// the panel is open, close it. rl_myHome leads to login or the personal page, and
		// btn_submit checks out.
		if (v == rl_btn_cart)
		{
			// The panel opens only when initCart finds at least one non-zero quantity; with an
			// empty cart the click just rebuilds the empty list.
			initCart();// 准备好购物车数据
			if (listCart.size() > 0)
			{
				rl_hui.setVisibility(View.VISIBLE);
				rl_cart.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
				rl_cart.startAnimation(anim);
				rl_btn_cart.setVisibility(View.GONE);
				suo();
			}
		} else if (v == rl_btn_cart_down)
		{
			// Closing copies the panel's edits back into listItem, then recounts the badge from
			// listCart.
			initCartDown();// 把item内的请求数恢复
			rl_hui.setVisibility(View.GONE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
			rl_cart.startAnimation(anim);
			rl_cart.setVisibility(View.GONE);
			rl_btn_cart.setVisibility(View.VISIBLE);
			Animation animAlpha = AnimationUtils.loadAnimation(this, R.anim.push_alpha_in);
			rl_btn_cart.startAnimation(animAlpha);
			kuo();
			// 购物车数量
			cartNum = 0;
			for (int i = 0; i < listCart.size(); i++)
			{
				int num = Integer.parseInt(listCart.get(i).get("num").toString());
				cartNum += num;
			}
			initCartNum();
		} else if (v == rl_myHome)
		{
			SharedPreferences preUser = getSharedPreferences("user", MODE_PRIVATE);
			String isLogin = preUser.getString("isLogin", "0");
			// Any isLogin value other than "0" counts as logged in here, while checkout below
			// requires exactly "1".
			if (isLogin.equals("0")) // 未登陆，登陆
			{
				Intent intent = new Intent();
				intent.setClass(ProductActivity.this, LoginActivity.class);
				startActivity(intent);
				PublicUtil.animEnter(ProductActivity.this);
			} else
			// 登陆，到个人中心页面
			{
				Intent intent = new Intent();
				intent.setClass(ProductActivity.this, MyHomeActivity.class);
				startActivity(intent);
				PublicUtil.animEnter(ProductActivity.this);
			}

		} else if (v == rl_address)
		{

		} else if (v == rl_hui)
		{
			initCartDown();// 把item内的请求数恢复
			rl_hui.setVisibility(View.GONE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
			rl_cart.startAnimation(anim);
			rl_cart.setVisibility(View.GONE);
			rl_btn_cart.setVisibility(View.VISIBLE);
			Animation animAlpha = AnimationUtils.loadAnimation(this, R.anim.push_alpha_in);
			rl_btn_cart.startAnimation(animAlpha);
			kuo();
			// 购物车数量
			cartNum = 0;
			for (int i = 0; i < listCart.size(); i++)
			{
				int num = Integer.parseInt(listCart.get(i).get("num").toString());
				cartNum += num;
			}
			initCartNum();
		} else if (v == btn_submit) // 提交订单
		{
			SharedPreferences preUser = getSharedPreferences("user", MODE_PRIVATE);
			String isLogin = preUser.getString("isLogin", "0");
			// With the panel closed, listCart is rebuilt from listItem; with it open, the panel's
			// own edits in listCart are kept.
			if (rl_btn_cart.getVisibility() == View.VISIBLE)
			{
				initCart(); //首页中提交订单
			}
			if(listCart.size()<=0){
				Toast.makeText(ProductActivity.this, "您还没有选购商品!", 2000).show();
				return;
			}
			// Not logged in: LoginActivity opens with the extra product "1", and the cart stays in
			// listCart.
			if (!isLogin.equals("1")) // 未登陆
			{
				Intent intent = new Intent();
				intent.putExtra("product", "1");
				intent.setClass(ProductActivity.this, LoginActivity.class);
				startActivity(intent);
				PublicUtil.animEnter(ProductActivity.this);
			} else
			{
				// If the panel is open, its edits are written back into listItem and it is closed
				// before checkout.
				if (rl_cart.getVisibility() == View.VISIBLE)
				{
					initCartDown();// 把item内的请求数恢复
					rl_hui.setVisibility(View.GONE);
					Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
					rl_cart.startAnimation(anim);
					rl_cart.setVisibility(View.GONE);
					rl_btn_cart.setVisibility(View.VISIBLE);
					Animation animAlpha = AnimationUtils.loadAnimation(this, R.anim.push_alpha_in);
					rl_btn_cart.startAnimation(animAlpha);
					kuo();
					// 购物车数量
					cartNum = 0;
					for (int i = 0; i < listCart.size(); i++)
					{
						int num = Integer.parseInt(listCart.get(i).get("num").toString());
						cartNum += num;
					}
					initCartNum();
				}
				// 登陆 -> 提交
				Intent intent = new Intent();
				intent.setClass(ProductActivity.this, CheckOrderActivity.class);
				// Started with request code 1; onActivityResult picks its branch by the returned
				// result code, and code 1 re-syncs quantities.
				startActivityForResult(intent, 1);
				PublicUtil.animEnter(ProductActivity.this);
			}
		}
	}

	/**
	 * Category
	 */
	class AdapterLeft extends BaseExpandableListAdapter
	{
		/**
		 * Reads the activity's groupArray, groupArrayIcon and childArray directly, so it shows
		 * whatever those lists hold at draw time. Positions serve as ids, hence hasStableIds
		 * returns false.
		 */
		private LayoutInflater mInflater;
		Activity activity;

		public AdapterLeft(Activity a, Context c)
		{
			mInflater = LayoutInflater.from(a);
			activity = a;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			String item = childArray.get(groupPosition).get(childPosition);
			return item;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent)
		{
			// Recycled rows reuse the holder, but tv_child is looked up on every call and its
			// background is set in both branches, so a recycled row does not keep another row's
			// highlight.
			ViewChildHolder holderChild = null;
			TextView tv_child;
			if (convertView == null)
			{
				holderChild = new ViewChildHolder();
				convertView = mInflater.inflate(R.layout.item_child, null);
				holderChild.rl_left = (RelativeLayout) convertView.findViewById(R.id.rl_left);
				convertView.setTag(holderChild);
			} else
			{
				holderChild = (ViewChildHolder) convertView.getTag();
			}
			// 设置数据
			tv_child = (TextView) convertView.findViewById(R.id.tv_child);
			// Highlights only the stored child, and only while the header row is not selected.
			if (groupPosition == leftGroupIndex && childPosition == leftChildIndex && !isClickHeader)
			{// 选中的条目增加背景色
				tv_child.setBackgroundResource(R.drawable.menu_focus);
				tv_child.setPadding(5, 5, 5, 5);
			} else
			{
				tv_child.setBackgroundResource(R.drawable.tv_list_child);
				tv_child.setPadding(5, 5, 5, 5);
			}
			String str = childArray.get(groupPosition).get(childPosition);
			tv_child.setText(str);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return childArray.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return groupArray.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return groupArray.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent)
		{
			ViewGroupHolder holder = null;
			if (convertView == null)
			{
				holder = new ViewGroupHolder();
				convertView = mInflater.inflate(R.layout.item_group, null);
				holder.tv_group = (TextView) convertView.findViewById(R.id.tv_group);
				holder.img_group = (ImageView) convertView.findViewById(R.id.img_group);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewGroupHolder) convertView.getTag();
			}
			// Each group shows the name and icon from the parallel lists at the same position,
			// with the background set on every bind.
			String str = groupArray.get(groupPosition);
			holder.tv_group.setText(str);
			holder.img_group.setImageBitmap(groupArrayIcon.get(groupPosition));
			convertView.setBackgroundColor(Color.rgb(230, 231, 235));
			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1)
		{
			return true;
		}

		public final class ViewGroupHolder
		{
			public TextView tv_group;
			public ImageView img_group;
		}

		public final class ViewChildHolder
		{
			public TextView tv_child;
			public RelativeLayout rl_child;
			public RelativeLayout rl_left;
		}

	}

	/**
	 * 右边Product
	 */
	class AdapterRight extends BaseAdapter implements OnScrollListener
	{
		/**
		 * Lists the products in listItem at leftGroupIndex and leftChildIndex, so
		 * notifyDataSetChanged after a selection change shows another sub-category. Images load
		 * through a Volley ImageLoader backed by the in-memory BitmapCache.
		 */
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		private OnAdapterScrollListener onAdapterScrollListener;
		private boolean isScrolling;

		public boolean isScrolling()
		{
			return isScrolling;
		}

		public void setOnAdapterScrollListener(OnAdapterScrollListener onAdapterScrollListener)
		{
			this.onAdapterScrollListener = onAdapterScrollListener;
		}

		public AdapterRight(Context context)
		{
			mInflater = LayoutInflater.from(context);
			// 获取RequestQueue对象
			@SuppressWarnings("deprecation")
			RequestQueue mQueue = Volley.newRequestQueue(context);
			mImageLoader = new ImageLoader(mQueue, new BitmapCache());// 得到对象
		}

		@Override
		public int getCount()
		{
			return listItem.get(leftGroupIndex).get(leftChildIndex).size();
		}

		@Override
		public Object getItem(int position)
		{
			return listItem.get(leftGroupIndex).get(leftChildIndex).get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			TextView tv_title, tv_unit, tv_price;
			RelativeLayout rl_add, rl_sub;
			// Every call inflates a new row and ignores convertView, so the final tv_num and
			// position captured by the listeners belong to this row.
			convertView = null;
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_right, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.rl_add = (RelativeLayout) convertView.findViewById(R.id.rl_add);
			holder.rl_sub = (RelativeLayout) convertView.findViewById(R.id.rl_sub);
			convertView.setTag(holder);
			// 数据
			isLeftChildClick = false; // 右边listView中的数据
			final TextView tv_num = (TextView) convertView.findViewById(R.id.tv_num);
			tv_title = holder.tv_title;
			tv_unit = holder.tv_unit;
			tv_price = holder.tv_price;
			rl_add = holder.rl_add;
			rl_sub = holder.rl_sub;
			tv_title.setText(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("goods_name") + "");
			tv_price.setText(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("price") + "");
			tv_unit.setText(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("unit") + "");

			ImageView img_product = (ImageView) convertView.findViewById(R.id.img_product);
			// img_null serves as both the placeholder and the error image.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(img_product, R.drawable.img_null, // 默认图片
					R.drawable.img_null// 默认图片
			);
			// 异步请求
			mImageLoader.get(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("pic").toString(), listener);
			
			Animation anim = AnimationUtils.loadAnimation(ProductActivity.this, R.anim.product_show);
			img_product.startAnimation(anim);
			tv_num.setText(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("num") + "");
			// 添加事件
			rl_add.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Plus adds one to the quantity and the badge and one unit price to
					// totalPrice: num "2" with price "20" becomes num "3", with 20 added. price
					// must be an integer string for parseInt.
					String num = listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("num").toString();
					Integer n = Integer.parseInt(num) + 1;
					cartNum++;
					initCartNum();
					tv_num.setText(n + "");
					listItem.get(leftGroupIndex).get(leftChildIndex).get(position).put("num", n + "");
					totalPrice += Integer.parseInt(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("price").toString());
					initPrice();
				}
			});
			
			rl_sub.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					String num = listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("num").toString();
					Integer n = Integer.parseInt(num) - 1;
					// Minus does nothing at 0. From num 1 the quantity goes to 0, removing one
					// badge count and one unit price.
					if (n >= 0)
					{
						cartNum--;
						initCartNum();
					}

					if (n >= 0)
					{
						tv_num.setText(n + "");
						listItem.get(leftGroupIndex).get(leftChildIndex).get(position).put("num", n + "");
						totalPrice -= Integer.parseInt(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("price").toString());
						initPrice();
					}
				}
			});
			return convertView;
		}

		public final class ViewHolder // 每个list条目的内容
		{
			public TextView tv_title, tv_unit, tv_price;
			public ImageView img_product;
			public RelativeLayout rl_add, rl_sub;
			public TextView tv_num;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// Scroll events are passed on to the listener set through setOnAdapterScrollListener,
			// when there is one.
			if (onAdapterScrollListener != null)
			{
				onAdapterScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			if (onAdapterScrollListener != null)
			{
				onAdapterScrollListener.onScrollStateChanged(view, scrollState);
			}
			// The rows are redrawn when scrolling stops; isScrolling stays true during touch
			// scrolling and flinging.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
			{
				isScrolling = false;
				this.notifyDataSetChanged();
			} else
			{
				isScrolling = true;
			}
		}

		public class BitmapCache implements ImageCache
		{
			// 使用LruCache来实现图片缓存
			private LruCache<String, Bitmap> mCache;

			public BitmapCache()
			{
				// Capacity is counted in bytes through sizeOf: 10 * 1024 * 1024 = 10,485,760. A
				// 200 x 200 bitmap at 4 bytes per pixel has 800 row bytes, so it takes 800 * 200 =
				// 160,000 bytes, and about 65 such bitmaps fit before the least recently used are
				// evicted.
				int maxSize = 10 * 1024 * 1024;// 存放10M的图片资源
				mCache = new LruCache<String, Bitmap>(maxSize)
				{
					// sizeOf计算每个对象所占内存
					@Override
					protected int sizeOf(String key, Bitmap value)
					{
						return value.getRowBytes() * value.getHeight(); // 返回图片所占的内存
					}
				};
			}

			/**
			 * Keyed by the string ImageLoader passes in; putBitmap stores under that same key, so
			 * a hit skips the network.
			 */
			@Override
			public Bitmap getBitmap(String url)
			{
				// 如果存在内存中，直接获取缓存；如果没有，会return null
				return mCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap)
			{
				// 将图片放入缓存
				mCache.put(url, bitmap);
			}

		}
	}

	/**
	 * 头部Imageview
	 */
	class AdapterHeader extends BaseAdapter
	{
		/**
		 * One row per banner in listItemHeader; rows are recycled through the holder.
		 */
		private LayoutInflater mInflater;

		public AdapterHeader(Context context)
		{
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount()
		{
			return listItemHeader.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listItemHeader.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_header, null);
				holder.img_header = (ImageView) convertView.findViewById(R.id.img_header);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// The picture address is placed in the image view's tag before CanvasImageTask is
			// started with that view, on every bind, including recycled rows.
			holder.img_header.setTag(listItemHeader.get(position).get("pic").toString()); // 绑定tag
			new CanvasImageTask().execute(holder.img_header);

			return convertView;
		}

		public final class ViewHolder
		{
			public ImageView img_header;

		}
	}

	/**
	 * 购物车List
	 */
	class AdapterCart extends BaseAdapter
	{
		/**
		 * Shows the listCart rows. Edits here change only listCart and totalPrice; listItem
		 * catches up through initCartDown when the panel closes.
		 */
		private LayoutInflater mInflater;

		public AdapterCart(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return listCart.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listCart.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			TextView tv_title, tv_unit, tv_price;
			RelativeLayout rl_add;
			// A fresh row per call, so the listeners capture this row's own position and tv_num.
			convertView = null;
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_cart, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
			holder.rl_add = (RelativeLayout) convertView.findViewById(R.id.rl_add);
			convertView.setTag(holder);
			// 数据
			final TextView tv_num = (TextView) convertView.findViewById(R.id.tv_num);
			RelativeLayout rl_sub = (RelativeLayout) convertView.findViewById(R.id.rl_sub);
			holder.tv_title.setText(listCart.get(position).get("goods_name").toString());
			holder.tv_price.setText("￥" + listCart.get(position).get("price").toString());
			holder.tv_unit.setText("/" + listCart.get(position).get("unit").toString());
			tv_num.setText(listCart.get(position).get("num").toString());
			// 添加事件
			holder.rl_add.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Plus mirrors the product list: quantity +1, badge +1, and one unit price
					// added to totalPrice.
					int num = Integer.parseInt(listCart.get(position).get("num").toString()) + 1;
					cartNum++;
					initCartNum();
					tv_num.setText(num + "");
					listCart.get(position).put("num", num + "");
					totalPrice += Integer.parseInt(listCart.get(position).get("price").toString());
					initPrice();
				}
			});
			rl_sub.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// isClickSub is set at the start of this handler and cleared at its end, so a
					// click that arrives while it is set is ignored.
					if (!isClickSub) // 如果在处理过程中，那么再次点击则无效
					{
						if (listCart.size() > 0)
						{
							isClickSub = true;
							int num = Integer.parseInt(listCart.get(position).get("num").toString()) - 1;
							// One unit price is subtracted on every accepted click, including the
							// one that removes the row.
							totalPrice -= Integer.parseInt(listCart.get(position).get("price").toString());
							initPrice();
							// Above 0 the row stays; at 0 it is removed, so num "1" leads to
							// removal. Removing the last row closes the panel and writes the empty
							// cart back through initCartDown, which recounts cartNum to 0 before
							// the decrement below. Otherwise the adapter refreshes so positions
							// match the shorter list.
							if (num > 0)
							{
								tv_num.setText(num + "");
								listCart.get(position).put("num", num + "");
							} else
							{
								listCart.remove(position);
								if (listCart.size() <= 0) // 商品一个都没了，则显示放大购物车
								{
									rl_hui.setVisibility(View.GONE);
									Animation anim = AnimationUtils.loadAnimation(ProductActivity.this, R.anim.push_bottom_out);
									rl_cart.startAnimation(anim);
									rl_cart.setVisibility(View.GONE);
									rl_btn_cart.setVisibility(View.VISIBLE);
									Animation animAlpha = AnimationUtils.loadAnimation(ProductActivity.this, R.anim.push_alpha_in);
									rl_btn_cart.startAnimation(animAlpha);
									kuo();
									initCartDown(); // 把0改回去，的刷新首页listItem
								} else
								{
									adapterCart.notifyDataSetChanged(); //不是最后一个，刷新购物车列表
								}
							}
							cartNum--;
							initCartNum();
							isClickSub = false;
						}
					}
				}
			});
			return convertView;
		}

		public final class ViewHolder
		{
			public TextView tv_title, tv_unit, tv_price;
			public RelativeLayout rl_add, rl_sub;
		}
	}
}
