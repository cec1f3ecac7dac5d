/*
 * Applies one of two stored sets of notification settings, active and no-active, to a single
 * shared Notification and then starts NetService. Callers set the icon and switch sound,
 * vibration, LED and message display for each mode beforehand. A start method then copies that
 * mode's switches into the notification's defaults bits. When messages are on, it also fills in
 * the icon, time, title, text and a tap intent. Both start methods write the same object, so the
 * last call decides its state.
 */
package com.cylatra.kernel;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ServiceManager {


    /**
     * Resource id for the notification icon, applied only when a start method shows a message; it
     * stays 0 until setIcon is called.
     */
    private static int icon;

    /**
     * Reused by every start call, so each setting is set or cleared on every call; otherwise the
     * previous call's value would carry over.
     */
    private static Notification notification = new Notification();



    // Показывать ли текст сообщения в уведомлении
    private static boolean messageActive = false;
    /**
     * The no-active twin, read only by startNoActiveNotification; each setting below likewise has
     * one field per mode.
     */
    private static boolean messageNoActive = false;

    // Звук
	private static boolean activeSound = false;
	private static boolean noActiveSound = false;

    // Вибрация
	private static boolean activeVibrate = false;
	private static boolean noActiveVibrate = false;
	
	// Мигание
	private static boolean activeLed = false;
	private static boolean noActiveLed = false;
	
	public static void setIcon(int icon) {
		ServiceManager.icon = icon;
	}

	/** The notification that the start methods configure, for the started service to show. */
	public static Notification getNotification() {
		return notification;
	}
	public static void activeSoundOn(){
		activeSound = true;
	}
	
	public static void activeVibrateOn(){
		activeVibrate = true;
	}

	public static void activeLedOn(){
		activeLed = true;
	}

	public static void activeLedOff(){
		activeLed = false;
	}

	public static void activeShowMessageOn(){
		messageActive = true;
	}

	public static void activeShowMessageOff(){
		messageActive = false;
	}
	
	public static void activeSoundOff(){
		activeSound = false;
	}
	
	public static void activeVibrateOff(){
		activeVibrate = false;
	}
	
	public static void noActiveSoundOn(){
		noActiveSound = true;
	}
	
	public static void noActiveVibrateOn(){
		noActiveVibrate = true;
	}
	
	public static void noActiveLedOn(){
		noActiveLed = true;
	}
	
	public static void noActiveSoundOff(){
		noActiveSound = false;
	}
	
	public static void noActiveVibrateOff(){
		noActiveVibrate = false;
	}
	
	public static void noActiveLedOff(){
		noActiveLed = false;
	}

    public static void noActiveShowMessageOn(){
        messageNoActive = true;
    }

    public static void noActiveShowMessageOff(){
        messageNoActive = false;
    }

    public static void startActiveNotification(Context context,
                                               Class<?> notificationActivity,
                                               CharSequence Title,
                                               CharSequence message){
		// Each switch sets its bit with OR or clears it with AND NOT, leaving the other bits
		// untouched; defaults holding SOUND and VIBRATE with activeVibrate false end up holding
		// SOUND only.
		if(activeSound)
			notification.defaults |= Notification.DEFAULT_SOUND;
		else
			notification.defaults &= ~Notification.DEFAULT_SOUND;
		
		
		if(activeVibrate)
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		else
			notification.defaults &= ~Notification.DEFAULT_VIBRATE;

        // With messages off, icon and time are reset to 0, but the title, text and tap intent from
        // an earlier call are not cleared.
        if(messageActive) {
            notification.icon = icon;
            notification.when = System.currentTimeMillis();

            // Сообщение обрабатывается методом, вызывающим этот метод
            // пользователь на него нажимает и открывается окно чата

            Intent notificationIntent = new Intent(context, notificationActivity);
            // Boolean extra that the opened activity can check.
            notificationIntent.putExtra("NotificationStart", true);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);

            // Указываем Notification'у параметры
            notification.setLatestEventInfo(context, Title, message, contentIntent);
        } else {
            notification.icon = 0;
            notification.when = 0;
        }

		if(activeLed)
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		else
			notification.defaults &= ~Notification.DEFAULT_LIGHTS;
		// Стартуем Сервис
		Intent intent = new Intent(context, NetService.class);
		// If NetService is already running, Android delivers another start request to the existing
		// instance rather than creating a second one.
		context.startService(intent);
	}
	
	/**
	 * Same steps as startActiveNotification, but it reads the noActive switches instead.
	 */
	public static void startNoActiveNotification(Context context,
                                                 Class<?> notificationActivity,
                                                 CharSequence Title,
                                                 CharSequence message){
		if(noActiveSound)
			notification.defaults |= Notification.DEFAULT_SOUND;
		else
			notification.defaults &= ~Notification.DEFAULT_SOUND;
		
		if(noActiveVibrate)
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		else
			notification.defaults &= ~Notification.DEFAULT_VIBRATE;

        if(messageNoActive) {
		    notification.icon = icon;
		    notification.when = System.currentTimeMillis();
	     	
		    // Сообщение обрабатывается методом, вызывающим этот метод
            // пользователь на него нажимает и открывается окно чата

		    Intent notificationIntent = new Intent(context, notificationActivity);
            notificationIntent.putExtra("NotificationStart", true);

		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		            notificationIntent, 0);

		    // Указываем Notification'у параметры
		    notification.setLatestEventInfo(context, Title, message, contentIntent);
        } else {
            notification.icon = 0;
            notification.when = 0;
        }

		if(noActiveLed)
			// Флаг, который говорит, что светодиод нужно зажечь.
			notification.defaults |= Notification.DEFAULT_LIGHTS;	
		else
			notification.defaults &= ~Notification.DEFAULT_LIGHTS;
			
		// Стартуем Сервис
		Intent intent = new Intent(context, NetService.class);
		context.startService(intent);
	}   

 
	/**
	 * Both stop methods stop NetService whatever mode started it; neither touches the shared
	 * notification or the switches.
	 */
	public static void stopNoActiveNotification(Context context){ 
		Intent intent = new Intent(context, NetService.class);
		context.stopService(intent);
	}
	
	public static void stopActiveNotification(Context context){
		Intent intent = new Intent(context, NetService.class);
		context.stopService(intent);
	}	 
}
