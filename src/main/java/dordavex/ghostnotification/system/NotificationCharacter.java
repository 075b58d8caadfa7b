/*
 * Declares an empty class with no fields or methods.
 */
package dordavex.ghostnotification.system;

public class NotificationCharacter {

}
