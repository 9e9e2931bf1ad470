/*
 * Holds the byte array that a connection uses both to compose requests and to read their replies,
 * and wraps each server call in one method. A call builds IntMap or RowValueCodec views over this
 * same buffer, fills numbered slots, and passes the buffer to connection.sendRequest (or
 * sendStream or sendCommand) with a length and a request code. Most calls then read the status
 * back from slot 1 and hand it to the connection's error handling. The array comes from and goes
 * back to connection.cipher through the constructor, resize, releaseData, allocateData and
 * copyBuffer. ensureCapacity may swap in a larger array, which executeStatement puts back when it
 * finishes.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * <p>A buffer for holding results from an operation or data being sent to
 * Selnerio SQL.</p>
 * <p>
 * Objects of this class has two main roles.<br/>
 * 1. Buffering data sent to or received from Selnerio SQL.<br/>
 * 2. Composing Selnerio SQL request messages.
 *
 */
public class MimBuf implements Cloneable {
   /**
    * Request and reply bytes. They are replaced by resize and ensureCapacity, and set to null by
    * releaseData when the allocator accepts them back.
    */
   byte[] data;
   /**
    * Only executeStatement's finally block puts this back and clears it, and copyBuffer copies it
    * when it is non-null.
    */
   byte[] spareData; // Previous data while an enlarged buffer is in use.
   /**
    * The size last asked of the allocator, which allocateData reuses; canHold and copyBuffer go by
    * data.length instead.
    */
   int capacity;
   boolean longFormat;
   Connection connection;
   /**
    * A new pool is made for each buffer built by the first constructor; the copy constructor and
    * copyBuffer share the existing one.
    */
   ScratchPool pool;

   /**
    * Creates a new MimBuf
    *
    * @param connection the connection whose allocator provides the data bytes.
    * @param capacity   the initial buffer size.
    * @param longFormat whether ints are stored high byte first.
    */
   MimBuf(Connection connection, int capacity, boolean longFormat) {
      // The parameter is used because this.connection is only assigned below, so a null connection
      // fails here.
      this.data = connection.cipher.allocate(capacity);
      this.capacity = capacity;
      this.connection = connection;
      this.longFormat = longFormat;
      this.pool = new ScratchPool();
   }

   /**
    * For internal use. Provided that data can be safely shared.
    *
    * @param buf
    */
   MimBuf(MimBuf buf) {
      // The copy shares the same byte array and pool, so slot writes through either buffer are
      // seen by both; spareData is not carried over and starts null.
      this.data = buf.data;
      this.capacity = buf.capacity;
      this.connection = buf.connection;
      this.longFormat = buf.longFormat;
      this.pool = buf.pool;
   }

   /**
    * Hands the data bytes back to the connection's allocator.
    */
   final void releaseData() {
      // data is only cleared when the allocator reports that it took the array back; after that,
      // methods that read data.length fail on the null array until allocateData runs.
      if (this.connection.cipher.release(this.data)) {
         this.data = null;
      }
   }

   /**
    * Requests re-allocation of data bytes from the connection's allocator.
    */
   final void allocateData() {
      // Uses the capacity field, so after a resize the new array has the resized size; earlier
      // contents are not restored.
      this.data = this.connection.cipher.allocate(capacity);
   }

   final void setConnection(Connection connection) {
      this.connection = connection;
   }

   final void setLongFormat(boolean longFormat) {
      this.longFormat = longFormat;
   }

   /**
    * Resizes this buffer to capacity bytes, keeping as much of the
    * previous data as fits.
    *
    * @param capacity
    */
   final void resize(int capacity) {
      // The new array is filled before the old one is released, so contents survive. Example: a
      // 1000-byte buffer resized to 400 keeps bytes 0 to 399; resized to 2000 it keeps all 1000
      // bytes, and the rest is as allocated.
      byte[] bytes = this.connection.cipher.allocate(capacity);
      int toCopy = Math.min(this.data.length, capacity);
      System.arraycopy(this.data, 0, bytes, 0, toCopy);
      this.connection.cipher.release(this.data);
      this.data = bytes;
      this.capacity = capacity;
   }

   /**
    * Checks if this buffer can currently hold something of size i.
    */
   final boolean canHold(int i) {
      // The test is strict: with a 100-byte array canHold(99) is true and canHold(100) is false,
      // so prepareRequest grows the buffer when the needed size equals the length.
      return i < this.data.length;
   }

   final Connection getConnection() {
      return this.connection;
   }

   /**
    * Composes a login message
    *
    * @return an {@link IntMap} which will hold response values
    */
   final IntMap prepareLogin(int sessionId, String database, boolean utf16login)
         throws SQLException {
      // The request slots and the returned map are one IntMap over this buffer, so after
      // sendRequest the caller reads the reply through it.
      IntMap buffer = this.intMap(1);
      buffer.login = true;

      buffer.setInt(4, 25);

      if (utf16login) {
         buffer.setInt(5, 65);
      } else {
         buffer.setInt(5, 55);
      }

      // usage stays 0 when the code is empty or its first letter is not in A to O.
      int usage = 0;

      String usageCode = ErrorFactory.usageCode;

      if (usageCode.length() > 0) {

         // The first letter of the code gives the usage: A is 1, B is 2, up to O as 15.
         int usageIndex = Character.toUpperCase(usageCode.charAt(0)) - 65;

         if (usageIndex >= 0 && usageIndex < 15) {
            usage = usageIndex + 1;
         }
      }

      // min(30, 127) is 30 and 30 << 4 is 480, so usage 2 gives 1073747968 + 480 + 2 = 1073748450
      // in slot 6.
      buffer.setInt(6, 1073747968 + (Math.min(30, 127) << 4) + usage);

      buffer.setInt(9, 1);

      // The UTF-16 form clears slot 11 and starts the database name at slot 12. The other form
      // starts it at slot 11. Either way slot 10 receives the written length.
      if (utf16login) {
         buffer.setInt(11, 0);
         buffer.seekToSlot(12);
         buffer.setInt(10, buffer.writeNcharStr(database.toUpperCase()));
      } else {
         buffer.seekToSlot(11);
         buffer.setInt(10, buffer.writeStr(database.toUpperCase()));
      }

      // The write position after the database name is the request length.
      int length = buffer.position();

      // Sent with code -32 and no reply handler, using the position reached after the database
      // name as the length.
      connection.sendRequest(this, null, length, -32);

      return buffer;
   }

