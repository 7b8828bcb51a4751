/*
 * Lets the user request a paper invoice against their remaining invoicing quota, and sends the
 * finished request back to the screen that opened it. On creation it fetches the quota into
 * maxInvoiceNumber and pre-fills the title and contact fields, either from the server or from
 * Preferences. A TextWatcher clears any amount above the quota, and the submit button checks the
 * fields one at a time before asking for confirmation. createInvoice then checks the courier fee
 * against the local balance, posts the request, and on success returns a locally built Invoice via
 * setResult.
 */
package com.jalnovel.charger.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Invoice;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateInvoiceActivity extends CustomAppCompatActivity {

    Button btnSubmit;
    CheckBox checkboxSaveAddress;
    TextView tvInvoiceTotal;
    TextView tvInvoiceContent;
    private EditText etContactPhone;
    private EditText etContactName;
    private EditText etContactAddress;
    private EditText etInvoiceTitle;
    private EditText etInvoiceNumber;
    TextView tvBalance;
	Preferences prefs;
    /**
     * Invoicing quota from the server; it stays 0 until that response arrives, so the watcher
     * clears any positive amount typed before then.
     */
    double maxInvoiceNumber;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_invoice);
        setActionBarTitle(R.string.title_activity_create_invoice);
		prefs = new Preferences(this);
		tvBalance = (TextView)findViewById(R.id.tvBalance);
        // Loads the quota and shows it as the balance; with a null response the label shows the
        // current value, for example "￥0.0" on first load.
        HttpClientUtil.getInvoiceAmount(this, new Preferences(this).phone, new HttpClientUtil.ResponseListener() {
            @Override
            public void onResponse(JSONArray data) throws Exception {
                if(data != null){
					JSONObject object = data.getJSONObject(0);
                    maxInvoiceNumber = object.optDouble("amount");
                }
                tvBalance.setText("￥" + maxInvoiceNumber);
            }
        });
        etInvoiceNumber = (EditText)findViewById(R.id.etInvoiceNumber);
        // The watcher is attached before the other fields are looked up, but its callback only
        // touches views that are already bound by the time the user types.
        etInvoiceNumber.addTextChangedListener(watcher);

        etInvoiceTitle = (EditText) findViewById(R.id.etInvoiceTitle);
        tvInvoiceContent = (TextView)findViewById(R.id.tvInvoiceContent);
        etContactName = (EditText) findViewById(R.id.etContactName);
        etContactPhone = (EditText) findViewById(R.id.etContactPhone);
        etContactAddress = (EditText) findViewById(R.id.etContactAddress);
        tvInvoiceTotal = (TextView)findViewById(R.id.tvInvoiceTotal);
        checkboxSaveAddress = (CheckBox)findViewById(R.id.checkboxSaveAddress);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order: amount, title, recipient, phone, then address. Only
                // the first failing check shows a toast, and nothing is sent until all of them
                // pass.
                if(TextUtils.isEmpty(etInvoiceNumber.getText().toString())){
                    Toast.makeText(CreateInvoiceActivity.this, "发票金额不能为空", Toast.LENGTH_SHORT).show();
                }else {
                    try{
                        // Text that is not empty but does not parse, such as ".", lands in the
                        // catch below and shows the same "amount cannot be empty" toast.
                        final double money = Double.parseDouble(etInvoiceNumber.getText().toString());
                        if(money == 0){
                            Toast.makeText(CreateInvoiceActivity.this, "发票金额不能为0", Toast.LENGTH_SHORT).show();
                        }else {
                            final String title = etInvoiceTitle.getText().toString().trim();
                            if(TextUtils.isEmpty(title)){
                                Toast.makeText(CreateInvoiceActivity.this, "发票抬头不能为空", Toast.LENGTH_SHORT).show();
                            }else {
                                final String name = etContactName.getText().toString().trim();
                                if(TextUtils.isEmpty(name)){
                                    Toast.makeText(CreateInvoiceActivity.this, "收件人不能为空", Toast.LENGTH_SHORT).show();
                                }else {
                                    final String phone = etContactPhone.getText().toString().trim();
                                    if(TextUtils.isEmpty(phone)){
                                        Toast.makeText(CreateInvoiceActivity.this, "联系电话不能为空", Toast.LENGTH_SHORT).show();
                                    }else {
                                        final String address = etContactAddress.getText().toString().trim();
                                        if(TextUtils.isEmpty(address)){
                                            Toast.makeText(CreateInvoiceActivity.this, "收件地址不能为空", Toast.LENGTH_SHORT).show();
                                        }else {
                                            // Amounts under 200 carry a 20 courier fee taken from
                                            // the balance, so the dialog warns about it; 200 and
                                            // above only confirm the amount.
                                            if(money < 200) {
                                                new AlertDialog.Builder(CreateInvoiceActivity.this).setMessage("开票金额低于200元,快递费20元将从您的余额中扣除,是否继续?")
                                                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The checkbox is read when "yes" is tapped, not
                                                                // when submit was pressed, so toggling it while the
                                                                // dialog is open still counts.
                                                                createInvoice(money, title, name, phone, address, checkboxSaveAddress.isChecked());
                                                            }
                                                        }).setNegativeButton("否", null).show();
                                            }else {
                                                new AlertDialog.Builder(CreateInvoiceActivity.this).setMessage("您申请的开票金额为" + money + "元,是否继续?")
                                                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                createInvoice(money, title, name, phone, address, checkboxSaveAddress.isChecked());

                                                            }
                                                        }).setNegativeButton("否", null).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }catch (NumberFormatException e){
                        // Reached only when parsing fails, because the empty case was already
                        // handled above.
                        Toast.makeText(CreateInvoiceActivity.this, "发票金额不能为空", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        if(!prefs.isInvoiceAddressChecked) {
            HttpClientUtil.getDefaultInvoiceInfo(this, prefs.phone, new HttpClientUtil.ResponseListener() {
                @Override
                public void onResponse(JSONArray data) throws Exception {
                    if (data != null) {
                        JSONObject json = data.getJSONObject(0);
                        String title = json.optString("head");
                        String name = json.optString("addressee");
                        String phone = json.optString("addressee_phone");
                        String address = json.optString("address");
                        prefs.saveInvoiceInfo(title, name, phone, address);
                        etInvoiceTitle.setText(prefs.invoiceTitle);
                        etContactName.setText(prefs.invoiceName);
                        etContactPhone.setText(prefs.invoicePhone);
                        etContactAddress.setText(prefs.invoiceAddress);
                    }
                }
            });
        }else {
            etInvoiceTitle.setText(prefs.invoiceTitle);
            etContactName.setText(prefs.invoiceName);
            etContactPhone.setText(prefs.invoicePhone);
            etContactAddress.setText(prefs.invoiceAddress);
        }
    }

    /**
     * Pre-checks the courier fee against the cached balance, then posts the request and turns a
     * successful reply into an Invoice result. Example: money 150 with balance 15 is rejected
     * locally and no request is made; with balance 50 the request goes out, and on success the
     * balance is saved as 30.
     */
    private void createInvoice(final double money, final String title, final String name, final String phone, final String address, final boolean saveAddress) {
        if(money < 200 && prefs.balance < 20){
            Toast.makeText(CreateInvoiceActivity.this, "余额不足,请充值", Toast.LENGTH_SHORT).show();
        }else {
            HttpClientUtil.saveInvoice(this, prefs.phone, title, money, name, phone, address, saveAddress, new HttpClientUtil.ResponseListener() {
                @Override
                public void onResponse(JSONArray data) throws Exception {
                    if(data != null){
                        JSONObject json = data.getJSONObject(0);
                        // result 0 means the server found the balance too low and 1 means the
                        // request was accepted; any other value, or a null response, leaves the
                        // screen unchanged with no message.
                        int status = json.optInt("result");
                        if(status == 0){
                            Toast.makeText(CreateInvoiceActivity.this, "余额不足,请充值",Toast.LENGTH_SHORT).show();
                        }else if(status == 1){
                            Toast.makeText(CreateInvoiceActivity.this, "申请已提交,我们将于5个工作日内完成开票并寄出", Toast.LENGTH_SHORT).show();
                            // Saves the contact details for next time only when the user ticked
                            // the checkbox.
                            if(saveAddress){
                                prefs.saveInvoiceInfo(title, name, phone, address);
                            }
                            if(money < 200){
                                // Mirrors the server's 20 fee deduction in the cached balance so
                                // the next local check sees it.
                                prefs.saveBalance(prefs.balance - 20);
                            }
                            Invoice invoice = new Invoice();
                            invoice.money = "￥" + money + "元";
                            // Uses the device's current time and default locale for the weekday
                            // name; this is a client-side stamp, not one from the server.
                            invoice.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss EEE").format(new Date());
                            invoice.address = address;
                            invoice.contactName = name;
                            invoice.contactPhone = phone;
                            invoice.title = title;
                            invoice.content = tvInvoiceContent.getText().toString().trim();
                            invoice.invoiceStatus = "待审核";
                            // Under 200 the fee text comes from the server's courier_cost field,
                            // for example 20.0 gives "￥20.0元"; at 200 or more it shows the
                            // free-shipping label.
                            invoice.deliverFee = money >= 200 ? "免运费" : "￥" + json.optDouble("courier_cost") + "元";
                            Intent i = new Intent();
                            i.putExtra("invoice", invoice);
                            // InvoiceActivity reads the "invoice" extra to prepend the new entry
                            // to its list without refetching.
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    }
                }
            });
        }
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try{
                // Empty text or a bare "." throws and is ignored, so tvInvoiceTotal keeps its
                // previous value. Example: with a quota of 500, typing 600 toasts and clears the
                // field, while typing 300 shows "300.0".
                double value = Double.parseDouble(s.toString());
                if(value > maxInvoiceNumber){
                    Toast.makeText(CreateInvoiceActivity.this, "没有足够开票额度", Toast.LENGTH_SHORT).show();
                    // detach while clearing so the reset does not re-enter this watcher
                    etInvoiceNumber.removeTextChangedListener(watcher);
                    etInvoiceNumber.setText("");
                    etInvoiceNumber.addTextChangedListener(watcher);
                }else {
                    tvInvoiceTotal.setText(String.valueOf(value));
                }
            }catch (NumberFormatException e){

            }
        }
    };
}
