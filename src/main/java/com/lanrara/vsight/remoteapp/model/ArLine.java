/*
 * Carries the same six data fields as ArDrawModel, plus a Sceneform Material and a LineStroke, so
 * one object holds both a line's stored data and its rendering state.
 */
package com.lanrara.vsight.remoteapp.model;

import com.google.ar.sceneform.rendering.Material;
import com.lanrara.vsight.update.drawing.LineStroke;

public class ArLine {
    String add_time, color;
    Coordinates coordinates;
    /**
     * material and stroke have no counterpart in ArDrawModel, so converting between the two types
     * can carry only the other six fields.
     */
    Material material;
    LineStroke stroke;
    String type, type2, weight;

    public ArLine(){

    }

    public String getAdd_time() {
        return add_time;
    }

    public String getColor() {
        return color;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public Material getMaterial() {
        return material;
    }

    public LineStroke getStroke() {
        return stroke;
    }

    public String getType() {
        return type;
    }

    public String getType2() {
        return type2;
    }

    public String getWeight() {
        return weight;
    }

    public void setAdd_time(String add_time) {
        this.add_time = add_time;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setStroke(LineStroke stroke) {
        this.stroke = stroke;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setType2(String type2) {
        this.type2 = type2;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }
}
