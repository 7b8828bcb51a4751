/*
 * Shows the signed-in user's account screen: nickname, balance and profile picture read from
 * Preferences, plus a set of entries that each open another screen. Every entry except settings
 * and feedback routes through one onClick method, which compares the clicked view against fields
 * stored in onCreateView. The unread system message badge is filled either from the count the
 * application already holds or, when messages are not yet synced, by asking the application to
 * load them. The picture picker, person info screen and message list report back through
 * onActivityResult. That method uploads a new picture, refreshes the name and picture, or clears
 * the badge. The balance is read again on every onStart.
 */
package com.jalnovel.charger.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.charger.ChargeApplication;
import com.jalnovel.charger.R;
import com.jalnovel.charger.activity.ChangePasswordActivity;
import com.jalnovel.charger.activity.ChargeStationActivity;
import com.jalnovel.charger.activity.FeedbackActivity;
import com.jalnovel.charger.activity.InvoiceActivity;
import com.jalnovel.charger.activity.MainActivity;
import com.jalnovel.charger.activity.MyCarActivity;
import com.jalnovel.charger.activity.OperationTipActivity;
import com.jalnovel.charger.activity.PersonInfoActivity;
import com.jalnovel.charger.activity.RechargeActivity;
import com.jalnovel.charger.activity.SettingsActivity;
import com.jalnovel.charger.activity.SystemMessageActivity;
import com.jalnovel.charger.activity.TransactionListActivity;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.SystemMessage;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.picture.SelectPicPopupWindow;

import java.util.List;

