/*
 * Edits a CarInfo passed in under the "carinfo" extra and returns it to the caller. The brand and
 * style shown can be replaced by picking a vehicle type in VehicleTypeActivity, which opens in
 * edit mode for a result. The plate is typed with the custom VehiclePlateKeyboard. Save copies the
 * plate into the object and sends the whole object back with RESULT_OK.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.lanvetix.keyboard.OnCommitListener;
import com.github.lanvetix.keyboard.VehiclePlateKeyboard;
import com.jalnovel.charger.R;
import com.jalnovel.charger.common.CarInfo;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

public class CarInfoActivity extends CustomAppCompatActivity {
    private static final int UPDATE_CAR_REQUEST = 1001;
    CarInfo carinfo;
    TextView tvCarInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_info);
        setActionBarTitle(R.string.title_activity_car_info);
        // The extra must be present, because its fields are read immediately.
        carinfo = (CarInfo)getIntent().getSerializableExtra("carinfo");
        tvCarInfo = (TextView)findViewById(R.id.tvCarInfo);
        tvCarInfo.setText(carinfo.brand + " " + carinfo.style);

        View rlMyCarLayout = findViewById(R.id.rlMyCarLayout);
        rlMyCarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CarInfoActivity.this, VehicleTypeActivity.class);
                i.putExtra("edit", true);
                startActivityForResult(i, UPDATE_CAR_REQUEST);
            }
        });

        final EditText etPlate = (EditText)findViewById(R.id.etPlate);
        // TYPE_NULL keeps the system soft keyboard from opening, so plates are entered only
        // through VehiclePlateKeyboard.
        etPlate.setInputType(InputType.TYPE_NULL);
        etPlate.setText(carinfo.plate);
        etPlate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The current text is passed as the starting value. A committed plate only
                // replaces the field text and is not written to carinfo until Save.
                VehiclePlateKeyboard.create(CarInfoActivity.this, new OnCommitListener() {
                    @Override
                    public void onCommit(String plate) {
                        etPlate.setText(plate);
                    }
                }, etPlate.getText().toString());
            }
        });

        Button btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brand and style were already updated in onActivityResult, so only the plate
                // needs copying here.
                carinfo.plate = etPlate.getText().toString();
                Intent i = new Intent();
                i.putExtra("carinfo", carinfo);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == UPDATE_CAR_REQUEST && resultCode == RESULT_OK){
            // On RESULT_OK a data intent carrying carinfo is expected. Only brand and style are
            // taken from it, so the plate and all other fields of the edited object are kept.
            CarInfo info = (CarInfo)data.getSerializableExtra("carinfo");
            carinfo.brand = info.brand;
            carinfo.style = info.style;
            tvCarInfo.setText(carinfo.brand + " " + carinfo.style);
        }
    }
}
