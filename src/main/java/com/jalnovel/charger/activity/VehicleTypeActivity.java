/*
 * Builds a sectioned, letter-indexed list of car brands and their styles from a string-array
 * resource, and lets the user pick a style. initListView parses each entry, sorts the brands by
 * their index letter, appends a fixed catch-all brand under "#", and hands them to SimpleAdapter.
 * SimpleAdapter flattens the brands into section and item rows and records in alphaIndexer the
 * first row of each letter. The side LetterListView reads alphaIndexer to jump the list. Picking a
 * style either returns it at once in edit mode, or opens CarInfoActivity and passes its OK result
 * back to the caller.
 */
package com.jalnovel.charger.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovel.charger.R;
import com.jalnovel.charger.adapter.CarBrand;
import com.jalnovel.charger.common.CarInfo;
import com.jalnovel.charger.widget.LetterListView;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;
import com.jalnovel.charger.widget.dialog.CustomLoadingDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleTypeActivity extends CustomAppCompatActivity {
    private ListView listView;
    SimpleAdapter carAdapter;
    private CustomLoadingDialog loadingDialog;
    private LetterListView letterListView;
    /**
     * Maps an index letter to the list position of the first section row with that letter. It is
     * filled by setCarBrands and read by the letter-bar listener.
     */
    private HashMap<String, Integer> alphaIndexer;
    private boolean edit;

    /**
     * Maps a brand name to its drawable id. Parsed brands store 0 when no drawable matches, so get
     * returns null only for names never added, such as the catch-all brand.
     */
    private Map<String, Integer> logoMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_type);
        setActionBarTitle(R.string.title_activity_vehicle_type);

        loadingDialog = new CustomLoadingDialog(this);
        alphaIndexer = new HashMap<>();

        // When "edit" is true, a picked style is returned to the caller instead of opening
        // CarInfoActivity.
        edit = getIntent().getBooleanExtra("edit", false);
        letterListView = (LetterListView) findViewById(R.id.MyLetterListView01);
        letterListView
                .setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
                    @Override
                    public void onTouchingLetterChanged(String s) {
                        // Letters with no entry in alphaIndexer are ignored, so touching them does
                        // not move the list.
                        if(alphaIndexer.get(s) != null) {
                            int position = alphaIndexer.get(s);
                            listView.setSelection(position);
                        }
                    }
                });

        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
                Item item = adapter.getItem(position);
                // Section rows are in the same list as styles, but only style rows respond to a
                // tap.
                if (item.type == Item.ITEM) {
                    CarInfo carInfo = new CarInfo();
                    carInfo.brand = item.brand;
                    carInfo.style = item.text;
                    if (!edit) {
                        Intent i = new Intent(VehicleTypeActivity.this, CarInfoActivity.class);
                        i.putExtra("carinfo", carInfo);
                        // Request code 0 is the one onActivityResult checks before forwarding the
                        // result.
                        startActivityForResult(i, 0);
                    } else {
                        Intent i = new Intent();
                        i.putExtra("carinfo", carInfo);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }
            }
        });

        initListView();
    }

    private void initListView() {
        loadingDialog.show();
        carAdapter = new SimpleAdapter(this);
        String[] car_brands_info = getResources().getStringArray(R.array.car_brands);
        List<CarBrand> carbrands = new ArrayList<>();
        for (String car_brand_info : car_brands_info) {
            // Each entry needs three comma-separated fields: the name, the styles separated by
            // ';', and the logo name. For example, "X,A;B,x" gives brand X with styles A and B,
            // letter "X" and logo x.
            String[] split = car_brand_info.split(",");
            CarBrand carBrand = new CarBrand();
            carBrand.name = split[0];
            // The index letter comes from the logo field, not the brand name. An empty logo gives
            // "", which sorts ahead of every letter.
            carBrand.letter = !TextUtils.isEmpty(split[2]) ? "" + Character.toUpperCase(split[2].charAt(0)) : "";
            carBrand.logo = split[2];
            Log.d("Vehicle Logo", "" + getLogoResourceId(split[2], R.drawable.class));
            // getLogoResourceId gives 0 when no drawable field matches, so every parsed brand gets
            // a map entry.
            logoMap.put(split[0], getLogoResourceId(split[2], R.drawable.class));
            if (!TextUtils.isEmpty(split[1])) {
                String[] carStyles = split[1].split(";");
                for (String carStyle : carStyles) {
                    carBrand.carStyleList.add(carStyle);
                }
            }
            carbrands.add(carBrand);
        }

        // Brands are ordered only by letter. Collections.sort is stable, so brands with the same
        // letter keep their order from the resource.
        Collections.sort(carbrands, new Comparator<CarBrand>() {
            @Override
            public int compare(CarBrand lhs, CarBrand rhs) {
                return lhs.letter.compareTo(rhs.letter);
            }
        });

        // The catch-all brand is added after sorting, so it always comes last under "#". It has no
        // logoMap entry, so its section row shows no logo.
        CarBrand carBrand = new CarBrand();
        carBrand.name = "其他车型";
        carBrand.letter = "#";
        carBrand.carStyleList.add("其他车型");
        carbrands.add(carBrand);

        carAdapter.setCarBrands(carbrands);
        // The dialog is shown and dismissed within this one synchronous method.
        loadingDialog.dismiss();
        listView.setAdapter(carAdapter);
    }



    /**
     * Forwards CarInfoActivity's OK result and its data to whoever started this screen, then
     * closes. Any other result leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 0) {
            if(resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Looks up, by reflection, a field named after the logo on the given class, and reads it as an
     * int. getInt ignores its argument for a static field. Any failure, such as a missing field,
     * yields 0.
     */
    int getLogoResourceId(String logo, Class<?> imageClass) {
        int resourceId = 0;
        try {
            Field field = imageClass.getDeclaredField(logo);
            resourceId = field.getInt(field);
        } catch (Exception e) {

        }
        return resourceId;
    }

    class SimpleAdapter extends BaseAdapter {
        private List<Item> items = new ArrayList<>();
        private LayoutInflater inflater;

        public SimpleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Each brand becomes a section row followed by one row per style, and listIndex tracks the
         * position. For example, brands A with two styles, a second A with one style, then B give
         * sections at 0, 3 and 5, and alphaIndexer becomes {A:0, B:5}.
         */
        public void setCarBrands(List<CarBrand> carbrands) {
            int listIndex = 0;
            List<String> listLetter = new ArrayList<>();
            for (CarBrand carBrand : carbrands) {
                Item item = new Item(Item.SECTION, carBrand.name, null, carBrand.letter);
                if(!alphaIndexer.containsKey(carBrand.letter)) {
                    alphaIndexer.put(carBrand.letter, listIndex);
                    listLetter.add(carBrand.letter);
                }
                items.add(item);
                listIndex ++;
                for (String carStyle : carBrand.carStyleList) {
                    item = new Item(Item.ITEM, carStyle, carBrand.name, null);
                    items.add(item);
                    listIndex ++;
                }
            }
            letterListView.setVisibility(View.GONE);
            // listLetter holds each letter in first-seen order. After the sort that is ascending
            // order, with "#" last.
            letterListView.setIndexArray(listLetter.toArray(new String[] {}));
            letterListView.setVisibility(View.VISIBLE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, null);
                holder = new ViewHolder();
                holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.logo = (ImageView) convertView.findViewById(R.id.logo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Item item = getItem(position);
            // Section rows show the brand in bold, larger, primary-coloured text, with a logo when
            // logoMap has an entry for the brand.
            if (item.type == Item.SECTION) {
                holder.name.setTextColor(getResources().getColor(R.color.colorPrimary));
                holder.name.setTextSize(20);
                if(logoMap.get(item.text) != null) {
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.logo.setImageResource(logoMap.get(item.text));
                } else {
                    holder.logo.setVisibility(View.GONE);
                }

                holder.name.setTypeface(null, Typeface.BOLD);
                Item beforeItem = null;
                // Style rows have a null letter, so this backward scan finds the nearest earlier
                // section row. In the example above, row 3 finds row 0 with the same A and hides
                // its header, while row 5 finds A at row 3 and shows "B".
                for(int i = position  - 1; i >= 0; i --) {
                    Item prev = getItem(i);
                    if(prev.letter != null) {
                        beforeItem = prev;
                        break;
                    }
                }

                if (beforeItem != null && beforeItem.letter.equals(item.letter)) {
                    holder.alpha.setVisibility(View.GONE);
                } else {
                    holder.alpha.setVisibility(View.VISIBLE);

                    holder.alpha.setText(item.letter);
                }

            } else {
                // Every style property is reset here because a recycled view may last have been a
                // section row.
                holder.name.setTypeface(null, Typeface.NORMAL);
                holder.alpha.setVisibility(View.GONE);
                holder.name.setTextColor(Color.DKGRAY);
                holder.name.setTextSize(16);
                holder.logo.setVisibility(View.GONE);
            }
            holder.name.setText(item.text);
            return convertView;
        }

        private class ViewHolder {
            TextView alpha;
            TextView name;
            ImageView logo;
        }
    }

    /**
     * One flattened row. Section rows carry a letter and no brand. Style rows carry their brand
     * name and no letter, and the letter check in getView depends on this.
     */
    class Item {
        public static final int SECTION = 1;
        public static final int ITEM = 0;

        public final int type;
        public final String text;
        public final String brand;
        public final String letter;

        public Item(int type, String text, String brand, String letter) {
            this.type = type;
            this.text = text;
            this.brand = brand;
            this.letter = letter;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
