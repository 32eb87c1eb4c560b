/*
 * Holds the fixed web addresses the app uses for signing in and subscribing.
 */
package com.mivevik.youvegotmoney.utils;

public class Constants {

    public final static String LOGIN_URL = "https://www.service.example/";
    public final static String CREATE_ACCOUNT_URL = "https://www.service.example/subscribe";
}
