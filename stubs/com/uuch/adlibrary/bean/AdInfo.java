// Stand-in for the ad display library's ad item (com.uuch.adlibrary.bean.AdInfo), which is not
// served: holds the ad picture's address.
package com.uuch.adlibrary.bean;

public class AdInfo {

    private String activityImg;

    public String getActivityImg() {
        return activityImg;
    }

    public void setActivityImg(String activityImg) {
        this.activityImg = activityImg;
    }
}
