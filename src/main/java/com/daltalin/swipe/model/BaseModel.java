/*
 * Runs a single blocking HTTP GET or POST through an Apache HttpClient and records the outcome in
 * public fields. The caller sets client, url and, for POST, postParams, then calls getRequest or
 * postRequest. curStatus holds the transport outcome as one of the HTTP_STATUS_* codes. On HTTP
 * 200 the body goes to DoThingByStr, which copies the JSON fields state, msg and data into status,
 * message and data. The current HttpGet or HttpPost is kept in a field so that cancel, called from
 * another thread, can abort it while execute is blocked.
 */
package com.daltalin.swipe.model;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class BaseModel
{
    private String MULTIPART_FORM_DATA = "multipart/form-data";
    /**
     * The codes run from 0 to 9 in order; HTTP_STATUS_OK is the plain HTTP code 200.
     */
    public static final int HTTP_STATUS_FIRST = 0;// 初始状态
    public static final int HTTP_STATUS_RUNNING = HTTP_STATUS_FIRST + 1;// 获取数据中
    public static final int HTTP_STATUS_FINISH_HTTPERROR = HTTP_STATUS_FIRST + 2;// 数据加载后
    // 消息传递错误
    public static final int HTTP_STATUS_FINISH_SYSTEMERROR = HTTP_STATUS_FIRST + 3;// 数据加载后
    // 系统错误
    public static final int HTTP_STATUS_FINISH_TIMEOUT = HTTP_STATUS_FIRST + 4;// 数据加载后
    // 消息超时
    public static final int HTTP_STATUS_FINISH_SUCCESS = HTTP_STATUS_FIRST + 5;// 消息请求成功
    public static final int HTTP_STATUS_FINISH_CANCEL = HTTP_STATUS_FIRST + 6;// 消息请求被取消
    public static final int HTTP_STATUS_FINISH_URLERROR = HTTP_STATUS_FIRST + 7;// Url取值错误

    public static final int USER_ERROR = HTTP_STATUS_FIRST + 8;// 用户名/密码错误
    public static final int HTTP_STATUS_NETWORK_PROBLEM = HTTP_STATUS_FIRST + 9;// 网络問題
    public static final int HTTP_STATUS_OK = 200;

    public String tag = "BaseModel";

    /**
     * Must be set before a request; a null client fails inside the try and ends as
     * HTTP_STATUS_FINISH_SYSTEMERROR.
     */
    public HttpClient client; // 请求的client
    public final Header headers[] = null;// 需要传递的heads内容需要实例化

    public String url; // 请求的url路径
    /**
     * The server's own state value from the JSON body. It is reset to HTTP_STATUS_RUNNING when the
     * body is empty or not JSON.
     */
    public int status = HTTP_STATUS_RUNNING; // 结束时返回值
    /**
     * The HTTP status code; only getRequest sets it.
     */
    public int Code; // 结束时返回值
    public String message = "";
    public String data;
    public boolean isDebug = true;
    public int curStatus = HTTP_STATUS_FIRST; // 当前状态
    /**
     * Sent form-encoded as UTF-8; with an empty list the POST has no body.
     */
    public List<NameValuePair> postParams = new ArrayList<NameValuePair>();
    Handler mHandler;
    private HttpGet httpGet = null;
    private HttpPost httpPost = null;
    int requestType;
    /**
     * Marks the request as running before getRequest or postRequest is called.
     */
    public void initRequest() {
        this.curStatus = HTTP_STATUS_RUNNING;
    }

    public void getRequest() {
        // Only spaces are encoded, for example "a b" becomes "a%20b". url must be non-null because
        // this runs before the empty check and outside the try.
        url = url.replaceAll(" ", "%20");

        if (TextUtils.isEmpty(url)) {
            this.curStatus = HTTP_STATUS_FINISH_URLERROR;
            return;
        }
        if (isDebug)
            Log.e("getRequest",url);

        httpGet = new HttpGet(url);
        HttpResponse httpResponse = null;

        try {
            httpResponse = client.execute(httpGet);
            StatusLine httpStatus = httpResponse.getStatusLine();
            Code = httpStatus.getStatusCode();

            Log.e("StatusCode",Code+"");

            if (Code == HttpStatus.SC_OK) {
                // True when cancel aborted the request during execute; the body is then not read.
                if (httpGet.isAborted()) {
                    this.curStatus = HTTP_STATUS_FINISH_CANCEL;
                    return;
                }
                if (isDebug) {
                    Header headers[] = httpResponse.getAllHeaders();
                    int i = 0;
                    while (i < headers.length) {
                        Header h = headers[i];
                        Log.e("HttpGet", "Header names: " + h.getName());
                        Log.e("HttpGet", "Header Value: " + h.getValue());
                        i++;
                    }
                }
                String strResult =  EntityUtils.toString(httpResponse.getEntity());
                // curStatus becomes success even when the body is not JSON; the parse result is
                // reflected only in status.
                this.DoThingByStr(strResult);
                this.curStatus = HTTP_STATUS_FINISH_SUCCESS;

            } else {
                // For example a 404 sets HTTPERROR and the body is not read.
                this.curStatus = HTTP_STATUS_FINISH_HTTPERROR;
            }


            if (isDebug)
                Log.e("http status", "status=" + httpStatus.getStatusCode());
        } catch (ConnectTimeoutException e) {
            // Connect timeouts and read timeouts (SocketTimeoutException) both map to TIMEOUT; all
            // other exceptions map to SYSTEMERROR.
            this.curStatus = HTTP_STATUS_FINISH_TIMEOUT;
            Log.e("ConnectTimeoutException", "TIMEOUT");
        }catch(SocketTimeoutException se){
            se.printStackTrace();
            this.curStatus = HTTP_STATUS_FINISH_TIMEOUT;
            Log.e("ConnectTimeoutException","HTTP_STATUS_FINISH_TIMEOUT");
        } catch (Exception e) {
            e.printStackTrace();
            this.curStatus = HTTP_STATUS_FINISH_SYSTEMERROR;
            Log.e("ConnectTimeoutException", "HTTP_STATUS_FINISH_SYSTEMERROR");
        } finally {
            // Runs on every path, including the early returns, so the request is always aborted
            // once handling is done.
            if (httpGet != null)
                httpGet.abort();
        }
    }

    public void postRequest() {
        try {
            if (TextUtils.isEmpty(url)) {
                this.curStatus = HTTP_STATUS_FINISH_URLERROR;
                return;
            }
            httpPost = new HttpPost(url);
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The entity is set only when there are parameters, so the debug log below is skipped
            // otherwise.
            if (postParams.size() > 0) {
                httpPost.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
            }

            // A form entity is repeatable, so logging it here does not use up the body that gets
            // sent. It holds the parameters, so it is logged only in debug.
            if (isDebug && httpPost.getEntity() != null)
                Log.e("params",EntityUtils.toString(httpPost.getEntity()));

            if (isDebug)
                Log.e("postRequest",url);
            HttpResponse httpResp = client.execute(httpPost);
            StatusLine httpStatus = httpResp.getStatusLine();
            if (httpStatus.getStatusCode() == HttpStatus.SC_OK) {
                if (httpPost.isAborted()) {
                    this.curStatus = HTTP_STATUS_FINISH_CANCEL;
                    return;
                }
                if (isDebug) {
                    Header headers[] = httpResp.getAllHeaders();
                    int i = 0;
                    while (i < headers.length) {
                        Header h = headers[i];
                        Log.e("HttpPost", "Header names: " + h.getName());
                        Log.e("HttpPost", "Header Value: " + h.getValue());
                        i++;
                    }
                }


                String string = EntityUtils.toString(httpResp.getEntity());
                Log.e("EntityUtils.toString",string+"1111");

                // An empty body leaves status, message and data as they were, whereas getRequest
                // passes an empty body on and resets status.
                if (!(TextUtils.isEmpty(string)))
                    this.DoThingByStr(string);
                this.curStatus = HTTP_STATUS_FINISH_SUCCESS;
            } else {
                this.curStatus = HTTP_STATUS_FINISH_HTTPERROR;
            }
            if (isDebug)
                Log.e("http status", "status=" + httpStatus.getStatusCode());
        }catch(SocketTimeoutException se){
            se.printStackTrace();
            this.curStatus = HTTP_STATUS_FINISH_TIMEOUT;
        } catch (Exception e) {
            e.printStackTrace();
            this.curStatus = HTTP_STATUS_FINISH_SYSTEMERROR;

        } finally {
            // As in getRequest, the request is always aborted here, after success as well as
            // failure.
            if (httpPost != null)
                httpPost.abort();
        }
    }

    /**
     * Aborts whichever request objects this model has created; a request blocked in execute ends
     * as CANCEL or through the catch blocks.
     */
    public void cancel() {
        if (this.httpPost != null) {
            httpPost.abort();
        }
        if (this.httpGet != null) {
            httpGet.abort();
        }
    }

    /**
     * True when fastjson can parse the text as any JSON value, not only an object; only
     * JSONException counts as failure.
     */
    public boolean isJSON(String str) {
        boolean result = false;
        try {
            JSON.parse(str);
            result = true;
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Returns true only when the fields were copied. For example
     * {"state":1,"msg":"ok","data":{"id":5}} gives status 1, message "ok" and data as the JSON
     * text {"id":5}. A missing state key gives status 0.
     */
    public boolean DoThingByStr(String str) {
        boolean bRet = false;

        if (str == null || str.length() <= 0) {
            status = HTTP_STATUS_RUNNING;
        } else {
            Log.e("BaseModel:json",str);
            if (!isJSON(str))
            {
                status=HTTP_STATUS_RUNNING;
            }else{
                JSONObject json_str =  JSON.parseObject(str);
                status = json_str.getIntValue("state");
                message = json_str.getString("msg");
                data = json_str.getString("data");
                bRet = true;
            }
        }
        return bRet;

    }

    /**
     * Always returns false and does not read the stream.
     */
    public boolean DoThingByIO(InputStream in) {
        return false;

    }

}
