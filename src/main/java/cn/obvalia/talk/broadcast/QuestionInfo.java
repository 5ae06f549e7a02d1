/*
 * Holds one question of a live room, filled from compact server JSON keys and read through
 * getters.
 */
package cn.obvalia.talk.broadcast;

import java.io.Serializable;

import org.json.JSONObject;

public class QuestionInfo implements Serializable {

    private long questionId;
    private long liveId;
    private long userId;
    private String question;
    private int price;
    private int answer;
    private long questionTime;
    private long answerTime;
    private long startTime;

    public long getQuestionId() {
        return questionId;
    }

    /**
     * A null object leaves every field at its default, and missing keys read as 0 or an empty
     * string. Returns this so it can be chained after construction.
     */
    public QuestionInfo parseJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            questionId = jsonObject.optLong("qid");
            liveId = jsonObject.optLong("lid");
            userId = jsonObject.optLong("uid");
            question = jsonObject.optString("ques");
            price = jsonObject.optInt("price");
            answer = jsonObject.optInt("ans");
            questionTime = jsonObject.optLong("qt");
            answerTime = jsonObject.optLong("at");
            startTime = jsonObject.optLong("st");
        }
        return this;
    }

    public long getLiveId() {
        return liveId;
    }

    public long getUserId() {
        return userId;
    }

    public String getQuestion() {
        return question;
    }

    public long getAnswerTime() {
        return answerTime;
    }

    public long getStartTime() {
        return startTime;
    }

}
