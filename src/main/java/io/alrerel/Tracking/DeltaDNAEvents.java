/*
 * Defines event name constants whose string values match their field names exactly. For example,
 * levelUp holds "levelUp", unlike the spaced, capitalised names in AppEvents.
 */
package io.alrerel.Tracking;

public class DeltaDNAEvents {
    public static String gameStarted = "gameStarted";
    public static String startMatch = "startMatch";
    public static String endMatch = "endMatch";
    public static String levelUp = "levelUp";
    public static String newPlayer = "newPlayer";
    public static String minigameOver = "minigameOver";
    public static String appsFlyerAttribution = "appsFlyerAttribution";
    public static String tutorialStepComplete = "tutorialStepComplete";
    public static String tutorialComplete = "tutorialComplete";
    public static String clientDevice = "clientDevice";
}
