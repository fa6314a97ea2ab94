/*
 * Turns the measured fill areas of one question's option cells into chosen option indices or
 * letters. The caller assigns options after construction. Each method first finds candidates whose
 * fill reaches a per-position share of the full cell area, then filters them against the mean or
 * the largest fill. When no candidate exists, it tests the largest fill alone and finally falls
 * back to options flagged isReflect. The single-choice variants use stricter minimums, and they
 * reject the reflective fallback when it yields more than one option.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

public class ChoiceResult {
    public int id; //选择题题号
    /**
     * This is the full cell area, and every threshold is a fraction of it; for example, 25 by 15
     * gives 375.
     */
    public int area; //填涂矩形区域面积
    /**
     * Null until the caller assigns it; a null array yields an empty list, or "-" from
     * getMultipleResult.
     */
    public Option[] options; //选项 ABCD
    public int optionWidth;  //单个选项 宽度
    public int optionHeight; //单个选项 高度
    public String num;  //题号 试题编号

    public ChoiceResult(int optionWidth, int optionHeight) {
        this.optionHeight = optionHeight;
        this.optionWidth = optionWidth;
        this.area = optionWidth * optionHeight;
    }

    /**
     * 获取多选题答案
     */
    public String getMultipleResult() {
        // Joins, in order, the letters of options that reach getMinArea. For example, areas 340,
        // 100, 340, 90 on a 375 cell give "AC", and no qualifying option gives "-".
        StringBuilder result = new StringBuilder();
        if (options == null) return "-";

        for (int i = 0; i < options.length; i++) {
            int minArea = getMinArea(i);
            if (options[i].area >= minArea)
                result.append(num2ABCDE(i));

            System.out.println(id + ". " + num2ABCDE(i) + " = " + options[i].area);
        }
        if (result.length() == 0) return "-";

        return result.toString();
    }

    /**
     * 获取多选题答案
     * 最小填涂面积判断选择，取达到最小面积的选项求平均，面积大于平均75%的就是选择项
     */
    public List<Integer> getMultipleIndex() {
        List<Integer> list = new ArrayList<>();
        List<Integer> index = new ArrayList<>();
        StringBuilder result = new StringBuilder();
        result.append(num).append(".");
        if (options == null) return index;

        int max = 0;
        int max_i = 0;
        // Only candidate areas are summed, so avg is the mean fill of the candidates alone.
        int sum = 0;
        for (int i = 0; i < options.length; i++) {
            int minArea = getMultipleMinArea(i);
            if (options[i].area >= minArea) {
                list.add(i);
                sum += options[i].area;
            }

            result.append(num2ABCDE(i)).append("=").append(options[i].area).append(" ");

            // The strict comparison keeps the first option on ties; if every area is zero, max_i
            // stays 0.
            if (options[i].area > max) {
                max = options[i].area;
                max_i = i;
            }
        }

        result.append("选了:");
        if (list.size() == 1) {
            result.append(num2ABCDE(list.get(0)));
            System.out.println(result);
            return list;
        } else if (list.size() >= 1) {
            int avg = sum / list.size();
            for (int i = 0; i < list.size(); i++) {
                if (options[list.get(i)].area > area * 0.95 || options[list.get(i)].area * 1.0f / avg > 0.75) {
                    result.append(num2ABCDE(list.get(i)));
                    index.add(list.get(i));
                }
            }
            System.out.println(result);
            return index;
        } else if (list.size() == 0) {
            // With no candidate, only the largest fill is judged. For example, 240 filled inside a
            // detected rect of 300 gives ratio 0.8, and 240 ≥ 225 (60% of 375), so it is picked.
            Option option = options[max_i];
            Rect rect = option.rect;
            double ratio = max / rect.area();
            System.out.println("最大的填涂比例:" + ratio);
            if (max >= area * 0.6 && ratio > 0.6) {
                result.append(num2ABCDE(max_i));
                index.add(max_i);
            } else if (max >= area * 0.5 && option.rect.x <= option.center.x - optionWidth / 2 + 1f && rect.x + rect.width >= option.center.x + optionWidth / 2 - 1f) {
                int sum2 = 0;
                for (int j = 0; j < options.length; j++) {
                    if (j == max_i) continue;
                    sum2 += options[j].area;
                }
                int avg2 = sum2 / (options.length - 1);
                if (max >= area * 0.6 && max * 1.0f / avg2 > 1.8f) {
                    result.append(num2ABCDE(max_i));
                    index.add(max_i);
                } else if (max >= area * 0.5 && max * 1.0f / avg2 > 2.0f) {
                    result.append(num2ABCDE(max_i));
                    index.add(max_i);
                }
            }
        }

        // Only the no-candidate path reaches this point with an empty result, and every reflective
        // option is then taken.
        if (index.size() == 0) {
            //选择所有反光的
            for (int i = 0; i < options.length; i++) {
                if (options[i].isReflect) {
                    result.append(num2ABCDE(i));
                    index.add(i);
                }
            }
        }
        System.out.println(result);

        return index;
    }

    /**
     * 获取多选题答案
     * 填涂最大的面积比例，大于75%的是选项
     */
    public List<Integer> getMultipleIndex2() {
        List<Integer> list = new ArrayList<>();
        List<Integer> index = new ArrayList<>();
        StringBuilder result = new StringBuilder();
        result.append(num).append(".");
        if (options == null) return index;

        int max = 0;
        int max_i = 0;
        for (int i = 0; i < options.length; i++) {
            int minArea = getMultipleMinArea(i);
            if (options[i].area >= minArea)
                list.add(i);

            result.append(num2ABCDE(i)).append("=").append(options[i].area).append(" ");

            if (options[i].area > max) {
                max = options[i].area;
                max_i = i;
            }
        }

        result.append("选了:");
        if (list.size() == 1) {
            result.append(num2ABCDE(list.get(0)));
            System.out.println(result);
            return list;
        } else if (list.size() >= 1) {
            for (int i = 0; i < list.size(); i++) {
                // Keeps candidates above 110% of the cell or above 75% of the largest fill; for
                // example, 290 against a max of 375 gives 0.77 and is kept.
                if (options[list.get(i)].area > area * 1.1 || options[list.get(i)].area * 1.0f / max > 0.75) {
                    result.append(num2ABCDE(list.get(i)));
                    index.add(list.get(i));
                }
            }
            System.out.println(result);
            return index;
        } else if (list.size() == 0) {
            // For example, A=270 on a 375 cell misses its 281 minimum but reaches 262.5 (70%). The
            // others are 100, 120 and 110, with a mean of 110, and the ratio 2.45 > 1.65 picks A.
            if (max >= area * 0.8) {
                result.append(num2ABCDE(max_i));
                index.add(max_i);
            } else if (max >= area * 0.7) {
                int sum = 0;
                for (int j = 0; j < options.length; j++) {
                    if (j == max_i) continue;
                    sum += options[j].area;
                }
                int avg = sum / (options.length - 1);
                if (max * 1.0f / avg > 1.65f) {
                    result.append(num2ABCDE(max_i));
                    index.add(max_i);
                }
            }

        }

        if (index.size() == 0) {
            //选择所有反光的
            for (int i = 0; i < options.length; i++) {
                if (options[i].isReflect) {
                    result.append(num2ABCDE(i));
                    index.add(i);
                }
            }
        }

        System.out.println(result);

        return index;
    }



    /**
     * 获取单选题答案
     * 最小填涂面积判断选择，与填涂面积最大的比较大于85%的就是
     */
    public List<Integer> getSingleChoiceResult() {
        List<Integer> list = new ArrayList<>();
        List<Integer> index = new ArrayList<>();
        StringBuilder result = new StringBuilder();
        result.append(num).append(".");
        if (options == null) return index;

        int max = 0;
        int max_i = 0;
        for (int i = 0; i < options.length; i++) {
            int minArea = getMinArea(i);
            if (options[i].area >= minArea)
                list.add(i);

            result.append(num2ABCDE(i)).append("=").append(options[i].area).append(" ");

            if (options[i].area > max) {
                max = options[i].area;
                max_i = i;
            }
        }
        result.append("选了:");
        if (list.size() == 1) {
            result.append(num2ABCDE(list.get(0)));
            System.out.println(result);
            return list;
        } else if (list.size() >= 1) {
            // Several candidates can pass the 85% test, so the result is not forced to a single
            // entry. For example, 360 and 340 give 0.94, and both are kept.
            for (int i = 0; i < list.size(); i++) {
                if (options[list.get(i)].area * 1.0f / max > 0.85) {
                    result.append(num2ABCDE(list.get(i)));
                    index.add(list.get(i));
                }
            }
            System.out.println(result);
            return index;
        } else if (list.size() == 0) {
            Option option = options[max_i];
            Rect rect = option.rect;
            double ratio = max / rect.area();
            System.out.println("最大的填涂比例:" + ratio);
            if (max >= area * 0.6 && ratio > 0.6) {
                result.append(num2ABCDE(max_i));
                index.add(max_i);
            } else if (max >= area * 0.5 && option.rect.x <= option.center.x - optionWidth / 2 + 1f && rect.x + rect.width >= option.center.x + optionWidth / 2 - 1f) {
                int sum = 0;
                for (int j = 0; j < options.length; j++) {
                    if (j == max_i) continue;
                    sum += options[j].area;
                }
                int avg = sum / (options.length - 1);
                if (max >= area * 0.6 && max * 1.0f / avg > 1.8f) {
                    result.append(num2ABCDE(max_i));
                    index.add(max_i);
                } else if (max >= area * 0.5 && max * 1.0f / avg > 2.0f) {
                    result.append(num2ABCDE(max_i));
                    index.add(max_i);
                }
            }

            if (index.size() == 0) {
                //选择所有反光的
                for (int i = 0; i < options.length; i++) {
                    if (options[i].isReflect) {
                        result.append(num2ABCDE(i));
                        index.add(i);
                    }
                }
                // The reflective fallback counts only when exactly one option is flagged.
                if (index.size() > 1)
                    index.clear();
            }
            System.out.println(result);

            return index;
        }
        return index;
    }

    /**
     * 获取单选题答案
     * 填涂最大的面积和填涂最小的面积比较大于1.1就是
     */
    public List<Integer> getSingleChoiceResult2() {
        List<Integer> list = new ArrayList<>();
        List<Integer> index = new ArrayList<>();
        StringBuilder result = new StringBuilder();
        result.append(num).append(".");
        if (options == null) return index;

        int max = 0;
        int max_i = 0;
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < options.length; i++) {
            int minArea = getMinArea(i);
            if (options[i].area >= minArea)
                list.add(i);

            result.append(num2ABCDE(i)).append("=").append(options[i].area).append(" ");

            if (options[i].area > max) {
                max = options[i].area;
                max_i = i;
            }
            // The first area seeds the minimum, and a zero area stays the minimum wherever it is.
            if (options[i].area < min) {
                min = options[i].area;
            }
        }
        System.out.println("min=" + min);
        result.append("选了:");
        // A lone candidate must also exceed the smallest fill by 10%. If it fails, the next branch
        // rejects it by the same test and returns empty, without the reflective fallback.
        if (list.size() == 1 && options[list.get(0)].area > min * 1.1) {
            result.append(num2ABCDE(list.get(0)));
            System.out.println(result);
            return list;
        } else if (list.size() >= 1) {
            for (int i = 0; i < list.size(); i++) {
                // For example, on a 375 cell, A=340, B=336, C=338 and D=335 give candidates A, B
                // and C. D misses its 337 minimum, and none exceeds 368.5, so a uniformly dark row
                // picks nothing.
                if (options[list.get(i)].area * 1.0f / max > 0.85 && options[list.get(i)].area > min * 1.1) {
                    result.append(num2ABCDE(list.get(i)));
                    index.add(list.get(i));
                }
            }
            System.out.println(result);
            return index;
        } else if (list.size() == 0 && max >= area * 0.65) {
            int sum = 0;
            for (int j = 0; j < options.length; j++) {
                if (j == max_i) continue;
                sum += options[j].area;
            }
            int avg = sum / (options.length - 1);
            if (max * 1.0f / avg > 1.15f) {
                result.append(num2ABCDE(max_i));
                index.add(max_i);
            }
        }

        if (index.size() == 0) {
            //选择所有反光的
            for (int i = 0; i < options.length; i++) {
                if (options[i].isReflect) {
                    result.append(num2ABCDE(i));
                    index.add(i);
                }
            }
            if (index.size() > 1)
                index.clear();
        }
        System.out.println(result);

        return index;
    }

    /**
     * Index 0 to 9 maps to A to J; any other index gives "-".
     */
    private String num2ABCDE(int i) {
        String OPTIONITEM[] = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"};
        if (i >= 0 && i < OPTIONITEM.length)
            return OPTIONITEM[i];
        return "-";
    }

    //单选题类型的最小面积
    private int getMinArea(int i) {
        int minArea = 0;
        if (i == 0) minArea = (int) (area * 0.88);
        else if (i == 1) minArea = (int) (area * 0.88);
        else if (i == 2) minArea = (int) (area * 0.9);
        else if (i == 3) minArea = (int) (area * 0.9);
        else if (i == 4) minArea = (int) (area * 0.9);
        else minArea = (int) (area * 0.9);

        return minArea;
    }

    //多选题类型的最小面积
    private int getMultipleMinArea(int i) {
        int minArea = 0;
        if (i == 0) minArea = (int) (area * 0.75);
        else if (i == 1) minArea = (int) (area * 0.75);
        else if (i == 2) minArea = (int) (area * 0.75);
        else if (i == 3) minArea = (int) (area * 0.8);
        else if (i == 4) minArea = (int) (area * 0.8);
        else minArea = (int) (area * 0.8);

        return minArea;
    }

}
