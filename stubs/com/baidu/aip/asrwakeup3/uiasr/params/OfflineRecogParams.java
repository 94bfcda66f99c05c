/*
 * Stand-in for the speech SDK's offline recognition settings.
 */
package com.baidu.aip.asrwakeup3.uiasr.params;

import java.util.HashMap;
import java.util.Map;

public class OfflineRecogParams extends CommonRecogParams {
    public static Map<String, Object> fetchOfflineParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("decoder", 2);
        return params;
    }
}
