/*
 * Holds the recognized answers for a card. Each exercise lists per-item answers, and each item
 * answer carries chosen options, option IDs and any subjective block answers. The exam also
 * records the IDs of choice items. All nested types are plain data with public fields and no
 * checks.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

public class Exam {
    public List<ExerciseAnswer> exercises = new ArrayList<ExerciseAnswer>();
    public List<Integer> choiceExamItemIDs = new ArrayList<>(); //选择题小题ID

    public static class ExerciseAnswer {
        public int exerciseID;
        public int type; //题目类型 1单选或多选 2填空
        public String num;

        public List<ItemAnswer> items = new ArrayList<>();
        /**
         * Stays 1 unless the four-argument constructor sets it.
         */
        public int itemCount = 1;

        public ExerciseAnswer() {
        }

        public ExerciseAnswer(int exerciseID, int type, String num, int itemCount) {
            this.exerciseID = exerciseID;
            this.type = type;
            this.num = num;
            this.itemCount = itemCount;
        }
    }



    public static class SubjectiveAnswer {
        public int subjectiveID;  //主观题块ID
        public int total;
        public int order; //块中的顺序号
        public String answer;
    }

    public static class ItemAnswer {
        public int exerciseItemID; //小题ID
        public int type; //题目类型 1单选或多选 2填空
        /**
         * Stays 4 unless it is assigned after construction, since no constructor here sets it.
         */
        public int optionsnum = 4; //题个选项数 标记线的数量判断
        public List<Integer> optionsIDs = new ArrayList<>();  //选项的ID
        public List<Object> option = new ArrayList<>();      //单选或选择的答案
        public List<SubjectiveAnswer> answers = new ArrayList<>();     //主观题答案识别  支持多个
        public String num;
        /**
         * Only the five-argument constructor sets numList; otherwise it stays null, unlike the
         * list fields, which start empty.
         */
        public List<Integer> numList;
        public double itemScore;

        public ItemAnswer() {
        }

        public ItemAnswer(int exerciseItemID, int type, String num, List<Integer> numList, double itemScore) {
            this.exerciseItemID = exerciseItemID;
            this.type = type;
            this.num = num;
            this.numList = numList;
            this.itemScore = itemScore;
        }

        public ItemAnswer(int exerciseItemID, int type, String num) {
            this.exerciseItemID = exerciseItemID;
            this.type = type;
            this.num = num;
        }
    }
}
