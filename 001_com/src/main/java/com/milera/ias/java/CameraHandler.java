/*
 * Maps an action name to a call on the shared Camera and returns a JSON reply holding status and
 * data, plus msg or name in some cases. Actions match by suffix in the order tested, so any prefix
 * such as a URL path is ignored. Status 0 means the action was handled, -1 means a failure and 406
 * means an unknown action.
 */
package com.milera.ias.java;

import java.util.Map;

import org.json.JSONObject;

public class CameraHandler {
    public static JSONObject handlAction(String action, Map<String, String> params) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", 0);
        if (action.endsWith("init")) {
            try {
                Camera camera = Camera.getInstance();
                int data = camera.initCamare();
                // data is 0 only when initCamare returned 0 and the flag is still set; an
                // exception during init sets status to -1 instead.
                if(camera.isConnect()&&data==0){
                    jsonObject.put("data", 0);
                }else{
                    jsonObject.put("data", -1);
                }

            } catch (Exception e) {
                jsonObject.put("status", -1);
                jsonObject.put("msg", "初始化异常");
            }
            return jsonObject;
        } else if (action.endsWith("takePicture")) {
            String picturePath = Camera.getInstance().takePicture();

            // A null path means the camera was not connected.
            if (picturePath == null) {
                jsonObject.put("status", -1);
            }
            jsonObject.put("data", picturePath);
            return jsonObject;

        } else if (action.endsWith("show")) {
            jsonObject.put("data", Camera.getInstance().show());
            return jsonObject;
        } else if (action.endsWith("hide")) {
            jsonObject.put("data", Camera.getInstance().hide());
            return jsonObject;
        } else if (action.endsWith("close")) {
            jsonObject.put("data", Camera.getInstance().close());
            return jsonObject;
        } else if (action.endsWith("status")) {
            Camera camera = Camera.getInstance();
            int status = camera.checkStatus();
			// The name stays empty when the device state is -1.
			jsonObject.put("name", camera.getDeviceName());
            jsonObject.put("data", status);
            return jsonObject;
        } else {
            jsonObject.put("status", 406);
            jsonObject.put("msg", "invalid action " + action);
            return jsonObject;
        }
    }
}
