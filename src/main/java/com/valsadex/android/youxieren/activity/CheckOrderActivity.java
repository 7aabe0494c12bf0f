/*
 * Order confirmation screen that shows the cart kept in ProductActivity's static fields, lets the
 * user change quantities, apply a coupon and a red packet, and sends the order. onCreate binds the
 * fixed views, then initCart shows count and subtotal, then initList adds a header and a footer
 * form to the list and prefills the contact fields from TypeActivity or the "user" preferences.
 * Every price change recomputes the payable total in tv_real_total_price from
 * ProductActivity.totalPrice, redpaper, CouPonActivity's static price and cut, and Constant.full
 * and Constant.freight. Submitting validates the form, builds a nested goods list and posts it on
 * a background thread; the reply is handled back on the UI thread.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.Constant;
import com.valsadex.android.youxieren.util.PublicUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back bar, both submit controls, and the coupon and red packet
 * rows; those two rows open picker screens whose results come back through onActivityResult.
 */
@SuppressWarnings("deprecation")
public class CheckOrderActivity extends Activity implements OnClickListener {

	private LinearLayout ll_back;
	private TextView tv_real_total_price;
	private TextView tv_count;
	private TextView tv_total_price;
	private ListView lv_order;
	private LinearLayout ll_submit;
	/**
	 * Adapter over ProductActivity.listCart; kept as a field so the subtract handler can call
	 * notifyDataSetChanged after it removes a row.
	 */
	public MyAdapterRight adapterRight;

	private EditText et_person;
	private EditText et_address;
	private EditText et_remark;
	private EditText et_tel;

	private LinearLayout ll_coupon;
	private TextView tv_coupon_value;
	private TextView tv_coupon_info;
	private TextView tv_full;

	private String coupon;

	private TextView tv_freight;
	/**
	 * Configured shipping fee as text, set from Constant.freight in initList and never changed
	 * afterwards, so waiving shipping only changes what tv_freight shows and what submit sends.
	 */
	String freight = "0";

	private Button btn_submit;
	
	/**
	 * Set true only when a coupon result arrives and never reset; from then on the quantity
	 * handlers and submit take the coupon threshold and cut into account.
	 */
	private Boolean isCoupon_you = false;//优惠券是否已使用
	private Boolean isCoupon_yong = false;//优惠券可否使用
	
	private Boolean isRedpaper = false;
	private TextView tv_redpaper;
	
