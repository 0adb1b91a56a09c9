/*
 * Carries the same answerer, scale and result data as EvaResultBody for list views. Every field
 * has a getter and none has a setter.
 */
package com.talmevan.railways.network.response.model;

import java.util.ArrayList;

/**
 * Has no toString override, so printing one gives only the default class name and hash code.
 */
public class EvaResultListBody {

    private int userId;	//	答卷人id
    private String userName;	//		答卷人姓名
    private String sex; // 答卷人性别
    private String identification; // 答卷人身份证
    private String mechanism; // 所属部门
    private int gaugeId;	//		量表id
    private String gaugeName;	//		量表名称
    private String gaugeResult;	//		量表评估结果描述
    private String gaugeSuggest;	//		量表建议
    private String createTime;	//		答卷时间
    /**
     * A String here, unlike the int useTime of EvaResultBody, so any arithmetic on it needs
     * parsing first.
     */
    private String useTime;	//		答卷消耗时间
    private ArrayList<SymptomBody> symptomReports; // 症状报告

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getSex() {
        return sex;
    }

    public String getIdentification() {
        return identification;
    }

    public String getMechanism() {
        return mechanism;
    }

    public int getGaugeId() {
        return gaugeId;
    }

    public String getGaugeName() {
        return gaugeName;
    }

    public String getUseTime() {
        return useTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getGaugeResult() {
        return gaugeResult;
    }

    public String getGaugeSuggest() {
        return gaugeSuggest;
    }

    public ArrayList<SymptomBody> getSymptomReports() {
        return symptomReports;
    }
}
