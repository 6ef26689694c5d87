/*
 * Keeps a persistent in-memory repository of Dalet software installations on a Linux host, keyed
 * by revision number, and drives their lifecycle. Settings come from dis.properties and
 * dis-license-key.properties. The map of installation descriptors is serialized to repository.bin
 * in the local repository directory when state changes, and reloaded at startup. Adding an
 * installation mounts a Windows share over CIFS, copies the setup file, unpacks it with 7z into a
 * dalet-<version>-<revision> directory and records an INSTALLED descriptor. Activation points the
 * ActiveDaletDir symlink at one version's bin/java, and start/stop move the active descriptor
 * between ACTIVE and RUNNING through DaletServiceProcessManagement.
 */
package quaretix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;

import quaretix.fileformatprocessor.DisInstallationInfo;
import quaretix.fileformatprocessor.FileFormatProcessor;
import quaretix.fileformatprocessor.FileFormatProcessorImpl;

/**
 * All callers share one instance. Only the map-reference swap in readRepositoryDataFromFile and
 * the map's serialization take the lock; other map reads and writes rely on ConcurrentHashMap
 * alone.
 */
class DisRepositoryManager implements DisRepository {
  private static final Logger logger = LoggerFactory.getLogger(DisRepositoryManager.class);

  /**
   * Local mount point for the CIFS share; the installer file is copied from here into
   * localRepositoryDir.
   */
  private String localDirForWindowsMountedDir;
  /**
   * This user name and the password below are placed into the mount option string as
   * username=...,password=....
   */
  private String mountingUserName;
  private String mountingUserPassword;
  /**
   * Root for repository.bin, the versioned directories and the ActiveDaletDir link; it must be set
   * by readConfiguration before verifyRepositoryDbFile runs.
   */
  private String localRepositoryDir;
  private static final String REPOSITORY_DB_FILE_NAME = "repository.bin";
  /**
   * Order matters: indexes 0, 1 and 2 are checked separately as config.ini, DaletService.xml and
   * DaletSoftware.xml. Backup names are derived by swapping .ini or .xml for .bak.
   */
  private static final String[] daletConfigFiles = new String[] {"config.ini", "DaletService.xml", "DaletSoftware.xml"};
  private String disLicenseKey;
  /**
   * Versioned layout is <repo>/dalet-<version>-<revision>/bin/java/Data for the config files; for
   * repo /repo, version 7.1 and revision 42 that is /repo/dalet-7.1-42/bin/java/Data.
   */
  private static final String DALET_DIR_PREFIX = "dalet-";
  private static final String DALET_PLUS_DATA_DIR = "bin/java/Data";
  /**
   * Runs AddDaletInstallationTask instances; it is created in readConfiguration and stopped by
   * shutdown.
   */
  private ExecutorService executor;

  //  implement Singleton as inner Static class
  private static class InstanceHolder {
    /**
     * The JVM initializes the holder class on the first getInstance call, so the constructor runs
     * once and lazily under class-initialization locking. A runtime exception from it surfaces as
     * ExceptionInInitializerError.
     */
    static final DisRepositoryManager self = new DisRepositoryManager();
  }

  // contains not all Daletsoftware versions installed at Host
  // but only those which already was OK in Repository
  private ConcurrentHashMap<String, DaletInstallationDescriptor> softwareRepository = new ConcurrentHashMap<>();
  /**
   * Guards replacing the softwareRepository reference and writing it out, so a save never
   * serializes a map while it is being swapped.
   */
  private final Object lock = new Object();
  /**
   * Holds the map key string of the active descriptor, or null when nothing is active; every
   * lookup of the active descriptor passes it to softwareRepository.get.
   */
  private String activeDaletInstallationRevision; // means the current active Dalet Version
  /**
   * Head of the processor chain built in readConfiguration, with one processor per supported
   * format in configured order; it stays null if no formats were configured.
   */
  private FileFormatProcessor formatProcessor;
  /**
   * Extensions taken from supported_file_formats. The first one renames incoming paths; all of
   * them are tried in order when locating the file on the share.
   */
  private String[] supportedFileFormats;


  /**
   * Reloads the log4j configuration first so the following initialization is logged with it, then
   * loads settings and repository data. Any failure there aborts construction of the singleton.
   */
  private DisRepositoryManager() {
    ((LoggerContext) LogManager.getContext(false)).reconfigure();

    initEnvironment();
    logger.debug("DIS Repository Manager was initialized successfully!");
  }

  /**
   * Order is required: the configuration supplies localRepositoryDir, the db file must exist and
   * hold a serialized map before it is read, and the active revision is found in the loaded map.
   */
  private void initEnvironment() {
    readConfiguration();
    verifyRepositoryDbFile();
    readRepositoryDataFromFile();
    setLastKnownActiveDaletInstallationRevision(); // means the current active Dalet Version
  }

  /**
   * Only renames when dis.properties is absent and dis.properties.new exists, so an existing
   * dis.properties is never overwritten; a failed rename is logged and the following load then
   * fails.
   */
  private void renameDisPropertiesNewFileAfterFirstInstallation() {
    File disRegularPropertiesFile = new File("dis.properties");
    File disNewPropertiesFile = new File("dis.properties.new");
    if (!disRegularPropertiesFile.exists() && disNewPropertiesFile.exists()) {
      if (!disNewPropertiesFile.renameTo(disRegularPropertiesFile)) {
        logger.error("Couldn't rename [dis.properties.new] to [dis.properties]!");
      }
    }
  }

