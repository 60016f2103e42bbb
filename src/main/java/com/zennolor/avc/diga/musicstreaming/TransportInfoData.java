/*
 * Holds a transport state string and a transport status string, which only the constructor sets;
 * getState and getStatus read them back.
 */
package com.zennolor.avc.diga.musicstreaming;

import java.io.Serializable;

public class TransportInfoData implements Serializable{
	private String transportState;
	private String transportStatus;
    
    public TransportInfoData(String trasportState, String transportStatus){
    	this.transportState = trasportState;
    	this.transportStatus = transportStatus;
    }
    
    public String getState(){
    	return transportState;
    }

    public String getStatus(){
    	return transportStatus;
    }
}
