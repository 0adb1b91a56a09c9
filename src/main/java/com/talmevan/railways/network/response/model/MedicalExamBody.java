/*
 * Holds one examination report: who was examined and when, followed by body composition, blood
 * pressure, glucose and other measurements. Every field is private and has exactly one matching
 * getter and no setter. Callers read the values one by one, and toString lists them all for
 * logging.
 */
package com.talmevan.railways.network.response.model;

public class MedicalExamBody {

    private int userId; // 检查人id
    private String examinationId; // 检查报告id
    /**
     * date and birthday are plain strings, and no date format is checked or parsed here.
     */
    private String date; // 检查时间
    private String userName; // 检查人姓名
    private String sex; // 检查人性别
    private String identification; // 检查人身份证
    /**
     * age and birthday are stored separately, and nothing here derives one from the other, so the
     * two can disagree.
     */
    private int age; // 检查人年龄
    private String birthday; // 检查人出生日期
    /**
     * From here down, every measurement is a double. A value the report leaves unset reads as 0.0
     * and looks the same as a measured zero.
     */
    private double height; // 身高
    private double weight; // 体重
    /**
     * bmi is stored, not computed from height and weight. For example, 1.70 and 65.0 would give
     * about 22.5, but this class returns whatever value it holds.
     */
    private double bmi; // bmi
    private double waist; // 腰围
    private double hipline; // 臀围
    private double temperature; // 体温
    /**
     * whr is likewise held as given rather than worked out from waist and hipline.
     */
    private double whr; // 腰臀比WHR
    private double bfr; // BFR
    private double bodyFat; // 体脂
    private double nonFat; // 非脂肪重量
    private double bwr; // 体水比
    private double bodyWater; // 体水分
    private double bodyMineral; // 体无机盐
    private double protein; // 蛋白质
    private double cellInsideFluid; // 细胞内液
    private double extracellularFluid; // 细胞外液
    private double muscle; // 肌肉
    private double fatRegulation; // 脂肪调节
    private double weightRegulation; // 体重调节
    private double muscleRegulation; // 肌肉调节
    private double basalMetabolism; // 基础代谢
    private double visceralAdiposeGrade; // 内脏脂肪等级
    private double bone; // 骨骼
    private double bloodOxygen; // 血氧饱和度
    /**
     * pulseRate, rate and heartRate are three separate fields, and each getter returns only its
     * own value.
     */
    private double pulseRate; // 脉率
    private double diastolicPressure; // 舒张压
    private double systolicPressure; // 收缩压
    private double rate; // 脉搏
    /**
     * The three glucose readings are kept apart, one per timing noted in the comments, so a
     * missing one shows as 0.0 rather than taking another's value.
     */
    private double fastingGlucose; // 空腹血糖
    private double twoHourGlucose; // 餐后2小时血糖
    private double randomGlucose; // 随机血糖
    private double uricAcid; // 尿酸
    private double cholesterin; // 总胆固醇
    private double heartRate; // 心率

    /**
     * The getters return the fields directly, with no conversion or unit handling.
     */
    public int getUserId() {
        return userId;
    }

    public String getExaminationId() {
        return examinationId;
    }

    public String getDate() {
        return date;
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

    public int getAge() {
        return age;
    }

    public String getBirthday() {
        return birthday;
    }

    public double getHeight() {
        return height;
    }

    public double getWeight() {
        return weight;
    }

    public double getBmi() {
        return bmi;
    }

    public double getWaist() {
        return waist;
    }

    public double getHipline() {
        return hipline;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getWhr() {
        return whr;
    }

    public double getBfr() {
        return bfr;
    }

    public double getBodyFat() {
        return bodyFat;
    }

    public double getNonFat() {
        return nonFat;
    }

    public double getBwr() {
        return bwr;
    }

    public double getBodyWater() {
        return bodyWater;
    }

    public double getBodyMineral() {
        return bodyMineral;
    }

    public double getProtein() {
        return protein;
    }

    public double getCellInsideFluid() {
        return cellInsideFluid;
    }

    public double getExtracellularFluid() {
        return extracellularFluid;
    }

    public double getMuscle() {
        return muscle;
    }

    public double getFatRegulation() {
        return fatRegulation;
    }

    public double getWeightRegulation() {
        return weightRegulation;
    }

    public double getMuscleRegulation() {
        return muscleRegulation;
    }

    public double getBasalMetabolism() {
        return basalMetabolism;
    }

    public double getVisceralAdiposeGrade() {
        return visceralAdiposeGrade;
    }

    public double getBone() {
        return bone;
    }

    public double getBloodOxygen() {
        return bloodOxygen;
    }

    public double getPulseRate() {
        return pulseRate;
    }

    public double getDiastolicPressure() {
        return diastolicPressure;
    }

    public double getSystolicPressure() {
        return systolicPressure;
    }

    public double getRate() {
        return rate;
    }

    public double getFastingGlucose() {
        return fastingGlucose;
    }

    public double getTwoHourGlucose() {
        return twoHourGlucose;
    }

    public double getRandomGlucose() {
        return randomGlucose;
    }

    public double getUricAcid() {
        return uricAcid;
    }

    public double getCholesterin() {
        return cholesterin;
    }

    public double getHeartRate() {
        return heartRate;
    }

    /**
     * Prints every field in declaration order. userName is the one string written without quotes.
     */
    @Override
    public String toString() {
        return "\nMedicalExamBody{" +
                "userId=" + userId +
                ", examinationId='" + examinationId + '\'' +
                ", date='" + date + '\'' +
                ", userName=" + userName +
                ", sex='" + sex + '\'' +
                ", identification='" + identification + '\'' +
                ", age=" + age +
                ", birthday='" + birthday + '\'' +
                ", height=" + height +
                ", weight=" + weight +
                ", bmi=" + bmi +
                ", waist=" + waist +
                ", hipline=" + hipline +
                ", temperature=" + temperature +
                ", whr=" + whr +
                ", bfr=" + bfr +
                ", bodyFat=" + bodyFat +
                ", nonFat=" + nonFat +
                ", bwr=" + bwr +
                ", bodyWater=" + bodyWater +
                ", bodyMineral=" + bodyMineral +
                ", protein=" + protein +
                ", cellInsideFluid=" + cellInsideFluid +
                ", extracellularFluid=" + extracellularFluid +
                ", muscle=" + muscle +
                ", fatRegulation=" + fatRegulation +
                ", weightRegulation=" + weightRegulation +
                ", muscleRegulation=" + muscleRegulation +
                ", basalMetabolism=" + basalMetabolism +
                ", visceralAdiposeGrade=" + visceralAdiposeGrade +
                ", bone=" + bone +
                ", bloodOxygen=" + bloodOxygen +
                ", pulseRate=" + pulseRate +
                ", diastolicPressure=" + diastolicPressure +
                ", systolicPressure=" + systolicPressure +
                ", rate=" + rate +
                ", fastingGlucose=" + fastingGlucose +
                ", twoHourGlucose=" + twoHourGlucose +
                ", randomGlucose=" + randomGlucose +
                ", uricAcid=" + uricAcid +
                ", cholesterin=" + cholesterin +
                ", heartRate=" + heartRate +
                '}';
    }
}
