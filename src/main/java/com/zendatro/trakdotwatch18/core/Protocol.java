package com.zendatro.trakdotwatch18.core;

import com.zendatro.trakdotwatch18.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Smartwatch messages Protocol
 * 智能手表通信协议
 */
public class Protocol {

	/**
	 * Added to every MSG_ constant, so changing it shifts all message type values at once.
	 */
	protected static final int BASE = 0;

	//标志
	protected static final int LEN_START = 0x1;
	protected static final int LEN_MSG_TYPE = 0x1;
	protected static final int LEN_BLUE_EDITION = 0x1;
	protected static final int LEN_CRC8 = 0x1;
	protected static final int LEN_LENGTH = 0x2;
	protected static final int LEN_CRC16 = 0x2;
	protected static final int LEN_END_BYTE = 0x1;

	protected static final int OFFSET_START = 0; 
	protected static final int OFFSET_LENGTH = 1;
	/**
	 * Header layout: start at 0, 2-byte length at 1..2, blue edition at 3, message type at 4, CRC8
	 * at 5, data from 6.
	 */
	protected static final int OFFSET_BLUE_EDITION = LEN_START + LEN_LENGTH;
	protected static final int OFFSET_MSG_TYPE = LEN_START + LEN_LENGTH + LEN_BLUE_EDITION;
	protected static final int OFFSET_CRC8 = LEN_START + LEN_LENGTH + LEN_BLUE_EDITION + LEN_CRC8;
	protected static final int OFFSET_DATA = LEN_START + LEN_LENGTH + LEN_BLUE_EDITION + LEN_MSG_TYPE + LEN_CRC8;

	protected static final int VALUE_START = 0x1;
	protected static final int VALUE_BLUE_EDITION = 0x1;
	protected static final int VALUE_END = 0xFF;
	/**
	 * Streams are cut at this size, and every packet after the first starts with a sequence byte,
	 * so it carries 19 payload bytes.
	 */
	protected static final int SIZE_PACKAGE = 20;

	/**
	 * Message Type
	 * 消息类型
	 */
	//更新时钟
	public static final int MSG_UPDATE_TIME = BASE + 0x81;		//1000_0001 -> 129 -> 8,1 -> 0x81
	//更新内容
	public static final int MSG_UPDATE_SETTINGS = BASE + 0x00;	//0000_0000 -> 0 -> 0,0 -> 0x00
	//推送
	public static final int MSG_UPDATE_LCD = BASE + 0x82;		//1000_0010 -> 130 -> 8,2 -> 0x82
	//返回消息
	public static final int MSG_RETURN_MESSAGE = BASE + 0x83;	//1000_0011 -> 131 -> 8,3 -> 0x83
	//背光
	public static final int MSG_BACKLIGHT = BASE + 0x84;		//1000_0100 -> 132 -> 8,4 -> 0x84
	//蜂鸣器
	public static final int MSG_BUZZER = BASE + 0x85;			//1000_0101 -> 133 -> 8,5 -> 0x85
	//震动
	public static final int MSG_VIBRATION = BASE + 0x86;		//1000_0110 -> 134 -> 8,6 -> 0x86
	//心跳测试
	public static final int MSG_HEARTBEAT = BASE + 0x87;		//1000_0111 -> 135 -> 8,7 -> 0x87
	//清屏
	public static final int MSG_CLEARSCREEN = BASE + 0x88;		//1000_1000
	//请求
	public static final int MSG_REQUEST = BASE + 0x8a;			//1000_1010 -> 138 -> 8,A -> 0x8A
	//按键ACK
	public static final int MSG_KEY_ACK = BASE + 0x8b;			//1000_1011 -> 139 -> 8,B -> 0x8B
	//气压消息
	public static final int MSG_ATMOSPHERE_PRESSURE = BASE + 0x8c;	//1000_1100 -> 140 -> 8,C -> 0x8C

