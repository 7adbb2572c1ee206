/*
 * Implements a blocking FTP client over one control socket: connect reads the server greeting,
 * login sends USER and PASS and then runs setupSession, and each later command goes through
 * sendCommandWithArg, which writes one CRLF-terminated line and blocks in readReply until a final
 * 'NNN ' line arrives. The state field gates most public calls through checkLoggedIn, and
 * readReply drops it to disconnected when the control stream ends or fails. Transfers and listings
 * use a separate data connection: either a local listening socket advertised with PORT, or an
 * outbound socket to the port parsed from a PASV reply. The systemType found at login chooses the
 * listing parser and, for MVS, byte-by-byte translation through two static tables. A download
 * whose data stream fails may reconnect and resume with REST from bytesTransferred, and local file
 * operations resolve names against the localDirectory field.
 */
package bellano.ftp;

import bellano.messages.LocalizedMessages;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Client class for connecting to FTP servers.
 * This class handles most routine
 * operations other FTP clients would do. Some very non-standard operations are
 * only supported in the <code>executeCommand</code> method.
 * 
 */
@SuppressWarnings("unchecked")
public class FtpClient {

    /**
     * Define ASCII transfer mode
     */
    public static final int ASCII_TRANSFER_MODE = 1;

    /**
     * Defines BINARY transfer mode
     */
    public static final int BINARY_TRANSFER_MODE = 2;


    /**
     * Initial value of state. disconnect sets it back, and so does readReply when the control
     * stream ends or an I/O error occurs. Any call that goes through checkLoggedIn fails while the
     * client is in this state.
     */
    private static final int STATE_DISCONNECTED = 0;

    /**
     * In this state connection has been established, but user is not logged in yet.
     */
    private static final int STATE_CONNECTED = 1;

    /**
     * Logged into FTP server, normal operation allowed.
     */
    private static final int STATE_LOGGED_IN = 2;

    /**
     * Translation table applied to each downloaded byte when systemType is MVS, indexed by the
     * unsigned byte value 0 to 255. Slots the static block never assigns, index 0 among them, keep
     * Java's default int value of 0.
     */
    private static final int[] EBCDIC_TO_ASCII = new int[256];

    /**
     * Counterpart table applied to each byte read from the local file during an MVS upload. It
     * uses the same 0 to 255 indexing, and unassigned slots likewise stay 0.
     */
    private static final int[] ASCII_TO_EBCDIC = new int[256];

