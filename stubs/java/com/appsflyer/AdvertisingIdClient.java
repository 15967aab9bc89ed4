/*
 * Stand-in for the AppsFlyer attribution SDK's AdvertisingIdClient: only its AdInfo type is used.
 */
package com.appsflyer;

public class AdvertisingIdClient {
    public static class AdInfo {
    }
}