   /**
    * Composes the request that opens the session (the login).
    *
    * @return buffer which will hold response values
    */
   final IntMap openSession(int appVersion, int appRelease, int timeStamp, int usertype, int dateForm, String userid, String password,
         String serverDate) throws SQLException {
      // in carries the version values and is where the reply status lands; out carries the user
      // id, the scrambled password and the server date, written from slot 10 on.
      IntMap in  = this.intMap(6);
      IntMap out = this.intMap(9);

      in.setInt(1, appVersion);
      in.setInt(2, appRelease);
      in.setInt(3, timeStamp);

      // The upper-cased user id is encoded to 18 bytes and turned into a key mask; xorKeys later
      // reads its first 14 bytes.
      byte[] mask = ErrorFactory.keyMask(ErrorFactory.encode(userid.toUpperCase(), 18));
      byte[] pass;

      try {
         pass = ErrorFactory.scramble(ErrorFactory.encode(password, 18));
      } catch (SQLException e) {
         // A password encoding failure with code -22052 is reported as error -14006; any other
         // SQLException passes through unchanged.
         if (e.getErrorCode() == -22052) {
            throw ErrorFactory.create(-14006);
         } else {
            throw e;
         }
      }

      // pass must hold at least 18 bytes, since xorKeys reads indexes up to 17.
      xorKeys(pass, mask);

      out.setInt(4, 1);
      out.setInt(6, dateForm);
      out.seekToSlot(10);

      // Below protocol 65 the user id goes through writeStr, and from 65 on through writeNcharStr;
      // each write returns the size stored in the slot given to setInt.
      if (this.connection.getProtocolVersion() < 65) {
         out.setInt(7, out.writeStr(userid.toUpperCase()));
      } else {
         out.setInt(7, out.writeNcharStr(userid.toUpperCase()));
      }

      out.setInt(8, out.writeBytes(pass));
      out.setInt(9, out.writeStr(serverDate));

      // Example: if writing ends at position 81, length is 80, slots 1 and 3 get 80, and the
      // request is sent with 116 bytes.
      int length = out.position() - 1;

      out.setInt(1, length);
      out.setInt(2, 10);
      out.setInt(3, length);

      length += 36;

      // Request code 95 below protocol 65 and 127 otherwise, the same split as the user id
      // encoding above.
      if (this.connection.getProtocolVersion() < 65) {
         connection.sendRequest(this, null, length, 95);
      } else {
         connection.sendRequest(this, null, length, 127);
      }

      // A fresh three-slot map is returned rather than in or out, and the caller reads the reply
      // through it.
      return this.intMap(3);
   }

   final void newBlobRequestPlaceholderUnused(int i,
                                              int length) throws SQLException {

      // in carries the id, the session and the length; header is set to 4, 4, 4 with slot 4 at -4,
      // and its data end is the request length.
      IntMap in     = this.intMap(3);
      IntMap header = this.intMap(6);

      in.setInt(1, i);
      in.setInt(2, this.connection.getSessionId());
      in.setInt(3, length);

      header.setHeaderInts(4, 4, 4);
      header.setInt(4, -4);

      connection.sendRequest(this, null, header.getDataEnd(),
                             56);

      int iStatus = in.getInt(1);

      this.connection.handleError(iStatus);

      return;
   }

   final RowValueCodec createRequest() {
      // Request id 6 without a size; the header is 3, 3, 103, and writing starts at slot 4, where
      // the caller continues.
      RowValueCodec result = this.newRequest(6, false);
      result.setHeaderInts(3, 3, 103);
      result.seekToSlot(4);

      return result;
   }

   /**
    * Encrypts and sends user credentials to the server.
    */
   final void sendCredentials(ReplyHandler replyHandler,
                              boolean       autoCommit,
                              String        userid,
                              String        password) throws SQLException {
      IntMap in = this.intMap(3);
      IntMap out = this.intMap(6);

      // The user id is encoded to 128 bytes here, unlike the 18 used by openSession; the password
      // is still encoded to 18.
      byte[] scrambledUserid =
          ErrorFactory.keyMask(ErrorFactory.encode(userid.toUpperCase(), 128));
      byte[] scrambledPassword = ErrorFactory.scramble(ErrorFactory.encode(password, 18));

      xorKeys(scrambledPassword, scrambledUserid);

      // Below protocol 65, slot 1 counts the 20-byte prefix plus the masked user id and password,
      // and slot 4 holds the masked length. From 65 on, the user id is counted at three bytes per
      // character, so a 5-character id adds 15, and slot 4 holds the character count.
      if (this.connection.getProtocolVersion() < 65) {
         out.setInt(1, ErrorFactory.toWords(20 + scrambledUserid.length +
               scrambledPassword.length));
         out.setInt(4, scrambledUserid.length);
      } else {
         out.setInt(1, ErrorFactory.toWords(20 + (userid.toUpperCase().length() * 3) + scrambledPassword.length));
         out.setInt(4, userid.toUpperCase().length());
      }

      out.setInt(2, 5);
      out.setInt(5, scrambledPassword.length);

      // The payload starts at absolute byte 20, the same 20 bytes added to the count in slot 1.
      out.seekAbs(20);
      if (this.connection.getProtocolVersion() < 65) {
         out.writeBytes(scrambledUserid);
      } else {
         out.writeNcharStr(userid.toUpperCase());
      }
      out.writeBytes(scrambledPassword);

      in.setInt(1, 1);
      in.setInt(2, this.connection.getSessionId());

      // The request code follows the same protocol split: 99 below 65, and 128 from 65 on.
      if (this.connection.getProtocolVersion() < 65) {
         connection.sendRequest(this, replyHandler, out.getDataEnd(),
                                99);
      } else {
         connection.sendRequest(this, replyHandler, out.getDataEnd(),
                                128);
      }

      // Holdability is set from reply slot 3 only after slot 1's status has gone through
      // handleServerError.
      this.connection.handleServerError(in.getInt(1), replyHandler, null);
      this.connection.enableHoldable(autoCommit, in.getInt(3));
   }

