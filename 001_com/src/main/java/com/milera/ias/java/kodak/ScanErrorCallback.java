/*
 * Native error callback that queues a status 2 result carrying the library's error code, for
 * getResult to return.
 */
package com.milera.ias.java.kodak;

import org.json.JSONObject;

final class ScanErrorCallback implements KodakDll.ErrorCallback {

    @Override
    public void callback(int code) {
        JSONObject result = new JSONObject();
        result.put("status", 2);
        result.put("code", code);
        KodakHandler.results.add(result);
    }

}
