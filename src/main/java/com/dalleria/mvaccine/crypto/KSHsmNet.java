/*
 * Speaks a framed binary protocol over a socket to a remote host: requests come from builder
 * methods inherited from HsmProtocol, and replies are parsed back into that inherited state
 * (packetType, dataBlocks, extraData, responseData and others). Every exchange goes through
 * sendPacket and readPacket, which share one frame layout of type byte, 2-byte big-endian length
 * and payload. buildHeader opens the socket lazily and runs two certificate exchanges once per
 * connection; closeHsmSocket drops the socket and clears initialized so the next call reconnects
 * and repeats them. Several public operations catch exceptions and return negative status codes
 * instead, with IOException mapped to -101 and other exceptions to -1.
 */
package com.dalleria.mvaccine.crypto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class KSHsmNet extends HsmProtocol implements Parcelable {
   /**
    * Factory Android uses to rebuild instances from a Parcel.
    */
   public static final Creator CREATOR = new KSHsmNetCreator();
   private static final String EMPTY_STRING = "";
   /**
    * Overwritten by each constructor, so it refers to the most recently created client.
    */
   static KSHsmNet instance;
   /**
    * Public flag returned by shouldDoRelay; no method in this class assigns it.
    */
   public boolean doRelay;
   private String host = null;
   /**
    * True once buildHeader has finished both certificate exchanges on the current socket;
    * closeHsmSocket sets it back to false.
    */
   private boolean initialized;
   private int port;
   /**
    * Returned by getRelayCertificate; not assigned in this class.
    */
   private ValidityRecord relayCertificate;
   /**
    * Set by putSignature in cipherMode 1 once the file has passed EnvelopeValidator.
    */
   private String signatureCertPath;
   /**
    * Created on demand by buildHeader or isPurpose; null means no connection is open.
    */
   private SocketConnection socket = null;

   /**
    * Neither constructor connects; the socket is opened by the first call that needs it.
    */
   public KSHsmNet(String host, int port, Context context) {
      super(context);
      this.host = host;
      this.port = port;
      this.initialized = false;
      instance = this;
   }

   public KSHsmNet(String host, int port, String name, Context context) {
      super(name, context);
      this.host = host;
      this.port = port;
      this.initialized = false;
      instance = this;
   }

   /**
    * Reuses an existing socket, and on the first call per connection runs checkCertificate twice.
    * Only the second status decides success.
    */
   private void buildHeader() throws IOException, Exception, CryptoException {
      if (this.socket == null) {
         this.socket = new SocketConnection(this.host, this.port);
      } else {
         DebugLog.logDebug(SocketConnection.decodeString(""));
      }

      if (!this.initialized) {
         DebugLog.logDebug(MultiPrecisionMath.xorText(""));
         // The first status is only logged; even a negative value here does not stop the second
         // attempt.
         int firstStatus = this.checkCertificate();
         DebugLog.logDebug((new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(firstStatus).toString());
         DebugLog.logDebug(MultiPrecisionMath.xorText(""));
         int secondStatus = this.checkCertificate();
         DebugLog.logDebug((new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(secondStatus).toString());
         // Zero or negative, e.g. -101 when getEncryptedKey returns null, throws a CryptoException
         // carrying that status. initialized then stays false, so the next call retries both
         // exchanges.
         if (secondStatus <= 0) {
            throw new CryptoException(secondStatus);
         }
      } else {
         DebugLog.logDebug(SocketConnection.decodeString(""));
      }

      this.initialized = true;
   }

   /**
    * Sends the encrypted key as a type-1 packet and converts the reply with getResponseStatus.
    * Returns -101 without touching the socket when no key is available.
    */
   private int checkCertificate() throws IOException, Exception, CryptoException {
      byte[] request = this.getEncryptedKey();
      if (request == null) {
         return -101;
      } else {
         this.sendPacket(request, 1);
         return this.getResponseStatus(this.readPacket());
      }
   }

   // Stores the received certificate and key under a directory derived from the certificate, then wipes them from memory.
   private boolean getDeviceIdPadded() throws IOException {
      try {
         // The first record's secondary field picks the storage root: each literal it matches maps
         // to a fixed path, and any other value becomes a new subdirectory name.
         MessageText certText = new MessageText(this.keyBlob);
         String headerText = new String(certText.firstRecord.getSecondary());
         String basePath;
         if (headerText.equals("")) {
            basePath = "";
         } else if (headerText.equals("")) {
            basePath = "";
         } else if (headerText.equals("")) {
            basePath = "";
         } else if (headerText.equals("")) {
            basePath = "";
         } else if (headerText.equals("")) {
            basePath = "";
         } else if (headerText.equals("")) {
            basePath = "";
         } else {
            // The value becomes a path component, so anything holding a separator or equal to . or
            // .. is rejected with the value as the message.
            if (!isSingleName(headerText)) {
               throw new IOException(headerText);
            }

            basePath = (new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(headerText).append("").append("").toString();
            File headerDir = new File((new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(headerText).toString());
            if (!headerDir.exists()) {
               headerDir.mkdir();
            }

            File baseDir = new File(basePath);
            if (!baseDir.exists()) {
               baseDir.mkdir();
            }
         }

         CertificateStore.createDirectories();
         String certDirPath = (new StringBuilder()).insert(0, basePath).append("").append(certText.getFormattedWithSlash()).toString();
         // Canonical paths resolve .. segments and symbolic links, so a formatted certificate name
         // that lands outside basePath is rejected before anything is written.
         if (!isWithin(new File(basePath), new File(certDirPath))) {
            throw new IOException(certDirPath);
         }

         new File(certDirPath).mkdir();
         DebugLog.logBytes(SocketConnection.decodeString(""), this.keyBlob);
         DebugLog.logBytes(MultiPrecisionMath.xorText(""), this.keyMetadata);
         // The non-short-circuit &= still attempts the second write after the first fails, and the
         // method returns false if either write failed.
         boolean saved = FileUtils.writeFile((new StringBuilder()).insert(0, certDirPath).append(SocketConnection.decodeString("")).toString(), this.keyBlob, false);
         saved &= FileUtils.writeFile((new StringBuilder()).insert(0, certDirPath).append(MultiPrecisionMath.xorText("")).toString(), this.keyMetadata, false);
         int blobLength = this.keyBlob.length;

         // Zeroes the bytes in place before dropping the reference, so any other reference to the
         // same array no longer sees the key.
         for(int index = 0; index < blobLength; ++index) {
            this.keyBlob[index] = 0;
         }

         DebugLog.logBytes(SocketConnection.decodeString(""), this.keyBlob);
         this.keyBlob = null;
         int metadataLength = this.keyMetadata.length;

         for(int index = 0; index < metadataLength; ++index) {
            this.keyMetadata[index] = 0;
         }

         DebugLog.logBytes(MultiPrecisionMath.xorText(""), this.keyMetadata);
         this.keyMetadata = null;
         return saved;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * File.getName returns the whole string only when it has no parent part: "a/b" gives "b" and
    * fails, while "ab" passes unless it is . or ...
    */
   private static boolean isSingleName(String name) {
      return new File(name).getName().equals(name) && !name.equals(".") && !name.equals("..");
   }

   /**
    * A trailing separator is added to the base before the prefix test so that /data/abc does not
    * count as inside /data/ab. The base itself counts as within.
    */
   private static boolean isWithin(File base, File target) throws IOException {
      String baseCanonical = base.getCanonicalPath();
      String targetCanonical = target.getCanonicalPath();
      String prefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
      return targetCanonical.equals(baseCanonical) || targetCanonical.startsWith(prefix);
   }

   /**
    * Ensures the session, sends a type-101 status request and loads the reply through
    * parseSessionData. Returns -1 if no request could be built, -200 on an empty reply and 0
    * otherwise.
    */
   private int handshake() throws IOException, Exception, CryptoException {
      this.buildHeader();
      byte[] request = this.buildStatusRequest();
      DebugLog.logBytes(MultiPrecisionMath.xorText(""), request);
      if (request == null) {
         return -1;
      } else {
         this.sendPacket(request, 101);
         byte[] response = this.readPacket();
         DebugLog.logBytes(SocketConnection.decodeString(""), response);
         if (response.length == 0) {
            return -200;
         } else {
            this.parseSessionData(response);
            return 0;
         }
      }
   }

   // Reads one packet: a type byte, a 2-byte big-endian length and the payload.
   private byte[] readPacket() throws EOFException, IOException, Exception, CryptoException {
      byte[] header = new byte[3];
      this.socket.readFully(header);
      // For carrier code 76, each 3-byte header whose type byte is 15 is discarded and the next 3
      // bytes are read as a new header.
      if (CarrierInfo.carrierCode == 76) {
         while(header[0] == 15) {
            this.socket.readFully(header);
         }
      }

      DebugLog.logBytes(SocketConnection.decodeString(""), header);
      // Masking with 255 treats the bytes as unsigned: 0x01 0x2C gives 1*256+44 = 300, and the
      // largest value is 65535.
      int length = (header[1] & 255) * 256 + (header[2] & 255);
      // Masked lengths are never negative, so only the 8192 cap can reject a frame. The type byte
      // is not passed back to callers.
      if (length >= 0 && length <= 8192) {
         byte[] payload = new byte[length];
         this.socket.readFully(payload);
         DebugLog.logBytes(SocketConnection.decodeString(""), payload);
         DebugLog.logInfo("", (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(payload).toString());
         return payload;
      } else {
         throw new Exception((new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(length).toString());
      }
   }

   // Writes one packet: a type byte, a 2-byte big-endian length and the payload.
   private void sendPacket(byte[] payload, int type) throws IOException, CryptoException {
      // type is cut to its low byte (230 is sent as 0xE6). Length bytes keep only the low 16 bits,
      // so lengths are taken modulo 65536.
      byte[] packet = new byte[payload.length + 3];
      packet[0] = (byte)type;
      int length = payload.length;
      packet[1] = (byte)(length >>> 8 & 255);
      packet[2] = (byte)(length & 255);
      System.arraycopy(payload, 0, packet, 3, payload.length);
      this.socket.write(packet);
   }

   /**
    * Clearing initialized forces the next buildHeader to redo the certificate exchanges on a new
    * socket. With no socket, the resulting exception is only logged and the state is left
    * unchanged.
    */
   public void closeHsmSocket() {
      try {
         this.socket.closeStreams();
         this.socket = null;
         this.initialized = false;
      } catch (Exception e) {
         DebugLog.logDebug(MultiPrecisionMath.xorText(""));
      }
   }

   /**
    * Returns the inherited entries array itself, so callers share it with this object.
    */
   public byte[][] getAcceptablelist() {
      return this.entries;
   }

   /**
    * Runs handshake and returns its status if it is nonzero. Otherwise returns how many
    * certificates from CertificateStore.listAcceptableCerts are not expired, e.g. 3 listed with 1
    * expired gives 2.
    */
   public int getAcceptableList() {
      try {
         int status = this.handshake();
         if (status != 0) {
            return status;
         } else {
            Vector certs = CertificateStore.listAcceptableCerts(this);
            int validCount = 0;

            for(int index = 0; index < certs.size(); ++index) {
               if (!((ValidityRecord)certs.elementAt(index)).isExpired()) {
                  ++validCount;
               }
            }

            if (status != 0) {
               validCount = status;
            }

            return validCount;
         }
      } catch (CryptoException e) {
         DebugLog.logDebug(e.toString());
         return -1;
      } catch (IOException e) {
         DebugLog.logDebug(e.toString());
         return -101;
      } catch (Exception e) {
         DebugLog.logDebug(e.toString());
         return -1;
      }
   }

   /**
    * Counts certificates the same way as the no-argument overload, but the session is set up by
    * requestVerify with the filter. Its nonzero status (-1, -200 or -501 to -507 except -503) is
    * returned instead of a count.
    */
   public int getAcceptableList(String filter) {
      try {
         int status = this.requestVerify(filter);
         StringBuilder builder = new StringBuilder();
         String prefix = SocketConnection.decodeString("");
         DebugLog.logDebug(builder.insert(0, prefix).append(status).append(MultiPrecisionMath.xorText("")).toString());
         if (status != 0) {
            DebugLog.logDebug((new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(status).append(MultiPrecisionMath.xorText("")).toString());
            return status;
         }

         Vector certs = CertificateStore.listAcceptableCerts(this);
         int index = 0;

         int validCount;
         for(validCount = 0; index < certs.size(); ++index) {
            if (!((ValidityRecord)certs.elementAt(index)).isExpired()) {
               ++validCount;
            }
         }

         if (status != 0) {
            validCount = status;
         }

         return validCount;
      } catch (CryptoException e) {
         DebugLog.logDebug(e.toString());
         return -1;
      } catch (IOException e) {
         DebugLog.logDebug(e.toString());
         return -101;
      } catch (Exception e) {
         DebugLog.logDebug(e.toString());
         return -1;
      }
   }

   /**
    * Decodes extraData with the platform default charset.
    */
   public String getAlternationSignsource() {
      return new String(this.extraData);
   }

   public ValidityRecord getRelayCertificate() {
      return this.relayCertificate;
   }

   public String getSignatureCertPath() {
      return this.signatureCertPath;
   }

   /**
    * Formats data already parsed from the last reply, with no network call. cipherMode 1 chooses
    * the source by packetType, cipherMode 2 returns responseData, and any other mode returns null.
    */
   public String getPlainText() {
      StringBuffer buffer = new StringBuffer();
      DebugLog.logInfo("", (new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(this.packetType).toString());
      if (this.cipherMode == 1) {
         byte type = this.packetType;
         switch(type) {
         // A decoding failure is only printed and leaves the buffer unchanged, so the result can
         // be an empty string.
         case -1:
         case 2:
            try {
               buffer.append(new String(this.dataBlocks[0], MultiPrecisionMath.xorText("")));
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }

            DebugLog.logInfo("", (new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(buffer).toString());
            break;
         // These two types yield null rather than text.
         case 1:
         case 17:
            return null;
         case 3:
         case 4:
         case 19:
         case 20:
            try {
               buffer.append(new String(this.extraData, MultiPrecisionMath.xorText("")));
               DebugLog.logInfo("", (new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(buffer).toString());
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }
            break;
         // Each block gets its own trailing newline: blocks "a" and "b" give "a\nb\n".
         case 18:
            for(int index = 0; index < this.chunkCount; ++index) {
               try {
                  buffer.append((new StringBuilder()).insert(0, new String(this.dataBlocks[index], MultiPrecisionMath.xorText(""))).append('\n').toString());
               } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
               }
            }
            break;
         // Unlisted types return an empty string.
         default:
            break;
         }

         DebugLog.logInfo("", (new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(buffer.toString()).toString());
         return buffer.toString();
      } else if (this.cipherMode == 2) {
         return new String(this.responseData);
      } else {
         return null;
      }
   }

   /**
    * Fetches fresh data before formatting. cipherMode 1 sends a type-103 request, parses the reply
    * with parseKeyPacket and formats by the new packetType. cipherMode 2 sends a type-10 request,
    * stores the reply with storeDataChunk and returns responseData. Other modes return null.
    */
   public String getSource() throws IOException, Exception, CryptoException {
      if (this.cipherMode == 1) {
         StringBuffer buffer = new StringBuffer();
         byte[] request = this.buildBareRequest();
         DebugLog.logInfo("", (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(request).toString());
         this.sendPacket(request, 103);
         byte[] response = this.readPacket();
         DebugLog.logInfo("", (new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(response).toString());
         this.parseKeyPacket(response);
         DebugLog.logInfo("", (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(this.packetType).toString());
         byte type = this.packetType;
         // Types -1, 1 and 2 all reach the dataBlocks[0] text after the switch.
         if (type != -1) {
            switch(type) {
            case 1:
            case 2:
               break;
            case 3:
            case 4:
               buffer.append(new String(this.extraData, SocketConnection.decodeString("")));
               DebugLog.logInfo("", (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(this.extraData).toString());
               DebugLog.logInfo("", (new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(buffer).toString());
               return buffer.toString();
            // Types 17 and 18 join every block with newlines, 19 and 20 decode extraData, and any
            // other type returns an empty string.
            default:
               switch(type) {
               case 17:
               case 18:
                  for(int index = 0; index < this.chunkCount; ++index) {
                     buffer.append((new StringBuilder()).insert(0, new String(this.dataBlocks[index], MultiPrecisionMath.xorText(""))).append('\n').toString());
                  }

                  DebugLog.logInfo("", (new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(this.dataBlocks).toString());
                  DebugLog.logInfo("", (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(buffer).toString());
                  return buffer.toString();
               case 19:
               case 20:
                  buffer.append(new String(this.extraData, SocketConnection.decodeString("")));
                  DebugLog.logInfo("", (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(this.extraData).toString());
                  DebugLog.logInfo("", (new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(buffer).toString());
                  return buffer.toString();
               default:
                  return buffer.toString();
               }
            }
         }

         // Uses the platform default charset, unlike the block decoding in the switch.
         buffer.append(new String(this.dataBlocks[0]));
         DebugLog.logInfo("", (new StringBuilder()).insert(0, SocketConnection.decodeString("")).append(this.dataBlocks).toString());
         DebugLog.logInfo("", (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(buffer).toString());
         return buffer.toString();
      } else {
         if (this.cipherMode == 2) {
            byte[] request = this.buildEmptyRequest();
            this.sendPacket(request, 10);
            byte[] response = this.readPacket();
            this.storeDataChunk(response);
            return new String(this.responseData);
         }

         return null;
      }
   }

   /**
    * The byte widens to int with its sign kept, so a packetType of -1 is returned as -1.
    */
   public int getShouldShowSource() {
      DebugLog.logDebug((new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(this.packetType).toString());
      return this.packetType;
   }

   /**
    * Wraps the message with storeDataChunkWrap and sends it as type 230 on an initialized session.
    * Returns the aesDecrypt of the reply. Failures propagate as exceptions, not status codes.
    */
   public byte[] putMsgToBill(byte[] message) throws IOException, Exception, CryptoException {
      this.buildHeader();
      DebugLog.logDebug(MultiPrecisionMath.xorText(""));
      byte[] request = this.storeDataChunkWrap(message);
      this.sendPacket(request, 230);
      DebugLog.logDebug(SocketConnection.decodeString(""));
      byte[] response = this.readPacket();
      byte[] result = this.aesDecrypt(response);
      DebugLog.logDebug(MultiPrecisionMath.xorText(""));
      return result;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * Does not call buildHeader, so a socket must already be open. Sends buildRequestN as type 102
    * and parses the reply with parseHandshake.
    */
   public int getCertificate() throws IOException, Exception, CryptoException {
      this.sendPacket(this.buildRequestN(), 102);
      byte[] response = this.readPacket();
      DebugLog.logBytes(SocketConnection.decodeString(""), response);
      int status = this.parseHandshake(response);
      // Short-circuit: the certificate files are stored only when parseHandshake returns 0, and a
      // failed store turns that 0 into -100. Any other status is returned unchanged.
      return status == 0 && !this.getDeviceIdPadded() ? -100 : status;
   }

   public int getNumberOfPolicy() {
      return this.entryCount;
   }

   public boolean shouldDoRelay() {
      return this.doRelay;
   }

   /**
    * Sends buildRequestY under the same type 102 as getCertificate and returns checkEmptyPayload's
    * result. With no socket open, the resulting exception is reported as -1.
    */
   public int putEM() {
      try {
         this.sendPacket(this.buildRequestY(), 102);
         return this.checkEmptyPayload(this.readPacket());
      } catch (CryptoException e) {
         DebugLog.logDebug(e.toString());
         return -1;
      } catch (IOException e) {
         DebugLog.logDebug(e.toString());
         return -101;
      } catch (Exception e) {
         DebugLog.logDebug(e.toString());
         return -1;
      }
   }

   /**
    * Returns a nonzero code from EnvelopeValidator.verifyFile unchanged before anything is sent.
    * cipherMode 1 signs and sends as type 105 directly. Other modes first exchange a type-12
    * encrypted packet parsed by parseKeyPacketSilent, then sign and send.
    */
   public int putSignature(String certPath, byte[] password) {
      EnvelopeValidator validator = new EnvelopeValidator();
      int result;
      if (this.cipherMode == 1) {
         try {
            int checkResult = validator.verifyFile(certPath, password);
            DebugLog.logInfo(SocketConnection.decodeString(""), (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(checkResult).toString());
            if (checkResult != 0) {
               return checkResult;
            }

            this.signatureCertPath = certPath;
            byte[] signed = this.buildSignedPacket(certPath, password);

            // Zeroes the caller's password array right after signing and before the null check, so
            // it is wiped even when signing yields nothing.
            for(int index = 0; index < password.length; ++index) {
               password[index] = 0;
            }

            // A null packet means buildSignedPacket failed; its errorCode is returned and nothing
            // is sent.
            if (signed == null) {
               DebugLog.logInfo(SocketConnection.decodeString(""), (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(this.errorCode).toString());
               return this.errorCode;
            }

            this.sendPacket(signed, 105);
            result = this.checkResponseError(this.readPacket());
            DebugLog.logInfo(SocketConnection.decodeString(""), (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(result).toString());
         } catch (CryptoException e) {
            DebugLog.logDebug(e.toString());
            return -1;
         } catch (IOException e) {
            DebugLog.logDebug(e.toString());
            return -101;
         } catch (Exception e) {
            DebugLog.logDebug(e.toString());
            return -1;
         }
      } else {
         try {
            result = validator.verifyFile(certPath, password);
            DebugLog.logInfo(SocketConnection.decodeString(""), (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(result).toString());
            if (result != 0) {
               return result;
            }

            byte[] request = this.buildEncryptedPacket(certPath);
            this.sendPacket(request, 12);
            byte[] response = this.readPacket();
            this.parseKeyPacketSilent(response);
            byte[] signed = this.buildSignedPacket(certPath, password);

            for(int index = 0; index < password.length; ++index) {
               password[index] = 0;
            }

            this.sendPacket(signed, 105);
            result = this.checkResponseError(this.readPacket());
         } catch (CryptoException e) {
            DebugLog.logDebug(e.toString());
            return -1;
         } catch (IOException e) {
            DebugLog.logDebug(e.toString());
            return -101;
         } catch (Exception e) {
            DebugLog.logDebug(e.toString());
            return -1;
         }
      }

      if (result != 0) {
         DebugLog.logInfo(SocketConnection.decodeString(""), (new StringBuilder()).insert(0, MultiPrecisionMath.xorText("")).append(result).toString());
         return result;
      } else {
         return 0;
      }
   }

   /**
    * Ensures the session, sends the filter as a type-111 packet and checks the reply. Returns -1
    * if no packet was built and -200 on an empty reply. Codes -501 to -507 from
    * parseResponseHeader are passed back, except -503, which like every other value is reported as
    * 0.
    */
   private int requestVerify(String filter) throws IOException, Exception, CryptoException {
      this.buildHeader();
      byte[] request = this.buildStringPacket(filter);
      DebugLog.logBytes(MultiPrecisionMath.xorText(""), request);
      if (request == null) {
         return -1;
      } else {
         this.sendPacket(request, 111);
         byte[] response = this.readPacket();
         DebugLog.logBytes(SocketConnection.decodeString(""), response);
         if (response.length == 0) {
            return -200;
         } else {
            int status = this.parseResponseHeader(response);
            switch(status) {
            case -507:
               return -507;
            case -506:
               return -506;
            case -505:
               return -505;
            case -504:
               return -504;
            case -503:
            default:
               break;
            case -502:
               return -502;
            case -501:
               return -501;
            }

            return 0;
         }
      }
   }

   /**
    * Opens the socket if needed but skips buildHeader's certificate exchanges, sends a type-2
    * request and returns the third payload byte. A reply shorter than 3 bytes throws
    * ArrayIndexOutOfBoundsException.
    */
   public byte isPurpose() throws IOException, Exception, CryptoException {
      if (this.socket == null) {
         this.socket = new SocketConnection(this.host, this.port);
      } else {
         DebugLog.logDebug(SocketConnection.decodeString(""));
      }

      byte[] request = this.buildPaddedHeader();
      DebugLog.logBytes(MultiPrecisionMath.xorText(""), request);
      this.sendPacket(request, 2);
      byte[] response = this.readPacket();
      DebugLog.logBytes(SocketConnection.decodeString(""), response);
      return response[2];
   }

   /**
    * Writes nothing, so an instance rebuilt from a Parcel carries none of this object's host, port
    * or session state.
    */
   @Override
   public void writeToParcel(Parcel parcel, int flags) {
   }
}
