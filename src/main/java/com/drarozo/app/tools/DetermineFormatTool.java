/*
 * Checks a phone number's format with one regex.
 */
package com.drarozo.app.tools;

public class DetermineFormatTool {

    /**
     * 大陆手机号：11位，1开头，第二位为3-9
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        // matches needs the whole string to fit, so 13000000000 passes, while 12000000000 and any
        // 10-digit string fail.
        return phoneNumber.matches("1[3-9]\\d{9}");
    }
}
