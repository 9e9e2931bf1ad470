/*
 * Implements a JDBC connection over a ChannelBase: the constructor logs in, with one retry and
 * with redirects, and later work runs as request and reply packets built in MimBuf buffers.
 * Setters for isolation, read-only and commit mode only record values and mark the state dirty;
 * flushState sends the changed ones just before the next request. A request passes through
 * flushState, setActiveRequest, writeHeader, any LOB bytes, completeSend, readReply and
 * releaseRequest, while sendState, guarded by stateLock, tracks that path so abortRequest can
 * cancel it. Server error codes go to handleServerError, which reads their descriptions in the old
 * or new layout chosen by protocol version. reincarnate clones the object and logs in again on the
 * same channel.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.sql.BatchUpdateException;
import java.sql.DriverManager;
import java.sql.Savepoint;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Cloneable is used by reincarnate, whose shallow clone shares every field's object with the new
 * connection, including buffers and channel.
 */
public final class Connection implements Cloneable, java.sql.Connection {
   /**
    * Set once a channel is open and cleared by closeChannel; isClosed reports closed when either
    * this or open is false.
    */
   boolean connected = false;
   /**
    * Starts true so that connectSession's own statement passes checkOpen during login; clearState
    * sets it false.
    */
   boolean open = true;
   /**
    * When set, close hands the connection to this listener instead of disconnecting it.
    */
   private ConnectionCloseListener closeListener = null;
   private String url = null;
   private String protocol = "";
   private String host = "";
   private String port = "";
   private String database = "";
   private String user = "";
   private String serverAddress = null;
   /**
    * Taken from the login reply and passed to every buffer made by newMimBuf after login.
    */
   private boolean longFormat = true;
   private ChannelBase channel;
   /**
    * Set by every session setter and by setCommitMode; flushState clears it when it sends the
    * options.
    */
   private boolean stateDirty = false;
   /**
    * This and the next two hold the values last sent to the server; -1 until the first flushState,
    * so that flush sends every setting whose current value is not -1.
    */
   int lastCommitMode = -1;
   private int lastReadOnlyMode = -1;
   private int lastIsolation = -1;
   /**
    * 89 means auto-commit (see getAutoCommit), 88 manual, and -1 before resetSession runs.
    */
   private int commitMode = -1;
   /**
    * Set by startTransaction so that the next commit or rollback switches back to auto-commit.
    */
   private boolean autoCommitPending = false;
   /**
    * 31 when read-only (see isReadOnly), otherwise 0.
    */
   private int readOnlyFlag;
   /**
    * Kept in the server's form; getTransactionIsolation converts it back to the JDBC constant.
    */
   private int isolationLevel;
   private int holdability = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
   private java.sql.SQLWarning warnings = null;
   private Object metaData = null;
   private int serverVersion;
   private int serverVersionInfo;
   private int sessionId;
   MimBuf mainBuf;
   public MimBuf dbgBuf = null;
   private MimBuf sessionBuf;
   MimBuf settingsBuf = null;
   private MimBuf controlBuf = null;
   private Statistics statistics;
   /**
    * Starts at Long.MIN_VALUE and grows by one for each commit or rollback that ends a
    * transaction.
    */
   long commitCount = Long.MIN_VALUE;
   boolean transactionStarted;
   Hashtable statementTable;
   /**
    * 1 idle, 2 request being sent, 3 fully sent, 4 reply arriving, 5 cancel asked while sending, 6
    * cancel sent; the transitions are in setActiveRequest, completeSend, readReply, abortRequest
    * and releaseRequest.
    */
   private int sendState = 1;
   /**
    * A monitor separate from the connection itself, used by every change to sendState and
    * activeRequest.
    */
   private Integer stateLock = new Integer(1);
   private ReplyHandler activeRequest = null;
   private boolean useServerDate = false;
   private String serverDate = "";
   protected StreamCipher cipher;
   private LobWriter lobWriter = null;
   /**
    * Byte size of mainBuf, which is created in the constructor.
    */
   int maxPacketSize = 64500;
   int explainMode;
   public static final int EXPLAIN_NONE = 0;
   public static final int EXPLAIN_XML = 1;
   private Object cachedHelper = null;
   Map typeMap;
   private CursorRegistry cursorRegistry = null;
   /**
    * Nonzero only while holdable-cursor bookkeeping is active; registerCursor and unregisterCursor
    * do nothing when it is 0.
    */
   int cursorId = 0;
   private String versionText = null;
   /**
    * Statement contexts queued by queueCancel and queueClose wait here until flushPending sends
    * them.
    */
   private PendingQueue pendingCancels = new PendingQueue(this);
   private PendingQueue pendingCloses = new PendingQueue(this);
   ConnectionContext connectionContext = new ConnectionContext(this);
   private final java.util.Properties clientInfo = new java.util.Properties();

   /**
    * Two connections count as the same resource only when protocol, database, host and port all
    * match.
    */
   public final boolean isSameRM(Connection other) {
      return this.protocol.equals(other.protocol) && this.database.equals(other.database)
         && this.host.equals(other.host) && this.port.equals(other.port);
   }

   final int getSessionId() {
      return this.sessionId;
   }

   public final Statistics getStatistics() {
      return this.statistics;
   }

   public final Object[] getPerf(int[] itemset) throws java.sql.SQLException {
      return this.mainBuf.fetchValues(itemset);
   }

   /**
    * After this, close calls the listener's connectionClosed and leaves the channel open.
    */
   final void setCloseListener(boolean dummy, ConnectionCloseListener cl) {
      this.closeListener = cl;
   }

   /**
    * open is set first because each setter below calls checkOpen. With commitMode still -1,
    * setAutoCommit(true) calls commit, which ends nothing because no transaction has started, and
    * then sets mode 89. The new values reach the server only with the next request's flushState.
    */
   private void resetSession() throws java.sql.SQLException {
      this.open = true;
      this.setTransactionIsolation(TRANSACTION_REPEATABLE_READ);
      this.setAutoCommit(true);
      this.setReadOnly(false);
      this.clearWarnings();
      this.statistics.reincarnate();
      this.statementTable = new Hashtable();
   }

   /**
    * The clone shares the buffers, so each buffer is rebound to newCon. clearState then marks this
    * object closed and drops its channel reference. The clone was made before that, so it still
    * holds the channel and is still marked connected, and it ends the old session and logs in
    * again on that channel.
    */
   final synchronized Connection reincarnate() throws java.sql.SQLException {
      Connection newCon;
      try {
         newCon = (Connection)this.clone();
      } catch (CloneNotSupportedException e) {
         throw ErrorFactory.create(-22046, "reincarnate(), clone()");
      }

      if (this.mainBuf != null) {
         this.mainBuf.setConnection(newCon);
      }

      if (this.dbgBuf != null) {
         this.dbgBuf.setConnection(newCon);
      }

      if (this.sessionBuf != null) {
         this.sessionBuf.setConnection(newCon);
      }

      if (this.settingsBuf != null) {
         this.settingsBuf.setConnection(newCon);
      }

      if (this.controlBuf != null) {
         this.controlBuf.setConnection(newCon);
      }

      this.clearState();
      newCon.mainBuf.closeSession();
      newCon.connectSession(this.serverAddress, null, null, 0, "", null, null);
      newCon.resetSession();
      return newCon;
   }

