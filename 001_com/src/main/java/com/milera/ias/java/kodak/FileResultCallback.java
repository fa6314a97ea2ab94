/*
 * Per-file native callback that queues a status 0 result with the file's absolute path and the
 * reported index, for getResult to return.
 */
package com.milera.ias.java.kodak;

import java.io.File;

import org.json.JSONObject;

final class FileResultCallback implements KodakDll.FileCallback {

    @Override
    public void callback(int index, String path) {
        File file = new File(path);
        JSONObject result = new JSONObject();
        result.put("path", file.getAbsolutePath());
        result.put("count", index);
        result.put("status", 0);
        KodakHandler.results.add(result);
    }

}
