/*
 * Turns server JSON responses into a HashMap whose layout depends on a request code from
 * Constants, through a single shared instance whose parse method is synchronized. Each known code
 * reads the top-level object with JSONTokener and copies named fields, and FILEMOVE also uses Gson
 * to turn two arrays into lists. Unknown codes return an empty map; a missing required field
 * raises JSONException, and input that is not a JSON object fails the cast with
 * ClassCastException.
 */
package com.gardevik.cp.service;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.FileItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 解析类，解析服务端返回的数据
 */
public class JsonParse
{
    /**
     * Single instance created when the class loads; the constructor is private, so getJsonParse is
     * the way to obtain it.
     */
    private static JsonParse mJsonParse = new JsonParse();
    
    private JsonParse()
    {
    }
    
    public static JsonParse getJsonParse()
    {
        if (mJsonParse == null)
        {
            mJsonParse = new JsonParse();
        }
        return mJsonParse;
    }
    
    /**
     * Synchronized on the singleton, so concurrent calls parse one at a time; a new map is
     * returned on every call, even when the code matches no case.
     */
    public synchronized Object parse(String json, int code)
        throws JSONException
    {
        JSONObject jsonObject;
        JSONArray jsonArray;
        Gson gson;
        JSONTokener jsonTokener = new JSONTokener(json);
        Map<String, Object> map = new HashMap<String, Object>();
        jsonObject = new JSONObject();
        jsonArray = new JSONArray();
        gson = new Gson();
        switch (code)
        {
            // getInt and getString throw JSONException when status or errorDesc is missing.
            case Constants.GETSUGGESTION: // 返回状态及错误描述
            {
                jsonObject = (JSONObject) jsonTokener.nextValue();
                map.put("status", jsonObject.getInt("status"));
                map.put("errorDesc", jsonObject.getString("errorDesc"));
                break;
            }
            // version must be present; status is not read from the response but set to 0.
            case Constants.GETUPDATEVERISON: // 更新版本检测返回的版本
            {
                jsonObject = (JSONObject) jsonTokener.nextValue();
                map.put("version", jsonObject.getString("version"));
                // 安装包地址和更新说明：SystemSetActivity、ApkUtil 按这两个键读取，没有时为空串
                map.put("verAppUrl", jsonObject.optString("verAppUrl"));
                map.put("verDesc", jsonObject.optString("verDesc"));
                map.put("status", 0);
                break;
            }
            // Every field is required; getString turns numbers or booleans into text, and
            // avatarPath is stored as the JSONArray itself rather than a string.
            case Constants.GETUSERINFORMATION: // 获取登录用户的信息
            {
                jsonObject = (JSONObject) jsonTokener.nextValue();
                map.put("id", jsonObject.getString("id"));
                map.put("fullname", jsonObject.getString("fullname"));
                map.put("username", jsonObject.getString("username"));
                map.put("email", jsonObject.getString("email"));
                map.put("mobile", jsonObject.getString("mobile"));
                map.put("globalId", jsonObject.getString("globalId"));
                map.put("gender", jsonObject.getString("gender"));
                map.put("birthday", jsonObject.getString("birthday"));
                map.put("avatarPath", jsonObject.getJSONArray("avatarPath"));
                map.put("verified", jsonObject.getString("verified"));
                map.put("globalId", jsonObject.getString("globalId"));
                map.put("enterpriseUser", jsonObject.getString("enterpriseUser"));
                break;
            }
            // Sizes are read as longs from storageQuota and storageUsed and stored under the
            // shorter keys quota and used.
            case Constants.GETQUOTA: // 获取总空间大小和已使用空间
            {
                jsonObject = (JSONObject) jsonTokener.nextValue();
                map.put("quota", jsonObject.getLong("storageQuota"));
                map.put("used", jsonObject.getLong("storageUsed"));
                break;
                
            }
            case Constants.DELETEFILE: // 操作结果
            {
                jsonObject = (JSONObject) jsonTokener.nextValue();
                map.put("result", jsonObject.getString("result"));
                break;
            }
            // Each array is turned back into text with toString and read again by Gson, e.g.
            // failedItems ["a","b"] becomes an ArrayList of two strings; the TypeToken subclasses
            // keep the element type for Gson.
            case Constants.FILEMOVE: { // 操作失败和成功的文件列表
                jsonObject = (JSONObject) jsonTokener.nextValue();
                Type type = new TypeToken<ArrayList<String>>()
                {
                }.getType();
                ArrayList<String> failedItems =
                    gson.fromJson(
                        jsonObject.getJSONArray("failedItems").toString(), type);
                map.put("failedItems", failedItems);
                
                Type type1 = new TypeToken<ArrayList<FileItem>>()
                {
                }.getType();
                ArrayList<FileItem> successItems =
                    gson.fromJson(
                        jsonObject.getJSONArray("successItems").toString(), type1);
                map.put("successItems", successItems);
                break;
            }
            default:
                break;
        }
        return map;
    }
}