   private void connectSession(String password, String appVersion, String appRelease, int dateForm, String serverDate, String programIdent, String programPassword) throws java.sql.SQLException {
      // These stay -1, 0 and 0 when no application version is given.
      int cmpno = -1;
      int cmpversion = 0;
      int cmpdays = 0;
      // Both numbers must be decimal integers, since Integer.parseInt throws on any other text,
      // and a version without a release is rejected with -22011.
      if (appVersion != null) {
         if (appRelease == null) {
            throw ErrorFactory.create(-22011);
         }

         cmpno = Integer.parseInt(appVersion);
         cmpversion = Integer.parseInt(appRelease);
         long now = new Date().getTime();
         cmpdays = ((int)(now / 60000L) - 15171560) / 10;
      }

      // Reply slot 2 carries the session id and slot 1 the error code; handleServerError returns
      // at once for 0 or 1 and otherwise throws or records warnings.
      IntMap reply = this.mainBuf.openSession(cmpno, cmpversion, cmpdays, 1, dateForm, this.user, password, serverDate != null ? serverDate : "");
      this.sessionId = reply.getInt(2);
      int errcode = reply.getInt(1);
      this.handleServerError(errcode, null, null);
      // Only the first eight characters are used, as four-digit year, month and day, joined with
      // hyphens so that java.sql.Date.valueOf in getServerDate can parse them. Shorter strings
      // leave the date empty, unless the connection uses a server date already (a new login on
      // the same channel keeps it).
      if (serverDate != null && serverDate.length() > 7) {
         this.serverDate = serverDate.substring(0, 4) + "-" + serverDate.substring(4, 6) + "-" + serverDate.substring(6, 8);
      } else if (!this.useServerDate) {
         this.serverDate = "";
      }

      // Both values must be given. The statement goes through createStatement, which works here
      // only because open is still true during login; a -14006 from the server is reported as
      // -22101.
      if (programIdent != null && programPassword != null) {
         java.sql.Statement enterStatement = this.createStatement();

         try {
            // quotes are doubled so the values stay inside the string literals
            enterStatement.executeUpdate("enter '" + programIdent.replace("'", "''") + "' using '" + programPassword.replace("'", "''") + "'");
         } catch (java.sql.SQLException e) {
            if (e.getErrorCode() == -14006) {
               throw ErrorFactory.create(-22101);
            }

            throw e;
         }
      }

   }

   /**
    * Delegates with dbServer and dbPort as host and port and with no URL, protocol, application
    * version, server date or program ident, then stores serverAddr for reincarnate.
    */
   Connection(String dbname, String username, String password, String charset, String serverVersion, String serverAddr, String dbPass, String dbServer, String dbPort) throws java.sql.SQLException {
      this(null, null, dbServer, dbPort, dbname, username, password, null, null, null, null, null);
      this.serverAddress = serverAddr;
   }

   Connection(String jdbcUrl, String protocol, String host, String port, String dbName, String user, String password,
              String appVersion, String appRelease, String serverDate, String programIdent, String programPassword) throws java.sql.SQLException {
      // An empty database name is rejected with -22091, naming the URL; a null name throws
      // NullPointerException here.
      if (dbName.equals("")) {
         throw ErrorFactory.create(-22091, jdbcUrl);
      } else {
         this.url = jdbcUrl;
         this.protocol = protocol;
         this.host = host;
         this.port = port;
         this.database = dbName;
         this.user = user;
         this.transactionStarted = false;
         this.statistics = new Statistics();
         this.cipher = new DefaultStreamCipher();
         // mainBuf uses the long format before the server has said which format it wants;
         // setLongFormat updates it after login.
         this.mainBuf = new MimBuf(this, this.maxPacketSize, true);
         if (serverDate == null) {
            serverDate = "";
         }

         int dateForm = 0;
         // A 16-character date is used as is, and a 14-character one is padded with "00" to 16.
         // Any other length, including empty, turns the server date off. dateForm records which
         // form was given.
         if (serverDate.length() == 16) {
            dateForm = 797590120;
            this.useServerDate = true;
         } else if (serverDate.length() == 14) {
            serverDate = serverDate + "00";
            dateForm = 797590129;
            this.useServerDate = true;
         } else {
            serverDate = "";
            this.useServerDate = false;
         }

         // Any SQLException during login or resetSession closes the channel before it is rethrown.
         try {
            try {
               boolean retry = true;
               // At most ten attempts, each on a fresh channel; redirects use up attempts, and the
               // one retry does not.
               int retries = 10;

               while (retries > 0) {
                  // The current host, port and database are used, so values changed by a redirect
                  // take effect here.
                  this.channel = ChannelBase.open(protocol, this.host, this.port, this.database, 0);
                  this.connected = true;

                  IntMap ds;
                  try {
                     ds = this.mainBuf.prepareLogin(1, this.database, retry);
                  } catch (Exception e) {
                     throw ErrorFactory.create(-22019, this.database, this.host, this.port, e.toString());
                  }

                  ds.getInt(2);
                  ds.getInt(3);
                  // Slot 2 of the login reply must be -32, or the login fails with -22007.
                  if (ds.getInt(2) != -32) {
                     throw ErrorFactory.create(-22007);
                  }

                  // Slots 4 and 5 give the server's lowest and highest protocol versions, which
                  // must overlap 25..65. A server offering 10..20 gets -22008, one offering 70..80
                  // gets -22079, and one offering 30..70 is used at version 65.
                  int version_high = ds.getInt(5);
                  int version_low = ds.getInt(4);
                  if (25 > version_high || 65 < version_low) {
                     String errobj = "(" + 25 + ".." + 65 + ") vs (" + version_low + ".." + version_high + ")";
                     String[] errstr = new String[]{"version 3.30", this.database, this.host, this.port, errobj};
                     if (25 > version_low) {
                        throw ErrorFactory.create(-22008, errstr);
                     }

                     throw ErrorFactory.create(-22079, errstr);
                  }

                  this.serverVersion = Math.min(65, version_high);
                  int login_error = ds.getInt(3);
                  // On the first pass the codes -18500, -18501, -21191 and -18901 lead to one more
                  // attempt; on the second pass, or for any other code, the else branch below is
                  // skipped and this branch handles the code.
                  if (!retry || login_error != -18500 && login_error != -18501 && login_error != -21191 && login_error != -18901) {
                     if (login_error == -18513) {
                        // the server redirects the login to another database, host or port
                        ds.seekToSlot(11);
                        // Three null-terminated strings follow: database, host and port. An
                        // empty one keeps the current value.
                        String redirect = ds.readNulltermStr();
                        if (redirect.length() > 0) {
                           this.database = redirect;
                        }

                        redirect = ds.readNulltermStr();
                        if (redirect.length() > 0) {
                           this.host = redirect;
                        }

                        redirect = ds.readNulltermStr();
                        if (redirect.length() > 0) {
                           this.port = redirect;
                        }

                        String conn_type = ds.readNulltermStr();
                        if (conn_type.length() > 0 && !conn_type.toLowerCase().equals("tcp")) {
                           throw ErrorFactory.create(-22009, conn_type);
                        }

                        // The loop then opens a new channel to the redirected target, and that
                        // attempt counts toward the ten.
                        this.closeChannel(false);
                     } else {
                        // Negative codes are login failures, and -18901 also names the host. Zero
                        // or positive codes count as success.
                        if (login_error < 0) {
                           if (login_error == -18901) {
                              throw ErrorFactory.create(login_error, this.database, this.host);
                           }

                           throw ErrorFactory.create(login_error, this.database);
                        }

                        // Slot 7 chooses the long format and slot 6 holds the version info read by
                        // getServerType and the version getters.
                        this.longFormat = ds.getInt(7) > 0;
                        this.mainBuf.setLongFormat(this.longFormat);
                        this.serverVersionInfo = ds.getInt(6);
                        break;
                     }
                  } else {
                     // With retry false, the same four codes are thrown as login failures on the
                     // next pass.
                     retry = false;
                     this.closeChannel(false);
                     // the single retry does not count as an attempt
                     retries++;
                  }

                  retries--;
               }

               // Reached only when every attempt ended in a redirect, since a successful login
               // breaks out while retries is still above zero.
               if (retries == 0) {
                  throw ErrorFactory.create(-22010);
               }

               // sessionBuf must exist before connectSession, because a failing login reply is
               // explained through sessionBuf in handleServerError.
               this.sessionBuf = this.newMimBuf(1200);
               this.connectSession(password, appVersion, appRelease, dateForm, serverDate, programIdent, programPassword);
               // Made after connectSession. Only flushState uses it, and flushState sends nothing
               // until a setter has marked the state dirty, which first happens in resetSession.
               this.settingsBuf = this.newMimBuf(256);
            } finally {
               // Left false if login fails; resetSession sets it back to true on success.
               this.open = false;
            }

            this.resetSession();
         } catch (java.sql.SQLException e) {
            this.closeChannel(true);
            throw e;
         }
      }
   }

