/*
 * Converts between hex strings and framed messages. playLoadUart parses a UART frame from the hex
 * payload for the given source byte, wraps its message ID and data with cid in a ProMessage, and
 * returns the encoded bytes as lowercase hex. unPacket verifies a hex frame, decodes it as
 * Protocol_v04, parses its body as UartProtocol_02 and returns hex of the UART body followed by
 * six bytes of message data, or null if verification fails.
 */
package com.calretec.action.iot.dom;

import android.webkit.JavascriptInterface;

import com.calretec.action.http.ProMessage;
import com.calretec.action.http.ProMessageFactory;
import com.calretec.action.http.ProtocolFactory;
import com.calretec.action.http.Protocol_v04;
import com.calretec.action.iot.lib.SecurityUtils;
import com.calretec.action.iot.plugin.protocol.UartProtocol;
import com.calretec.action.iot.plugin.protocol.UartProtocolFactory;
import com.calretec.action.iot.plugin.protocol.UartProtocol_02;

public class IOTPlayUart {

    @JavascriptInterface
    public String playLoadUart(String payload, byte from, int cid){
        UartProtocol uart = UartProtocolFactory.create(from, SecurityUtils.hexToBytes(payload));
        String playload = SecurityUtils.toHexLower(ProtocolFactory.encode(ProMessageFactory.create(uart.getMsgId(), cid, uart.getData()),true));
        return playload;
    }

    @JavascriptInterface
    public String unPacket(String payload){
        byte[] bytes = SecurityUtils.hexToBytes(payload);
        boolean suc = ProtocolFactory.verify(bytes,true);
        if(suc){
            ProMessage p1 = ( ProMessage) new Protocol_v04(true,bytes).toMsg();
            UartProtocol uart = new UartProtocol_02().parse(p1.getBody());

            // 6 bytes taken from offset 14 of the message data are appended after the uart body
            byte[] ieiByte = new byte[6];
            // The message data must hold at least 20 bytes (offset 14 plus 6), or arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(p1.getData(),14,ieiByte,0,ieiByte.length);
            byte[] msg = new byte[ieiByte.length+uart.getBody().length];
            System.arraycopy(uart.getBody(),0,msg,0,uart.getBody().length);
            System.arraycopy(ieiByte,0,msg,uart.getBody().length,ieiByte.length);
            String payloads = SecurityUtils.toHexLower(msg);
            return payloads;

        }
        return null;
    }


}