   /**
    * Sends a request that modifies the autocommit setting.
    *
    * @param replyHandler handler for the reply
    * @param autocommit   the new autocommit setting
    */
   final void sendAutoCommit(ReplyHandler replyHandler,
                             boolean      autocommit)
         throws SQLException {
      /**
       * The buffer that request data is placed in. Also used to return
       * result status code.
       */
      IntMap in = this.intMap(3);

      // Slot 1 carries the requested setting on the way out and is read back as the status after
      // the send.
      in.setInt(1, autocommit ? 1 : 0);
      in.setInt(2, this.connection.getSessionId());

      // A fixed 16-byte request with code 51; holdability is then adjusted from reply slot 3 and
      // the new setting.
      connection.sendRequest(this, replyHandler, 16, 51);

      this.connection.handleServerError(in.getInt(1), replyHandler, null);
      this.connection.disableHoldable(in.getInt(3), autocommit);
   }

   final IntMap newResponseMap() {
      return this.intMap(5);
   }

   final IntMap requestStatus(int textKind) throws SQLException {
      /**
       * The buffer that request data is placed in. Also used to return
       * result status code.
       */
      IntMap in = this.intMap(3);

      /** Response will be placed here */
      IntMap out = this.intMap(5);

      in.setInt(1, textKind);
      in.setInt(2, this.connection.getSessionId());

      // The length comes from out's header, and reply slot 3 of out sizes any resize.
      connection.sendRequest(this, null, out.getDataEnd(), 112);

      int iStatus = in.getInt(1);

      // There is no retry here. On -19053 the buffer grows to slot 3 times 4 plus 100 bytes (50
      // gives 300), and the status still goes to handleError.
      if (iStatus == -19053) {
         this.resize((out.getInt(3) << 2) + 100);
      }

      this.connection.handleError(iStatus);

      return out;
   }

   final IntMap requestStatusRetry(int textKind) throws SQLException {
   	IntMap in = this.intMap(3);
   	IntMap out = this.intMap(5);
   	int iStatus = 0;
   	// At most two attempts. Each one rewrites the request slots and resets out's header, and any
   	// status other than -19053 ends the loop.
   	for (int i = 0; i < 2; i++) {
   		in.setInt(1, textKind);
   		in.setInt(2, this.connection.getSessionId());
   		out.setHeaderDefaults();
   		connection.sendRequest(this, null, out.getDataEnd(), 70);
   		iStatus = in.getInt(1);
   		if (iStatus != -19053) {
   			break;
   		}
   		// Growth is slot 3 times 4 plus 500 bytes (100 gives 900), and the maps are rebuilt over
   		// the resized buffer. If the second attempt also returns -19053, the buffer is grown once
   		// more and handleError receives -19053.
   		this.resize((out.getInt(3) << 2) + 500);
   		in = this.intMap(3);
   		out = this.intMap(5);
   	}
   	this.connection.handleError(iStatus);
   	return out;
   }

   final IntMap fetchResult() throws SQLException {
   	IntMap in = this.intMap(3);
   	IntMap out = this.intMap(5);
      int iStatus = 0;
      // Up to five attempts with code 100; before each send the header is reset to 5, 5, and slots
      // 4 and 5 and in's slot 1 are cleared.
      for (int i = 0; i < 5; i++) {
      	in.setInt(2, this.connection.getSessionId());
      	out.setHeader(5,5);
      	// bufferWords is read before the request is sent, and that value sizes the resize.
      	int bufferWords = out.getInt(3);
      	out.setInt(4,0);
      	out.setInt(5,0);
      	in.setInt(1,0);
      	
      	connection.sendRequest(this, null, out.getDataEnd(), 100);
      	iStatus = in.getInt(1);
      	if (iStatus != -19053) {
      		break;
      	}
      	// Shifting twice multiplies by 16: 64 words give a 1024-byte buffer.
      	this.resize(bufferWords << 2 << 2);
      	in = this.intMap(3);
      	out = this.intMap(5);
      }
      // Any non-zero final status, including a fifth -19053, becomes an SQLException with SQL
      // state HY000 and the status as vendor code.
      if (iStatus !=0 ) {
      	throw new SQLException("", "HY000", iStatus);
      }
      return out;
   }

   final void endTransaction(int rollback) throws SQLException {
      IntMap in = this.intMap(3);

      // The rollback argument is sent as-is in slot 1, which is read back as the status after the
      // send.
      in.setInt(1, rollback);
      in.setInt(2, this.connection.getSessionId());

      connection.sendRequest(this, null, 16, 47);

      int iStatus = in.getInt(1);

      this.connection.handleError(iStatus);
      // The flag is only cleared if handleError returns, and it is cleared before the
      // positive-status check, so an abort reported by a positive status still leaves no
      // transaction marked.
      this.connection.transactionStarted = false;
   
      if (iStatus>0) {
         throw new SQLException("Aborted by other user", "0A000");
      }
   }

