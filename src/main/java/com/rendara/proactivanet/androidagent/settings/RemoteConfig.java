/*
 * Plain mutable holder for settings that mirror several Config keys, with no storage, validation
 * or listeners. Strings start empty and the frequency starts at zero, and the getter for mExtra is
 * named gemExtra.
 */
package com.rendara.proactivanet.androidagent.settings;


public class RemoteConfig {

    public RemoteConfig(){

    }

    /**
     * Zero until set; no range check is applied.
     */
    protected int mFrecuency;


    public int getFrecuency() {
        return mFrecuency;
    }

    public void setFrecuency(int value) {
        this.mFrecuency = value;
    }

    protected String mSendMethod="";
    public String getSendMethod() {
        return mSendMethod;
    }

    public void setSendMethod(String value) {
        this.mSendMethod = value;
    }

    protected String mAgentExpiration="";
    public String getAgentExpiration() {
        return mAgentExpiration;
    }

    public void setAgentExpiration(String value) {
        this.mAgentExpiration = value;
    }

    protected String mAgentExpirationSource="";
    public String getAgentExpirationSource() {
        return mAgentExpirationSource;
    }

    public void setAgentExpirationSource(String value) {
        this.mAgentExpirationSource = value;
    }

    protected String mClientId="";
    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String value) {
        this.mClientId = value;
    }

    protected String mPK="";
    public String getPK() {
        return mPK;
    }

    public void setPK(String value) {
        this.mPK = value;
    }

    protected String mExtra="";
    public String gemExtra() {
        return mExtra;
    }

    public void setExtra(String value) {
        this.mExtra = value;
    }

    /**
     * Kept as raw text with no check that it is a JSON array; its empty default differs from
     * Config's "[]" default.
     */
    protected String mSSIDS="";
    public String getSSIDS() {
        return mSSIDS;
    }

    public void setSSIDS(String value) {
        this.mSSIDS = value;
    }



}
