/*
 * Holds one answer option of a questionnaire question, with its display order and score. The
 * fields are private and have getters only, so nothing in this code sets them.
 */
package com.talmevan.railways.network.response.model;

public class AnswerBody {

    private int id; // 答案id
    private int questionId; // 问题id
    private String answerContent; // 答案内容
    private int answerOrder; // 答案顺序
    private int answerScore; // 答案分值


    public int getId() {
        return id;
    }

    public int getQuestionId() {
        return questionId;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public int getAnswerOrder() {
        return answerOrder;
    }

    public int getAnswerScore() {
        return answerScore;
    }

    /**
     * Starts with a newline and two tabs. As a result, inside EvaContentBody.toString, each answer
     * in the list prints on its own indented line.
     */
    @Override
    public String toString() {
        return "\n\t\tAnswerReqBody{" +
                "id=" + id +
                ", questionId=" + questionId +
                ", answerContent='" + answerContent + '\'' +
                ", answerOrder=" + answerOrder +
                ", answerScore=" + answerScore +
                '}';
    }
}
