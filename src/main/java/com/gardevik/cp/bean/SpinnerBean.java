/*
 * Pairs an integer index with a string value.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

public class SpinnerBean implements Serializable{
    public int index;
    public String value;
}
