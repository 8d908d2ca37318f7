/*
 * Serializable record with public fields tying a file, user, workspace and revision to a
 * hasSignName flag.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

public class UserSignatureBean implements Serializable {
    public String fileId;
    public String userId;
    public String wsId;
    public String revisionId;
    public boolean hasSignName;

}