   /**
    * Ensures that this MimBuf can hold at least size bytes.
    *
    * @param size
    */
   final void ensureCapacity(int size) {
      // Example: size 100 gives 200 + 100 = 300, tripled to 900, below protocol 30, and 200 + 300
      // = 500 from protocol 30 on.
      int necessaryCapacity = 200 + size *
            (this.connection.getProtocolVersion() < 30 ? 1 : 3);

      if (this.connection.getProtocolVersion() < 30) {
         necessaryCapacity *= 3;
      }

      // The buffer only grows here. The old array is kept in spareData, and the larger one is a
      // plain new array, not one from the allocator.
      if (this.data.length < necessaryCapacity) {
         this.spareData = this.data;
         this.data = new byte[necessaryCapacity];
      }
   }

   final IntMap newHeaderMap() {
      return this.intMap(3);
   }

   /**
    * Executes the statement data in this buffer
    */
   final IntMap executeStatement(ReplyHandler      replyHandler,
                                 IntMap            in,
                                 int               qId,
                                 boolean           prepareOnly,
                                 boolean           updatable,
                                 boolean           scrollable,
                                 boolean           holdable,
                                 int               maxRows,
                                 int               maxFieldSize,
                                 boolean           batch,
                                 boolean           escapeScanning,
                                 int               concurrencyLevel,
                                 char[]            sql,
                                 int               sqlLength)
         throws SQLException {
      try {
         this.connection.getProtocolVersion();

         IntMap out     = this.intMap(10);
         IntMap metaBuf = this.intMap(7);

         // in carries a status preset of 1, the session and the statement id; slot 4 is only
         // written from protocol 65.
         in.setInt(1, 1);
         in.setInt(2, this.connection.getSessionId());
         in.setInt(3, qId);

         if (this.connection.getProtocolVersion() >= 65) {
            // & binds tighter than |, so this is (concurrencyLevel & 64) | explainMode.
            in.setInt(4, concurrencyLevel & 64 | this.connection.explainMode);
         }

         metaBuf.setHeaderDefaults();

         out.setInt(4, 7);

         int flags;
         if (prepareOnly) {
            flags = 2;
         } else {
            flags = 7;
         }
         // Prepare-only gives 2, otherwise 7. The low two bits of concurrencyLevel go to bits 8 and
         // 9, and escape scanning adds 128. Example: not prepare-only, concurrency 1, escaping on
         // gives (7 | 256) + 128 = 391.
         flags = (flags | ((concurrencyLevel & 3) << 8)) + (escapeScanning ? 128 : 0);
         out.setInt(5, flags);

         // Holdable sends -4 and otherwise -1. Updatable is sent as 0 and read-only as 1, the
         // reverse of scrollable's 1 for true.
         out.setInt(6, holdable ? -4 : -1);
         out.setInt(7, updatable ? 0 : 1);
         out.setInt(8, scrollable ? 1 : 0);
         out.setInt(9, maxRows);
         out.setInt(10, maxFieldSize);

         // Batch sends 2 and otherwise 1; slot 12 is preset to -1 before writeSize(12) runs after
         // the SQL text.
         out.setInt(11, batch ? 2 : 1);
         out.setInt(12, -1);

         out.seekToSlot(13);

         int sqlSize = 0;

         // Below protocol 30 the SQL chars go through writeChars, and otherwise through
         // writeNcharChars; the returned size goes into slot 3.
         if (this.connection.getProtocolVersion() < 30) {
            sqlSize = out.writeChars(sql, sqlLength);
         } else {
            sqlSize = out.writeNcharChars(sql, sqlLength);
         }
         out.writeSize(12);
         out.setInt(3, sqlSize);

         // The request code depends on protocol: 85 below 30, 118 from 30 to 64, and 126 from 65.
         if (this.connection.getProtocolVersion() < 30) {
            connection.sendRequest(this, replyHandler, out.getDataEnd(),
                                   85);
         } else if (this.connection.getProtocolVersion() < 65) {
            connection.sendRequest(this, replyHandler, out.getDataEnd(),
                                   118);
         } else {
            connection.sendRequest(this, replyHandler, out.getDataEnd(),
                                   126);
         }

         // Result status
         int status = in.getInt(1);

         // As in requestStatus, -19053 grows the buffer, here to metaBuf's slot 3 times 4 plus
         // 100, without a retry.
         if (status == -19053) {
            this.resize((metaBuf.getInt(3) << 2) + 100);
         }

         this.connection.handleServerError(status, replyHandler, null);

         return metaBuf;
      } finally {
         // Restore the buffer replaced by ensureCapacity
         if (this.spareData != null) {
            // The finally block runs on success and on any exception, so an array saved by
            // ensureCapacity is put back either way.
            this.data      = this.spareData;
            this.spareData = null;
         }
      }
   }

   final RowValueCodec newStatementRequest(int inputSize) {
      RowValueCodec result = this.newRequest(8, true);
      // Sizes are counted in 4-byte words, rounded up: inputSize 10 gives (10 + 3) / 4 = 3, so the
      // header is 6, 3, 8.
      result.setHeaderInts(3 + (inputSize + 3) / 4, 3,
                           3 + (inputSize + 3) / 4 + 2);
      result.seekToSlot(4);

      return result;
   }

