/*
 * Describes one question of a scale together with its ordered answer options.
 */
package com.talmevan.railways.network.response.model;

import java.util.ArrayList;

public class EvaContentBody {

    public int id;
    public int gaugeId; // 量表id
    public String questionContent; // 问题内容
    public int questionOrder; // 问题序号
    public ArrayList<AnswerBody> answers; // 答案

    /**
     * Calls answers.toString(), so answers must be non-null when this is printed. Each AnswerBody
     * then prints on its own indented line.
     */
    @Override
    public String toString() {
        return "\nEvaContentBody{" +
                "id=" + id +
                ", gaugeId=" + gaugeId +
                ", questionContent='" + questionContent + '\'' +
                ", questionOrder=" + questionOrder +
                ", answers=" + answers.toString() +
                '}';
    }
}
