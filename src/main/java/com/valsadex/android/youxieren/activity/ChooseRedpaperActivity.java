/*
 * Lets the user pick a red-packet coupon from a list and returns the choice to the calling
 * activity. onCreate binds the views and starts ThreadRedpaper, which fetches and parses the
 * coupon JSON off the main thread and hands the list to handlerRedpaper. The handler stores the
 * list in the shared static Constant.listRedpaper and attaches AdapterRedpaper, which renders rows
 * straight from that static list. The chosen row index is kept in Constant.listRedpaperIndex, so
 * the checked row is still marked on a later visit. Picking a coupon or picking none both finish
 * with result code 2.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.Constant;
import com.valsadex.android.youxieren.util.PublicUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseRedpaperActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_no,rl_back;
	private ListView lv_redpaper;
	private AdapterRedpaper adapterRedpaper;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_redpaper);
        
        initLayout();
        // Started after initLayout because the handler's success path calls initListView, which
        // needs lv_redpaper already bound.
        new Thread(new ThreadRedpaper()).start();
    }

    /**
     * Created as a field on the main thread, so handleMessage runs there and may touch views; what
     * 1 carries the parsed list in obj, and any other value means the fetch or parse failed.
     */
    Handler handlerRedpaper = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Published to the shared static before the adapter is built, since the adapter
                // and the click listener both read Constant.listRedpaper rather than a list of
                // their own.
                Constant.listRedpaper = (List<HashMap<String, Object>>) msg.obj;
                initListView();
            } else {
                Toast.makeText(getApplicationContext(), "网络不给力，请稍后再试！", 2000).show();
            }
        }
    };

    // 红包列表：取自红包页面同一接口
    class ThreadRedpaper implements Runnable {
        public void run() {
            try {
                // The text returned by RedPaperActivity.getRedPaper is parsed whole; anything that
                // is not a JSON object throws JSONException and ends in the failure message.
                JSONObject jsonResult = new JSONObject(RedPaperActivity.getRedPaper(ChooseRedpaperActivity.this));
                if (!jsonResult.getString("success").equals("1")) {
                    handlerRedpaper.sendEmptyMessage(-1);
                    return;
                }
                // The data field is itself a JSON-encoded string, so it is parsed a second time
                // before the list array is read.
                JSONArray jsonArray = new JSONObject(jsonResult.getString("data")).getJSONArray("list");
                List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonList = jsonArray.getJSONObject(i);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // Every row must carry all nine keys: getString throws on a missing one, which
                    // aborts the whole list rather than skipping the row. Values are kept as
                    // strings, so color is converted later by the adapter.
                    for (String key : new String[] { "id", "status", "title", "amount", "content", "content2", "overtime", "info", "color" }) {
                        map.put(key, jsonList.getString(key));
                    }
                    list.add(map);
                }
                Message.obtain(handlerRedpaper, 1, list).sendToTarget();
            } catch (JSONException e) {
                handlerRedpaper.sendEmptyMessage(-1);
            }
        }
    }
    
    
    public void initListView(){
    	adapterRedpaper=new AdapterRedpaper(this);
    	lv_redpaper.setAdapter(adapterRedpaper);
    }
    
    public void initLayout(){
    	rl_no=(RelativeLayout)findViewById(R.id.rl_no);
    	rl_back=(RelativeLayout)findViewById(R.id.rl_back);
    	lv_redpaper=(ListView)findViewById(R.id.lv_redpaper);
    	
    	
    	lv_redpaper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {
    			// Status "0" marks a coupon whose conditions are not met; the row cannot be chosen
    			// and the previous index is kept.
    			if(Constant.listRedpaper.get(position).get("status").toString().equals("0")){
    				Toast.makeText(ChooseRedpaperActivity.this, "您未达到使用该优惠券的使用条件!", 2000).show();
    			}else{
    				// Storing the position lets the adapter draw this row as checked the next time
    				// the list is shown.
    				Constant.listRedpaperIndex=position;
    				setResult(2, new Intent().putExtra("isBack", "0")
    						.putExtra("redpaper", Constant.listRedpaper.get(position).get("amount").toString())
    						.putExtra("redpaperId", Constant.listRedpaper.get(position).get("id").toString()));
    				finish();
    				PublicUtil.animBack(ChooseRedpaperActivity.this);
    			}
    		}
		});
    	
    	rl_no.setOnClickListener(this);
    	rl_back.setOnClickListener(this);
    }
    
    
	@Override
	public void onClick(View v) {
		// Back finishes without setResult, so the caller gets the default canceled result and the
		// stored index is left unchanged.
		if(v==rl_back){
			finish();
			PublicUtil.animBack(this);
		}else if(v==rl_no){
			// Index -1 never equals a list position, so no row is shown as checked afterwards.
			Constant.listRedpaperIndex=-1;
			setResult(2, new Intent().putExtra("isBack", "0").putExtra("redpaper", "0").putExtra("redpaperId", "0"));
			finish();
			PublicUtil.animBack(this);
		}
	}
	
	
	/**
	 * Reads Constant.listRedpaper on every call, so getCount and getView follow whatever that
	 * static holds when the ListView asks.
	 */
	class AdapterRedpaper extends BaseAdapter {

		private LayoutInflater mInflater;

		public AdapterRedpaper(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return Constant.listRedpaper.size();
		}

		@Override
		public Object getItem(int position) {
			return Constant.listRedpaper.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("xulei", "-----chooseRedpaper---position-->"+position);
			final ViewHolder holder;
			// Rows are recycled: a fresh view is inflated and its children looked up once, then
			// the holder is stored as the tag so a reused convertView skips findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_choose_redpaper,null);
				holder.rl_color = (RelativeLayout) convertView.findViewById(R.id.rl_color);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_content2 = (TextView) convertView.findViewById(R.id.tv_content2);
				holder.tv_overtime = (TextView) convertView.findViewById(R.id.tv_overtime);
				holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
				holder.tv_yuan = (TextView) convertView.findViewById(R.id.tv_yuan);
				holder.img_radio = (ImageView) convertView.findViewById(R.id.img_radio);
				holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_title.setText(Constant.listRedpaper.get(position).get("title").toString());
			holder.tv_price.setText(Constant.listRedpaper.get(position).get("amount").toString());
			holder.tv_content.setText(Constant.listRedpaper.get(position).get("content").toString());
			holder.tv_content2.setText(Constant.listRedpaper.get(position).get("content2").toString());
			holder.tv_overtime.setText(Constant.listRedpaper.get(position).get("overtime").toString());
			holder.tv_info.setText(Constant.listRedpaper.get(position).get("info").toString());
			// The color string is parsed as a signed decimal ARGB int, e.g. "-16777216" gives
			// 0xFF000000, opaque black; a non-numeric value throws NumberFormatException while the
			// row renders.
			holder.rl_color.setBackgroundColor(Integer.parseInt(Constant.listRedpaper.get(position).get("color").toString()));
			holder.tv_price.setTextColor(Integer.parseInt(Constant.listRedpaper.get(position).get("color").toString()));
			holder.tv_yuan.setTextColor(Integer.parseInt(Constant.listRedpaper.get(position).get("color").toString()));
			
			
			// Only the row at the stored index gets the selected drawable; every other row, and
			// every row when the index is -1, gets a plain grey background.
			if(position==Constant.listRedpaperIndex){
				holder.img_radio.setBackgroundResource(R.drawable.radio_sel);
			}else{
				holder.img_radio.setBackgroundColor(Color.rgb(221, 221, 221));//未选中
			}
			return convertView;
		}

		public final class ViewHolder {
			public RelativeLayout rl_color;
			public TextView tv_title,tv_content,tv_content2,tv_overtime,tv_price,tv_yuan,tv_info;
			public ImageView img_radio;
		}
	}
}
