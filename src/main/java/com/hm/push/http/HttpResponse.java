/*
 * Carries the result of HttpClient.post: a code that post sets to 200 or 0, and the response body
 * text.
 */
package com.hm.push.http;

public class HttpResponse {
    /**
     * http response code.
     */
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * http response body.
     */
    private String body;

    public String getBody() {
        return body;
    }


}
