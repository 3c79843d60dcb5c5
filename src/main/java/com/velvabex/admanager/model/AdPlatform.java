/*
 * Ad platforms that an adapter can be registered under in AdManager.
 */
package com.velvabex.admanager.model;

public enum AdPlatform {
    Invalid, GroMore, Oppo
}
