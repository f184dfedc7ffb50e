/*
 * Carries a numeric status next to a message as an IOException, and turns status numbers into
 * readable names. getStatus maps the values 0 to 9 and every ERR_ constant to a name, and toString
 * joins the message with that name. Packet.toString calls the same static getStatus to label the
 * status field of a decoded header, so one table serves both thrown exceptions and received
 * packets.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client;

import java.io.IOException;

/**
 * Being an IOException, it is caught by any handler for IOException, including callers of methods
 * that declare only IOException.
 */
public class ProtocolException extends IOException {

	/**
	 * Every ERR_ value has a case in getStatus that returns the constant's own name as text;
	 * values missing from this list print as unknown.
	 */
	public static final int ERR_UNKNOWN_PORT_TYPE = 0x101;    // The given port type is unknown
	public static final int ERR_PORT_NOT_FOUND = 0x102;
	public static final int ERR_OPEN_PORT_ERROR = 0x103;
	public static final int ERR_PORT_IS_OPEN = 0x104;         // The port is already open
	public static final int ERR_PORT_NOT_OPEN = 0x105;
	public static final int ERR_PORT_IN_USE = 0x106;          // The port is in use
	public static final int ERR_PORT_LOCKED = 0x107;          // The port is locked
	public static final int ERR_PORT_CLOSED = 0x108;          // The port is closed
	public static final int ERR_NO_UNLOCK_PERMISSION = 0x109; // No permission to unlock this port
	public static final int ERR_PORT_OPEN_WITH_OTHER_PARAMETER = 0x10A;
	/**
	 * The list jumps from 0x10A to 0x110, so 0x10B to 0x10F have no name here and getStatus
	 * reports them as unknown.
	 */
	public static final int ERR_LAYER_NOT_SUPPORTED = 0x110;  // The layer is not supported by this port
	public static final int ERR_ILLEGAL_PARAMETER = 0x111;    // One parameter of the function call is wrong
	public static final int ERR_FEATURE_NOT_AVAILABLE = 0x112;// The requested feature is not available at this port
	public static final int ERR_PROTOCOL_NOT_SUPPORTED = 0x113;
	public static final int ERR_EMI_TYPE_NOT_SUPPORTED = 0x114;
	public static final int ERR_NO_RESPONSE_ON_LAYER_REQUEST = 0x115;
	public static final int ERR_NO_RESPONSE_LOCAL = 0x116;
	public static final int ERR_INVALID_PORT_SETTINGS = 0x117;
	public static final int ERR_INVALID_EIB_SERVICE_CODE = 0x118;
	public static final int ERR_PORT_ERROR = 0x119;           // Error communicating with the Port
	public static final int ERR_KNX_USB_VENDOR_FILE_MISSING = 0x11A;
	public static final int ERR_KNX_USB_VENDOR_DATA_MISSING = 0x11B;
	public static final int ERR_KNX_USB_VENDOR_DATA_WRONG = 0x11C;
	public static final int ERR_NOT_SUPP_WITH_THIS_PORT = 0x11D;
	/**
	 * 0x11E to 0x120 are not defined; the list continues at 0x121.
	 */
	public static final int ERR_DRIVER_NOT_CLOSED = 0x121;
	public static final int ERR_DRIVER_NOT_ANSWERING = 0x122;
	public static final int ERR_WRITE_ON_PORT = 0x123;
	public static final int ERR_READ_FROM_PORT = 0x124;
	public static final int ERR_MISSING_SECURITY_CODE = 0x125;
	public static final int ERR_WRITING_TO_REGISTRY = 0x126;  // Error writing to registry
	public static final int ERR_BCU_NOT_RESPONDING = 0x127;
	/**
	 * 0x128 to 0x130 are skipped before this pair.
	 */
	public static final int ERR_UNKNOWN_PORT_ID = 0x131;
	public static final int ERR_UNKNOWN_ROUTER_ID = 0x132;
	/**
	 * 0x133 to 0x140 are skipped before this group.
	 */
	public static final int ERR_NO_PACKET_IN_ROUTER = 0x141;
	public static final int ERR_NOT_IMPLEMENTED_YET = 0x142;
	public static final int ERR_NOT_AVAILABLE_ON_WIN_NT = 0x143;
	public static final int ERR_SERVICE_UNKNOWN = 0x151;      // The given Service is unknown.
	public static final int ERR_START_SERVICE_FAILED = 0x152; // The Server could not start a needed Service.
	public static final int ERR_SERVICE_NOT_FOR_LOCAL_EMI1 = 0x153;
	public static final int ERR_SERVICE_LOCAL_DL_001X_REQU_EMI1 = 0x154;
	public static final int ERR_SERVICE_LOCAL_DL_002X_REQU_EMI2 = 0x155;
	/**
	 * 0x156 is skipped, so getStatus(0x156) returns UNKNOWN ERROR#0x156.
	 */
	public static final int ERR_SERVICE_TELEGRAM_TOO_LONG = 0x157;
	public static final int ERR_SERVICE_NOT_SUCCESSFUL = 0x158;
	public static final int ERR_SERVICE_PORT_NOT_OPEN = 0x159;
	public static final int ERR_SERVICE_PORT_NOT_FOUND = 0x15A;
	public static final int ERR_SERVICE_PORT_NOT_FREE = 0x15B;
	public static final int ERR_SERVICE_NOT_COMPLETE = 0x15C;
	public static final int ERR_SERVICE_NO_SERVICE = 0x15D;
	public static final int ERR_SERVICE_INIT_FAILED = 0x15E;
	public static final int ERR_SERVICE_UNEXPECTED_MASKVER = 0x15F;
	public static final int ERR_SERVICE_UNEXPECTED_EMITYPE = 0x160;
	/**
	 * 0x161 to 0x169 are skipped before this group.
	 */
	public static final int ERR_SERIAL_NO_NOT_FOUND = 0x16A;
	public static final int ERR_PHYS_ADDR_USED_LOCAL = 0x16B;
	public static final int ERR_PHYS_ADDR_ALREADY_EXISTS = 0x16C;
	public static final int ERR_WRITE_PHYS_ADDR_FAILED = 0x16D;
	public static final int ERR_WRITE_DOMAIN_ADDR_FAILED = 0x16E;
	public static final int ERR_MEMORY_READ_FAILED = 0x171;   // Reading of the memory failed
	public static final int ERR_MEMORY_WRITE_FAILED = 0x172;  // Writing of the memory failed
	public static final int ERR_MEMORY_COMPARE_FAILED = 0x173;// Compares with the data already in the memory failed
	public static final int ERR_MEMORY_VERIFY_FAILED = 0x174; // Verifies of the data written to the memory failed
	public static final int ERR_MEMORY_ACCESS_DENIED = 0x175; // Access denied to the memory
	public static final int ERR_PROPERTY_NOT_SUPPORTED = 0x181;
	public static final int ERR_PROPERTY_OUT_OF_RANGE = 0x182;
	public static final int ERR_PROPERTY_READ_FAILED = 0x183;
	public static final int ERR_PROPERTY_WRITE_FAILED = 0x184;
	public static final int ERR_PROPERTY_COMPARE_FAILED = 0x185;
	/**
	 * 0x186 is skipped between the compare and verify codes.
	 */
	public static final int ERR_PROPERTY_VERIFY_FAILED = 0x187;// Verifies of the data written to the property failed
	public static final int ERR_LOAD_CONTROL_FAILED = 0x188;
	public static final int ERR_SERVICE_RESULT_TO_LONG = 0x191;
	public static final int ERR_SERVICE_INTERNAL = 0x192;
	public static final int ERR_TIMEOUT = 0x193;
	public static final int ERR_TIMEOUT_INTERNAL = 0x194;
	public static final int ERR_TIMEOUT_NO_LOCAL = 0x195;
	public static final int ERR_TIMEOUT_NO_REMOTE = 0x196;
	public static final int ERR_TIMEOUT_ABORTED = 0x197;
	/**
	 * 0x198 is skipped, so this entry follows ERR_TIMEOUT_ABORTED at 0x197 with a gap of two.
	 */
	public static final int ERR_NO_DEVICES_IN_PROG_MODE = 0x199;
	public static final int ERR_MORE_DEVICES_IN_PROG_MODE = 0x19A;
	public static final int ERR_TRANSPORT_LAYER = 0x19B;
	public static final int ERR_NETWORK_LAYER = 0x19C;
	public static final int ERR_UNEXPECTED_LOAD_CONTROL = 0x19D;
	public static final int ERR_UNEXPECTED_END_OF_LOAD_CONTROL = 0x19E;
	public static final int ERR_AUTHENTIFICATION_FAILED = 0x1A1;
	public static final int ERR_KEY_WRITE_FAILED = 0x1A2;
	public static final int ERR_ADDR_TAB_LEN_NOT_ZERO = 0x1B1;
	public static final int ERR_NO_ACK_FOR_GROUP_ADDRESS = 0x1B2;
	public static final int ERR_ADDR_TAB_LEN_NOT_ACCESSABLE = 0x1B3;
	/**
	 * The highest value defined; getStatus has no named case above 0x1C1.
	 */
	public static final int ERR_UPLOAD_ONLY_FOR_DM001X = 0x1C1;

