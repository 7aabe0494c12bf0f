/*
 * Loads a shop catalogue from a server and lets the user pick quantities into a cart.
 * ThreadGetData calls getData on a worker thread, parses the JSON into the left menu lists, the
 * per-category product maps, the banner list and the shared settings in Constant, and then posts a
 * message to myHandler so that initList and initPrice run on the UI thread. The left
 * ExpandableListView chooses leftGroupIndex and leftChildIndex, and AdapterRight shows the
 * matching product list from listItem. Every +/- tap updates the product's "num" string, cartNum
 * and the static totalPrice. initCart and initCartDown copy quantities between listItem and the
 * static listCart, and checkout passes the cart to ProductActivity before starting
 * CheckOrderActivity.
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
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;
import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.listener.OnAdapterScrollListener;
import com.valsadex.android.youxieren.util.CanvasImageTask;
import com.valsadex.android.youxieren.util.Constant;
import com.valsadex.android.youxieren.util.PublicUtil;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi") public class NewProductActivity extends Activity implements OnClickListener {
	/**
	 * Three levels: left group, then child category, then one map per product holding string
	 * values for goods_name, price, pic, goods_id, market_price, unit and num. Group i here lines
	 * up with groupArray index i, because both skip element 0 of the server arrays.
	 */
	private List<List<ArrayList<HashMap<String,Object>>>> listItem = new ArrayList<List<ArrayList<HashMap<String,Object>>>>();
	/**
	 * Banner entries, each holding pic and url strings, taken from the first inner array of the
	 * server's right[0].
	 */
	private List<HashMap<String, Object>> listItemHeader = new ArrayList<HashMap<String, Object>>();
	private ExpandableListView expandabelListView;
	private AdapterLeft adapterLeft;
	private AdapterRight adapterRight;
	private AdapterHeader adapterHeader;
	private AdapterCart adapterCart;
	private RelativeLayout rl_myHome,rl_bottom;
	private RelativeLayout rl_btn_cart,rl_btn_cart_down,rl_cart_num,rl_cart_num_down;
	private TextView tv_cart_num,tv_cart_num_down;
	private RelativeLayout rl_cart,rl_hui,rl_address,rl_suo;
	private ListView lv_right,lv_header,lv_cart;
	/**
	 * groupArray, groupArrayIcon and childArray are parallel lists indexed by group position, and
	 * AdapterLeft reads all three with the same index.
	 */
	private List<String> groupArray;
	private List<Bitmap> groupArrayIcon;
	private List<List<String>> childArray;
	private View vHeader;
	private RelativeLayout rl_group;
	private Button btn_submit;
	private TextView tv_header,tv_location,tv_totalPrice,tv_freight,tv_freight_info;
	private Bitmap headerImg;
	private String headerTv;
	private ImageView img_header;
	private String location = "";
	private String errorMsg;
	/**
	 * While true, AdapterLeft draws no child as selected and lv_header is shown in place of
	 * lv_right.
	 */
	private Boolean isClickHeader = false;//判断左侧是否点击了导航头部
	private int leftGroupIndex = 0;//左侧Group下标
	private int leftChildIndex = 0;//左侧Child下标
	/**
	 * Counts units, not distinct products: two of one item and one of another give 3.
	 */
	private int cartNum = 0;//购物车数量
	private String address = "";//切换的地址
	private Boolean isLeftChildClick = false;//标注左侧的child项需要点击切换数据，默认为false
	private Dialog dialog;
	/**
	 * Sum of the parsed integer prices times quantities. It is static and is exchanged with
	 * ProductActivity.totalPrice at checkout and on return.
	 */
	public static int totalPrice = 0;//初始化总价为0
	/**
	 * Rebuilt by initCart and edited in place by AdapterCart. At checkout the same list object is
	 * handed to ProductActivity.
	 */
	public static List<HashMap<String, Object>> listCart;//购物车列表
	public static List<List<ArrayList<HashMap<String,Object>>>> listItemImg = new ArrayList<List<ArrayList<HashMap<String,Object>>>>();
	
	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there. what 0 means network or parse failure, -1 means the server
	 * rejected the request with errorMsg, and 1 means success. Every branch dismisses the current
	 * loading dialog.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				dialog.dismiss();
				Toast.makeText(NewProductActivity.this, "网络不给力，请稍后再试!", 2000).show();
			}else if(msg.what == -1){
				dialog.dismiss();
				Toast.makeText(NewProductActivity.this, errorMsg, 2000).show();
			}else if(msg.what == 1){
				dialog.dismiss();
				tv_location.setText(location);
				//加载商品列表
				initList();
				//初始化价格
				initPrice();
				// Once the server has answered, the location service named by this action is
				// stopped for this package.
				stopService(new Intent("com.location.service").setPackage(getPackageName()));//停止gps定位
			}
		}
	};
	
	/**
	 * The three menu lists must exist before the worker starts appending to them. initLayout must
	 * also have bound the views the handler touches, such as tv_location and tv_totalPrice.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product);
		//初始化list
		groupArray = new ArrayList<String>();
		groupArrayIcon = new ArrayList<Bitmap>();
		childArray = new ArrayList<List<String>>();
		initLayout();//初始化布局
		dialog = PublicUtil.createLoadingDialog(this, "数据加载中...");
		dialog.show();
		new Thread(new ThreadGetData()).start();//获取服务器端数据列表
	}
	
	/**
	 * Runs on a worker thread and only writes fields and Constant values; all UI work is left to
	 * myHandler. Any JSONException, NumberFormatException or other exception during parsing ends
	 * in message 0.
	 */
	class ThreadGetData implements Runnable{
		@Override
		public void run() {
			String result = getData();
			// getData returns "" for a non-200 status or an I/O error, so an empty body is treated
			// as a network failure.
			if(result.length() <= 0){
				myHandler.sendEmptyMessage(0);
			}else{
				try {
					//解析返回的json
					JSONObject jsonResult = new JSONObject(result);
					if(jsonResult.getString("success").equals("1")){
						String data = jsonResult.getString("data");
						JSONObject jsonData = new JSONObject(data);
						location = jsonData.getString("location");//服务器返回的定位信息
						String left = jsonData.getString("left");//左侧数据
						JSONArray jsonLeftArray = new JSONArray(left);
						for(int i=0;i<jsonLeftArray.length();i++){
							JSONObject jsonLeft = new JSONObject(jsonLeftArray.getString(i));
							// Element 0 of the left array is the menu header: its name and icon
							// fill headerTv and headerImg rather than a group.
							if(i != 0){//0是头部，不需要放到groupArray中
								groupArray.add(jsonLeft.getString("name"));
								// Each group icon is fetched through PublicUtil.returnBitMap while
								// still on the worker thread, so these downloads delay the success
								// message.
								groupArrayIcon.add(PublicUtil.returnBitMap(jsonLeft.getString("icon")+""));
								//将子数据加入到二维数组childArray
								JSONArray jsonSubArray = new JSONArray(jsonLeft.getString("submenu"));
								List<String> tempArray = new ArrayList<String>();
								for(int j=0;j<jsonSubArray.length();j++){
									String sub = jsonSubArray.getString(j);
									JSONObject jsonSub = new JSONObject(sub);
									tempArray.add(jsonSub.getString("cat_name"));
								}
								childArray.add(tempArray);
							}else{
								// A failure loading the header icon is swallowed, and headerImg
								// keeps its previous value. initList sets the image only when it
								// is non-null.
								try {
									headerImg = PublicUtil.returnBitMap(jsonLeft.getString("icon"));//加载头部的Icon图片信息
								} catch (Exception e) {
								}
								headerTv = jsonLeft.getString("name");//加载头部的文字信息
							}
						}
						//从索引1开始加载right数组，索引0是头部信息，在下方单独解析
						String right = jsonData.getString("right");
						JSONArray jsonRightArray = new JSONArray(right);
						// Starting at k = 1 keeps listItem index k-1 aligned with groupArray. For
						// example, right[1] becomes listItem.get(0) for the group taken from
						// left[1].
						for(int k=1;k<jsonRightArray.length();k++){
							String rightArray3 = jsonRightArray.getString(k);
							JSONArray jsonRightArray3 = new JSONArray(rightArray3);
							List<ArrayList<HashMap<String,Object>>> listItemChild = new ArrayList<ArrayList<HashMap<String,Object>>>();
							// Each element of a group's array is one child category's product
							// array, so listItem.get(g).get(c) must line up with
							// childArray.get(g).get(c) for the right list to match the menu.
							for(int i=0;i<jsonRightArray3.length();i++){
								String rightArray2 = jsonRightArray3.getString(i);
								JSONArray jsonRightArray2 = new JSONArray(rightArray2);
								ArrayList<HashMap<String, Object>> childlistItem = new ArrayList<HashMap<String, Object>>();
								for(int j=0;j<jsonRightArray2.length();j++){
									JSONObject jsonRight = new JSONObject(jsonRightArray2.getString(j));
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("goods_name", jsonRight.getString("goods_name"));//商品名称
									map.put("price", jsonRight.getString("price"));//价格
									map.put("pic", jsonRight.getString("pic"));//图片
									map.put("goods_id", jsonRight.getString("goods_id")); //商品id
									map.put("market_price", jsonRight.getString("market_price"));
									map.put("unit", jsonRight.getString("unit"));
									//初始化购买数量
									map.put("num", "0");
									childlistItem.add(map);
								}
								listItemChild.add(childlistItem);
							}
							listItem.add(listItemChild);
						}
						//解析Header部分
						String header = jsonRightArray.getString(0);
						JSONArray jsonHeaderArray = new JSONArray(header);
						String headerItem = jsonHeaderArray.getString(0);
						JSONArray jsonHeaderItemArray = new JSONArray(headerItem);
						for(int i=0;i<jsonHeaderItemArray.length();i++){
							HashMap<String, Object> map = new HashMap<String, Object>();
							String str_headerItem = jsonHeaderItemArray.getString(i);
							JSONObject jsonHeaderItem = new JSONObject(str_headerItem);
							map.put("pic", jsonHeaderItem.getString("pic"));
							map.put("url", jsonHeaderItem.getString("url"));
							listItemHeader.add(map);
						}
						//读取配置信息
						String config = jsonData.getString("config");
						JSONObject jsonConfig = new JSONObject(config);
						Constant.cs = jsonConfig.getString("cs");
						// freight and full must be integer text; anything else throws and the load
						// is reported as a network failure. Example: full "30" and freight "5"
						// mean orders of 30 or more ship free and smaller ones pay 5.
						Constant.freight = Integer.parseInt(jsonConfig.getString("freight"));//运费
						Constant.full = Integer.parseInt(jsonConfig.getString("full"));//免运费的金额
						Constant.tips = jsonConfig.getString("tips");
						Constant.order_num = jsonConfig.getString("order_num");
						Constant.redpaper_num = jsonConfig.getString("redpaper_num");//红包数量
						Constant.reg_time = jsonConfig.getString("reg_time");
						String city_list = jsonConfig.getString("city_list");//城市列表
						JSONArray jsonCityArray = new JSONArray(city_list);
						// The shared lists are cleared before refilling, so a reload replaces the
						// old entries instead of appending duplicates.
						Constant.city_list.clear();//清空城市列表
						for(int i=0;i<jsonCityArray.length();i++){
							Constant.city_list.add(jsonCityArray.getString(i));
						}
						JSONArray jsonSpArray = new JSONArray(jsonConfig.getString("sp_time"));//送货时间
						// sp_time_list and sp_time_list_child stay parallel: entry i of the child
						// list holds the timeinfo strings for time i.
						Constant.sp_time_list.clear();
						Constant.sp_time_list_child.clear();
						for(int i=0;i<jsonSpArray.length();i++){
							JSONObject jsonSp = new JSONObject(jsonSpArray.getString(i));
							Constant.sp_time_list.add(jsonSp.getString("time"));
							List<String> list = new ArrayList<String>();
							JSONArray jsonSpChild = new JSONArray(jsonSp.getString("timeinfo"));
							for(int j=0;j<jsonSpChild.length();j++){
								list.add(jsonSpChild.getString(j));
							}
							Constant.sp_time_list_child.add(list);
						}
						//地址信息列表
						JSONArray jsonListAddressArray = new JSONArray(jsonConfig.getString("address_list"));
						// Constant.listAddress is replaced only when the server sends at least one
						// address. With an empty array it keeps whatever it held and the loop
						// below adds nothing.
						if(jsonListAddressArray.length() > 0){
							Constant.listAddress = new ArrayList<HashMap<String,Object>>();
							Constant.listAddressPosition = 0;//当前界面选择的地址信息
						}
						for(int i=0;i<jsonListAddressArray.length();i++){
							HashMap<String, Object> map = new HashMap<String, Object>();
							JSONObject jsonAddress = new JSONObject(jsonListAddressArray.getString(i));
							map.put("name",jsonAddress.getString("name"));//联系人姓名
							map.put("address",jsonAddress.getString("address"));//地址
							map.put("tel",jsonAddress.getString("tel"));//联系人电话
							Constant.listAddress.add(map);
						}
						// Sent last, after every field and Constant value is written.
						myHandler.sendEmptyMessage(1);//发送成功的消息
					}else{
						// When success is not "1", the data field carries the message text that
						// the handler shows in a toast.
						errorMsg = jsonResult.getString("data");
						myHandler.sendEmptyMessage(-1);//后台返回错误信息
					}
				} catch (Exception e) {
					myHandler.sendEmptyMessage(0);
				}
			}
		}
	}
	
	/**
	 * Switches on resultCode, not requestCode. A result of 1 (as returned to the checkout request)
	 * resyncs the cart, and RESULT_OK (-1) carries a newly chosen address that forces a full
	 * reload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 1:
			// Quantities and cartNum are rebuilt from listCart before the price text is refreshed.
			initCartDown();//更新购物车数据
			totalPrice = ProductActivity.totalPrice;
			tv_totalPrice.setText(totalPrice+"元");
			// Same free-freight rule as initPrice. For example, with full 50, a total of 60 shows
			// "0元" and a total of 40 shows the freight charge.
			if(totalPrice >= Constant.full){
				tv_freight.setText("0元");
			}else{
				tv_freight.setText(Constant.freight + "元");
			}
			break;
		case RESULT_OK:
			// The address is stored so that getData sends it as an extra form field on this reload
			// and on later ones.
			address = data.getExtras().getString("address");
			// The menu and product lists are replaced before the thread starts so the reload does
			// not append to the old ones, and the shown lists let go of them until initList sets new
			// adapters.
			groupArray = new ArrayList<String>();
			groupArrayIcon = new ArrayList<Bitmap>();
			childArray = new ArrayList<List<String>>();
			listItem = new ArrayList<List<ArrayList<HashMap<String,Object>>>>();
			listItemHeader = new ArrayList<HashMap<String, Object>>();
			expandabelListView.setAdapter((ExpandableListAdapter) null);
			lv_right.setAdapter(null);
			lv_header.setAdapter(null);
			// A fresh dialog is created because the previous one was dismissed by the handler,
			// which dismisses whatever dialog this field holds.
			dialog = PublicUtil.createLoadingDialog(this, "数据加载中...");
			dialog.show();
			new Thread(new ThreadGetData()).start();//获取服务器端数据列表
			break;
		}
	}
	
	/**
	 * Sleeps five seconds and then posts message 1, which runs the same success path as a
	 * completed load, using whatever data the fields hold at that moment.
	 */
	class MyThrea implements Runnable{
		@Override
		public void run() {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			myHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Reads the stored coordinates, which default to "0" when absent, and shows lat and lng joined
	 * without a separator in a toast.
	 */
	public void initGPS(){
		SharedPreferences personal = getSharedPreferences("gps",MODE_PRIVATE);
		String lat = personal.getString("lat", "0");
		String lon = personal.getString("lng", "0");
		Toast.makeText(getApplicationContext(), lat+lon, 5*1000).show();
	}
	
	/**
	 * Builds three sample product maps that stay local to the method, so calling it changes no
	 * field.
	 */
	public void initRightData(){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("title", "优选甜蜜蜜红富士苹果");
		map.put("price", "20/4斤");
		map.put("num","1");
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("title", "优选入口甜海南千禧圣女果");
		map1.put("price", "120/4斤");
		map1.put("num", "10");
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("title", "富含维C台湾正宗小台农芒果");
		map2.put("price", "23/4斤");
		map2.put("num", "100");
	}
	
	//初始化购物车数据
	public void initCart(){
		listCart = new ArrayList<HashMap<String,Object>>();
		lv_cart = (ListView)findViewById(R.id.lv_cart);
		for(int i=0;i<listItem.size();i++){
			for(int j=0;j<listItem.get(i).size();j++){
				for(int k=0;k<listItem.get(i).get(j).size();k++){
					String num = listItem.get(i).get(j).get(k).get("num").toString();
					if(!num.equals("0")){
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
		// A new adapter is set each time because listCart has been replaced by a new list object.
		adapterCart = new AdapterCart(NewProductActivity.this);
		lv_cart.setAdapter(adapterCart);
	}
	//底部购物车
	class AdapterCart extends BaseAdapter{
		private LayoutInflater mInflater;
		public AdapterCart(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return listCart.size();
		}

		@Override
		public Object getItem(int position) {
			return listCart.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_cart, null);
				holder.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
				holder.tv_price = (TextView)convertView.findViewById(R.id.tv_price);
				holder.tv_unit = (TextView)convertView.findViewById(R.id.tv_unit);
				holder.rl_add = (RelativeLayout)convertView.findViewById(R.id.rl_add);
				holder.rl_sub = (RelativeLayout)convertView.findViewById(R.id.rl_sub);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// tv_num is looked up on every bind, and the click listeners capture this bind's view
			// and position.
			final TextView tv_num = (TextView)convertView.findViewById(R.id.tv_num);
			holder.tv_title.setText(listCart.get(position).get("goods_name").toString());
			holder.tv_price.setText("￥"+listCart.get(position).get("price").toString());
			holder.tv_unit.setText("/"+listCart.get(position).get("unit").toString());
			tv_num.setText(listCart.get(position).get("num").toString());
			holder.rl_add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: a row with num "2" and price "12" becomes "3", and totalPrice rises
					// by 12. price must be integer text for parseInt.
					int num = Integer.parseInt(listCart.get(position).get("num").toString()) + 1;
					//增加购物车数量
					cartNum ++;
					initCartNum();
					tv_num.setText(num+"");
					listCart.get(position).put("num", num+"");
					totalPrice = totalPrice + Integer.parseInt(listCart.get(position).get("price").toString());
					initPrice();
				}
			});
			holder.rl_sub.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// cartNum and totalPrice drop before the new count is checked, so the step
					// that removes the last unit is also subtracted.
					int num = Integer.parseInt(listCart.get(position).get("num").toString()) - 1;
					cartNum--;//减少购物车数量
					initCartNum();
					totalPrice = totalPrice - Integer.parseInt(listCart.get(position).get("price").toString());
					initPrice();
					if( num > 0){
						tv_num.setText(num+"");
						listCart.get(position).put("num", num+"");
					}else{
						// When a row reaches zero it is removed. If the cart is now empty the
						// panel closes and initCartDown resets listItem; otherwise
						// notifyDataSetChanged rebinds so later rows get their new positions.
						listCart.remove(position);
						if(listCart.size()<=0){
							rl_hui.setVisibility(View.GONE);
							Animation anim = AnimationUtils.loadAnimation(NewProductActivity.this, R.anim.push_bottom_out);
					    	rl_cart.startAnimation(anim);
					    	rl_cart.setVisibility(View.GONE);
					    	rl_btn_cart.setVisibility(View.VISIBLE);
					    	Animation animAlpha = AnimationUtils.loadAnimation(NewProductActivity.this, R.anim.push_alpha_in);
					    	rl_btn_cart.startAnimation(animAlpha);
					    	kuo();//动画
					    	initCartDown();//商品数量恢复为0
						}else{
							adapterCart.notifyDataSetChanged();
						}
					}
				}
			});
			return convertView;
		}
		public final class ViewHolder{
			public TextView tv_title;
			public TextView tv_price;
			public TextView tv_unit;
			public RelativeLayout rl_add;
			public RelativeLayout rl_sub;
		}
	}
	
	//初始化购物车数量
	public void initCartNum(){
		//控制提示
		if(cartNum > 0){
			rl_cart_num.setVisibility(View.VISIBLE);
			tv_cart_num.setText(cartNum+"");
			rl_cart_num_down.setVisibility(View.VISIBLE);
			tv_cart_num_down.setText(cartNum + "");
		}else{
			rl_cart_num.setVisibility(View.GONE);
			rl_cart_num_down.setVisibility(View.GONE);
		}
	}
	
	//更新购物车数据
	public void initCartDown(){
		cartNum = 0;
		for(int i=0;i<listItem.size();i++){
			for(int j=0;j<listItem.get(i).size();j++){
				for(int k=0;k<listItem.get(i).get(j).size();k++){
					String goods_id = listItem.get(i).get(j).get(k).get("goods_id").toString();
					listItem.get(i).get(j).get(k).put("num", "0");
					for(int h=0;h<listCart.size();h++){
						// listCart values are Strings, so equals compares goods_id text. If two
						// cart rows share an id, the last one sets num but both are added to
						// cartNum.
						if(goods_id.equals(listCart.get(h).get("goods_id"))){
							listItem.get(i).get(j).get(k).put("num", listCart.get(h).get("num")+"");
							cartNum += Integer.parseInt(listCart.get(h).get("num")+"");//按件数计
						}
					}
				}
			}
		}
		initCartNum();
		adapterRight.notifyDataSetChanged();
	}
	
	/**
	 * Called from the success message after each load. It rebuilds the menu header view and all
	 * three adapters from the current lists, then selects the header so that banners show first.
	 */
	public void initList(){
		//给左侧加上Adapter
		adapterLeft = new AdapterLeft(this, getApplicationContext());
		// A reload first removes the header of the previous load.
		if(vHeader != null){
			expandabelListView.removeHeaderView(vHeader);
		}
		// The header view's fields are kept in tv_header, img_header and rl_group so that the
		// child-click listener can later reset their colours.
		vHeader = getLayoutInflater().inflate(R.layout.item_header_left, null);
		tv_header = (TextView)vHeader.findViewById(R.id.tv_group);
		img_header = (ImageView)vHeader.findViewById(R.id.img_group);
		rl_group = (RelativeLayout)vHeader.findViewById(R.id.rl_group);
		tv_header.setText(headerTv);
		if(headerImg != null){
			img_header.setImageBitmap(headerImg);
		}
		// Clicking the menu header switches the right side to the banner list. AdapterLeft is
		// notified so that it drops the child highlight.
		vHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isClickHeader = true;
				rl_group.setBackgroundColor(Color.rgb(255, 255, 255));
				tv_header.setTextColor(Color.rgb(255, 184, 24));
				adapterLeft.notifyDataSetChanged();
				lv_header.setVisibility(View.VISIBLE);
				lv_right.setVisibility(View.GONE);
			}
		});
		// The header is added before setAdapter, which older Android releases require for ListView
		// headers.
		expandabelListView.addHeaderView(vHeader);
		expandabelListView.setAdapter(adapterLeft);
		expandabelListView.setGroupIndicator(null);//去掉默认带的箭头
		int groupCount = groupArray.size();
		// Every group is expanded so that all child categories are visible at once.
		for(int i=0;i<groupCount;i++){
			expandabelListView.expandGroup(i);
		}
		//右侧加上Adapter
		adapterRight = new AdapterRight(this);
		lv_right.setAdapter(adapterRight);
		//监听左侧item的点击(需要区分点击的是头部还是中间的节点)
		expandabelListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView arg0, View arg1,int groupPosition, int childPosition, long arg4) {
				isLeftChildClick = true;//左侧child项点击
				lv_header.setVisibility(View.GONE);
				lv_right.setVisibility(View.VISIBLE);
				isClickHeader = false;
				//修改头部的背景色
				tv_header.setTextColor(Color.rgb(62, 62, 62));
				rl_group.setBackgroundColor(Color.rgb(235, 236, 238));
				leftChildIndex = childPosition;
				leftGroupIndex = groupPosition;
				adapterLeft.notifyDataSetChanged();
				adapterRight.notifyDataSetChanged();
				// Returning false leaves the click unconsumed, so the list's default child-click
				// handling still runs.
				return false;
			}
		});
		//此时listItemHeader已经有了数据，直接设置适配器即可
		adapterHeader = new AdapterHeader(NewProductActivity.this);
		lv_header.setAdapter(adapterHeader);
		lv_header.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// A banner opens EventActivity only when its url is not empty. Banners with an
				// empty url do nothing.
				if(listItemHeader.get(position).get("url").toString().length() > 0){
					Intent intent = new Intent();
					intent.putExtra("url", listItemHeader.get(position).get("url").toString());
					intent.setClass(NewProductActivity.this, EventActivity.class);
					startActivity(intent);
					PublicUtil.animEnter(NewProductActivity.this);
				}
			}
		});
		//初始化数据时，要默认选中头部
		isClickHeader = true;
		//修改头部的背景色
		rl_group.setBackgroundColor(Color.rgb(255, 255, 255));
		// Same colours as the header click handler: white background and orange text mark the
		// header as selected.
		tv_header.setTextColor(Color.rgb(255, 184, 24));
		adapterLeft.notifyDataSetChanged();
		lv_header.setVisibility(View.VISIBLE);
		lv_right.setVisibility(View.GONE);
		//测试二维数组的数据是否加载到childArray
		Log.i("devlog","---走到childarray了--");
		// Logs every child label with its group and child index.
		for(int i=0;i<childArray.size();i++){
			for(int j=0;j<childArray.get(i).size();j++){
				Log.i("devlog","---childArray---i="+i+"----j="+j+"---value-->"+childArray.get(i).get(j).toString());
			}
		}
	}
	
	//刷新顶部价格
	public void initPrice(){
		tv_totalPrice.setText("￥" + totalPrice+"元");
		if(totalPrice >= Constant.full){
			tv_freight.setText("0元");
		}else{
			tv_freight.setText(Constant.freight + "元");
		}
		tv_freight_info.setText(Constant.full + "");
	}
	
	/**
	 * Must run before any handler message is handled. The activity is the single click listener
	 * for six views, and onClick tells them apart by identity.
	 */
	public void initLayout(){
		tv_freight_info = (TextView)findViewById(R.id.tv_freight_info);
		btn_submit = (Button)findViewById(R.id.btn_submit);
		expandabelListView = (ExpandableListView)findViewById(R.id.lv_left);
		lv_right = (ListView)findViewById(R.id.lv_right);
		lv_header = (ListView)findViewById(R.id.lv_header);
		rl_hui = (RelativeLayout)findViewById(R.id.rl_hui);
		rl_bottom = (RelativeLayout)findViewById(R.id.rl_bottom);
		rl_cart = (RelativeLayout)findViewById(R.id.rl_cart);
		rl_suo = (RelativeLayout)findViewById(R.id.rl_suo);
		rl_myHome = (RelativeLayout)findViewById(R.id.rl_myHome);
		rl_address = (RelativeLayout)findViewById(R.id.rl_address);
		rl_btn_cart = (RelativeLayout)findViewById(R.id.rl_btn_cart);
		rl_btn_cart_down = (RelativeLayout)findViewById(R.id.rl_btn_cart_down);
		rl_cart_num = (RelativeLayout)findViewById(R.id.rl_cart_num);
		rl_cart_num_down = (RelativeLayout)findViewById(R.id.rl_cart_num_down);
		tv_location = (TextView)findViewById(R.id.tv_location);
		tv_totalPrice = (TextView)findViewById(R.id.tv_price);
		tv_freight = (TextView)findViewById(R.id.tv_freight);
		tv_cart_num = (TextView)findViewById(R.id.tv_cart_num);
		tv_cart_num_down = (TextView)findViewById(R.id.tv_cart_num_down);
		btn_submit.setOnClickListener(this);
		rl_hui.setOnClickListener(this);
		rl_address.setOnClickListener(this);
		rl_myHome.setOnClickListener(this);
		rl_btn_cart_down.setOnClickListener(this);
		rl_btn_cart.setOnClickListener(this);
	}
	
	/**
	 * Adds the same tempArray instance once per group, so every group shares one child list and a
	 * change through one group shows in all of them.
	 */
	public void initData(){
		List<String> tempArray = new ArrayList<String>();
		tempArray.add("当季优选");
		tempArray.add("缤纷水果");
		tempArray.add("五谷杂粮");
		
		for(int i=0;i<groupArray.size();i++){
			childArray.add(tempArray);
		}
	}
	
	/**
	 * Posts lat, lng, loc_type "GCJ", mobile and, when set, address as a UTF-8 form, with
	 * 30-second connect and read timeouts. It returns the body only for HTTP 200 and "" otherwise.
	 * It blocks, so it is called from ThreadGetData.
	 */
	public String getData(){
		String url = "";//商品列表接口
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SharedPreferences personal = getSharedPreferences("gps", MODE_PRIVATE);
		String lat = personal.getString("lat", "0");
		String lng = personal.getString("lng", "0");
		Log.i("devlog","----lat-->"+lat+"lng----lng-->"+lng);
		
		SharedPreferences personal2 = getSharedPreferences("user", MODE_PRIVATE);
		String tel = personal2.getString("tel", "");
		
		params.add(new BasicNameValuePair("lat", lat));
		params.add(new BasicNameValuePair("lng", lng));
		params.add(new BasicNameValuePair("loc_type", "GCJ"));
		params.add(new BasicNameValuePair("mobile", tel));
		// address stays "" until a RESULT_OK result supplies one, so the first load sends no
		// address field.
		if(!address.equals("")){
			params.add(new BasicNameValuePair("address", address));
		}
		url = "https://shop.example/api/newapp/get_data.php";
		HttpPost httpPost = new HttpPost(url);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params,HTTP.UTF_8);
			httpPost.setEntity(entity);  
			HttpClient hc = new DefaultHttpClient();
			hc.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			hc.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpResponse httpResponse = hc.execute(httpPost);  
			// Any other status falls through to return the empty result, which ThreadGetData
			// treats as a network failure.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
				result = EntityUtils.toString(httpResponse.getEntity());
				Log.i("devlog","-----result---->"+result);
				Log.i("devlog","----result的长度-->"+result.length());
				return result;
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * One image row per banner. The picture URL is put in the ImageView's tag before the view is
	 * passed to a new CanvasImageTask, which runs on every bind.
	 */
	class AdapterHeader extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public AdapterHeader(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return listItemHeader.size();
		}

		@Override
		public Object getItem(int position) {
			return listItemHeader.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_header, null);
				holder.img_header = (ImageView)convertView.findViewById(R.id.img_header);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			//根据URL加载图片（可以批量加载）
			holder.img_header.setTag(listItemHeader.get(position).get("pic").toString());
			new CanvasImageTask().execute(holder.img_header);
			return convertView;
		}
		public final class ViewHolder{
			public ImageView img_header;
		}
	}
	
	/**
	 * Draws the left menu from groupArray, groupArrayIcon and childArray. The highlighted child
	 * depends on leftGroupIndex, leftChildIndex and isClickHeader, so notifyDataSetChanged is
	 * needed after any of them changes.
	 */
	class AdapterLeft extends BaseExpandableListAdapter{
		Activity activity;
		private LayoutInflater mInflater;
		public AdapterLeft(Activity activity,Context context) {
			mInflater=LayoutInflater.from(activity);
			this.activity = activity;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childArray.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			ViewChildHolder holderChild = null;
			if(convertView == null){
				holderChild = new ViewChildHolder();
				convertView = mInflater.inflate(R.layout.item_child, null);
				holderChild.rl_left = (RelativeLayout)convertView.findViewById(R.id.rl_left);
				convertView.setTag(holderChild);
			}else{
				holderChild = (ViewChildHolder)convertView.getTag();
			}
			TextView tv_child = (TextView)convertView.findViewById(R.id.tv_child);
			//当前选中的child使用选中背景,isClickHeader为true的时候表示导航头部被点击了
			if((groupPosition == leftGroupIndex) && (childPosition == leftChildIndex) && !isClickHeader){
				tv_child.setBackgroundResource(R.drawable.menu_focus);
				// The padding is set again after each background change, in both branches.
				tv_child.setPadding(5, 5, 5, 5);
			}else{
				tv_child.setBackgroundResource(R.drawable.tv_list_child);
				tv_child.setPadding(5, 5, 5, 5);
			}
			String str = childArray.get(groupPosition).get(childPosition);
			tv_child.setText(str);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childArray.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupArray.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupArray.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			ViewGroupHolder holder = null;
			if(convertView == null){
				holder = new ViewGroupHolder();
				convertView = mInflater.inflate(R.layout.item_group,null);
				holder.tv_group = (TextView)convertView.findViewById(R.id.tv_group);
				holder.img_group = (ImageView)convertView.findViewById(R.id.img_group);
				convertView.setTag(holder);
			}else{
				holder = (ViewGroupHolder)convertView.getTag();
			}
			String str = groupArray.get(groupPosition);
			holder.tv_group.setText(str);
			// Icons share the group index with groupArray.
			holder.img_group.setImageBitmap(groupArrayIcon.get(groupPosition));
			convertView.setBackgroundColor(Color.rgb(230, 231, 235));// 设置Group的背景
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		//内部类(Group)
		public final class ViewGroupHolder{
			public TextView tv_group;
			public ImageView img_group;
		}
		
		//内部类(Child)
		public final class ViewChildHolder{
			public RelativeLayout rl_child;
			public RelativeLayout rl_left;
			public TextView tv_child;
		}
	}
	
	/**
	 * Shows the products of listItem.get(leftGroupIndex).get(leftChildIndex). It defers image
	 * loading while lv_right is scrolling and rebinds when scrolling stops.
	 */
	class AdapterRight extends BaseAdapter implements OnScrollListener{
		private ImageLoader mImageLoader;
		private LayoutInflater mInflater;
		private OnAdapterScrollListener onAdapterScrollListener;
		public void setOnAdapterScrollListener(OnAdapterScrollListener onAdapterScrollListener) {
			this.onAdapterScrollListener = onAdapterScrollListener;
		}
		private boolean isScrolling;
		public boolean isScrolling() {
			return isScrolling;
		}
		public AdapterRight(Context context){
			mInflater = LayoutInflater.from(context);
			lv_right.setOnScrollListener(this);
			RequestQueue mQueue = Volley.newRequestQueue(context);
			mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		}
		@Override
		public int getCount() {
			// Needs at least one group with at least one child, because indices 0 and 0 are read
			// as soon as lv_right asks for a count.
			return listItem.get(leftGroupIndex).get(leftChildIndex).size();
		}
		
		@Override
		public Object getItem(int position) {
			return listItem.get(leftGroupIndex).get(leftChildIndex).get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView, so each row's
			// listeners and tv_num belong to that row alone.
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_right, null);	
			holder.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
			holder.tv_unit = (TextView)convertView.findViewById(R.id.tv_unit);
			holder.tv_price = (TextView)convertView.findViewById(R.id.tv_price);
			holder.rl_add = (RelativeLayout)convertView.findViewById(R.id.rl_add);
			holder.rl_sub = (RelativeLayout)convertView.findViewById(R.id.rl_sub);
			convertView.setTag(holder);
			isLeftChildClick = false;
			final TextView tv_num = (TextView)convertView.findViewById(R.id.tv_num);//购买数量
			holder.tv_title.setText(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("goods_name")+"");
			holder.tv_price.setText(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("price")+"");
			holder.tv_unit.setText(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("unit")+"");
			ImageView img_product = (ImageView)convertView.findViewById(R.id.img_product);
			// While the list is moving only the placeholder is shown. The rebind after
			// SCROLL_STATE_IDLE then requests the real images through the Volley loader and its
			// cache.
			if(!isScrolling){
				ImageListener listener = ImageLoader.getImageListener(img_product, R.drawable.no_goods, R.drawable.no_goods);
				mImageLoader.get(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("pic").toString(), listener);	
			}else{
				img_product.setBackgroundResource(R.drawable.no_goods);
			}
			
			tv_num.setText(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("num")+"");
			holder.rl_add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The indices are read when the tap happens, not when the row was bound. Each
					// selection change rebinds the list, so they match the category shown.
					String num = listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("num").toString();
					Integer n = Integer.parseInt(num);
					n ++;
					//增加购物车数量
					cartNum ++;
					initCartNum();
					tv_num.setText(n+"");
					listItem.get(leftGroupIndex).get(leftChildIndex).get(position).put("num", n+"");
					//更新价格
					totalPrice = totalPrice + Integer.parseInt(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("price").toString());
					initPrice();
				}
			});
			holder.rl_sub.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String num = listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("num").toString();
					Integer n = Integer.parseInt(num);
					n--;
					// A row at "0" ignores the minus tap: n becomes -1 and neither the count,
					// cartNum nor totalPrice changes. From "2" the row goes to "1" and totalPrice
					// drops by one price.
					if(n >= 0){
						//减少购物车数量
						cartNum--;
						initCartNum();
					}
					if(n >= 0){
						tv_num.setText(n+"");
						listItem.get(leftGroupIndex).get(leftChildIndex).get(position).put("num", n + "");
						//更新价格
						totalPrice = totalPrice - Integer.parseInt(listItem.get(leftGroupIndex).get(leftChildIndex).get(position).get("price").toString());
						initPrice();
					}
				}
			});
			return convertView;
		}
		/**
		 * In-memory image cache for the Volley ImageLoader, keyed by the loader's cache key for
		 * each image request.
		 */
		public class BitmapCache implements ImageCache {
            private LruCache<String, Bitmap> mCache;
            public BitmapCache() {
                // The limit is 10 MiB counted in bytes, because sizeOf returns each bitmap's byte
                // size. Example: a 200x200 ARGB_8888 bitmap has 800 row bytes × 200 rows = 160,000
                // bytes.
                int maxSize = 10 * 1024 * 1024;
                mCache = new LruCache<String, Bitmap>(maxSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        return bitmap.getRowBytes() * bitmap.getHeight();
                    } 
                };
            } 
            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            } 
            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);	
            } 
        }
		/**
		 * Scroll events are passed on to the optional outside listener, and no state changes here.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

			if (onAdapterScrollListener != null) {  
				onAdapterScrollListener.onScroll(view, firstVisibleItem,visibleItemCount, totalItemCount);  
			}  
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (onAdapterScrollListener != null) {  
				onAdapterScrollListener.onScrollStateChanged(view, scrollState);  
			}
			// Only the idle state clears isScrolling and rebinds visible rows so their images
			// load. Touch scrolling and flinging both set it.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				isScrolling = false;
				notifyDataSetChanged();
			}else{
				isScrolling = true;
			}
		}
		public final class ViewHolder{
			public TextView tv_title;
			public TextView tv_num;
			public TextView tv_price;
			public TextView tv_unit;
			public ImageView img_product;
			public RelativeLayout rl_add;
			public RelativeLayout rl_sub;
		}
	}
	
	//动画缩小
	public void suo(){
		ScaleAnimation anim = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
    	anim.setDuration(500);
    	rl_suo.setAnimation(anim);        
    	anim.setFillAfter(true);
    	rl_suo.startAnimation(anim);
	}
	
	//动画放大
	public void kuo(){
		ScaleAnimation anim = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
    	anim.setDuration(200);
    	rl_suo.setAnimation(anim);        
    	anim.setFillAfter(true);
    	rl_suo.startAnimation(anim);
	}
	
	/**
	 * Handles the six views registered in initLayout, matched by reference.
	 */
	@Override
	public void onClick(View v) {
		if(v == rl_btn_cart){//点击底部显示购物车
			initCart();//初始化购物车数据
			// The panel opens only when initCart finds at least one product with a nonzero
			// quantity. Otherwise the tap has no visible effect.
			if(listCart.size()>0){
				rl_hui.setVisibility(View.VISIBLE);
				rl_cart.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
		    	rl_cart.startAnimation(anim);
		    	rl_btn_cart.setVisibility(View.GONE);
		    	suo();//动画
			}
		}else if(v == rl_btn_cart_down){//点击隐藏购物车
			//底部购物车收起，更新主页面数据
			initCartDown();
			rl_hui.setVisibility(View.GONE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
	    	rl_cart.startAnimation(anim);
	    	rl_cart.setVisibility(View.GONE);
	    	rl_btn_cart.setVisibility(View.VISIBLE);
	    	Animation animAlpha = AnimationUtils.loadAnimation(this, R.anim.push_alpha_in);
	    	rl_btn_cart.startAnimation(animAlpha);
	    	kuo();//动画
		}else if(v == rl_myHome){
			SharedPreferences personal2 = getSharedPreferences("user",MODE_PRIVATE);
			// A missing isLogin value counts as "0", so such users go to LoginActivity instead of
			// MyHomeActivity.
			String isLogin = personal2.getString("isLogin", "0");
			if(isLogin.equals("0")){
				Intent intent = new Intent();
				intent.setClass(NewProductActivity.this, LoginActivity.class);
				startActivity(intent);
				PublicUtil.animEnter(this);
			}else{
				Intent intent = new Intent();
				intent.setClass(NewProductActivity.this, MyHomeActivity.class);
				startActivity(intent);
				PublicUtil.animEnter(this);
			}
		}else if(v == rl_hui){
			//底部购物车收起，更新主页面数据
			initCartDown();
			rl_hui.setVisibility(View.GONE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
	    	rl_cart.startAnimation(anim);
	    	rl_cart.setVisibility(View.GONE);
	    	rl_btn_cart.setVisibility(View.VISIBLE);
	    	Animation animAlpha = AnimationUtils.loadAnimation(this, R.anim.push_alpha_in);
	    	rl_btn_cart.startAnimation(animAlpha);
	    	kuo();//动画
		}else if(v == btn_submit){
			SharedPreferences personal2 = getSharedPreferences("user",MODE_PRIVATE);
			String isLogin = personal2.getString("isLogin", "0");
			// While the panel is closed, listCart has not been rebuilt since the last taps on the
			// right list, so it is regenerated from listItem before the cart is checked for items.
			if(rl_btn_cart.getVisibility()==View.VISIBLE){//如果没打开购物车，先把购物车的数据初始化一下（防止直接结算的情况）
				initCart();//初始化购物车数据
			}
			if(listCart.size() <= 0){
				Toast.makeText(NewProductActivity.this, "您还没有选购商品!", 2000).show();
			}else if(!isLogin.equals("1")){
				Intent intent = new Intent();
				intent.putExtra("product", "1");
				intent.setClass(NewProductActivity.this, LoginActivity.class);
				startActivity(intent);
				PublicUtil.animEnter(NewProductActivity.this);
			}
			else{
				// Assigns references, so ProductActivity works on this very cart list. Request
				// code 1 is used for this launch, and a result code of 1 is handled in
				// onActivityResult.
				ProductActivity.listCart = listCart;
				ProductActivity.totalPrice = totalPrice;
				ProductActivity.cartNum = cartNum;
				Intent intent = new Intent();
				intent.setClass(NewProductActivity.this, CheckOrderActivity.class);
				startActivityForResult(intent, 1);
				PublicUtil.animEnter(this);
			}
		}
	}
}
