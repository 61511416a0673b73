/*
 * Stand-in for the push-notification SDK, which no package registry serves: only the members
 * that br.com.quarador.comum.plugins.PushNotification uses. It keeps what it is given and
 * delivers nothing by itself.
 */
package com.onesignal;

public class OSNotificationAction {
    public String actionID;
}