	/**
	 * Kept exactly as passed to the constructor; nothing ties it to one of the constants above.
	 */
	private int status;

	/**
	 * The message may be null, in which case toString shows only the status name.
	 */
	public ProtocolException(String message, int status) {
		super(message);
		this.status = status;
	}

	/**
	 * Returns the number, not its name; code in this package can pass it to getStatus for the
	 * name.
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Replaces Throwable.toString, so no class name appears: message open failed with status 0x104
	 * gives open failed ERR_PORT_IS_OPEN, and a null message gives just ERR_PORT_IS_OPEN.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (getMessage() != null) {
			sb.append(getMessage()).append(' ');
		}
		// An unlisted status still yields a string here, so toString never fails on an unknown
		// code.
		sb.append(getStatus(this.status));
		return sb.toString();
	}

	/**
	 * Package-private and static so Packet.toString can name a header status, which get2 limits to
	 * 0..0xFFFF, as well as exception statuses.
	 */
	static final String getStatus(int status) {
		switch (status) {
			// Values 0 to 9 have no ERR_ constant in this class; they map to ERROR_SERVERAPI
			// names, with 0 named NOERROR.
			case 0 : return "NOERROR";
			case 1 : return "ERROR_SERVERAPI_INTERNAL";
			case 2 : return "ERROR_SERVERAPI_TIMEOUT";
			case 3 : return "ERROR_SERVERAPI_NOTCONNECTED";
			case 4 : return "ERROR_SERVERAPI_LIMIT";
			case 5 : return "ERROR_SERVERAPI_FID_UNKNOWN";
			case 6 : return "ERROR_SERVERAPI_FID_NOTSUPPORTED";
			case 7 : return "ERROR_SERVERAPI_FID_INSUFFPARAM";
			case 8 : return "ERROR_SERVERAPI_CALLBACK_TARGET";
			case 9 : return "ERROR_SERVERAPI_CALLBACK_MSGID";

			// From here each case mirrors one ERR_ constant, same value and same name, so a new
			// constant needs a matching case or it prints as unknown.
			case 0x101 : return "ERR_UNKNOWN_PORT_TYPE";
			case 0x102 : return "ERR_PORT_NOT_FOUND";
			case 0x103 : return "ERR_OPEN_PORT_ERROR";
			case 0x104 : return "ERR_PORT_IS_OPEN";
			case 0x105 : return "ERR_PORT_NOT_OPEN";
			case 0x106 : return "ERR_PORT_IN_USE";
			case 0x107 : return "ERR_PORT_LOCKED";
			case 0x108 : return "ERR_PORT_CLOSED";
			case 0x109 : return "ERR_NO_UNLOCK_PERMISSION";
			case 0x10A : return "ERR_PORT_OPEN_WITH_OTHER_PARAMETER";
			case 0x110 : return "ERR_LAYER_NOT_SUPPORTED";
			case 0x111 : return "ERR_ILLEGAL_PARAMETER";
			case 0x112 : return "ERR_FEATURE_NOT_AVAILABLE";
			case 0x113 : return "ERR_PROTOCOL_NOT_SUPPORTED";
			case 0x114 : return "ERR_EMI_TYPE_NOT_SUPPORTED";
			case 0x115 : return "ERR_NO_RESPONSE_ON_LAYER_REQUEST";
			case 0x116 : return "ERR_NO_RESPONSE_LOCAL";
			case 0x117 : return "ERR_INVALID_PORT_SETTINGS";
			case 0x118 : return "ERR_INVALID_EIB_SERVICE_CODE";
			case 0x119 : return "ERR_PORT_ERROR";
			case 0x11A : return "ERR_KNX_USB_VENDOR_FILE_MISSING";
			case 0x11B : return "ERR_KNX_USB_VENDOR_DATA_MISSING";
			case 0x11C : return "ERR_KNX_USB_VENDOR_DATA_WRONG";
			case 0x11D : return "ERR_NOT_SUPP_WITH_THIS_PORT";
			case 0x121 : return "ERR_DRIVER_NOT_CLOSED";
			case 0x122 : return "ERR_DRIVER_NOT_ANSWERING";
			case 0x123 : return "ERR_WRITE_ON_PORT";
			case 0x124 : return "ERR_READ_FROM_PORT";
			case 0x125 : return "ERR_MISSING_SECURITY_CODE";
			case 0x126 : return "ERR_WRITING_TO_REGISTRY";
			case 0x127 : return "ERR_BCU_NOT_RESPONDING";
			case 0x131 : return "ERR_UNKNOWN_PORT_ID";
			case 0x132 : return "ERR_UNKNOWN_ROUTER_ID";
			case 0x141 : return "ERR_NO_PACKET_IN_ROUTER";
			case 0x142 : return "ERR_NOT_IMPLEMENTED_YET";
			case 0x143 : return "ERR_NOT_AVAILABLE_ON_WIN_NT";
			case 0x151 : return "ERR_SERVICE_UNKNOWN";
			case 0x152 : return "ERR_START_SERVICE_FAILED";
			case 0x153 : return "ERR_SERVICE_NOT_FOR_LOCAL_EMI1";
			case 0x154 : return "ERR_SERVICE_LOCAL_DL_001X_REQU_EMI1";
			case 0x155 : return "ERR_SERVICE_LOCAL_DL_002X_REQU_EMI2";
			case 0x157 : return "ERR_SERVICE_TELEGRAM_TOO_LONG";
			case 0x158 : return "ERR_SERVICE_NOT_SUCCESSFUL";
			case 0x159 : return "ERR_SERVICE_PORT_NOT_OPEN";
			case 0x15A : return "ERR_SERVICE_PORT_NOT_FOUND";
			case 0x15B : return "ERR_SERVICE_PORT_NOT_FREE";
			case 0x15C : return "ERR_SERVICE_NOT_COMPLETE";
			case 0x15D : return "ERR_SERVICE_NO_SERVICE";
			case 0x15E : return "ERR_SERVICE_INIT_FAILED";
			case 0x15F : return "ERR_SERVICE_UNEXPECTED_MASKVER";
			case 0x160 : return "ERR_SERVICE_UNEXPECTED_EMITYPE";
			case 0x16A : return "ERR_SERIAL_NO_NOT_FOUND";
			case 0x16B : return "ERR_PHYS_ADDR_USED_LOCAL";
			case 0x16C : return "ERR_PHYS_ADDR_ALREADY_EXISTS";
			case 0x16D : return "ERR_WRITE_PHYS_ADDR_FAILED";
			case 0x16E : return "ERR_WRITE_DOMAIN_ADDR_FAILED";
			case 0x171 : return "ERR_MEMORY_READ_FAILED";
			case 0x172 : return "ERR_MEMORY_WRITE_FAILED";
			case 0x173 : return "ERR_MEMORY_COMPARE_FAILED";
			case 0x174 : return "ERR_MEMORY_VERIFY_FAILED";
			case 0x175 : return "ERR_MEMORY_ACCESS_DENIED";
			case 0x181 : return "ERR_PROPERTY_NOT_SUPPORTED";
			case 0x182 : return "ERR_PROPERTY_OUT_OF_RANGE";
			case 0x183 : return "ERR_PROPERTY_READ_FAILED";
			case 0x184 : return "ERR_PROPERTY_WRITE_FAILED";
			case 0x185 : return "ERR_PROPERTY_COMPARE_FAILED";
			case 0x187 : return "ERR_PROPERTY_VERIFY_FAILED";
			case 0x188 : return "ERR_LOAD_CONTROL_FAILED";
			case 0x191 : return "ERR_SERVICE_RESULT_TO_LONG";
			case 0x192 : return "ERR_SERVICE_INTERNAL";
			case 0x193 : return "ERR_TIMEOUT";
			case 0x194 : return "ERR_TIMEOUT_INTERNAL";
			case 0x195 : return "ERR_TIMEOUT_NO_LOCAL";
			case 0x196 : return "ERR_TIMEOUT_NO_REMOTE";
			case 0x197 : return "ERR_TIMEOUT_ABORTED";
			case 0x199 : return "ERR_NO_DEVICES_IN_PROG_MODE";
			case 0x19A : return "ERR_MORE_DEVICES_IN_PROG_MODE";
			case 0x19B : return "ERR_TRANSPORT_LAYER";
			case 0x19C : return "ERR_NETWORK_LAYER";
			case 0x19D : return "ERR_UNEXPECTED_LOAD_CONTROL";
			case 0x19E : return "ERR_UNEXPECTED_END_OF_LOAD_CONTROL";
			case 0x1A1 : return "ERR_AUTHENTIFICATION_FAILED";
			case 0x1A2 : return "ERR_KEY_WRITE_FAILED";
			case 0x1B1 : return "ERR_ADDR_TAB_LEN_NOT_ZERO";
			case 0x1B2 : return "ERR_NO_ACK_FOR_GROUP_ADDRESS";
			case 0x1B3 : return "ERR_ADDR_TAB_LEN_NOT_ACCESSABLE";
			case 0x1C1 : return "ERR_UPLOAD_ONLY_FOR_DM001X";
			// No mask is applied, so a negative status prints all eight hex digits: -1 gives
			// UNKNOWN ERROR#0xffffffff, while 0x156 gives UNKNOWN ERROR#0x156.
			default    : return "UNKNOWN ERROR#0x" + Integer.toHexString(status);
		}
	}
}
