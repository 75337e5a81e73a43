/*
 * Opens a USB device, claims its first interface and keeps its bulk IN and OUT endpoints, then
 * offers blocking transfers over them. Writes go through bulkOut. Reads come in three forms: a
 * single short transfer, loops that gather transfers until the device stops or a target size is
 * reached, and an image reader that queues requests and strips a 6-byte header from each 8 KiB
 * packet. The constructor sets up the connection, the endpoints and both UsbRequest objects once,
 * and every call shares them.
 */
package com.norlezo.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbHandlerAndroidSlim3 {
	
	private UsbManager _usbManager;
	private UsbDevice _usbDevice;
	
	private UsbDeviceConnection _usbConnection = null;
	private UsbEndpoint _epIn = null;
	private UsbEndpoint _epOut  = null;
	
	private UsbRequest _requestIn = null;
	private UsbRequest _requestOut = null;

	public UsbHandlerAndroidSlim3(UsbManager usbManager, UsbDevice usbDevice) {
		_usbManager = usbManager;
		_usbDevice = usbDevice;
		
		init();
	}
	
	private void init() {
		// The app must already hold permission for the device. Passing force true to
		// claimInterface detaches any kernel driver from the interface.
		_usbConnection = _usbManager.openDevice(_usbDevice);

		UsbInterface usbIf = _usbDevice.getInterface(0);
		_usbConnection.claimInterface(usbIf, true);
		
		// Get endpoints
		for( int i=0; i<usbIf.getEndpointCount(); i++){
			// Only bulk endpoints are kept; if the interface has more than one in a direction, the
			// last one found is used.
			if( usbIf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if( usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
					_epIn = usbIf.getEndpoint(i);
				} else {
					_epOut = usbIf.getEndpoint(i);
				}
			}
		}
		
		_requestIn = new UsbRequest();
		_requestOut = new UsbRequest();
		
		// A request is initialized only when its endpoint exists, so bulkInImage needs an IN bulk
		// endpoint.
		if(_epIn != null){
			_requestIn.initialize(_usbConnection, _epIn);
		}
		
		if(_epOut != null){
			_requestOut.initialize(_usbConnection, _epOut);
		}	
	}
	
	public int bulkOut(byte[] buffer, int length, int timeout) {
		return _usbConnection.bulkTransfer(_epOut, buffer, length, timeout);
	}
	
	
	/** Command packets: write, read and the bulk pair the devices call. */
	public int write(byte[] buffer, int length, int timeout) {
		return bulkOut(buffer, length, timeout);
	}

	public byte[] read(int length) {
		return bulkInOnce(length);
	}

	public int writeBulk(byte[] buffer, int length) {
		return bulkOut(buffer, length, 1000);
	}

	public byte[] readBulk(int length, int timeout) {
		return bulkInImage(length, timeout);
	}

	public byte[] bulkIn(int pktSize){
		int ack = 0;
		int timeout = 5000;
		byte[] buffer = new byte[pktSize];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Keeps reading until a transfer returns zero or fails, which includes the 5000 ms
		// timeout. It then returns whatever arrived, possibly empty, and reports no error.
		while ((ack = _usbConnection.bulkTransfer(_epIn, buffer, pktSize, timeout)) > 0) {
			baos.write(buffer, 0, ack);
		}
		return baos.toByteArray();
	}
	
	public byte[] bulkIn(int pktSize, int imgSize) {
		int ack = 0;
		int timeout = 5000;
		byte[] buffer = new byte[pktSize];
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Empty transfers are retried, and any overshoot in the final packet is dropped. A failed
		// transfer (the device gone, or nothing within the timeout) ends the read with null.
		while (baos.size() < imgSize) {
			ack = _usbConnection.bulkTransfer(_epIn, buffer, pktSize, timeout);
			
			if (ack > 0) {
				// Example: imgSize 10000 with pktSize 4096 takes two full packets, reaching 8192,
				// then only 1808 bytes of the third.
				if(baos.size() + ack > imgSize) {
					baos.write(buffer, 0, imgSize - baos.size());
				} else {
					baos.write(buffer, 0, ack);
				}
			} else if (ack < 0) {
				return null;
			}
		}
		
		return baos.toByteArray();
	}
	
	public byte[] bulkInOnce(int pktSize) {
		int ack = 0;
		int timeout = 500;
		byte[] buffer = new byte[pktSize];
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
		ack = _usbConnection.bulkTransfer(_epIn, buffer, pktSize, timeout);
		// A zero-length transfer returns an empty array; only a failure or the 500 ms timeout
		// gives null.
		if (ack >= 0) {
			baos.write(buffer, 0, ack);
			return baos.toByteArray();
		}
		
		return null;
	}

	
	
	/**
	 * Synchronized because all callers share the single IN UsbRequest. Each packet is 8192 bytes,
	 * of which 8186 follow the header. Returns null when a packet does not come within nBulkTimeout.
	 */
	public synchronized byte[] bulkInImage(int imgSize, int nBulkTimeout) {
		final int nPacketSize	= 8 * 1024;
		int 	  nOffset		= 0;
		
		byte[] resultBuffer = new byte[imgSize];
		
		while(imgSize > nOffset)
		{

			byte[] pbyPacket = new byte[nPacketSize];
			ByteBuffer inByteBuffer = ByteBuffer.wrap(pbyPacket);
			
			_requestIn.setClientData(this);
			
			_requestIn.queue(inByteBuffer, nPacketSize);
			
			if( _usbConnection != null )
			{
				try {
					// The timed requestWait exists only from API 26. Older devices wait without a
					// limit, so the timeout return applies only on API 26 and later.
					if(Build.VERSION.SDK_INT >= 26){
						_usbConnection.requestWait(nBulkTimeout);
					}else{
						_usbConnection.requestWait();
					}
					
					SystemClock.sleep(1);
				} catch (TimeoutException e) {
					e.printStackTrace();
					_requestIn.cancel();
					return null;
				}
			}
			// Each packet has a 6-byte header; bit 0x40 of byte 3 marks the last packet
			int nLastFlag = pbyPacket[3]&0x40;
			// A flagged packet fills whatever remains of resultBuffer, which ends the loop.
			if(nLastFlag == 0x40)
			{
				System.arraycopy(pbyPacket, 6, resultBuffer, nOffset, imgSize - nOffset);
				nOffset += imgSize - nOffset;
			}
			else
			{
				// Example: imgSize 20000 takes 8186 and then 8186 bytes, reaching 16372. An
				// unflagged third packet copies min(8186, 3628) = 3628 bytes, and nOffset jumps to
				// 24558, which also ends the loop.
				System.arraycopy(pbyPacket, 6, resultBuffer, nOffset, Math.min(nPacketSize - 6, imgSize - nOffset));
				nOffset += nPacketSize - 6;
			}
		}
		
		return resultBuffer;
	}
}
