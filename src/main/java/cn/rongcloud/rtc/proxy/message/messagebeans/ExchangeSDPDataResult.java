/*
 * Holds the reply to an SDP exchange: the session description, the published media resources, live
 * info as JSON and the MCU published list. Fields are filled either by the four-argument
 * constructor or by the package-private setters, so only code in this package can change them.
 * Outside callers can only read them, and each getter returns the stored reference as it is.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.core.SessionDescription;

import java.util.List;

import org.json.JSONObject;

public class ExchangeSDPDataResult {

    private SessionDescription sdp;
    private List<MediaResourceInfo> publishList;
    private JSONObject liveInfo;
    private List<MediaResourceInfo> mcuPublishList;

    public ExchangeSDPDataResult(SessionDescription sdp, List<MediaResourceInfo> publishList,
            JSONObject liveInfo, List<MediaResourceInfo> mcuPublishList) {
        this.sdp = sdp;
        this.publishList = publishList;
        this.liveInfo = liveInfo;
        this.mcuPublishList = mcuPublishList;
    }

    /**
     * Leaves every field null until package code fills them through the setters. A reader must
     * therefore expect null from any getter.
     */
    public ExchangeSDPDataResult() {
    }

    public SessionDescription getSdp() {
        return sdp;
    }

    void setSdp(SessionDescription sdp) {
        this.sdp = sdp;
    }

    public List<MediaResourceInfo> getPublishList() {
        return publishList;
    }

    void setPublishList(List<MediaResourceInfo> publishList) {
        this.publishList = publishList;
    }

    public JSONObject getLiveInfo() {
        return liveInfo;
    }

    void setLiveInfo(JSONObject liveInfo) {
        this.liveInfo = liveInfo;
    }

    public List<MediaResourceInfo> getMcuPublishList() {
        return mcuPublishList;
    }

    void setMcuPublishList(List<MediaResourceInfo> mcuPublishList) {
        this.mcuPublishList = mcuPublishList;
    }
}
