/*
 * Stand-in for Unity's UnityPlayer: there is no Unity engine here. UnitySendMessage prints each
 * message that would reach a GameObject.
 */
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
    }
}
