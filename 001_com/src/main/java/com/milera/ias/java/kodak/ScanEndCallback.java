/*
 * End-of-scan native callback that queues a status 1 result, then calls the scanner's endScan.
 */
package com.milera.ias.java.kodak;

import org.json.JSONObject;

final class ScanEndCallback implements KodakDll.EndCallback {

    @Override
    public void callback() {
        JSONObject result = new JSONObject();
        result.put("status", 1);
        KodakHandler.results.add(result);

        Kodak.getInstance().endScan();
    }

}