	//菜单消息
	public static final int MSG_MENU = BASE + 0xfb;				//1111_1011 -> 251 -> F,B -> 0xFB
	//拍照返回消息
	public static final int MSG_CAMERA_RETURN = BASE + 0xfa;	//1111_1010 -> 250 -> F,A -> 0xFA
	//短信已读消息
	public static final int MSG_INSMS_READ = BASE + 0xf9;		//1111_1001 -> 249 -> F,9 -> 0xF9
	//未读日历消息
	public static final int MSG_INCALENDAR = BASE + 0xfc;		//1111_1100 -> 252 -> F,C -> 0xFC
	//未读短信消息
	public static final int MSG_INSMS = BASE + 0xfd;			//1111_1101 -> 253 -> F,D -> 0xFD
	//未接来电消息
	public static final int MSG_INCALL = BASE + 0xfe;			//1111_1110 -> 254 -> F,E -> 0xFE
	public static final int MSG_CALENDAR = BASE + 0x4;			//0000_0100 -> 4 -> 0,4 -> 0x04
	public static final int MSG_MUSIC = BASE + 0x5;				//0000_0101 -> 5 -> 0,5 -> 0x05
	public static final int MSG_CAMERA = BASE + 0x6;			//0000_0110 -> 6 -> 0,6 -> 0x06
	public static final int MSG_KEY = BASE + 0x8;				//0000_1000 -> 8 -> 0,8 -> 0x08
	public static final int MSG_CONTROL = BASE + 0x9;			//0000_1001 -> 9 -> 0,9 -> 0x09
	public static final int MSG_SPORT = BASE + 0xa;				//0000_1010 -> 10 -> 0,A -> 0x0A
	public static final int MSG_BATTERY = BASE + 0xb;			//0000_1011 -> 11 -> 0,B -> 0x0B
	public static final int MSG_RESPONSE_DISCONNECT = BASE + 0xc;	//0000_1100 -> 12 -> 0,C -> 0x0C
	public static final int MSG_RECEIVE_HEIGHT_WEIGHT = BASE + 0xd;
	//天气
	public static final int MSG_WEATHER = BASE + 0x1;			//0000_0001 -> 1 -> 0,1 -> 0x01
	//智能设备对手机应答
	public static final int MSG_ACK = BASE + 0x7;				//0000_0111 -> 7 -> 0,7 -> 0x07
	//通话记录
	public static final int MSG_CALL_LOG = BASE + 0x2;			//0000_0010 -> 2 -> 0,2 -> 0x02
	//短信记录
	public static final int MSG_SMS_LOG = BASE + 0x3;				//0000_0011 -> 3 -> 0,3 -> 0x03

	/**
	 * Watch Event
	 * 手表事件
	 */
	//整体修改智能手表的风格
	public static final int EVENT_MAIN_STYLE = 0x1;		//0001 ->1 -> 0x01
	//更新日历
	public static final int EVENT_CALENDAR = 51;		//0011_0011 -> 51 -> 3,3 -> 0x33
	//设定步长
	public static final int EVENT_STEP_LENGTH = 0x1;	//0001 -> 1 -> 0x01
	//体重
	public static final int EVENT_REQUEST_STEP_WEIGHT = 0x8;// -> 8 -> 0x08

	//设定预设快捷音乐播放、拍照、发送通知
	public static final int EVENT_START_TRANSFER = 0x4;
	/**
	 * Event values repeat (0x5 is also EVENT_SMSLOG, 0x2 also EVENT_CLEAR_COUNTER), so a value
	 * alone does not identify an event.
	 */
	public static final int EVENT_STOP_TRANSFER = 0x5;
	public static final int EVENT_MUSIC = 0x3;
	public static final int EVENT_CAMERA = 0x2;
	public static final int EVENT_COMMON = 0x0;

