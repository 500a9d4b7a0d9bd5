/*
 * Holds flash and zoom settings as open string-keyed maps. Gson reads JSON numbers in these maps
 * as Double, and leaves a null map out of the serialized body.
 */
package com.lanrara.vsight.remoteapp.model;

import java.util.HashMap;

public class CameraControls {
    private HashMap<String, Object> flash;
    private HashMap<String, Object> zoom;

    public CameraControls (){

    }

    public HashMap<String, Object> getFlash() {
        return flash;
    }

    public HashMap<String, Object> getZoom() {
        return zoom;
    }

    public void setFlash(HashMap<String, Object> flash) {
        this.flash = flash;
    }

    public void setZoom(HashMap<String, Object> zoom) {
        this.zoom = zoom;
    }
}