    static {
        // Filled once when the class loads, before any instance can use it. The arrays are static
        // and private and are only read after this block, so an edit here changes translation for
        // every client instance.
        EBCDIC_TO_ASCII[0x01] = 0x01;
        EBCDIC_TO_ASCII[0x02] = 0x02;
        EBCDIC_TO_ASCII[0x03] = 0x03;
        EBCDIC_TO_ASCII[0x04] = 0x9C;
        EBCDIC_TO_ASCII[0x05] = 0x09;
        EBCDIC_TO_ASCII[0x06] = 0x86;
        EBCDIC_TO_ASCII[0x07] = 0x7F;
        EBCDIC_TO_ASCII[0x08] = 0x97;
        EBCDIC_TO_ASCII[0x09] = 0x80;
        EBCDIC_TO_ASCII[0x0A] = 0x0A;
        EBCDIC_TO_ASCII[0x0B] = 0x0B;
        EBCDIC_TO_ASCII[0x0C] = 0x0C;
        EBCDIC_TO_ASCII[0x0D] = 0x0D;
        EBCDIC_TO_ASCII[0x0E] = 0x0E;
        EBCDIC_TO_ASCII[0x0F] = 0x0F;
        EBCDIC_TO_ASCII[0x10] = 0x10;
        EBCDIC_TO_ASCII[0x11] = 0x11;
        EBCDIC_TO_ASCII[0x12] = 0x12;
        EBCDIC_TO_ASCII[0x13] = 0x13;
        EBCDIC_TO_ASCII[0x14] = 0x9D;
        EBCDIC_TO_ASCII[0x15] = 0x15;
        EBCDIC_TO_ASCII[0x16] = 0x08;
        EBCDIC_TO_ASCII[0x17] = 0x87;
        EBCDIC_TO_ASCII[0x18] = 0x18;
        EBCDIC_TO_ASCII[0x19] = 0x19;
        EBCDIC_TO_ASCII[0x1A] = 0x92;
        EBCDIC_TO_ASCII[0x1B] = 0x8F;
        EBCDIC_TO_ASCII[0x1C] = 0x1C;
        EBCDIC_TO_ASCII[0x1D] = 0x1D;
        EBCDIC_TO_ASCII[0x1E] = 0x1E;
        EBCDIC_TO_ASCII[0x1F] = 0x1F;
        EBCDIC_TO_ASCII[0x20] = 0x80;
        EBCDIC_TO_ASCII[0x21] = 0x81;
        EBCDIC_TO_ASCII[0x22] = 0x82;
        EBCDIC_TO_ASCII[0x23] = 0x83;
        EBCDIC_TO_ASCII[0x24] = 0x84;
        EBCDIC_TO_ASCII[0x25] = 0x0A;
        EBCDIC_TO_ASCII[0x26] = 0x17;
        EBCDIC_TO_ASCII[0x27] = 0x1B;
        EBCDIC_TO_ASCII[0x28] = 0x88;
        EBCDIC_TO_ASCII[0x29] = 0x89;
        EBCDIC_TO_ASCII[0x2A] = 0x8A;
        EBCDIC_TO_ASCII[0x2B] = 0x8B;
        EBCDIC_TO_ASCII[0x2C] = 0x8C;
        EBCDIC_TO_ASCII[0x2D] = 0x05;
        EBCDIC_TO_ASCII[0x2E] = 0x06;
        EBCDIC_TO_ASCII[0x2F] = 0x07;
        EBCDIC_TO_ASCII[0x30] = 0x90;
        EBCDIC_TO_ASCII[0x31] = 0x91;
        EBCDIC_TO_ASCII[0x32] = 0x16;
        EBCDIC_TO_ASCII[0x33] = 0x93;
        EBCDIC_TO_ASCII[0x34] = 0x94;
        EBCDIC_TO_ASCII[0x35] = 0x95;
        EBCDIC_TO_ASCII[0x36] = 0x96;
        EBCDIC_TO_ASCII[0x37] = 0x04;
        EBCDIC_TO_ASCII[0x38] = 0x98;
        EBCDIC_TO_ASCII[0x39] = 0x99;
        EBCDIC_TO_ASCII[0x3A] = 0x9A;
        EBCDIC_TO_ASCII[0x3B] = 0x9B;
        EBCDIC_TO_ASCII[0x3C] = 0x14;
        EBCDIC_TO_ASCII[0x3D] = 0x15;
        EBCDIC_TO_ASCII[0x3E] = 0x9E;
        EBCDIC_TO_ASCII[0x3F] = 0x1A;
        EBCDIC_TO_ASCII[0x40] = 0x20;
        EBCDIC_TO_ASCII[0x41] = 0xA0;
        EBCDIC_TO_ASCII[0x42] = 0xA1;
        EBCDIC_TO_ASCII[0x43] = 0xA2;
        EBCDIC_TO_ASCII[0x44] = 0xA3;
        EBCDIC_TO_ASCII[0x45] = 0xA4;
        EBCDIC_TO_ASCII[0x46] = 0xA5;
        EBCDIC_TO_ASCII[0x47] = 0xA6;
        EBCDIC_TO_ASCII[0x48] = 0xA7;
        EBCDIC_TO_ASCII[0x49] = 0xA8;
        EBCDIC_TO_ASCII[0x4A] = 0x9B;
        EBCDIC_TO_ASCII[0x4B] = 0x2E;
        EBCDIC_TO_ASCII[0x4C] = 0x3C;
        EBCDIC_TO_ASCII[0x4D] = 0x28;
        EBCDIC_TO_ASCII[0x4E] = 0x2B;
        EBCDIC_TO_ASCII[0x4F] = 0xB3;
        EBCDIC_TO_ASCII[0x50] = 0x26;
        EBCDIC_TO_ASCII[0x51] = 0xA9;
        EBCDIC_TO_ASCII[0x52] = 0xAA;
        EBCDIC_TO_ASCII[0x53] = 0xAB;
        EBCDIC_TO_ASCII[0x54] = 0xAC;
        EBCDIC_TO_ASCII[0x55] = 0xAD;
        EBCDIC_TO_ASCII[0x56] = 0xAE;
        EBCDIC_TO_ASCII[0x57] = 0xAF;
        EBCDIC_TO_ASCII[0x58] = 0xB0;
        EBCDIC_TO_ASCII[0x59] = 0xB1;
        EBCDIC_TO_ASCII[0x5A] = 0x21;
        EBCDIC_TO_ASCII[0x5B] = 0x24;
        EBCDIC_TO_ASCII[0x5C] = 0x2A;
        EBCDIC_TO_ASCII[0x5D] = 0x29;
        EBCDIC_TO_ASCII[0x5E] = 0x3B;
        EBCDIC_TO_ASCII[0x5F] = 0x5E;
        EBCDIC_TO_ASCII[0x60] = 0x2D;
        EBCDIC_TO_ASCII[0x61] = 0x2F;
        EBCDIC_TO_ASCII[0x62] = 0xB2;
        EBCDIC_TO_ASCII[0x63] = 0xB3;
        EBCDIC_TO_ASCII[0x64] = 0xB4;
        EBCDIC_TO_ASCII[0x65] = 0xB5;
        EBCDIC_TO_ASCII[0x66] = 0xB6;
        EBCDIC_TO_ASCII[0x67] = 0xB7;
        EBCDIC_TO_ASCII[0x68] = 0xB8;
        EBCDIC_TO_ASCII[0x69] = 0xB9;
        EBCDIC_TO_ASCII[0x6A] = 0x7C;
        EBCDIC_TO_ASCII[0x6B] = 0x2C;
        EBCDIC_TO_ASCII[0x6C] = 0x25;
        EBCDIC_TO_ASCII[0x6D] = 0x5F;
        EBCDIC_TO_ASCII[0x6E] = 0x3E;
        EBCDIC_TO_ASCII[0x6F] = 0x3F;
        EBCDIC_TO_ASCII[0x70] = 0xBA;
        EBCDIC_TO_ASCII[0x71] = 0xBB;
        EBCDIC_TO_ASCII[0x72] = 0xBC;
        EBCDIC_TO_ASCII[0x73] = 0xBD;
        EBCDIC_TO_ASCII[0x74] = 0xBE;
        EBCDIC_TO_ASCII[0x75] = 0xBF;
        EBCDIC_TO_ASCII[0x76] = 0xC0;
        EBCDIC_TO_ASCII[0x77] = 0xC1;
        EBCDIC_TO_ASCII[0x78] = 0xC2;
        EBCDIC_TO_ASCII[0x79] = 0x60;
        EBCDIC_TO_ASCII[0x7A] = 0x3A;
        EBCDIC_TO_ASCII[0x7B] = 0x23;
        EBCDIC_TO_ASCII[0x7C] = 0x40;
        EBCDIC_TO_ASCII[0x7D] = 0x27;
        EBCDIC_TO_ASCII[0x7E] = 0x3D;
        EBCDIC_TO_ASCII[0x7F] = 0x22;
        EBCDIC_TO_ASCII[0x80] = 0x60;
        EBCDIC_TO_ASCII[0x81] = 0x61;
        EBCDIC_TO_ASCII[0x82] = 0x62;
        EBCDIC_TO_ASCII[0x83] = 0x63;
        EBCDIC_TO_ASCII[0x84] = 0x64;
        EBCDIC_TO_ASCII[0x85] = 0x65;
        EBCDIC_TO_ASCII[0x86] = 0x66;
        EBCDIC_TO_ASCII[0x87] = 0x67;
        EBCDIC_TO_ASCII[0x88] = 0x68;
        EBCDIC_TO_ASCII[0x89] = 0x69;
        EBCDIC_TO_ASCII[0x8A] = 0xC4;
        EBCDIC_TO_ASCII[0x8B] = 0xC5;
        EBCDIC_TO_ASCII[0x8C] = 0xC6;
        EBCDIC_TO_ASCII[0x8D] = 0xC7;
        EBCDIC_TO_ASCII[0x8E] = 0xC8;
        EBCDIC_TO_ASCII[0x8F] = 0xC9;
        EBCDIC_TO_ASCII[0x90] = 0xCA;
        EBCDIC_TO_ASCII[0x91] = 0x6A;
        EBCDIC_TO_ASCII[0x92] = 0x6B;
        EBCDIC_TO_ASCII[0x93] = 0x6C;
        EBCDIC_TO_ASCII[0x94] = 0x6D;
        EBCDIC_TO_ASCII[0x95] = 0x6E;
        EBCDIC_TO_ASCII[0x96] = 0x6F;
        EBCDIC_TO_ASCII[0x97] = 0x70;
        EBCDIC_TO_ASCII[0x98] = 0x71;
        EBCDIC_TO_ASCII[0x99] = 0x72;
        EBCDIC_TO_ASCII[0x9A] = 0xCB;
        EBCDIC_TO_ASCII[0x9B] = 0xCC;
        EBCDIC_TO_ASCII[0x9C] = 0xCD;
        EBCDIC_TO_ASCII[0x9D] = 0xCE;
        EBCDIC_TO_ASCII[0x9E] = 0xCF;
        EBCDIC_TO_ASCII[0x9F] = 0xD0;
        EBCDIC_TO_ASCII[0xA0] = 0xD1;
        EBCDIC_TO_ASCII[0xA1] = 0x7E;
        EBCDIC_TO_ASCII[0xA2] = 0x73;
        EBCDIC_TO_ASCII[0xA3] = 0x74;
        EBCDIC_TO_ASCII[0xA4] = 0x75;
        EBCDIC_TO_ASCII[0xA5] = 0x76;
        EBCDIC_TO_ASCII[0xA6] = 0x77;
        EBCDIC_TO_ASCII[0xA7] = 0x78;
        EBCDIC_TO_ASCII[0xA8] = 0x79;
        EBCDIC_TO_ASCII[0xA9] = 0x7A;
        EBCDIC_TO_ASCII[0xAA] = 0xD2;
        EBCDIC_TO_ASCII[0xAB] = 0xD3;
        EBCDIC_TO_ASCII[0xAC] = 0xD4;
        EBCDIC_TO_ASCII[0xAD] = 0x5B;
        EBCDIC_TO_ASCII[0xAE] = 0xD6;
        EBCDIC_TO_ASCII[0xAF] = 0xD7;
        EBCDIC_TO_ASCII[0xB0] = 0xD8;
        EBCDIC_TO_ASCII[0xB1] = 0xD9;
        EBCDIC_TO_ASCII[0xB2] = 0xDA;
        EBCDIC_TO_ASCII[0xB3] = 0xDB;
        EBCDIC_TO_ASCII[0xB4] = 0xDC;
        EBCDIC_TO_ASCII[0xB5] = 0xDD;
        EBCDIC_TO_ASCII[0xB6] = 0xDE;
        EBCDIC_TO_ASCII[0xB7] = 0xDF;
        EBCDIC_TO_ASCII[0xB8] = 0xE0;
        EBCDIC_TO_ASCII[0xB9] = 0xE1;
        EBCDIC_TO_ASCII[0xBA] = 0xE2;
        EBCDIC_TO_ASCII[0xBB] = 0xE3;
        EBCDIC_TO_ASCII[0xBC] = 0xE4;
        EBCDIC_TO_ASCII[0xBD] = 0x5D;
        EBCDIC_TO_ASCII[0xBE] = 0xE6;
        EBCDIC_TO_ASCII[0xBF] = 0xE7;
        EBCDIC_TO_ASCII[0xC0] = 0x7B;
        EBCDIC_TO_ASCII[0xC1] = 0x41;
        EBCDIC_TO_ASCII[0xC2] = 0x42;
        EBCDIC_TO_ASCII[0xC3] = 0x43;
        EBCDIC_TO_ASCII[0xC4] = 0x44;
        EBCDIC_TO_ASCII[0xC5] = 0x45;
        EBCDIC_TO_ASCII[0xC6] = 0x46;
        EBCDIC_TO_ASCII[0xC7] = 0x47;
        EBCDIC_TO_ASCII[0xC8] = 0x48;
        EBCDIC_TO_ASCII[0xC9] = 0x49;
        EBCDIC_TO_ASCII[0xCA] = 0xE8;
        EBCDIC_TO_ASCII[0xCB] = 0xE9;
        EBCDIC_TO_ASCII[0xCC] = 0xEA;
        EBCDIC_TO_ASCII[0xCD] = 0xEB;
        EBCDIC_TO_ASCII[0xCE] = 0xEC;
        EBCDIC_TO_ASCII[0xCF] = 0xED;
        EBCDIC_TO_ASCII[0xD0] = 0x7D;
        EBCDIC_TO_ASCII[0xD1] = 0x4A;
        EBCDIC_TO_ASCII[0xD2] = 0x4B;
        EBCDIC_TO_ASCII[0xD3] = 0x4C;
        EBCDIC_TO_ASCII[0xD4] = 0x4D;
        EBCDIC_TO_ASCII[0xD5] = 0x4E;
        EBCDIC_TO_ASCII[0xD6] = 0x4F;
        EBCDIC_TO_ASCII[0xD7] = 0x50;
        EBCDIC_TO_ASCII[0xD8] = 0x51;
        EBCDIC_TO_ASCII[0xD9] = 0x52;
        EBCDIC_TO_ASCII[0xDA] = 0xEE;
        EBCDIC_TO_ASCII[0xDB] = 0xEF;
        EBCDIC_TO_ASCII[0xDC] = 0xF0;
        EBCDIC_TO_ASCII[0xDD] = 0xF1;
        EBCDIC_TO_ASCII[0xDE] = 0xF2;
        EBCDIC_TO_ASCII[0xDF] = 0xF3;
        EBCDIC_TO_ASCII[0xE0] = 0x5C;
        EBCDIC_TO_ASCII[0xE1] = 0x9F;
        EBCDIC_TO_ASCII[0xE2] = 0x53;
        EBCDIC_TO_ASCII[0xE3] = 0x54;
        EBCDIC_TO_ASCII[0xE4] = 0x55;
        EBCDIC_TO_ASCII[0xE5] = 0x56;
        EBCDIC_TO_ASCII[0xE6] = 0x57;
        EBCDIC_TO_ASCII[0xE7] = 0x58;
        EBCDIC_TO_ASCII[0xE8] = 0x59;
        EBCDIC_TO_ASCII[0xE9] = 0x5A;
        EBCDIC_TO_ASCII[0xEA] = 0xF4;
        EBCDIC_TO_ASCII[0xEB] = 0xF5;
        EBCDIC_TO_ASCII[0xEC] = 0xF6;
        EBCDIC_TO_ASCII[0xED] = 0xF7;
        EBCDIC_TO_ASCII[0xEE] = 0xF8;
        EBCDIC_TO_ASCII[0xEF] = 0xF9;
        EBCDIC_TO_ASCII[0xF0] = 0x30;
        EBCDIC_TO_ASCII[0xF1] = 0x31;
        EBCDIC_TO_ASCII[0xF2] = 0x32;
        EBCDIC_TO_ASCII[0xF3] = 0x33;
        EBCDIC_TO_ASCII[0xF4] = 0x34;
        EBCDIC_TO_ASCII[0xF5] = 0x35;
        EBCDIC_TO_ASCII[0xF6] = 0x36;
        EBCDIC_TO_ASCII[0xF7] = 0x37;
        EBCDIC_TO_ASCII[0xF8] = 0x38;
        EBCDIC_TO_ASCII[0xF9] = 0x39;
        EBCDIC_TO_ASCII[0xFA] = 0xFA;
        EBCDIC_TO_ASCII[0xFB] = 0xFB;
        EBCDIC_TO_ASCII[0xFC] = 0xFC;
        EBCDIC_TO_ASCII[0xFD] = 0xFD;
        EBCDIC_TO_ASCII[0xFE] = 0xFE;
        EBCDIC_TO_ASCII[0xFF] = 0xFF;

        // Entries for the upload direction. The two tables are filled independently, so a byte
        // that is uploaded and then downloaded again goes through two separate lookups, and
        // changing one table does not change the other.
        ASCII_TO_EBCDIC[0x01] = 0x01;
        ASCII_TO_EBCDIC[0x02] = 0x02;
        ASCII_TO_EBCDIC[0x03] = 0x03;
        ASCII_TO_EBCDIC[0x04] = 0x37;
        ASCII_TO_EBCDIC[0x05] = 0x2D;
        ASCII_TO_EBCDIC[0x06] = 0x2E;
        ASCII_TO_EBCDIC[0x07] = 0x2F;
        ASCII_TO_EBCDIC[0x08] = 0x16;
        ASCII_TO_EBCDIC[0x09] = 0x05;
        ASCII_TO_EBCDIC[0x0A] = 0x25;
        ASCII_TO_EBCDIC[0x0B] = 0x0B;
        ASCII_TO_EBCDIC[0x0C] = 0x0C;
        ASCII_TO_EBCDIC[0x0D] = 0x0D;
        ASCII_TO_EBCDIC[0x0E] = 0x0E;
        ASCII_TO_EBCDIC[0x0F] = 0x0F;
        ASCII_TO_EBCDIC[0x10] = 0x10;
        ASCII_TO_EBCDIC[0x11] = 0x11;
        ASCII_TO_EBCDIC[0x12] = 0x12;
        ASCII_TO_EBCDIC[0x13] = 0x13;
        ASCII_TO_EBCDIC[0x14] = 0x3C;
        ASCII_TO_EBCDIC[0x15] = 0x15;
        ASCII_TO_EBCDIC[0x16] = 0x32;
        ASCII_TO_EBCDIC[0x17] = 0x26;
        ASCII_TO_EBCDIC[0x18] = 0x18;
        ASCII_TO_EBCDIC[0x19] = 0x19;
        ASCII_TO_EBCDIC[0x1A] = 0x3F;
        ASCII_TO_EBCDIC[0x1B] = 0x27;
        ASCII_TO_EBCDIC[0x1C] = 0x1C;
        ASCII_TO_EBCDIC[0x1D] = 0x1D;
        ASCII_TO_EBCDIC[0x1E] = 0x1E;
        ASCII_TO_EBCDIC[0x1F] = 0x1F;
        ASCII_TO_EBCDIC[0x20] = 0x40;
        ASCII_TO_EBCDIC[0x21] = 0x5A;
        ASCII_TO_EBCDIC[0x22] = 0x7F;
        ASCII_TO_EBCDIC[0x23] = 0x7B;
        ASCII_TO_EBCDIC[0x24] = 0x5B;
        ASCII_TO_EBCDIC[0x25] = 0x6C;
        ASCII_TO_EBCDIC[0x26] = 0x50;
        ASCII_TO_EBCDIC[0x27] = 0x7D;
        ASCII_TO_EBCDIC[0x28] = 0x4D;
        ASCII_TO_EBCDIC[0x29] = 0x5D;
        ASCII_TO_EBCDIC[0x2A] = 0x5C;
        ASCII_TO_EBCDIC[0x2B] = 0x4E;
        ASCII_TO_EBCDIC[0x2C] = 0x6B;
        ASCII_TO_EBCDIC[0x2D] = 0x60;
        ASCII_TO_EBCDIC[0x2E] = 0x4B;
        ASCII_TO_EBCDIC[0x2F] = 0x61;
        ASCII_TO_EBCDIC[0x30] = 0xF0;
        ASCII_TO_EBCDIC[0x31] = 0xF1;
        ASCII_TO_EBCDIC[0x32] = 0xF2;
        ASCII_TO_EBCDIC[0x33] = 0xF3;
        ASCII_TO_EBCDIC[0x34] = 0xF4;
        ASCII_TO_EBCDIC[0x35] = 0xF5;
        ASCII_TO_EBCDIC[0x36] = 0xF6;
        ASCII_TO_EBCDIC[0x37] = 0xF7;
        ASCII_TO_EBCDIC[0x38] = 0xF8;
        ASCII_TO_EBCDIC[0x39] = 0xF9;
        ASCII_TO_EBCDIC[0x3A] = 0x7A;
        ASCII_TO_EBCDIC[0x3B] = 0x5E;
        ASCII_TO_EBCDIC[0x3C] = 0x4C;
        ASCII_TO_EBCDIC[0x3D] = 0x7E;
        ASCII_TO_EBCDIC[0x3E] = 0x6E;
        ASCII_TO_EBCDIC[0x3F] = 0x6F;
        ASCII_TO_EBCDIC[0x40] = 0x7C;
        ASCII_TO_EBCDIC[0x41] = 0xC1;
        ASCII_TO_EBCDIC[0x42] = 0xC2;
        ASCII_TO_EBCDIC[0x43] = 0xC3;
        ASCII_TO_EBCDIC[0x44] = 0xC4;
        ASCII_TO_EBCDIC[0x45] = 0xC5;
        ASCII_TO_EBCDIC[0x46] = 0xC6;
        ASCII_TO_EBCDIC[0x47] = 0xC7;
        ASCII_TO_EBCDIC[0x48] = 0xC8;
        ASCII_TO_EBCDIC[0x49] = 0xC9;
        ASCII_TO_EBCDIC[0x4A] = 0xD1;
        ASCII_TO_EBCDIC[0x4B] = 0xD2;
        ASCII_TO_EBCDIC[0x4C] = 0xD3;
        ASCII_TO_EBCDIC[0x4D] = 0xD4;
        ASCII_TO_EBCDIC[0x4E] = 0xD5;
        ASCII_TO_EBCDIC[0x4F] = 0xD6;
        ASCII_TO_EBCDIC[0x50] = 0xD7;
        ASCII_TO_EBCDIC[0x51] = 0xD8;
        ASCII_TO_EBCDIC[0x52] = 0xD9;
        ASCII_TO_EBCDIC[0x53] = 0xE2;
        ASCII_TO_EBCDIC[0x54] = 0xE3;
        ASCII_TO_EBCDIC[0x55] = 0xE4;
        ASCII_TO_EBCDIC[0x56] = 0xE5;
        ASCII_TO_EBCDIC[0x57] = 0xE6;
        ASCII_TO_EBCDIC[0x58] = 0xE7;
        ASCII_TO_EBCDIC[0x59] = 0xE8;
        ASCII_TO_EBCDIC[0x5A] = 0xE9;
        ASCII_TO_EBCDIC[0x5B] = 0xAD;
        ASCII_TO_EBCDIC[0x5C] = 0xE0;
        ASCII_TO_EBCDIC[0x5D] = 0xBD;
        ASCII_TO_EBCDIC[0x5E] = 0x5F;
        ASCII_TO_EBCDIC[0x5F] = 0x6D;
        ASCII_TO_EBCDIC[0x60] = 0x79;
        ASCII_TO_EBCDIC[0x61] = 0x81;
        ASCII_TO_EBCDIC[0x62] = 0x82;
        ASCII_TO_EBCDIC[0x63] = 0x83;
        ASCII_TO_EBCDIC[0x64] = 0x84;
        ASCII_TO_EBCDIC[0x65] = 0x85;
        ASCII_TO_EBCDIC[0x66] = 0x86;
        ASCII_TO_EBCDIC[0x67] = 0x87;
        ASCII_TO_EBCDIC[0x68] = 0x88;
        ASCII_TO_EBCDIC[0x69] = 0x89;
        ASCII_TO_EBCDIC[0x6A] = 0x91;
        ASCII_TO_EBCDIC[0x6B] = 0x92;
        ASCII_TO_EBCDIC[0x6C] = 0x93;
        ASCII_TO_EBCDIC[0x6D] = 0x94;
        ASCII_TO_EBCDIC[0x6E] = 0x95;
        ASCII_TO_EBCDIC[0x6F] = 0x96;
        ASCII_TO_EBCDIC[0x70] = 0x97;
        ASCII_TO_EBCDIC[0x71] = 0x98;
        ASCII_TO_EBCDIC[0x72] = 0x99;
        ASCII_TO_EBCDIC[0x73] = 0xA2;
        ASCII_TO_EBCDIC[0x74] = 0xA3;
        ASCII_TO_EBCDIC[0x75] = 0xA4;
        ASCII_TO_EBCDIC[0x76] = 0xA5;
        ASCII_TO_EBCDIC[0x77] = 0xA6;
        ASCII_TO_EBCDIC[0x78] = 0xA7;
        ASCII_TO_EBCDIC[0x79] = 0xA8;
        ASCII_TO_EBCDIC[0x7A] = 0xA9;
        ASCII_TO_EBCDIC[0x7B] = 0xC0;
        ASCII_TO_EBCDIC[0x7C] = 0x6A;
        ASCII_TO_EBCDIC[0x7D] = 0xD0;
        ASCII_TO_EBCDIC[0x7E] = 0xA1;
        ASCII_TO_EBCDIC[0x7F] = 0x07;

        ASCII_TO_EBCDIC[0x80] = 0x20;
        ASCII_TO_EBCDIC[0x81] = 0x21;
        ASCII_TO_EBCDIC[0x82] = 0x22;
        ASCII_TO_EBCDIC[0x83] = 0x23;
        ASCII_TO_EBCDIC[0x84] = 0x04;
        ASCII_TO_EBCDIC[0x85] = 0x14;
        ASCII_TO_EBCDIC[0x86] = 0x06;
        ASCII_TO_EBCDIC[0x87] = 0x17;
        ASCII_TO_EBCDIC[0x88] = 0x08;
        ASCII_TO_EBCDIC[0x89] = 0x09;
        ASCII_TO_EBCDIC[0x8A] = 0x0A;
        ASCII_TO_EBCDIC[0x8B] = 0x1B;
        ASCII_TO_EBCDIC[0x8C] = 0x2C;
        ASCII_TO_EBCDIC[0x8D] = 0x80;
        ASCII_TO_EBCDIC[0x8E] = 0x3E;
        ASCII_TO_EBCDIC[0x8F] = 0x1A;
        ASCII_TO_EBCDIC[0x90] = 0x30;
        ASCII_TO_EBCDIC[0x91] = 0x31;
        ASCII_TO_EBCDIC[0x92] = 0x24;
        ASCII_TO_EBCDIC[0x93] = 0x33;
        ASCII_TO_EBCDIC[0x94] = 0x34;
        ASCII_TO_EBCDIC[0x95] = 0x35;
        ASCII_TO_EBCDIC[0x96] = 0x36;
        ASCII_TO_EBCDIC[0x97] = 0x28;
        ASCII_TO_EBCDIC[0x98] = 0x38;
        ASCII_TO_EBCDIC[0x99] = 0x39;
        ASCII_TO_EBCDIC[0x9A] = 0x3A;
        ASCII_TO_EBCDIC[0x9B] = 0x3B;
        ASCII_TO_EBCDIC[0x9C] = 0x29;
        ASCII_TO_EBCDIC[0x9D] = 0x2A;
        ASCII_TO_EBCDIC[0x9E] = 0x2B;
        ASCII_TO_EBCDIC[0x9F] = 0x15;

        ASCII_TO_EBCDIC[0xA0] = 0xA0;
        ASCII_TO_EBCDIC[0xA1] = 0xE1;
        ASCII_TO_EBCDIC[0xA2] = 0x8E;
        ASCII_TO_EBCDIC[0xA3] = 0x8F;
        ASCII_TO_EBCDIC[0xA4] = 0x9A;
        ASCII_TO_EBCDIC[0xA5] = 0x9B;
        ASCII_TO_EBCDIC[0xA6] = 0x9C;
        ASCII_TO_EBCDIC[0xA7] = 0x9D;
        ASCII_TO_EBCDIC[0xA8] = 0x9E;
        ASCII_TO_EBCDIC[0xA9] = 0x9F;
        ASCII_TO_EBCDIC[0xAA] = 0xAA;
        ASCII_TO_EBCDIC[0xAB] = 0xAB;
        ASCII_TO_EBCDIC[0xAC] = 0xAC;
        ASCII_TO_EBCDIC[0xAD] = 0xAD;
        ASCII_TO_EBCDIC[0xAE] = 0xAE;
        ASCII_TO_EBCDIC[0xAF] = 0xAF;
        ASCII_TO_EBCDIC[0xB0] = 0xB0;
        ASCII_TO_EBCDIC[0xB1] = 0xB1;
        ASCII_TO_EBCDIC[0xB2] = 0xB2;
        ASCII_TO_EBCDIC[0xB3] = 0x4F;
        ASCII_TO_EBCDIC[0xB4] = 0xB4;
        ASCII_TO_EBCDIC[0xB5] = 0xB5;
        ASCII_TO_EBCDIC[0xB6] = 0xB6;
        ASCII_TO_EBCDIC[0xB7] = 0xB7;
        ASCII_TO_EBCDIC[0xB8] = 0xB8;
        ASCII_TO_EBCDIC[0xB9] = 0xB9;
        ASCII_TO_EBCDIC[0xBA] = 0xBA;
        ASCII_TO_EBCDIC[0xBB] = 0xBB;
        ASCII_TO_EBCDIC[0xBC] = 0xBC;
        ASCII_TO_EBCDIC[0xBD] = 0xBD;
        ASCII_TO_EBCDIC[0xBE] = 0xBE;
        ASCII_TO_EBCDIC[0xBF] = 0xBF;

        ASCII_TO_EBCDIC[0xC0] = 0x70;
        ASCII_TO_EBCDIC[0xC1] = 0x71;
        ASCII_TO_EBCDIC[0xC2] = 0x72;
        ASCII_TO_EBCDIC[0xC3] = 0x73;
        ASCII_TO_EBCDIC[0xC4] = 0x74;
        ASCII_TO_EBCDIC[0xC5] = 0x75;
        ASCII_TO_EBCDIC[0xC6] = 0x76;
        ASCII_TO_EBCDIC[0xC7] = 0x77;
        ASCII_TO_EBCDIC[0xC8] = 0x78;
        ASCII_TO_EBCDIC[0xC9] = 0xFA;
        ASCII_TO_EBCDIC[0xCA] = 0xCA;
        ASCII_TO_EBCDIC[0xCB] = 0xCB;
        ASCII_TO_EBCDIC[0xCC] = 0xCC;
        ASCII_TO_EBCDIC[0xCD] = 0xCD;
        ASCII_TO_EBCDIC[0xCE] = 0xCE;
        ASCII_TO_EBCDIC[0xCF] = 0xCF;
        ASCII_TO_EBCDIC[0xD0] = 0x8A;
        ASCII_TO_EBCDIC[0xD1] = 0x8B;
        ASCII_TO_EBCDIC[0xD2] = 0x8C;
        ASCII_TO_EBCDIC[0xD3] = 0x8D;
        ASCII_TO_EBCDIC[0xD4] = 0xDA;
        ASCII_TO_EBCDIC[0xD5] = 0xDB;
        ASCII_TO_EBCDIC[0xD6] = 0xDC;
        ASCII_TO_EBCDIC[0xD7] = 0xDD;
        ASCII_TO_EBCDIC[0xD8] = 0xDE;
        ASCII_TO_EBCDIC[0xD9] = 0xDF;
        ASCII_TO_EBCDIC[0xDA] = 0xEA;
        ASCII_TO_EBCDIC[0xDB] = 0xEB;
        ASCII_TO_EBCDIC[0xDC] = 0xEC;
        ASCII_TO_EBCDIC[0xDD] = 0xED;
        ASCII_TO_EBCDIC[0xDE] = 0xEE;
        ASCII_TO_EBCDIC[0xDF] = 0xEF;

        ASCII_TO_EBCDIC[0xE0] = 0x90;
        ASCII_TO_EBCDIC[0xE1] = 0x41;
        ASCII_TO_EBCDIC[0xE2] = 0x42;
        ASCII_TO_EBCDIC[0xE3] = 0x43;
        ASCII_TO_EBCDIC[0xE4] = 0x44;
        ASCII_TO_EBCDIC[0xE5] = 0x45;
        ASCII_TO_EBCDIC[0xE6] = 0x46;
        ASCII_TO_EBCDIC[0xE7] = 0x47;
        ASCII_TO_EBCDIC[0xE8] = 0x48;
        ASCII_TO_EBCDIC[0xE9] = 0x49;
        ASCII_TO_EBCDIC[0xEA] = 0x51;
        ASCII_TO_EBCDIC[0xEB] = 0x52;
        ASCII_TO_EBCDIC[0xEC] = 0x53;
        ASCII_TO_EBCDIC[0xED] = 0x54;
        ASCII_TO_EBCDIC[0xEE] = 0x55;
        ASCII_TO_EBCDIC[0xEF] = 0x56;
        ASCII_TO_EBCDIC[0xF0] = 0x57;
        ASCII_TO_EBCDIC[0xF1] = 0x58;
        ASCII_TO_EBCDIC[0xF2] = 0x59;
        ASCII_TO_EBCDIC[0xF3] = 0x62;
        ASCII_TO_EBCDIC[0xF4] = 0x63;
        ASCII_TO_EBCDIC[0xF5] = 0x64;
        ASCII_TO_EBCDIC[0xF6] = 0x65;
        ASCII_TO_EBCDIC[0xF7] = 0x66;
        ASCII_TO_EBCDIC[0xF8] = 0x67;
        ASCII_TO_EBCDIC[0xF9] = 0x68;
        ASCII_TO_EBCDIC[0xFA] = 0x69;
        ASCII_TO_EBCDIC[0xFB] = 0xFB;
        ASCII_TO_EBCDIC[0xFC] = 0xFC;
        ASCII_TO_EBCDIC[0xFD] = 0xFD;
        ASCII_TO_EBCDIC[0xFE] = 0xFE;
        ASCII_TO_EBCDIC[0xFF] = 0xFF;
    }