import org.json.JSONArray;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MyAccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyAccountFragment extends Fragment implements View.OnClickListener{

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult, so the three
     * values must stay distinct.
     */
    private static final int PERSON_INFO_REQUEST = 7778;
    private static final int PIC_PHOTO = 7777;
    private static final int SYSTEM_MESSAGE_REQUEST = 7779;
    Button btnExit;
    View rechargeView;
    View transactionView;
    View myFavoriteView;
    View invoiceView;
    View payPasswordView;
    View callView;
    View guideView;
    View myCarView;
    TextView tvAccountNumber;
    ImageView profileImageView;
    View profileLayout;
    TextView tvBalance;
    /**
     * Assigned in onCreateView; onActivityResult and the exit branch of onClick use it, so they
     * depend on the view having been created first.
     */
    ChargeApplication app;
    TextView newSystemMessageCount;
    View feedbackLayout;
    View systemMessageView;

    public MyAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so the fragment is created without an arguments bundle and reads
     * everything from Preferences and the application.
     */
    public static MyAccountFragment newInstance() {
        MyAccountFragment fragment = new MyAccountFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One Preferences snapshot supplies the picture, nickname and balance shown at creation;
        // later methods build a new instance so they see values stored since then.
        Preferences prefs = new Preferences(getActivity());
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_my_account, container, false);

        profileLayout = view.findViewById(R.id.profileLayout);
        profileLayout.setOnClickListener(this);
        profileImageView = (ImageView) view.findViewById(R.id.profile_image);
        profileImageView.setOnClickListener(this);
        // With no stored picture, the image the layout declares stays in place.
        Bitmap bitmap = prefs.bitmap;
        if (bitmap != null) {
            profileImageView.setImageBitmap(bitmap);
        }
        rechargeView = view.findViewById(R.id.rlOnlineRecharge);
        rechargeView.setOnClickListener(this);
        transactionView = view.findViewById(R.id.rlMyTransaction);
        transactionView.setOnClickListener(this);
        myFavoriteView = view.findViewById(R.id.rlMyFavorite);
        myFavoriteView.setOnClickListener(this);
        invoiceView = view.findViewById(R.id.rlInvoice);
        invoiceView.setOnClickListener(this);
        payPasswordView = view.findViewById(R.id.rlPayPassword);
        payPasswordView.setOnClickListener(this);
        callView = view.findViewById(R.id.rlCall);
        callView.setOnClickListener(this);
        guideView = view.findViewById(R.id.rlGuide);
        guideView.setOnClickListener(this);
        systemMessageView = view.findViewById(R.id.rlSystemMessage);
        systemMessageView.setOnClickListener(this);
        newSystemMessageCount = (TextView) view.findViewById(R.id.newSystemMessageCount);

        app = (ChargeApplication) getActivity().getApplication();

        // If the application reports messages as already synced, the cached count is shown at once
        // with no load; otherwise the count arrives later through onData.
        if (app.isSyncedMessage()) {
            setSystemMessageCount(app.getNewMessageCount());
        } else {
            // load system messages and show the new message count
            app.loadSystemMessage(getActivity(), new ChargeApplication.SystemMessageListResponse() {
                @Override
                public void onData(List<SystemMessage> messageList, int newMessageCount) {
                    // The callback updates both this badge and the dot on the host. The cast
                    // assumes the host activity is always a MainActivity; once detached there is
                    // no host to update.
                    setSystemMessageCount(newMessageCount);
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showMessageDot(newMessageCount != 0);
                    }
                }
            });
        }
        myCarView = view.findViewById(R.id.ll_mycar);
        myCarView.setOnClickListener(this);
        btnExit = (Button) view.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
        tvAccountNumber = (TextView) view.findViewById(R.id.tvAccountNumber);
        tvAccountNumber.setText(prefs.nickname);
        tvBalance = (TextView) view.findViewById(R.id.tvBalance);
        // The stored balance is shown as String.valueOf of its value, with no currency or decimal
        // formatting.
        tvBalance.setText(String.valueOf(prefs.balance));
        ImageView btnSetting = (ImageView) view.findViewById(R.id.my_settings);
        // Settings and feedback get their own anonymous listeners instead of going through the
        // shared onClick dispatcher.
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(i);
            }
        });
        feedbackLayout = view.findViewById(R.id.rlFeedbackLayout);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(i);
            }
        });
        return view;
    }

    /**
     * Rereading the balance here means a value stored while another activity was in front appears
     * when this screen starts again.
     */
    @Override
    public void onStart() {
        super.onStart();
        Preferences prefs = new Preferences(getActivity());
        tvBalance.setText(String.valueOf(prefs.balance));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns the chosen bitmap as a parcelable extra named "bitmap"; it is
        // base64-encoded and sent together with the stored phone number.
        if (requestCode == PIC_PHOTO && resultCode == Activity.RESULT_OK) {
            final Preferences prefs = new Preferences(getActivity());
            final Bitmap bitmap = data.getParcelableExtra("bitmap");
            final String base64String = Util.bitmapToBase64(bitmap);
            HttpClientUtil.savePortraitIcon(getActivity(), prefs.phone, base64String, new HttpClientUtil.ResponseListener() {
                @Override
                public void onResponse(JSONArray data) throws Exception {
                    // The new picture is saved locally, shown and confirmed with a toast only when
                    // the first JSON object's result is 1. optInt yields 0 for a missing field, so
                    // that case, any other value or a null array all keep the old picture.
                    if (data != null) {
                        int result = data.getJSONObject(0).optInt("result");
                        if (result == 1) {
                            prefs.saveIcon(base64String);
                            profileImageView.setImageBitmap(bitmap);
                            Toast.makeText(getActivity(), "头像保存成功", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else if (requestCode == PERSON_INFO_REQUEST && resultCode == Activity.RESULT_OK) {
            // A fresh Preferences read picks up whatever nickname and picture were stored while
            // the person info screen was open.
            Preferences prefs = new Preferences(getActivity());
            if (prefs.bitmap != null) {
                profileImageView.setImageBitmap(prefs.bitmap);
            }
            tvAccountNumber.setText(prefs.nickname);
        } else if (requestCode == SYSTEM_MESSAGE_REQUEST) {
            newSystemMessageCount.setText("");
            app.readSystemMessage();
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showMessageDot(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields set in onCreateView; a view that
        // matches no branch does nothing.
        if (v == profileImageView) {
            Intent i = new Intent(getActivity(), SelectPicPopupWindow.class);
            startActivityForResult(i, PIC_PHOTO);
        } else if (v == profileLayout) {
            Intent i = new Intent(getActivity(), PersonInfoActivity.class);
            startActivityForResult(i, PERSON_INFO_REQUEST);
        } else if (v == rechargeView) {
            Intent i = new Intent(getActivity(), RechargeActivity.class);
            startActivity(i);
        } else if (v == transactionView) {
            Intent i = new Intent(getActivity(), TransactionListActivity.class);
            startActivity(i);
        } else if (v == myFavoriteView) {
            // The favorites entry reuses the charge station screen and tells it apart only through
            // the integer type extra.
            Intent i = new Intent(getActivity(), ChargeStationActivity.class);
            i.putExtra("type", 2);
            startActivity(i);
        } else if (v == invoiceView) {
            Intent i = new Intent(getActivity(), InvoiceActivity.class);
            startActivity(i);
        } else if (v == payPasswordView) {
            Intent i = new Intent(getActivity(), ChangePasswordActivity.class);
            startActivity(i);
        } else if (v == callView) {
            // The number dialed comes from the call_number string resource.
            Util.call(getActivity(), getString(R.string.call_number));
        } else if (v == guideView) {
            Intent i = new Intent(getActivity(), OperationTipActivity.class);
            startActivity(i);
        } else if (v == myCarView) {
            Intent i = new Intent(getActivity(), MyCarActivity.class);
            startActivity(i);
        } else if (v == btnExit) {
            // Logout order: stored preferences are cleared first, the fragment back stack is
            // popped, the application logs out, and only then does the host switch to the home
            // tab.
            Preferences prefs = new Preferences(getActivity());
            prefs.exit();
            getActivity().getSupportFragmentManager().popBackStack();
            app.logout();
            ((MainActivity) getActivity()).showHome();
        } else if (v == systemMessageView) {
            Intent i = new Intent(getActivity(), SystemMessageActivity.class);
            startActivityForResult(i, SYSTEM_MESSAGE_REQUEST);
        }
    }

    /**
     * A count of zero leaves the badge empty instead of showing "0"; for example 3 shows "3". Both
     * the cached path and the load callback in onCreateView call this.
     */
    public void setSystemMessageCount(int systemMessageCount) {
        if (systemMessageCount != 0) {
            newSystemMessageCount.setText(String.valueOf(systemMessageCount));
        } else {
            newSystemMessageCount.setText("");
        }
    }
}
