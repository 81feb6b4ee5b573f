/*
 * Holds the CloudFccInfo for the connected flight controller and starts FccCloudManager and
 * DataCenterManager. An FccInfo event copies the id, type and modules, then asks over the TXG link
 * for work speed and then spray width. Each step moves on after success, failure or timeout, and
 * the chain ends by posting the CloudFccInfo on EventBus for FccCloudManager. Without a known id
 * it first requests one from the fakeId endpoint. Network-change events repost the info or fetch
 * an id the same way, link failure clears the info, and single location fixes are queued as
 * uploads to DataCenterManager.
 */
package com.nortetor.gcssdk.cloud;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.nortetor.gcssdk.cloud.bean.CloudFccInfo;
import com.nortetor.gcssdk.cloud.bean.FackIdResult;
import com.nortetor.gcssdk.cloud.bean.MsgParamsUpload;
import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.event.FccInfo;
import com.nortetor.gcssdk.event.NetStatusChangeEvent;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgSprayWidth;
import com.nortetor.gcssdk.protocol.fileparameter.MsgWorkSpeed;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.gcssdk.utils.CommonUtil;

import de.greenrobot.event.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TopCloudManager implements LocationListener{
    private static TopCloudManager instance;
    /**
     * Starts as an empty object, is replaced on each FccInfo event and becomes null after a link
     * failure, so callers of getFccInfo must handle null.
     */
    private CloudFccInfo fccInfo = new CloudFccInfo();
    private  Context context;
    private String userId;
    private boolean isFetchFccInfo;
    /**
     * Either SOFT_TYPE_ANDROID_GCS (2) or SOFT_TYPE_ANDROID_AGRI (6); reported as terminalType in
     * the MQTT online message.
     */
    private int softType;
    private int softVersionCode;
    /**
     * Read only in onStart, so setConnectToFccCloudEnable must be called before onStart to take
     * effect; the same holds for connectToDataCenter.
     */
    private boolean connectToFccCloud;
    private boolean connectToDataCenter;
    public  static final int SOFT_TYPE_ANDROID_GCS =2;
    public  static final int SOFT_TYPE_ANDROID_AGRI=6;
    private int datacenterVersionCode;

    private TopCloudManager(){
    }

    public static TopCloudManager getInstance(){
        if(instance ==null){
            instance = new TopCloudManager();
        }
        return instance;
    }

    public void setUserId(String userId){
        this.userId= userId;
    }

    public String getUserId(){
        return userId;

    }

    /**
     * Same as the three-argument form with a data center version code of 0.
     */
    public void onStart(Context context,int softType){
        onStart(context,softType,0);
    }

    /**
     * Sub-managers start before this object registers on EventBus, and each one registers itself
     * in its own onStart.
     */
    public void onStart(Context context, int softType,int datacenterVersionCode){
        this.context =context;
        this.softType =softType;
        this.datacenterVersionCode =  datacenterVersionCode;
        softVersionCode = CommonUtil.getPackageVersonCode(context);
        if(connectToFccCloud) {
            FccCloudManager.getInstance().onStart(context);
        }
        if(connectToDataCenter) {
            DataCenterManager.getInstance().onStart(context,datacenterVersionCode);
        }
        EventBus.getDefault().register(this);
    }

    public int getDatacenterVersionCode() {
        return datacenterVersionCode;
    }

    /**
     * A new object is built, so speed and span from an earlier vehicle never carry over. isFack is
     * set false only when an id is present; otherwise it keeps CloudFccInfo's default.
     */
    public void  onEventMainThread(FccInfo fccInfo){
        this.fccInfo = new CloudFccInfo();
        this.fccInfo.fccId=fccInfo.fccId;
        this.fccInfo.fccType = fccInfo.fccType;
        this.fccInfo.modules = fccInfo.modules;
        if(fccInfo.fccId !=null){
            this.fccInfo.isFack=false;
        }
        fetchWorkSpeedAndSparyWidth();
    }

    /**
     * With a known id the info is posted at once. Otherwise a fake id is requested, its hex string
     * is parsed to bytes and the info is posted. If the request fails the info is still posted
     * without an id, and FccCloudManager then returns without connecting.
     */
    private void postClientFccInfoEvent(){
        isFetchFccInfo =false;
        if(fccInfo !=null && fccInfo.fccId!=null) {
            EventBus.getDefault().post(fccInfo);
        }else{
            CloudApiClient.getCloudApi().fakeId().enqueue(new Callback<FackIdResult>() {
                @Override
                public void onResponse(Call<FackIdResult> call, Response<FackIdResult> response) {
                    if(response.isSuccessful() && response.body() !=null && response.body().code ==0){
                        if(fccInfo ==null){
                            fccInfo = new CloudFccInfo();
                        }
                        fccInfo.fccId = CommonUtil.hexStringToByte(response.body().data.id);
                        EventBus.getDefault().post(fccInfo);
                    }
                }
                @Override
                public void onFailure(Call<FackIdResult> call, Throwable t) {
                    if(fccInfo ==null){
                        fccInfo = new CloudFccInfo();
                    }
                    EventBus.getDefault().post(fccInfo);

                }
            });
        }
    }

    /**
     * First step of the chain; the response buffer holds a MAV_RESULT byte and then the speed as a
     * short, read in that order.
     */
    private void fetchWorkSpeedAndSparyWidth(){
        MsgWorkSpeed msgWorkSpeed =new MsgWorkSpeed(true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgWorkSpeed, new Packetlistener() {
            @Override
            public void onSuccess(Object responst) {
                TXGLinkPacket responsePacket = (TXGLinkPacket)responst;
                int acceptReuslt = responsePacket.data.getByte();
                // The result byte is compared against the ordinal of MAV_RESULT_ACCEPTED; any
                // other result leaves speed unchanged.
                if(acceptReuslt == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()){
                    int speed = responsePacket.data.getShort();
                    fccInfo.speed = speed;
                }
                fetchSprayWidth();
            }

            @Override
            public void onFaild() {
                fetchSprayWidth();
            }

            @Override
            public void onTimeout() {
                fetchSprayWidth();
            }
        });
    }

    private void fetchSprayWidth(){
        MsgSprayWidth msgSprayWidth = new MsgSprayWidth(true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgSprayWidth, new Packetlistener() {
            @Override
            public void onSuccess(Object responst) {
                TXGLinkPacket responsePacket = (TXGLinkPacket) responst;
                int acceptReuslt = responsePacket.data.getByte();
                if (acceptReuslt == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    int sprayWidth = responsePacket.data.getShort();
                    fccInfo.span = sprayWidth;
                    // The raw width is divided by 100 for the link manager, so a raw 450 becomes
                    // 4.5f, while span keeps the raw value.
                    TXGLinkManager.getIntance().setSparyWidth(sprayWidth/100.0f);
                }
                postClientFccInfoEvent();

            }

            @Override
            public void onFaild() {
                postClientFccInfoEvent();
            }

            @Override
            public void onTimeout() {
                postClientFccInfoEvent();
            }
        });
    }

    public void onEventBackgroundThread(ClientConnectionSuccess event) {

    }

    /**
     * Prefers the network provider when the network is up and that provider exists, otherwise GPS.
     * The single fix is delivered to onLocationChanged on the calling thread's looper.
     */
    public void requestLocation(){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationProvider gpsProvider =locationManager.getProvider(locationManager.GPS_PROVIDER);
        LocationProvider networkProvider =locationManager.getProvider(locationManager.NETWORK_PROVIDER);
        if(networkProvider!=null || gpsProvider!=null ) {
            if(CommonUtil.isNetworkConnected(context) && networkProvider!=null){
                locationManager.requestSingleUpdate(locationManager.NETWORK_PROVIDER,this, Looper.myLooper());
            }else {
                if (gpsProvider != null) {
                    locationManager.requestSingleUpdate(locationManager.GPS_PROVIDER, this, Looper.myLooper());
                }
            }
        }
    }

    /**
     * Clearing the info forces the next network event to fetch a fake id unless a new FccInfo
     * arrives first.
     */
    public void onEventBackgroundThread(ClientConnectionFail event) {
        fccInfo = null;
    }

    /**
     * Acts only when both the network and the vehicle link are up. It mirrors
     * postClientFccInfoEvent except that a failed fake-id request posts nothing.
     */
    public void onEventBackgroundThread(NetStatusChangeEvent event) {
        if(event.hasNetWork && TXGLinkManager.getIntance().isConected()){
            if(fccInfo !=null && fccInfo.fccId!=null) {
                EventBus.getDefault().post(fccInfo);
            }else{
                CloudApiClient.getCloudApi().fakeId().enqueue(new Callback<FackIdResult>() {
                    @Override
                    public void onResponse(Call<FackIdResult> call, Response<FackIdResult> response) {
                        if(response.isSuccessful() && response.body() !=null && response.body().code ==0){
                            if(fccInfo ==null){
                                fccInfo = new CloudFccInfo();
                            }
                            fccInfo.fccId = CommonUtil.hexStringToByte(response.body().data.id);
                            EventBus.getDefault().post(fccInfo);
                        }
                    }
                    @Override
                    public void onFailure(Call<FackIdResult> call, Throwable t) {

                    }
                });
            }
        }
    }

    public CloudFccInfo getFccInfo(){
        return fccInfo;
    }

    /**
     * Returns null when no info is held; otherwise the hex form of fccId, the same string
     * FccCloudManager uses as its client id.
     */
    public String getFccId(){
        if(fccInfo !=null){
            return CommonUtil.bytesToHexString(fccInfo.fccId);
        }else {
            return null;
        }
    }

    /**
     * Replaces the held object directly; the next post or FccCloudManager connect uses it.
     */
    public void setFccInfo(CloudFccInfo fccInfo){
        this.fccInfo = fccInfo;
    }

    public int getSoftType() {
        return softType;
    }

    public int getSoftVersionCode() {
        return softVersionCode;
    }

    public void setConnectToFccCloudEnable(boolean connectToFccCloud) {
        this.connectToFccCloud = connectToFccCloud;
    }

    public void setConnectToDataCenterEnable(boolean connectToDataCenter) {
        this.connectToDataCenter = connectToDataCenter;
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location !=null){
            MsgParamsUpload msgParamsUpload = new MsgParamsUpload();
            msgParamsUpload.sparyWidth = TXGLinkManager.getIntance().getSparyWidth();
            msgParamsUpload.lat = location.getLatitude();
            msgParamsUpload.lon =location.getLongitude();
            DataCenterManager.getInstance().addData(msgParamsUpload);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
