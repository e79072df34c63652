package org.apache.hadoop.mapreduce.v2.app;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.AMWPRegistryViewForProviders;
import org.apache.hadoop.mapred.AMWPServiceUtils;
import org.apache.hadoop.mapred.TaskAttemptID;
import org.apache.hadoop.mapreduce.security.token.JobTokenIdentifier;
import org.apache.hadoop.mapreduce.security.token.JobTokenSecretManager;
import org.apache.hadoop.mapreduce.v2.api.records.JobId;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.registry.client.api.RegistryOperations;
import org.apache.hadoop.registry.client.api.RegistryOperationsFactory;
import org.apache.hadoop.registry.client.binding.RegistryPathUtils;
import org.apache.hadoop.registry.client.binding.RegistryUtils;
import org.apache.hadoop.registry.client.types.ServiceRecord;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An service that stores AM address, jobtoken in the registry.
 */
public class AMWPRegistryService implements AMWorkPreserve{
  /**
   * Writes the AM address and job-token master key into the YARN registry so that later AM
   * attempts and other readers can recover them.
   */
  private static final Logger LOG = LoggerFactory.getLogger(AMWPRegistryService.class);
  private RegistryOperations registryClient;
  private AMWPRegistryViewForProviders yarnRegistryOperations;
  private ScheduledExecutorService executorService;

  //Initialize some variables like executorService, registryClient.
  @Override
  public void init(Configuration conf, AppContext context) {
    //Use a executorService and register the jobtoken in a new thread.
    executorService = Executors.newScheduledThreadPool(10);
    // Secure clusters get their client through the login helper; otherwise the client is named
    // after the application. It is only initialised and started later, in storeTokenInfo.
    if (UserGroupInformation.isSecurityEnabled()) {
      registryClient =  AMWPServiceUtils.login(conf);
    } else {
      registryClient = RegistryOperationsFactory.createInstance(context.getApplicationName(), conf);
    }
    // Entries live under the current user, the "work-preserve" service class and the application
    // ID. The AM address is keyed by job ID and the master key by application ID.
    yarnRegistryOperations = createYarnRegistryOperations(context, registryClient);
  }
  /** Create the YARN registry operations. */
  protected AMWPRegistryViewForProviders
    createYarnRegistryOperations(final AppContext context,
                         final RegistryOperations registryOperationsClient) {
    return new AMWPRegistryViewForProviders(registryOperationsClient,
        RegistryUtils.currentUser(),
        "work-preserve",
        context.getApplicationID().toString());
  }

  /**
   * Store AM address in the registry.
   */
  @Override
  public void storeAMAddress(InetSocketAddress address, JobId jobId) {
    //Store address in the yarn registry in the form of <host>:<port>.
    ServiceRecord record = new ServiceRecord();
    record.set("yarn:hostname",
        address.getAddress().getHostAddress() + ":" + address.getPort());

    try {
      // The job ID is encoded the same way here and in getAMAddress, so both resolve to the same
      // component.
      yarnRegistryOperations.putComponent(RegistryPathUtils.encodeYarnID(jobId.toString()), record);
      LOG.info("Updating AM address to yarn registry host:port " + address);
    } catch (IOException e) {
      // A failed write is only logged and the method returns normally.
      LOG.error("Failed to update AM address in registry: ", e);
    }
  }

