package com.quadetec.ms.sdk.modules;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class SportModule {
    private DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");

    /**
     * 步程
     *
     * @param steps      步数
     * @param unitOption 单位选项 0=KM, 1=英里
     * @return String 结果
     */
    public String getDistance(int steps, int unitOption) {
        twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        String distance = "-1";
        if (steps < 0) return distance;

        if (unitOption == 0) {
            distance = twoDecimalFormat.format((float) steps * 0.6 * 0.001).replace(",", ".");
        } else if (unitOption == 1) {
            distance = twoDecimalFormat.format((float) steps * 0.6 * 0.001 * 0.62).replace(",", ".");
        }

        return distance;
    }

    /**
     * 步程
     *
     * @param steps      步数
     * @param height     身高 cm
     * @param unitOption 单位选项 0=KM, 1=英里
     * @return String 結果
     */
    public String getDistanceWithHeight(int steps, int height, int unitOption) {
        twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        String distance = "-1";
        if (steps < 0 || height < 0) return distance;

        if (unitOption == 0) {
            distance = twoDecimalFormat.format((float) steps * height * 41f / 100f / 1000f / 100f).replace(",", ".");
        } else if (unitOption == 1) {
            distance = twoDecimalFormat.format((float) steps * height * 41f / 100f / 1000f / 100f * 0.62).replace(",", ".");
        }

        return distance;
    }

    /**
     * 步程
     *
     * @param steps      步数
     * @param height     身高 cm
     * @param unitOption 单位选项 0=KM, 1=英里
     * @return float 結果
     */
    public float getDistanceWithHeightFloat(int steps, int height, int unitOption) {
        twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        float distance = -1f;
        if (steps < 0 || height < 0) return distance;

        if (unitOption == 0) {
            distance = (float) steps * height * 41f / 100f / 1000f / 100f;
        } else if (unitOption == 1) {
            distance = (float) steps * height * 41f / 100f / 1000f / 100f * 0.62f;
        }

        return distance;
    }

    /**
     * 卡路里
     *
     * @param steps 步数
     * @return String
     */
    public String getCalorie(int steps) {
        twoDecimalFormat.setRoundingMode(RoundingMode.HALF_EVEN);
        if (steps < 0) return "-1";
        String sport = twoDecimalFormat.format((float) steps * 0.04).replace(",", ".");
        return sport;
    }

    /**
     * 卡路里
     *
     * @param steps  步数
     * @param height 身高 cm
     * @return String
     */
    public String getCalorieWithHeightAndWeight(int steps, int height, int weight) {
        twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        if (steps < 0 || height < 0 || weight < 0)
            return "-1";

        return String.valueOf(weight * (((steps * height * 41) / 100)) / 100000 * 1036 / 1000);
    }

}
