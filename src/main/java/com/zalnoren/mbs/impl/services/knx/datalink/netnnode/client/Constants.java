/*
 * Collects the numeric vocabulary of the Net'n'Node server API that Client and Service share. It
 * covers layer, port item, port type and protocol codes passed as function parameters, router and
 * telegram bit masks, and server status codes. It also holds function and event IDs, the default
 * TCP port used by Client.connect(host), and the values that frame each packet header.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client;

/**
 * Predefined Constants Used in Different Layers of the Net'n'Node Protocol
 */
public interface Constants
{

    // =========== API Protocol constants =============================================
    // ==== Layer filter

    int LAY_NONE = 0x0000;
    int LAY_UNKNOWN = LAY_NONE;
    int LAY_BUSMON = 0x0001;
    /**
     * The layer Service sets on the access port and uses for outgoing packets.
     */
    int LAY_LINK = 0x0002;
    int LAY_NETWORK = 0x0003;
    int LAY_TRANSPORT = 0x0004;
    int LAY_APPLICATION = 0x0007;


    // ==== Parity type
    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;


    // ==== Port Item

    int PORT_ITEM_TYPE = 0x0001;
    int PORT_ITEM_NUMBER = 0x0002;
    /**
     * Service sets these two items after it has chosen a frame format.
     */
    int PORT_ITEM_PROTOCOL = 0x0003;
    int PORT_ITEM_LAYER = 0x0004;
    int PORT_ITEM_ROMMASK = 0x0005;
    int PORT_ITEM_ADDRESS = 0x0006;
    int PORT_ITEM_AV_PROTOCOL = 0x0007;
    int PORT_ITEM_AV_LAYER = 0x0008;
    int PORT_ITEM_BAUDRATE = 0x0009;
    int PORT_ITEM_PARITY = 0x000A;


    // ==== Port Type

    int PORT_KNX_VIA_SERIAL = 0x0101;
    /**
     * Together with PORT_KNX_VIA_SERIAL and PORT_TERM_VIA_SERIAL, these are the only port types
     * Service accepts from configuration.
     */
    int PORT_KNX_VIA_USB    = 0x0201;

    int PORT_TERM_VIA_SERIAL = 0x0104;


    // ==== Protocol Type

    int PPR_UNKNOWN = 0x0000;
    int PPR_KNX_UNKNOWN = 0x0001;
    /**
     * Service tests only the high byte of each as a capability bit in the port settings, so 0x0401
     * & 0xFF00 = 0x0400 for cEMI.
     */
    int PPR_KNX_EMI1 = 0x0101;
    int PPR_KNX_EMI2 = 0x0201;
    int PPR_KNX_EMIC = 0x0401;


    // ==== Router Mode is a bit-mask, modes are combinable

    int ROUTER_MODE_NONE = 0x00000000;
    int ROUTER_MODE_SENT = 0x00010000;
    int ROUTER_MODE_RCVD = 0x00020000;
    /**
     * Combining both modes gives 0x00030000.
     */
    int ROUTER_MODE_SENT_RCVD = (ROUTER_MODE_SENT | ROUTER_MODE_RCVD);


    // ==== Telegram Types

    int TEL_TYPE_UNKNOWN = 0x00000000;
    int TEL_TYPE_KNX     = 0x00000001;

    /**
     * The low bits name the bus and the upper bits the direction, so TEL_TYPE_KNX_RCVD is
     * 0x00020001.
     */
    int TEL_TYPE_KNX_SENT  = (TEL_TYPE_KNX | 0x00010000);
    int TEL_TYPE_KNX_RCVD  = (TEL_TYPE_KNX | 0x00020000);
    int TEL_TYPE_KNX_INFO  = (TEL_TYPE_KNX | 0x00040000);


    // ==== IP Server Errors
    int ERROR_SERVERAPI_NOERROR        = 0x00;
    /**
     * waitFor treats only NOERROR as success; TIMEOUT is also the status preset before each wait.
     */
    int ERROR_SERVERAPI_INTERNAL       = 0x01;
    int ERROR_SERVERAPI_TIMEOUT        = 0x02;
    int ERROR_SERVERAPI_NOTCONNECTED   = 0x03;
    int ERROR_SERVERAPI_LIMIT          = 0x04;
    int ERROR_SERVERAPI_FID_UNKNOWN    = 0x05;
    int ERROR_SERVERAPI_FID_NOTSUPPORTED = 0x06;
    int ERROR_SERVERAPI_FID_INSUFFPARAM  = 0x07;
    int ERROR_SERVERAPI_CALLBACK_TARGET  = 0x08;
    int ERROR_SERVERAPI_CALLBACK_MSGID   = 0x09;


    // ==== Function IDs

    int SERVERAPI_IP_PORT = 21444;

    /**
     * Sent as the first short of a DATA_REQ body and echoed in the matching DATA_RES.
     */
    int SERVERAPI_FID_OPEN_ACCESSPORT  = 0x0002;
    int SERVERAPI_FID_CLOSE_ACCESSPORT = 0x0003;
    int SERVERAPI_FID_OPEN_TELROUTER   = 0x0004;
    int SERVERAPI_FID_CLOSE_TELROUTER  = 0x0005;
    int SERVERAPI_FID_SET_ROUTERMODE   = 0x0006;
    int SERVERAPI_FID_SEND_TELEGRAM    = 0x0007;
    int SERVERAPI_FID_SET_PORTITEM     = 0x0008;
    int SERVERAPI_FID_LOCK_ACCESSPORT    = 0x0009;
    int SERVERAPI_FID_UNLOCK_ACCESSPORT  = 0x000A;
    int SERVERAPI_FID_GET_PORTSETTINGS = 0x000B;

    // Callback Function, called by the server
    int SERVERAPI_FID_CALLBACK_EVENT = 0x000D;

    // =========== API Packet Structure  ============

    byte SERVERAPI_VERSION = 0x10;

    // ==== Function Events

    // The event ID of a New Telegram event.
    int EVENT_NEW_TELEGRAM = 0x0419;

    /**
     * Milliseconds that waitFor blocks for a matching response before it reports TIMEOUT.
     */
    int SERVERAPI_TIMEOUT_INTERVAL = 6000;

    /**
     * First four bytes of every packet header, written little-endian by writeHeader.
     */
    int SERVERAPI_PACKET_ID = 0x6E457A57;

    /**
     * Exchanged by sendRequest, with an empty body, at connect and disconnect.
     */
    byte SERVERAPI_PACKET_CONNECT_REQ = 0x01;
    byte SERVERAPI_PACKET_CONNECT_CON = 0x02;
    byte SERVERAPI_PACKET_DISCONNECT_REQ = 0x03;
    byte SERVERAPI_PACKET_DISCONNECT_CON = 0x04;

    /**
     * DATA_REQ goes both ways: Client calls functions with it and the server sends callbacks with
     * it. DATA_CON is Client's confirmation of a server request, and DATA_RES is the server's
     * answer to a function call.
     */
    byte SERVERAPI_PACKET_DATA_REQ = 0x05;
    byte SERVERAPI_PACKET_DATA_CON = 0x06;
    byte SERVERAPI_PACKET_DATA_RES = 0x07;
}