   final int sendFetch(ReplyHandler replyHandler,
                       RowValueCodec valueBuf,
                       int bindSize,
                       int qId,
                       int nRows
                       ) throws SQLException {

      // Slot 1 is cleared for the status; after the reply, slot 4 is read as the last sequence and
      // slot 5 as the row count.
      IntMap in = this.intMap(3);
      in.setInt(1, 0);
      in.setInt(2, this.connection.getSessionId());
      in.setInt(3, qId);
      in.setInt(4, 0);
      in.setInt(5, nRows);
      // The flag is set before sending, so it stays set even when the send or the status check
      // throws.
      this.connection.transactionStarted = true;
      connection.sendRequest(this, replyHandler, valueBuf.getDataEnd(),
                             73);

      // With more than one row, reply slot 5 tells valueBuf.getIntArray how many ints to read for
      // the error handler.
      if (nRows > 1) {
         connection.handleServerError(in.getInt(1), replyHandler,
                                      valueBuf.getIntArray(in.getInt(5)));
      } else {
         connection.handleServerError(in.getInt(1), replyHandler, null);
      }
      replyHandler.setLastSequence(in.getInt(4));
      return in.getInt(5);
   }

   final RowValueCodec newBlobRequest(int paramLength, int rowLength) {
      RowValueCodec result = this.newRequest(9, true);

      // The last field covers the larger of paramLength and rowLength. Example: paramLength 10 and
      // rowLength 20 give 6, 3, 10.
      result.setHeaderInts(3 + (paramLength + 3) / 4, 3, 3 + (Math.max(paramLength, rowLength) + 3) / 4 + 2);
      result.seekToSlot(4);

      return result;
   }

   final int sendBatch(ReplyHandler replyHandler,
                       RowValueCodec valueBuf,
                       int iMethod,
                       int qId,
                       int nParams)
         throws SQLException {
      /**
       * The buffer that request data is placed in. Also used to return
       * result status code.
       */
      IntMap in = this.intMap(3);

      // The same layout as sendFetch, with nParams in slot 4 and request code 93; reply slot 5 is
      // both the count for getIntArray and the return value.
      in.setInt(1, 0);
      in.setInt(2, this.connection.getSessionId());
      in.setInt(3, qId);
      in.setInt(4, nParams);
      this.connection.transactionStarted = true;
      connection.sendRequest(this, replyHandler, valueBuf.getDataEnd(),
                             93);

      if (nParams > 1) {
         connection.handleServerError(in.getInt(1), replyHandler,
                                      valueBuf.getIntArray(in.getInt(5)));
      } else {
         connection.handleServerError(in.getInt(1), replyHandler, null);
      }

      return in.getInt(5);
   }

   final RowValueCodec prepareRequest(int length) {

      // The buffer must hold toBytes(fieldsTotal + 12) bytes; when canHold says no, it is resized
      // to exactly that.
      int fieldsTotal = 3 + ErrorFactory.toWords(length);
      if (!canHold(ErrorFactory.toBytes(fieldsTotal + 12))) {
          resize(ErrorFactory.toBytes(fieldsTotal + 12));
      }

      // Request id 9 without a size; the header is 3, 3, fieldsTotal, and writing starts at slot
      // 4.
      RowValueCodec metaBuf = this.newRequest(9, false);

      metaBuf.setHeaderInts(3, 3, fieldsTotal);
      metaBuf.seekToSlot(4);

      return metaBuf;
   }

   final IntMap sendHandle(ReplyHandler replyHandler,
                           RowValueCodec valueBuf,
                           int qId,
                           int handle,
                           int fetchFlags)
         throws SQLException {
      // Checked only when assertions are enabled.
      assert qId >= 0;

      /**
       * The buffer that request data is placed in. Also used to return
       * result status code.
       */
      IntMap in = this.intMap(3);

      // Unlike most calls, slot 1 carries qId; it is read back as the status after the send.
      in.setInt(1, qId);
      in.setInt(2, this.connection.getSessionId());
      in.setInt(3, handle);
      in.setInt(4, fetchFlags);
      in.setInt(5, 0);
      this.connection.transactionStarted = true;
      connection.sendRequest(this, replyHandler, valueBuf.getDataEnd(),
                    96);

      // Result status
      int status = in.getInt(1);

      // Handle the status.
      connection.handleServerError(status, replyHandler, null);

      // in is returned so the caller can read the remaining reply slots.
      return in;
   }

   /**
    * Sends connection options to the server. Each option is only sent
    * when its value is zero or greater.
    *
    * @param isolation    value for option 11
    * @param readOnly     value for option 12
    * @param commitMode   value for option 10
    * @param maxlock      value for option 15
    */
   final void sendOptions(int isolation,
                          int readOnly,
                          int commitMode,
                          int maxlock
                          ) throws SQLException {
      // Each option in use appends an id/value pair after slot 3, in the order isolation,
      // readOnly, commitMode, maxlock; count tracks the last slot written.
      IntMap options = intMap(5);
      int    count = 3;

      if (isolation >= 0) { // This option used?
         count++;
         options.setInt(4, 11);
         count++;
         options.setInt(5, isolation);
      }
      if (readOnly >= 0) {
         count++;
         options.setInt(count, 12);
         count++;
         options.setInt(count, readOnly);
      }
      if (commitMode >= 0) {
         count++;
         options.setInt(count, 10);
         count++;
         options.setInt(count, commitMode);
      }
      if (maxlock >= 0) {
         count++;
         options.setInt(count, 15);
         count++;
         options.setInt(count, maxlock);
      }
      // When every option is negative nothing is sent. Example: only readOnly and maxlock set
      // gives slots 4 to 7 and count 7.
      if (count > 3) {
         // All three header values are the last slot used.
         options.setHeaderInts(count, count, count);

         IntMap in = this.intMap(3);
         in.setInt(1, 0);
         in.setInt(2, this.connection.getSessionId());

         // Only the status in slot 1 is checked after this request with code 87.
         connection.sendRequest(this, null, options.getDataEnd(), 87);
         int iStatus = in.getInt(1);

         this.connection.handleError(iStatus);
      }

   }

   final void sendClose(int qId, int method) throws SQLException {
      IntMap in = this.intMap(3);
      in.setInt(1, 1);
      in.setInt(2, this.connection.getSessionId());
      // Slot 3 names the statement; the request length is toBytes(5) and the code is 119.
      in.setInt(3, qId);

      connection.sendRequest(this, null, ErrorFactory.toBytes(5), 119);

      int iStatus = in.getInt(1);

      this.connection.handleError(iStatus);
   }

