/*
 * Packs a two-byte flight command under control code 0xC3, with the cmdType code first and params
 * second. The CMD_TYPE_ constants list the command codes.
 */
package com.nortetor.gcssdk.protocol.operationalorder;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgCmd extends TXGLinkMessage {
	public final static int TXG_MSG_CMD_LENGTH = 2;
	public final static int TXG_MSG_CMD_CONTROL = 0xC3;
	public static final int CMD_TYPE_ONE_KEY_FLY = 0;//一键起飞
	public static final int CMD_TYPE_TURN_BACK = 1;//一键返航
	public static final int CMD_TYPE_LAND = 2;//一键降落
	public static final int CMD_TYPE_START_MISSON = 3;//开始任务
	public static final int CMD_TYPE_PAUSE_MISSON = 4;//暂停任务
	public static final int CMD_TYPE_RESUME_MISSON = 5;//恢复任务
	public static final int CMD_TYPE_STOP_MISSON = 7;//停止任务
	public static final int CMD_TYPE_HYBRID = 8;//航点、直线、测绘航线航线切换指令（进入自动任务）
	public static final int CMD_TYPE_UNLOCK = 9;//一键解锁
	public static final int CMD_TYPE_LOITER = 11;//执行环绕飞行
	public static final int CMD_TYPE_CIRCLE = 12;//盘旋
	public static final int CMD_TYPE_FOLLOW = 13;//执行跟随模式
	public static final int CMD_TYPE_TAKE_PHOTO = 14;//执行拍照模式
	
	public final static int LOITER_ALL = 1;//飞机和app一起绕飞
	public final static int LOITER_APP = 2;//只有app绕飞

	/**
	 * Defaults to 0, which is CMD_TYPE_ONE_KEY_FLY, so a MsgCmd packed without setting cmdType
	 * sends the one-key takeoff code.
	 */
	public int cmdType;
	public int params;

	@Override
	public TXGLinkPacket pack() {
		TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_CMD_LENGTH);
		packet.control = TXG_MSG_CMD_CONTROL;

		packet.data.putByte((byte) cmdType);
		// params defaults to 0 and is always sent; for example cmdType 3 with params 0 packs as
		// the bytes 3, 0.
		packet.data.putByte((byte) params);

		return packet;

	}


	@Override
	public void unpack(TXGLinkPacket packet) {

	}
	
	/**
	 * Copies only RX_ID from the packet; cmdType and params stay 0.
	 */
	public MsgCmd(TXGLinkPacket packet) {
		super();
		RX_ID = packet.RX_ID;
	}
	
	public MsgCmd() {
		super();
	}
	
	/**
	 * Sets only cmdType; params stays 0 unless assigned before pack().
	 */
	public MsgCmd(int cmdType){
		super();
		this.cmdType = cmdType;
	}
}
