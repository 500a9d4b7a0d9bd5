package com.lanrara.vsight.fileviewerapp.Models;

/**
 * An annotation that is still shown, with the colour and weight to draw it in.
 */
public class DrawObjectData {
    public String id;
    public String type;
    public String color;
    public float weight;
}