   /**
    * Created on first use and returned on every later call.
    */
   final synchronized ConnectionHelper getProtocol() throws java.sql.SQLException {
      if (this.cachedHelper == null) {
         this.cachedHelper = new ConnectionHelper(this);
      }

      return (ConnectionHelper)this.cachedHelper;
   }

   /**
    * With open false and the channel reference gone, checkOpen fails on every later use; connected
    * is not changed here.
    */
   private void clearState() {
      this.open = false;
      this.closeListener = null;
      this.channel = null;
      this.metaData = null;
      this.cursorId = 0;
      this.warnings = null;
      this.statementTable = null;
      this.activeRequest = null;
   }

   /**
    * The session is closed before the channel it runs on; the statistics are written only when
    * DriverManager has a log writer.
    */
   final synchronized void disconnect() throws java.sql.SQLException {
      this.mainBuf.closeSession();
      this.closeChannel(true);
      if (DriverManager.getLogWriter() != null) {
         DriverManager.println(this.statistics.toString());
      }

      this.clearState();
   }

   public final synchronized void clearWarnings() throws java.sql.SQLException {
      this.warnings = null;
   }

   /**
    * Acts only while open, so a second close does nothing; with a listener the connection stays
    * open and the listener decides what happens.
    */
   public final synchronized void close() throws java.sql.SQLException {
      if (this.open) {
         if (this.closeListener == null) {
            this.disconnect();
         } else {
            this.closeListener.connectionClosed();
         }
      }

   }

   /**
    * A server round trip happens only when a transaction has started and auto-commit is off. After
    * startTransaction, for example, the mode is 88, so this ends the transaction and then restores
    * mode 89.
    */
   public final synchronized void commit() throws java.sql.SQLException {
      this.checkOpen();
      if (this.transactionStarted && this.commitMode != 89) {
         this.mainBuf.endTransaction(0);
         ++this.commitCount;
      }

      if (this.autoCommitPending) {
         this.setCommitMode(89);
         this.autoCommitPending = false;
      }

   }

   /**
    * The statement is forward-only and read-only and takes the connection's current holdability.
    */
   public final java.sql.Statement createStatement() throws java.sql.SQLException {
      this.checkOpen();
      return new Statement(this, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, this.holdability);
   }

   public final synchronized boolean getAutoCommit() throws java.sql.SQLException {
      this.checkOpen();
      return this.commitMode == 89;
   }

   /**
    * Catalogs are never reported; setCatalog ignores its argument.
    */
   public final String getCatalog() throws java.sql.SQLException {
      this.checkOpen();
      return null;
   }

   /**
    * Built once and kept until clearState drops it.
    */
   public final synchronized java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
      this.checkOpen();
      if (this.metaData == null) {
         this.metaData = new DatabaseMetaData(this);
      }

