/*
 * Public-field holder that pairs an ad app id with its key.
 */
package com.velvabex.admanager.model;

public class AppAdInfo {
    public String appId;
    public String appKey;
}
