/*
 * Client side of a JSON-over-HTTP API: each public static method packs its arguments into a
 * JSONObject and hands it, with an endpoint name, to postRequest, which starts a RestAsyncTask.
 * The task encodes the request in its constructor (double Base64 by default, a per-character XOR
 * for "x", or none), shows a loading dialog, then on a background thread wraps the payload as
 * {"data", "enc"} and POSTs it to the server base plus the endpoint name and ".js". Back on the
 * main thread it dismisses the dialog and shows any "err" text as a toast. Otherwise it decodes
 * "res" according to the reply's own "enc" and passes it to the ResponseListener as a JSONArray. A
 * reply carrying "err" reaches the listener as null.
 */
package com.jalnovel.charger.rest;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalnovel.charger.common.CarInfo;
import com.jalnovel.charger.widget.dialog.CustomLoadingDialog;

import java.net.URI;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientUtil {

	/**
	 * Read once at class load from the charger.server system property, with a built-in default. It
	 * must end with a slash, because endpoint names are appended to it directly.
	 */
	private static final String SERVER = System.getProperty("charger.server", "http://203.0.113.5:8001/webs_xyn/");

	/**
	 * Runs the blocking POST and always returns a JSONObject: the parsed reply on HTTP 200,
	 * otherwise an object holding only "err" with a fixed message. Being private, it is called
	 * only from RestAsyncTask.doInBackground, so the network work stays off the main thread.
	 */
	private static JSONObject postRequest(String method, JSONObject params) {

		JSONObject jsonObject = null;
		HttpClient httpClient = null;
		try {
			HttpPost httpPost = new HttpPost();
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 6000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 6000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, new ConnPerRouteBean(32));
			ConnManagerParams.setMaxTotalConnections(httpParameters, 256);
			// A fresh connection manager and client are built on every call and shut down in the
			// finally block, so no connection state is kept between requests. The pool limits of
			// 32 per route and 256 in total therefore apply only within this one request.
			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
			httpClient = new DefaultHttpClient(cm, httpParameters);
			// For method "xyn_getBpList" the URI becomes SERVER + "xyn_getBpList.js".
			httpPost.setURI(new URI(SERVER + method + ".js"));
			httpPost.setHeader("Content-Type", "text/json");
			StringEntity entity = new StringEntity(params.toString(), HTTP.UTF_8);
			httpPost.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Any status other than 200 falls through to the "err" object below, as does a null
			// body.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String response = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
				if (response != null) {
					// A body that is not a JSON object throws here, and the catch turns it into
					// the "err" object.
					jsonObject = new JSONObject(response);
					return jsonObject;
				}
			}
			jsonObject = new JSONObject();
			jsonObject.put("err", "网络错误,请稍候重试");
		} catch (Exception e) {
			e.printStackTrace();
			jsonObject = new JSONObject();
			try {
				jsonObject.put("err", "网络错误,请稍候重试");
			} catch (Exception ex) {
			}
		} finally {
			// Shutting down releases the per-call manager's connections whether the request
			// succeeded, failed or returned early from inside the try.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return jsonObject;
	}

	public static void requestSMS(Context context, String phoneNum, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNum);
			postRequest(context, "xyn_sendVerCode", request, responseListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void getChargeStationList(Context context, String city, String syncTime, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("city", city);
			// A null syncTime is sent as an empty string rather than being left out.
			request.put("syn_time", syncTime == null ? "" : syncTime);
			postRequest(context, "xyn_getBpList", request, responseListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void getChargeDeviceList(Context context, int stationId, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("bpId", stationId);
			postRequest(context, "xyn_getPileList", request, responseListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void reserveChargeDevice(Context context, String phoneNumber, String deviceCode, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("pile_code", deviceCode);
			postRequest(context, "xyn_reserve", request, responseListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void cancelReserve(Context context, String phoneNumber, String deviceCode, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("pile_code", deviceCode);
			postRequest(context, "xyn_cancelReserve", request, responseListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查短信验证码是否正确
	 * 
	 * @param context
	 * @param phoneNumber
	 * @param SMSCode
	 * @param type
	 * @param responseListener
	 */
	public static void checkCode(Context context, String phoneNumber, String SMSCode, int type, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("code", SMSCode);
			request.put("type", type);
			postRequest(context, "xyn_checkCode", request, responseListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setPayCode(Context context, String phoneNumber, String payCode, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("pay_code", payCode);
			postRequest(context, "xyn_savePayCode", request, responseListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The old password travels as per_code and the new one as pay_code, the same key that
	 * setPayCode uses.
	 */
	public static void changePassword(Context context, String phoneNumber, String oldPassword, String newPassword, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("pay_code", newPassword);
			request.put("per_code", oldPassword);
			postRequest(context, "xyn_resetPayCodeWithPerCode", request, responseListener);
		} catch (Exception e) {

		}
	}

	/**
	 * Here the SMS code goes in ver_code in place of the old password that changePassword sends.
	 */
	public static void resetPassword(Context context, String phoneNumber, String password, String smsCode, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("pay_code", password);
			request.put("ver_code", smsCode);
			postRequest(context, "xyn_resetPayCodeWithVerCode", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void loadTransactionList(Context context, String phoneNumber, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			postRequest(context, "xyn_getTransactionRecord", request, responseListener);
		} catch (Exception e) {

		}
	}

	public static void sendFeedback(Context context, String phoneNumber, String feedback, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("question", feedback);
			postRequest(context, "xyn_saveQuestion", request, responseListener);
		} catch (Exception e) {

		}
	}

	public static void loadSystemMessage(Context context, String syncTime, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			// TextUtils.isEmpty maps both null and "" to an empty syn_time.
			request.put("syn_time", TextUtils.isEmpty(syncTime) ? "" : syncTime);
			postRequest(context, "xyn_getSystemMessages", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void savePortraitIcon(Context context, String phoneNumber, String iconFilePath, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("head_portrait", iconFilePath);
			// Uses the "x" encoding instead of the default "b" for this one request.
			postRequest(context, "xyn_saveHeadPortrait", request, "x", responseListener);
		} catch (Exception e) {
		}
	}

	public static void saveCustomInfo(Context context, String phoneNumber, String iconFilePath, String nickname, String mail, String gender, String birth, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("nickname", nickname);
			request.put("mail", mail);
			request.put("head_portrait", iconFilePath);
			request.put("gender", gender);
			request.put("birthday", birth);
			// A null enc leaves data as the raw JSONObject. Because put with a null value stores
			// nothing, the envelope then has no enc key.
			postRequest(context, "xyn_saveCustomInfo", request, null, responseListener);
		} catch (Exception e) {
		}
	}

	public static void getAdvertisements(Context context, String syncTime, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			// syncTime is put as it is, and put with null removes the key, so a null syncTime
			// sends no syn_time at all.
			request.put("syn_time", syncTime);
			postRequest(context, "xyn_getAdvertisements", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void getPayInfo(Context context, String phoneNumber, int type, double money, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("type", type);
			// money is sent as its Java string form, so 50 becomes "50.0" and 0.1 stays "0.1".
			request.put("money", money + "");
			postRequest(context, "xyn_getPayInfo", request, responseListener);
		} catch (Exception e) {
		}
	}

	/**
	 * Default overload: every request above that names no encoding uses "b".
	 */
	public static void postRequest(Context context, String method, JSONObject params, ResponseListener responseListener) {
		postRequest(context, method, params, "b", responseListener);
	}

	/**
	 * Returns at once; the listener runs later on the main thread from onPostExecute. The params
	 * are encoded in the task constructor, on the calling thread.
	 */
	public static void postRequest(Context context, String method, JSONObject params, String enc, ResponseListener responseListener) {
		RestAsyncTask task = new RestAsyncTask(context, method, params, enc, responseListener);
		task.execute();
	}

	public static void checkChargeStatus(Context context, String phoneNumber, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			postRequest(context, "xyn_getChargeInfo", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void addFavorite(Context context, String phoneNumber, int stationId, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("bp_id", stationId);
			postRequest(context, "xyn_collectBp", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void deleteFavorite(Context context, String phoneNumber, int stationId, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("bp_id", stationId);
			postRequest(context, "xyn_uncollectBp", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void getFavoriteList(Context context, String phoneNumber, String syncTime, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("syn_time", syncTime);
			postRequest(context, "xyn_getCollectionList", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void getInvoiceAmount(Context context, String phoneNumber, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			postRequest(context, "xyn_getInvoiceAmount", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void getInvoiceList(Context context, String phoneNumber, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			postRequest(context, "xyn_getInvoiceList", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void saveInvoice(Context context, String phoneNumber, String title, double amount, String name, String contactphone, String address, boolean defaultInvoice,
			ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("head", title);
			request.put("amount", amount);
			// The content field is fixed text, not a parameter.
			request.put("content", "充电费");
			request.put("addressee", name);
			request.put("addressee_phone", contactphone);
			request.put("address", address);
			// default_info is sent as a JSON boolean, not a string.
			request.put("default_info", defaultInvoice);
			postRequest(context, "xyn_saveInvoice", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void getDefaultInvoiceInfo(Context context, String phoneNumber, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			postRequest(context, "xyn_getDefaultInvoiceInfo", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void reportError(Context context, String phoneNumber, String deviceCode, String message, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("pile_code", deviceCode);
			request.put("report_reason", message);
			postRequest(context, "xyn_saveRepairInfo", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void startCharge(Context context, String phoneNumber, String deviceCode, String unitPrice, String expectTime, String expectMoney, float power, float cost,
			ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("pile_code", deviceCode);
			// power and cost go as JSON numbers, while the expected time and amount go as the
			// strings passed in. The time key is spelled exptect_time.
			request.put("power", power);
			request.put("cost", cost);
			request.put("exptect_time", expectTime);
			request.put("expected_amount", expectMoney);
			postRequest(context, "xyn_startCharge", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void stopCharge(Context context, String phoneNumber, String deviceCode, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("pile_code", deviceCode);
			postRequest(context, "xyn_endCharge", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void getPriceAndBalance(Context context, String phoneNumber, String deviceCode, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			request.put("pile_code", deviceCode);
			postRequest(context, "xyn_getPriceAndBalance", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void checkCurrentVersion(Context context, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			// Sends an empty object, which is still encoded and wrapped like any other request.
			postRequest(context, "xyn_currentVersion", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void getCarInfo(Context context, String phoneNumber, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("phone", phoneNumber);
			postRequest(context, "xyn_getCarInfo", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void deleteCar(Context context, int id, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			request.put("id", id);
			postRequest(context, "xyn_deleteCar", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void saveCarInfo(Context context, String phoneNumber, CarInfo carInfo, ResponseListener responseListener) {
		try {
			JSONObject request = new JSONObject();
			// An id of 0 marks a new car: the request carries no id and goes to xyn_addCar. Any
			// other id, e.g. 7, is sent and routes to xyn_editCarInfo.
			if (carInfo.id != 0) {
				request.put("id", carInfo.id);
			}
			request.put("phone", phoneNumber);
			request.put("brand", carInfo.brand);
			request.put("models", carInfo.style);
			request.put("licence_plate", carInfo.plate);
			postRequest(context, carInfo.id != 0 ? "xyn_editCarInfo" : "xyn_addCar", request, responseListener);
		} catch (Exception e) {
		}
	}

	public static void getTopAdvertisement(Context context, String syncTime, ResponseListener responseListener) {

		try {
			JSONObject request = new JSONObject();
			request.put("syn_time", TextUtils.isEmpty(syncTime) ? "" : syncTime);
			postRequest(context, "xyn_getTopAdvertisement", request, responseListener);
		} catch (Exception e) {
		}
	}

	/**
	 * Receives the reply's res as a JSONArray, with a single object wrapped in a one-element
	 * array, or null when the reply carried an error. Exceptions it throws are caught and printed
	 * in onPostExecute.
	 */
	public interface ResponseListener {
		void onResponse(JSONArray jsonContent) throws Exception;
	}

	/**
	 * One request per instance: an AsyncTask can be executed only once, so postRequest creates a
	 * new task for each call.
	 */
	static class RestAsyncTask extends AsyncTask<Void, Void, JSONObject> {

		private Context context;
		private String method;
		/**
		 * Holds either the encoded String or, when enc is neither "b" nor "x", the params object
		 * itself; it becomes the envelope's data value.
		 */
		private Object data;
		private String enc;
		private ResponseListener responseListener;
		/**
		 * Created only when a Context was given; shown in onPreExecute and dismissed in
		 * onPostExecute.
		 */
		private CustomLoadingDialog loadingDialog;

		public RestAsyncTask(Context context, String method, JSONObject params, String enc, ResponseListener responseListener) {
			this.context = context;
			this.method = method;
			if ("b".equals(enc)) {
				this.data = base64Encode(params.toString());
			} else if ("x".equals(enc)) {
				this.data = xor(params.toString());
			} else {
				this.data = params;
			}
			// enc is kept and sent alongside data, naming the encoding that was applied.
			this.enc = enc;
			this.responseListener = responseListener;
			if (context != null) {
				this.loadingDialog = new CustomLoadingDialog(context);
			}
		}

		/**
		 * Base64-encodes the UTF-8 text twice and adds one random character (code 0 to 254) at
		 * each end. Example: "{}" becomes "e30=\n", then "ZTMwPQo=\n", then that string with a
		 * random character on either side. The DEFAULT flag is what appends the newlines.
		 */
		private String base64Encode(String string) {
			try {
				String result = android.util.Base64.encodeToString(string.getBytes("UTF-8"), android.util.Base64.DEFAULT);

				result = android.util.Base64.encodeToString(result.getBytes("UTF-8"), android.util.Base64.DEFAULT);
				char c1 = (char) new Random().nextInt(255);
				char c2 = (char) new Random().nextInt(255);
				return c1 + result + c2;
			} catch (Exception e) {
				// The fallback uses the platform default charset instead of UTF-8; the layout of
				// the output is the same.
				string = android.util.Base64.encodeToString(string.getBytes(), android.util.Base64.DEFAULT);
				String result = android.util.Base64.encodeToString(string.getBytes(), android.util.Base64.DEFAULT);
				char c1 = (char) new Random().nextInt(255);
				char c2 = (char) new Random().nextInt(255);
				return c1 + result + c2;
			}
		}

		/**
		 * Inverse of base64Encode: drops the first and last character, then decodes Base64 twice.
		 * Input shorter than two characters makes substring throw, and onPostExecute catches that.
		 */
		private String base64Decode(String string) {
			string = string.substring(1, string.length() - 1);
			byte[] decoded = android.util.Base64.decode(string, android.util.Base64.DEFAULT);
			try {
				return new String(android.util.Base64.decode(decoded, android.util.Base64.DEFAULT), "UTF-8");
			} catch (Exception e) {
			}
			// Reached when the try block throws; it repeats the decode and builds the string with
			// the platform default charset.
			return new String(android.util.Base64.decode(decoded, android.util.Base64.DEFAULT));
		}

		/**
		 * XORs each character with the fixed value 108. Applying it twice restores the input, so
		 * the same method encodes requests and decodes "x" replies. Example: 'a' (97) becomes char
		 * 13, and 13 ^ 108 gives 97 back.
		 */
		private String xor(String content) {
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < content.length(); i++) {
				int v = content.charAt(i) ^ 108;
				buffer.append((char) v);
			}
			return buffer.toString();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				JSONObject json = new JSONObject();
				json.put("data", data);
				json.put("enc", enc);
				return HttpClientUtil.postRequest(method, json);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadingDialog != null) {
				loadingDialog.show();
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the listener runs, whatever the outcome.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			if (responseListener != null) {
				try {
					// A non-empty "err" means failure: the message is shown as a toast when there
					// is a Context, and the listener gets null.
					String error = result.optString("err", null);
					if (!TextUtils.isEmpty(error)) {
						if (context != null) {
							Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						}
						responseListener.onResponse(null);
					} else {
						// The reply names its own encoding. With "b" or "x", the decoded text is
						// itself a JSON object whose res holds the payload; with any other or
						// missing enc, res is taken as it is.
						String encode = result.optString("enc");
						Object object = result.opt("res");
						if ("b".equals(encode)) {
							object = new JSONObject(base64Decode((String) object)).get("res");
						} else if ("x".equals(encode)) {
							object = new JSONObject(xor((String) object)).get("res");
						}
						JSONArray resultList;
						// A single object becomes a one-element array, so listeners handle only
						// one shape.
						if (object instanceof JSONObject) {
							resultList = new JSONArray();
							resultList.put(object);
						} else {
							// A missing or unexpected "res" reaches the listener as null.
							resultList = object instanceof JSONArray ? (JSONArray) object : null;
						}
						responseListener.onResponse(resultList);
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
