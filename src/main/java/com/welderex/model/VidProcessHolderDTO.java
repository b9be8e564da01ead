/*
 * Wraps a list of video-processing jobs so that Gson reads and writes them as one JSON object
 * under the key "pD"; the list stays null until set.
 */
package com.welderex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class VidProcessHolderDTO implements Serializable {

    @SerializedName("pD")
    private ArrayList<VidProcessDTO> processDTOs=null;

    public ArrayList<VidProcessDTO> getProcessDTOs() {
        return processDTOs;
    }

    public void setProcessDTOs(ArrayList<VidProcessDTO> processDTOs) {
        this.processDTOs = processDTOs;
    }
}
