/*
 * Loads the transaction history for the phone number stored in Preferences and shows it in a plain
 * list. The HTTP helper calls back with a JSON array. Each element is converted to a Transaction,
 * and the resulting list backs a new adapter. Each row shows the date, type, description and
 * amount, plus a charge section with energy, unit price and name only for transactions that carry
 * a name.
 */
package com.jalnovel.charger.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.Transaction;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TransactionListActivity extends CustomAppCompatActivity {
    ListView listView;
    TransactionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_list);
        setActionBarTitle(R.string.title_activity_transaction_list);
        listView = (ListView) findViewById(R.id.listView);

        // The request is keyed by the phone number saved in Preferences. The list has no adapter
        // until this callback runs, so it stays empty until the response arrives.
        HttpClientUtil.loadTransactionList(this, new Preferences(this).phone, new HttpClientUtil.ResponseListener() {
            @Override
            public void onResponse(JSONArray data) throws Exception {
                List<Transaction> dataList = new ArrayList<>();
                // A null response leaves dataList empty, so the adapter shows zero rows instead of
                // failing. A conversion error leaves onResponse through its throws clause before
                // any adapter is set.
                if(data != null) {
                    dataList = new ArrayList<>();
                    for(int i = 0; i < data.length(); i ++) {
                        Transaction transaction = Transaction.convert(data.getJSONObject(i));
                        dataList.add(transaction);
                    }

                }

                // A new adapter is installed per response, and it keeps a reference to dataList
                // rather than a copy.
                adapter = new TransactionAdapter(dataList);
                listView.setAdapter(adapter);

            }
        });
    }

    class TransactionAdapter extends BaseAdapter {
        List<Transaction> list;
        LayoutInflater inflater;

        public TransactionAdapter(List<Transaction> list) {
            this.list = list;
            inflater = LayoutInflater.from(TransactionListActivity.this);
        };

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the row's child views so findViewById runs only once per inflated row. The holder
         * is stored as the row's tag and read back when the row is recycled.
         */
        class ViewItem {
            View chargeLayout;
            TextView tvDate;
            TextView tvType;
            TextView tvDisp;
            TextView tvKwh;
            TextView tvUnitPrice;
            TextView tvTransactionAmount;
            TextView tvName;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Transaction transaction = list.get(position);
            ViewItem viewItem;

            // A recycled row already carries its ViewItem tag, so only new rows need the lookups.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.transaction_list_item, null);
                viewItem = new ViewItem();
                viewItem.chargeLayout = convertView.findViewById(R.id.chargeLayout);

                viewItem.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                viewItem.tvType = (TextView) convertView.findViewById(R.id.tvType);
                viewItem.tvDisp = (TextView) convertView.findViewById(R.id.tvDisp);
                viewItem.tvKwh = (TextView) convertView.findViewById(R.id.tvKwh);
                viewItem.tvUnitPrice = (TextView) convertView.findViewById(R.id.tvUnitPrice);
                viewItem.tvTransactionAmount = (TextView) convertView.findViewById(R.id.tvTransactionAmount);
                viewItem.tvName = (TextView) convertView.findViewById(R.id.tvName);

                convertView.setTag(viewItem);
            } else {
                viewItem = (ViewItem) convertView.getTag();
            }


            viewItem.tvDate.setText(transaction.time);
            viewItem.tvType.setText(transaction.type);
            viewItem.tvDisp.setText(transaction.disp);
            // Strictly positive amounts are green, and zero or negative amounts are red. For
            // example, 12.5 is green, while 0 and -3 are both red.
            if(transaction.money > 0) {
                viewItem.tvTransactionAmount.setTextColor(Color.rgb(0, 180, 0));
            } else {
                viewItem.tvTransactionAmount.setTextColor(Color.rgb(0xff, 0, 0));
            }
            // The amount is shown through plain string concatenation, unlike the energy and unit
            // price below, which are formatted to two decimals.
            viewItem.tvTransactionAmount.setText(transaction.money + "");

            // A non-null name marks a charge transaction. Visibility is set in both branches
            // because a recycled row may still show the charge section from an earlier
            // transaction.
            if(transaction.name != null) {
                viewItem.chargeLayout.setVisibility(View.VISIBLE);
                // "%.2f" rounds to two decimals, so an energy value of 3.456 shows as "3.46".
                viewItem.tvKwh.setText(String.format("%.2f", transaction.kwh));
                viewItem.tvUnitPrice.setText(String.format("%.2f", transaction.unitPrice));
                viewItem.tvName.setText(transaction.name);

            } else {
                viewItem.chargeLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
