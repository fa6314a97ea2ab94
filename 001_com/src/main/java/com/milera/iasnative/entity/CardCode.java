/*
 * Builds an answer-card layout from a JSON object whose "cardCode" field is itself JSON text, so
 * it is parsed a second time. The card info comes from a nested "card" object. Without that object
 * it is built from pageCount, currentPage and an optional eid, which defaults to 0. Each entry of
 * the "topic" array goes into one of three lists, chosen by its type.
 */
package com.milera.iasnative.entity;

import com.milera.iasnative.net.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Rect;

public class CardCode {
    public List<Choice> choices = new ArrayList<>();  //选择题
    public List<Topic> topics = new ArrayList<>();    //填空和主观题
    public List<OptionTopic> optionTopics = new ArrayList<>();

    public JSONObject cardInfo;
    public StudentIDInfo studentIDInfo;
    public Rect codeRect = null; //二维码的位置

    public CardCode(JSONObject json) {
        String cardCode = json.getString("cardCode");
        // The cardCode value is a string, not a nested object, so it needs its own parse. A
        // missing key or malformed text throws org.json's JSONException out of the constructor.
        JSONObject jsonObject = new JSONObject(cardCode);

        if(jsonObject.has("card")) cardInfo = jsonObject.getJSONObject("card");
        else {
            int pageCount = jsonObject.getInt("pageCount");
            int currentPage = jsonObject.getInt("currentPage");
            cardInfo = new JSONObject();
            cardInfo.put("pageCount", pageCount);
            cardInfo.put("currentPage", currentPage);
            if(jsonObject.has("eid")){
                int eid = jsonObject.getInt("eid");
                cardInfo.put("eid", eid);
            }else{
                cardInfo.put("eid", 0);
            }
        }

        if (jsonObject.has("codeRect"))
            codeRect = JsonUtils.fromJson(jsonObject.getJSONObject("codeRect").toString(), Rect.class);


        if (jsonObject.has("studentID"))
            studentIDInfo = JsonUtils.fromJson(jsonObject.getJSONObject("studentID").toString(), StudentIDInfo.class);

        JSONArray topicArray =  jsonObject.getJSONArray("topic");

        for (int i = 0; i < topicArray.length(); i++) {
            JSONObject tempTopic = topicArray.getJSONObject(i);
            int tempType = tempTopic.getInt("type");
            // A type 1 entry with blockPiecesRect becomes a Choice, and a type 1 entry without it
            // is read as a Topic, the same as type 2. Type 3 becomes an OptionTopic, and any other
            // type is dropped without notice.
            if (tempType == 1) {
                if (tempTopic.has("blockPiecesRect")) {
                    Choice choice = JsonUtils.fromJson(tempTopic.toString(), Choice.class);
                    choices.add(choice);
                } else {
                    Topic topic = JsonUtils.fromJson(tempTopic.toString(), Topic.class);
                    topics.add(topic);
                }
            } else if (tempType == 2) {
                Topic topic = JsonUtils.fromJson(tempTopic.toString(), Topic.class);
                topics.add(topic);
            } else if (tempType == 3) {
                OptionTopic optionTopic = JsonUtils.fromJson(tempTopic.toString(), OptionTopic.class);
                optionTopics.add(optionTopic);
            }
        }
    }


}
