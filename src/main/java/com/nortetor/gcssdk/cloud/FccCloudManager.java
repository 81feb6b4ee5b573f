/*
 * Keeps one MQTT client connected to the cloud broker under the flight controller identity held by
 * TopCloudManager. A CloudFccInfo event that arrives while the network is up starts the flow. It
 * hex-encodes the fccId, fetches a username and password through the authFcc REST call, then
 * connects with that hex id as the MQTT client id. On the first connection it subscribes to its
 * own client-id topic and publishes an online report. On automatic reconnects it drops the client
 * if the TXG link is down, and a ClientConnectionFail event or onDestroy also tears it down.
 * onStart must run first so that context is set and EventBus delivers the events.
 */
package com.nortetor.gcssdk.cloud;

import android.content.Context;
import android.util.Log;

import com.nortetor.gcssdk.cloud.bean.ClientMqttInfo;
import com.nortetor.gcssdk.cloud.bean.CloudFccInfo;
import com.nortetor.gcssdk.cloud.bean.CloudMessage;
import com.nortetor.gcssdk.cloud.bean.OnlineInfo;
import com.nortetor.gcssdk.cloud.bean.ValidateReuslt;
import com.nortetor.gcssdk.cloud.upload.util.GsonUtil;
import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgPose;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.gcssdk.utils.CommonUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FccCloudManager {
    private Context context;
    private  MqttAndroidClient mqttAndroidClient;

    public static final String TOPIC_ONLINE = "online";
    /**
     * Broker endpoint with the ssl scheme, used for every client that connect creates.
     */
    private String serverUri = "ssl://203.0.113.10:8883";

    private static FccCloudManager instance;

    private FccCloudManager(){

    }

    /**
     * Lazily created singleton that backs all state here, including the single mqttAndroidClient.
     */
    public static FccCloudManager getInstance(){
        if(instance ==null){
            instance = new FccCloudManager();
        }
        return instance;
    }

    /**
     * Registration lets both onEventBackgroundThread handlers receive events; the stored context
     * is needed for client creation, the network check and the app version lookup.
     */
    public void onStart(Context context){
        this.context =context;
        EventBus.getDefault().register(this);
    }

    public void onDestroy(){
        EventBus.getDefault().unregister(this);
        if(mqttAndroidClient !=null){
            mqttAndroidClient.close();
        }
    }

    /**
     * The call is asynchronous, and only a successful HTTP response whose body code is 0 goes on
     * to connect; other codes and failures leave the current client untouched.
     */
    private void getAuthInfoThanConnectMqtt(final String fccId){
        Call<ValidateReuslt> call = CloudApiClient.getCloudApi().authFcc(fccId);
        call.enqueue(new Callback<ValidateReuslt>() {
            @Override
            public void onResponse(Call<ValidateReuslt> call, Response<ValidateReuslt> response) {
                if(response.isSuccessful() && response.body() !=null && response.body().code ==0){
                    ValidateReuslt reuslt = response.body();
                    connect(reuslt.data.username,reuslt.data.password,fccId);
                }
            }
            @Override
            public void onFailure(Call<ValidateReuslt> call, Throwable t) {

            }
        });
    }

    /**
     * Returns without doing anything when there is no info or no id. The same hex string serves as
     * the auth key and later as the MQTT client id and subscribed topic.
     */
    private void connectToFccCloud(){
        CloudFccInfo fccInfo = TopCloudManager.getInstance().getFccInfo();
        if(fccInfo==null || fccInfo.fccId ==null) return;
        getAuthInfoThanConnectMqtt(CommonUtil.bytesToHexString(fccInfo.fccId));
    }

    /**
     * A client whose id already matches is kept as is, so repeated CloudFccInfo events for the
     * same vehicle do not reconnect. A different id disconnects and replaces the old client.
     * Nothing happens if TopCloudManager holds no info.
     */
    private void connect(String username,String pasword,final String clientId){
        final CloudFccInfo fccInfo = TopCloudManager.getInstance().getFccInfo();
        if(fccInfo ==null) return;
        if(mqttAndroidClient != null && clientId.equals(mqttAndroidClient.getClientId())){
            Log.d("Fcc Cloud","mqtt has create");
        }else {
            Log.d("Fcc Cloud","connect user:"+username+":"+clientId);
            disconnectMqtt();
            mqttAndroidClient = new MqttAndroidClient(context,serverUri,clientId);

            mqttAndroidClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    Log.d("Fcc Cloud","mqtt connect serverUrl:"+serverURI+"-reconnect="+(reconnect?"true":"false"));
                    try {
                        // Subscribing and announcing presence happen only on the initial connect,
                        // not on each automatic reconnect.
                        if(!reconnect){
                            // QoS 0 subscription to a topic named after the client id, for example
                            // the fccId hex string.
                            mqttAndroidClient.subscribe(clientId,0);
                            sendOnLineMessage();
                        }else {
                            // After an automatic reconnect with no vehicle link, the cloud client
                            // is dropped rather than kept alive.
                            if(!TXGLinkManager.getIntance().isConected()){
                                disconnectMqtt();
                            }
                        }
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }

              @Override
                public void connectionLost(Throwable cause) {
                    if(cause!=null && cause.getMessage() !=null){
                        Log.d("Fcc Cloud","mqtt connectionLost:"+cause.getMessage());
                    }

                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // Incoming payloads are only decoded and logged.
                    onReceiveMessage(message);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    try {
                        MqttMessage message = token.getMessage();
                        Log.d("Fcc Cloud","publish success:"+new String(message.getPayload()));

                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            });
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setAutomaticReconnect(true);
            // A fake identity gets a clean session so the broker keeps no state for it; a real
            // fccId uses a persistent session.
            if(fccInfo.isFack){
                mqttConnectOptions.setCleanSession(true);
            }else{
                mqttConnectOptions.setCleanSession(false);
            }
            // MQTT timeouts are in seconds: 15 s to connect and a 10 s keep-alive.
            mqttConnectOptions.setConnectionTimeout(15);
            mqttConnectOptions.setUserName(username);
            mqttConnectOptions.setKeepAliveInterval(10);
            mqttConnectOptions.setPassword(pasword.toCharArray());
            try {
                // The connect is asynchronous and its outcome arrives in connectComplete; a
                // synchronous exception discards the half-built client.
                mqttAndroidClient.connect(mqttConnectOptions);
            } catch (MqttException e) {
                e.printStackTrace();
                disconnectMqtt();
            }
        }
    }

    /**
     * Builds a type 0 message whose region is "lon,lat", so lon 113.5 and lat 22.3 give
     * "113.5,22.3". moduleVersion maps each module key to its ver field. The client id and fcu_id
     * are set only when an fccId exists.
     */
    private void sendOnLineMessage(){
        MqttMessage message = new MqttMessage();
        CloudMessage<ClientMqttInfo> cloudMessage = new CloudMessage<>();
        cloudMessage.type =0;
        ClientMqttInfo info = new ClientMqttInfo();
        info.terminalType = TopCloudManager.getInstance().getSoftType();
        info.appVersion = CommonUtil.getPackageVerson(context);
        MsgPose msgPose = TXGLinkManager.getIntance().getMsgPose();
        if(msgPose!=null){
            info.region =msgPose.lon +","+msgPose.lat;
        }
        CloudFccInfo fccInfo = TopCloudManager.getInstance().getFccInfo();
        if(fccInfo !=null){
            if(fccInfo.fccId !=null){
                String fccId = CommonUtil.bytesToHexString(fccInfo.fccId);
                cloudMessage.clientid =fccId;
                info.fcu_id = fccId;
            }
            info.type =fccInfo.fccType;
            if(fccInfo.modules!=null){
                info.moduleVersion = new HashMap<>();
                for (Map.Entry<String, OnlineInfo> entry : fccInfo.modules.entrySet()) {
                    info.moduleVersion.put(entry.getKey(),entry.getValue().ver);
                }
            }
        }
        cloudMessage.data =info;
        cloudMessage.time = System.currentTimeMillis();
        String json = GsonUtil.convertObject2Json(cloudMessage);
        message.setPayload(json.getBytes());
        try {
            // Skips publishing if the client was torn down between connect and this call.
            if(mqttAndroidClient !=null) {
                mqttAndroidClient.publish(TOPIC_ONLINE, message, null, null);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes a type 1 acknowledgement that carries the received message id and time into an
     * MQTT message payload.
     */
    private void feedbackMessage(int messageId,long time){
        MqttMessage message = new MqttMessage();
        CloudMessage cloudMessage = new CloudMessage();
        cloudMessage.type =1;
        cloudMessage.messageId = messageId;
        cloudMessage.time = time;
        String json = GsonUtil.convertObject2Json(cloudMessage);
        message.setPayload(json.getBytes());
    }

    private void onReceiveMessage(MqttMessage message){
        String messageBody =new String(message.getPayload());
        Log.d("Fcc Cloud","receive success:"+message.getId()+":"+messageBody);
    }

    /**
     * Losing the vehicle link drops the cloud session as well.
     */
    public void onEventBackgroundThread(ClientConnectionFail event){
        disconnectMqtt();
    }

    /**
     * The finally block nulls the field even if disconnect or close throws, so the next connect
     * always builds a fresh client.
     */
    private void disconnectMqtt() {
        if(mqttAndroidClient !=null) {
            try {
                mqttAndroidClient.disconnect();
                mqttAndroidClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                mqttAndroidClient =null;
            }
        }
    }

    /**
     * This is the connect trigger, posted by TopCloudManager once the vehicle info or a fake id is
     * ready; nothing happens while offline.
     */
    public void onEventBackgroundThread(CloudFccInfo event){
        if(CommonUtil.isNetworkConnected(context)){
            connectToFccCloud();
        }
    }

}
