/*
 * Gson fills the private fields by reflection. package is a Java keyword, so the JSON key
 * "package" maps to packageInfo through @SerializedName and is read back with getPackage.
 */
package com.norvovia.bean;

import com.google.gson.annotations.SerializedName;

/**
 * H5 发起微信商家转账确认收款的参数
 */
public class MerchantTransferDataBean {
    private String mchId;
    private String appId;
    @SerializedName("package")
    private String packageInfo;

    public String getMchId() {
        return mchId;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackage() {
        return packageInfo;
    }
}
