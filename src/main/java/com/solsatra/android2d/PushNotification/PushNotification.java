/*
 * Empty subclass that makes the inherited push-notification behavior available under this package.
 */
package com.solsatra.android2d.PushNotification;

public class PushNotification extends com.solsatra.android.GAND.GloftTCMP.PushNotification.PushNotification
{
}
