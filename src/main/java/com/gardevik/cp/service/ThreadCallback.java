/*
 * Receives an asynchronous result, a success flag and the int action code.
 */
package com.gardevik.cp.service;

import java.io.Serializable;

public interface ThreadCallback extends Serializable{
	void onCallback(Object result, boolean status, int action);
}
