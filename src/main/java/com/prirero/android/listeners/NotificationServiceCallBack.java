package com.prirero.android.listeners;

/**
 * Callback type kept by ServiceManager for the notification service.
 */
public interface NotificationServiceCallBack {
}
