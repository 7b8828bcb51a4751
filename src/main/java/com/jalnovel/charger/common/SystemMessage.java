/*
 * Converts one system message JSON object into a serializable value with id, times, title and
 * content. When no expiry is given, it supplies one far in the future.
 */
package com.jalnovel.charger.common;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONObject;

public class SystemMessage implements Serializable{
    public int id;
    public String time;
    public String title;
    public String content;
    /**
     * 消息是否已被阅读过。
     */
    public int read=0;
    public String expireTime;

    public static SystemMessage convert(JSONObject jsonObject){

        SystemMessage message=new SystemMessage();
        message.id=jsonObject.optInt("id");
        message.time=jsonObject.optString("operate_time");
        message.title=jsonObject.optString("title");
        message.content=jsonObject.optString("content");
        message.expireTime=jsonObject.optString("due_time");
        //如果有效时间为空，默认为100年后
        if("null".equals(message.expireTime)){
            Calendar cal=Calendar.getInstance();
            cal.add(Calendar.YEAR,100);
            message.expireTime= Util.formatDate(cal.getTime());
        }
        return message;
    }

}
