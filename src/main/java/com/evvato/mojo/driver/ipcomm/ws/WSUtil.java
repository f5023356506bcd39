package com.evvato.mojo.driver.ipcomm.ws;

import java.util.HashMap;
import java.util.Map;

public class WSUtil {

    private static Map<Integer, String> closeFrameDecoder = new HashMap<Integer, String>();
    static {
        closeFrameDecoder.put(1000, "Normal");
        closeFrameDecoder.put(1001, "Going Away");
        closeFrameDecoder.put(1002, "Protocol Error");
        closeFrameDecoder.put(1003, "Refuse");
        closeFrameDecoder.put(1005, "No Code");
        closeFrameDecoder.put(1006, "Abnormal Close");
        closeFrameDecoder.put(1007, "No UTF8");
        closeFrameDecoder.put(1008, "Policy Validation");
        closeFrameDecoder.put(1009, "Too Big");
        closeFrameDecoder.put(1010, "Extension");
        closeFrameDecoder.put(1011, "Unexpected Condition");
        closeFrameDecoder.put(1012, "Service Restart");
        closeFrameDecoder.put(1013, "Try Again Later");
        closeFrameDecoder.put(1014, "Bad Gateway");
        closeFrameDecoder.put(1015, "TLS Error");
        closeFrameDecoder.put(-1, "Never Connected");
        closeFrameDecoder.put(-2, "Buggy Close");
        closeFrameDecoder.put(-3, "Flash Policy");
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
        return WSUtil.closeFrameDecoder;
    }
}