	/**
	 * Red packet amount picked in ChooseRedpaperActivity; stays 0.0 until one is chosen and is
	 * subtracted from the subtotal before the coupon and free-shipping checks.
	 */
	private Double redpaper = 0.0;
	private Double total_price_redpaper = 0.0;
	/**
	 * Sent as redpaper_id by submit; keeps its default "0" until a red packet result arrives.
	 */
	private String redpaperId = "0";
	private double p = 0;
	public static String timeLeft = "", timeRight = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart);
		// Result code 1 is set up front and nothing here sets another, so the caller gets 1
		// however this screen closes.
		setResult(1);
		// initLayout has to run first, because initCart and initList write to tv_count,
		// tv_real_total_price and lv_order, which it binds.
		initLayout();
		initCart();
		initList();
	}

	public void initCart() {
		tv_count.setText(String.valueOf(ProductActivity.cartNum));
		// The "###" pattern prints whole numbers only, rounding half-even, so 25.6 shows as 26 and
		// 12.5 as 12.
		DecimalFormat df = new DecimalFormat("###");
		tv_total_price.setText(String.valueOf(df
				.format(ProductActivity.totalPrice)) + "元");
	}

	public void initList() {
		DecimalFormat df = new DecimalFormat("###");
		adapterRight = new MyAdapterRight(this);
		View viewHead = LayoutInflater.from(this).inflate(
				R.layout.item_cart_head, null);
		View viewFooter = LayoutInflater.from(this).inflate(
				R.layout.item_cart_footer, null);

		// The contact, coupon, red packet and freight views live in the footer, so they are looked
		// up on viewFooter rather than on the activity.
		et_person = (EditText) viewFooter.findViewById(R.id.et_person);
		et_address = (EditText) viewFooter.findViewById(R.id.et_address);
		et_remark = (EditText) viewFooter.findViewById(R.id.et_remark);
		et_tel = (EditText) viewFooter.findViewById(R.id.et_tel);

		ll_coupon = (LinearLayout) viewFooter.findViewById(R.id.ll_coupon);
		tv_coupon_value = (TextView) viewFooter
				.findViewById(R.id.tv_coupon_value);
		tv_coupon_info = (TextView) viewFooter
				.findViewById(R.id.tv_coupon_info);
		// Unlike the footer views around it, btn_submit belongs to the activity layout.
		btn_submit = (Button) findViewById(R.id.btn_submit);
		
		ll_redpaper = (LinearLayout) viewFooter.findViewById(R.id.ll_redpaper);
		tv_redpaper = (TextView) viewFooter.findViewById(R.id.tv_redpaper_value);
		
		tv_full = (TextView) viewFooter.findViewById(R.id.tv_full);
		tv_freight = (TextView) viewFooter.findViewById(R.id.tv_freightcost);

		// Initial payable total before any red packet or coupon: shipping is waived once the
		// subtotal reaches Constant.full. With full 50 and freight 5, a subtotal of 40 shows 45元
		// and freight 5元; a subtotal of 60 shows 60元 and 0元.
		tv_full.setText("（满" + Constant.full + "免）");
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		freight = String.valueOf(Constant.freight);
		tv_freight.setText(freight + "元");
		if (ProductActivity.totalPrice >= Constant.full) {
			tv_real_total_price.setText(String.valueOf(df
					.format(ProductActivity.totalPrice)) + "元");
			tv_freight.setText("0元");
		} else {
			tv_real_total_price.setText(String.valueOf(df
					.format(ProductActivity.totalPrice
							+ Double.parseDouble(freight))) + "元");
			tv_freight.setText(freight + "元");
		}
		ll_redpaper.setOnClickListener(this);
		ll_coupon.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		lv_order.addHeaderView(viewHead);
		lv_order.addFooterView(viewFooter);
		lv_order.setAdapter(adapterRight);

		
		// The "(上次使用)" marker and everything after it is cut from the address; since the test is
		// index > 0, a marker at position 0 is left in place.
		int index = TypeActivity.address.indexOf("(上次使用)");
		if(index > 0){
			String newStr = TypeActivity.address.substring(0, index);
			et_address.setText(newStr);
		}else{
			et_address.setText(TypeActivity.address);
		}
		// The placeholder remark is replaced with an empty field so it is not sent as a real
		// remark.
		if(TypeActivity.remark.equals("暂无备注")){
			et_remark.setText("");
		}else{
			et_remark.setText(TypeActivity.remark);
		}
		
		// Name and phone come from TypeActivity when it has them, otherwise from the "user"
		// preferences, falling back to empty.
		if(TypeActivity.name.length() > 0){
			et_person.setText(TypeActivity.name);
		}else{
			et_person.setText(sp.getString("name", ""));
		}
		
		if(TypeActivity.tel.length() > 0){
			et_tel.setText(TypeActivity.tel);
		}else{
			et_tel.setText(sp.getString("tel", ""));
		}
	}

	public void initLayout() {
		tv_real_total_price = (TextView) findViewById(R.id.tv_real_total_price);
		tv_count = (TextView) findViewById(R.id.tv_count);
		lv_order = (ListView) findViewById(R.id.lv_order);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		tv_total_price = (TextView) findViewById(R.id.tv_total_price);
		ll_submit = (LinearLayout) findViewById(R.id.ll_submit);

		ll_back.setOnClickListener(this);
		ll_submit.setOnClickListener(this);
	}

	/**
	 * Dispatches by comparing the clicked view with the stored fields, so ll_coupon and
	 * ll_redpaper must already be bound by initList.
	 */
	public void onClick(View v) {
		if (v == ll_back) {
			finish();
			PublicUtil.animBack(this);
		} else if (v == ll_submit || v == btn_submit) {
			// Submit is greyed out and both submit controls are made unclickable before
			// validation, so a second tap cannot send a second order; every failing branch below
			// restores them, as toRed does after a failed request.
			btn_submit.setTextColor(Color.rgb(62, 62, 62));
			btn_submit.setBackgroundResource(R.drawable.et_check_grey);
			btn_submit
					.setPadding(PublicUtil.dip2px(this, 5),
							PublicUtil.dip2px(this, 5),
							PublicUtil.dip2px(this, 5),
							PublicUtil.dip2px(this, 5));
			btn_submit.setClickable(false);
			ll_submit.setClickable(false);

			String person = et_person.getText().toString().trim();
			String address = et_address.getText().toString().trim();
			String tel = et_tel.getText().toString().trim();
			// Checks run in order: person, address, tel, then phone format through
			// PublicUtil.isMobile; the first one that fails shows its toast and re-enables submit.
			if (person.length() <= 0) {
				Toast.makeText(getApplicationContext(), "请填写联系人", 1000).show();
				btn_submit.setTextColor(Color.rgb(233, 41, 73));
				btn_submit.setBackgroundResource(R.drawable.et_check);
				btn_submit.setPadding(PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5));
				btn_submit.setClickable(true);
				ll_submit.setClickable(true);
			} else if (address.length() <= 0) {
				Toast.makeText(getApplicationContext(), "请填写配送地址", 1000)
						.show();
				btn_submit.setTextColor(Color.rgb(233, 41, 73));
				btn_submit.setBackgroundResource(R.drawable.et_check);
				btn_submit.setPadding(PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5));
				btn_submit.setClickable(true);
				ll_submit.setClickable(true);
			} else if (tel.length() <= 0) {
				Toast.makeText(getApplicationContext(), "请填写联系电话", 1000)
						.show();
				btn_submit.setTextColor(Color.rgb(233, 41, 73));
				btn_submit.setBackgroundResource(R.drawable.et_check);
				btn_submit.setPadding(PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5));
				btn_submit.setClickable(true);
				ll_submit.setClickable(true);
			} else if (!PublicUtil.isMobile(tel)) {
				Toast.makeText(getApplicationContext(), "请填写正确的联系电话", 1000)
						.show();
				btn_submit.setTextColor(Color.rgb(233, 41, 73));
				btn_submit.setBackgroundResource(R.drawable.et_check);
				btn_submit.setPadding(PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5));
				btn_submit.setClickable(true);
				ll_submit.setClickable(true);
			} else {
				// Builds goods_list as nested pairs of goods_id and num; two items with goods_id 7
				// num 2 and goods_id 9 num 1 give [[7,2],[9,1]].
				StringBuffer sb = new StringBuffer();
				sb.append("[");
				for (int i = 0; i < ProductActivity.listCart.size(); i++) {
					sb.append("[");
					sb.append(ProductActivity.listCart.get(i).get("goods_id") + ",");
					sb.append(ProductActivity.listCart.get(i).get("num") + "]");
					if (i == ProductActivity.listCart.size() - 1) {
						sb.append("]");
					} else {
						sb.append(",");
					}
				}
				submit(sb, person, address, tel);
			}
		}else if(v == ll_coupon){
			// Request code 1 opens the coupon picker; onActivityResult tells the results apart by
			// result code.
			Intent intent = new Intent();
			intent.setClass(this, CouPonActivity.class);
			startActivityForResult(intent, 1); 
			PublicUtil.animEnter(this);
		}else if(v == ll_redpaper){
				// Request code 2 opens the red packet picker.
				Intent intent = new Intent();
				intent.setClass(this, ChooseRedpaperActivity.class);
				startActivityForResult(intent, 2); 
				PublicUtil.animEnter(this);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (resultCode) {// resultCode为回传的标记
		case 1:{
			// The coupon code comes in the "coupon" extra, while its threshold and cut are read
			// from CouPonActivity's static price and cut, which must parse as integers.
			coupon = data.getExtras().getString("coupon");
			tv_coupon_value.setText(coupon + "（满" + CouPonActivity.price + "减"
					+ CouPonActivity.cut + "元）");

			isCoupon_you = true;
			DecimalFormat df = new DecimalFormat("###");
			// The coupon applies only if the subtotal minus the red packet reaches the threshold.
			// Subtotal 100, red packet 10, coupon 满80减20, full 50: 90 ≥ 80 and 100-10-20 = 70 ≥
			// 50, so 70元 is shown and updateFreight shows 0元.
			if (ProductActivity.totalPrice - redpaper >= Integer
					.parseInt(CouPonActivity.price)) {
				isCoupon_yong = true;
				tv_total_price.setText(String.valueOf(df
						.format(ProductActivity.totalPrice)) + "元");
				if ((ProductActivity.totalPrice - redpaper
						- Integer.parseInt(CouPonActivity.cut) >= Constant.full)) {
					tv_real_total_price
							.setText(String.valueOf(df
									.format(ProductActivity.totalPrice
											- redpaper
											- Integer
													.parseInt(CouPonActivity.cut))
									+ "元"));
					updateFreight();
				} else {
					tv_real_total_price
							.setText(String.valueOf(df
									.format(ProductActivity.totalPrice
											- redpaper
											- Integer
													.parseInt(CouPonActivity.cut)
											+ Double.parseDouble(freight)))
									+ "元");
					updateFreight();
				}
			} else {
				// isCoupon_you has already been set above, so submit checks the threshold again
				// before it sends the code.
				Toast.makeText(getApplicationContext(), "未达到优惠券使用条件！", 2000).show();
			}
		}
			break;
		case 2:{
			// "isBack" equal to "0" means a red packet was picked; any other value leaves all
			// state untouched.
			if(data.getExtras().getString("isBack").equals("0")){
				redpaper = Double.parseDouble(data.getExtras().getString("redpaper"));
				redpaperId = data.getExtras().getString("redpaperId");
				//首先判断找到的红包是否比商品总额多，若是多的话，总共花费为零
				if(redpaper > 0){
					// This local p is separate from the field p; the goods amount is floored at
					// zero, so subtotal 30 with red packet 50 gives p = 0.
					double p = ProductActivity.totalPrice - redpaper;
					p = p>0 ? p:0;
					tv_redpaper.setText(redpaper.intValue() + "元（仅抵扣商品金额）");
					// The coupon threshold is checked against the amount left after the red
					// packet; on failure the coupon text is cleared and no cut is taken. Subtotal
					// 120, red packet 20, coupon 满80减10, full 50: p = 100 ≥ 80 gives 90,
					// updateFreight sees 120-20-10 = 90 ≥ 50 and returns 0, so 90元 is shown.
					if(p < Double.parseDouble(CouPonActivity.price)){
						Toast.makeText(getApplicationContext(), "未达到优惠券使用条件！", 2000).show();
						tv_coupon_value.setText("");
					}else{
						p = p - Double.parseDouble(CouPonActivity.cut);
					}
					double freightNow = updateFreight();//根据当前价格重新计算运费
					DecimalFormat df = new DecimalFormat("###");
					tv_real_total_price.setText(String.valueOf(df
							.format(freightNow + p))
							+ "元");
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Sets the field p to 0.0 when the red packet is larger than the cart subtotal; otherwise p is
	 * left as it was.
	 */
	public void isRedPaperTrue(Double redpaper){
		if(redpaper > ProductActivity.totalPrice){
			p = 0.0;
		}
	}
	
	/** 显示当前运费并返回它；freight保持配置的运费，数量变化和提交时仍要用到 */
	public double updateFreight() {
		// Subtotal 60, no red packet, cut 5, full 50: 55 ≥ 50, so 0 is shown and returned; with
		// cut 15 the amount is 45 and the configured freight is returned. CouPonActivity.cut must
		// parse as a number even before any coupon is picked.
		if ((ProductActivity.totalPrice - redpaper - Double.parseDouble(CouPonActivity.cut) >= Constant.full)) {//针对满减来弄的
			tv_freight.setText("0元");
			return 0;
		} else {
			tv_freight.setText(freight + "元");
			return Double.parseDouble(freight);
		}
	}
	/**
	 * Called on the UI thread when the order request fails; it repeats the restore each failing
	 * validation branch in onClick performs.
	 */
	public void toRed() {
		// 恢复提交按钮为可点击状态
		btn_submit.setTextColor(Color.rgb(233, 41, 73));
		btn_submit.setBackgroundResource(R.drawable.et_check);
		btn_submit
				.setPadding(PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5),
						PublicUtil.dip2px(this, 5));
		btn_submit.setClickable(true);
		ll_submit.setClickable(true);
	}

	public void submit(StringBuffer sb, String name, String address, String tel) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		// mobile is the account number stored under "tel" in preferences, defaulting to "0"; it is
		// separate from the contact tel typed into the form.
		String phone = sp.getString("tel", "0");
		params.add(new BasicNameValuePair("mobile", phone));
		params.add(new BasicNameValuePair("goods_list", sb.toString()));
		DecimalFormat df = new DecimalFormat("###");
		// amount is the raw cart subtotal in whole numbers, before red packet, coupon or freight;
		// those travel separately as redpaper_id, code and freight.
		params.add(new BasicNameValuePair("amount", String.valueOf(df.format(ProductActivity.totalPrice))));
		params.add(new BasicNameValuePair("redpaper_id",redpaperId));
		
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("tel", tel));
		params.add(new BasicNameValuePair("remark", et_remark.getText().toString().trim()+""));
		// The same address marker initList removes is stripped again, since the field can still
		// contain it when the user types it back in.
		int index = address.indexOf("(上次使用)");
		if(index > 0){
			String newStr = address.substring(0, index);
			params.add(new BasicNameValuePair("address", newStr));
		}else{
			params.add(new BasicNameValuePair("address", address));
		}
		// The code is sent only if a coupon was picked and the raw subtotal meets its threshold.
		// Freight is "0" when subtotal minus red packet and cut reaches Constant.full, or the
		// subtotal is below 1; e.g. 100 - 10 - 20 = 70 ≥ 50 sends 0.
		if(ProductActivity.totalPrice >= Integer
				.parseInt(CouPonActivity.price)&&isCoupon_you){
			params.add(new BasicNameValuePair("code", coupon));
			if ((ProductActivity.totalPrice - redpaper
					- Integer.parseInt(CouPonActivity.cut) >= Constant.full)||ProductActivity.totalPrice < 1) {
				params.add(new BasicNameValuePair("freight", "0"));
			} else {
				params.add(new BasicNameValuePair("freight", freight));
			}
		}else{
			// Without a coupon the same rule holds with no cut: subtotal 45, no red packet, full
			// 50 sends the configured freight.
			if((ProductActivity.totalPrice - redpaper >= Constant.full)||ProductActivity.totalPrice < 1){
				params.add(new BasicNameValuePair("freight", "0"));
			}else{
				params.add(new BasicNameValuePair("freight", freight));
			}
		}
	
		String url = "http://shop.example/api/weixin/place_order.php";
		final HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=utf-8");
		// 网络请求在子线程中执行，结果回到主线程处理；请求失败时result为空串
		new Thread() {
			public void run() {
				String answer = "";
				try {
					// 设置字符集
					HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
					// 设置参数实体
					httpPost.setEntity(entity);
					// 获取HttpClient对象
					HttpClient httpClient = new DefaultHttpClient();
					// 连接超时
					httpClient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
					// 读取超时
					httpClient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 30000);
					// 获取HttpResponse实例
					HttpResponse httpResp = httpClient.execute(httpPost);

					// 判断是够请求成功
					if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 获取返回的数据
						answer = EntityUtils.toString(httpResp.getEntity());
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Copied into a final local so the Runnable posted to the UI thread can capture
				// it.
				final String result = answer;
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							Log.i("xulei", "----1111result-->" + result);
							// An empty or non-JSON body throws JSONException and ends in the same
							// toast and toRed path as a reply whose success is not "1".
							JSONObject jsonData = new JSONObject(result);

							// On "1" the success screen opens and this activity finishes; the
							// statics in ProductActivity are left as they are here.
							if (jsonData.getString("success").equals("1")) {
								Intent intent = new Intent();
								intent.setClass(CheckOrderActivity.this, SuccessOrderActivity.class);
								startActivity(intent);
								PublicUtil.animEnter(CheckOrderActivity.this);
								finish();
							} else {
								Toast.makeText(getApplicationContext(), "网络不给力！请重新提交！",
										2000).show();
								toRed();
							}
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "网络不给力！请重新提交！",
									2000).show();
							toRed();
							e.printStackTrace();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Renders one row per entry of ProductActivity.listCart; its add and subtract controls change
	 * that row's "num", the shared totalPrice and the totals on screen directly instead of going
	 * through the activity.
	 */
	class MyAdapterRight extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapterRight(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return ProductActivity.listCart.size();
		}

		public Object getItem(int position) {
			return ProductActivity.listCart.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so each row's
			// listeners are bound to their own position and views.
			View view = mInflater.inflate(R.layout.item_right, null);

			final ImageView img_add = (ImageView) view
					.findViewById(R.id.img_add);
			final ImageView img_sub = (ImageView) view
					.findViewById(R.id.img_sub);

			final LinearLayout ll_add = (LinearLayout) view
					.findViewById(R.id.ll_add);
			final LinearLayout ll_sub = (LinearLayout) view
					.findViewById(R.id.ll_sub);

			final TextView tv_title = (TextView) view
					.findViewById(R.id.tv_title);
			final TextView tv_price = (TextView) view
					.findViewById(R.id.tv_price);
			final TextView tv_num = (TextView) view.findViewById(R.id.tv_num);

			img_sub.setVisibility(View.VISIBLE);
			ll_sub.setVisibility(View.VISIBLE);
			tv_num.setVisibility(View.VISIBLE);

			tv_title.setText(ProductActivity.listCart.get(position).get("goods_name").toString());
			tv_price.setText("￥"
					+ ProductActivity.listCart.get(position).get("price"));
			tv_num.setText(ProductActivity.listCart.get(position).get("num").toString());
			ll_add.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Adding reads the count from tv_num, stores count + 1 back in the row map as
					// a string, and adds the row's integer price to totalPrice; cartNum is not
					// changed because the row stays.
					if(isCoupon_you){
						int num = Integer.parseInt(tv_num.getText().toString());
						tv_num.setText(++num + "");
						ProductActivity.listCart.get(position).put("num", num + "");
						ProductActivity.totalPrice = ProductActivity.totalPrice
								+ Integer.parseInt(ProductActivity.listCart
										.get(position).get("price").toString());
						Double total_price_new = ProductActivity.totalPrice-redpaper;
						total_price_new = total_price_new>0 ? total_price_new:0;
						// With a coupon, the amount after the red packet, floored at zero, is
						// re-checked against the threshold. Subtotal 70 plus a 20 item, no red
						// packet, coupon 满80减10, full 50: 90 ≥ 80 and 90 - 10 = 80 ≥ 50, so 80元
						// with 0元 freight.
						if (total_price_new >= Integer
								.parseInt(CouPonActivity.price)) {
							isCoupon_yong = true;
							DecimalFormat df = new DecimalFormat("###");
							tv_total_price.setText(String.valueOf(df
									.format(ProductActivity.totalPrice))
									+ "元");
							if (total_price_new
									- Integer
											.parseInt(CouPonActivity.cut) >= Constant.full) {
								tv_real_total_price
										.setText(String
												.valueOf(df.format(total_price_new
												- Integer
														.parseInt(CouPonActivity.cut)))
												+ "元");
								tv_freight.setText("0元");
							} else {
								tv_real_total_price
										.setText(String
												.valueOf(df.format(total_price_new
														- Integer
																.parseInt(CouPonActivity.cut)
														+ Double.parseDouble(freight)))
												+ "元");
								tv_freight.setText(freight + "元");
							}
						} else {
							// Below the threshold a toast is shown and no cut is taken, but the
							// coupon stays applied for later changes.
							Toast.makeText(getApplicationContext(),
									"未达到优惠券使用条件！", 2000).show();
							DecimalFormat df = new DecimalFormat("###");
							tv_total_price.setText(String.valueOf(df
									.format(ProductActivity.totalPrice))
									+ "元");
							if (total_price_new >= Constant.full) {
								tv_real_total_price
										.setText(String
												.valueOf(df.format(total_price_new
												))
												+ "元");
								tv_freight.setText("0元");
							} else {
								tv_real_total_price
										.setText(String
												.valueOf(df.format(total_price_new
														+ Double.parseDouble(freight)))
												+ "元");
								tv_freight.setText(freight + "元");
							}
						}
					}else{
						int num = Integer.parseInt(tv_num.getText().toString());
						tv_num.setText(++num + "");
						ProductActivity.listCart.get(position).put("num", num + "");
						ProductActivity.totalPrice = ProductActivity.totalPrice
								+ Integer.parseInt(ProductActivity.listCart
										.get(position).get("price").toString());
						Double total_price_new = ProductActivity.totalPrice-redpaper;
						total_price_new = total_price_new>0 ? total_price_new:0;
						DecimalFormat df = new DecimalFormat("###");
						tv_total_price.setText(String.valueOf(df
								.format(ProductActivity.totalPrice))
								+ "元");
						// Without a coupon, only the free-shipping rule applies to the amount
						// after the red packet.
						if (total_price_new >= Constant.full) {
							tv_real_total_price.setText(String.valueOf(df
									.format(total_price_new))
									+ "元");
							tv_freight.setText("0元");
						} else {
							tv_real_total_price.setText(String
									.valueOf(df.format(total_price_new
											+ Double.parseDouble(freight)))
									+ "元");
							tv_freight.setText(freight + "元");
						}
					}
				}
			});
			ll_sub.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int num = Integer.parseInt(tv_num.getText().toString()
							.trim());
					// At count 1 the row is removed instead of going to 0, which also lowers
					// cartNum.
					if (num == 1) {
						if (ProductActivity.listCart.size() == 1) {
							// finish only schedules closing, so the remove and reset lines after
							// it still run; totalPrice goes straight to 0 because the cart is now
							// empty.
							finish();
							ProductActivity.listCart.remove(position);
							ProductActivity.cartNum = ProductActivity.cartNum - 1;
							ProductActivity.totalPrice = 0;
							PublicUtil.animBack(CheckOrderActivity.this);
						} else {
							// The price is read at position before the row is removed at the end
							// of this branch; removing first would read the following row's price.
							ProductActivity.cartNum = ProductActivity.cartNum - 1;
							ProductActivity.totalPrice = ProductActivity.totalPrice
									- Integer.parseInt(ProductActivity.listCart
											.get(position).get("price").toString());
							DecimalFormat df = new DecimalFormat("###");
							tv_total_price.setText(String.valueOf(df
									.format(ProductActivity.totalPrice))
									+ "元");
							tv_count.setText(String
									.valueOf(ProductActivity.cartNum));
							Double total_price_new = ProductActivity.totalPrice-redpaper;
							total_price_new = total_price_new>0 ? total_price_new:0;
							if (total_price_new >= Constant.full) {
								tv_real_total_price.setText(String.valueOf(df
										.format(total_price_new))
										+ "元");
								tv_freight.setText("0元");
							} else {
								tv_real_total_price
										.setText(String
												.valueOf(df.format(total_price_new
														+ Double.parseDouble(freight)))
												+ "元");
								tv_freight.setText(freight + "元");
							}
							ProductActivity.listCart.remove(position);
							// Rows after the removed one shift up, so the list is redrawn to
							// rebind positions.
							adapterRight.notifyDataSetChanged();
						}
					} else {
						// Count above 1: totalPrice is lowered first, then the count is
						// decremented in every branch; only the displayed totals depend on whether
						// a coupon is applied.
						if(isCoupon_you){
							ProductActivity.totalPrice = ProductActivity.totalPrice
									- Integer.parseInt(ProductActivity.listCart
											.get(position).get("price").toString());
							DecimalFormat df = new DecimalFormat("###");
							Double total_price_new = ProductActivity.totalPrice-redpaper;
							total_price_new = total_price_new>0 ? total_price_new:0;
							
							// Subtotal 100 minus a 20 item, no red packet, coupon 满80减10, full 50:
							// 80 ≥ 80, so 80 - 10 = 70 ≥ 50 shows 70元 and 0元 freight.
							if (total_price_new >= Integer
									.parseInt(CouPonActivity.price)) {
								tv_total_price.setText(String.valueOf(df
										.format(ProductActivity.totalPrice))
										+ "元");
								num--;
								ProductActivity.listCart.get(position).put("num",
										num + "");
								tv_num.setText(num + "");
								if (total_price_new
										- Integer
												.parseInt(CouPonActivity.cut) >= Constant.full) {
									tv_real_total_price
											.setText(String
													.valueOf(df.format(total_price_new
													- Integer
															.parseInt(CouPonActivity.cut)))
													+ "元");
									tv_freight.setText("0元");
								} else {
									tv_real_total_price
											.setText(String
													.valueOf(df.format(total_price_new
															- Integer
																	.parseInt(CouPonActivity.cut)
															+ Double.parseDouble(freight)))
													+ "元");
									tv_freight.setText(freight + "元");
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"未达到优惠券使用条件！", 2000).show();
								tv_total_price.setText(String.valueOf(df
										.format(ProductActivity.totalPrice))
										+ "元");
								num--;
								ProductActivity.listCart.get(position).put("num",
										num + "");
								tv_num.setText(num + "");
								if (total_price_new >= Constant.full) {
									tv_real_total_price.setText(String
											.valueOf(df.format(total_price_new))
											+ "元");
									tv_freight.setText("0元");
								} else {
									tv_real_total_price
											.setText(String
													.valueOf(df.format(total_price_new
															+ Double.parseDouble(freight)))
													+ "元");
									tv_freight.setText(freight + "元");
								}
							}
						}else{
							ProductActivity.totalPrice = ProductActivity.totalPrice
									- Integer.parseInt(ProductActivity.listCart
											.get(position).get("price").toString());
							DecimalFormat df = new DecimalFormat("###");
							tv_total_price.setText(String.valueOf(df
									.format(ProductActivity.totalPrice))
									+ "元");
							num--;
							ProductActivity.listCart.get(position).put("num",
									num + "");
							tv_num.setText(num + "");
							Double total_price_new = ProductActivity.totalPrice-redpaper;
							total_price_new = total_price_new>0 ? total_price_new:0;
							
							// Without a coupon, the free-shipping rule is applied to the amount
							// after the red packet, floored at zero.
							if (total_price_new >= Constant.full) {
								tv_real_total_price.setText(String.valueOf(df
										.format(total_price_new))
										+ "元");
								tv_freight.setText("0元");
							} else {
								tv_real_total_price
										.setText(String
												.valueOf(df.format(total_price_new
														+ Double.parseDouble(freight)))
												+ "元");
								tv_freight.setText(freight + "元");
							}
						}
					}
				}
			});

			return view;
		}
	}

	/**
	 * Red packet row in the footer, bound in initList and compared against in onClick.
	 */
	private LinearLayout ll_redpaper;

}