  /**
   * Reads both property files from the working directory, then builds the format-processor chain
   * and the thread pool. A missing file raises an IOException that is rethrown as
   * DisRepositoryManagerRuntimeException.
   */
  private void readConfiguration() {
    // after first installation there may be only dis.properties.new instead of dis.properties
    renameDisPropertiesNewFileAfterFirstInstallation();

    Properties disProperties = new Properties();
    Properties disLicenseKeyProperties = new Properties();
    try (InputStream disPropertiesSource = new FileInputStream("dis.properties");
         InputStream disLicenseKeySource = new FileInputStream("dis-license-key.properties")) {

      disProperties.load(disPropertiesSource);
      disLicenseKeyProperties.load(disLicenseKeySource);

      localDirForWindowsMountedDir = disProperties.getProperty("local_dir_for_windows_mounted_dir");
      mountingUserName = disProperties.getProperty("mounting_user_name");
      mountingUserPassword = disProperties.getProperty("mounting_user_password");
      localRepositoryDir = disProperties.getProperty("local_repository_dir");
      disLicenseKey = disLicenseKeyProperties.getProperty("dis_license_key");
      // A missing supported_file_formats key causes a NullPointerException here. Values are not
      // trimmed, so a space after a comma stays part of the extension.
      supportedFileFormats = disProperties.getProperty("supported_file_formats").split(",");
      if (supportedFileFormats.length > 0) {
        FileFormatProcessor[] fileFormatProcessors = new FileFormatProcessor[supportedFileFormats.length];
        for (int i = 0; i < supportedFileFormats.length; i++) {
          fileFormatProcessors[i] = new FileFormatProcessorImpl(supportedFileFormats[i]);
        }
        // Links processor i-1 to processor i, so formats [a, b, c] give the chain a -> b -> c,
        // with formatProcessor pointing at a.
        for (int i = 1; i < fileFormatProcessors.length; i++) {
          fileFormatProcessors[i - 1].setNextProcessor(fileFormatProcessors[i]);
        }
        formatProcessor = fileFormatProcessors[0];
      }
      // Pool size comes from thread_qty_for_repository_thread_pool. A missing or non-numeric value
      // throws NumberFormatException, which the IOException catch below does not wrap.
      executor = Executors
              .newFixedThreadPool(Integer
                      .parseInt(disProperties.getProperty("thread_qty_for_repository_thread_pool")));

    } catch (IOException ioe) {
      throw new DisRepositoryManagerRuntimeException(ioe);
    }
  }

  /**
   * Restores activeDaletInstallationRevision from the loaded map by taking the first ACTIVE or
   * RUNNING descriptor in the map's iteration order. If none matches, the field stays null.
   */
  private void setLastKnownActiveDaletInstallationRevision() {
    // find Active JDalet version in Repository
    Optional<Map.Entry<String, DaletInstallationDescriptor>> lastKnownActiveInstallationOptional = softwareRepository
        .entrySet()
        .stream()
        .filter(e -> e.getValue().getState() == DaletInstallationState.ACTIVE
                  || e.getValue().getState() == DaletInstallationState.RUNNING)
        .findFirst();
    if (lastKnownActiveInstallationOptional.isPresent()) {
      DaletInstallationDescriptor lastKnownActiveInstallation = lastKnownActiveInstallationOptional.get().getValue();
      activeDaletInstallationRevision = Long.toString(lastKnownActiveInstallation.getSelf());

      // the database may still hold RUNNING after a crash; if JDalet is not running
      // the stored state is not the real one, so it is reset to ACTIVE
      if (!DaletServiceProcessManagement.isRunning()) {
        // The state is set to ACTIVE and saved whenever the service process is not running, even
        // if it was already ACTIVE. A save failure is only logged, leaving the file with the old
        // state.
        lastKnownActiveInstallation.setState(DaletInstallationState.ACTIVE);
        try {
          saveRepositoryDataToFile();
        } catch (IOException ioe) {
          logger.error(ioe.getMessage());
        }
      }

    }
  }