   final void closeSession() throws SQLException {
      IntMap in = this.intMap(3);

      in.setInt(1, 0);
      in.setInt(2, this.connection.getSessionId());

      // A fixed 16 bytes with code 88; only the status in slot 1 is read back.
      connection.sendRequest(this, null, 16, 88);

      /** Result status */
      int iStatus = in.getInt(1);

      this.connection.handleError(iStatus);
   }

   /**
    * Releases a statement id on the server.
    */
   final void releaseStatement(int statementId) throws SQLException {
      IntMap in = intMap(3);

      in.setInt(1, 0);
      in.setInt(2, this.connection.getSessionId());
      in.setInt(3, statementId);

      // A fixed 20 bytes covering the three slots, with code 60.
      connection.sendRequest(this, null, 20, 60);

      int iStatus = in.getInt(1);

      this.connection.handleError(iStatus);
   }

   /**
    * One round trip with request 64: the server only answers its status (used by the ping test).
    */
   final void setSequenceState(int state, int sequence) throws SQLException {
      IntMap in = intMap(3);

      in.setInt(1, state);
      in.setInt(2, this.connection.getSessionId());
      in.setInt(3, sequence);

      connection.sendRequest(this, null, 20, 64);

      this.connection.handleError(in.getInt(1));
   }

   public IntMap intMap(int n) {
      // Each call makes a new view, so several maps can cover the same bytes at once, as
      // openSession's in and out do.
      return new IntMap(this, n);
   }

   private RowValueCodec newRequest(int reqId, boolean usesSize) {
      return new RowValueCodec(this, reqId, usesSize);
   }

   final Object copyBuffer() throws Exception {
     // clone is shallow, so connection and pool stay shared. data, and spareData when set, are
     // then replaced by new allocator arrays holding copies. Because Cloneable is implemented,
     // clone does not throw CloneNotSupportedException.
     MimBuf copy = (MimBuf) clone();
     copy.data = this.connection.cipher.allocate(this.data.length);
     System.arraycopy(this.data, 0, copy.data, 0, this.data.length);
     if (this.spareData != null) {
        copy.spareData = this.connection.cipher.allocate(this.spareData.length);
        System.arraycopy(this.spareData, 0, copy.spareData, 0, this.spareData.length);
     }
     return copy;
   }

   final int executeUpdate(ReplyHandler replyHandler,
                           RowValueCodec valueBuf,
                           int qId,
                           int length,
                           int nParams,
                           int nRows)
         throws SQLException {
      /**
       * The buffer that request data is placed in. Also used to return
       * result status code.
       */
      IntMap in = this.intMap(3);

      // Slot 5 is preset to 1, and whatever the reply leaves there is returned.
      in.setInt(1, qId);
      in.setInt(2, this.connection.getSessionId());
      in.setInt(3, length);
      in.setInt(4, nParams);
      in.setInt(5, 1);
      this.connection.transactionStarted = true;
      connection.sendRequest(this, replyHandler, valueBuf.getDataEnd(),
                             72);

      // Handle the status.
      connection.handleServerError(in.getInt(1), replyHandler, null);

      return in.getInt(5);
   }

   final RowValueCodec createSized(int length) {
      RowValueCodec result = this.newRequest(9, true);

      // Only the first header value depends on length: length 9 gives 3 + 12 / 4 = 6, so the
      // header is 6, 3, 3.
      result.setHeaderInts(3 + (length + 3) / 4, 3, 3);
      result.seekToSlot(4);

      return result;
   }

   final Object[] fetchValues(int[] columns) throws SQLException {
      IntMap in      = intMap(3);
      int    columnCount = columns.length;
      in.setInt(1, 0);
      in.setInt(2, this.connection.getSessionId());
      IntMap buf = intMap(5);
      // The header covers slots 1 to 3 plus one slot per requested column, and the column ids are
      // written from slot 4 on.
      buf.setHeader(3 + columnCount, 3 + columnCount);

      for (int i = 0; i < columnCount; i++) {
         buf.setInt(4 + i, columns[i]);
      }
      connection.sendRequest(this, null, buf.getDataEnd(),
                             71);

      int iStatus = in.getInt(1);

         this.connection.handleError(iStatus);

        Object[] values = new Object[columnCount + 1];

        int index = 4;

      // The reply reuses the slots from 4 on: each column has a length slot followed by that many
      // ints. A length of 0 or less gives null, 1 gives an Integer, and more gives an int[].
      // Example: slots 1, 42, 2, 7, 9 give 42 and {7, 9}.
      for (int i = 0; i < columnCount; i++) {
         int length = buf.getInt(index++);

         if (length <= 0) {
            values[i] = null;
         } else if (length == 1) {
            values[i] = new Integer(buf.getInt(index++));
         } else {
            int[] temp = new int[length];

            for (int j = 0; j < length; j++) {
               temp[j] = buf.getInt(index++);
            }

            values[i] = temp;
         }
      }

          // The extra last element is a string read with readStr(16) at the slot named by reply
          // slot 2.
          index = buf.getInt(2);
          buf.seekToSlot(index);
        values[columnCount] = buf.readStr(16);

      return values;
   }

   final void startTransaction(int closeType) throws SQLException {
      IntMap in = this.intMap(3);

      in.setInt(1, 0);
      in.setInt(2, this.connection.getSessionId());
      // A fixed 16 bytes with code 39, carrying a cleared status and the session id.
      connection.sendRequest(this, null, 16, 39);

      int iStatus = in.getInt(1);

      // Handle the status.
      this.connection.handleError(iStatus);
   }

