/*
 * Lists the saved delivery addresses held in Constant.listAddress and marks the one at
 * Constant.listAddressPosition. The user can pick another address or open the add screen. Picking
 * a row stores its index in the shared position field and returns result code 1 with no data, so
 * the caller must read the choice from Constant. The adapter reads the shared list directly, never
 * a copy, so entries the add screen appends are part of the data it serves.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.application.ActivityApplication;
import com.valsadex.android.youxieren.util.Constant;
import com.valsadex.android.youxieren.util.PublicUtil;

public class ChooseAddressActivity extends Activity implements View.OnClickListener{
	private RelativeLayout rl_back;
	private Button btn_add;
	private ListView lv_address;
	private AdapterChooseAddress adapterChooseAddress;
	private ImageView img_no_address;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_address);
		initLayout();
		initListView();
	}
	public void initListView(){
		adapterChooseAddress=new AdapterChooseAddress(ChooseAddressActivity.this);
		lv_address.setAdapter(adapterChooseAddress);
		lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row index maps straight to the shared list, because the adapter exposes
				// entries in list order with no header rows.
				Constant.listAddressPosition=position;
		        // Result code 1 with a null Intent; the choice travels only through
		        // Constant.listAddressPosition.
		        setResult(1,null);
				finish();
				PublicUtil.animBack(ChooseAddressActivity.this);
			}
			
		});
		// The empty-state image and the list are toggled only here, once at creation.
		if(Constant.listAddress.size()<=0){
			img_no_address.setVisibility(View.VISIBLE);
			lv_address.setVisibility(View.GONE);
		}else{
			lv_address.setVisibility(View.VISIBLE);
			img_no_address.setVisibility(View.GONE);
		}
	}
	public void initLayout(){
		lv_address=(ListView) findViewById(R.id.lv_address);
		rl_back=(RelativeLayout) findViewById(R.id.rl_back);
		btn_add=(Button) findViewById(R.id.btn_add);
		img_no_address=(ImageView) findViewById(R.id.img_no_address);
		btn_add.setOnClickListener(this);
		rl_back.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v==rl_back){
			finish();
			PublicUtil.animBack(ChooseAddressActivity.this);
		}else if(v==btn_add){
			// Registers this screen with the application before opening the add screen, which
			// calls deleteLast on the same instance after a successful save.
			ActivityApplication.getInstance().addActivity(ChooseAddressActivity.this);
			Intent intent = new Intent();
			intent.setClass(ChooseAddressActivity.this, AddressAddActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(ChooseAddressActivity.this);
		}
	}
	
	
	class AdapterChooseAddress extends BaseAdapter{
		private LayoutInflater mInflater;
		public AdapterChooseAddress(Context c){
			mInflater = LayoutInflater.from(c);
		}
		@Override
		public int getCount() {
			// Reads the shared list live, so the count follows whatever other screens have added
			// to it.
			return Constant.listAddress.size();
		}

		@Override
		public Object getItem(int position) {
			return Constant.listAddress.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled rows. The holder is built once per inflated row and kept in its tag,
			// so later binds skip the findViewById lookups.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.item_choose_address, null);
				holder.tv_name=(TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_tel=(TextView) convertView.findViewById(R.id.tv_tel);
				holder.tv_address=(TextView) convertView.findViewById(R.id.tv_address);
				holder.img_ok=(ImageView) convertView.findViewById(R.id.img_ok);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			// String concatenation turns each stored Object value into text for the row.
			holder.tv_name.setText(""+Constant.listAddress.get(position).get("name"));
			holder.tv_tel.setText(""+Constant.listAddress.get(position).get("tel"));
			holder.tv_address.setText(PublicUtil.ToSBC(""+Constant.listAddress.get(position).get("address")));

			// Checked on every bind, so a recycled row also hides a check mark left over from its
			// previous position.
			if(position==Constant.listAddressPosition){
				holder.img_ok.setVisibility(View.VISIBLE);
			}else{
				holder.img_ok.setVisibility(View.GONE);
			}
			return convertView;
		}

		public final class ViewHolder{
			public TextView tv_name;
			public TextView tv_tel;
			public TextView tv_address;
			public ImageView img_ok;
		}
	}
}
