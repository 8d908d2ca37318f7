/*
 * Serializable wrapper that carries a list of FileItem as one object; the constructor keeps the
 * given list reference in place of the initial empty list.
 */
package com.gardevik.cp.widget;

import com.gardevik.cp.bean.FileItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileItemTransportObject implements Serializable {

    List<FileItem> transportList = new ArrayList<FileItem>();

    public FileItemTransportObject(List<FileItem> list) {
        this.transportList = list;

    }

    public List<FileItem> getList() {
        return transportList;
    }

}
