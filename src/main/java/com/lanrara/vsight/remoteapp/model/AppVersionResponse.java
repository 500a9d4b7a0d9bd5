/*
 * Models an app version record: the current and minimum names, URLs and versions, plus a generic
 * string. Gson fills each field from the JSON key with the identical name, so cur_version reads
 * "cur_version". Versions are kept as strings, and nothing here parses or compares them.
 */
package com.lanrara.vsight.remoteapp.model;

public class AppVersionResponse {
    /**
     * The fields are package-private, and any key missing from the reply leaves its field null.
     */
    String cur_name, cur_url, cur_version, generic, min_name, min_url, min_version;

    public String getCur_name() {
        return cur_name;
    }

    public String getCur_url() {
        return cur_url;
    }

    public String getCur_version() {
        return cur_version;
    }

    public String getGeneric() {
        return generic;
    }

    public String getMin_name() {
        return min_name;
    }

    public String getMin_url() {
        return min_url;
    }

    public String getMin_version() {
        return min_version;
    }

    public void setCur_name(String cur_name) {
        this.cur_name = cur_name;
    }

    public void setCur_url(String cur_url) {
        this.cur_url = cur_url;
    }

    public void setCur_version(String cur_version) {
        this.cur_version = cur_version;
    }

    public void setGeneric(String generic) {
        this.generic = generic;
    }

    public void setMin_name(String min_name) {
        this.min_name = min_name;
    }

    public void setMin_url(String min_url) {
        this.min_url = min_url;
    }

    public void setMin_version(String min_version) {
        this.min_version = min_version;
    }
}
