/*
 * Lists the user's cars in a swipe list, with a swipe delete action, tap-to-edit and an add
 * button. Until a preferences flag is set, it fetches the cars from the server and stores each one
 * in the local database. After that, the adapter is always built from the database. Add and edit
 * results come back through onActivityResult and are sent to the server. Deletes also go to the
 * server first. The database and adapter change only when the server replies with result 0.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.CarInfo;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;
import com.jalnovel.charger.widget.swipemenulistview.SwipeMenu;
import com.jalnovel.charger.widget.swipemenulistview.SwipeMenuItem;
import com.jalnovel.charger.widget.swipemenulistview.SwipeMenuListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCarActivity extends CustomAppCompatActivity {

    SwipeMenuListView listView;
    /**
     * The two request codes let onActivityResult tell an added car from an edited one.
     */
    private static final int ADD_CAR_REQUEST = 1001;
    private static final int EDIT_CAR_INFO = 1002;
    /**
     * On the first-open path this is assigned inside the asynchronous server callback. Item
     * clicks, deletes and activity results all dereference it, so they expect it to be set by
     * then.
     */
    CarInfoAdapter adapter;
    Preferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_car);
        setActionBarTitle(R.string.title_activity_my_car);
        listView = (SwipeMenuListView) findViewById(R.id.listView);
        // The menu has one red delete item, which is index 0 in the menu-click handler below.
        listView.setMenuCreator(menu -> menu.addMenuItem(new SwipeMenuItem("删除", 0xFFE53935)));
        prefs = new Preferences(this);
        // Only the first open contacts the server; once prefs.setCarInfoChecked has run, cars come
        // from the database alone.
        if(!prefs.isCarInfoChecked) {
            HttpClientUtil.getCarInfo(this, prefs.phone, new HttpClientUtil.ResponseListener() {
                @Override
                public void onResponse(JSONArray datas) throws Exception {
                    if (datas != null) {
                        // The first object of the reply holds a "result" array of cars; each one
                        // is converted and saved locally.
                        JSONArray data = datas.getJSONObject(0).optJSONArray("result");
                        for (int i = 0; i < data.length(); i++) {
                            CarInfo info = CarInfo.convert(data.getJSONObject(i));
                            DBHelper.getDbHelper(MyCarActivity.this).saveMyCar(info);
                        }
                        // The flag is set only for a non-null response, so a failed fetch is
                        // retried the next time the screen opens.
                        prefs.setCarInfoChecked();
                    }
                    // Re-read from the database rather than taken from the response, so cars
                    // stored earlier are listed too, and a null response still gets an adapter.
                    List<CarInfo> list = DBHelper.getDbHelper(MyCarActivity.this).getMyCars();
                    adapter = new CarInfoAdapter(list);
                    listView.setAdapter(adapter);
                }
            });
        } else {
            List<CarInfo> list = DBHelper.getDbHelper(this).getMyCars();
            adapter = new CarInfoAdapter(list);
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(MyCarActivity.this, CarInfoActivity.class);
                // The car is passed under the key "carinfo", the same key the edit result is read
                // from in onActivityResult.
                i.putExtra("carinfo", adapter.getItem(position));
                startActivityForResult(i, EDIT_CAR_INFO);
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // Only index 0, the delete item, is handled.
                switch (index) {
                    case 0:
                        // delete
                        listView.smoothCloseMenu();
                        // The car is taken before the request so its id is known; the list removal
                        // later still uses the position from the swipe.
                        final CarInfo info = adapter.getItem(position);
                        HttpClientUtil.deleteCar(MyCarActivity.this, info.id, new HttpClientUtil.ResponseListener() {
                            @Override
                            public void onResponse(JSONArray data) throws Exception {
                                if (data != null) {
                                    JSONObject json = data.getJSONObject(0);
                                    int result = json.optInt("result");
                                    // Result 0 is treated as success, matching the success toast.
                                    if (result == 0) {
                                        Toast.makeText(MyCarActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                        // CarInfoAdapter.remove does not notify, so the explicit
                                        // notifyDataSetChanged call below is what refreshes the
                                        // list.
                                        adapter.remove(position);
                                        DBHelper.getDbHelper(MyCarActivity.this).deleteMyCar(info.id);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });

                        break;
                }
            }
        });

        Button btnAddCar = (Button)findViewById(R.id.btnAddCar);
        btnAddCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyCarActivity.this, VehicleTypeActivity.class);
                startActivityForResult(i, ADD_CAR_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ADD_CAR_REQUEST && resultCode == RESULT_OK) {
            // The new car returned by VehicleTypeActivity under "carinfo" has no server id yet.
            final CarInfo info = (CarInfo) data.getSerializableExtra("carinfo");
            String phone = new Preferences(this).phone;
            HttpClientUtil.saveCarInfo(this, phone, info, new HttpClientUtil.ResponseListener() {
                @Override
                public void onResponse(JSONArray datas) throws Exception {
                    if(datas != null) {
                        JSONObject json = datas.getJSONObject(0);
                        int result = json.optInt("result");
                        if(result == 0) {
                            // The server-assigned id is copied in before saving, so later edits
                            // and deletes of this car use that id.
                            if(json.has("id")) {
                                info.id = json.getInt("id");
                            }
                            DBHelper.getDbHelper(MyCarActivity.this).saveMyCar(info);
                            adapter.addCarInfo(info);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        } else if(requestCode == EDIT_CAR_INFO && resultCode == RESULT_OK) {
            // The edited car keeps its id, which updateInfo uses to find the row to replace.
            final CarInfo info = (CarInfo) data.getSerializableExtra("carinfo");
            String phone = new Preferences(this).phone;
            HttpClientUtil.saveCarInfo(this, phone, info, new HttpClientUtil.ResponseListener() {
                @Override
                public void onResponse(JSONArray datas) throws Exception {
                    if(datas != null) {
                        JSONObject json = datas.getJSONObject(0);
                        int result = json.optInt("result");
                        if(result == 0) {
                            DBHelper.getDbHelper(MyCarActivity.this).saveMyCar(info);
                            adapter.updateInfo(info);
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the list it is given, not a copy, so remove, addCarInfo and updateInfo change that
     * same list object.
     */
    class CarInfoAdapter extends BaseAdapter {

        List<CarInfo> list;

        LayoutInflater inflater;

        public CarInfoAdapter(List<CarInfo> list) {
            this.list = list;
            inflater = LayoutInflater.from(MyCarActivity.this);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public CarInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CarInfo info = list.get(position);
            ViewItem item;
            // A recycled row reuses the ViewItem stored in its tag, which avoids repeating
            // findViewById.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.my_car_listitem, null);
                item = new ViewItem();
                item.textView = (TextView)convertView.findViewById(R.id.tvMyCarName);
                convertView.setTag(item);
            } else {
                item = (ViewItem)convertView.getTag();
            }
            // Each row shows the brand and style separated by a space.
            item.textView.setText(info.brand+" "+info.style);
            return convertView;
        }

        /**
         * Replaces the first car whose id matches and refreshes the list; with no match, the list
         * is left unchanged and not refreshed.
         */
        public void updateInfo(CarInfo info) {
            for(int i=0;i<list.size();i++) {
                CarInfo currentInfo = list.get(i);
                if(currentInfo.id==info.id) {
                    list.set(i,info);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        public void addCarInfo(CarInfo info) {
            list.add(info);
            notifyDataSetChanged();
        }

        /**
         * Unlike the other mutators, this does not notify the adapter; the caller must do so.
         */
        public void remove(int position) {
            list.remove(position);
        }

        class ViewItem {
            TextView textView;
        }
    }
}
