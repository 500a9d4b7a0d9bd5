/*
 * Models one AR drawing entry as written to and read from the arrays/visible and arrays/deleted
 * paths. Gson maps each field to the JSON key of the same name.
 */
package com.lanrara.vsight.remoteapp.model;

public class ArDrawModel {
    /**
     * add_time and weight are kept as strings, and nothing in this class parses them into numbers.
     */
    String add_time, color;
    Coordinates coordinates;
    String type, type2, weight;

    /**
     * Gson uses this no-argument constructor when it creates an instance from a reply.
     */
    public ArDrawModel() {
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
