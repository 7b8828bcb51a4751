/*
 * Caches the signed-in user's profile, balance, invoice details and one-time flags as public
 * fields mirrored in the app's default SharedPreferences. The constructor calls load, which reads
 * every key into the fields. Each save or set method edits the store and the matching field
 * together and commits synchronously. Login state comes from whether a phone number is stored, and
 * the shown nickname falls back to a masked phone when none is saved. An instance does not watch
 * the store, so another instance's writes appear here only after load runs again.
 */
package com.jalnovel.charger.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class Preferences {

    private static final String PHONE_KEY = "xyn_phone";

    private static final String PASSWORD_KEY = "xyn_pay_password";

    private static final String BALANCE_KEY = "xyn_balance";

    private static final String ICON_KEY = "xyn_icon";

    private static final String NICKNAME_KEY = "xyn_nickname";

    private static final String EMAIL_KEY = "xyn_email";

    private static final String GENDER_KEY = "xyn_gender";

    private static final String BIRTHDAY_KEY = "xyn_birthday";

    private static final String INVOICE_CHECK_KEY = "xyn_invoice_checkstatus";

    private static final String INVOICE_TITLE_KEY = "xyn_invoice_title";

    private static final String INVOICE_NAME_KEY = "xyn_invoice_name";

    private static final String INVOICE_PHONE_KEY = "xyn_invoice_phone";

    private static final String INVOICE_ADDRESS_KEY = "xyn_invoice_address";

    private static final String FAVORITE_CHECK_KEY = "xyn_favorite_checkstatus";

    private static final String CHARGE_AMOUNT = "xyn_charge_amount";

    private static final String CAR_INFO_CHECK_KEY = "xyn_carinfo_checkstatus";


    Context ctx;

    SharedPreferences prefs;
    public String phone;
    public String payPassword;
    public float balance;
    public String originNickname;//存储的原始nickname，未用手机号替代
    public String nickname;
    public String email;
    public Bitmap bitmap;
    public String base64Icon;
    public String gender;
    public String birthday;

    public boolean isInvoiceAddressChecked;
    public String invoiceTitle;
    public String invoiceName;
    public String invoicePhone;
    public String invoiceAddress;

    public boolean isFavoriteChecked;

    public boolean isCarInfoChecked;

    public float chargeAmount;

    /**
     * True only when phone is non-null and non-empty. exit clears the stored phone, but this field
     * keeps its value until load runs again.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(phone);
    }

    public boolean needSetPayPassword() {
        return TextUtils.isEmpty(payPassword);
    }

    public Preferences(Context ctx) {
        this.ctx = ctx;
        load();
    }

    /**
     * Also assigns prefs, which every save method uses, so load must run first; the constructor
     * guarantees that.
     */
    public void load() {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        phone = prefs.getString(PHONE_KEY, null);
        payPassword = prefs.getString(PASSWORD_KEY, null);
        balance = prefs.getFloat(BALANCE_KEY, 0F);

        // Both fields start from the stored value. nickname may then be replaced by the masked
        // phone, while originNickname keeps the null or empty value, so callers can tell a real
        // nickname from the fallback.
        originNickname=nickname = prefs.getString(NICKNAME_KEY, null);
        email = prefs.getString(EMAIL_KEY, null);
        base64Icon = prefs.getString(ICON_KEY, null);
        // bitmap is assigned only when an icon string is present. With no stored icon it keeps its
        // previous value, which is null on the first load.
        if (!TextUtils.isEmpty(base64Icon)) {
            bitmap = Util.stringtoBitmap(base64Icon);
        }
        if (TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(phone)) {
            // Keeps the first three and last four characters, so 12345678901 becomes 123****8901.
            // The phone must have at least four characters, or substring throws.
            nickname = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
        }

        // These two default to the empty string, unlike the other strings here, which default to
        // null.
        gender = prefs.getString(GENDER_KEY, "");
        birthday = prefs.getString(BIRTHDAY_KEY, "");

        isInvoiceAddressChecked = prefs.getBoolean(INVOICE_CHECK_KEY, false);
        invoiceTitle = prefs.getString(INVOICE_TITLE_KEY, null);
        invoiceName = prefs.getString(INVOICE_NAME_KEY, null);
        invoicePhone = prefs.getString(INVOICE_PHONE_KEY, null);
        invoiceAddress = prefs.getString(INVOICE_ADDRESS_KEY, null);

        isFavoriteChecked = prefs.getBoolean(FAVORITE_CHECK_KEY, false);

        chargeAmount = prefs.getFloat(CHARGE_AMOUNT, 0F);
        isCarInfoChecked = prefs.getBoolean(CAR_INFO_CHECK_KEY, false);

    }

    public void savePhone(String phone) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PHONE_KEY, phone);
        this.phone = phone;
        editor.commit();
    }

    public void savePassword(String password) {
        payPassword = password;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PASSWORD_KEY, password);
        editor.commit();
    }

    public void saveBalance(float balance) {
        SharedPreferences.Editor editor = prefs.edit();
        this.balance = balance;
        editor.putFloat(BALANCE_KEY, balance);
        editor.commit();
    }

    /**
     * Adds to the cached balance instead of rereading the store, and clears the pending charge
     * amount in the same commit.
     */
    public void addBalance(float balance) {
        SharedPreferences.Editor editor = prefs.edit();
        this.balance += balance;
        chargeAmount=0;
        editor.putFloat(CHARGE_AMOUNT, 0);
        editor.putFloat(BALANCE_KEY, this.balance);
        editor.commit();
    }

    public void setChargeAmount(float chargeAmount){
        SharedPreferences.Editor editor = prefs.edit();
        this.chargeAmount=chargeAmount;
        editor.putFloat(CHARGE_AMOUNT, chargeAmount);
        editor.commit();
    }

    public void saveUserInfo(String password, float balance, String base64Icon, String nickname, String email, String gender, String birthday) {
        SharedPreferences.Editor editor = prefs.edit();
        // The server sends the text "null" for absent fields, and those are stored as real nulls.
        // putString with null removes the key, so load later falls back to its defaults.
        editor.putString(PASSWORD_KEY, "null".equals(password) ? null : password);
        editor.putFloat(BALANCE_KEY, balance);
        editor.putString(ICON_KEY, "null".equals(base64Icon) ? null : base64Icon);
        editor.putString(NICKNAME_KEY, "null".equals(nickname) ? null : nickname);
        editor.putString(EMAIL_KEY, "null".equals(email) ? null : email);
        editor.putString(GENDER_KEY, "null".equals(gender) ? null : gender);
        editor.putString(BIRTHDAY_KEY, "null".equals(birthday) ? null : birthday);
        editor.commit();
        // Reloads so every field, including the masked nickname and the icon bitmap, reflects what
        // was just written.
        load();
    }

    public void saveIcon(String base64Icon) {
        // Writes only when the new value differs, treating two nulls as equal. bitmap is not
        // refreshed here and changes only on the next load.
        if((base64Icon!=null && !base64Icon.equals(this.base64Icon))||(this.base64Icon!=null && !this.base64Icon.equals(base64Icon))){
            SharedPreferences.Editor editor = prefs.edit();
            this.base64Icon = base64Icon;
            editor.putString(ICON_KEY, base64Icon);
            editor.commit();
        }
    }

    public void saveProfileInfo(String nickname, String email, String gender, String birthday) {
        SharedPreferences.Editor editor = prefs.edit();
        // Uses the same change test as saveIcon, but against nickname. When nickname holds the
        // masked phone, passing that same text writes nothing, so the fallback is never stored as
        // a real nickname.
        if((nickname!=null && !nickname.equals(this.nickname))||(this.nickname!=null && !this.nickname.equals(nickname))) {
            this.nickname = nickname;
            editor.putString(NICKNAME_KEY, nickname);
        }
        this.email = email;
        this.gender = gender;
        this.birthday = birthday;
        editor.putString(EMAIL_KEY, email);
        editor.putString(GENDER_KEY, gender);
        editor.putString(BIRTHDAY_KEY, birthday);
        editor.commit();
    }

    /**
     * Clears phone, password and balance in the store only. The in-memory fields, profile and
     * invoice data stay as they are until load runs.
     */
    public void exit() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PHONE_KEY, null);
        editor.putString(PASSWORD_KEY, null);
        editor.putFloat(BALANCE_KEY, 0);
        editor.commit();
    }

    public void saveInvoiceInfo(String title, String name, String phone, String address) {
        SharedPreferences.Editor editor = prefs.edit();
        // Sets the flag to true even when the values passed are null.
        editor.putBoolean(INVOICE_CHECK_KEY, true);
        editor.putString(INVOICE_TITLE_KEY, title);
        editor.putString(INVOICE_NAME_KEY, name);
        editor.putString(INVOICE_PHONE_KEY, phone);
        editor.putString(INVOICE_ADDRESS_KEY, address);

        invoiceTitle = title;
        isInvoiceAddressChecked=true;
        invoiceName = name;
        invoicePhone = phone;
        invoiceAddress = address;

        editor.commit();
    }

    /**
     * Both this flag and the car-info flag only ever move to true; nothing in this class sets them
     * back to false.
     */
    public void setFavoriteChecked(){
        isFavoriteChecked=true;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FAVORITE_CHECK_KEY,true);
        editor.commit();
    }

    public void setCarInfoChecked(){
        isCarInfoChecked=true;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CAR_INFO_CHECK_KEY,true);
        editor.commit();
    }

}
