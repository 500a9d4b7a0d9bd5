package com.lanrara.vsight.fileviewerapp.Models;

/**
 * One annotation drawn over a shared file. Coordinates, sizes and weight are fractions of the
 * page; field names are the stored keys.
 */
public class DrawObject {
    public String id;
    public String type;
    public String color;
    public float weight;
    public float x1, y1, x2, y2, x3, y3, x4, y4;
    public float width, height;
    public String text;
}