    /**
     * Resource manager for localized messages
     */
    private static LocalizedMessages DEFAULT_RESOURCE_MANAGER = new LocalizedMessages(
            "bellano.ftp.resource.ftp"); //$NON-NLS-1$

    /**
     * Indicates if debugging messages are to be printed or not
     */
    protected boolean debug;

    /**
     * Resource manager for localized messages
     */
    protected LocalizedMessages resourceManager = DEFAULT_RESOURCE_MANAGER;

    /**
     * IP address of local machine
     */
    protected InetAddress localAddress;

    /**
     * Name of FTP server we are connected to
     */
    protected String host;

    /**
     * Port to connect to
     */
    protected int port;

    /**
     * Username for establishing FTP session
     */
    protected String user;

    /**
     * Password for establishing FTP session
     */
    protected String password;

    /**
     * State of FTP session
     */
    protected int state = STATE_DISCONNECTED;

    /**
     * Timeout to be applied for sockets
     */
    protected int timeout;

    /**
     * Control connection to FTP server
     */
    protected Socket socket;

    /**
     * Stream used for reading FTP replies
     */
    protected BufferedReader reader;

    /**
     * Stream used for sending FTP commands
     */
    protected PrintWriter writer;

    /**
     * Remote directory.
     */
    protected String remoteDirectory = ""; //$NON-NLS-1$

    /**
     * Local directory
     */
    protected String localDirectory = System.getProperty("user.dir"); //$NON-NLS-1$

    /**
     * List of remote files
     */
    protected Vector fileList;

    /**
     * System type of ftp server
     */
    protected String systemType = ""; //$NON-NLS-1$

    /**
     * Indicates if restartable features were turned on
     */
    protected boolean restartSupported;

    /**
     * File transfer mode.
     */
    protected int transferMode = ASCII_TRANSFER_MODE;

    /**
     * PASSIVE mode.
     */
    protected boolean passiveMode;

    /**
     * TCP/IP port for PASSIVE mode data connection
     */
    protected int dataPort;

    /**
     * Number of bytes transferred.
     */
    protected int bytesTransferred;

    /**
     * File transfer attempt number in successive calls.
     */
    protected int attempt;

    /**
     *  Max number of file transfer attempts after communication error in successive calls.
     */
    protected int maxAttempts = 5;

    /**
     * Number of bytes transferred while uploading.
     */
    protected int bytesUploaded;


    /**
     * Indicates if debugging messages are to be printed or not
     * 
     * @return <code>true</code> if debugging is turned on, <code>false</code> otherwise
     */
    public boolean isDebug() {
        return debug;
    }


    /**
     * Turns debugging mode specified by the parameter
     * 
     * @param newDebug
     *            if true turns on debugging mode
     */
    public void setDebug(boolean newDebug) {

        // logMessage and logException both check this flag. With it on, every command line,
        // including the argument sent with PASS, and every reply line is echoed to standard
        // output.
        debug = newDebug;
    }


    /**
     * Returns the resource manager instance related to this FTP connection.
     * 
     * @return the resource manager instance related to this FTP connection
     */
    public LocalizedMessages getResourceManager() {

        return resourceManager;
    }


    /**
     * Sets resource manager used for localized messages.
     * 
     * @param manager
     *            instance of resource manager to be used for obtaining localized messages
     */
    public void setResourceManager(LocalizedMessages manager) {

        // Rejecting null here keeps resourceManager non-null. Every error path relies on that,
        // because each one formats its message through it before throwing.
        if (manager == null)
            throw new IllegalArgumentException("resManager == null");

        resourceManager = manager;
    }


    /**
     * Creates connection to FTP server using default FTP port (21). If client was connected before,
     * it is disconnected first.
     * 
     * @param newHost
     *            hostname of FTP server
     * 
     * @throws FtpException2
     *             if connection cannot be established, or wrong reply code is received from ftp server
     */
    public void connect(String newHost) throws FtpException2 {

        // Delegates with the standard control port 21; all connection work happens in the
        // two-argument overload.
        connect(newHost, 21);
    }


    /**
     * Creates connection to FTP server. If client was connected before,
     * it is disconnected first.
     * 
     * @param newHost
     *            hostname of FTP server
     * @param newPort
     *            TCP/IP port of FTP server
     * 
     * @throws FtpException2
     *             if connection cannot be established, or wrong reply code is received from ftp server
     */
    public void connect(String newHost, int newPort) throws FtpException2 {

        // A client that is already connected is first sent QUIT and has its sockets closed, so one
        // instance never holds two control connections at the same time.
        if ((state == STATE_CONNECTED) || (state == STATE_LOGGED_IN))
            disconnect();

        try {
            // host and port are stored before the socket is opened because passive data sockets
            // and both resume helpers connect to these same values later. A null newHost throws
            // NullPointerException here, before any socket exists.
            host = new String(newHost);
            port = newPort;

            socket = new Socket(newHost, newPort);
            // localAddress is the local interface that reached the server. Later PORT listeners
            // bind to it and formatPortArgument advertises it, so the server is asked to connect
            // back to that same interface.
            localAddress = socket.getLocalAddress();

            // A timeout of 0 leaves reads blocking indefinitely. Any other value makes a stalled
            // read throw a timeout exception, which readReply handles like a lost connection.
            if (timeout != 0)
                socket.setSoTimeout(timeout);

            // Both streams use the platform default charset. A PrintWriter built on a bare
            // OutputStream does not flush automatically, which is why sendCommandWithArg flushes
            // after each command.
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new PrintWriter(socket.getOutputStream());

            // The server speaks first, so the greeting is read before any command is sent. A type
            // of 0 is what readReply returns when the stream ends or the read fails, so it is
            // refused along with type-four and type-five greetings.
            FtpReply reply = readReply();
            int code = reply.getType();
            if (code == FtpReply.TYPE_FOUR || code == FtpReply.TYPE_FIVE || code == 0) {
                // On refusal all three resources are closed and state stays disconnected. A later
                // connect can therefore start fresh without going through disconnect.
                state = STATE_DISCONNECTED;
                reader.close();
                writer.close();
                socket.close();

                throw new FtpException2(resourceManager.format(
                        "FTPE-03", //$NON-NLS-1$
                        newHost),
                        reply);
            }
            else {
                // Connected but not logged in. checkLoggedIn still rejects most operations until
                // login succeeds.
                state = STATE_CONNECTED;
            }
        }
        catch (UnknownHostException e) {
            // Unresolvable host names get their own message key. Other I/O failures, such as a
            // refused connection or a failure to create the streams, go to the next handler.
            logException(e);

            throw new FtpException2(resourceManager.format(
                    "FTPE-01", //$NON-NLS-1$
                    newHost));
        }
        catch (IOException e) {
            logException(e);

            throw new FtpException2(resourceManager.format(
                    "FTPE-02", //$NON-NLS-1$
                    newHost));
        }
    }


    /**
     * Logins into FTP server using provided account information
     * 
     * @param username
     *            username to be used
     * @param password
     *            password to be used
     * 
     * @throws FtpException2
     *             if login failed
     */
    public void login(String username, String password) throws FtpException2 {

        // Only a client in the connected state sends anything. A client that is already logged in
        // matches neither branch, so the call returns without contacting the server. user and
        // password are kept so the resume helpers can log in again after reconnecting.
        if (state == STATE_CONNECTED) {
            user = username;
            this.password = password;

            // A type-three reply means the server wants a password, and a type-two reply means
            // USER alone was enough. Any other reply rejects the user name.
            FtpReply reply = sendCommandWithArg(
                    "USER", //$NON-NLS-1$
                    username);

            if (reply.getType() == FtpReply.TYPE_THREE) {
                reply = sendCommandWithArg(
                        "PASS", //$NON-NLS-1$
                        password);

                // After PASS, only a type-two reply counts as success. A type-three request for
                // more information is treated as failure, because no ACCT command is ever sent.
                if (reply.getType() != FtpReply.TYPE_TWO)
                    throw new FtpException2(resourceManager.format(
                            "FTPE-05", //$NON-NLS-1$
                            username),
                            reply);

                // state must be set before setupSession runs, because each command it issues goes
                // through checkLoggedIn.
                state = STATE_LOGGED_IN;

                setupSession();

            }
            else if (reply.getType() == FtpReply.TYPE_TWO) {
                state = STATE_LOGGED_IN;
                setupSession();
            }
            else
                throw new FtpException2(resourceManager.format(
                        "FTPE-04", //$NON-NLS-1$
                        username),
                        reply);
        }
        else if (state == STATE_DISCONNECTED) {
            throw new FtpException(resourceManager.getString("FTPE-1")); //$NON-NLS-1$
        }
    }


    /**
     * Disconnects from FTP server by sending QUIT command and closing all streams and the control connection.
     * 
     * @throws FtpException
     *             if client is not connected to FTP server
     */
    public void disconnect() throws FtpException2 {

        // QUIT is sent and its reply read before anything is closed, so the server's closing reply
        // is consumed from the socket.
        if ((state == STATE_CONNECTED) || (state == STATE_LOGGED_IN)) {
            try {
                sendCommandWithArg(
                        "QUIT", //$NON-NLS-1$
                        null);

                // If any close throws, the catch below logs it and resets only systemType. state,
                // remoteDirectory and fileList then keep their previous values.
                writer.close();
                reader.close();
                socket.close();

                state = STATE_DISCONNECTED;
                remoteDirectory = ""; //$NON-NLS-1$
                // fileList is emptied in place, so a Vector previously handed out by getFileList
                // becomes empty as well.
                if (fileList != null)
                    if (!fileList.isEmpty())
                        fileList.removeAllElements();

                // Until the next login replaces it through SYST, this value sends parseFileList to
                // its default Unix branch and turns off MVS byte translation.
                systemType = "UNIX"; //$NON-NLS-1$

            }
            catch (IOException e) {
                logException(e);
                systemType = "UNIX"; //$NON-NLS-1$
            }

        }
        else if (state == STATE_DISCONNECTED) {
            throw new FtpException(resourceManager.getString("FTPE-1")); //$NON-NLS-1$
        }
    }


    /**
     * Returns current file transfer mode.
     * 
     * @return current file transfer mode
     * 
     * @see #setTransferMode(int)
     */
    public int getTransferMode() {

        return transferMode;
    }


