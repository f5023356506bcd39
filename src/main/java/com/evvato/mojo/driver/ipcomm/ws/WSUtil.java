/*
 * Maps WebSocket close codes, taken from the CloseFrame constants of the Java-WebSocket library,
 * to short readable labels. The map is filled once in a static initializer. Callers look a code up
 * in the map that getCloseFrameDecoder returns; a code that is not listed gives null from get. The
 * private constructor keeps the class from being instantiated.
 */
package com.evvato.mojo.driver.ipcomm.ws;

import java.util.HashMap;
import java.util.Map;

import org.java_websocket.framing.CloseFrame;

public class WSUtil {

    private static Map<Integer, String> closeFrameDecoder = new HashMap<Integer, String>();
    static {
        closeFrameDecoder.put(CloseFrame.NORMAL, "Normal");
        closeFrameDecoder.put(CloseFrame.GOING_AWAY, "Going Away");
        closeFrameDecoder.put(CloseFrame.PROTOCOL_ERROR, "Protocol Error");
        closeFrameDecoder.put(CloseFrame.REFUSE, "Refuse");
        closeFrameDecoder.put(CloseFrame.NOCODE, "No Code");
        closeFrameDecoder.put(CloseFrame.ABNORMAL_CLOSE, "Abnormal Close");
        closeFrameDecoder.put(CloseFrame.NO_UTF8, "No UTF8");
        closeFrameDecoder.put(CloseFrame.POLICY_VALIDATION, "Policy Validation");
        closeFrameDecoder.put(CloseFrame.TOOBIG, "Too Big");
        closeFrameDecoder.put(CloseFrame.EXTENSION, "Extension");
        closeFrameDecoder.put(CloseFrame.UNEXPECTED_CONDITION, "Unexpected Condition");
        closeFrameDecoder.put(CloseFrame.SERVICE_RESTART, "Service Restart");
        closeFrameDecoder.put(CloseFrame.TRY_AGAIN_LATER, "Try Again Later");
        closeFrameDecoder.put(CloseFrame.BAD_GATEWAY, "Bad Gateway");
        closeFrameDecoder.put(CloseFrame.TLS_ERROR, "TLS Error");
        closeFrameDecoder.put(CloseFrame.NEVER_CONNECTED, "Never Connected");
        closeFrameDecoder.put(CloseFrame.BUGGYCLOSE, "Buggy Close");
        closeFrameDecoder.put(CloseFrame.FLASHPOLICY, "Flash Policy");
    }

    /*-------------------------------------------------*/
    /*--------------- JUST STATIC ---------------------*/
    /*-------------------------------------------------*/

    private WSUtil() {
        //just static
    }

    /**
     * @return the closeFrameDecoder
     */

    public static Map<Integer, String> getCloseFrameDecoder() {
        // Returns the shared HashMap itself and not a copy, so any change a caller makes is seen
        // by every other caller.
        return WSUtil.closeFrameDecoder;
    }
}
