/*
 * Consumes JSON requests from a RabbitMQ queue, routes each by its URI to a built-in reply or to a
 * dynamically loaded endpoint, and publishes the JSON reply to the queue named in the request's
 * reply-to property with the same correlation id. One lazily created instance owns the connection
 * and channel. setUpConnection builds them and is reused through isConnectionReady before each
 * consume and publish, while cleanup closes and forgets them. run registers the consumer once via
 * recv and then keeps its thread alive, so replies are produced on the client library's delivery
 * threads through the callback from handler. The download route maps a file type to a configured
 * directory and checks that the resolved file stays inside it.
 */
package com.mitevan.services.microservice;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.services.common.ServicesProperties;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class RPC  implements Runnable {
	/**
	 * Holds the single instance; it is set on the first getInstance call and never reset.
	 */
	private static RPC rpc = null;

	private ConnectionFactory factory = null;      
	private Connection connection = null;
	private Channel channel = null;
	/**
	 * Name of the queue that recv consumes requests from.
	 */
	private String QUEUE_NAME = "ESMS"; //$NON-NLS-1$
	/**
	 * Set true only after both a connection and a channel are created, and cleared by cleanup or a
	 * failed setup; isConnectionReady relies on it alone.
	 */
	private boolean isConnectionValid = false;
	private static ServicesProperties servicesProperties = ServicesProperties.getInstance(); 
	/**
	 * Resolved once at class load; the same host is used as the RabbitMQ broker address and,
	 * through epimHost, as the REST server that the client calls.
	 */
	private static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	private static String epimHost = "http://" + hostName + "/webcm/rest";
	/**
	 * Shared REST client used by the rest route and to fetch access tokens for dynamically loaded
	 * endpoints.
	 */
	private RequestMaker client = new RequestMaker(epimHost); 
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	/**
	 * Directory settings are read once at class load. The download route appends the requested
	 * file name straight onto these strings, and the containment check later strips that name back
	 * off to recover the directory. Several fields read the same key and so hold the same path.
	 */
	private static String customJobLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("custom.log.path")); //$NON-NLS-1$
	private static String updateAllLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path")); //$NON-NLS-1$
	private static String replaceAllLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path")); //$NON-NLS-1$
	private static String withdrawLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path")); //$NON-NLS-1$
	private static String copyDataLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path")); //$NON-NLS-1$
	private static String importLinksLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path")); //$NON-NLS-1$
	private static String syncInLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path")); //$NON-NLS-1$
	private static String syncOutLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("sync.out.output.path")); //$NON-NLS-1$
	private static String syncOutDirectory = FileUtility.getValidPathString(envMgr.getConfig("sync.out.output.path")); //$NON-NLS-1$
	private static String validationLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("validation.output.path")); //$NON-NLS-1$
	private static String migrationDirectory = FileUtility.getValidPathString(envMgr.getConfig("epim.migration.path")); //$NON-NLS-1$
	private static String migrationInLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("migration.in.output.path")); //$NON-NLS-1$
	private static String migrationOutLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("migration.out.output.path")); //$NON-NLS-1$
	private static String exportDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.output.path")); //$NON-NLS-1$
	private static String exportLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.log.path")); //$NON-NLS-1$
	private static String publishDirectory = FileUtility.getValidPathString(envMgr.getConfig("publish.output.path")); //$NON-NLS-1$
	private static String publishLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("publish.log.path")); //$NON-NLS-1$
	private static String snapshotLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("snapshot.log.path")); //$NON-NLS-1$
	private static String textIndexLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("text.index.output.path")); //$NON-NLS-1$
	private static String codeSetLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("codeSet.log.path")); //$NON-NLS-1$
	private static String pendingRequestLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("pendingRequest.output.path")); //$NON-NLS-1$
	private static String pendingRequestExportDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.output.path")); //$NON-NLS-1$
	private static String pendingRequestExportLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.log.path")); //$NON-NLS-1$
	private static String pendingRequestImportLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("pendingRequest.output.path")); //$NON-NLS-1$
	private static String cleanupLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("cleanup.log.dir")); //$NON-NLS-1$
	/**
	 * Comma-separated list; only its first entry is used, as the serverJndi parameter of download
	 * links. When the key is missing, the returned default string is used as is.
	 */
	private static String slaveList = envMgr.getConfig("job.controller.slave.list", "job.controller.slave.list_notFound");  //$NON-NLS-1$ //$NON-NLS-2$
	
	/*
	 * Makes RPC a singleton object
	 */
	private RPC() {
		// The result of the connection attempt is ignored here; if setup fails, the next
		// isConnectionReady call tries again.
		setUpConnection();
	}

	/**
	 * Created lazily; Microservice's static field makes the first call at class load, so the first
	 * connection attempt happens before main runs.
	 */
	public static RPC getInstance() {
		if (rpc == null) {
			rpc = new RPC();
		}
		return rpc;
	}

	@Override
	public void run() {
		// Works on the singleton rather than on this; both are the same object when the thread is
		// started from Microservice.
		RPC rpc = RPC.getInstance();
		long l = System.currentTimeMillis();
		// recv only registers the consumer and returns; any failure is logged and the loop below
		// still runs.
		try {
			rpc.recv();
		} catch (IOException | TimeoutException | ShutdownSignalException e2) {
			System.out.println("RPC.run: Failed to receive message."); //$NON-NLS-1$
			e2.printStackTrace();
		}

		// Keeps this pool thread busy until it is interrupted, logging a heartbeat each time more
		// than 60000 ms (one minute) have passed since the last one; deliveries are handled on
		// other threads meanwhile.
		while (!Thread.currentThread().isInterrupted()) {
			if (System.currentTimeMillis() - l > 60000) {  
				System.out.println("RPC.run: Main loop."); //$NON-NLS-1$
				l = System.currentTimeMillis();
			}
		}
	}

  /**
   * Checks the connection with RabbitMQ Server in our case hostname
   * 
   * @return boolean true/false - connection is ready or it has to be re-connected
   */
  private boolean isConnectionReady() {
    // Only the flag is checked; the connection object itself is not queried.
    if (isConnectionValid){
        return true;
    }

      return setUpConnection();
  } 
  /**
   * Clean up connection with RabbitMQ server incase we have to re-connect due connection failure 
   */
  private void cleanup() {
    // Closing the connection also closes its channel, so the channel needs no separate close; a
    // close error is logged and the reset below still happens.
    if (connection !=null) {
      try {
        connection.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

      // Resetting all three lets setUpConnection build fresh objects on its next attempt.
      isConnectionValid = false;
      connection = null;
      channel=null;
  } 

  /**
   * Sets up connection to RabbitMQ server 
   * 
   * @return true / false are we able to set up the connection to server
   */
  private synchronized boolean setUpConnection() {
    // Synchronized so concurrent callers, such as several delivery threads publishing replies,
    // cannot build two connections at once; an already valid connection returns true immediately.
    System.out.println("RPC.setUpConnection: isConnectionValid=" + isConnectionValid);
    if (isConnectionValid){
        return true;
    }
  
    // A leftover connection with the flag false is closed first so that it is not left open when
    // replaced.
    if ( connection != null ) {
        System.out.println("RPC.setUpConnection: cleaning up previous connection.");
        cleanup();
    }
  
    try {
        System.out.println("RPC.setUpConnection: creating new connection and channel...");
        // A new factory is built on each attempt and carries the broker host and credentials.
        ConnectionFactory factory = new ConnectionFactory();
    factory.setHost(hostName);
      factory.setUsername("mq-user"); //$NON-NLS-1$
      factory.setPassword("CHANGE_ME"); //$NON-NLS-1$
      try {
        // The flag turns true only if both the connection and its channel were created.
        connection = factory.newConnection();
        channel = connection.createChannel();
        isConnectionValid = true;
      } catch ( Exception e ) {
        System.out.println("RPC.setUpConnection: Failed to get connection and create channel: " + e.getMessage());
        e.printStackTrace();
        isConnectionValid = false;
        cleanup();
        return false;
      }
    } catch ( Exception ex ) {
      cleanup();
      return false;
    }
    System.out.println("RPC.setUpConnection: final isConnectionValid=" + isConnectionValid);
      return true;
  }

	public void send(Delivery recieved, String message) throws IOException, TimeoutException, ShutdownSignalException
	{
		// The reply goes to the queue named in the request's reply-to property and is tagged with
		// its correlation id, so the requester can match it to its call.
		String queueName = recieved.getProperties().getReplyTo();
		String correlationId = recieved.getProperties().getCorrelationId();
		System.out.println("QueueName = " + queueName + " correlationId = " + correlationId); //$NON-NLS-1$ //$NON-NLS-2$
		if (isConnectionReady()) {
			// The empty exchange name selects the default exchange, which routes by queue name, so
			// queueName reaches that queue directly; the body is sent as UTF-8 JSON.
			channel.basicPublish("", queueName, new AMQP.BasicProperties.Builder().correlationId(correlationId).contentType("application/json").build(), message.getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$

		}
		else
		{
			// With no connection, send calls itself again, and each call retries setUpConnection
			// until one succeeds.
			send(recieved, message);
		}
	}

	public void recv() throws IOException, TimeoutException
	{
	  // Nothing is registered when no connection can be set up.
	  if (isConnectionReady()) {
	    System.out.println("RPC.recv: calling basicConsume...");
	    String consumeValue = null;
	    try {
          // Auto-acknowledge is on, so each message counts as handled once it is delivered, even
          // if the callback then fails; the empty lambda ignores consumer cancellation. The
          // returned value is the consumer tag.
          consumeValue = channel.basicConsume(QUEUE_NAME, true, handler(), consumerTag -> {
            });	
          System.out.println("RPC.recv: return from basicConsume consumeValue=" + consumeValue);
	    } catch ( Exception e ) {
	      System.out.println("RPC.recv: basicConsume failed: " + e.getMessage());
	      e.printStackTrace();
	    }	      
	  }
	}

	/**
	 * Checks that a path resolves to a location inside the given directory.
	 */
	private static boolean isWithinDirectory(String directory, String path) throws IOException {
		// Canonical forms resolve '..' segments and symbolic links before the comparison. Example:
		// directory /data/logs/ and path /data/logs/../etc/x resolves to /data/etc/x, which
		// returns false.
		File base = new File(directory).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		// Path.startsWith compares whole name elements, so /data/logs2/a does not count as inside
		// /data/logs.
		return target.toPath().startsWith(base.toPath());
	}

	/**
	 * Builds the callback that dispatches each incoming request by its URI
	 * and publishes the response to the reply queue.
	 * 
	 * @return DeliverCallback
	 */
	private DeliverCallback handler() {DeliverCallback deliverCallback = (consumerTag, delivery) -> {
			// The delivery body is a JSON envelope with URI and Body fields, decoded with the
			// platform default charset.
			JSONObject message = new JSONObject(new String(delivery.getBody()));
			JSONObject body = null;
			System.out.println(message.get("URI").toString()); //$NON-NLS-1$
			String url = null;
			System.out.println(" [x] Received message '" + message.toString(2) + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			String temp = message.get("Body").toString(); //$NON-NLS-1$
			// An empty Body leaves body null; otherwise Body holds Base64 text whose decoded bytes
			// must form a JSON object.
			if (temp.compareTo("") != 0) { //$NON-NLS-1$
				byte[] actualData = Base64.getDecoder().decode(message.get("Body").toString().getBytes()); //$NON-NLS-1$
				body = new JSONObject(new String(actualData));
				System.out.println(" [x] body '" + body.toString() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			/*
			 * Log the message properties (reply queue, correlation Id) to identify the job details
			 */
			System.out.println("job properties " + delivery.getProperties()); //$NON-NLS-1$

			JSONObject response = null;
			HashMap<String,String[]> headers = null;
			// Each route fills response with StatusCode, a Body string and Headers mapping names
			// to value arrays; the fixed routes are matched before the default tries a dynamic
			// endpoint.
			switch (message.get("URI").toString()) { //$NON-NLS-1$
			case "/services/api/download":  //$NON-NLS-1$
				String respMessage = null;
				String respStatus = "Success"; //$NON-NLS-1$
				String downloadPath = null;
				// A missing fileType or fileName key makes getString throw, and the catch below
				// turns that into a Failed reply.
				String fileType = "fileType_notFound";
				String fileName = "fileName_notFound";
				String slaveJndi = "job.controller.slave.list_notFound";
				try {
					if ( body != null ) {
						fileType = body.getString("fileType");
						fileName = body.getString("fileName");
						String slaves[] = slaveList.split(",");
						if ( slaves != null && slaves.length > 0 ) {
							slaveJndi = slaves[0];
						}
						// An empty fileType fails with a message; otherwise the name selects one
						// configured directory, compared case-insensitively, and unknown names
						// fail.
						if ( fileType == null || fileType.equals("") ) {
							respMessage = "fileType not defined";
							respStatus = "Failed";
						} else {
							if (fileType.equalsIgnoreCase("exportFile")){
								downloadPath = exportDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("exportLog")){
								downloadPath = exportLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("generateVariantsFile")){
								downloadPath = exportDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("generateVariantsLog")){
								downloadPath = exportLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("migrationInLog")){
								downloadPath = migrationInLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("migrationOutFile")){
								downloadPath = migrationDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("migrationOutLog")){
								downloadPath = migrationOutLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("publishFile")){
								downloadPath = publishDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("publishLog")){
								downloadPath = publishLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("publishLogError")){
								downloadPath = publishLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("copyDataLog")){
								downloadPath = copyDataLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("importLinksLog")){
								downloadPath = importLinksLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("pendingRequestExportLog")){
								downloadPath = pendingRequestExportLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("pendingRequestExportFile")){
								downloadPath = pendingRequestExportDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("pendingRequestLog")){
								downloadPath = pendingRequestLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("pendingRequestImportLog")){
								downloadPath = pendingRequestImportLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("replaceAllLog")){
								downloadPath = replaceAllLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("snapshotLog")){
								downloadPath = snapshotLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("syncInLog")){
								downloadPath = syncInLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("errorExportFile")){
								downloadPath = syncInLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("syncOutLog")){
								downloadPath = syncOutLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("syncOutFile")){
								downloadPath = syncOutDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("updateAllLog")){
								downloadPath = updateAllLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("validationLog")){
								downloadPath = validationLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("validationCorrectionFile")){
								downloadPath = validationLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("withdrawLog")){
								downloadPath = withdrawLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("importDynAssocLog")){
								downloadPath = codeSetLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("createCodeSetFromRepoLog")){
								downloadPath = codeSetLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("copyHierarchyLog")){
								downloadPath = codeSetLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("multiLangImportLog")){
								downloadPath = syncInLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("textIndexLog")){
								downloadPath = textIndexLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("repoPromoteLog")){
								downloadPath = replaceAllLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("customJobLog")){
								downloadPath = customJobLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("customJobOutput")){
								downloadPath = exportDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("customJobError")){
								downloadPath = exportDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("codeSetImportLog")){
								downloadPath = codeSetLogDirectory + fileName;
							} else if (fileType.equalsIgnoreCase("cleanupLog")){
								downloadPath = cleanupLogDirectory + fileName;
							} else {
								respMessage = "fileType path unknown=" + fileType;
								respStatus = "Failed";
							}
						}
					} else {
						respMessage = "body not defined";
						respStatus = "Failed";
					}
					System.out.println("downloadPath=" + downloadPath);
					// Only a successful mapping reaches these checks. Removing fileName's length
					// from the end of downloadPath recovers the directory string, so a name whose
					// canonical path escapes that directory fails. Example: directory /out/ with
					// fileName a.log gives downloadPath /out/a.log and base /out/, which passes.
					if ( respStatus.equals("Success")
							&& !isWithinDirectory(downloadPath.substring(0, downloadPath.length() - fileName.length()), downloadPath) ) {
						url = "#";
						respMessage = "fileName not valid=" + fileName;
						respStatus = "Failed";
					} else if ( respStatus.equals("Success") ) {
						// The link is offered only if the file exists at check time; it carries
						// the name, the type and the first slave entry, never the resolved path.
						File checkFile = new File(downloadPath);
						if (checkFile.exists()) {
							url = "/webcm/DisplayFile.mvs?fileName=" + fileName + "&serverJndi=" + slaveJndi + "&fileType=" + fileType;
							respMessage = "Click on Link to download file";
						} else {
							url = "#";
							respMessage = "File " + downloadPath + " not fouund.";
							respStatus = "Failed";
						}
					}
				} catch ( Exception e ) {
					System.out.println("Unexpected error with download: " + e.getMessage());
					e.printStackTrace();
					respMessage = "Unexpected error with download: " + e.getMessage();
					respStatus = "Failed";
				}
				// The outcome is always returned with StatusCode 200; success or failure is
				// carried in status, and url stays null for failures decided before the file
				// checks.
				JSONObject resp = new JSONObject();
				resp.put("message", respMessage);
				resp.put("url", url);
				resp.put("status", respStatus);
				response = new JSONObject();
				response.put("StatusCode", 200); //$NON-NLS-1$
				response.put("Body", resp.toString()); //$NON-NLS-1$
				headers = new HashMap<String,String[]>();
				headers.put("content-type", new String[] { "application/json" });
				response.put("Headers",headers); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			// Fixed sample HTML reply.
			case "/services/api/html":  //$NON-NLS-1$
				response = new JSONObject();
				response.put("StatusCode", 200); //$NON-NLS-1$
				String html = "<html><header><title>This is title</title></header><body>Hello world</body></html>"; //$NON-NLS-1$
				response.put("Body", html); //$NON-NLS-1$
				headers = new HashMap<String,String[]>();
				headers.put("content-type", new String[] { "text/html; charset=utf-8" });
				response.put("Headers",headers); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			// Fixed sample JSON reply whose body is {"name":"sample"}.
			case "/services/api/json":  //$NON-NLS-1$
				response = new JSONObject();
				response.put("StatusCode", 200); //$NON-NLS-1$
				response.put("Body", new JSONObject().put("name", "sample").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				headers = new HashMap<String,String[]>();
				headers.put("content-type", new String[] { "application/json" });
				response.put("Headers",headers); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			// Calls the REST API in sequence: a basic-auth token, then the repository list, then
			// an item search in the first repository; the search result becomes the reply body.
			case "/services/api/rest":  //$NON-NLS-1$
				response = new JSONObject();
				try {
					System.out.println("handler: api/rest - get auth...");
					Response auth = client.DoBasicAuth("system", "CHANGE_ME");
					System.out.println("handler: auth=" + auth);
					HashMap<String, String> reqHeaders = new HashMap<String, String>();
					// The bearer header is built once and reused for both calls.
					reqHeaders.put("Authorization", "Bearer " + auth.body.get("access_token"));
					Request req = new Request(epimHost, "GET", "/api/repositories", reqHeaders);
					System.out.println("handler: req=" + req);
					Response r = client.Do(req);
					System.out.println("handler: r=" + r);
					// Takes repositoryId from the first element of the data array; an empty array
					// throws and ends the route in the catch.
					String repoId = r.body.getJSONArray("data").getJSONObject(0).get("repositoryId").toString();
					System.out.println("handler: repoId=" + repoId);
					req = new EntityEnclosingRequest(epimHost, "POST", new JSONObject().put("repositoryId", repoId), "/api/items/search", reqHeaders);
					System.out.println("handler: req2=" + req);
					r = client.Do(req); 
					System.out.println("handler: r=" + r);
					response.put("StatusCode", 200); //$NON-NLS-1$
					response.put("Body", r.body.toString(1)); //$NON-NLS-1$
					headers = new HashMap<String,String[]>();
					headers.put("content-type", new String[] { "application/json" });
					response.put("Headers",headers); //$NON-NLS-1$ //$NON-NLS-2$
				} catch ( Exception e ) {
					System.out.println("handler: unexpected error=" + e.getMessage());
					e.printStackTrace();
				}
				break;
			default: 
				String uri = message.get("URI").toString(); //$NON-NLS-1$
				// A URI with one word segment after /services/api/ becomes a class name by
				// capitalising its first letter: /services/api/report names RpcReport in this
				// package, because substring(14) starts right after the 14-character prefix. Any
				// other shape, or a null endpoint, leads to the 404 reply.
				RpcBase endpoint = uri.matches("/services/api/\\w+") ? RpcBase.getProcessClass("com.mitevan.services.microservice.Rpc" + uri.substring(14, 15).toUpperCase() + uri.substring(15), new StringBuffer()) : null; //$NON-NLS-1$ //$NON-NLS-2$
				if (endpoint != null) {
					try {
						// Each dynamic request fetches a fresh token and passes the decoded body,
						// UserLogin (default system) and UserId (default 0) to the endpoint.
						Response auth = client.DoBasicAuth("system", "CHANGE_ME");
						response = endpoint.processRequest(body, message.optString("UserLogin", "system"), message.optLong("UserId", 0), auth.body.getString("access_token")); //$NON-NLS-1$ //$NON-NLS-2$
					} catch ( Exception e ) {
						System.out.println("handler: unexpected error=" + e.getMessage());
						e.printStackTrace();
						// Failures become a 500 reply whose Body carries the exception message
						// under Error.
						response = new JSONObject().put("StatusCode", 500).put("Body", new JSONObject().put("Error", e.getMessage()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
					}
					// Endpoints may set their own Headers; the JSON content type is added only
					// when they did not.
					if (!response.has("Headers")) { //$NON-NLS-1$
						headers = new HashMap<String,String[]>();
						headers.put("content-type", new String[] { "application/json" });
						response.put("Headers",headers); //$NON-NLS-1$
					}
					// This break is reached only when an endpoint was found; otherwise control
					// falls through to the 404 reply below.
					break;
				}
				response = new JSONObject();
				response.put("StatusCode", 404); //$NON-NLS-1$
				response.put("Body", new JSONObject().put("Error", "API Not found.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				headers = new HashMap<String,String[]>();
				headers.put("content-type", new String[] { "application/json" });
				response.put("Headers",headers); //$NON-NLS-1$ //$NON-NLS-2$
			}

			try {
				System.out.println("handler: final response=" + response);
				// Publishing goes through send, which retries the connection; an IOException is
				// passed on to the client library, as DeliverCallback.handle declares it.
				send(delivery, response.toString());
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		};
		return deliverCallback;
	}
}
