package com.norlezo.devices;

/**
 * Thin JNI bridge: every method here is implemented in the native biominicommon library, so buffer
 * sizes and return codes follow that library's contract.
 */
public class BioMiniJniCommon {
	static {
		// Runs once, when the class loads. If the library is missing, the first use of this class
		// throws UnsatisfiedLinkError.
		System.loadLibrary("biominicommon");
	}
	
	public static native int GetCaptureImageBufferTo197944ImageBuffer(byte raw_image[], int width, int height, byte image[] , int check_noise[]);
	
	static native int SynthBGRegistration( byte pImage[], int targetAvg , int width , int height , int option );
	static native int SynthBGUpdate( byte image[] , int width , int height );
	static native int SynthBGGet( byte bg_image[] , int gap_value[], int loss_count[] );
	
	public static native int LFDInit(int param);
	public static native int LFDClose();
	public static native int LFDGetResult(byte pImage[], int width, int height, int quality,  float pAck[]);
	public static native int getTempleteQualityEx(byte probeTemplate[], int initLatent, int fp_width);


	public static native int getResizeImage(byte pImageMsk[], int srcW, int srcH, byte pWSQBits[], int dstW,int dstH);


	public static native int DetectFingerprintArea_For_Background(byte pbyImagein[],byte pByImageOut[],int nRaw_width,int nRaw_heigth,int nTh_D_FP,int nTh_D_Non_FP,int nTh_Non_FP);
	public static native int DetectFingerprintArea(byte pbyImagein[],byte pByImageOut[],int nRaw_width,int nRaw_heigth,int nTh_D_FP,int nTh_D_Non_FP,int nTh_Non_FP);
	public static native int GetAvg(int[]nData);
}