      return (java.sql.DatabaseMetaData)this.metaData;
   }

   public final synchronized int getTransactionIsolation() throws java.sql.SQLException {
      this.checkOpen();
      return ErrorFactory.toJdbcIsolation(this.isolationLevel);
   }

   public final synchronized java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
      return this.warnings;
   }

   public final synchronized boolean isClosed() throws java.sql.SQLException {
      return !this.open || !this.connected;
   }

   public final synchronized boolean isReadOnly() throws java.sql.SQLException {
      this.checkOpen();
      return this.readOnlyFlag == 31;
   }

   /**
    * The buffer starts at six bytes per character and grows fourfold each time the server answers
    * -12301. For example, 100 characters try 600 bytes, then 2400, then 9600; an empty string
    * starts at 6. Other errors propagate.
    */
   public final synchronized String nativeSQL(String s) throws java.sql.SQLException {
      this.checkOpen();
      String ret = "";

      for(int size = Math.max(6, (s.length() << 1) * 3); true; size <<= 2) {
         // mainBuf is reused when it is large enough; otherwise a buffer of the trial size is made
         // just for this attempt.
         MimBuf outMap = this.mainBuf.data.length < size ? new MimBuf(this, size, true) : this.mainBuf;
         IntMap req = outMap.newResponseMap();
         if (this.getProtocolVersion() < 65) {
            // The header counts 4 slots plus the text at one byte per character rounded up to
            // whole 4-byte slots, so 10 characters take 4 + 3 = 7 slots. The branch below uses
            // three bytes per character, so 10 characters take 4 + 8 = 12.
            req.setHeader(4 + (s.length() - 1) / 4 + 1, 4);
            req.setInt(4, s.length());
            req.seekToSlot(5);
            req.writeStr(s);
         } else {
            req.setHeader(4 + (s.length() * 3 - 1) / 4 + 1, 4);
            req.setInt(4, s.length());
            req.seekToSlot(5);
            req.writeNcharStr(s);
         }

         boolean success = true;

         try {
            IntMap ds;
            if (this.getProtocolVersion() < 65) {
               ds = outMap.requestStatus(27);
            } else {
               ds = outMap.requestStatus(30);
            }

            // The reply's slot 4 gives the length of the result, which starts at slot 5.
            ds.seekToSlot(5);
            ret = ds.readStrLatin1orNcharChars(ds.getInt(4));
         } catch (java.sql.SQLException e) {
            success = false;
            if (e.getErrorCode() != -12301) {
               throw e;
            }
         }

         if (success) {
            return ret;
         }
      }
   }

   /**
    * The SQL is copied to a char array; the whole array is passed as the text, with kind 0.
    */
   public final synchronized java.sql.CallableStatement prepareCall(String sql) throws java.sql.SQLException {
      this.checkOpen();
      char[] mc = sql.toCharArray();
      return new CallableStatement(this, mc, mc.length, 0, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, this.holdability);
   }

   public final synchronized java.sql.PreparedStatement prepareStatement(String sql) throws java.sql.SQLException {
      this.checkOpen();
      char[] mc = sql.toCharArray();
      return new PreparedStatement(this, mc, mc.length, 0, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, this.holdability);
   }

   /**
    * This follows the same rules as commit, with endTransaction(1).
    */
   public final synchronized void rollback() throws java.sql.SQLException {
      this.checkOpen();
      if (this.transactionStarted && this.commitMode != 89) {
         this.mainBuf.endTransaction(1);
         ++this.commitCount;
      }

      if (this.autoCommitPending) {
         this.setCommitMode(89);
         this.autoCommitPending = false;
      }

   }

   /**
    * Each switch commits open work first and does nothing when the mode already matches; the new
    * mode is sent with the next request.
    */
   public final synchronized void setAutoCommit(boolean autoCommit) throws java.sql.SQLException {
      this.checkOpen();
      if (autoCommit) {
         if (this.commitMode != 89) {
            this.commit();
            this.setCommitMode(89);
         }
      } else if (this.commitMode != 88) {
         this.commit();
         this.setCommitMode(88);
      }

   }

   /**
    * The asserts require a real mode and an actual change, so callers check the current mode
    * before calling.
    */
   private void setCommitMode(int mode) {
      assert (mode == 89 || mode == 88);

      assert (this.commitMode != mode);

      this.commitMode = mode;
      this.stateDirty = true;
   }

   /**
    * Only checks that the connection is open; the catalog name is not used.
    */
   public final synchronized void setCatalog(String catalog) throws java.sql.SQLException {
      this.checkOpen();
   }

   /**
    * Recorded only; flushState sends it with the next request.
    */
   public final synchronized void setReadOnly(boolean readOnly) throws java.sql.SQLException {
      this.checkOpen();
      this.readOnlyFlag = readOnly?31:0;
      this.stateDirty = true;
   }

   /**
    * The level is converted to the server's form now and sent with the next request.
    */
   public final synchronized void setTransactionIsolation(int level) throws java.sql.SQLException {
      this.checkOpen();
      this.isolationLevel = ErrorFactory.toServerIsolation(level);
      this.stateDirty = true;
   }

   /**
    * setNextWarning appends to the end of the chain, so warnings keep the order they arrived in.
    */
   final void addWarning(java.sql.SQLWarning w) {
      if (this.warnings == null) {
         this.warnings = w;
      } else {
         this.warnings.setNextWarning(w);
      }

   }

   /**
    * The buffer uses the format chosen at login.
    */
   public final MimBuf newMimBuf(int size) {
      return new MimBuf(this, size, this.longFormat);
   }

   /**
    * A request with no LOB stream attached.
    */
   final void sendRequest(MimBuf outMap, ReplyHandler handler, int count, int respCode) throws java.sql.SQLException {
      this.sendStream(outMap, handler, count, null, 0, respCode);
   }

   /**
    * Sends one request and reads its reply. The header announces count + lobLength bytes, so
    * exactly lobLength stream bytes must follow. If the stream ends early or fails, the rest is
    * sent as zeros to keep the server in step.
    */
   final void sendStream(MimBuf outMap, ReplyHandler handler, int count, InputStream lob, int lobLength, int respCode) throws java.sql.SQLException {
      UnsupportedEncodingIOException err = null;
      java.sql.SQLException readErr = null;
      // flushState runs before the header so that pending session settings reach the server ahead
      // of this request.
      this.checkOpen();
      this.flushState();
      IntMap req = outMap.intMap(1);
      this.setActiveRequest(handler);
      this.writeHeader(handler, req, count, lobLength, respCode);

      try {
         if (lobLength > 0) {
            int left = lobLength;
            byte[] buf = this.cipher.allocateBuffer(this.channel.getBufferSize());
            int l = 0;

            // A read of -1 ends the loop early, and the zero padding below then fills the rest of
            // the announced length.
            while (left > 0 && l >= 0) {
               try {
                  l = lob.read(buf, 0, Math.min(buf.length, left));
               } catch (UnsupportedEncodingIOException e) {
                  // pad the announced length with zeros before failing
                  int padLength = buf.length;
                  Arrays.fill(buf, 0, padLength, (byte)0);

                  while(left > 0) {
                     if (padLength > left) {
                        padLength = left;
                     }

                     this.sendBytes(buf, 0, padLength);
                     left -= padLength;
                  }

                  throw e;
               } catch (IOException e) {
                  // The rest is padded and the reply read below before the error is raised.
                  readErr = ErrorFactory.create(-22046);
                  break;
               }

               if (l > 0) {
                  this.sendBytes(buf, 0, l);
                  left -= l;
               }
            }

            if (left > 0) {
               for(int i = 0; i < buf.length; ++i) {
                  buf[i] = 0;
               }

               while(left > 0) {
                  int chunk = Math.min(buf.length, left);
                  this.sendBytes(buf, 0, chunk);
                  left -= chunk;
               }
            }

            this.cipher.releaseBuffer(buf);
         }
      } catch (UnsupportedEncodingIOException e) {
         err = e;
      }

      this.completeSend(handler);
      int len = this.readReply(handler, req, 0);
      // A reply to request code -32 is topped up to 20 bytes when readReply returned fewer.
      if (respCode == -32 && len < 20) {
         len += this.readBytes(handler, req.data, len, 20 - len);
      }

      this.releaseRequest(handler);
      // The statistics count the announced request length, padding included.
      this.statistics.request(count + lobLength, len);
      if (err != null) {
         throw ErrorFactory.create(-22052);
      }
      if (readErr != null) {
         throw readErr;
      }
   }

   /**
    * Unlike sendStream it sends no LOB bytes, always uses code 116, reads at most maxReceive bytes
    * of the reply and leaves the request active; the caller must call endRequest after reading the
    * rest.
    */
   final void sendCommand(MimBuf outMap, ReplyHandler handler, int count, int maxReceive, int respType) throws java.sql.SQLException {
      this.flushState();
      IntMap req = outMap.intMap(1);
      this.setActiveRequest(handler);
      this.writeHeader(handler, req, count, 0, 116);
      this.completeSend(handler);
      int len = this.readReply(handler, req, maxReceive);
      this.statistics.request(count, len);
   }

   final void endRequest(ReplyHandler handler) throws java.sql.SQLException {
      this.releaseRequest(handler);
   }

   /**
    * State 2 tells abortRequest that the request is still being written.
    */
   private void setActiveRequest(ReplyHandler request) {
      synchronized(this.stateLock) {
         this.activeRequest = request;
         this.sendState = 2;
      }
   }

   /**
    * If a cancel was asked while sending, the state moves to 3 before abortRequest runs, because
    * abortRequest writes the cancel packet only in state 3.
    */
   private void completeSend(ReplyHandler handler) throws java.sql.SQLException {
      synchronized(this.stateLock) {
         try {
            this.channel.flush();
         } catch (java.sql.SQLException e) {
            this.closeChannel(true);
            throw e;
         }

         if (this.sendState == 5) {
            this.sendState = 3;
            this.abortRequest(handler);
         } else {
            this.sendState = 3;
         }

      }
   }

   /**
    * Slot 1 carries the total length including LOB bytes that follow separately, and slot 2 the
    * response code; only the first count bytes of the request buffer are written here.
    */
   private void writeHeader(ReplyHandler handler, IntMap req, int count, int lobLength, int respCode) throws java.sql.SQLException {
      req.setInt(1, count + lobLength);
      req.setInt(2, respCode);
      this.sendBytes(req.data, 0, count);
   }

   /**
    * A write failure closes the channel, so checkOpen rejects later calls.
    */
   private void sendBytes(byte[] buf, int offs, int len) throws java.sql.SQLException {
      try {
         System.currentTimeMillis();
         this.channel.write(buf, 0, len);
      } catch (java.sql.SQLException e) {
         this.closeChannel(true);
         throw e;
      }
   }

   /**
    * flushState saves this writer's data to its buffer before the next request and then forgets
    * it.
    */
   final void setLobWriter(LobWriter w) throws java.sql.SQLException {
      this.lobWriter = w;
   }

   /**
    * A timeout given by the handler in seconds is set on the channel in milliseconds until the
    * first bytes arrive. The result is the announced packet length, which can exceed what was read
    * when maxReceive limits the read.
    */
   private int readReply(ReplyHandler handler, IntMap outMap, int maxReceive) throws java.sql.SQLException {
      int len = 4;
      int curLen = 0;
      int offs = 0;
      byte[] buf = outMap.data;
      int aLen = buf.length;
      int limitLen = aLen;
      boolean first = true;
      int timeout = handler != null?handler.getTimeout():0;
      if (timeout > 0) {
         this.setTimeout(timeout * 1000);
      }

      if (maxReceive > 0) {
         limitLen = Math.min(aLen, maxReceive);
      }

      // The first pass reads only the 4-byte length slot. With a 64500-byte buffer and a 300-byte
      // reply, 4 bytes come first, len becomes 300, and the next reads fetch the remaining 296.
      while(curLen < len && (curLen < maxReceive || maxReceive == 0)) {
         int readLen = this.readBytes(handler, buf, curLen, Math.min(len, limitLen) - curLen);
         // -99 means the read timed out and a cancel was requested; the loop simply reads again,
         // now without a timeout.
         if (readLen != -99) {
            if (first) {
               synchronized(this.stateLock) {
                  this.sendState = 4;
               }

               if (handler != null) {
                  this.setTimeout(0);
               }

               first = false;
            }

            if (readLen < 0) {
               throw ErrorFactory.create(-22015);
            }

            curLen += readLen;
            if (offs == 0 && curLen >= 4) {
               len = outMap.getInt(1);
               // A reply longer than the buffer, or a maxReceive larger than the buffer, fails
               // with -22046.
               if (maxReceive == 0 && len > aLen || maxReceive > 0 && maxReceive > aLen) {
                  throw ErrorFactory.create(-22046, "Connection.readFromServer (packLen=" + len + ", curLen=" + curLen + ", bufLen=" + aLen + ", maxReceive=" + maxReceive + ")");
               }

               offs = 1;
            }
         }
      }

      return len;
   }

   /**
    * Returns the channel's byte count, or -99 after a timeout; in that case the handler's request
    * is cancelled and the timeout turned off. Any SQLException closes the channel.
    */
   final int readBytes(ReplyHandler handler, byte[] buf, int offs, int len) throws java.sql.SQLException {
      int ret = 0;

      try {
         try {
            ret = this.channel.read(buf, offs, len);
         } catch (InterruptedIOException e) {
            if (handler != null) {
               this.abortRequest(handler);
            }

            this.setTimeout(0);
            ret = -99;
         }
      } catch (java.sql.SQLException e) {
         this.closeChannel(true);
         throw e;
      }

      return ret;
   }

   /**
    * Returning to state 1 makes later abortRequest calls do nothing, since it acts only in states
    * 2 and 3.
    */
   private void releaseRequest(ReplyHandler currentHandler) throws java.sql.SQLException {
      if (currentHandler != null) {
         this.setTimeout(0);
      }

      synchronized(this.stateLock) {
         this.sendState = 1;
         this.activeRequest = currentHandler;
      }
   }

   /**
    * The loop stops after 999 skip calls; if bytes remain at that point, for example because skip
    * keeps returning 0, the channel is closed and -22046 raised.
    */
   final void skipBytes(long nbrBytes) throws java.sql.SQLException {
      long toSkip = nbrBytes;
      int skipped = 0;
      int fuse = 1000;

      try {
         while(toSkip > 0L && --fuse > 0) {
            int thisSkip = (int)this.channel.skip(toSkip);
            skipped += thisSkip;
            toSkip -= thisSkip;
         }

         this.statistics.request(0, skipped);
         if (fuse <= 0) {
            throw ErrorFactory.create(-22046, "skpSrv");
         }

      } catch (java.sql.SQLException e) {
         this.closeChannel(true);
         throw e;
      }
   }

   private void setTimeout(int millis) throws java.sql.SQLException {
      this.channel.setTimeout(millis);
   }

   /**
    * Only changed values are sent, and -1 stands for unchanged: after just setReadOnly(true), the
    * call is sendOptions(-1, 31, -1, -1). On a micro server nothing is sent and the flag stays
    * set. The flag is cleared before sendOptions, so any flushState reached while it runs finds
    * nothing to send.
    */
   private void flushState() throws java.sql.SQLException {
      if (this.stateDirty && !this.isMicroServer()) {
         this.stateDirty = false;
         this.settingsBuf.sendOptions(this.isolationLevel == this.lastIsolation?-1:this.isolationLevel, this.readOnlyFlag == this.lastReadOnlyMode?-1:this.readOnlyFlag, this.commitMode == this.lastCommitMode?-1:this.commitMode, -1);
         this.lastIsolation = this.isolationLevel;
         this.lastReadOnlyMode = this.readOnlyFlag;
         this.lastCommitMode = this.commitMode;
      }

      if (this.lobWriter != null) {
         this.lobWriter.saveToBuffer();
         this.lobWriter = null;
      }

   }

   /**
    * The JDBC URL, or null for a connection made with the short constructor.
    */
   final String getSourceName() {
      return this.url;
   }

   /**
    * Resets mainBuf's sequence state; isValid treats success here as a live connection.
    */
   final void clearBuffer(int start, int end) throws java.sql.SQLException {
      this.mainBuf.setSequenceState(0, 0);
   }

   final void handleError(int errorCode) throws java.sql.SQLException {
      this.handleServerError(errorCode, null, null);
   }

   /**
    * Used below protocol 65. Slot 2 gives the string area, slot 6 the entry count, slot 7 the
    * entry size in slots and slot 8 the first entry. Each entry holds its type, then offset and
    * length of the message, then of the SQL state. A failing fetch is itself reported as HY000,
    * naming both codes.
    */
   private void raiseOldErrors(int code, ReplyHandler handler, int[] counts) throws java.sql.SQLException {
      java.sql.SQLException other_err = null;

      IntMap ds;
      try {
         ds = this.sessionBuf.fetchResult();
      } catch (java.sql.SQLException e) {
         throw new SQLException("Error " + e.getErrorCode() + " while retrieving error description for " + code + ".", "HY000", code, -1, -1);
      }

      int errbufpos = ds.getInt(2);
      int errinfoCount = ds.getInt(6);
      int errinfoSize = ds.getInt(7);
      int extra = ds.getInt(8);

      for(int i = 0; i < errinfoCount; ++i) {
         int errinfoType = ds.getInt(extra + i * errinfoSize);
         int errorCode = -1;
         if (this.getProtocolVersion() >= 65) {
            errorCode = ds.getInt(extra + 46 + i * errinfoSize);
         }

         // Type 90 is reported as -14006, and a type whose two top bits are 1 then 0, such as
         // -2000000000, becomes -14043; -14006 itself keeps its value.
         if (errinfoType == 90) {
            errinfoType = -14006;
         }

         if (errinfoType >>> 30 == 2) {
            errinfoType = -14043;
         }

         ds.setIntPos(errbufpos, ds.getInt(extra + 1 + i * errinfoSize));
         String errmsg = ds.readStr(ds.getInt(extra + 2 + i * errinfoSize));
         ds.setIntPos(errbufpos, ds.getInt(extra + 3 + i * errinfoSize));
         String stdstate = ds.readStr(ds.getInt(extra + 4 + i * errinfoSize));
         // Positive types become warnings on the handler, and are dropped without one; type 91
         // always gets state 01000. When every entry is a warning, nothing is thrown.
         if (errinfoType > 0) {
            if (errinfoType == 91) {
               stdstate = "01000";
            }

            if (handler != null) {
               handler.addWarning(new SQLWarning(errmsg, stdstate, errinfoType, errorCode, -1));
            }
         } else {
            java.sql.SQLException err;
            if (counts != null) {
               err = new BatchUpdateException(errmsg, stdstate, errinfoType, counts);
            } else {
               // Outside a batch, a -14006 with state 28000 is reported with state 08004.
               if (errinfoType == -14006 && stdstate.equals("28000")) {
                  stdstate = "08004";
               }

               err = new SQLException(errmsg, stdstate, errinfoType, errorCode, -1);
            }

            if (other_err != null) {
               other_err.setNextException(err);
            } else {
               other_err = err;
            }
         }
      }

      if (other_err != null) {
         throw other_err;
      }
   }

   /**
    * Zero or negative types become exceptions appended to errs, as BatchUpdateException when batch
    * counts are given; positive types go to the handler as warnings and leave errs as it was.
    */
   private static java.sql.SQLException accumulateError(java.sql.SQLException errs, ReplyHandler handler, int[] counts, String errmsg, String stdstate, int errinfoType, int errorCode, int vendorCode) {
      java.sql.SQLException err = null;
      if (errinfoType == 90) {
         errinfoType = -14006;
      }

      if (errinfoType > 0) {
         if (handler != null) {
            handler.addWarning(new SQLWarning(errmsg, stdstate, errinfoType, errorCode, vendorCode));
         }

         return errs;
      } else {
         if (counts != null) {
            err = new BatchUpdateException(errmsg, stdstate, errinfoType, counts);
         } else {
            err = new SQLException(errmsg, stdstate, errinfoType, errorCode, vendorCode);
         }

         if (errs != null) {
            errs.setNextException(err);
         } else {
            errs = err;
         }

         return errs;
      }
   }

   /**
    * Used from protocol 65. The reply is a list of properties from slot 4 up to the end given in
    * slot 2, each an id followed by two value slots. Id 33 starts a new entry and stores the entry
    * before it. An empty list still yields one entry typed with the given code and an empty
    * message.
    */
   private void raiseNewErrors(int code, ReplyHandler handler, int[] counts) throws java.sql.SQLException {
      IntMap ds;
      try {
         ds = this.sessionBuf.fetchInfo();
      } catch (java.sql.SQLException e) {
         throw new SQLException("Error " + e.getErrorCode() + " while retrieving error description for " + code + ".", "HY000", code, -1, -1);
      }

      int pos = 4;
      int bufLen = ds.getInt(2);
      String errmsg = "";
      String stdstate = "";
      int errinfoType = code;
      int errorCode = -1;
      int vendorCode = -1;
      java.sql.SQLException other_err = null;
      int errinfoId = 0;

      while(true) {
         while(pos < bufLen) {
            int propertyId = ds.getInt(pos++);
            if (propertyId == 33) {
               if (errinfoId != 0) {
                  other_err = accumulateError(other_err, handler, counts, errmsg, stdstate, errinfoType, errorCode, vendorCode);
                  errorCode = -1;
                  errmsg = "";
                  stdstate = "";
               }

               ++errinfoId;
               errinfoType = ds.getInt(pos++);
               ++pos;
            } else if (propertyId == 38) {
               int offset = ds.getInt(pos++);
               int length = ds.getInt(pos++);
               // The text is read from the given offset past the four header slots, at three bytes
               // per character.
               ds.setIntPos(bufLen, offset + 4);
               errmsg = ds.readNCHARStr(length * 3);
            } else if (propertyId == 36) {
               int offset = ds.getInt(pos++);
               int length = ds.getInt(pos++);
               ds.setIntPos(bufLen, offset + 4);
               stdstate = ds.readNCHARStr(length * 3);
            } else if (propertyId == 39) {
               errorCode = ds.getInt(pos++);
               ++pos;
            } else if (propertyId == 42) {
               vendorCode = ds.getInt(pos++);
               ++pos;
            } else {
               pos += 2;
            }
         }

         other_err = accumulateError(other_err, handler, counts, errmsg, stdstate, errinfoType, errorCode, vendorCode);
         if (other_err != null) {
            throw other_err;
         }

         return;
      }
   }

   /**
    * Codes 0 and 1 mean success. A micro server gives no descriptions, so a generic HY000
    * exception carries just the code.
    */
   final void handleServerError(int code, ReplyHandler handler, int[] counts) throws java.sql.SQLException {
      if (code >= 0 && code <= 1) {
         return;
      }

      if (this.isMicroServer()) {
         java.sql.SQLException err;
         if (counts != null) {
            err = new BatchUpdateException("Error " + code, "HY000", code, counts);
         } else {
            err = new SQLException("Error " + code, "HY000", code, -1, -1);
         }

         throw err;
      }

      if (this.getProtocolVersion() < 65) {
         this.raiseOldErrors(code, handler, counts);
      } else {
         this.raiseNewErrors(code, handler, counts);
      }

   }

   /**
    * Does nothing unless connected, so calling it again after a failure is harmless.
    */
   private void closeChannel(boolean clean) {
      if (this.connected) {
         this.channel.close();

         this.connected = false;
      }

   }

   final void checkOpen() throws java.sql.SQLException {
      if (this.isClosed()) {
         throw ErrorFactory.create(-22042);
      }
   }

   protected final String getUserName() throws java.sql.SQLException {
      return this.user;
   }

   final int getProtocolVersion() {
      return this.serverVersion;
   }

   /**
    * Errors from close are ignored during finalization.
    */
   protected final void finalize() throws java.sql.SQLException {
      try {
         this.close();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Acts only for the active handler. In state 3 it writes an 8-byte packet with length 8 and
    * code -184 through controlBuf, made on first use, and moves to state 6, but returns without
    * sending while the channel is busy. In state 2 it only marks state 5 so that completeSend
    * sends the cancel once the request is out.
    */
   protected final void abortRequest(ReplyHandler handler) throws java.sql.SQLException {
      synchronized(this.stateLock) {
         if (this.activeRequest != null && this.activeRequest.equals(handler)) {
            if (this.sendState == 3) {
               if (this.channel.isBusy()) {
                  return;
               }

               if (this.controlBuf == null) {
                  this.controlBuf = this.newMimBuf(1000);
               }

               IntMap ds = this.controlBuf.intMap(1);
               ds.setInt(1, 8);
               ds.setInt(2, -184);

               try {
                  this.channel.write(ds.data, 0, 8);
                  this.statistics.request(8, 0);
                  this.channel.flush();
               } catch (java.sql.SQLException e) {
                  this.closeChannel(true);
                  throw e;
               }

               this.sendState = 6;
            } else if (this.sendState == 2) {
               this.sendState = 5;
            }

         }
      }
   }

   protected final boolean usesServerDate() {
      return this.useServerDate;
   }

   /**
    * The stored server date is parsed by java.sql.Date.valueOf; without a server date the local
    * current time is used.
    */
   protected final java.sql.Date getServerDate() {
      return this.useServerDate?java.sql.Date.valueOf(this.serverDate):new java.sql.Date((new Date()).getTime());
   }

   /**
    * dbgBuf is a public field that this class never assigns.
    */
   public final IntMap DSDBG3(IntMap data) throws java.sql.SQLException {
      return this.dbgBuf.sendRaw(data);
   }

   /**
    * CLOSE_CURSORS_AT_COMMIT is always allowed; any other value needs protocol version 32 or
    * later.
    */
   final void checkHoldable(int holdability) throws java.sql.SQLException {
      if (holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT && this.getProtocolVersion() < 32) {
         throw ErrorFactory.create(-22078, "Holdable cursors", "Selnerio 8.2 servers and older");
      }
   }

   public final java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
      return new Statement(this, resultSetType, resultSetConcurrency, this.holdability);
   }

   public final java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
      char[] mc = sql.toCharArray();
      return new PreparedStatement(this, mc, mc.length, 0, resultSetType, resultSetConcurrency, this.holdability);
   }

   public final java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
      char[] mc = sql.toCharArray();
      return new CallableStatement(this, mc, mc.length, 0, resultSetType, resultSetConcurrency, this.holdability);
   }

   /**
    * Made on first call; the same map is returned each time, so changes a caller makes to it stay
    * in effect.
    */
   public final Map getTypeMap() throws java.sql.SQLException {
      if (this.typeMap == null) {
         this.typeMap = new HashMap();
      }

      return this.typeMap;
   }

   public final void setTypeMap(Map map) throws java.sql.SQLException {
      this.typeMap = map;
   }

   /**
    * Does nothing unless enableHoldable has set a nonzero cursorId.
    */
   final void registerCursor(ReplyHandler hndl) {
      if (this.cursorId != 0) {
         this.cursorRegistry.attachOwner(this.cursorId, hndl);
      }

   }

   final void unregisterCursor(ReplyHandler hndl) {
      if (this.cursorId != 0) {
         this.cursorRegistry.detachOwner(this.cursorId, hndl);
      }

   }

   /**
    * The registry is made on first use; outside auto-commit the cursor is opened in it, and
    * cursorId is set in both cases.
    */
   final void enableHoldable(boolean autoCommit, int cid) throws java.sql.SQLException {
      if (this.cursorRegistry == null) {
         this.cursorRegistry = new CursorRegistry();
      }

      if (!autoCommit) {
         this.cursorRegistry.open(cid);
      }

      this.cursorId = cid;
   }

   /**
    * The current cursorId, not cid, is closed in the registry. An empty registry is dropped, and
    * cid is kept only while a registry remains in use; otherwise cursorId returns to 0.
    */
   final void disableHoldable(int cid, boolean autoCommit) throws java.sql.SQLException {
      // No registry exists until a program ident has enabled holdable cursors.
      if (this.cursorRegistry != null) {
         this.cursorRegistry.close(this.cursorId, autoCommit);
      }
      if (this.cursorRegistry != null && this.cursorRegistry.size() == 0) {
         this.cursorRegistry = null;
      }

      this.cursorId = cid;
      if (this.cursorRegistry == null || !this.cursorRegistry.isInUse()) {
         this.cursorId = 0;
      }

   }

   /**
    * Only the two JDBC holdability constants are accepted, and holding over commit also needs a
    * server recent enough for checkHoldable.
    */
   public final void setHoldability(int holdability) throws java.sql.SQLException {
      if (holdability == java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT || holdability == java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT) {
         this.checkHoldable(holdability);
         this.holdability = holdability;
      } else {
         throw ErrorFactory.create(-22090, String.valueOf(holdability));
      }
   }

   public final int getHoldability() throws java.sql.SQLException {
      return this.holdability;
   }

   /**
    * Every savepoint call fails with -22000.
    */
   public final Savepoint setSavepoint() throws java.sql.SQLException {
      throw ErrorFactory.create(-22000, "savepoints");
   }

   public final Savepoint setSavepoint(String name) throws java.sql.SQLException {
      throw ErrorFactory.create(-22000, "savepoints");
   }

   public final void rollback(Savepoint savepoint) throws java.sql.SQLException {
      throw ErrorFactory.create(-22000, "savepoints");
   }

   public final void releaseSavepoint(Savepoint savepoint) throws java.sql.SQLException {
      throw ErrorFactory.create(-22000, "savepoints");
   }

   public final java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
      return new Statement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
   }

   public final java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
      char[] mc = sql.toCharArray();
      return new PreparedStatement(this, mc, mc.length, 0, resultSetType, resultSetConcurrency, resultSetHoldability);
   }

   public final java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
      char[] mc = sql.toCharArray();
      return new CallableStatement(this, mc, mc.length, 0, resultSetType, resultSetConcurrency, resultSetHoldability);
   }

   /**
    * Only NO_GENERATED_KEYS is accepted; it behaves like the one-argument prepareStatement.
    */
   public final java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws java.sql.SQLException {
      if (autoGeneratedKeys == java.sql.Statement.NO_GENERATED_KEYS) {
         return this.prepareStatement(sql);
      } else {
         throw ErrorFactory.create(-22000, "returning autogenerated keys");
      }
   }

   /**
    * A null or empty array behaves like the one-argument prepareStatement; any column asks for
    * generated keys and fails.
    */
   public final java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws java.sql.SQLException {
      if (columnIndexes == null || columnIndexes.length <= 0) {
         return this.prepareStatement(sql);
      } else {
         throw ErrorFactory.create(-22000, "returning autogenerated keys");
      }
   }

   public final java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames) throws java.sql.SQLException {
      if (columnNames == null || columnNames.length <= 0) {
         return this.prepareStatement(sql);
      } else {
         throw ErrorFactory.create(-22000, "returning autogenerated keys");
      }
   }

   /**
    * From protocol 40 the type sits in bits 24 to 30 of the version info, so info 0x52000000 gives
    * 82, which isMicroServer checks for.
    */
   private int getServerType() {
      return this.serverVersion < 40?0:(this.serverVersionInfo & 2130706432) >> 24;
   }

   final boolean isMicroServer() {
      return this.serverVersion < 40?false:this.getServerType() == 82;
   }

   /**
    * Needs protocol 65 or later and one of types 86, 87 or 88.
    */
   final boolean isExperienceServer() {
      return this.serverVersion < 65?false:this.getServerType() == 86 || this.getServerType() == 87 || this.getServerType() == 88;
   }

   /**
    * Below protocol 37 the info is a decimal number whose digits give major, minor and patch: 762
    * gives 7, 6 and 2, with build 0.
    */
   final int getMajorVersion() {
      return this.serverVersion < 37?this.serverVersionInfo / 100:(this.serverVersionInfo & '\uf800') >> 11;
   }

   /**
    * From protocol 37 the info holds bit fields: info 0x3A45 gives major 7, minor 2, patch 4 and
    * build 5.
    */
   final int getMinorVersion() {
      return this.serverVersion < 37?this.serverVersionInfo / 10 % 10:(this.serverVersionInfo & 1792) >> 8;
   }

   final int getPatchLevel() {
      return this.serverVersion < 37?this.serverVersionInfo % 10:(this.serverVersionInfo & 240) >> 4;
   }

   final int getBuildNumber() {
      return this.serverVersion < 37?0:this.serverVersionInfo & 15;
   }

   /**
    * Returns null for any type outside 80 to 89.
    */
   final String getServerTypeName() {
      switch(this.getServerType()) {
      case 80:
         return "Engine";
      case 81:
         return "Mobile";
      case 82:
         return "Micro";
      case 83:
         return "Realtime Engine";
      case 84:
         return "Realtime Mobile";
      case 85:
         return "Nano";
      case 86:
         return "Experience";
      case 87:
         return "Mobile Experience";
      case 88:
         return "Micro Experience";
      case 89:
         return "Realtime Mobile Experience";
      default:
         return null;
      }
   }

   /**
    * Built on the first call and cached; an unknown type is named as an engine.
    */
   final String getVersionString() {
      if (this.versionText == null) {
         this.versionText = "Selnerio SQL " + this.getMajorVersion() + "." + this.getMinorVersion() + " ";
         String mod = this.getServerTypeName();
         if (mod == null) {
            mod = "Engine";
         }

         this.versionText = this.versionText + mod;
      }

      return this.versionText;
   }

   final void queueCancel(int context) {
      this.pendingCancels.add(context);
   }

   final void queueClose(int context) {
      this.pendingCloses.add(context);
   }

   /**
    * Cancels are sent first, and each cancelled context is also removed from the close queue so it
    * is not closed too. poll returns 0 when a queue is empty, which ends each loop. Send failures
    * are ignored so the remaining contexts still go out.
    */
   final void flushPending() {
      synchronized(this) {
         int context;
         do {
            if ((context = this.pendingCancels.poll()) != 0) {
               this.pendingCloses.remove(context);

               try {
                  this.mainBuf.releaseStatement(context);
               } catch (java.sql.SQLException e) {
                  ;
               }
            }
         } while(context != 0);

         do {
            if ((context = this.pendingCloses.poll()) != 0) {
               try {
                  this.mainBuf.sendClose(context, 1);
               } catch (java.sql.SQLException e) {
                  ;
               }
            }
         } while(context != 0);

      }
   }

   /**
    * Only the first length characters of the array are used as the SQL text.
    */
   public final synchronized java.sql.PreparedStatement prepareStatement(char[] mc, int length, int kind) throws java.sql.SQLException {
      this.checkOpen();
      return new PreparedStatement(this, mc, length, kind, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, this.holdability);
   }

   /**
    * Every bit but EXPLAIN_XML is dropped, so flags 3 become 1; a nonzero mode on a server that is
    * not an experience server fails with -22099.
    */
   public final void setExplain(int flags) throws java.sql.SQLException {
      this.checkOpen();
      this.explainMode = flags & EXPLAIN_XML;
      if (!this.isExperienceServer() && this.explainMode != EXPLAIN_NONE) {
         throw ErrorFactory.create(-22099, this.getVersionString());
      }
   }

   /**
    * Only in auto-commit mode: it switches to manual for one transaction, and autoCommitPending
    * makes the next commit or rollback switch back. If starting fails in any way, the mode returns
    * to 89 and the error is not raised.
    */
   public final void startTransaction() throws java.sql.SQLException {
      if (this.commitMode == 89) {
         this.setCommitMode(88);

         try {
            this.mainBuf.startTransaction(0);
            this.transactionStarted = true;
            this.autoCommitPending = true;
         } catch (Throwable e) {
            this.setCommitMode(89);
         }

      }
   }

   // JDBC 4 members.

   public final synchronized boolean isValid(int timeout) throws java.sql.SQLException {
      if (this.isClosed()) {
         return false;
      }

      try {
         this.clearBuffer(0, 0);
         return true;
      } catch (java.sql.SQLException e) {
         return false;
      }
   }

   /**
    * A null value removes the property instead of storing it.
    */
   public final void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
      if (value == null) {
         this.clientInfo.remove(name);
      } else {
         this.clientInfo.setProperty(name, value);
      }
   }

   /**
    * Every earlier property is dropped before the new ones are copied in.
    */
   public final void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
      this.clientInfo.clear();
      this.clientInfo.putAll(properties);
   }

   public final String getClientInfo(String name) throws java.sql.SQLException {
      return this.clientInfo.getProperty(name);
   }

   /**
    * A copy is returned, so changes to it do not affect the connection.
    */
   public final java.util.Properties getClientInfo() throws java.sql.SQLException {
      return (java.util.Properties)this.clientInfo.clone();
   }

   /**
    * Like setCatalog and getCatalog: schemas are named in the SQL text.
    */
   public final void setSchema(String schema) throws java.sql.SQLException {
      this.checkOpen();
   }

   public final String getSchema() throws java.sql.SQLException {
      this.checkOpen();
      return null;
   }

   public final java.sql.Blob createBlob() throws java.sql.SQLException {
      throw ErrorFactory.create(-22000, "createBlob");
   }

   public final java.sql.Clob createClob() throws java.sql.SQLException {
      throw ErrorFactory.create(-22000, "createClob");
   }

   public final java.sql.NClob createNClob() throws java.sql.SQLException {
      throw ErrorFactory.create(-22000, "createNClob");
   }

   public final java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
      throw ErrorFactory.create(-22000, "SQLXML");
   }

   public final java.sql.Array createArrayOf(String typeName, Object[] elements) throws java.sql.SQLException {
      throw ErrorFactory.create(-22000, "arrays");
   }

   /**
    * Creating a struct needs an open connection; blobs, clobs, arrays and SQLXML are not
    * supported.
    */
   public final java.sql.Struct createStruct(String typeName, Object[] attributes) throws java.sql.SQLException {
      this.checkOpen();
      return new Struct(typeName, attributes, null, this, 0);
   }

   /**
    * Drops the channel without a round trip to the server, so a hung connection can be ended.
    */
   public final void abort(java.util.concurrent.Executor executor) throws java.sql.SQLException {
      this.closeChannel(true);
      this.clearState();
   }

   public final void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws java.sql.SQLException {
      throw ErrorFactory.create(-22000, "network timeouts");
   }

   /**
    * No network timeout is ever set, so this reports 0.
    */
   public final int getNetworkTimeout() throws java.sql.SQLException {
      this.checkOpen();
      return 0;
   }

   /**
    * Succeeds only for a class or interface this connection is an instance of; anything else fails
    * with -22000.
    */
   public final <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
      if (iface.isInstance(this)) {
         return iface.cast(this);
      }

      throw ErrorFactory.create(-22000, "unwrap to " + iface.getName());
   }

   public final boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
      return iface.isInstance(this);
   }
}
