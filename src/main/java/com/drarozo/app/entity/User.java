/*
 * Holder of the member-info reply; every field, amounts included, is kept as a String.
 */
package com.drarozo.app.entity;

/**
 * 会员信息的返回数据
 */
public class User {
    public String resultCode;
    public String msg;
    public String nName;
    public String headUrl;
    public String currentcash;
    public String integral;
    public String userIdentity;
}
