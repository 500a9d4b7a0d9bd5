/*
 * Callback that receives a status string and an output string when asynchronous work finishes.
 */
package com.lanrara.vsight.remoteapp.model;

public interface AsyncResponse {

    void processFinish( String status,  String output);
}
