/*
 * Holds registration constants as long bit masks that callers combine with | and test with &; the
 * class has no methods or state of its own.
 */
package com.prinodex.share;

public final class REGGIEValues {
	
	/**
	 * The private constructor keeps this final class from being instantiated, since it only
	 * carries static constants.
	 */
	private REGGIEValues() {
		super();
	}

	public static final long REGISTRATION_BITS_BINS = 0x0020;
	public static final long REGISTRATION_BITS_SPECTRUM = 0x0010;
	public static final long REGISTRATION_BITS_ADMIN = 0x0008;
	/**
	 * EVENT_MULTI and PACEMAKER share 0x0004, and EVENT_AUTO and RR_INT share 0x0002, so a set bit
	 * alone cannot tell the paired flags apart.
	 */
	public static final long REGISTRATION_BITS_EVENT_MULTI = 0x0004;
	public static final long REGISTRATION_BITS_PACEMAKER = 0x0004;
	public static final long REGISTRATION_BITS_APNEA = 0x0080;
	public static final long REGISTRATION_BITS_EVENT_AUTO = 0x0002;
	public static final long REGISTRATION_BITS_RR_INT = 0x0002;
	public static final long REGISTRATION_BITS_EVENT = 0x0001;

	public static final long REGISTRATION_VERSION_LIMIT=50400;

	public static final long REGISTRATION_BITS_DATACARD = 65536;		// bit 16
	public static final long REGISTRATION_BITS_12LEAD = 64;		// bit 6
	public static final long REGISTRATION_BITS_TELEMETRY = 2048;	// bit 11
	public static final long REGISTRATION_BITS_LOGIN = 1024;		// bit 10
	public static final long REGISTRATION_BITS_DATABASE = 512;	// bit 9
	public static final long REGISTRATION_BITS_RECEIVE = 256;	// bit 8

	/**
	 * Bits 15-12 hold one type as a whole value, so compare (bits & TYPE_BITS) with a type
	 * constant; testing with & alone misleads, since PRO 0xD000 & BASIC 0x5000 gives 0x5000, which
	 * is nonzero.
	 */
	public static final long REGISTRATION_BITS_TYPE_BITS = 0xF000;	//bits 15-12
	public static final long REGISTRATION_BITS_TYPE_REMOTE_SEND = 0x1000;	//bits 15-12
	public static final long REGISTRATION_BITS_TYPE_ENHANCED = 0x9000;	//bits 15-12
	public static final long REGISTRATION_BITS_TYPE_PRO = 0xD000;	//bits 15-12
	public static final long REGISTRATION_BITS_TYPE_BASIC = 0x5000;	//bits 15-12
	

}
