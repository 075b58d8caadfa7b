package dordavex.ghostnotification.system;

/**
 * 通知の種類
 */
public enum NotificationType 
{
	/**
	 * 朝の通知
	 */
	MORNING,
	
	/**
	 * お疲れ様の通知
	 */
	WELL_DONE,
	
	/**
	 * おやすみなさいの通知
	 */
	NIGHT,
	/**
	 * Each value needs a case in GetInternalNotificationTalk and GetNotifyString.
	 */
	;
}
