/*
 * A Topic that also carries option rectangles, further rectangles and a marking dash.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

public class OptionTopic extends Topic {
    public List<Rect> optionRects = new ArrayList<>();
    public List<Rect> rects = new ArrayList<>();
    public Mark mark;
}