   final IntMap sendRaw(IntMap val) throws SQLException {
      IntMap in = this.intMap(3);

      in.setInt(1, 0);
      in.setInt(2, this.connection.getSessionId());
      // The request length is val's data end, so val must already hold its header and body.
      connection.sendRequest(this, null, val.getDataEnd(), 97);

      int iStatus = in.getInt(1);

      // A -19053 status grows the buffer to val's slot 3 times 4 plus 100 before handleError, as
      // in requestStatus.
      if (iStatus == -19053) {
          this.resize((val.getInt(3) << 2) + 100);
      }

      // Handle the status.
      this.connection.handleError(iStatus);

      // val is returned so the caller reads the reply through the same map.
      return val;
   }

   /**
    * Bytes 0 to 7 of res are XORed with b's first 8 bytes in reverse order, and bytes 8 to 13 with
    * b's bytes 8 to 13 in reverse order. Bytes 14 and 15 are then XORed with res's own bytes 16
    * and 17. Example: res[7] ^= b[0], res[0] ^= b[7], res[13] ^= b[8]. res needs 18 bytes and b
    * needs 14.
    */
   private static void xorKeys(byte[] res, byte[] b) {
      for (int i = 0; i < 8; i++) {
         res[7 - i] = (byte) (res[7 - i] ^ b[i]);
      }
      for (int i = 8; i < 14; i++) {
         res[21 - i] = (byte) (res[21 - i] ^ b[i]);
      }
      res[14] = (byte) (res[14] ^ res[16]);
      res[15] = (byte) (res[15] ^ res[17]);
   }

   final int sendCryptoCall(int cipher,
                            int log2rounding,
                            int groupSize,
                            byte[] payload,
                            byte[] modulo
                            ) throws SQLException {
      IntMap in  = this.intMap(3);
      IntMap out = this.intMap(7);
      // cipher goes in slot 1 and slots 3 and 4 start at 0; slot 3 is returned after the reply,
      // without reading slot 1.
      in.setInt(1, cipher);
      in.setInt(2, this.connection.getSessionId());
      in.setInt(3, 0);
      in.setInt(4, 0);

      out.setInt(4, 3);
      out.setInt(5, log2rounding);
      out.setInt(6, groupSize);
      out.setInt(7, payload.length);
      out.setInt(8, modulo.length);

      // payload is written from byte 32, after out's slots up to 8, and modulo follows it
      // directly; their lengths are in slots 7 and 8.
      out.seekAbs(32);
      out.writeBytes(payload);
      out.writeBytes(modulo);

      // The first header value is 8 plus the combined length rounded up to words: 10 and 6 bytes
      // give 8 + 15 / 4 + 1 = 12. With both empty, -1 / 4 truncates to 0, so it is 9.
      out.setHeader(8 + ((payload.length + modulo.length - 1) / 4) + 1, 8);
      this.connection.transactionStarted = true;
      connection.sendRequest(this, null, out.getDataEnd(),
                             114);

      return in.getInt(3);
   }

   final IntMap[] sendPair(int tag, int sessionId) throws SQLException {
      IntMap in  = this.intMap(3);
      IntMap out = this.intMap(7);

      // The sessionId argument goes into slot 4, while slot 2 carries the connection's own session
      // id.
      in.setInt(1, tag);
      in.setInt(2, this.connection.getSessionId());
      in.setInt(3, 0);
      in.setInt(4, sessionId);

      // The third header value is 256 + 0x6d, which is 365.
      out.setHeaderInts(3, 3, (1 << 8) + 0x6d);
      this.connection.transactionStarted = true;
      connection.sendRequest(this, null, out.getDataEnd(),
                             113);

      // Both maps are returned without any status check, and the caller reads the reply from them.
      IntMap[] result = new IntMap[2];
      result[0] = in;
      result[1] = out;

      return result;
   }

   final long writeLobStream(ReplyHandler replyHandler,
                            int           statementId,
                            int           columnIndex,
                            byte[]        buffer,
                            int           offset,
                            long          totalAvailable,
                            InputStream   in,
                            long          n,
                            long          expectedToRead) throws SQLException {
      // Both maps cover connection.settingsBuf, not this buffer, and each chunk goes out through
      // sendStream.
      IntMap connectionBuffer      = connection.settingsBuf.intMap(3);
      IntMap connectionBuffer_data = connection.settingsBuf.intMap(6);

      if (this.connection.getProtocolVersion() < 30) {
            throw ErrorFactory.create(-22075,
                                             "Large objects (BLOB and CLOB)",
                                             "8.2");
      }

      // With nothing available, the 12 locator bytes at offset are zeroed and 0 is returned.
      if (totalAvailable > 0) {
         connectionBuffer.setInt(1, 1);
         connectionBuffer.setInt(2, this.connection.getSessionId());
         connectionBuffer.setInt(3, statementId);
         connectionBuffer_data.setLong(4, totalAvailable);
         connectionBuffer_data.setInt(6, 0);

         connectionBuffer_data.setInt(11, columnIndex);
         connectionBuffer_data.seekToSlot(12);
         // The 12 locator bytes from buffer[offset] are written at slot 12; after the loop, the 12
         // bytes at slot 12 are read back into the same place.
         connectionBuffer_data.writeHeader(buffer, offset, 12);

         // Positions are 1-based. Example: expectedToRead 10000 with maxPacketSize 4096 sends
         // chunks of 4096, 4096 and 1808 at positions 1, 4097 and 8193.
         long readSoFar = 1;
         long remaining = expectedToRead;

         while (remaining > 0) {
            int preferredSize = this.connection.maxPacketSize;
            if (remaining < preferredSize) {
               preferredSize = (int) remaining;
            }

            connectionBuffer_data.setLong(7, readSoFar);
            connectionBuffer_data.setInt(9, 0);
            connectionBuffer_data.setInt(10, preferredSize);
            connectionBuffer_data.setInt(1, 14);

            // start is the data end taken before the header grows for this chunk; sendStream gets
            // it together with the stream and the chunk size.
            int start = connectionBuffer_data.getDataEnd();

            connectionBuffer_data.setHeaderInts(14 + ErrorFactory.toWords(preferredSize), 14,
                                       14 + ErrorFactory.toWords(preferredSize));

            this.connection.transactionStarted = true;
            connection.sendStream(connectionBuffer_data, replyHandler, start, in,
                                  preferredSize, 115);

            // The status is checked after every chunk, before the position and the remaining count
            // advance.
            this.connection.handleServerError(connectionBuffer.getInt(1), replyHandler, null);

            readSoFar += preferredSize;
            remaining -= preferredSize;
         }

         connectionBuffer_data.seekToSlot(12);
         connectionBuffer_data.readBytesInto(12, buffer, offset);

         // The return value is expectedToRead, not a count taken from the reply.
         return expectedToRead;
      } else {
         for (int i = offset; i < offset + 12; i++) {
            buffer[i] = 0;
         }

         return 0;
      }
   }