  /**
   * Ensures repository.bin exists in localRepositoryDir. If createNewFile returns false because
   * the file appeared meanwhile, that is also treated as a failure.
   */
  private void verifyRepositoryDbFile() {
    File dbFile = new File(localRepositoryDir + File.separator + REPOSITORY_DB_FILE_NAME);
    if (!dbFile.exists()) {
      try {
        if (!dbFile.createNewFile()) {
          throw new DisRepositoryManagerRuntimeException("Can't create Repository Database File");
        }
      } catch (IOException ioe) {
        throw new DisRepositoryManagerRuntimeException(ioe);
      }
    }
    // we have to write "empty" data to file, if we would like to read object as ConcurrentHashMap
    // on first application starting
    if (dbFile.length() == 0) {
      // The map is still empty at this point, so the file gets a serialized empty
      // ConcurrentHashMap that readRepositoryDataFromFile can cast back.
      try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(dbFile))) {
        oos.writeObject(softwareRepository);
      } catch (IOException ioe) {
        throw new DisRepositoryManagerRuntimeException(ioe);
      }
    }
  }

  /**
   * Replaces the whole softwareRepository with the deserialized map.
   */
  private void readRepositoryDataFromFile() {
    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(localRepositoryDir
                                                                         + File.separator
                                                                         + REPOSITORY_DB_FILE_NAME))) {
      synchronized (lock) {
        // The unchecked cast relies on the file holding what saveRepositoryDataToFile wrote. Other
        // content, a truncated file or an unknown class fails here and is rethrown as a runtime
        // exception.
        softwareRepository = (ConcurrentHashMap<String, DaletInstallationDescriptor>) ois.readObject();
      }
    } catch (Exception e) {
      logger.error(e.getMessage());
      throw new DisRepositoryManagerRuntimeException(e);
    }
  }

  /**
   * Opening the FileOutputStream truncates repository.bin before the lock is taken; the whole map
   * is then written in one writeObject call. If writing fails, the file can be left partial and
   * the IOException reaches the caller.
   */
  private void saveRepositoryDataToFile() throws IOException {
    try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(localRepositoryDir
                                                                           + File.separator
                                                                           + REPOSITORY_DB_FILE_NAME))) {
      synchronized (lock) {
        oos.writeObject(softwareRepository);
      }
    }
  }

  /**
   * Returns the single instance and triggers its construction on the first call.
   */
  public static DisRepositoryManager getInstance() {
    return InstanceHolder.self;
  }

  @Override
  public String getServerLicenseKey() {
    // Returns the active revision key string, or null when no installation is active.
    return activeDaletInstallationRevision;
  }

  @Override
  public String getDaletInstallerVersion() {
    // Returns the dis_license_key value read at startup.
    return disLicenseKey;
  }

  @Override
  public String getClientLicenseKey() {
    // The client, dispatcher and OneCut getters return null, and getInstallationConfigurationState
    // copies these nulls into new configuration states.
    return null;
  }

  @Override
  public String getDispatcherLicenseKey() {
    return null;
  }

  @Override
  public String getOneCutLicenseKey() {
    return null;
  }

  @Override
  public String getWebServiceLicenseKey() {
    return null;
  }

  @Override
  public DaletInstallationDescriptor getActiveDaletInstallation() {
    return activeDaletInstallationRevision != null
    ? softwareRepository.get(activeDaletInstallationRevision) : null;
  }

  @Override
  public DaletInstallationDescriptor getDaletInstallation(long revisionId) {
    // Keys are decimal strings, so revision 42 is looked up as "42"; an unknown revision yields
    // null.
    return softwareRepository.get(Long.toString(revisionId));
  }

  /**
   * Returns the stored configuration state when the revision is already in the repository.
   * Otherwise it builds a fresh state from the info's version and the files found in that
   * revision's Data directory.
   */
  private InstallationConfigurationState getInstallationConfigurationState(DisInstallationInfo info) {
    DaletInstallationDescriptor descriptor = softwareRepository
            .get(Long.toString(info.getRevision()));

    InstallationConfigurationState ics;

    // descriptor is null meaning that there is no yet such version in repository
    if (descriptor == null) {
      ics = new InstallationConfigurationState();
      ics.setServerLicenseKey(info.getVersion());
      ics.setClientLicenseKey(getClientLicenseKey());
      ics.setDispatchLicenseKey(getDispatcherLicenseKey());
      ics.setOneCutLicenseKey(getOneCutLicenseKey());
      String versionedDir = localRepositoryDir + File.separator +
                            DALET_DIR_PREFIX + info.getVersion() + "-"
                                    + info.getRevision() + File.separator +
                            DALET_PLUS_DATA_DIR + File.separator;
      ics.setExistConfigIni(checkDaletVersionConfigFile(versionedDir + daletConfigFiles[0]));
      ics.setExistDaletServiceXml(checkDaletVersionConfigFile(versionedDir + daletConfigFiles[1]));
      ics.setExistDaletSoftwareXml(checkDaletVersionConfigFile(versionedDir + daletConfigFiles[2]));
      // The registry status is set to OK without any check.
      ics.setExistRegistryKeys(InstallationConfigurationState.RegistryStatus.OK);
    } else
      ics = descriptor.getConfigurationState();

    return ics;
  }

  /**
   * Requires a regular file; a directory with the same name counts as missing.
   */
  private boolean checkDaletVersionConfigFile(String pathToFile) {
    File configFile = new File(pathToFile);
    return configFile.exists()
           && configFile.isFile();
  }


  @Override
  public List<DaletInstallationDescriptor> getInstalledVersions() {
    // Returns a new list of the descriptors in map iteration order; the elements are the same
    // descriptor objects held in the map.
    return softwareRepository.entrySet()
        .stream()
        .map(Map.Entry::getValue)
        .collect(Collectors.toList());
  }

  @Override
  public void shutdown() {
    // Stops the pool from accepting new add tasks. Tasks already submitted may finish, and nothing
    // here waits for them.
    executor.shutdown();
  }

  /**
   * Refuses ACTIVE or RUNNING revisions with IllegalInstallationStateException. An unknown
   * revision returns null and changes nothing.
   */
  @Override
  public DaletInstallationDescriptor deleteDaletInstallation(long revisionId) throws Exception {
    DaletInstallationDescriptor descriptor = softwareRepository.get(Long.toString(revisionId));

    if (descriptor != null) {
      DaletInstallationState state = descriptor.getState();
      if (state == DaletInstallationState.ACTIVE || state == DaletInstallationState.RUNNING)
        throw new IllegalInstallationStateException(revisionId, "Can not delete active version");

      // The state is set before removal so the returned descriptor reports NOT_ON_HOST to the
      // caller, even though it is no longer in the map.
      descriptor.setState(DaletInstallationState.NOT_ON_HOST);
      softwareRepository.remove(Long.toString(revisionId));
      // Files and directories are removed before saving; a failed deletion is not reported and
      // does not stop the save.
      removeDaletInstallationFilesFromLocalRepository(Long.toString(revisionId));
      saveRepositoryDataToFile();
    }
    return descriptor;
  }

  /**
   * Makes the given INSTALLED revision the active one and demotes any current active descriptor to
   * INSTALLED. Returns null for an unknown revision; the user and password arguments are not used
   * here.
   */
  @Override
  public DaletInstallationDescriptor activateDaletInstallation(long revisionId,
                                                               String daletServiceUser,
                                                               String daletServicePassword) throws Exception {

    DaletInstallationDescriptor descriptor = softwareRepository.get(Long.toString(revisionId));
    if (descriptor != null) {
      DaletInstallationState state = descriptor.getState();
      if (state == DaletInstallationState.ACTIVE || state == DaletInstallationState.RUNNING)
        throw new IllegalInstallationStateException(revisionId,
                                                    String.format("This version [%s_%s] is already active",
                                                                  descriptor.getDaletVersion(),
                                                                  descriptor.getSelf()));
      if (activeDaletInstallationRevision != null) {
        DaletInstallationDescriptor currentVersionDescriptor =
                softwareRepository.get(activeDaletInstallationRevision);
        if (currentVersionDescriptor == null)
          throw new IllegalInstallationStateException(revisionId,
                   "Can't find Descriptor for current active Revision");
        else
          currentVersionDescriptor.setState(DaletInstallationState.INSTALLED);
      }
      // The link is switched before the active revision and the new state are set, so if linking
      // throws, those two are left unchanged and nothing is saved.
      setLinkToActiveDirectory(descriptor.getDaletVersion(), descriptor.getSelf());
      activeDaletInstallationRevision = Long.toString(descriptor.getSelf());
      descriptor.setState(DaletInstallationState.ACTIVE);
      saveRepositoryDataToFile();
    }
    return descriptor;
  }

  /**
   * Points <repo>/ActiveDaletDir at <repo>/dalet-<version>-<revision>/bin/java. Throws if that
   * directory is missing or if ln exits non-zero.
   */
  private void setLinkToActiveDirectory(String version, long revision) throws IOException, InterruptedException,
                                                                              IllegalInstallationStateException {
    File targetActiveDir = new File(localRepositoryDir + File.separator +
                                    DALET_DIR_PREFIX + version + "-" + revision + "/bin/java");
    if (targetActiveDir.exists()) {
      // ln -s makes a symbolic link, -f replaces an existing one, -n treats an existing
      // ActiveDaletDir link as a file so it is replaced rather than followed, and -v prints what
      // was done. That output is never read.
      Process ln = Runtime.getRuntime()
              .exec(new String[] {"ln", "-sfvn", targetActiveDir.getAbsolutePath(),
                                  localRepositoryDir + File.separator + "ActiveDaletDir"});
      if (ln.waitFor() != 0)
        throw new IllegalInstallationStateException(String.format("Couldn't link ActiveDaletDir to [%s]!", targetActiveDir));
    } else {
      logger.debug(String.format("Couldn't switch to version [%s_%s]: directory [%s%s-%s] doesn't exist in Repository!",
                          version, revision, DALET_DIR_PREFIX, version, revision));
      throw new IllegalInstallationStateException(String.format("Directory [%s%s-%s] doesn't exist in Repository!",
                                                   DALET_DIR_PREFIX, version, revision));
    }
  }


  /**
   * Moves activity from the current ACTIVE revision (RUNNING is rejected) to an INSTALLED target.
   * Any failure rolls back in-memory states and the active revision, then returns null instead of
   * throwing.
   */
  @Override
  public DaletInstallationDescriptor switchActiveDaletInstallation(long toRevisionId,
                                                                   String daletServiceUser,
                                                                   String daletServicePassword) throws Exception {
    DaletInstallationDescriptor fromRevisionDescriptor = null;
    DaletInstallationState fromRevisionInitialState = null;
    DaletInstallationDescriptor toRevisionDescriptor = null;
    DaletInstallationState toRevisionInitialState = null;
    // Kept so the catch block can restore the active revision whichever step failed.
    String lastGoodActiveRevision = activeDaletInstallationRevision;
    try {
      // Trying change state from ACTIVE for current active revision
      boolean isFromRevisionDescriptorNotOk = activeDaletInstallationRevision == null
          || (fromRevisionDescriptor = softwareRepository.get(activeDaletInstallationRevision)) == null
          || fromRevisionDescriptor.getState() != DaletInstallationState.ACTIVE;

      if (isFromRevisionDescriptorNotOk)
        throw new IllegalInstallationStateException("Couldn't find active revision Descriptor in repository or its state in not [ACTIVE]!");

      fromRevisionInitialState = fromRevisionDescriptor.getState();
      // INSTALLED is set before the target is checked. If the target is missing or not INSTALLED,
      // the catch restores this descriptor to its captured ACTIVE state.
      fromRevisionDescriptor.setState(DaletInstallationState.INSTALLED);

      // Trying change revision state to ACTIVE
      toRevisionDescriptor = softwareRepository.get(Long.toString(toRevisionId));
      if (toRevisionDescriptor == null
          || toRevisionDescriptor.getState() != DaletInstallationState.INSTALLED)
        throw new IllegalInstallationStateException(toRevisionId,
                String.format("Couldn't find version [%s] Descriptor or its state in not [INSTALLED]!",
                toRevisionId));

      // The target's state is captured only after linking succeeds. A link failure leaves
      // toRevisionInitialState null, so the rollback does not touch the target.
      setLinkToActiveDirectory(toRevisionDescriptor.getDaletVersion(), toRevisionDescriptor.getSelf());

      toRevisionInitialState = toRevisionDescriptor.getState();
      toRevisionDescriptor.setState(DaletInstallationState.ACTIVE);

      activeDaletInstallationRevision = Long.toString(toRevisionDescriptor.getSelf());

      saveRepositoryDataToFile();
      return toRevisionDescriptor;
    } catch (Exception e) {
      logger.error(e.getMessage());
      // Errors are logged and turned into a null result; only an IOException from the rollback's
      // own save escapes the method.
      rollbackDaletDescriptorsState(
              fromRevisionDescriptor,
              fromRevisionInitialState,
              toRevisionDescriptor,
              toRevisionInitialState);
      activeDaletInstallationRevision = lastGoodActiveRevision;
      return null;
    }
  }

  /**
   * Puts back only the states that were actually captured, and rewrites repository.bin only if at
   * least one was restored.
   */
  private void rollbackDaletDescriptorsState(DaletInstallationDescriptor fromRevisionDescriptor,
                                             DaletInstallationState fromRevisionInitialState,
                                             DaletInstallationDescriptor toRevisionDescriptor,
                                             DaletInstallationState toRevisionInitialState) throws IOException {

    boolean isChanged = false;
    if (fromRevisionDescriptor != null
        && fromRevisionInitialState != null) {
      fromRevisionDescriptor.setState(fromRevisionInitialState);
      isChanged = true;
    }

    if (toRevisionDescriptor != null
        && toRevisionInitialState != null) {
      toRevisionDescriptor.setState(toRevisionInitialState);
      isChanged = true;
    }
    if (isChanged)
      saveRepositoryDataToFile();
  }

  /**
   * Stops the DaletService process and sets the descriptor back to ACTIVE only when the active
   * descriptor is RUNNING. An ACTIVE descriptor is returned unchanged, and null is returned when
   * nothing is active.
   */
  @Override
  public DaletInstallationDescriptor stopDaletInstallation() throws Exception {
    DaletInstallationDescriptor activeDescriptor = activeDaletInstallationRevision != null
            ? softwareRepository.get(activeDaletInstallationRevision) : null;
    // if the active Descriptor is RUNNING, stop the DaletService process
    // and set ACTIVE state back
    if (activeDescriptor != null
            && activeDescriptor.getState() == DaletInstallationState.RUNNING) {
            DaletServiceProcessManagement.stopDaletService();
            activeDescriptor.setState(DaletInstallationState.ACTIVE);
            saveRepositoryDataToFile();
    }
    return activeDescriptor;
  }

  /**
   * Starts the DaletService process for the active installation when it is ACTIVE
   * and all its configuration files exist, then marks it RUNNING.
   *
   * @return the active installation descriptor, or null if there is none
   */
  @Override
  public DaletInstallationDescriptor startDaletInstallation() throws Exception {
    DaletInstallationDescriptor activeDescriptor;
    if ((activeDaletInstallationRevision != null)
        && ((activeDescriptor = softwareRepository.get(activeDaletInstallationRevision)) != null)) {
        InstallationConfigurationState ics = activeDescriptor.getConfigurationState();
        // A RUNNING descriptor fails the ACTIVE check, so a second start call does not launch the
        // service again and returns the descriptor unchanged.
        boolean canStartJDaletService = activeDescriptor.getState() == DaletInstallationState.ACTIVE
            && ics.getExistConfigIni()
            && ics.getExistDaletServiceXml()
            && ics.getExistDaletSoftwareXml();
        if (canStartJDaletService) {
            DaletServiceProcessManagement.startDaletService();
            activeDescriptor.setState(DaletInstallationState.RUNNING);
            saveRepositoryDataToFile();
        }
        return activeDescriptor;
      }
    return null;
  }


  /**
   * Copies the three config files from the source revision's Data directory into the target's. The
   * force flag is not read. Returns null when the source is unknown or incomplete, the target is
   * missing or RUNNING, or backup or copy fails.
   */
  @Override
  public DaletInstallationDescriptor configureVersion(long versionToConfigureID,
                                                      long versionToGetConfigurationFromID,
                                                      boolean force) throws IOException {

    DaletInstallationDescriptor versionToConfigDescriptor =
            softwareRepository.get(Long.toString(versionToConfigureID));
    DaletInstallationDescriptor versionFromConfigDescriptor =
            softwareRepository.get(Long.toString(versionToGetConfigurationFromID));

    if (versionFromConfigDescriptor == null)
      return null;

    String fromVersion = versionFromConfigDescriptor.getDaletVersion();
    long fromRevision = versionFromConfigDescriptor.getSelf();

    boolean canTakeSourceConfigFiles = canTakeSourceConfigFiles(fromVersion, fromRevision);

    // The target must exist and must not be RUNNING; ACTIVE and INSTALLED targets may be
    // overwritten.
    boolean canChangeTargetConfigFiles =
            versionToConfigDescriptor != null
            && versionToConfigDescriptor.getState() != DaletInstallationState.RUNNING;

    if (!canTakeSourceConfigFiles || !canChangeTargetConfigFiles)
      return null;

    String toVersion = versionToConfigDescriptor.getDaletVersion();
    long toRevision = versionToConfigDescriptor.getSelf();

    String targetDir = localRepositoryDir + File.separator +
                       DALET_DIR_PREFIX + toVersion + "-"
                                        + toRevision + File.separator
                                        + DALET_PLUS_DATA_DIR + File.separator;
    try {
      // Backup, copy and restore all work inside the target Data directory. The finally block
      // removes the .bak files on every exit, including success and early null returns.
      if (!createConfigurationFilesBackup(targetDir))
        return null;

      boolean isConfigurationCopied = copyDaletConfigurationFiles(localRepositoryDir + File.separator
                                                                  + DALET_DIR_PREFIX + fromVersion + "-"
                                                                  + fromRevision + File.separator +
                                                                  DALET_PLUS_DATA_DIR + File.separator,
                                                                  targetDir);
      if (!isConfigurationCopied) {
        // copyDaletConfigurationFiles stops at the first failure, so earlier files may already be
        // overwritten. Each .bak is copied back over its original; a file that had no backup only
        // logs a failed copy.
        restoreConfigurationFilesFromBackUp(targetDir);
        return null;
      }

      // All three flags become true because every copy succeeded; the registry status is left as
      // it was.
      InstallationConfigurationState versionToConfigState = versionToConfigDescriptor.getConfigurationState();
      versionToConfigState.setExistConfigIni(true);
      versionToConfigState.setExistDaletServiceXml(true);
      versionToConfigState.setExistDaletSoftwareXml(true);
      saveRepositoryDataToFile();

      return versionToConfigDescriptor;

    } finally {
      cleanConfigurationFilesBackup(targetDir);
    }
  }

  /**
   * The backup of config.ini is config.bak and the backup of DaletService.xml is DaletService.bak.
   * A failed delete is only logged.
   */
  private void cleanConfigurationFilesBackup(String targetDir) {
    for (String fileName : daletConfigFiles) {
      File f = new File(targetDir + fileName.replaceAll(".ini", ".bak").replaceAll(".xml", ".bak"));
      if (f.exists() && f.isFile()) {
        if (!f.delete())
          logger.debug("Couldn't delete file " + fileName);
      }
    }
  }

  private void restoreConfigurationFilesFromBackUp(String targetDir) {
    for (String fileName : daletConfigFiles)
      copyFile(targetDir + fileName.replaceAll(".ini", ".bak").replaceAll(".xml", ".bak"), targetDir + fileName);
  }

  /**
   * Only files that already exist are backed up. Returns false at the first failed copy, leaving
   * any earlier .bak files for the caller's finally block to delete.
   */
  private boolean createConfigurationFilesBackup(String targetDir) {
    for (String fileName : daletConfigFiles) {
      if (new File(targetDir + fileName).exists()
              && !copyFile(targetDir + fileName,
               targetDir + fileName.replaceAll(".ini", ".bak").replaceAll(".xml", ".bak")))
        return false;
    }
    return true;
  }


  /**
   * Creates the destination directory if needed, then copies the three files in array order and
   * returns false at the first failure.
   */
  private boolean copyDaletConfigurationFiles(String sourcePath, String destinationPath) {
    File destinationDir = new File(destinationPath);
    if (!destinationDir.exists() && !destinationDir.mkdirs())
      return false;
    for (String fileName : daletConfigFiles)
      if (!copyFile(sourcePath + fileName, destinationPath + fileName)) return false;
    return true;
  }

  /**
   * True only when all three config files exist as regular files in the source version's Data
   * directory.
   */
  private boolean canTakeSourceConfigFiles(String version, long revision) {
    String versionedDir = localRepositoryDir + File.separator +
                          DALET_DIR_PREFIX + version + "-"
                                           + revision + File.separator +
                          DALET_PLUS_DATA_DIR + File.separator;

    return checkDaletVersionConfigFile(versionedDir + daletConfigFiles[0])
           && checkDaletVersionConfigFile(versionedDir + daletConfigFiles[1])
           && checkDaletVersionConfigFile(versionedDir + daletConfigFiles[2]);
  }


  @Override
  public boolean deactivateDaletInstallation() throws IOException {
    // Demotes the active descriptor to INSTALLED and clears the active revision; the
    // ActiveDaletDir link is not changed. If the stored key has no descriptor, the method returns
    // false and the key stays set.
    if (activeDaletInstallationRevision == null) return false;

    DaletInstallationDescriptor activeDescriptor =
            softwareRepository.get(activeDaletInstallationRevision);

    if (activeDescriptor != null) {
      activeDescriptor.setState(DaletInstallationState.INSTALLED);
      activeDaletInstallationRevision = null;
      saveRepositoryDataToFile();
      return true;
    }
    return false;
  }

  @Override
  public boolean hasDaletInstallation(long revisionId, String version) {
    DaletInstallationDescriptor descriptor = getDaletInstallation(revisionId);
    // Both the revision and the version string must match; a revision stored under another version
    // returns false.
    return descriptor != null && descriptor.getDaletVersion().equals(version);
  }

  @Override
  public boolean hasActiveDaletInstallation() {
    return activeDaletInstallationRevision != null;
  }

  /**
   * Deletes every entry directly in localRepositoryDir that DaletRevisionFileFilter accepts for
   * this revision, whether it is a file or a versioned directory. Only successes are logged.
   */
  private void removeDaletInstallationFilesFromLocalRepository(String revisionId) {
    File repoDir = new File(localRepositoryDir);

    String[] selectedFiles = repoDir.list(new DaletRevisionFileFilter(revisionId));
    if (selectedFiles != null) {
      for (String file : selectedFiles) {
        String fileNameForDeleting = localRepositoryDir + File.separator + file;
        File target = new File(fileNameForDeleting);
        if (target.isFile()
            && target.delete())
          logger.debug(String.format("File [%s] was deleted from Local Repository successfully", fileNameForDeleting));
        else if (target.isDirectory() && deleteDirectory(target))
          logger.debug(String.format("Directory [%s] was deleted from Local Repository successfully", fileNameForDeleting));
      }
    }
  }

  /**
   * Deletes depth-first: nested directories are emptied before their parent. Only the result of
   * deleting the top directory is returned, and it is false if anything inside could not be
   * removed.
   */
  private boolean deleteDirectory(File path) {
    if (path.exists()) {
      File[] files = path.listFiles();
      if (files != null)
        Arrays.stream(files).forEach(f -> {
          if (f.isDirectory()) {
            deleteDirectory(f);
          } else if (f.isFile()) {
            if (!f.delete()) logger.error("Couldn't delete file " + f.getAbsolutePath());
          }
        });
    }
    return path.delete();
  }


  /**
   * Accepts an entry when the revision id appears as a whole token after splitting on '-', '_' or
   * '.'. It also accepts every entry when the repository directory's own name contains that token.
   */
  private class DaletRevisionFileFilter implements FilenameFilter {
    private String revisionId;

    DaletRevisionFileFilter(String revisionId) {
      this.revisionId = revisionId;
    }

    @Override
    public boolean accept(File dir, String name) {
      // For example, "dalet-7.1-42" splits into [dalet, 7, 1, 42], so revision "42" matches while
      // "4" does not.
      return Arrays.asList(name.split("[-_.]")).contains(revisionId)
        || Arrays.asList(dir.getName().split("[-_.]")).contains(revisionId);
    }
  }

  /**
   * Resolves version info from the path, skips revisions already present, copies and unpacks the
   * file through the executor, then records and saves a new INSTALLED descriptor. Returns null on
   * any failure.
   */
  @Override
  public DaletInstallationDescriptor addDaletInstallation(String uncPathToFile) {
    String uncPath = "";
    logger.debug("Adding Dalet Installation...");
    // The extension is replaced with the first supported format, so "\\host\share\setup.old" with
    // formats [f1, f2] becomes "\\host\share\setup.f1". A path without a dot becomes just "f1",
    // because lastIndexOf returns -1.
    if (supportedFileFormats.length > 0) {
      uncPath = uncPathToFile
              .substring(0, uncPathToFile.lastIndexOf('.') + 1)
              + supportedFileFormats[0];
    }

    // The processor chain turns the path into version, revision, language and bitness. A null
    // result skips straight to the failure log and a null return.
    DisInstallationInfo newDisInfo = formatProcessor.process(uncPath);

    if (newDisInfo != null) {
      DaletInstallationDescriptor descriptor =
              softwareRepository.get(Long.toString(newDisInfo.getRevision()));
      // A revision already in the repository is returned as-is, without copying anything; the
      // version string is not compared.
      if (descriptor != null) {
        logger.debug(String
                .format("This version [%s_%s] already in repository. Operation was canceled",
                        newDisInfo.getVersion(), newDisInfo.getRevision()));
        return descriptor;
      }

      // future.get blocks, so the copy and unpack finish before this method continues. The pool
      // size only limits how many concurrent callers can run tasks at once.
      Future<Boolean> future = executor.submit(new AddDaletInstallationTask(uncPath));
      try {
        boolean isFileCopiedOk = future.get();
        Thread.sleep(2000);
        if (isFileCopiedOk) {
          // The configuration state is computed only now, after unpacking. The revision is not yet
          // in the map, so the checks look at the newly extracted Data directory.
          descriptor = new DaletInstallationDescriptor(
                  newDisInfo.getRevision(),
                  newDisInfo.getVersion(),
                  DaletInstallationState.INSTALLED,
                  getInstallationConfigurationState(newDisInfo),
                  newDisInfo.getLanguage(),
                  newDisInfo.is64());
          softwareRepository.put(Long.toString(descriptor.getSelf()),
                  descriptor);
          saveRepositoryDataToFile();
          return descriptor;
        }
      } catch (Exception e) {
        // An ExecutionException from the task, an interrupt or a failed save is logged and falls
        // through to return null. After a failed save, the descriptor is already in the map.
        logger.error(e.getMessage());
      }
    }
    logger.debug("Couldn't download file [" + uncPath + "] or file name is wrong!");
    return null;
  }

  @Override
  public DaletInstallationDescriptor addDaletInstallationAndConfigure(String daletVersionSetupPath,
                                                                      long configureFrom) {
    // Adds the installation first; if that fails, null is returned and nothing is copied.
    DaletInstallationDescriptor descriptor = addDaletInstallation(daletVersionSetupPath);
    if (descriptor != null) {
      DaletInstallationDescriptor configureFromDescriptor = getDaletInstallation(configureFrom);
      // The source directory uses the configureFrom descriptor's version when it exists, and
      // otherwise the new version combined with the configureFrom revision number.
      String sourceVersionedDirWithConfigFiles = localRepositoryDir + File.separator +
              DALET_DIR_PREFIX + (configureFromDescriptor != null ? configureFromDescriptor : descriptor).getDaletVersion() + "-"
              + configureFrom + File.separator + DALET_PLUS_DATA_DIR + File.separator;

      String targetVersionedDirForConfigFiles = localRepositoryDir + File.separator +
              DALET_DIR_PREFIX + descriptor.getDaletVersion() + "-"
              + descriptor.getSelf() + File.separator + DALET_PLUS_DATA_DIR + File.separator;

      // Copy results are not checked and the new descriptor's configuration flags are not updated
      // here; any failures show only in copyFile's log entries.
      for (String configurationFileName : daletConfigFiles)
        copyFile(sourceVersionedDirWithConfigFiles + configurationFileName,
                 targetVersionedDirForConfigFiles + configurationFileName);
    }
    return descriptor;
  }

  /**
   * Streams sourceFile into targetFile in 8 KB chunks, creating or truncating the target. Returns
   * false after logging any exception, including a missing source.
   */
  private static boolean copyFile(String sourceFile, String targetFile) {
    try (InputStream is = new FileInputStream(sourceFile);
         OutputStream os = new FileOutputStream(targetFile)) {

      byte[] buffer = new byte[8192];
      long sourceFileSize = new File(sourceFile).length();
      // Size is logged in whole units by integer division: 3,500,000 bytes logs as 3 Mb and
      // 500,000 bytes logs as 488 Kb.
      logger.debug(String.format("File copying %s (size %d %s):",
              sourceFile,
              sourceFileSize >= 1048576L
              ? sourceFileSize / 1048576L : sourceFileSize / 1024L,
              sourceFileSize >= 1048576L
              ? "Mb" : "Kb"));
      int length;
      while ((length = is.read(buffer)) > 0)
        os.write(buffer, 0, length);

      logger.debug("Copying done successfully");
      return true;
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
    return false;
  }

  /**
   * Inner task that uses the manager's fields: it mounts the share, finds and copies the setup
   * file locally, and unpacks it. Its constructor splits a backslash-separated UNC path into a
   * file name and a CIFS mount source.
   */
  private class AddDaletInstallationTask implements Callable<Boolean> {
    private String sourcePath;
    private String sourceFileName;

    AddDaletInstallationTask(String uncPathToFile) {
      // For "\\server\share\dir\file.ext", splitting on a backslash gives ["", "", "server",
      // "share", "dir", "file.ext"], so sourceFileName is "file.ext".
      String[] path = uncPathToFile.split(Pattern.quote("\\"));
      this.sourceFileName = path[path.length - 1];

      this.sourcePath = createPathForMounting(path);
    }

    private String createPathForMounting(String[] path) {
      StringBuilder srcPath = new StringBuilder("//");
      // With six parts, i runs 4, 3, 2 and appends parts 2, 3 and 4, which yields
      // "//server/share/dir/". The two leading empty parts and the file name are skipped.
      for (int i = path.length - 2; i > 1; i--) {
        srcPath.append(path[path.length - i]).append("/");
      }
      return srcPath.toString();
    }

    @Override
    public Boolean call() throws Exception {
      logger.debug("Adding a new Dalet Installation file...");
      try {
        mountWindowsDirWithRepository();

        substituteFileExtentionForRightFormatInRepository();

        // The file is copied under its possibly re-extensioned name from the mount point into
        // localRepositoryDir.
        boolean isFileDownloadOk = copyFile(
                localDirForWindowsMountedDir + File.separator + sourceFileName,
                localRepositoryDir + File.separator + sourceFileName);

        if (isFileDownloadOk) {
          logger.debug("Unpacking and processing file " +
                  localRepositoryDir + File.separator + sourceFileName + "...");
          installDaletInstallationIntoVersionedDirectory();
          logger.debug("New Dalet Installation file was added");
          return true;
        }

      } finally {
        // Unmounting runs on every exit, including after a failed mount or an exception.
        unmountWindowsDirWithRepository();
      }
      return false;
    }

    /**
     * Creates dalet-<version>-<revision> and unpacks the local copy into it, then edits
     * DaletService.xml. Any failure is rethrown as DisRepositoryManagerRuntimeException.
     */
    private void installDaletInstallationIntoVersionedDirectory() {
      String sourceFilePath = localRepositoryDir + File.separator + sourceFileName;
      // Parses the local file name, after its extension was substituted, to get the version and
      // revision for the directory name.
      DisInstallationInfo disInfo = formatProcessor.process(sourceFileName);
      String versionedDirectory =
              DALET_DIR_PREFIX + disInfo.getVersion() + "-" + disInfo.getRevision();
      File verDir = new File(localRepositoryDir + File.separator + versionedDirectory);
      try {
        if (!verDir.exists()
              && !verDir.mkdirs()) {
          throw new DisRepositoryManagerRuntimeException(
                  String.format("Can't create Versioned Directory for version [%s_%s]",
                      disInfo.getVersion(), disInfo.getRevision()));
        }
        unzip(sourceFilePath, localRepositoryDir + File.separator + versionedDirectory);
        removeChannelDetectorAgentSectionFromDaletServiceXml(localRepositoryDir + File.separator
                                                          + versionedDirectory);
      } catch (Exception e) {
        logger.error(e.getMessage());
        throw new DisRepositoryManagerRuntimeException(e);
      }
    }


    /**
     * Every launchAtStartup.l="1" anywhere in DaletService.xml becomes "0", whatever element it
     * sits in. Read or write errors are only logged.
     */
    private void removeChannelDetectorAgentSectionFromDaletServiceXml(String versionDaletDir) {
      try {
        Path source = Paths.get(versionDaletDir + File.separator + DALET_PLUS_DATA_DIR + "/DaletService.xml");
        Charset charset = StandardCharsets.UTF_8;
        String content = new String(Files.readAllBytes(source), charset);
        content = content.replaceAll("launchAtStartup.l=\"1\"", "launchAtStartup.l=\"0\"");
        Files.write(source, content.getBytes(charset));
      } catch (IOException e) {
        logger.error(e.getMessage());
      }
    }

    /**
     * Builds the full extraction and setup sequence as argument arrays and runs it through
     * commandSequenceExecutor, which stops at the first command that exits non-zero.
     */
    private void unzip(String zipFilePath, String targetDirectory)
            throws IOException, InterruptedException {

      File destDir = new File(targetDirectory);
      if (!destDir.exists()
            && !destDir.mkdir()) {
        logger.error(String.format("Couldn't create on host destination directory [%s]",
                destDir.getAbsolutePath()));
      }
      String dataDir = targetDirectory + "/" + DALET_PLUS_DATA_DIR;
      String configIni = dataDir + "/config.ini";
      List<String[]> extractAndConfigureDaletNsisArchiveCmd = new ArrayList<>();
      // 7z x keeps archive paths, so the bin/java subtree lands under targetDirectory; -y answers
      // every prompt with yes.
      extractAndConfigureDaletNsisArchiveCmd.add(new String[]{
              "7z",
              "x",
              "-y",
              "-o" + targetDirectory,
              zipFilePath,
              "bin/java"});
      // mkdir has no -p, so this step exits non-zero, and the sequence aborts, if the extracted
      // bin/java already contains Data.
      extractAndConfigureDaletNsisArchiveCmd.add(new String[]{
              "mkdir",
              dataDir});
      extractAndConfigureDaletNsisArchiveCmd.add(new String[]{
              "touch",
              configIni});
      // The config path is passed as $1, with "bash" as $0, so it never becomes part of the script
      // text. The two appends leave config.ini with a [NAME_SERVICE] line followed by a
      // USE_SERVERS= line.
      extractAndConfigureDaletNsisArchiveCmd.add(new String[]{
              "bash",
              "-c",
              "echo '[NAME_SERVICE]' >> \"$1\"",
              "bash",
              configIni});
      extractAndConfigureDaletNsisArchiveCmd.add(new String[]{
              "bash",
              "-c",
              "echo 'USE_SERVERS=' >> \"$1\"",
              "bash",
              configIni});
      // 7z e drops archive paths and puts both XML files directly in Data. The "$APPDATA/$_0_"
      // entries reach 7z as literal archive paths, because no shell expands them.
      extractAndConfigureDaletNsisArchiveCmd.add(new String[]{
              "7z",
              "e",
              "-y",
              "-o" + dataDir,
              zipFilePath,
              "$APPDATA/$_0_/DaletService.xml",
              "$APPDATA/$_0_/DaletSoftware.xml"});
      commandSequenceExecutor(extractAndConfigureDaletNsisArchiveCmd);
    }

    /**
     * Runs the commands one after another and merges stderr into stdout. The first non-zero exit
     * throws an IOException carrying the command and its output, and later commands are skipped.
     */
    private void commandSequenceExecutor(List<String[]> cmdList) throws InterruptedException, IOException {
      for (String[] cmd : cmdList) {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Output is drained before waitFor, so a command that prints a lot cannot stall on a full
        // pipe.
        String output = readProcessOutput(p);
        if (p.waitFor() != 0)
          throw new IOException(String.format("Command [%s] failed: %s", String.join(" ", cmd), output));
      }
    }

    /**
     * Tries each supported extension in order and stops at the first file that exists on the
     * mount. If none exists, sourceFileName keeps the last extension tried; with [f1, f2],
     * "setup.old" becomes "setup.f1" and then "setup.f2".
     */
    private void substituteFileExtentionForRightFormatInRepository() {
      for (String supportedFileFormat : supportedFileFormats) {
        sourceFileName = sourceFileName
                .substring(0, sourceFileName.lastIndexOf('.') + 1)
                + supportedFileFormat;
        if (new File(localDirForWindowsMountedDir + File.separator + sourceFileName)
                .exists())
          break;
      }
    }

    /**
     * Creates the mount point if needed, failing only with a log entry, then runs mount -t cifs
     * with sourcePath and the configured credentials.
     */
    private void mountWindowsDirWithRepository() {
      File localMapDirectory = new File(localDirForWindowsMountedDir);
      if (!localMapDirectory.exists()
          && !localMapDirectory.mkdirs()) {
        logger.error(
            String.format("Couldn't create on host directory for mapping [%s]!",
                localMapDirectory.getAbsolutePath()));
      }

      logger.debug("Mounting remote Windows directory " + sourcePath
              + " on local directory " + localDirForWindowsMountedDir + "...");

      // arguments are passed directly, without a shell, so the remote path is never interpreted
      String[] mountWinDirCmd = {
              "mount",
              "-t",
              "cifs",
              sourcePath,
              "-o",
              "username=" + mountingUserName + "," + "password=" + mountingUserPassword,
              localDirForWindowsMountedDir};

        // The exit status of mount is not checked, so a failed mount is visible only in this
        // logged output.
        logger.debug("Mounting is done. Process result: " + runProcessWithOutput(mountWinDirCmd));
    }

    /**
     * Runs umount on the mount point; its result is logged and does not affect the task's return
     * value.
     */
    private void unmountWindowsDirWithRepository() {
      logger.debug("UnMounting local directory " + localDirForWindowsMountedDir + "...");

      String[] unmountWinDirCmd = {
              "umount",
              localDirForWindowsMountedDir};

        logger.debug("Windows remote directory was unmounted. " +
                "Process result: " + runProcessWithOutput(unmountWinDirCmd));
    }

    /**
     * Reports output without checking the exit status. Empty output, which is also the result when
     * the process cannot be started, is reported as "OK".
     */
    private String runProcessWithOutput(String[] cmd) {
      String result = "";
      ProcessBuilder pb = new ProcessBuilder(cmd);
      pb.redirectErrorStream(true);
      try {
        Process pr = pb.start();
        result = readProcessOutput(pr);
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
      }
      return result.length() == 0
             ? "OK"
             : result;
    }

    /**
     * Concatenates output lines without separators and waits for the process after its output
     * stream ends. Errors are logged, and whatever was read so far is returned.
     */
    private String readProcessOutput(Process pr) {
      StringBuilder processOutput = new StringBuilder();
      try (BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
        String line;
        while ((line = in.readLine()) != null) {
          processOutput.append(line);
        }
        pr.waitFor();
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
      return processOutput.toString();
    }
  }
}
