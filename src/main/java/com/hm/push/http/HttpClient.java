/*
 * Sends a form-encoded HTTP POST and reads the whole reply into an HttpResponse, reporting failure
 * through the returned code rather than by throwing. postForm joins a map into a key=value body
 * and hands it to post, which writes the body, reads the reply line by line and records 200 or 0.
 */
package com.hm.push.http;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class HttpClient {

    /**
     * The code is set here, not read from the server: 200 means the body was written and the reply
     * read without an exception, and 0 means a step failed, with any lines read so far kept as the
     * body.
     */
    public static HttpResponse post(String url, String param) {
        PrintWriter out = null;
        BufferedReader in = null;
        String result = "";

        HttpResponse response = new HttpResponse();

        try {
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/~~~~~~~~~~~");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            out.print(param);
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Each line is prefixed with a newline, so a reply of lines ok and done becomes a
                // newline, ok, a newline, done.
                result += "\n" + line;
            }
            response.setBody(result);
            response.setCode(200);
        } catch (Exception e) {
            response.setBody(result);
            response.setCode(0);
            e.printStackTrace();
        }
        // 使用finally块来关闭输出流、输入流
        finally {
            // A failure while closing the streams turns an earlier 200 into 0 while keeping the
            // body already read.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                response.setBody(result);
                response.setCode(0);
                ex.printStackTrace();
            }
        }
        return response;
    }


    /**
     * post http form request.
     *
     * @param url   http url.
     * @param param nv params.
     */
    public static HttpResponse postForm(String url, Map<String, String> param) {
        // Keys and values are URL-encoded as UTF-8. For example, {a=1, b=x&y} gives a=1&b=x%26y,
        // in map order, and an empty map posts an empty body.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : param.entrySet()) {
            sb.append(Uri.encode(entry.getKey())).append("=")
                    .append(Uri.encode(entry.getValue())).append("&");
        }
        // Drops the trailing ampersand, e.g. a=1&b=2& becomes a=1&b=2; the length check keeps
        // deleteCharAt off index -1 for an empty map.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return post(url, sb.toString());
    }
}
