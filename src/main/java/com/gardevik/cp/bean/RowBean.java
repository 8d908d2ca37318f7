/*
 * Pairs a table row's layout data with a row number and a flag, and copies itself so the copy gets
 * its own RowsBean.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

public class RowBean implements Serializable,Cloneable{
    public boolean isMemberUpdate;
    public int rowNum;
    public TemplateBean.LayoutBean.FieldsBean.RowsBean rowsBean;

    @Override
    public Object clone() {
        RowBean u = null;
        try {
            u = (RowBean)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // rowsBean must be non-null here; its copy is shallow, so both RowBeans still share the
        // same cols list.
        u.rowsBean =  (TemplateBean.LayoutBean.FieldsBean.RowsBean) rowsBean.clone();

        return u;
    }
}