    /**
     * Sets file transfer mode. If client is not connected to FTP server or logged in, transfer mode will be set when
     * login is called.
     * 
     * @param newTransferMode
     *            specifies new transfer mode
     * 
     * @throws FtpException2
     *             if changing transfer mode with the server failed
     * @throws IllegalArgumentException
     *             if you attempt to set an unsupported transfer mode
     * 
     * @see #getTransferMode()
     * @see #ASCII_TRANSFER_MODE
     * @see #BINARY_TRANSFER_MODE
     */
    public void setTransferMode(int newTransferMode) throws FtpException2 {

        // Only the two public constants are accepted. Any other value throws before anything is
        // sent or stored.
        if ((newTransferMode == ASCII_TRANSFER_MODE) || (newTransferMode == BINARY_TRANSFER_MODE)) {
            // Before login the value is only stored. setupSession later calls this method again
            // with the stored value, and by then the client is logged in, so TYPE is sent.
            if (state == STATE_LOGGED_IN) {
                FtpReply reply;
                reply = sendCommandWithArg("TYPE", (newTransferMode == ASCII_TRANSFER_MODE) ? "A" : "I"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$

                if (reply.getType() == FtpReply.TYPE_TWO) {
                    transferMode = newTransferMode;
                }
                else {
                    throw new FtpException2(resourceManager.format(
                            "FTPE-06", //$NON-NLS-1$
                            (newTransferMode == ASCII_TRANSFER_MODE) ? "ASCII" : "BINARY"), //$NON-NLS-1$  //$NON-NLS-2$
                            reply);
                }
            }
            else
                transferMode = newTransferMode;
        }
        else {
            throw new IllegalArgumentException("Invalid FTP transfer mode."); //$NON-NLS-1$
        }
    }


    /**
     * Returns current remote directory.
     * 
     * @return current remote directory
     * 
     * @see #updateRemoteDirectory()
     */
    public String getRemoteDirectory() {

        return remoteDirectory;
    }


    /**
     * Retrieves list of files in the current remote directory
     * 
     * @return vector of FileInfo objects
     * 
     * @throws FtpException2
     * 
     * @see #listRemoteFiles()
     */
    public Vector getFileList() throws FtpException2 {

        // An empty list counts as not loaded, so a directory with no entries is listed again on
        // every call. The Vector returned is the cached field itself, and changeDirectory and
        // disconnect empty it in place.
        if ((fileList == null) || (fileList.size() == 0))
            listRemoteFiles();

        return fileList;
    }


    /**
     * Changes current remote directory
     * 
     * @param newDir
     *            path of new remote directory
     * 
     * @throws FtpException2
     *             if changing of remote directory failed
     * 
     * @see #updateRemoteDirectory()
     * @see #getRemoteDirectory()
     */
    public void changeDirectory(String newDir) throws FtpException2 {

        // Null is rejected before checkLoggedIn, so a null argument throws
        // IllegalArgumentException even on a disconnected client. The other remote operations
        // follow the same order.
        if (newDir == null)
            throw new IllegalArgumentException("newDir == null");

        checkLoggedIn();

        FtpReply reply;
        // CWD must get a type-two reply. The exception thrown on failure carries only the
        // formatted message and no reply object.
        reply = sendCommandWithArg(
                "CWD", //$NON-NLS-1$
                newDir);

        if (reply.getType() != FtpReply.TYPE_TWO)
            throw new FtpException2(resourceManager.format(
                    "FTPE-07", //$NON-NLS-1$
                    newDir));

        // The server's PWD answer becomes remoteDirectory, not newDir. A relative name such as
        // '..' is therefore stored as the absolute path the server reports.
        updateRemoteDirectory();

        // The cached listing belongs to the old directory. Emptying it makes the next getFileList
        // list the new one.
        if (fileList != null) {
            fileList.removeAllElements();
        }
    }


    /**
     * Creates new remote directory
     * 
     * @param dirName
     *            path of new directory
     * @throws FtpException2
     *             if new directory creation failed
     */
    public void makeDirectory(String dirName) throws FtpException2 {

        if (dirName == null)
            throw new IllegalArgumentException("dirName == null");

        checkLoggedIn();

        FtpReply reply;
        reply = sendCommandWithArg(
                "MKD", //$NON-NLS-1$
                dirName);

        // Setting fileList to null, instead of emptying it, leaves any Vector a caller already
        // holds untouched while still forcing getFileList to list again.
        if (reply.getType() == FtpReply.TYPE_TWO) {
            fileList = null;
        }
        else
            throw new FtpException2(resourceManager.format(
                    "FTPE-08", //$NON-NLS-1$
                    dirName));
    }


    /**
     * Removes existing remote directory
     * 
     * @param dirName
     *            path of directory to be removed
     * @throws FtpException2
     *             if remove directory failed
     */
    public void removeDirectory(String dirName) throws FtpException2 {

        if (dirName == null)
            throw new IllegalArgumentException("dirName == null");

        checkLoggedIn();

        FtpReply reply;
        reply = sendCommandWithArg(
                "RMD", //$NON-NLS-1$
                dirName);

        // Same pattern as makeDirectory. Only a type-two reply discards the cache, and a failure
        // attaches the reply to the exception.
        if (reply.getType() == FtpReply.TYPE_TWO) {
            fileList = null;
        }
        else
            throw new FtpException2(resourceManager.format(
                    "FTPE-09", //$NON-NLS-1$
                    dirName),
                    reply);
    }


    /**
     * Removes an existing file from remote directory
     * 
     * @param fileName
     *            path of file to be deleted
     * @throws FtpException2
     *             if file deletion failed
     */
    public void deleteFile(String fileName) throws FtpException2 {

        if (fileName == null)
            throw new IllegalArgumentException("fileName == null");

        checkLoggedIn();

        FtpReply reply;
        reply = sendCommandWithArg(
                "DELE", //$NON-NLS-1$
                fileName);

        // A successful DELE invalidates the cached listing, so the next getFileList fetches a list
        // without the deleted file.
        if (reply.getType() == FtpReply.TYPE_TWO) {
            fileList = null;
        }
        else
            throw new FtpException2(resourceManager.format(
                    "FTPE-10", //$NON-NLS-1$
                    fileName),
                    reply);
    }


    /**
     * Rename file in remote directory
     * 
     * @param oldName
     *            current name of file
     * @param newName
     *            new name for file
     * @throws FtpException2
     *             if file rename failed
     */
    public void rename(String oldName, String newName) throws FtpException2 {

        if (oldName == null)
            throw new IllegalArgumentException("oldName == null");

        if (newName == null)
            throw new IllegalArgumentException("newName == null");

        checkLoggedIn();

        FtpReply reply;
        // RNFR must get a type-three reply, meaning the server is waiting for RNTO. On any other
        // reply, ABOR is sent and its reply read before the exception is thrown.
        reply = sendCommandWithArg(
                "RNFR", //$NON-NLS-1$
                oldName);

        if (reply.getType() != FtpReply.TYPE_THREE) {
            sendCommandWithArg(
                    "ABOR", //$NON-NLS-1$
                    null);

            throw new FtpException2(resourceManager.format(
                    "FTPE-11", //$NON-NLS-1$
                    oldName));
        }

        // RNTO completes the pair. Only a type-two reply counts as success and clears the cached
        // listing.
        reply = sendCommandWithArg(
                "RNTO", //$NON-NLS-1$
                newName);

        if (reply.getType() == FtpReply.TYPE_TWO) {
            fileList = null;
        }
        else
            throw new FtpException2(resourceManager.format(
                    "FTPE-12", //$NON-NLS-1$
                    oldName, newName),
                    reply);
    }


    /**
     * Downloads file from remote directory to local directory. Local filename will be same as remote filename.
     * 
     * @param fileName
     *            path of file to be downloaded
     * @throws FtpException2
     *             if file download failed
     */
    public void download(String fileName) throws FtpException2 {

        // The same string is used as the remote name and as the name under localDirectory. A
        // remote path that contains directories therefore needs matching directories to exist
        // locally.
        download(fileName, fileName);
    }


    /**
     * Downloads file from remote directory to local directory using the specified name
     * 
     * @param fileName
     *            path of file to be downloaded
     * @param localFileName
     *            specifies the filename in local directory.
     * 
     * @throws FtpException2
     *             if file download failed
     */
    public void download(String fileName, String localFileName) throws FtpException2 {

        if (fileName == null)
            throw new IllegalArgumentException("fileName == null");

        if (localFileName == null)
            throw new IllegalArgumentException("localFileName == null");

        checkLoggedIn();

        boolean isChangedTranMode = false;
        FtpReply reply;

        // For MVS in ASCII mode, the server is switched to binary so bytes arrive untranslated and
        // EBCDIC_TO_ASCII converts them here. isChangedTranMode records that ASCII has to be
        // restored afterwards.
        if ((transferMode == ASCII_TRANSFER_MODE) && systemType.equals("MVS")) //$NON-NLS-1$
        {
            isChangedTranMode = true;
            setTransferMode(BINARY_TRANSFER_MODE);
        }
        // Passive branch: the client opens the data connection to the port from PASV before it
        // sends RETR.
        if (passiveMode) {
            Socket ftpDataSocket = null;
            InputStream ftpRemoteInputStream = null;

            // bytesTransferred counts the bytes written locally and becomes the REST offset if the
            // transfer has to be resumed. attempt stays 0 unless a resume helper runs.
            bytesTransferred = 0;
            attempt = 0;

            boolean commError = false;

            // Captured before the transfer because a resume reconnects, and the new session has to
            // change back to this directory before RETR is sent again.
            String oldRemoteDirectory = remoteDirectory;

            // PASV sets dataPort. The socket below connects to host, the control connection's host
            // name; the address inside the PASV reply is not used.
            enterPassiveMode();

            try {
                ftpDataSocket = new Socket(host, dataPort);

                if (timeout != 0)
                    ftpDataSocket.setSoTimeout(timeout);
            }
            catch (IOException e) {
                logException(e);

                throw new FtpException2(resourceManager.format(
                        "FTPE-13", //$NON-NLS-1$
                        fileName));
            }

            // A type-one preliminary reply means the server is about to send data on the open
            // connection. Any other reply closes the data socket and ends the download before a
            // local file is opened.
            reply = sendCommandWithArg(
                    "RETR", //$NON-NLS-1$
                    fileName);

            if (reply.getType() == FtpReply.TYPE_ONE) {
                try {
                    ftpRemoteInputStream = ftpDataSocket.getInputStream();
                    byte data[] = new byte[1024];
                    int count = 0;

                    // The local path is built by plain string concatenation, so localFileName may
                    // name a file inside a subdirectory of localDirectory.
                    String localPath = getLocalDirectory() + File.separatorChar + localFileName;
                    RandomAccessFile ftpLocalRandomAccessFile = new RandomAccessFile(localPath, "rw"); //$NON-NLS-1$
                    // Opening a RandomAccessFile in rw mode does not truncate it. Cutting the
                    // length to 0 keeps the tail of an older, longer file from surviving under the
                    // new content.
                    ftpLocalRandomAccessFile.setLength(0);

                    try {
                        // The loop ends only when read returns -1, which happens once the server
                        // closes the data connection at the end of the file.
                        while ((count = ftpRemoteInputStream.read(data)) != -1) {
                            if (systemType.equals("MVS")) { //$NON-NLS-1$
                                for (int i = 0; i < count; i++) {
                                    // Java bytes are signed, so a negative value b is turned into
                                    // the unsigned index 256 - |b|: -1 becomes 255 and -128
                                    // becomes 128. Non-negative values index the table directly.
                                    if (data[i] <= -1)
                                        data[i] = (byte) EBCDIC_TO_ASCII[256 - Math.abs(data[i])];
                                    else
                                        data[i] = (byte) EBCDIC_TO_ASCII[data[i]];
                                }
                            }
                            // A local write failure is final: both streams are closed and FTPE-14
                            // is thrown. Resume is only tried for failures while reading from the
                            // network.
                            try {
                                ftpLocalRandomAccessFile.write(data, 0, count);
                            }
                            catch (IOException e) {
                                logException(e);

                                ftpRemoteInputStream.close();
                                ftpLocalRandomAccessFile.close();
                                throw new FtpException2(resourceManager.format(
                                        "FTPE-14", //$NON-NLS-1$
                                        localFileName));
                            }
                            bytesTransferred += count;
                        }
                    }
                    catch (IOException e) {
                        // A read failure, a socket timeout included, is recorded rather than
                        // thrown, so the resume decision below can see it.
                        logException(e);
                        commError = true;
                    }

                    // Resume needs a non-MVS server that answered the REST 0 probe with type three
                    // at login. resumeDownloadToFile appends at the file's current pointer, which
                    // equals bytesTransferred because every written byte was counted.
                    if (commError && !systemType.equals("MVS") && restartSupported) //$NON-NLS-1$
                    {
                        resumeDownloadToFile(
                                ftpLocalRandomAccessFile,
                                oldRemoteDirectory, fileName);

                    }
                    else if (commError) {
                        // Without resume, the partial local file is closed and left on disk before
                        // the exception is thrown.
                        ftpLocalRandomAccessFile.close();
                        throw new FtpException2(resourceManager.format(
                                "FTPE-13", //$NON-NLS-1$
                                fileName));
                    }
                    ftpRemoteInputStream.close();
                    ftpLocalRandomAccessFile.close();

                    // Reads the completion reply of the RETR that delivered the data; after a
                    // resume, that reply arrives on the new control connection. Its content is not
                    // checked.
                    reply = readReply();

                    if (!systemType.equals("MVS")) { //$NON-NLS-1$
                        // A non-zero attempt means the session was rebuilt, so CWD is sent once
                        // more to the saved directory with a trailing slash appended.
                        if (attempt > 0) {
                            changeDirectory(oldRemoteDirectory + "/"); //$NON-NLS-1$
                        }
                    }
                    // ASCII is restored only on this success path. An exception thrown earlier
                    // leaves both the server and transferMode in binary.
                    if (isChangedTranMode) {
                        setTransferMode(ASCII_TRANSFER_MODE);
                    }
                    return;
                }
                catch (IOException e) {
                    logException(e);

                    throw new FtpException2(resourceManager.format(
                            "FTPE-13", //$NON-NLS-1$
                            fileName));
                }
            }
            else {
                // The data socket opened before RETR is closed here, and the exception carries the
                // RETR reply.
                try {
                    ftpDataSocket.close();
                }
                catch (IOException e) {
                    logException(e);
                }
                throw new FtpException2(resourceManager.format(
                        "FTPE-13", //$NON-NLS-1$
                        fileName),
                        reply);
            }
        }
        else {
            // Active branch: a local listening socket is advertised with PORT, and the server
            // connects to it after RETR.
            ServerSocket ftpServerSocket = null;
            Socket ftpDataSocket = null;
            DataOutputStream ftpLocalFileStream = null;
            FilterInputStream ftpRemoteInputStream = null;

            bytesTransferred = 0;
            attempt = 0;

            boolean commError = false;
            String oldRemoteDirectory = remoteDirectory;

            try {
                // Port 0 lets the system choose a free port, with a backlog of 50, bound to
                // localAddress so the advertised address matches the control connection's
                // interface. A non-zero timeout also limits how long accept waits.
                ftpServerSocket = new ServerSocket(0, 50, localAddress);

                if (timeout != 0)
                    ftpServerSocket.setSoTimeout(timeout);
            }
            catch (IOException e) {
                logException(e);

                throw new FtpException2(resourceManager.format(
                        "FTPE-13", //$NON-NLS-1$
                        fileName));
            }
            // PORT has to come before RETR, because the server opens the data connection to the
            // address from the latest PORT when RETR starts.
            sendPortCommand(ftpServerSocket);

            reply = sendCommandWithArg(
                    "RETR", //$NON-NLS-1$
                    fileName);

            if (reply.getType() != FtpReply.TYPE_ONE) {
                try {
                    ftpServerSocket.close();
                }
                catch (IOException e) {
                    logException(e);
                }
                throw new FtpException2(resourceManager.format(
                        "FTPE-13", //$NON-NLS-1$
                        fileName),
                        reply);
            }

            try {
                // accept runs only after the type-one reply. If the server connected earlier, that
                // connection waits in the listener's backlog until accepted.
                ftpDataSocket = ftpServerSocket.accept();
                ftpRemoteInputStream = new BufferedInputStream(ftpDataSocket.getInputStream());
            }
            catch (IOException e) {
                logException(e);

                throw new FtpException2(resourceManager.format(
                        "FTPE-13", //$NON-NLS-1$
                        fileName));
            }

            try {
                byte data[] = new byte[1024];
                int count = 0;

                String localPath = getLocalDirectory() + File.separatorChar + localFileName;
                // A FileOutputStream opened this way truncates an existing file, which gives the
                // same result as setLength(0) in the passive branch.
                ftpLocalFileStream = new DataOutputStream(new FileOutputStream(localPath));

                try {
                    while (count != -1) {
                        count = ftpRemoteInputStream.read(data);
                        if (count == -1) break;
                        if (systemType.equals("MVS")) { //$NON-NLS-1$
                            for (int i = 0; i < count; i++) {
                                if (data[i] <= -1)
                                    data[i] = (byte) EBCDIC_TO_ASCII[256 - Math.abs(data[i])];
                                else
                                    data[i] = (byte) EBCDIC_TO_ASCII[data[i]];
                            }
                        }
                        try {
                            ftpLocalFileStream.write(data, 0, count);
                        }
                        catch (IOException e) {
                            logException(e);

                            ftpDataSocket.close();
                            ftpLocalFileStream.close();
                            throw new FtpException2(resourceManager.format(
                                    "FTPE-14", //$NON-NLS-1$
                                    localFileName));
                        }
                        bytesTransferred += count;
                    }
                }
                catch (FtpException2 e) {
                    // The local write failure has to escape unchanged, so it is rethrown here
                    // before the broader Throwable handler can treat it as a communication error.
                    throw e;
                }
                catch (Throwable t) {
                    // Any other failure, runtime errors included, closes the network side and
                    // marks a communication error. The local stream stays open so a resume can
                    // keep appending to it.
                    ftpRemoteInputStream.close();
                    ftpDataSocket.close();
                    commError = true;
                }

                if (commError && !systemType.equals("MVS") && restartSupported) //$NON-NLS-1$
                {
                    // resumeDownloadToStream writes to the same DataOutputStream, so new data
                    // continues right after the bytes already written.
                    resumeDownloadToStream(
                            ftpLocalFileStream,
                            oldRemoteDirectory, fileName);

                }
                else if (commError) {
                    ftpLocalFileStream.close();
                    throw new FtpException2(resourceManager.format(
                            "FTPE-13", //$NON-NLS-1$
                            fileName));
                }
                // All four resources are closed before the completion reply is read.
                ftpRemoteInputStream.close();
                ftpLocalFileStream.close();
                ftpDataSocket.close();
                ftpServerSocket.close();

                // Completion reply for RETR. As in the passive branch, it is read but not checked.
                reply = readReply();

                if (!systemType.equals("MVS")) { //$NON-NLS-1$
                    if (attempt > 0) {
                        changeDirectory(oldRemoteDirectory + "/"); //$NON-NLS-1$
                    }
                }
            }
            catch (IOException e) {
                logException(e);
                // Failures opening the local file or closing the streams end here, with an
                // exception that carries neither a message nor a reply.
                throw new FtpException2();
            }

            // ASCII is restored only when nothing above has thrown.
            if (isChangedTranMode) {
                setTransferMode(ASCII_TRANSFER_MODE);
            }
        }
    }


    /**
     * Uploads file to remote directory. Remote filename will be same as local filename.
     * 
     * @param fileName
     *            path of file to be uploaded
     * @throws FtpException2
     *             if file upload failed
     */
    public void upload(String fileName) throws FtpException2 {

        // The same name is used for the local path under localDirectory and for the remote file.
        upload(fileName, fileName);
    }


    /**
     * Uploads file to remote directory using the specified name.
     * 
     * @param fileName
     *            path of file to be uploaded
     * @param remoteFileName
     *            specifies the filename in remote directory.
     * 
     * @throws FtpException2
     *             if file upload failed
     */
    public void upload(String fileName, String remoteFileName) throws FtpException2 {

        if (fileName == null)
            throw new IllegalArgumentException("fileName == null");

        if (remoteFileName == null)
            throw new IllegalArgumentException("remoteFileName == null");

        checkLoggedIn();

        FtpReply reply;
        boolean isChangedTranMode = false;
        // As in download, MVS in ASCII mode switches the server to binary, and bytes are
        // translated locally through ASCII_TO_EBCDIC.
        if ((transferMode == ASCII_TRANSFER_MODE) && systemType.equals("MVS")) //$NON-NLS-1$
        {
            isChangedTranMode = true;
            setTransferMode(BINARY_TRANSFER_MODE);
        }

        ServerSocket ftpServerSocket = null;
        OutputStream ftpRemoteOutputStream = null;
        Socket ftpDataSocket = null;
        // Reset on every call. It counts the bytes written to the data connection, after any
        // translation.
        bytesUploaded = 0;

        // The local file is opened before any data connection exists, so an unreadable file fails
        // without sending PORT, PASV or STOR.
        String localPath = getLocalDirectory() + File.separatorChar + fileName;
        DataInputStream ftpLocalDataInputStream = null;

        try {
            // Any exception here, not only a missing file, is reported as FTPE-15.
            ftpLocalDataInputStream = new DataInputStream(new FileInputStream(localPath));
        }
        catch (Exception e) {
            logException(e);

            throw new FtpException2(resourceManager.format(
                    "FTPE-15", //$NON-NLS-1$
                    fileName));
        }

        // Active branch: listen, advertise with PORT, send STOR, then accept the server's
        // connection.
        if (!passiveMode) {
            try {
                ftpServerSocket = new ServerSocket(0, 50, localAddress);
                if (timeout != 0)
                    ftpServerSocket.setSoTimeout(timeout);
            }
            catch (IOException e) {
                logException(e);

                throw new FtpException2(resourceManager.format(
                        "FTPE-16", //$NON-NLS-1$
                        fileName));
            }
            sendPortCommand(ftpServerSocket);

            // STOR must answer with type one before any data is sent. Otherwise the listener and
            // the local file are closed and the reply is attached to the exception.
            reply = sendCommandWithArg(
                    "STOR", //$NON-NLS-1$
                    remoteFileName);

            if (reply.getType() != FtpReply.TYPE_ONE) {
                try {
                    ftpServerSocket.close();
                    ftpLocalDataInputStream.close();
                }
                catch (IOException e) {
                    logException(e);
                }
                throw new FtpException2(resourceManager.format(
                        "FTPE-16", //$NON-NLS-1$
                        fileName),
                        reply);
            }

            try {
                ftpDataSocket = ftpServerSocket.accept();
                ftpRemoteOutputStream = ftpDataSocket.getOutputStream();
            }
            catch (IOException e) {
                logException(e);

                throw new FtpException2(resourceManager.format(
                        "FTPE-16", //$NON-NLS-1$
                        fileName));
            }

            try {
                byte data[] = new byte[1024];
                int count = 0;

                // read returns -1 at end of file, which ends the loop. With the 1024-byte buffer,
                // a 2500-byte file goes out in chunks of 1024, 1024 and 452 bytes, and
                // bytesUploaded ends at 2500.
                while ((count = ftpLocalDataInputStream.read(data)) > 0) {
                    // The buffer is translated in place before the write, using the same
                    // signed-byte indexing as downloads.
                    if (systemType.equals("MVS")) { //$NON-NLS-1$
                        for (int i = 0; i < count; i++) {
                            if (data[i] <= -1)
                                data[i] = (byte) ASCII_TO_EBCDIC[256 - Math.abs(data[i])];
                            else
                                data[i] = (byte) ASCII_TO_EBCDIC[data[i]];
                        }
                    }
                    ftpRemoteOutputStream.write(data, 0, count);
                    bytesUploaded += count;
                }
                // In stream mode, closing the data connection is what tells the server the file
                // has ended. Everything is therefore closed before readReply waits for the
                // completion reply.
                ftpLocalDataInputStream.close();
                ftpRemoteOutputStream.close();
                ftpDataSocket.close();
                ftpServerSocket.close();

                reply = readReply();
            }
            catch (IOException e) {
                // On a failed copy the sockets are still closed and one reply is read. This keeps
                // the server's answer to the broken transfer from being read as the reply to the
                // next command.
                logException(e);

                try {
                    ftpLocalDataInputStream.close();
                    ftpDataSocket.close();
                    ftpServerSocket.close();

                    reply = readReply();
                }
                catch (Exception e1) {
                    logException(e1);
                }
                throw new FtpException2(resourceManager.format(
                        "FTPE-16", //$NON-NLS-1$
                        fileName));
            }
        }
        else {
            // Passive branch: PASV supplies dataPort, and the client connects before it sends
            // STOR.
            enterPassiveMode();

            try {
                // No read timeout is set on this data socket, even when timeout is non-zero.
                ftpDataSocket = new Socket(host, dataPort);
            }
            catch (IOException e) {
                logException(e);
                throw new FtpException2(resourceManager.format(
                        "FTPE-16", //$NON-NLS-1$
                        fileName));
            }
            reply = sendCommandWithArg(
                    "STOR", //$NON-NLS-1$
                    remoteFileName);

            if (reply.getType() != FtpReply.TYPE_ONE) {
                try {
                    ftpDataSocket.close();
                    ftpLocalDataInputStream.close();
                }
                catch (IOException e) {
                    logException(e);
                }
                throw new FtpException2(resourceManager.format(
                        "FTPE-16", //$NON-NLS-1$
                        fileName),
                        reply);
            }

            try {
                ftpRemoteOutputStream = ftpDataSocket.getOutputStream();
                byte data[] = new byte[1024];
                int count = 0;

                while ((count = ftpLocalDataInputStream.read(data)) > 0) {
                    if (systemType.equals("MVS")) { //$NON-NLS-1$
                        for (int i = 0; i < count; i++) {
                            if (data[i] <= -1)
                                data[i] = (byte) ASCII_TO_EBCDIC[256 - Math.abs(data[i])];
                            else
                                data[i] = (byte) ASCII_TO_EBCDIC[data[i]];
                        }
                    }
                    ftpRemoteOutputStream.write(data, 0, count);
                    bytesUploaded += count;
                }
                // Same close-then-read order as the active branch: the server sends its completion
                // reply only after the data connection closes.
                ftpLocalDataInputStream.close();
                ftpRemoteOutputStream.close();
                ftpDataSocket.close();

                reply = readReply();
            }
            catch (IOException e) {
                // Cleanup mirrors the active branch: streams close and the pending reply is read
                // before the exception is thrown.
                try {
                    ftpLocalDataInputStream.close();
                    ftpDataSocket.close();

                    reply = readReply();
                }
                catch (Exception e1) {
                    logException(e1);
                }
                throw new FtpException2(resourceManager.format(
                        "FTPE-15", //$NON-NLS-1$
                        fileName));
            }
        }
        // Both branches arrive here with the completion reply. Anything other than type two fails
        // the upload, and ASCII mode is then not restored.
        if (reply.getType() != FtpReply.TYPE_TWO)
            throw new FtpException2(resourceManager.format(
                    "FTPE-16", //$NON-NLS-1$
                    fileName),
                    reply);
        if (isChangedTranMode) {
            setTransferMode(ASCII_TRANSFER_MODE);
        }
        // The remote directory has changed, so the cached listing is discarded.
        fileList = null;
    }


    /**
     * Aborts last command.
     */
    public void abort() throws FtpException2 {

        // Unlike most commands, ABOR is allowed before login. Only a type-two reply is accepted,
        // and any other reply is attached to the exception.
        if ((state == STATE_CONNECTED) || (state == STATE_LOGGED_IN)) {
            FtpReply reply;
            reply = sendCommand("ABOR"); //$NON-NLS-1$
            if (reply.getType() != FtpReply.TYPE_TWO)
                throw new FtpException2(resourceManager.format(
                        "FTPE-17", //$NON-NLS-1$
                        "ABOR"), //$NON-NLS-1$
                        reply);
        }
        else
            throw new FtpException(resourceManager.getString("FTPE-1")); //$NON-NLS-1$
    }


    /**
     * Prepares data connections for use through a SOCKS proxy by turning off PASSIVE mode. The given proxy host and
     * port are not stored.
     * 
     * @param socksProxyHost
     *            server host of SOCKS firewall
     * @param socksProxyPort
     *            port on SOCKS firewall
     * 
     * @throws IllegalArgumentException
     *             if a FTP server host has already been set, or the FTP server port is out of range
     */
    public void setProxy(String socksProxyHost, int socksProxyPort) {

        // connect assigns host and no method in this class clears it, so this throws on any client
        // that has connected at least once.
        if (host != null)
            throw new IllegalArgumentException("socksProxyHost == null"); //$NON-NLS-1$

        if ((port < 0) || (port > 65535))
            throw new IllegalArgumentException("Illegal TCP/IP port."); //$NON-NLS-1$

        // This is the call's only lasting effect. setupSession may also set passive mode to false
        // at the next login.
        setPassiveMode(false);
    }


    /**
     * Executes a command. The command is sent to FTP server, and reply will be returned.
     * 
     * @param cmd
     *            command to be executed
     * 
     * @return an instance of FtpReply class which contains the result of the operation
     * 
     * @throws FtpException2
     *             if command was not successful
     */
    public FtpReply executeCommand(String cmd) throws FtpException2 {

        // cmd is sent as the whole command line, with CRLF appended by formatCommand.
        if (cmd == null)
            throw new IllegalArgumentException("param == null");

        checkLoggedIn();

        FtpReply reply;
        reply = sendCommand(cmd);
        // Only a type-two reply counts as success. A command answered with a type-one or
        // type-three reply throws even if the server accepted it, and the reply travels with the
        // exception.
        if (reply.getType() != FtpReply.TYPE_TWO)
            throw new FtpException2(resourceManager.format(
                    "FTPE-17", //$NON-NLS-1$
                    cmd),
                    reply);

        return reply;
    }


    /**
     * Sends a SITE command with parameters.
     * 
     * @param param
     *            parameters to SITE command
     * 
     * @return an instance of FtpReply class which contains the result of the operation
     * 
     * @throws FtpException2
     *             if command was not successful
     */
    public FtpReply site(String param) throws FtpException2 {

        if (param == null)
            throw new IllegalArgumentException("param == null");

        checkLoggedIn();

        FtpReply reply;
        // param is appended after SITE and one space. A line break in it makes formatCommand throw
        // IllegalArgumentException before anything is written.
        reply = sendCommandWithArg(
                "SITE", //$NON-NLS-1$
                param);

        if (reply.getType() != FtpReply.TYPE_TWO)
            throw new FtpException2(resourceManager.format(
                    "FTPE-18", //$NON-NLS-1$
                    param),
                    reply);

        return reply;
    }


    /**
     * Sends a STAT command.
     * 
     * @return an instance of FtpReply class which contains the result of the operation
     * 
     * @throws FtpException2
     *             if command was not successful
     */
    public FtpReply getStatus() throws FtpException2 {

        checkLoggedIn();

        FtpReply reply;
        // STAT without an argument asks for server status on the control connection. readReply
        // collects a multi-line reply as one text.
        reply = sendCommand("STAT"); //$NON-NLS-1$

        if (reply.getType() != FtpReply.TYPE_TWO)
            throw new FtpException2(resourceManager.format(
                    "FTPE-17", //$NON-NLS-1$
                    "STAT"), //$NON-NLS-1$
                    reply);

        return reply;
    }


    /**
     * Returns the type of operating system operating FTP server.
     * 
     * @return an instance of FtpReply class which contains system type information
     * 
     * @throws FtpException2
     *             if command was not successful
     */
    public FtpReply getSystemType() throws FtpException2 {

        checkLoggedIn();

        // Sends SYST again and returns the raw reply without changing systemType, which only
        // detectSystemType sets.
        FtpReply reply = sendCommand("SYST"); //$NON-NLS-1$

        if (reply.getType() != FtpReply.TYPE_TWO)
            throw new FtpException2(resourceManager.format(
                    "FTPE-17", //$NON-NLS-1$
                    "SYST"), //$NON-NLS-1$
                    reply);

        return reply;
    }


    /**
     * Returns current local directory.
     * 
     * @return current local directory
     */
    public String getLocalDirectory() {

        return localDirectory;
    }


    /**
     * Retrieves list of files in the current local directory
     * 
     * @return vector of FileInfo objects
     */
    public Vector listLocalFiles() {

        int i;
        FileInfo file = null;
        String dir = getLocalDirectory();
        // A directory path that ends in the separator gets '.' appended, so the File still names
        // that same directory.
        if (dir.charAt(dir.length() - 1) == File.separatorChar)
            dir = dir + "."; //$NON-NLS-1$
        File localFile = new File(dir);
        // The local directory has to exist and be listable. File.list returns null otherwise, and
        // the length access in the loop then throws NullPointerException.
        String fileList[] = localFile.list();
        Vector localFileList = new Vector();
        // Entries come in the order File.list returns them, and that method guarantees no
        // particular order.
        for (i = 0; i < fileList.length; i++) {
            file = makeLocalFileInfo(
                    fileList[i],
                    dir);
            localFileList.addElement(file);
        }
        return localFileList;
    }


    /**
     * Changes current local directory
     * 
     * @param newLocalDir
     *            path of new local directory
     * 
     * @throws FtpException2
     *             if changing of local directory failed
     */
    public void changeLocalDirectory(String newLocalDir) throws FtpException2 {

        // newLocalDir must not be null. '.' changes nothing, and '..' moves to the parent, failing
        // with FTPE-19 at a root that has no parent.
        if (newLocalDir.equals(".")) //$NON-NLS-1$
            return;

        if (newLocalDir.equals("..")) //$NON-NLS-1$
        {
            String currentLocalDir = getLocalDirectory();
            File dirInfo = new File(currentLocalDir);
            String parent = dirInfo.getParent();
            if (parent != null)
                localDirectory = parent;
            else
                throw new FtpException2(resourceManager.format(
                        "FTPE-19", //$NON-NLS-1$
                        "..")); //$NON-NLS-1$
        }
        else {
            String currentLocalDir = getLocalDirectory();
            File dirInfo = new File(currentLocalDir);
            File newDirInfo = new File(newLocalDir);

            // A trailing backslash is stripped before a relative name is appended, so the joined
            // path does not get two separators in a row on that platform.
            if (currentLocalDir.endsWith("\\")) //$NON-NLS-1$
                currentLocalDir = currentLocalDir.substring(
                        0,
                        currentLocalDir.length() - 1);

            // An absolute path replaces localDirectory exactly as given, provided it names an
            // existing directory.
            if (newDirInfo.isAbsolute()) {
                if (newDirInfo.isDirectory()) {
                    localDirectory = newLocalDir;
                }
                else
                    throw new FtpException2(resourceManager.format(
                            "FTPE-19", //$NON-NLS-1$
                            newLocalDir));
            }
            else if (newDirInfo.equals("..")) //$NON-NLS-1$
            {
                String parent = dirInfo.getParent();
                if (parent != null)
                    localDirectory = parent;
            }
            else {
                // A relative name is resolved against the current local directory and accepted
                // only if the result is an existing directory; with '/' as separator, 'docs' under
                // '/home/u' becomes '/home/u/docs'.
                if (new File(
                        currentLocalDir + File.separatorChar + newLocalDir)
                        .isDirectory()) {
                    localDirectory = currentLocalDir + File.separatorChar + newLocalDir;
                }
                else
                    throw new FtpException2(resourceManager.format(
                            "FTPE-19", //$NON-NLS-1$
                            newLocalDir));
            }
        }
    }


    /**
     * Creates new local directory
     * 
     * @param dirName
     *            path of new directory
     * @throws FtpException2
     *             if new directory creation failed
     */
    public void makeLocalDirectory(String dirName) throws FtpException2 {

        // mkdirs also creates missing parents, so 'a/b/c' succeeds even when 'a' does not exist.
        // An existing path of any kind, file or directory, fails with FTPE-24.
        String currentLocalDir = getLocalDirectory();
        File newDir = new File(currentLocalDir + File.separatorChar + dirName);

        if (!newDir.exists()) {
            if (newDir.mkdirs()) {
                logMessage("Directory " + dirName + " created successfully."); //$NON-NLS-1$  //$NON-NLS-2$
            }
            else
                throw new FtpException2(resourceManager.format(
                        "FTPE-23", //$NON-NLS-1$
                        dirName));
        }
        else
            throw new FtpException2(resourceManager.format(
                    "FTPE-24", //$NON-NLS-1$
                    dirName));
    }


    /**
     * Removes existing local directory
     * 
     * @param dirName
     *            path of directory to be removed
     * @throws FtpException2
     *             if remove directory failed. Note that directory must be empty; otherwise operation will fail
     */
    public void deleteLocalDirectory(String dirName) throws FtpException2 {

        // File.delete removes a directory only when it is empty, so a non-empty directory fails
        // with FTPE-20.
        String currentLocalDir = getLocalDirectory();
        File dir = new File(currentLocalDir + File.separatorChar + dirName);

        // Three separate keys: FTPE-20 for a refused delete, FTPE-21 when the path is not a
        // directory, and FTPE-22 when it does not exist.
        if (dir.exists()) {
            if (dir.isDirectory()) {
                if (dir.delete()) {
                    logMessage("Directory " + dirName + " deleted successfully"); //$NON-NLS-1$  //$NON-NLS-2$
                }
                else
                    throw new FtpException2(resourceManager.format(
                            "FTPE-20", //$NON-NLS-1$
                            dirName));
            }
            else
                throw new FtpException2(resourceManager.format(
                        "FTPE-21", //$NON-NLS-1$
                        dirName));
        }
        else
            throw new FtpException2(resourceManager.format(
                    "FTPE-22", //$NON-NLS-1$
                    dirName));

    }


    /**
     * Removes an existing file from local directory
     * 
     * @param fileName
     *            path of file to be deleted
     * @throws FtpException2
     *             if file deletion failed
     */
    public void deleteLocalFile(String fileName) throws FtpException2 {

        String currentLocalDir = getLocalDirectory();
        File file = new File(currentLocalDir + File.separatorChar + fileName);

        // Same three-way check for files: FTPE-25 for a refused delete, FTPE-26 when the path is
        // not a regular file, and FTPE-27 when it is missing.
        if (file.exists()) {
            if (file.isFile()) {
                if (file.delete()) {
                    logMessage("File " + fileName + " deleted successfully."); //$NON-NLS-1$  //$NON-NLS-2$
                }
                else
                    throw new FtpException2(resourceManager.format(
                            "FTPE-25", //$NON-NLS-1$
                            fileName));
            }
            else
                throw new FtpException2(resourceManager.format(
                        "FTPE-26", //$NON-NLS-1$
                        fileName));
        }
        else
            throw new FtpException2(resourceManager.format(
                    "FTPE-27", //$NON-NLS-1$
                    fileName));
    }


    /**
     * Rename file in local directory
     * 
     * @param oldName
     *            current name of file
     * @param newName
     *            new name for file
     * @throws FtpException2
     *             if file rename failed
     */
    public void renameLocalFile(String oldName, String newName) throws FtpException2 {

        String currentLocalDir = getLocalDirectory();
        // Only newName is checked for being absolute. Both names are then joined to the local
        // directory, so a relative newName with subdirectories can move the file within it.
        File file = new File(newName);

        if (file.isAbsolute()) {
            throw new FtpException2(resourceManager.format(
                    "FTPE-28", //$NON-NLS-1$
                    oldName, newName));
        }
        File oldFile = new File(currentLocalDir + File.separatorChar + oldName);
        File newFile = new File(currentLocalDir + File.separatorChar + newName);

        if (oldFile.exists()) {
            // File.renameTo reports failure by returning false rather than throwing. What it does
            // when the target already exists depends on the platform.
            if (oldFile.renameTo(newFile)) {
                logMessage(oldName + "renamed to " + newName + " successfully."); //$NON-NLS-1$  //$NON-NLS-2$
            }
            else
                throw new FtpException2(resourceManager.format(
                        "FTPE-29", //$NON-NLS-1$
                        oldName, newName));
        }
        else
            throw new FtpException2(resourceManager.format(
                    "FTPE-30", //$NON-NLS-1$
                    oldName));
    }


    /**
     * Reads reply from FTP server. This method may be used to receive messages caused by asynchronous events.
     * 
     * @return Returns FtpReply instance
     */
    protected FtpReply readReply() {

        // Reads lines until isReplyComplete accepts one. A multi-line reply such as '230-Welcome'
        // followed by '230 Logged in' is collected as one text, with each line ending in a
        // newline.
        String line = null;
        StringBuffer replyText = new StringBuffer(""); //$NON-NLS-1$

        try {
            for (;;) {
                line = reader.readLine();

                logMessage(line);

                // A null line means the server closed the control connection. The cached directory
                // and listing are cleared, state becomes disconnected, and type 0 is returned for
                // callers to treat as failure.
                if (line == null) {
                    remoteDirectory = ""; //$NON-NLS-1$
                    if (fileList != null)
                        if (!fileList.isEmpty())
                            fileList.removeAllElements();
                    state = STATE_DISCONNECTED;
                    return new FtpReply(0, ""); //$NON-NLS-1$
                }

                // The text keeps the status code of every line and a trailing newline, which
                // parsers such as enterPassiveMode and updateRemoteDirectory have to tolerate.
                replyText.append(line + "\n"); //$NON-NLS-1$

                if (isReplyComplete(line))
                    break;
            }
        }
        catch (IOException e) {
            // An I/O error, including a read timeout when timeout is non-zero, is handled exactly
            // like end of stream.
            logException(e);
            remoteDirectory = ""; //$NON-NLS-1$
            if (fileList != null)
                if (!fileList.isEmpty())
                    fileList.removeAllElements();
            state = STATE_DISCONNECTED;
            return new FtpReply(0, ""); //$NON-NLS-1$
        }
        catch (Exception e) {
            // Any other exception also returns type 0, but leaves state and the caches unchanged.
            logException(e);
            return new FtpReply(0, ""); //$NON-NLS-1$
        }
        // Only the first digit of the final line becomes the type, so '250 OK' gives 2. line holds
        // that final line because the loop breaks right after accepting it.
        return new FtpReply(Integer.parseInt(line.substring(0, 1)), replyText.toString());
    }


    /**
     * Determines if FTP reply is complete. It is a helper method for
     * readReply.
     * 
     * @param reply
     *            Last line of FTP reply
     * 
     * @return <code>true</code> if the FTP reply is complete, <code>false</code> otherwise
     * 
     * @see #readReply
     */
    protected boolean isReplyComplete(String reply) {

        // A final line is three digits followed by a space. A line such as '230-' marks a
        // continuation, and lines inside a multi-line reply that start with text also continue it.
        // Lines shorter than four characters never end a reply.
        if ((reply != null) && (reply.length() >= 4) && Character.isDigit(reply.charAt(0))
                && Character.isDigit(reply.charAt(1)) && Character.isDigit(reply.charAt(2)) && (reply.charAt(3) == ' '))
            return true;
        else
            return false;
    }


    /**
     * Sends command to FTP server.
     * 
     * @param command
     *            command to be executed
     * 
     * @return instance of FtpReply class which contains the result of the operation
     */
    protected FtpReply sendCommand(String command) {

        // A null argument makes formatCommand send the bare command followed by CRLF.
        return sendCommandWithArg(command, null);
    }


    /**
     * Sends command with one argument to FTP server.
     * 
     * @param command
     *            command to be executed
     * @param param
     *            Parameter of the command (if it is null, it is not sent)
     * @return instance of FtpReply class which contains the result of the operation
     */
    protected FtpReply sendCommandWithArg(String command, String param) {

        String cmd;

        // The line is flushed before reading, because the server replies only after it receives
        // the whole command; without the flush, readReply would block.
        cmd = formatCommand(command, param);

        writer.print(cmd);
        writer.flush();

        // With debug on, the logged line includes arguments such as the password sent with PASS.
        logMessage(cmd);

        return readReply();
    }


    /**
     * Formats command prior to sending to FTP server
     * 
     * @param command
     *            command to be executed
     * @param param
     *            Parameter of the command (if it is null, it is not sent)
     * 
     * @return Formatted command
     */
    protected String formatCommand(String command, String param) {

        // FTP commands end with CRLF. ('CWD', 'pub') becomes 'CWD pub\r\n', and an empty param
        // still adds the space, giving 'CWD \r\n'.
        if (param == null)
            return (command + "\r\n"); //$NON-NLS-1$

        // A CR or LF inside param would end the line early and make the rest a second command
        // line, so such arguments are rejected before anything is written.
        if ((param.indexOf('\r') >= 0) || (param.indexOf('\n') >= 0))
            throw new IllegalArgumentException("Line break in command argument."); //$NON-NLS-1$

        return (command + " " + param + "\r\n"); //$NON-NLS-1$  //$NON-NLS-2$
    }


    /**
     * Determines type of FTP server operating system.
     */
    protected void detectSystemType() throws FtpException2 {

        checkLoggedIn();

        FtpReply reply = sendCommandWithArg(
                "SYST", //$NON-NLS-1$
                null);

        // systemType starts as the whole reply text, code and newline included, and becomes a
        // keyword if the upper-cased text contains one. The checks run in the order MVS, VM,
        // OS/400, WINDOWS, and later matches win: text containing both MVS and WINDOWS ends as
        // WINDOWS. Text with no keyword keeps the raw reply, which parseFileList handles with its
        // Unix branch.
        if (reply.getType() == FtpReply.TYPE_TWO) {
            systemType = reply.getText();

            systemType = (reply.getText().toUpperCase().indexOf("MVS") < 0) ? systemType //$NON-NLS-1$
                    : "MVS"; //$NON-NLS-1$

            systemType = (reply.getText().toUpperCase().indexOf("VM") < 0) ? systemType //$NON-NLS-1$
                    : "VM"; //$NON-NLS-1$

            systemType = (reply.getText().toUpperCase().indexOf("OS/400") < 0) ? systemType //$NON-NLS-1$
                    : "OS/400"; //$NON-NLS-1$

            systemType = (reply.getText().toUpperCase().indexOf("WINDOWS") < 0) ? systemType //$NON-NLS-1$
                    : "WINDOWS"; //$NON-NLS-1$
        }
        else
            throw new FtpException2(resourceManager.format(
                    "FTPE-17", //$NON-NLS-1$
                    "SYST"), //$NON-NLS-1$
                    reply);
    }


    /**
     * Updates remote directory.
     * 
     * @see #getRemoteDirectory()
     */
    protected void updateRemoteDirectory() throws FtpException2 {

        checkLoggedIn();

        FtpReply reply = sendCommandWithArg(
                "PWD", //$NON-NLS-1$
                null);

        // PWD replies quote the path, so the text is split on double quotes and the second piece
        // is taken. For '257 "/pub" is current directory' the pieces are '257 ', '/pub' and the
        // rest, giving '/pub'. Fewer than two pieces leave remoteDirectory empty.
        if (reply.getType() == FtpReply.TYPE_TWO) {
            StringTokenizer st = new StringTokenizer(
                    reply.getText(), "\"");

            if (st.countTokens() < 2) {
                remoteDirectory = ""; //$NON-NLS-1$
                return;
            }
            st.nextToken();
            remoteDirectory = st.nextToken();
        }
        else
            throw new FtpException2(resourceManager.format(
                    "FTPE-17", //$NON-NLS-1$
                    "PWD"), //$NON-NLS-1$
                    reply);
    }


    /**
     * Tests if restartable file facilities are supported.
     */
    protected void checkRestartSupport() throws FtpException2 {

        checkLoggedIn();

        // REST 0 is a probe: a type-three reply means the server accepts restart offsets, and ABOR
        // is then sent so no restart marker stays pending. restartSupported later decides whether
        // a failed download tries to resume.
        FtpReply reply = sendCommandWithArg(
                "REST", //$NON-NLS-1$
                "0"); //$NON-NLS-1$
        if (reply.getType() == FtpReply.TYPE_THREE) {
            sendCommandWithArg(
                    "ABOR", //$NON-NLS-1$
                    null);

            restartSupported = true;
            logMessage("Restartable feature is able"); //$NON-NLS-1$
        }
        else {
            restartSupported = false;
            logMessage("Restartable feature is disable"); //$NON-NLS-1$
        }
    }


    /**
     * Sets PASSIVE mode.
     * 
     * @param value
     *            new PASSIVE mode value
     */
    protected void setPassiveMode(boolean value) {

        passiveMode = value;
    }


    /**
     * Retrieves list of files in the current remote directory
     * 
     * @throws FtpException2
     */
    protected void listRemoteFiles() throws FtpException2 {

        // The result is built in a local Vector and assigned to fileList only at the end, so a
        // failure partway through leaves the previous cache in place.
        checkLoggedIn();

        Vector fileListLocal = null;

        if (!passiveMode) {
            ServerSocket ftpServerSocket = null;
            Socket ftpDataSocket = null;

            try {
                // Same listener setup as active downloads: a system-chosen port on localAddress,
                // with accept limited by timeout when it is non-zero.
                ftpServerSocket = new ServerSocket(0, 50, localAddress);

                if (timeout != 0)
                    ftpServerSocket.setSoTimeout(timeout);
            }
            catch (IOException e) {
                logException(e);

                throw new FtpException2(resourceManager.format(
                        "FTPE-17", //$NON-NLS-1$
                        "LIST")); //$NON-NLS-1$
            }
            sendPortCommand(ftpServerSocket);

            // LIST is sent without an argument, so the current remote directory is listed.
            FtpReply reply = sendCommand("LIST"); //$NON-NLS-1$

            if (reply.getType() == FtpReply.TYPE_ONE) {
                BufferedReader dataIn = null;

                try {
                    ftpDataSocket = ftpServerSocket.accept();
                }
                catch (IOException e) {
                    logException(e);

                    throw new FtpException2();
                }
                try {
                    dataIn = new BufferedReader(new InputStreamReader(ftpDataSocket.getInputStream()));
                    // The listing is read to end of stream, which comes when the server closes the
                    // data connection. All sockets are closed before the completion reply is read.
                    fileListLocal = parseFileList(dataIn, systemType);
                    dataIn.close();
                    ftpDataSocket.close();
                    ftpServerSocket.close();

                    // Completion reply for LIST, read but not checked.
                    reply = readReply();
                }
                catch (IOException e) {
                    logException(e);
                    throw new FtpException2(resourceManager.format(
                            "FTPE-17", //$NON-NLS-1$
                            "LIST")); //$NON-NLS-1$
                }
            }
            else {
                // A refused active LIST switches the client to passive mode and lists again. The
                // retry takes the passive branch, which never recurses, so there is at most one
                // retry. Passive mode stays on for later operations until setupSession runs again.
                try {
                    ftpServerSocket.close();
                }
                catch (IOException e) {
                    logException(e);
                    throw new FtpException2(resourceManager.format(
                            "FTPE-17", //$NON-NLS-1$
                            "LIST")); //$NON-NLS-1$
                }

                logMessage("ERROR: Could not get file list"); //$NON-NLS-1$
                logMessage("Trying to list files in PASSIVE mode. This might take some time"); //$NON-NLS-1$
                setPassiveMode(true);

                listRemoteFiles();
                return;
            }
        }
        else {
            // PASV is sent for every passive listing, because each data connection uses a port the
            // server hands out for that transfer.
            enterPassiveMode();

            Socket ftpDataSocket = null;
            try {
                // Any exception while connecting, not only an I/O error, is reported as a LIST
                // failure.
                ftpDataSocket = new Socket(host, dataPort);
            }
            catch (Exception e) {
                logException(e);

                throw new FtpException2(resourceManager.format(
                        "FTPE-17", //$NON-NLS-1$
                        "LIST")); //$NON-NLS-1$
            }
            FtpReply reply = sendCommandWithArg(
                    "LIST", //$NON-NLS-1$
                    null);

            // A refused LIST closes the already-open data socket and attaches the reply to the
            // exception.
            if (reply.getType() != FtpReply.TYPE_ONE) {
                try {
                    ftpDataSocket.close();
                }
                catch (IOException e) {
                    logException(e);

                    throw new FtpException2(resourceManager.format(
                            "FTPE-17", //$NON-NLS-1$
                            "LIST")); //$NON-NLS-1$
                }
                throw new FtpException2(resourceManager.format(
                        "FTPE-17", //$NON-NLS-1$
                        "LIST"), //$NON-NLS-1$
                        reply);
            }
            BufferedReader dataIn = null;

            try {
                dataIn = new BufferedReader(new InputStreamReader(ftpDataSocket.getInputStream()));
                fileListLocal = parseFileList(dataIn, systemType);
                dataIn.close();
                ftpDataSocket.close();

                reply = readReply();
            }
            catch (IOException e) {
                logException(e);

                throw new FtpException2(resourceManager.format(
                        "FTPE-17", //$NON-NLS-1$
                        "LIST")); //$NON-NLS-1$
            }

        }
        fileList = fileListLocal;
    }


    /**
     * Sends PORT command
     * 
     * @param ftpServerSocket
     *            Ftp server socket waiting for FTP data connection
     */
    protected void sendPortCommand(ServerSocket ftpServerSocket) throws FtpException2 {

        checkLoggedIn();

        FtpReply reply;

        // The server must answer PORT with type two before RETR, STOR or LIST can use the
        // advertised listener.
        reply = sendCommandWithArg(
                "PORT", //$NON-NLS-1$
                formatPortArgument(ftpServerSocket));
        if (reply.getType() != FtpReply.TYPE_TWO)
            throw new FtpException2(resourceManager.format(
                    "FTPE-17", //$NON-NLS-1$
                    "PORT"), //$NON-NLS-1$
                    reply);
    }


    /**
     * Formats PORT command's argument.
     * 
     * @param serverSocket
     *            server socket waiting for FTP data connection
     * 
     * @return String representation of IP address and port number of the serverSocket socket in the standard form used for
     *         PORT command argument
     */
    private String formatPortArgument(ServerSocket serverSocket) {

        // The argument is six decimal numbers: four address bytes, then the port's high and low
        // bytes. For port 5001 the last two are 19 and 137, because 5001 = 19 * 256 + 137.
        int localPort = serverSocket.getLocalPort();
        try {
            // getLocalHost is called only to detect a failure and its result is discarded. On
            // failure an empty string is returned, and PORT is then sent with no address.
            InetAddress.getLocalHost();
        }
        catch (UnknownHostException e) {
            logException(e);
            return ""; //$NON-NLS-1$
        }

        // The address comes from the listening socket, which was bound to localAddress. Only the
        // first four bytes are read, so the bound address is expected to be IPv4.
        byte ipAddress[] = serverSocket.getInetAddress().getAddress();
        short ipAddressShortArray[] = new short[4];

        for (int i = 0; i <= 3; i++) {
            // Bytes are signed, so values below 0 get 256 added: -64 becomes 192.
            ipAddressShortArray[i] = ipAddress[i];
            if (ipAddressShortArray[i] < 0)
                ipAddressShortArray[i] += 256;
        }

        // localPort & 0xFF00 shifted right by 8 gives the high byte, and localPort & 0xFF gives
        // the low byte. The server rebuilds the port as high * 256 + low.
        return ipAddressShortArray[0] + ","
                + ipAddressShortArray[1] + ","
                + ipAddressShortArray[2] + ","
                + ipAddressShortArray[3] + ","
                + ((localPort & 0xFF00) >> 8) + ","
                + (localPort & 0xFF);
    }


    /**
     * Obtains file list from the given BufferedReader instance. Parsing depends on systemType parameter.
     * 
     * @param dataIn
     *            BufferedReader with file list data
     * @param systemType
     *            System type
     * 
     * @return vector of FileInfo objects extracted from dataIn
     */
    private Vector parseFileList(BufferedReader dataIn, String systemType) {

        // Each line that is not skipped adds one entry, even when its parser fails. The Unix, MVS
        // and VM parsers return an empty FileInfo on failure, while the OS/400 and Windows parsers
        // let NoSuchElementException escape, and this method does not catch it.
        Vector fileListLocal = new Vector();
        FileInfo file = null;
        String line = null;
        boolean finishedListing = false;

        try {
            // systemType holds one of the keywords set by detectSystemType, or any other text,
            // which falls through to the Unix branch.
            if (systemType.equals("VM")) { //$NON-NLS-1$

                while (!finishedListing) {
                    line = dataIn.readLine();
                    if (line == null) {
                        finishedListing = true;
                        continue;
                    }
                    file = parseVmLine(line);
                    fileListLocal.addElement(file);
                }
            }
            else if (systemType.equals("MVS")) { //$NON-NLS-1$
                while (!finishedListing) {
                    line = dataIn.readLine();
                    if (line == null) {
                        finishedListing = true;
                        continue;
                    }
                    // Lines that start with VOLUME, ignoring leading spaces and case, are skipped
                    // as a header.
                    if (line.trim().toUpperCase().startsWith("VOLUME"))
                        continue;
                    file = parseMvsLine(line);
                    fileListLocal.addElement(file);
                }
            }
            else if (systemType.equals("OS/400")) //$NON-NLS-1$
            {

                while (!finishedListing) {
                    line = dataIn.readLine();
                    if (line == null) {
                        finishedListing = true;
                        continue;
                    }
                    file = parseOs400Line(line);
                    fileListLocal.addElement(file);
                }
            }
            else if (systemType.equals("WINDOWS")) { //$NON-NLS-1$

                while (!finishedListing) {
                    line = dataIn.readLine();
                    if (line == null) {
                        finishedListing = true;
                        continue;
                    }
                    file = parseWindowsLine(line);
                    fileListLocal.addElement(file);
                }
            }
            else {

                while (!finishedListing) {
                    line = dataIn.readLine();

                    if (line == null) {
                        finishedListing = true;
                        continue;
                    }
                    // Lines starting with 'total' are the block-count summary that ls prints
                    // first, so they are skipped.
                    if (!line.startsWith("total")) {
                        file = parseUnixLine(line);
                        fileListLocal.addElement(file);
                    }
                }
            }
        }
        catch (IOException e) {
            // A read error ends the listing early, and the entries parsed so far are returned.
            logException(e);
        }
        return fileListLocal;
    }


    /**
     * Creates new instance of FileInfo object and fill with data
     * 
     * @param fileName
     *            name of file
     * @param dir
     *            local directory
     * 
     * @return FileInfo instance
     */
    public FileInfo makeLocalFileInfo(String fileName, String dir) {

        // Fields are filled by position, not by their names: owner receives the file size in
        // bytes, path the month and day, and date the time of day. The directory flag is true for
        // regular files.
        FileInfo file = new FileInfo();
        File localFile = new File(dir, fileName);
        file.setName(fileName);
        file.setDirectory(localFile.isFile());
        file.setOwner(Long.toString(localFile.length()));
        // Date.toString yields weekday, month, day, time, zone and year separated by spaces, so
        // tokens two and three form path and token four is the time. For a missing file,
        // lastModified returns 0, which still yields a string in this format.
        StringTokenizer tok = new StringTokenizer(new Date(localFile.lastModified()).toString());
        // skip the day of the week
        tok.nextToken();

        // month and day of month
        file.setPath(tok.nextToken() + " " + tok.nextToken()); //$NON-NLS-1$
        // time of day
        file.setDate(tok.nextToken());

        return file;
    }


    /**
     * Parses MVS file type information from a string.
     * 
     * @param lsLine
     *            String containing file type information
     * 
     * @return FileInfo object
     */
    public FileInfo parseMvsLine(String lsLine) {

        // Any missing token or other error ends in the catch at the bottom, which returns an empty
        // FileInfo. The directory flag starts true and is set false for migrated,
        // unrecognized-device, three-token and two-token lines.
        FileInfo fileInfo = new FileInfo();

        try {
            StringTokenizer pst = new StringTokenizer(lsLine);
            fileInfo.setDirectory(true);
            // The first token is consumed so that the next one read is the device column.
            String volume = pst.nextToken();
            String addins = ""; //$NON-NLS-1$
            String member = ""; //$NON-NLS-1$
            String refer = ""; //$NON-NLS-1$
            String date = ""; //$NON-NLS-1$
            String _VM = ""; //$NON-NLS-1$
            String VL = "0"; //$NON-NLS-1$
            String DB = ""; //$NON-NLS-1$
            int BS = 0;

            // A line starting with MIGRATED yields only a name, taken from its second token.
            if (lsLine.toUpperCase().startsWith("MIGRATED")) {
                fileInfo.setDirectory(false);
                fileInfo.setName(pst.nextToken());
                return fileInfo;
            }
            // 3380 and 3390 assign BS and continue, and Tape continues with BS still 0. Any other
            // device value ends parsing with owner TAPE and the third token as the name.
            String device = pst.nextToken();
            if (device.equals("3380")) {
                BS = 49152;
            }
            else if (device.equals("3390")) {
                BS = 53248;
            }
            else if (!device.equals("Tape")) {
                fileInfo.setDirectory(false);
                fileInfo.setOwner("TAPE"); //$NON-NLS-1$
                fileInfo.setName(pst.nextToken());

                return fileInfo;
            }

            // Counts from here are of the tokens left after volume and device. Three left on a
            // Tape line give the name from the first of them; three left on another line mark
            // owner DIR.
            if (pst.countTokens() == 3 && device.equals("Tape")) {
                fileInfo.setName(pst.nextToken());
                return fileInfo;
            }
            if (pst.countTokens() == 3) {
                fileInfo.setDirectory(false);
                fileInfo.setOwner("DIR"); //$NON-NLS-1$
                fileInfo.setName(pst.nextToken());
                return fileInfo;
            }
            if (device.equals("Tape")) {
            }

            // Two tokens left: the first is skipped and the second becomes the name.
            if (pst.countTokens() == 2) {
                refer = pst.nextToken();
                fileInfo.setDirectory(false);
                fileInfo.setName(pst.nextToken());
                return fileInfo;
            }
            // Otherwise the first remaining token becomes path. Seven more after it: two are
            // skipped, then four more, and the last is the name. Six more: one is skipped, then
            // the same four, and the name. A ten-token line with device 3390 gives path from the
            // third token and the name from the tenth.
            fileInfo.setPath(pst.nextToken());
            fileInfo.setDate(""); //$NON-NLS-1$
            if (pst.countTokens() == 7) {
                _VM = pst.nextToken();
                VL = _VM;
                addins = pst.nextToken();
            }
            else if (pst.countTokens() == 6) {
                _VM = pst.nextToken();
                // substring throws when this token has fewer than five characters, and the catch
                // then returns an empty FileInfo.
                VL = _VM.substring(_VM.length() - 5);
            }
            else {
                // Any other count returns with only path and an empty date set.
                return fileInfo;
            }
            fileInfo.setOwner("0000"); //$NON-NLS-1$
            refer = pst.nextToken();
            member = pst.nextToken();
            member = pst.nextToken();
            DB = pst.nextToken();
            fileInfo.setName(pst.nextToken());
        }
        catch (Throwable t) {
            fileInfo = new FileInfo();
        }
        return fileInfo;
    }


    /**
     * Parses a string in ls format for its constituent file type information
     * 
     * @param lsLine
     *            String containing file type information
     * 
     * @return FileInfo object
     */
    public FileInfo parseUnixLine(String lsLine) {

        // Expected column order: permissions, links, owner, group, size, month, day, time or year,
        // name.
        FileInfo fileInfo = new FileInfo();
        boolean notNumber = false;
        StringTokenizer pst = null;

        try {
            pst = new StringTokenizer(lsLine);

            // parse the permissions string
            String token = pst.nextToken();

            // The directory flag is set false for 'd' entries and true for '-' entries; other type
            // letters keep the FileInfo default. Code that reads isDirectory on these results has
            // to follow this convention.
            char type = token.charAt(0);
            if (type == 'd')
                fileInfo.setDirectory(false);
            else if (type == '-') fileInfo.setDirectory(true);

            // skip the number of links and the owner
            pst.nextToken();
            pst.nextToken();

            // group and sizeText are the fourth and fifth tokens. If the fifth is not an integer,
            // the listing has no group column, so the fourth token is really the size and the
            // fifth is the month. A line whose fourth token is 1234 and whose fifth is a month
            // name gets owner 1234.
            String group = pst.nextToken();
            String sizeText = pst.nextToken();
            try {
                Integer.parseInt(sizeText);
            }
            catch (RuntimeException e) {
                // Not a number: the group column is missing and the previous token is the size
                notNumber = true;
            }

            if (notNumber) {
                fileInfo.setOwner(group);
            }
            else {
                fileInfo.setOwner(sizeText);
            }

            // 'd' entries end with owner DIR, which replaces the size stored just above.
            if (!fileInfo.isDirectory()) fileInfo.setOwner("DIR"); //$NON-NLS-1$

            // get the month
            String month;
            if (notNumber)
                month = sizeText;
            else
                month = pst.nextToken();

            // get the date
            fileInfo.setPath(month + "  " + pst.nextToken()); //$NON-NLS-1$
            // get the time
            StringTokenizer st = new StringTokenizer(pst.nextToken(), ":"); //$NON-NLS-1$
            // The time column is split on ':'. 'hh:mm' is kept as is, and anything else, such as a
            // year, becomes '00:00'.
            token = ""; //$NON-NLS-1$
            if (st.countTokens() == 2) {

                token = st.nextToken() + ":" + st.nextToken();   //$NON-NLS-1$
            }
            else
                token = "00:00"; //$NON-NLS-1$
            fileInfo.setDate(token);
            // get the file name / symlink
            token = pst.nextToken(""); //$NON-NLS-1$
            // nextToken with an empty delimiter set returns the rest of the line, including the
            // separator before the name. substring(1) drops one character and trim removes the
            // rest, so names with inner spaces survive.
            token = token.substring(1);
            token = token.trim();
            // if symlink, then get the real file name
            if (token.indexOf("->") >= 0) //$NON-NLS-1$
            {
                // For a symlink shown as 'link -> target', only the text before '->' is kept. The
                // loop then removes trailing '-' characters, each time dropping the character
                // before it too, and trim leaves 'link'.
                token = token.substring(
                        0,
                        token.indexOf("->")); //$NON-NLS-1$
                int i = token.length() - 1;
                while (i > 0) {
                    if (token.charAt(i) == '-') {
                        token = token.substring(0, i - 1);
                        i--;
                    }
                    else
                        break;
                }
                token = token.trim();
            }
            fileInfo.setName(token);
        }
        catch (Throwable t) {
            // Parsing failures yield an empty FileInfo rather than an exception, so one bad line
            // does not stop the listing.
            fileInfo = new FileInfo();
        }

        return fileInfo;
    }


    /**
     * Parses an output of LIST command for vm file information.
     * 
     * @param line
     *            output of LIST command
     * 
     * @return FileInfo object
     */
    private FileInfo parseVmLine(String line) {

        FileInfo fileInfo = new FileInfo();
        StringTokenizer tokenizer = null;

        try {
            // Tokens by position: name is the first two joined with '.', owner the fourth, path
            // the seventh and date the eighth, while the third, fifth and sixth are skipped. For
            // 'A B C D E F G H' that gives name A.B, owner D, path G and date H. The directory
            // flag is true for every line.
            tokenizer = new StringTokenizer(line);
            fileInfo.setDirectory(true);
            fileInfo.setName(tokenizer.nextToken() + "." + tokenizer.nextToken()); //$NON-NLS-1$
            tokenizer.nextToken();
            fileInfo.setOwner(tokenizer.nextToken());
            tokenizer.nextToken();
            tokenizer.nextToken();
            fileInfo.setPath(tokenizer.nextToken());
            fileInfo.setDate(tokenizer.nextToken());
        }
        catch (Throwable t) {
            fileInfo = new FileInfo();
        }

        return fileInfo;
    }


    /**
     * Parses an output of LIST command for OS/400 file information.
     * 
     * @param line
     *            output of LIST command
     * 
     * @return FileInfo object
     */
    private FileInfo parseOs400Line(String line) {

        // This parser has no catch, so a line with too few tokens throws NoSuchElementException to
        // the caller.
        FileInfo fileInfo = new FileInfo();
        StringTokenizer pst = new StringTokenizer(line);
        pst.nextToken();
        String token = pst.nextToken();
        // A second token of *MEM marks a member line whose third token is the name. Otherwise the
        // second token is owner, the third path, the fourth date, the fifth is skipped and the
        // sixth is the name.
        if (token.equals("*MEM")) {
            fileInfo.setName(pst.nextToken());
            return fileInfo;
        }
        fileInfo.setOwner(token);
        fileInfo.setPath(pst.nextToken());
        fileInfo.setDate(pst.nextToken());
        pst.nextToken();
        fileInfo.setName(pst.nextToken());

        return fileInfo;
    }


    /**
     * Parses an output of LIST command for Windows file information.
     * 
     * @param line
     *            output of LIST command
     * 
     * @return FileInfo object
     */
    private FileInfo parseWindowsLine(String line) {

        // Expected layout: date, time, then either <DIR> or a size, then the name. <DIR> sets the
        // directory flag false; a size sets it true and is stored as owner.
        FileInfo fileInfo = new FileInfo();
        StringTokenizer pst = new StringTokenizer(line);
        fileInfo.setPath(pst.nextToken());
        fileInfo.setDate(pst.nextToken());
        String type = pst.nextToken();
        if (type.equalsIgnoreCase("<DIR>")) //$NON-NLS-1$
            fileInfo.setDirectory(false);
        else {
            fileInfo.setDirectory(true);
            fileInfo.setOwner(type);
        }
        // The rest of the line is taken whole, so names containing spaces are kept. A line with
        // fewer than four tokens throws NoSuchElementException, which is not caught here.
        fileInfo.setName(pst.nextToken("").trim());

        return fileInfo;
    }


    /**
     * Sends PASV command.
     */
    public void enterPassiveMode() throws FtpException2 {

        checkLoggedIn();

        FtpReply reply = sendCommandWithArg(
                "PASV", //$NON-NLS-1$
                null);

        // passiveMode becomes true as soon as PASV succeeds, so any caller that sends PASV leaves
        // the client in passive mode.
        if (reply.getType() == FtpReply.TYPE_TWO) {
            passiveMode = true;

            // The text is split on commas and the first four pieces skipped. For '227 Entering
            // Passive Mode (h1,h2,h3,h4,19,137)', the first piece holds the prefix and h1, so
            // pieces five and six are 19 and '137)'.
            StringTokenizer st = new StringTokenizer(
                    reply.getText(), ",");

            for (int i = 0; i < 4; i++) {
                st.nextToken();
            }
            int portHighByte = Integer.parseInt(st.nextToken());

            String portNumStr = st.nextToken();

            // The low byte may carry the closing parenthesis, or the newline readReply appends;
            // either is removed before parsing. A non-numeric piece throws NumberFormatException.
            int parPos = portNumStr.indexOf(")"); //$NON-NLS-1$
            int portLowByte;
            if (parPos != -1) {
                portLowByte = Integer.parseInt(portNumStr.substring(0, parPos));
            }
            else
                portLowByte = Integer.parseInt(portNumStr.trim());

            // For the example, dataPort = 19 * 256 + 137 = 5001. The four address pieces are not
            // used, because data sockets connect to host.
            dataPort = portHighByte * 256 + portLowByte;
        }
        else
            throw new FtpException2(resourceManager.format(
                    "FTPE-17", //$NON-NLS-1$
                    "LIST"), //$NON-NLS-1$
                    reply);
    }


    /**
     * Tries to resume download operation to output stream.
     * 
     * @param dataOut
     *            output stream to transfer data to
     * @param oldRemoteDirectory
     *            remote directory at the time the transfer was interrupted
     * @param fileName
     *            name of file to be downloaded
     * 
     * @throws FtpException2
     */
    private void resumeDownloadToStream(DataOutputStream dataOut, String oldRemoteDirectory, String fileName)
            throws FtpException2 {

        // All three socket variables are null on the first pass, so the closes at the top of the
        // loop throw NullPointerException there, which is only logged.
        ServerSocket ftpSrvSocket = null;
        Socket ftpPasSocket = null;
        Socket ftpDataSocket = null;

        // Each attempt rebuilds the whole session: QUIT and close, then connect, login and CWD to
        // the saved directory, then a restarted RETR. attempt keeps the pass number for download
        // to check afterwards. Exceptions from connect, login or changeDirectory are not caught
        // and end the retries.
        for (int ii = 1; ii <= maxAttempts; ii++) {
            attempt = ii;
            disconnect();
            try {
                ftpSrvSocket.close();
            }
            catch (Throwable t) {
                logException(t);
            }
            try {
                ftpDataSocket.close();
            }
            catch (Throwable t) {
                logException(t);
            }
            try {
                ftpPasSocket.close();
            }
            catch (Throwable t) {
                logException(t);
            }

            connect(host, port);
            login(user, password);
            changeDirectory(oldRemoteDirectory);
            // login runs setupSession, which sets passiveMode false unless both SOCKS system
            // properties are set, so that reset decides which branch runs below.
            if (state == STATE_LOGGED_IN) {
                if (!passiveMode) {
                    try {
                        ftpSrvSocket = new ServerSocket(0, 50, localAddress);

                        if (timeout != 0)
                            ftpSrvSocket.setSoTimeout(timeout);
                    }
                    catch (IOException e) {
                        logException(e);

                        continue;
                    }
                    // PORT comes before REST and RETR, in the same order as the first attempt.
                    sendPortCommand(ftpSrvSocket);
                    // REST asks the server to start at byte bytesTransferred: with 3072 bytes
                    // already written, it resumes at byte 3072. A reply other than type three
                    // closes the listener and moves to the next attempt.
                    FtpReply reply = sendCommandWithArg(
                            "REST", //$NON-NLS-1$
                            String.valueOf(bytesTransferred));

                    if (reply.getType() != FtpReply.TYPE_THREE) {
                        try {
                            ftpSrvSocket.close();
                        }
                        catch (IOException e) {
                            logException(e);
                        }
                        continue;
                    }

                    reply = sendCommandWithArg(
                            "RETR", //$NON-NLS-1$
                            fileName);

                    // A refused RETR ends the retries at once, with the reply attached. Leftover
                    // sockets are closed first, and failures on null ones are only logged.
                    if (reply.getType() != FtpReply.TYPE_ONE) {
                        try {
                            ftpSrvSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        try {
                            ftpDataSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        try {
                            ftpPasSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        throw new FtpException2(resourceManager.format(
                                "FTPE-13", //$NON-NLS-1$
                                fileName),
                                reply);
                    }
                    try {
                        ftpDataSocket = ftpSrvSocket.accept();
                        if (timeout != 0)
                            ftpDataSocket.setSoTimeout(timeout);
                    }
                    catch (IOException e) {
                        logException(e);

                        throw new FtpException2(resourceManager.format(
                                "FTPE-13", //$NON-NLS-1$
                                fileName));
                    }
                    try {
                        InputStream ftpRemoteInputStream = ftpDataSocket.getInputStream();
                        byte data[] = new byte[1024];
                        int count = 0;

                        try {
                            // Bytes are appended to the caller's stream and added to
                            // bytesTransferred, so a further failure resumes from the new total.
                            // No MVS translation happens here, and download calls this only for
                            // non-MVS servers.
                            while ((count = ftpRemoteInputStream.read(data)) != -1) {
                                try {
                                    dataOut.write(data, 0, count);
                                }
                                catch (IOException e) {
                                    logException(e);

                                    dataOut.close();
                                    throw new FtpException2(resourceManager.format(
                                            "FTPE-13", //$NON-NLS-1$
                                            fileName));
                                }
                                bytesTransferred += count;
                            }
                            // A complete read closes the data sockets and returns. The RETR
                            // completion reply is left on the control connection for download to
                            // read.
                            ftpDataSocket.close();
                            ftpSrvSocket.close();
                            return;
                        }
                        catch (IOException e) {
                            // A read failure falls through to the next attempt, with
                            // bytesTransferred already updated.
                            logException(e);
                        }
                    }
                    catch (IOException e) {
                        logException(e);
                    }

                }
                else {
                    // PASV is sent again on the new session, because the earlier data port
                    // belonged to the dropped connection.
                    enterPassiveMode();
                    try {
                        ftpPasSocket = new Socket(host, dataPort);
                        if (timeout != 0)
                            ftpPasSocket.setSoTimeout(timeout);
                    }
                    catch (IOException e) {
                        logException(e);

                        continue;
                    }

                    FtpReply reply = sendCommandWithArg(
                            "REST", //$NON-NLS-1$
                            String.valueOf(bytesTransferred));

                    // A refused REST moves to the next attempt without closing the passive socket
                    // here; the top of the next pass closes it.
                    if (reply.getType() != FtpReply.TYPE_THREE) {
                        continue;
                    }
                    reply = sendCommandWithArg(
                            "RETR", //$NON-NLS-1$
                            fileName);

                    if (reply.getType() != FtpReply.TYPE_ONE) {
                        try {
                            ftpSrvSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        try {
                            ftpDataSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        try {
                            ftpPasSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        throw new FtpException2(resourceManager.format(
                                "FTPE-13", //$NON-NLS-1$
                                fileName),
                                reply);
                    }
                    try {
                        InputStream ftpPasInputStream = ftpPasSocket.getInputStream();
                        byte data[] = new byte[1024];
                        int count = 0;

                        try {
                            while ((count = ftpPasInputStream.read(data)) != -1) {
                                try {
                                    dataOut.write(data, 0, count);
                                }
                                catch (IOException e) {
                                    logException(e);

                                    dataOut.close();
                                    throw new FtpException2(resourceManager.format(
                                            "FTPE-13", //$NON-NLS-1$
                                            fileName));
                                }
                                bytesTransferred += count;
                            }
                            ftpPasSocket.close();
                            return;
                        }
                        catch (IOException e) {
                            logException(e);
                        }
                    }
                    catch (IOException e) {
                        logException(e);
                    }
                }
            }
            else {
                try {
                    ftpPasSocket.close();
                }
                catch (IOException e) {
                    logException(e);

                    continue;
                }
            }
        }
        // After maxAttempts passes, 5 by default, fail without returning, the download is reported
        // as failed.
        throw new FtpException2(resourceManager.format(
                "FTPE-13", //$NON-NLS-1$
                fileName));
    }


    /**
     * Tries to resume download operation to file.
     * 
     * @param fileOut
     *            output file to transfer data to
     * @param oldRemoteDirectory
     *            remote directory at the time the transfer was interrupted
     * @param fileName
     *            name of file to be downloaded
     * 
     * @throws FtpException2
     */
    private void resumeDownloadToFile(RandomAccessFile fileOut, String oldRemoteDirectory, String fileName)
            throws FtpException2 {

        // Follows the same sequence per attempt as resumeDownloadToStream, but writes through the
        // RandomAccessFile, whose file pointer sits right after the bytes already written.
        ServerSocket ftpSrvSocket = null;
        Socket ftpPasSocket = null;
        Socket ftpDataSocket = null;

        for (int ii = 1; ii <= maxAttempts; ii++) {
            attempt = ii;
            disconnect();
            try {
                ftpSrvSocket.close();
            }
            catch (Throwable t) {
                logException(t);
            }
            try {
                ftpDataSocket.close();
            }
            catch (Throwable t) {
                logException(t);
            }
            try {
                ftpPasSocket.close();
            }
            catch (Throwable t) {
                logException(t);
            }

            connect(host, port);
            login(user, password);
            changeDirectory(oldRemoteDirectory);
            if (state == STATE_LOGGED_IN) {
                if (!passiveMode) {
                    try {
                        ftpSrvSocket = new ServerSocket(0, 50, localAddress);

                        if (timeout != 0)
                            ftpSrvSocket.setSoTimeout(timeout);
                    }
                    catch (IOException e) {
                        logException(e);

                        continue;
                    }
                    sendPortCommand(ftpSrvSocket);
                    FtpReply reply = sendCommandWithArg(
                            "REST", //$NON-NLS-1$
                            String.valueOf(bytesTransferred));

                    // In active mode, a refused REST ends the retries with FTPE-13 once the
                    // listener has closed. Only a failed close moves on to the next attempt.
                    if (reply.getType() != FtpReply.TYPE_THREE) {
                        try {
                            ftpSrvSocket.close();
                        }
                        catch (IOException e) {
                            logException(e);

                            continue;
                        }
                        throw new FtpException2(resourceManager.format(
                                "FTPE-13", //$NON-NLS-1$
                                fileName));
                    }
                    reply = sendCommandWithArg(
                            "RETR", //$NON-NLS-1$
                            fileName);

                    if (reply.getType() != FtpReply.TYPE_ONE) {
                        try {
                            ftpSrvSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        try {
                            ftpDataSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        try {
                            ftpPasSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        throw new FtpException2(resourceManager.format(
                                "FTPE-13", //$NON-NLS-1$
                                fileName),
                                reply);
                    }
                    try {
                        ftpDataSocket = ftpSrvSocket.accept();
                    }
                    catch (IOException e) {
                        logException(e);
                        throw new FtpException2();
                    }
                    try {
                        // The read timeout is applied to the accepted socket before its stream is
                        // read, so a stalled resume ends in the read handler below.
                        if (timeout != 0)
                            ftpDataSocket.setSoTimeout(timeout);

                        InputStream ftpRemoteInputStream = ftpDataSocket.getInputStream();
                        byte data[] = new byte[1024];
                        int count = 0;

                        try {
                            while ((count = ftpRemoteInputStream.read(data)) != -1) {
                                try {
                                    fileOut.write(data, 0, count);
                                }
                                catch (IOException e) {
                                    logException(e);
                                    fileOut.close();
                                    throw new FtpException2(resourceManager.format(
                                            "FTPE-13", //$NON-NLS-1$
                                            fileName));
                                }
                                bytesTransferred += count;
                            }
                            ftpDataSocket.close();
                            ftpSrvSocket.close();
                            return;
                        }
                        catch (IOException e) {
                            logException(e);
                        }
                    }
                    catch (IOException e) {
                        logException(e);
                    }
                }
                else {
                    enterPassiveMode();
                    try {
                        ftpPasSocket = new Socket(host, dataPort);
                        if (timeout != 0)
                            ftpPasSocket.setSoTimeout(timeout);
                    }
                    catch (IOException e) {
                        logException(e);

                        continue;
                    }
                    // Integer.toString gives the same decimal text as the String.valueOf used in
                    // the other branches.
                    FtpReply reply = sendCommandWithArg(
                            "REST", //$NON-NLS-1$
                            Integer.toString(bytesTransferred));
                    // A refused REST in passive mode closes the data socket and moves to the next
                    // attempt.
                    if (reply.getType() != FtpReply.TYPE_THREE) {
                        try {
                            ftpPasSocket.close();
                        }
                        catch (IOException e) {
                            logException(e);
                        }
                        continue;
                    }
                    reply = sendCommandWithArg(
                            "RETR", //$NON-NLS-1$
                            fileName);
                    if (reply.getType() != FtpReply.TYPE_ONE) {
                        try {
                            ftpSrvSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        try {
                            ftpDataSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        try {
                            ftpPasSocket.close();
                        }
                        catch (Throwable t) {
                            logException(t);
                        }
                        throw new FtpException2(resourceManager.format(
                                "FTPE-13", //$NON-NLS-1$
                                fileName),
                                reply);
                    }
                    try {
                        InputStream ftpPasInputStream = ftpPasSocket.getInputStream();
                        byte data[] = new byte[1024];
                        int count = 0;

                        try {
                            while ((count = ftpPasInputStream.read(data)) != -1) {
                                try {
                                    fileOut.write(data, 0, count);
                                }
                                catch (IOException e) {
                                    logException(e);

                                    fileOut.close();
                                    throw new FtpException2(resourceManager.format(
                                            "FTPE-13", //$NON-NLS-1$
                                            fileName));
                                }
                                bytesTransferred += count;
                            }
                            ftpPasSocket.close();
                            return;
                        }
                        catch (IOException e) {
                            logException(e);
                        }
                    }
                    catch (IOException e) {
                        logException(e);
                    }
                }
            }
            else {
                try {
                    ftpPasSocket.close();
                }
                catch (IOException e) {
                    logException(e);

                    continue;
                }
            }
        }
        // Same final failure as resumeDownloadToStream, once every attempt has been used.
        throw new FtpException2(resourceManager.format(
                "FTPE-13", //$NON-NLS-1$
                fileName));
    }


    /**
     * Sets up a new FTP session.
     */
    private void setupSession() throws FtpException2 {

        // Order matters: SYST first so systemType is known, then PWD, then the REST probe, then
        // TYPE with the mode chosen before login. Each of these needs the logged-in state, which
        // login sets before calling here.
        detectSystemType();
        updateRemoteDirectory();
        checkRestartSupport();

        setTransferMode(transferMode);
        // The Properties object uses the system properties as defaults, so getProperty falls back
        // to them. passiveMode is forced off when either SOCKS property is missing and left
        // unchanged when both are set.
        Properties systemProperties = new Properties(System.getProperties());
        String socksProxyHostName = systemProperties.getProperty("socksProxyHost"); //$NON-NLS-1$
        String socksProxyPortNum = systemProperties.getProperty("socksProxyPort"); //$NON-NLS-1$

        if ((socksProxyHostName == null) || (socksProxyPortNum == null))
            setPassiveMode(false);
    }


    /**
     * Makes sure client is logged into FTP server.
     * 
     * @throws FtpException
     *             if client is not logged in or not connected to FTP server
     */
    protected void checkLoggedIn() throws FtpException {

        // The connected-but-not-logged-in case gets its own message key, FTPE-2. A logged-in
        // client passes without effect.
        if (state == STATE_DISCONNECTED)
            throw new FtpException(resourceManager.getString("FTPE-1")); //$NON-NLS-1$
        else if (state == STATE_CONNECTED) throw new FtpException(resourceManager.getString("FTPE-2")); //$NON-NLS-1$
    }


    /**
     * Logs a string.
     */
    protected void logMessage(String str) {

        // Printed only in debug mode, to standard output. A null line passed from readReply prints
        // as 'null'.
        if (debug)
            System.out.println(str);
    }


    /**
     * Logs an exception.
     */
    protected void logException(Throwable t) {

        // Stack traces also go to standard output, and only in debug mode, so failures caught and
        // logged elsewhere leave no trace when debug is off.
        if (debug)
            t.printStackTrace(System.out);
    }
}
