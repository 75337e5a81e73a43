/*
 * Packs a command header into a byte array for sending, and unpacks a fixed 36-byte reply into
 * public fields that include nested frame size and frame-device details. toByteArray and
 * readByteArray build on the static byte helpers below, which mix byte orders: some put the high
 * byte first, others the low byte first, and read4Bytes swaps the 16-bit halves. The handler holds
 * one FrameInfo with one FrameDevInfo, both created in the constructor, and each readByteArray
 * call overwrites them in place.
 */
package com.norlezo.usb;

public class CommandPacketHandler {
	/**
	 * Inner (non-static) class, so it can only be created through a handler instance, as the
	 * enclosing constructor does through FrameInfo.
	 */
	public class FrameDevInfo {
		public byte[] marker;
		public int seqNo = 0;
		public long timeStamp = 0;
		public int frameType = 0;
		public int exposure = 0;
		public int gain = 0;
		public int touchOn = 0;
		public int fingerOn = 0;
		public int lastcapture = 0;
		
		public FrameDevInfo () {
			marker = new byte[2];
		}
	};
	
	public class FrameInfo {
		public int dataSize;
		public int width;
	    public int height;
	    
	    public FrameDevInfo frameDevInfo;
	    public int frameInfoLen;
	    
	    public FrameInfo() {
	    	frameDevInfo = new FrameDevInfo();
	    }
	}
	
	public int reportID;
	public int commandType;
	public int command;
	public int	subcommand;
	public int	error;
	
	public FrameInfo frameInfo;
	
	public CommandPacketHandler(){
		super();
		
		reportID = 0;	
		commandType = 0;
		command = 0;
		subcommand = 0;
		error = 0;
		
		frameInfo = new FrameInfo();
	}	
	

	/**
	 * Writes only the first 5 bytes: reportID, commandType and command take one byte each, then
	 * subcommand high byte first. Any remaining bytes stay zero, and length must be at least 5 or
	 * the writes go past the array.
	 */
	public byte[] toByteArray(int length) 
	{
		byte[] buffer = new byte[length];
		int index = 0;
		
		writeIntToBufferAsByte(buffer, index, reportID);	index +=1;
		writeIntToBufferAsByte(buffer, index, commandType);	index +=1;
		writeIntToBufferAsByte(buffer, index, command); 		index +=1;
		writeIntToBufferAsWord(buffer, index, subcommand); 	index +=2;
		
		return buffer;
	}
	
	public void readByteArray(byte[] buffer){
		if(buffer == null) return ;
		// The reply layout ends at offset 35 with frameInfoLen, so a shorter buffer is ignored and
		// all fields keep their previous values.
		if(buffer.length < 36) return ;
	
		int index = 0;
		// Single-byte fields are sign-extended, so a byte 0xFF is stored as -1, not 255.
		reportID = buffer[index];			index+=1;
		commandType = buffer[index];		index+=1;
		command = buffer[index];			index+=1;
		subcommand = read2BytesAsInt(buffer, index);	index+=2;
		error = buffer[index];				index+=1;
		frameInfo.dataSize = read4BytesAsInt(buffer, index);	index+=4;
		frameInfo.width = read4BytesAsInt(buffer, index);		index+=4;
		frameInfo.height = read4BytesAsInt(buffer, index);		index+=4;
		frameInfo.frameDevInfo.marker[0] =	buffer[index];	index+=1;
		frameInfo.frameDevInfo.marker[1] = buffer[index];	index+=1;
		frameInfo.frameDevInfo.seqNo = read2Bytes(buffer, index);	index+=2;
		// read4Bytes takes bytes 22-23 as the low half and bytes 24-25 as the high half, each high
		// byte first.
		frameInfo.frameDevInfo.timeStamp = read4Bytes(buffer, index);	index+=4;
		frameInfo.frameDevInfo.frameType = read2Bytes(buffer, index);	index+=2;
		frameInfo.frameDevInfo.exposure = read2Bytes(buffer, index);	index+=2;
		frameInfo.frameDevInfo.gain = buffer[index];	index+=1;
		frameInfo.frameDevInfo.touchOn = buffer[index];	index+=1;
		frameInfo.frameDevInfo.fingerOn = buffer[index];		index+=1;
		frameInfo.frameDevInfo.lastcapture = buffer[index];		index+=1;
		frameInfo.frameInfoLen= read2BytesAsInt(buffer, index);	index+=2;				
	}
	
	
	// Writer
	public static void writeLongToBufferAsInt(byte[] buffer, int index, long data){
		for( int i=0; i<4; i++){
			buffer[index + i] = (byte) ((data >> 8 * i) & 0xff);
		}
	}
	
	public static void writeLongToBufferAsWord(byte[] buffer, int index, long data){
		for( int i=0; i<2; i++){
			buffer[index + i] = (byte) ((data >> 8 * i) & 0xff);
		}
	}

	public static void writeIntToBufferAsWord(byte[] buffer, int index, int data){
		for( int i=0; i<2; i++){
			// High byte first, unlike the long writers above: 0x1234 is written as 12 34.
			buffer[index + i] = (byte) ((data >> 8 * (1-i)) & 0xff);
		}
	}	
	
	public static void writeIntToBufferAsByte(byte[] buffer, int index, int data){
		buffer[index] = (byte) (data);
	}
	
	public static void writeByteToBuffer(byte[] buffer, int index, byte data){
		buffer[index] = data;
	}	
	
	public static int read4BytesAsInt(byte[] buffer, int index){
		int data = 0;
		for(int i=0; i<4; i++){
			data = data | ((buffer[index + i]&0xff) << 8 * (3-i));			
		}
		return data;
	}	
	
	public static int read4Bytes(byte[] buffer, int index){
		int data = 0;
		data = data | ((buffer[index + 0]&0xff) << 8);
		data = data | ((buffer[index + 1]&0xff) << 0);
		// Example: bytes 12 34 56 78 give 0x56781234.
		data = data | ((buffer[index + 2]&0xff) << 24);
		data = data | ((buffer[index + 3]&0xff) << 16);
		return data;
	}	
	
	public static long read4BytesAsLong(byte[] buffer, int index){
		long data = 0;
		for(int i=0; i<4; i++){
			// Casting to long before shifting keeps the top byte unsigned, so FF FF FF FF gives
			// 4294967295 rather than -1.
			data = data | ((long)(buffer[index + i]&0xff) << 8 * (3-i));			
		}
		return data;
	}
	
	public static int read2BytesAsInt(byte[] buffer, int index){
		int data = 0;
		for(int i=0; i<2; i++){
			data = data | ((buffer[index + i]&0xff) << 8 * (1-i));
		}
		return data;				
	}
	
	public static int read2Bytes(byte[] buffer, int index){
		int data = 0;
		for(int i=0; i<2; i++){
			data = data | ((buffer[index + i]&0xff) << 8 * (i));
		}
		return data;				
	}
}
