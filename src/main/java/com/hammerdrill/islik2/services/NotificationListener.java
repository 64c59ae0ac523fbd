package com.hammerdrill.islik2.services;

import android.service.notification.NotificationListenerService;

/**
 * Declared so that the user can grant the app notification access.
 */
public class NotificationListener extends NotificationListenerService {
}