	//同步时间
	public static final int EVENT_PARTIAL = 0x7;
	//更新天气
	public static final int EVENT_WEATHER = 0x6;	//0110 -> 6 -> 0x06
	//清除短信、未接电话计数
	public static final int EVENT_CLEAR_COUNTER = 0x2;
	//取消防丢提醒动作
	public static final int EVENT_CLOSE_LOST_WARN = 0x6;
	//触发手机防丢
	public static final int EVENT_START_LOST_WARN = 0x7;
	//电池电量查询
	public static final int EVENT_BATT = 0;

	//通话记录
	public static final int EVENT_CALLLOG = 0x4;
	//短信记录
	public static final int EVENT_SMSLOG = 0x5;
	//其他消息
	public static final int EVENT_OTHER = 0x99;  //0x99 -> 153

	//get电池电量
	public static final int EVENT_BATT_PROMPT = 52;

	public static final int EVENT_READ_SMS = 53;	//0011_0101 -> 53 -> 3,5 -> 0x35
	//手表的拍照
	public static final int EVENT_CAMERA_EXTRA = 0x36;
	public static final int EVENT_DROP = 49;    //0011_0001 -> 49 -> 3,1 -> 0x31
	public static final int EVENT_INCALL = 48;  //0011_0000 -> 48 -> 3,0 -> 0x30
	public static final int EVENT_INSMS = 50;   //0011_0010 -> 50 -> 3,2 -> 0x32
	public static final int EVENT_DISCONNECT = 0X3;


	/**
	 * 绘制图片到LCD协议 Head length
	 * 手机端->手表端
	 */
	public static final int HEADER_LEN_UPDATE_LCD = 5;

	/**
	 * 更新时间间隔
	 * 60 s
	 */
	public static final int DUR_UPDATE_TIME = 60 * 1000;


	/**
	 * 空值
	 */
	public static final int NULL = 0x0;


	/**
	 * 使用CRC16校验过程产生
	 * 产生过程参照函数
	 *
	 * @param bytes  byte数组
	 * @param len  计算长度
	 * @param crc  crc检验参数，为0时使用0xFFFF
	 * @return CRC16值
	 */
	public static int CRC16(byte[] bytes, int len, int crc) {

		// A seed of 0 is never used as given; callers passing 0 get 0xFFFF.
		if (crc == 0)
			crc = 0xffff;
		
		for (int i = 0; i < len; i++) {
			// Byte-wise CRC-16 with polynomial 0x1021: swap bytes, fold in the next byte, then the
			// shifts work out to >>4, <<12 and <<5; masking keeps crc within 16 bits.
			crc = (crc >> 8 & 0xFF| crc << 8) & 0xFFFF;
			crc = (crc ^ Utils.getUnsignedByte(bytes[i])) & 0xFFFF;
			crc = (crc ^ (crc & 0xFF)>> 4) & 0xFFFF;
			crc = (crc ^ crc << 8 << 4) & 0xFFFF;
			crc = (crc ^ (crc & 0xFF) << 4 << 1) & 0xFFFF;			
		}		
		
		return crc;
	}

	/**
	 * 使用CRC8校验过程产生
	 * 产生过程参照函数
	 * 
	 * @param bytes byte数组
	 * @param len 计算长度
	 * @return CRC8值
	 */
	public static int CRC8(byte[] bytes, int len) {
		
		int crc = 0;
		for (int i = 0; i < len; i++) {
			// Plain XOR of the bytes, so the result stays within 0..0xFF despite the 16-bit mask.
			crc = (crc ^ Utils.getUnsignedByte(bytes[i])) & 0xFFFF;
		}		

		return crc;
	}

