/*
 * Holds one person's result for a scale: who answered, when, how long it took, the result text,
 * the advice and the symptom reports. Only the result, the suggestion and the symptom list have
 * getters. The other fields are visible only through toString.
 */
package com.talmevan.railways.network.response.model;

import java.util.ArrayList;

public class EvaResultBody {

    private int userId;	//	答卷人id
    private String userName;	//		答卷人姓名
    private String identification; // 答卷人身份证
    private String mechanism; // 所属部门
    private String sex; // 答卷人性别
    private int gaugeId;	//		量表id
    private String gaugeName;	//		量表名称
    private String gaugeResult;	//		量表评估结果描述
    private String gaugeSuggest;	//		量表建议
    private String createTime;	//		答卷时间
    /**
     * An int here, while EvaResultListBody keeps useTime as a String.
     */
    private int useTime;	//		答卷消耗时间
    private ArrayList<SymptomBody> symptomReports; // 症状报告

    public String getGaugeResult() {
        return gaugeResult;
    }

    public String getGaugeSuggest() {
        return gaugeSuggest;
    }

    public ArrayList<SymptomBody> getSymptomReports() {
        return symptomReports;
    }

    /**
     * Calls symptomReports.toString(), so the list must be non-null whenever this is printed.
     */
    @Override
    public String toString() {
        return "\nEvaResultBody{" +
                "userId=" + userId +
                ", userName='" + userName + '\'' +
                ", identification='" + identification + '\'' +
                ", mechanism='" + mechanism + '\'' +
                ", sex='" + sex + '\'' +
                ", gaugeId=" + gaugeId +
                ", gaugeName='" + gaugeName + '\'' +
                ", gaugeResult='" + gaugeResult + '\'' +
                ", gaugeSuggest='" + gaugeSuggest + '\'' +
                ", createTime='" + createTime + '\'' +
                ", useTime=" + useTime +
                ", symptomReports=" + symptomReports.toString() +
                '}';
    }
}
