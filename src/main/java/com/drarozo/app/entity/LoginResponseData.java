/*
 * Public fields holding the login reply: msg, id, userPower and a single key/value cookie in the
 * nested ReqCookie.
 */
package com.drarozo.app.entity;

/**
 * 登录的返回数据
 */
public class LoginResponseData {
    public String msg;
    public String id;
    public String userPower;
    public ReqCookie reqCookie;

    public static class ReqCookie {
        public String key;
        public String value;
    }
}
