/*
 * Static scoring rules with no shared state. getBodyScore turns a total score and an athlete flag
 * into a body score, getShapeScore maps a shape and goal pair to a fixed score, and
 * isStrongOftenExercise tests for the one pair that scores 10.
 */
package com.qn.device.util;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * 根据出来的总方规则，获取对应分数
 */

public class BodyScoreUtils {


    public static int getBodyScore(int athleteType,int totalScore) {
        // A nonzero athleteType adds a base of 10. Totals 1–6 then map to 6,3,1,2,4,5, so
        // athleteType=1 with total=4 gives 12.
        int bodyScore = (athleteType==0?0:10);
        switch (totalScore) {
            case 1:
                bodyScore += 6;
                break;
            case 2:
                bodyScore += 3;
                break;
            case 3:
                bodyScore += 1;
                break;
            case 4:
                bodyScore += 2;
                break;
            case 5:
                bodyScore += 4;
                break;
            case 6:
                bodyScore += 5;
                break;
            default:
                // Any other total replaces the score outright and the athleteType base is discarded,
                // e.g. total=9 returns 9 whatever the athleteType is.
                bodyScore = totalScore;

        }
        return bodyScore;
    }

    /** 获取形体分数
     * 1.无形体且无目标，0分
     * 2.苗条、正常或PLIM形体，目标为减脂、保持健康、增肌，2分
     * 3.肌肉发达，常锻炼10分；少运动、常跑步4分
     * 4.其余 -1
     *
     * */

    public static int getShapeScore(UserShape shape, UserGoal goal) {
        // Checks compare by identity, so a null shape or goal never matches and ends at -1, as
        // does any unlisted pair such as SHAPE_NONE with GOAL_LOSE_FAT.
        if (shape == UserShape.SHAPE_NONE && goal == UserGoal.GOAL_NONE) return 0;
        if (shape == UserShape.SHAPE_SLIM) {
            if (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                return 2;
            }
        } else if (shape == UserShape.SHAPE_NORMAL) {
            if (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                return 2;
            }
        } else if (shape == UserShape.SHAPE_STRONG) {
            // A strong shape scores only with the three POWER goals; the GOAL goals that score 2
            // for other shapes give -1 here.
            if (goal == UserGoal.POWER_OFTEN_EXERCISE) {
                return 10;
            } else if (goal == UserGoal.POWER_OFTEN_RUN || goal == UserGoal.POWER_LITTLE_EXERCISE) {
                return 4;
            }
        } else if (shape == UserShape.SHAPE_PLIM) {
            if (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                return 2;
            }
        }
        return -1;
    }

    public static  boolean isStrongOftenExercise(UserShape shape, UserGoal goal) {
        // Matches the one pair that getShapeScore scores 10.
        if (shape == UserShape.SHAPE_STRONG && goal == UserGoal.POWER_OFTEN_EXERCISE) {
            return true;
        }
        return false;
    }
}
