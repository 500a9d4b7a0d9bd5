/*
 * Reply holding a key string and a list of FileResponse entries that Gson builds from a JSON
 * array; either field stays null when absent.
 */
package com.lanrara.vsight.remoteapp.model;

import java.util.ArrayList;

public class ObjectResponse {
    private ArrayList<FileResponse> files;
    private String key;

    public ObjectResponse(){

    }

    public ArrayList<FileResponse> getFiles() {
        return files;
    }

    public String getKey() {
        return key;
    }

    public void setFiles(ArrayList<FileResponse> files) {
        this.files = files;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
