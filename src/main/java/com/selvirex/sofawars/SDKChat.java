package com.selvirex.sofawars;

/**
 * This app has no global chat screen, only the gang chat (SDKGangChat). The push service reads
 * sIsActive before flagging a global chat message; nothing sets it, so it stays false.
 */
public class SDKChat {

    public static boolean sIsActive;

}