   final int readLob(ReplyHandler replyHandler,
                     int           statementId,
                     int           columnIndex,
                     byte[]        locator,
                     int           offset,
                     long          totalAvailable,
                     long          startPos,
                     long          length) throws SQLException {
      IntMap connectionBuffer      = connection.settingsBuf.intMap(3);
      IntMap connectionBuffer_data = connection.settingsBuf.intMap(6);

      if (this.connection.getProtocolVersion() < 30) {
            throw ErrorFactory.create(-22075,
                                             "Large objects (BLOB and CLOB)",
                                             "8.2");
      }

      connectionBuffer.setInt(1, 1);
      connectionBuffer.setInt(2, this.connection.getSessionId());
      connectionBuffer.setInt(3, statementId);
      connectionBuffer_data.setLong(4, totalAvailable);
      connectionBuffer_data.setInt(6, 0);
      connectionBuffer_data.setLong(7, startPos);
      // The amount is capped at what lies from startPos to the end: total 100, start 91 and length
      // 50 give min(50, 10) = 10.
      connectionBuffer_data.setLong(9, Math.min(length, totalAvailable - startPos + 1));
      connectionBuffer_data.setInt(11, columnIndex);
      connectionBuffer_data.seekToSlot(12);
      connectionBuffer_data.writeHeader(locator, 0, 12);
      // The third header value makes room for the full length, not the capped amount.
      connectionBuffer_data.setHeaderInts(14, 14,
                                 14 +
                                 ErrorFactory.toWords((int) length));

      int start = connectionBuffer_data.getDataEnd();

      try {
        // endRequest runs both on success and before any SQLException from the send or the status
        // check is rethrown.
        connection.sendCommand(connectionBuffer_data, null, start, start,
                                  116);
        this.connection.handleServerError(connectionBuffer.getInt(1), null, null);
      } catch (SQLException e) {
        connection.endRequest(null);
        throw e;
      }

      connection.endRequest(null);

      // A positive slot 9 in the reply ends in error -22046. Otherwise slot 10 gives the number of
      // bytes the caller then reads from the connection, as readLobChunks does.
      if (connectionBuffer_data.getInt(9) > 0) {
        connection.endRequest(null);
        throw ErrorFactory.create(-22046);
      }

      return connectionBuffer_data.getInt(10);
   }

   /**
    * Reads a range of a LOB in chunks of at most 60000 units into dest.
    */
   protected final void readLobChunks(final int statementId, final int columnIndex,
         final long totalAvailable, final byte[] locator,
         final byte[] dest, final int offset, final long start,
         final int length) throws SQLException {
      // decodedSoFar is both the offset into dest and the distance past start for the next
      // request.
      int decodedSoFar = 0;
      while (decodedSoFar < length) {
         // Each chunk is capped by what is left of length, by what is left after start, and by
         // 60000. Example: 150000 available from start 1 reads 60000, 60000, then 30000.
         final long amount = Math.min(length - decodedSoFar, Math.min(totalAvailable
               - (start - 1) - decodedSoFar, 60000L));
         // Each readLob call sends one request, and its returned length is how many bytes the
         // inner loop pulls from the connection.
         int remoteLength = this.readLob(null, statementId, columnIndex,
                                         locator, 0, totalAvailable, start
                                               + decodedSoFar, amount);
         // Reads repeat until the whole reply has been consumed. Bytes are stored in dest from
         // index offset + decodedSoFar.
         for (int remoteRead = 0; remoteRead < remoteLength;) {
            int read = this.connection.readBytes(null, dest,
                                                 offset + decodedSoFar,
                                                 remoteLength - remoteRead);
            remoteRead += read;
            decodedSoFar += read;
         }
      }
   }

   final IntMap fetchInfo() throws SQLException {
      IntMap in = this.intMap(3);
      IntMap out = this.intMap(5);
     int iStatus = 0;
     
     // The same retry scheme as fetchResult, with header 3, 3 and request code 120: up to five
     // attempts, each -19053 grows the buffer to 16 times the slot 3 value read before the send,
     // and a non-zero final status throws with SQL state HY000.
     for (int i = 0; i < 5; i++) {
         in.setInt(1, 0);
         in.setInt(2, this.connection.getSessionId());
         out.setHeader(3, 3);
         int bufferWords = out.getInt(3);
         connection.sendRequest(this, null, out.getDataEnd(), 120);
         iStatus = in.getInt(1);
         if (iStatus != -19053) {
            break;
         }
         this.resize(bufferWords << 2 << 2);
         in = this.intMap(3);
         out = this.intMap(5);
      }

      if (iStatus !=0 ) {
         throw new SQLException("", "HY000", iStatus);
      }

      return out;
   }
   
}
