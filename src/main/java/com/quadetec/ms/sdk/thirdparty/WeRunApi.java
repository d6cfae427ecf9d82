/*
 * Authorizes the connected BLE device with the WeChat device API by chaining three asynchronous
 * OkHttp requests. The first gets an access token, the second uses that token to get a device id
 * and QR ticket for the product, and the third posts the device MAC with that id. Each step is
 * started from the previous step's onResponse, so the chain runs on OkHttp's background threads
 * and shares its results through the wxToken, wxId and qrticket fields. Every failure path
 * (network error, missing JSON field, empty MAC, non-zero errcode) calls doWeRunConnected(false,
 * ""), and success calls it with the QR ticket, so the callback must be set before register.
 */
package com.quadetec.ms.sdk.thirdparty;

import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.quadetec.ms.sdk.interfaces.WeRunListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信运动设备授权：获取 access_token，申请设备 id 与二维码 ticket，再授权设备
 */
public class WeRunApi {

    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
    private static final String WX_PRODUCT_ID = "39010";

    // 微信设备接口的地址
    public static String WeRun_Server = "https://api.weixin.qq.com";

    /**
     * Each helper returns "" when parsing fails, so an empty value here means the previous step
     * failed.
     */
    private String wxToken = "";
    private String wxId = "";
    /**
     * Public so callers can read it after success; it is overwritten on each second step, even
     * with "" if the field is missing.
     */
    public String qrticket = "";

    private OkHttpClient client;
    private WeRunListener mWCallback;

    /**
     * One client is reused for all three requests.
     */
    public WeRunApi(){
        client = new OkHttpClient();
    }

    public void setCallback(WeRunListener mCallback) {
        this.mWCallback = mCallback;
    }

    /**
     * Returns at once; the outcome is reported later through the callback, on an OkHttp thread.
     */
    public void register() {
        requestWXToken();
    }

    private void requestWXToken() {
        Request request = new Request.Builder()
                .url(WeRun_Server + "/cgi-bin/token?grant_type=client_credential&appid=" + WX_APP_ID + "&secret=" + WX_APP_SECRET)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mWCallback.doWeRunConnected(false, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String rt = response.body().string();
                // An error reply without access_token parses to "", which ends the chain here.
                wxToken = getWXTokenByJson(rt);
                if (!wxToken.equals("")) requestWXId();
                else mWCallback.doWeRunConnected(false, "");
            }
        });
    }

    private void requestWXId() {
        Request request = new Request.Builder()
                .url(WeRun_Server + "/device/getqrcode?access_token=" + wxToken + "&product_id=" + WX_PRODUCT_ID )
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mWCallback.doWeRunConnected(false, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String rt = response.body().string();
                // Only wxId decides whether the chain continues; qrticket is parsed separately and
                // may be "" even when wxId is present.
                wxId = getWXIdByJson(rt);
                qrticket = getQRTicket(rt);
                if (!wxId.equals("")) postDevAttributes();
                else mWCallback.doWeRunConnected(false, "");
            }
        });
    }

    private void postDevAttributes() {
        // Reads the static deviceAddress at this moment, so the authorized MAC is whichever device
        // BleDeviceManager holds when the second step finishes.
        String deviceMac = BleDeviceManager.deviceAddress;
        if (deviceMac.equals("")) {
            mWCallback.doWeRunConnected(false, "");
            return;
        }
        // Colons are removed, so "01:23:45:67:89:AB" is sent as "0123456789AB".
        String devMacStr = deviceMac.replace(":", "");

        // Builds a one-device authorize request by hand: wxId and the MAC go verbatim into string
        // literals, and all other fields are fixed values.
        StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"device_num\":\"1\",");
            sb.append("\"device_list\":[{");
            sb.append("\"id\":\"").append(wxId).append("\",");
            sb.append("\"mac\":\"").append(devMacStr).append("\",");
            sb.append("\"connect_protocol\":\"3\",");
            sb.append("\"auth_key\":\"\",");
            sb.append("\"close_strategy\":\"1\",");
            sb.append("\"conn_strategy\":\"1\",");
            sb.append("\"crypt_method\":\"0\",");
            sb.append("\"auth_ver\":\"0\",");
            sb.append("\"manu_mac_pos\":\"-1\",");
            sb.append("\"ser_mac_pos\":\"-2\",");
            sb.append("\"ble_simple_protocol\": \"1\"");
            sb.append("}],");
            sb.append("\"op_type\":\"1\"");
            sb.append("}");
        String json = sb.toString();

        // The body is sent as UTF-8 JSON; the token is carried only in the query string.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        Request request = new Request.Builder()
                .url(WeRun_Server + "/device/authorize_device?access_token=" + wxToken )
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mWCallback.doWeRunConnected(false, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the errcode of the first element in the resp array is checked.
                String errorCode = getErrorCode(response.body().string());
                // Success means errcode is exactly the string "0"; a parse failure gives "", which
                // is reported as failure.
                if (errorCode.equals("0")) mWCallback.doWeRunConnected(true, qrticket);
                else mWCallback.doWeRunConnected(false, "");
            }
        });
    }

    /**
     * Any JSONException, whether from a non-JSON body or a missing key, is printed and turned into
     * "".
     */
    private String getWXTokenByJson(String jsonData) {
        try {
            JSONObject mJson = new JSONObject(jsonData);
            return mJson.getString("access_token");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return "";
    }

    private String getWXIdByJson(String jsonData) {
        try {
            JSONObject mJson = new JSONObject(jsonData);
            return mJson.getString("deviceid");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return "";
    }


    private String getQRTicket(String jsonData) {
        try {
            JSONObject mJson = new JSONObject(jsonData);
            // Every backslash is removed from the ticket before it is stored.
            return mJson.getString("qrticket").replace("\\", "");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A missing resp key, an empty array or a missing errcode raises JSONException, so all three
     * give "".
     */
    private String getErrorCode(String jsonData) {
        try {
            JSONObject mJson = new JSONObject(jsonData);
            JSONArray resp = mJson.getJSONArray("resp");
            return resp.getJSONObject(0).getString("errcode");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return "";
    }
}