  /**
   * Store jobtoken in the registry on the first attempt; later attempts
   * read it back from the registry.
   */
  @Override
  public void storeTokenInfo(ApplicationAttemptId attemptId, String name,
      AppContext context, JobTokenSecretManager jobTokenSecretManager,
      Configuration currentConf) throws IOException {

    //init and start the registry client to store the jobtoken to the registry
    registryClient.init(currentConf);
    registryClient.start();

    LOG.info("Registering " + attemptId + ", " + name + " into registry");
    final ServiceRecord serviceRecord = new ServiceRecord();
    // Attempt numbers start at 1, so only attempt 1 publishes the master key and every later
    // attempt reads it back.
    final boolean isFirstAttempt = 1 == attemptId.getAttemptId();
    //If first attempt, store the token in the registry. In non-first attempt,
    // read the historic jobtoken from the registry.
    if (! isFirstAttempt) {
      //read the master key
      ServiceRecord masterKeyRecord = yarnRegistryOperations.getComponent
          (RegistryPathUtils.encodeYarnID(context.getApplicationID().toString()));

      LOG.info("Using previous jobtoken from registry");
      // Later attempts adopt the stored key before it is read below, so job tokens issued by
      // earlier attempts still verify.
      jobTokenSecretManager.
          resetMasterKey(JobTokenSecretManager.
              createSecretKey(Base64.getDecoder().decode
              (masterKeyRecord.get("yarn:id"))));
    }

    // The key is encoded on the calling thread before the task is queued, so the task sees the key
    // after any reset above.
    final String masterKey = Base64.getEncoder().
        encodeToString(jobTokenSecretManager.getMasterKey().getEncoded());

    // Registration runs on the pool, so this method returns before the key is written. Errors
    // inside the task are only logged.
    executorService.submit(new Runnable() {
      @Override
      public void run() {
        //write the master key into the registry

        try {
          yarnRegistryOperations.registerSelf(serviceRecord, false);
          LOG.info("Registered service under {}; absolute path {}",
          yarnRegistryOperations.getSelfRegistrationPath(),
          yarnRegistryOperations.getAbsoluteSelfRegistrationPath());

          // The record registered just above carries no key yet; the key is added to the same
          // object afterwards.
          deleteChildren(context, serviceRecord, isFirstAttempt, masterKey);
        } catch (IOException e) {
          LOG.error("Failed to register app " + name + " in registry", e);
        }
      }

      private void deleteChildren(AppContext context, ServiceRecord serviceRecord,
          boolean isFirstAttempt, String masterKey)
          throws IOException {
        // Old children are deleted before the key record is written, so the new record is not
        // removed by the cleanup.
        if (isFirstAttempt) { //Only first attempts need to clean up the children.
          yarnRegistryOperations
              .deleteChildren(yarnRegistryOperations.getSelfRegistrationPath(), true);

          // Base64 master key under "yarn:id", the attribute read back by non-first attempts and
          // by setTokenInfo.
          serviceRecord.set("yarn:id", masterKey);
          yarnRegistryOperations.
              putComponent(RegistryPathUtils.encodeYarnID(context.getApplicationID().toString()), serviceRecord);
          LOG.info("Stored jobtoken to registry");
        }
      }
    });
  }

  /**
   * Get the AM address from the registry.
   */
  @Override
  public InetSocketAddress getAMAddress(Configuration conf, String jobID,
      String user, String applicationId,
      ApplicationAttemptId appAttemptId) {
    //Initialize the registry client if it has not been set up yet.
    if (null == registryClient) {
      // Builds the client on first use when init was never called. Without security the client is
      // named after the attempt ID.
      if (UserGroupInformation.isSecurityEnabled()) {
        registryClient = AMWPServiceUtils.login(conf);
      } else {
        registryClient =
            RegistryOperationsFactory
                .createInstance(appAttemptId.toString(), conf);
      }

      if (null != registryClient) {
        registryClient.init(conf);
        registryClient.start();
        yarnRegistryOperations =
            new AMWPRegistryViewForProviders(registryClient, user,
                "work-preserve", applicationId);
      }
    }

    ServiceRecord record = null;
    try {
      record = yarnRegistryOperations.getComponent(RegistryPathUtils.encodeYarnID(jobID));
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
    }

    // Used when the lookup fails or finds no record.
    String hostAddress = "localhost";
    if (null != record) {
      hostAddress = record.get("yarn:hostname");
    }
    InetSocketAddress address = NetUtils.createSocketAddr(hostAddress);
    LOG.info("AM address is " + address.toString());
    return address;
  }

  /**
   * Store the jobtoken in the UGI and creates the old jobtoken record in secretManager.
   */
  @Override
  public UserGroupInformation setTokenInfo(String jobID, String appID,
      InetSocketAddress address, TaskAttemptID firstTaskId) throws Exception {
    // The task owner is named after the job ID of the first task attempt.
    UserGroupInformation taskOwner =
        UserGroupInformation.createRemoteUser(firstTaskId.getJobID().toString());

    JobTokenSecretManager secretManager = new JobTokenSecretManager();
    JobTokenIdentifier tokenId = new JobTokenIdentifier(new Text(jobID));

    // Get master key from registry.
    ServiceRecord record = yarnRegistryOperations.
        getComponent(RegistryPathUtils.encodeYarnID(appID));
    // Restores the AM's master key from the registry, so the token password computed below matches
    // the one the AM expects.
    secretManager.resetMasterKey(JobTokenSecretManager.createSecretKey
        (Base64.getDecoder().decode
            (record.get("yarn:id"))));

    // Building the token with the secret manager derives its password from the identifier and the
    // restored key.
    Token<JobTokenIdentifier> token = new Token<JobTokenIdentifier>(tokenId,
        secretManager);

    // Add the token to secretManager to avoid job token not found exception.
    secretManager.addTokenForJob(jobID, token);

    // Set the AM address as the token service.
    SecurityUtil.setTokenService(token, address);
     LOG.info("Service address for token is "
        + token.getService());
    // Put the token into the new UGI
    taskOwner.addToken(token);
    return taskOwner;
  }

}