	/**
	 * 生成完全流的数据协议
	 * 
	 * @param bytes byte数组
	 * @param msgType 消息类型
	 * @return 完全的协议流
	 */
	public static byte[] generateProtocolStream(byte[] bytes, int msgType) {
		
		// Fixed overhead is 9 bytes. For a 4-byte payload: len 13, no sequence bytes, length field
		// 9, CRC16 at 10..11, end byte at 12.
		int len = bytes.length + LEN_START + LEN_MSG_TYPE + LEN_BLUE_EDITION + LEN_CRC8 + LEN_LENGTH + LEN_CRC16 + LEN_END_BYTE;

		int sub_len = 0;
		
		if (len > SIZE_PACKAGE) {
					
			// One sequence byte at each of the offsets 20, 40, ... that falls among the data, which
			// the CRC16 follows; each continuation packet with data then starts with one. For a
			// 20-byte payload: len 29, sub_len 1, len 30. A 12-byte payload needs none.
			sub_len = (OFFSET_DATA + bytes.length - 1)/(SIZE_PACKAGE - LEN_START);
			
			len += sub_len*LEN_START;		
		}
		
		// The length field counts data, sequence bytes, blue edition, message type, CRC8 and
		// CRC16, but not start, length or end bytes; the parser subtracts 5 to get the data size.
		int hLen = bytes.length + LEN_BLUE_EDITION + LEN_MSG_TYPE + LEN_CRC8 + LEN_CRC16 + sub_len*LEN_START ;
		int crc16Offset = OFFSET_DATA + bytes.length + sub_len*LEN_START;
		int endOffset = crc16Offset + LEN_CRC16;							
		
		byte[] packet = new byte[len];

		packet[OFFSET_START] = Utils.getByte(VALUE_START);
		// Length is stored low byte first.
		packet[OFFSET_LENGTH] = Utils.getByte(hLen & 0xff);
		packet[OFFSET_LENGTH+1] = Utils.getByte((hLen & 0xff00)>>8);
		packet[OFFSET_BLUE_EDITION] = Utils.getByte(VALUE_BLUE_EDITION);
		packet[OFFSET_MSG_TYPE] = Utils.getByte(msgType);
		// Must come after bytes 0..4 are written, since CRC8 covers exactly those five bytes.
		packet[OFFSET_CRC8] = Utils.getByte(CRC8(packet, OFFSET_CRC8));

		if (sub_len > 0) {
			
			int lable = 0;
			int cnt = 0;
			int sub_cnt = 0;
					
			// The first packet has room for 20 - 6 = 14 data bytes after the header.
			System.arraycopy(bytes, 0, packet, OFFSET_DATA, (SIZE_PACKAGE - (OFFSET_DATA)));
			cnt += (SIZE_PACKAGE - (OFFSET_DATA));
			// Starting at 20 and stepping by 20 puts each sequence byte at offsets 20, 40, ...,
			// the first byte of each packet after splitting.
			sub_cnt = SIZE_PACKAGE ;
			// 后续每个包以一个序号字节开头
			for (int i = 0; i < sub_len; i++) {

				if (i == (sub_len - 1)) {
					lable = bytes.length - cnt;
				
					packet[sub_cnt] = Utils.getByte(i+1);
					System.arraycopy(bytes, cnt, packet, sub_cnt + LEN_START, lable);
					cnt += lable;
					sub_cnt += LEN_START + lable;
				} else {
					packet[sub_cnt] = Utils.getByte(i+1);
					System.arraycopy(bytes, cnt, packet, sub_cnt + LEN_START, (SIZE_PACKAGE - LEN_START));
					cnt += (SIZE_PACKAGE - LEN_START);
					sub_cnt += SIZE_PACKAGE;
				}
			}

		} else
			System.arraycopy(bytes, 0, packet, OFFSET_DATA, bytes.length);
		
		// CRC16 covers everything from the start byte up to, but not including, the CRC itself,
		// sequence bytes included.
		int crc16 = CRC16(packet, bytes.length + OFFSET_DATA + sub_len*LEN_START, 0);
		// CRC16 is stored low byte first, like the length.
		packet[crc16Offset] = Utils.getByte(crc16 & 0xff);
		packet[crc16Offset + LEN_CRC16 - 1] = Utils.getByte((crc16 & 0xff00)>>8);			
		packet[endOffset] = Utils.getByte(VALUE_END);

		return packet;
	}
	
	
	/**
	 * 将完全的协议流，分割为多个数据包
	 * 
	 * @param bytes 完全的协议流
	 * @return 数据包列表
	 */
	public static List<byte[]> generatePackages(byte[] bytes) {
		
		// Every packet but the last is 20 bytes; the last holds the rest. A 13-byte stream gives
		// one packet of 13, a 30-byte stream packets of 20 and 10, a 40-byte stream two of 20.
		int count = (bytes.length/SIZE_PACKAGE) + (bytes.length%SIZE_PACKAGE == 0 ? 0:1);
		List<byte[]> arrayList = new ArrayList<byte[]>();	

		for (int i = 0; i < count; i++) {
			if (i == (count - 1)) {
				byte[] packet = new byte[bytes.length - i * SIZE_PACKAGE];
				System.arraycopy(bytes, i * SIZE_PACKAGE, packet, 0, bytes.length - i * SIZE_PACKAGE);
				arrayList.add(packet);
				
			} else {
				byte[] packet = new byte[SIZE_PACKAGE];			
				System.arraycopy(bytes, i * SIZE_PACKAGE, packet, 0, SIZE_PACKAGE);		
				arrayList.add(packet);
			}
		}
		
		return arrayList;
	}

