/*
 * Stand-in for KFTC's smart-card library class kr.or.kftc.smartcard.SecurityToken (NFC IC-card
 * token; served by no registry). ICCardMgr only takes its simple name as a log tag.
 */
package kr.or.kftc.smartcard;

public class SecurityToken {
}