	/**
	 * 单个包的验证和数据提取
	 *
	 * @param bytes  单个数据包
	 * @return   int[]{MsgType, 数据...}数组，校验失败返回null
	 */
	public static int[] parseProtocolStream(byte[] bytes) {
		
		// At least the 6 header bytes are required before any offset is read.
		if (bytes == null || bytes.length < OFFSET_DATA) {
			return null;
		}
		
		if (Utils.getUnsignedByte(bytes[OFFSET_START]) != VALUE_START){
			return null;
		}
		
		int cCRC8 = Utils.getUnsignedByte(bytes[OFFSET_CRC8]);
		// Recompute over start, length, blue edition and message type and compare with the stored
		// byte.
		int pCRC8 = CRC8(bytes, OFFSET_CRC8);

		if (pCRC8 != cCRC8) {

			return null;
		}

		int len = ((Utils.getUnsignedByte(bytes[OFFSET_LENGTH+1]) << 8) &0xff00) | (Utils.getUnsignedByte(bytes[OFFSET_LENGTH])&0xff);
		// The length field counts 5 non-data bytes (blue edition, message type, CRC8, 2 CRC16), so
		// the CRC16 sits right after len - 5 data bytes. A length of 9 gives 4 data bytes at 6..9
		// and CRC16 at 10..11.
		int crc16Offset = OFFSET_DATA + len - HEADER_LEN_UPDATE_LCD;
		
		// Rejects lengths that would give a negative data size or place the CRC16 past the array.
		// The end byte is not checked.
		if (len < HEADER_LEN_UPDATE_LCD || crc16Offset + LEN_CRC16 > bytes.length) {
			return null;
		}
		
		int cCrc16 = ((Utils.getUnsignedByte(bytes[crc16Offset +LEN_CRC16-1]) << 8)&0xff00) | Utils.getUnsignedByte(bytes[crc16Offset])&0xff;
		int pCrc16 = CRC16(bytes, OFFSET_DATA + len - HEADER_LEN_UPDATE_LCD, 0);

		if (cCrc16 != pCrc16){
			return null;
		}

		int msgType = Utils.getUnsignedByte(bytes[OFFSET_MSG_TYPE]);
		// Result is the message type followed by the len - 5 data bytes, so its size is len - 4.
		int[] data = new int[len - HEADER_LEN_UPDATE_LCD + 1];
		data[0] = msgType;
		
		for (int i = 0; i < len - HEADER_LEN_UPDATE_LCD; i++) {
			data[i + 1] = Utils.getUnsignedByte(bytes[i + OFFSET_DATA]);
		}
		
		return data;
	}
}
