package com.mitevan.services.util;
import com.mitevan.epim.webservice.EJBServer;
import com.mitevan.epim.webservice.ImportConfig;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Language;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.RepositoryViewMapping;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.SyncInHelper;
import com.mitevan.epim.webservice.UserPreference;
import com.mitevan.epim.webservice.ValidateHelper;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class EpimHelper {
    private static EpimHelper epimHelper = null;
    private static EJBServer server = new EJBServer();
    private boolean useEjb = false;
    private Server binding = null;

    private Hashtable<String, Repository> repositories = new Hashtable<String, Repository>();
    private static int MAX_RETRY = 2;
    protected static com.mitevan.services.db.DBQueryPool dbQueryPool = new DBQueryPool(EpimHelper.dbDriver, EpimHelper.dbUrl,
            EpimHelper.dbUserName, EpimHelper.dbUserPassword);
    private static boolean debugEnabled = EpimHelper.servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");

    @SuppressWarnings("deprecation")

    public boolean deleteSavedSet(String repositoryName, String savedSetName)
    {
        boolean setCreated = false;
        SavedSet savedSet = getSavedSet(repositoryName, savedSetName);
        Repository repository = getRepository(repositoryName);
        if (repository != null && savedSet != null)
        {
            com.mitevan.epim.webservice.Session session = getSession();
            int retry = MAX_RETRY;
            while (retry > 0)
            {
                try
                {
                    if (debugEnabled)
                    {
                        logInfo(session, "EpimHelper.deleteSavedSet: attempting to delete saved set=" + savedSetName + " in repository=" + repositoryName);
                    }
                    if (useEjb)
                    {
                        server.deleteSavedSet(session, savedSet);
                    }
                    else
                    {
                        binding.deleteSavedSet(session, savedSet);
                    }
                    retry = 0;
                    if (debugEnabled)
                    {
                        logInfo(session, "EpimHelper.deleteSavedSet: deleted saved set");
                    }
                    setCreated = true;
                }
                catch (Exception e)
                {
                    logError(session, "EpimHelper.deleteSavedSet: failed to delete saved set: " + e.getMessage());
                    if (--retry > 0)
                    {
                        session = reconnectToEpim(session);
                    }
                }
            }
            session = freeSession(session);
        }
        else
        {
            logInfo(null, "EpimHelper.deleteSavedSet:  Cannot find repository=" + repositoryName + " for repository=" + repositoryName);
        }
        return setCreated;
    }

    @SuppressWarnings("deprecation")
    public long snapshotSavedSet(String repositoryName, String savedSetName)
    {
        long jobId = -1;
        Repository repository = getRepository(repositoryName);
        repository = (Repository) repositories.get(repositoryName);
        com.mitevan.epim.webservice.Session session = getSession();
        int retry = MAX_RETRY;
        while (retry > 0)
        {
            try
            {
                if (useEjb)
                {
                    jobId = server.snapshotSavedSet(session, repository.getRepositoryId(), savedSetName);
                }
                else
                {
                    jobId = binding.snapshotSavedSet(session, repository.getRepositoryId(), savedSetName);
                }
                retry = 0;
                if (debugEnabled)
                {
                    logInfo(session, "EpimHelper.snapshotSavedSet: build snapshot for saved set initiated.");
                }
            }
            catch (Exception e)
            {
                logError(session, "EpimHelper.snapshotSavedSet: update failed: " + e.getMessage());
                e.printStackTrace();
                if (--retry > 0)
                {
                    session = reconnectToEpim(session);
                }
            }
        }
        session = freeSession(session);
        return jobId;
    }

    @SuppressWarnings("rawtypes")

    public boolean addManualLink(String repositoryName, String linkName, long parentItemId,
                                 long childItemId, long sequenceNumber, StringBuffer error)
    {
        boolean linkAdded = false;
        Repository repository = getRepository(repositoryName);
        if (repository != null)
        {
            int retry = MAX_RETRY;
            com.mitevan.epim.webservice.Session session = getSession();
            ArrayList aList = new ArrayList();
            aList.add(new KeyValuePair(new Long(childItemId).toString(), new Long(sequenceNumber).toString()));
            while (retry > 0)
            {
                try
                {
                    String result = null;
                    if (useEjb)
                    {
                        result = server.addManualLinkRelationshipItems(session, repository, parentItemId, linkName, true, (com.mitevan.epim.webservice.KeyValuePair[]) aList.toArray(new com.mitevan.epim.webservice.KeyValuePair[aList.size()]));
                    }
                    else
                    {
                        result = binding.addManualLinkRelationshipItems(session, repository, parentItemId, linkName, true, (com.mitevan.epim.webservice.KeyValuePair[]) aList.toArray(new com.mitevan.epim.webservice.KeyValuePair[aList.size()]));
                    }
                    if (debugEnabled)
                    {
                        logInfo(session, "EpimHelper.addManualLink: link added - result=" + result);
                    }
                    retry = 0;
                    linkAdded = true;
                }
                catch (Exception e)
                {
                    logError(session, "EpimHelper.addManualLink: failed: " + e.getMessage());
                    error.append("Unable to add link: " + e.getMessage());
                    if (--retry > 0)
                    {
                        session = reconnectToEpim(session);
                    }
                    e.printStackTrace();

                }
            }
            session = freeSession(session);
        }
        else
        {
            error.append("Repository " + repositoryName + " not found");
        }

        return linkAdded;
    }

    @SuppressWarnings("deprecation")

    public long exportRepositoryBySavedSet(String repositoryName, String savedSetName,
                                           com.mitevan.epim.webservice.SearchCondition[] searchConditions, boolean allConditions,
                                           String userPreferenceName, int options, StringBuffer errors)
    {
        long jobId = 0;
        Repository repository = getRepository(repositoryName);
        UserPreference userPreference = null;
        if (userPreferenceName != null)
        {
            userPreference = getUserPreference(userPreferenceName, repositoryName, errors);
        }
        if (repository != null)
        {
            int retry = MAX_RETRY;
            SavedSet savedSet = getSavedSet(repositoryName, savedSetName);
            if (savedSet != null)
            {
                com.mitevan.epim.webservice.Session session = getSession();
                while (retry > 0)
                {
                    try
                    {
                        if (useEjb)
                        {
                            jobId = server.exportRepositoryBySavedSet(session, repository, userPreference, searchConditions, allConditions, null, options, savedSet.getSavedSetId());
                        }
                        else
                        {
                            jobId = binding.exportRepositoryBySavedSet(session, repository, userPreference, searchConditions, allConditions, null, options, savedSet.getSavedSetId());
                        }
                        retry = 0;
                        if (debugEnabled)
                        {
                            log("EpimHelper.exportRepositoryByUserPreference: waiting for job " + jobId + " to complete");
                        }
                    }
                    catch (Exception e)
                    {
                        logError(session, "EpimHelper.epoxrtRepositoryBySavedSet: failed: " + e.getMessage());
                        errors.append("Unable to export repository by saved set: " + e.getMessage());
                        if (--retry > 0)
                        {
                            session = reconnectToEpim(session);
                        }
                        e.printStackTrace();
                    }
                }
                session = freeSession(session);
            }
        }
        else
        {
            logError(null, "EpimHelper.exportRepository: repository not found: " + repositoryName);
            errors.append("Repository not found: " + repositoryName + " in " + repositories);
        }
        return jobId;

    }

    @SuppressWarnings("deprecation")

    public long exportRepository(String repositoryName,
            SearchCondition[] searchConditions, boolean allConditions,
            String userPreferenceName, int options, StringBuffer errors)
    {
        long jobId = 0;
        Repository repository = getRepository(repositoryName);
        if (repository != null)
        {
            UserPreference userPreference = null;
            if (userPreferenceName != null
                    && userPreferenceName.trim().length() > 0)
            {
                userPreference = getUserPreference(userPreferenceName,
                        repositoryName, errors);
            }
            int retry = MAX_RETRY;
            com.mitevan.epim.webservice.Session session = getSession();
            while (retry > 0)
            {
                try
                {
                    if (useEjb)
                    {
                        jobId = server.exportRepository(session, repository,
                                userPreference, searchConditions, allConditions,
                                null, options);
                    } else
                    {
                        jobId = binding.exportRepository(session, repository,
                                userPreference, searchConditions, allConditions,
                                null, options);
                    }
                    retry = 0;
                    if (debugEnabled)
                    {
                        log("EpimHelper.exportRepository: waiting for job " + jobId
                                + " to complete");
                    }
                } catch (Exception e)
                {
                    logError(session, "EpimHelper.exportRepository: failed: "
                            + e.getMessage());
                    errors.append("Unable to export repository: "
                            + e.getMessage());
                    if (--retry > 0)
                    {
                        session = reconnectToEpim(session);
                    }
                    e.printStackTrace();
                }
            }
            session = freeSession(session);
        } else
        {
            logError(null, "EpimHelper.exportRepository: repository not found: "
                    + repositoryName);
            errors.append("Repository not found: " + repositoryName + " in "
                    + repositories);
        }

        return jobId;
    }

    @SuppressWarnings("deprecation")

    public long export(String parameters, StringBuffer errors)
    {
        long jobId = 0;
        int retry = MAX_RETRY;
        com.mitevan.epim.webservice.Session session = getSession();
        while (retry > 0)
        {
            try
            {
                if (useEjb)
                {
                    jobId = server.export(session, parameters);
                } else
                {
                    jobId = binding.export(session, parameters);
                }
                retry = 0;
                if (debugEnabled)
                {
                    log("EpimHelper.export: waiting for job " + jobId + " to complete");
                }
            } catch (Exception e)
            {
                logError(session, "EpimHelper.export: failed: " + e.getMessage());
                errors.append("Unable to initiate export: " + e.getMessage());
                if (--retry > 0)
                {
                    session = reconnectToEpim(session);
                }
                e.printStackTrace();
            }
        }
        session = freeSession(session);
        return jobId;
    }

    @SuppressWarnings("deprecation")

    public String extensionForLanguage(String language, StringBuffer errors) {
        long jobId = 0;
        int retry = MAX_RETRY;
        com.mitevan.epim.webservice.Session session = getSession();
        String extension = null;
        while (retry > 0)
        {
            try
            {
                com.mitevan.epim.webservice.Language[] languages = null;
                if (useEjb)
                {
                    languages = server.getLanguageList(session);
                }
                else
                {
                    languages = binding.getLanguageList(session);
                }
                if (languages != null)
                {
                    for (int i = 0; i < languages.length; i++)
                    {
                        if (languages[i].getName().equalsIgnoreCase(language))
                        {
                            extension = languages[i].getExtension();
                            break;
                        }
                    }
                }
                retry = 0;
            }
            catch (Exception e)
            {
                logError(session, "EpimHelper.getLanguageList: failed: "
                        + e.getMessage());
                errors.append("Unable to retrieve Language List: "
                        + e.getMessage());
                if (--retry > 0) {
                    session = reconnectToEpim(session);
                }
                e.printStackTrace();
            }
        }
        session = freeSession(session);
        return extension;
    }

    @SuppressWarnings("deprecation")

    public HashMap<String, String> publish(String publishName, String publishInputFQName,
                                           String publishSpec, String publishSchedule, StringBuffer errors)
    {
        HashMap<String, String> responseMap = new HashMap<String, String>();
        String responseStr = null;
        long jobId = 0;
        int retry = MAX_RETRY;
        com.mitevan.epim.webservice.Session session = getSession();
        while (retry > 0)
        {
            try
            {
                if (useEjb)
                {
                    responseStr = server.publish(session, publishName, publishInputFQName, publishSpec, publishSchedule);

                }
                else
                {
                    responseStr = binding.publish(session, publishName, publishInputFQName, publishSpec, publishSchedule);
                }
                retry = 0;
                responseMap = parseResponse(responseStr);
                if (debugEnabled)
                {
                    log("EpimHelper.publish: waiting for job " + jobId + " to complete");
                }
            }
            catch (Exception e)
            {
                logError(session, "EpimHelper.publish: failed: " + e.getMessage());
                errors.append("Unable to publish: " + e.getMessage());
                if (--retry > 0)
                {
                    session = reconnectToEpim(session);
                }
                e.printStackTrace();
            }
        }
        session = freeSession(session);
        return responseMap;
    }

    @SuppressWarnings("deprecation")

    public RepositoryViewMapping getRepositoryViewMapping(String repositoryName , String mappingName, StringBuffer errors)
    {
        com.mitevan.epim.webservice.RepositoryViewMapping[] viewMappings = null;
        RepositoryViewMapping viewMapping = null;
        Repository repository = getRepository(repositoryName);
        if (repository != null)
        {
            com.mitevan.epim.webservice.Session session = getSession();
            int retry = MAX_RETRY;
            while (retry > 0)
            {
                try
                {
                    if (useEjb)
                    {
                        viewMappings = server.getViewMappingList(session, repository, true);
                    }
                    else
                    {
                        viewMappings = binding.getViewMappingList(session, repository, true);
                    }
                    retry = 0;
                }
                catch (Exception e)
                {
                    logError(session, "EpimHelper.getGroupsForUser: getRepositoryViewMapping failed: " + e.getMessage());
                    e.printStackTrace();
                    errors.append("getViewMappingList() failed: " + e.getMessage());
                    if (--retry > 0)
                    {
                        session = reconnectToEpim(session);
                    }
                }
            }
            session = freeSession(session);
            if (viewMappings != null)
            {
                for (int i = 0; i < viewMappings.length; i++)
                {
                    if (viewMappings[i].getName().equals(mappingName))
                    {
                        viewMapping = viewMappings[i];
                    }
                }
            }
        }
        else
        {
            errors.append("Repository " + repositoryName + " not found.");
        }

        return viewMapping;
    }

    public ImportConfig getImportConfig(String configName, StringBuffer errors)
    {
        ImportConfig importConfig = null;

        if (configName != null)
        {
            DBQuery dbQuery = dbQueryPool.getQuery();
            // quotes are doubled so the name cannot break out of the SQL literal
            dbQuery.setSql("select IMPORT_CONFIG_ID, coalesce(REPOSITORY_REPLACEMENT_IND, 0) from B_IMPORT_CONFIG where NAME = '" + configName.replace("'", "''") + "'");
            if (debugEnabled)
            {
                logInfo(null, "EpimHelper.getImportConfig: sql=" + dbQuery.getSql());
            }
            DBResultSet results = null;
            try
            {
                results = dbQuery.executeQuery();
                if (results != null)
                {
                    if (results.next())
                    {
                        String value = results.getString(0);
                        if (value != null)
                        {
                            long id = 0;
                            try
                            {
                                id = Long.parseLong(value);
                            }
                            catch (Exception e)
                            {
                                logError(null, "EpimHelper.getImportConfig: failed to parse config ID=" + value);
                                errors.append("EpimHelper.getImportConfig: failed to parse config ID=" + value);
                            }
                            if (id > 0)
                            {
                                importConfig = new ImportConfig();
                                importConfig.setImportConfigId(id);

                                String repositoryReplacementIndStr = results.getString(1);
                                Long repositoryReplacementInd = new Long(0);
                                try
                                {
                                    repositoryReplacementInd = Long.parseLong(repositoryReplacementIndStr);
                                }
                                catch (Exception e)
                                {
                                    logError(null, "EpimHelper.getImportConfig: failed to parse repositoryReplacementInd=" + repositoryReplacementIndStr);
                                    errors.append("EpimHelper.getImportConfig: failed to parse repositoryReplacementInd=" + repositoryReplacementIndStr);
                                }
                                importConfig.setContentsReplacementInd(repositoryReplacementInd);
                            }
                        }
                        else
                        {
                            logError(null, "EpimHelper.getImportConfig: import config " + configName + " empty");
                            errors.append("EpimHelper.getImportConfig: import config " + configName + " empty");
                        }
                    }
                }
                else
                {
                    logError(null, "EpimHelper.getImportConfig: import config " + configName + " not found");
                    errors.append("EpimHelper.getImportConfig: import config " + configName + " not found");
                }
            }
            catch (Exception e)
            {
                logError(null, "EpimHelper.getImportConfig: failed to retrieve import config: " + e.getMessage());
                errors.append("EpimHelper.getImportConfig: failed to retrieve import config: " + e.getMessage());
                dbQuery.close();
            }
            dbQueryPool.freeQuery(dbQuery);

        }
        else
        {
            logError(null, "EpimHelper.getImportConfig: No import configuration specified.");
            errors.append("EpimHelper.getImportConfig: No import configuration specified.");
        }
        return importConfig;
    }

    @SuppressWarnings("deprecation")
    public PubContext getPubContext(String templateName, StringBuffer errors, int typeCode)
    {
        PubContext pubContext = null;

        if (templateName != null)
        {
            DBQuery dbQuery = dbQueryPool.getQuery();
            // quotes are doubled so the name cannot break out of the SQL literal
            dbQuery.setSql("select PUB_CONTEXT_ID from B_PUB_CONTEXT where NAME = '" + templateName.replace("'", "''") + "' and TYPE_CODE = " + typeCode);
            if (debugEnabled)
            {
                logInfo(null, "EpimHelper.getPubContext: sql=" + dbQuery.getSql());
            }
            DBResultSet results = null;
            try
            {
                results = dbQuery.executeQuery();
                if (results != null)
                {
                    if (results.next())
                    {
                        String value = results.getString(0);
                        if (value != null)
                        {
                            long id = 0;
                            try
                            {
                                id = Long.parseLong(value);
                            }
                            catch (Exception e)
                            {
                                logError(null, "EpimHelper.getPubContext: failed to parse pubContext ID=" + value);
                                errors.append("EpimHelper.getPubContext: failed to parse pubContext ID=" + value);
                            }
                            if (id > 0)
                            {
                                pubContext = new PubContext();
                                pubContext.setPubContextId(id);
                            }
                        }
                        else
                        {
                            logError(null, "EpimHelper.getPubContext: pubContext " + templateName + " empty");
                            errors.append("EpimHelper.getPubContext: pubContext " + templateName + " empty");
                        }
                    }
                }
                else
                {
                    logError(null, "EpimHelper.getPubContext: pubContext " + templateName + " not found");
                    errors.append("EpimHelper.getPubContext: pubContext " + templateName + " not found");
                }
            }
            catch (Exception e)
            {
                logError(null, "EpimHelper.getPubContext: failed to retrieve pubContext: " + e.getMessage());
                errors.append("EpimHelper.getPubContext: failed to retrieve pubContext: " + e.getMessage());
                dbQuery.close();
            }
            dbQueryPool.freeQuery(dbQuery);

        }
        else
        {
            logError(null, "EpimHelper.getPubContext: No pubContext specified.");
            errors.append("EpimHelper.getPubContext: No pubContext specified.");
        }
        return pubContext;
    }

    public long syncIn(String repositoryName, String epimMappingName, String savedSetName, String fileNameFullPath, boolean validateAfter, boolean allowTriggers)
    {
        return syncIn(repositoryName, epimMappingName, savedSetName, fileNameFullPath, validateAfter, false, allowTriggers);
    }

    public long syncIn(String repositoryName, String epimMappingName, String savedSetName, String fileNameFullPath, boolean validateAfter, boolean keepRepoValues, boolean allowTriggers)
    {
        long jobId = 0;

        SyncInHelper syncInHelper = new SyncInHelper();
        Repository repository = epimHelper.getRepository(repositoryName);
        if (repository != null)
        {
            syncInHelper.setRepository(repository);
            StringBuffer errors = new StringBuffer();
            RepositoryViewMapping repositoryViewMapping = epimHelper.getRepositoryViewMapping(repositoryName, epimMappingName, errors);
            if (repositoryViewMapping != null)
            {
                syncInHelper.setViewId(repositoryViewMapping.getViewId());
                syncInHelper.setSavedSetName(savedSetName);
                syncInHelper.setSaveAsSet(savedSetName != null && savedSetName.trim().length() > 0);
                syncInHelper.setFilename(fileNameFullPath);
                syncInHelper.setValidateAfterSyncInd(validateAfter);
                syncInHelper.setKeepRepoValues(keepRepoValues);
                syncInHelper.setRecreatePLT(true);

                logInfo(null, "syncInHelper XML=" + syncInHelper.toXml());

                jobId = syncIn(syncInHelper.toXml(), errors);
                if (jobId <= 0)
                {
                    logError(null, "Failed to initiate sync-in: " + errors);
                }
            }
            else
            {
                logError(null, "Failed to retrieve repository view mapping: " + repositoryViewMapping + ":  " + errors);
            }
        }
        else
        {
            logError(null, "Failed to retrieve repository: " + repositoryName);
        }
        return jobId;
    }

    @SuppressWarnings("deprecation")

    public long syncIn(String options, StringBuffer errors)
    {
        long jobId = 0;
        int retry = MAX_RETRY;
        com.mitevan.epim.webservice.Session session = getSession();
        StringBuffer callErrors = new StringBuffer();
        while (retry > 0)
        {
            try
            {
                if (useEjb)
                {
                    jobId = server.syncIn(session, options);
                }
                else
                {
                    jobId = binding.syncIn(session, options);
                }
                retry = 0;
                if (debugEnabled)
                {
                    log("EpimHelper.syncIn: waiting for job " + jobId + " to complete");
                }
            }
            catch (Exception e)
            {
                logError(session, "EpimHelper.syncIn: failed: " + e.getMessage());
                callErrors.append("Unable to initiate sync in: " + e.getMessage());
                if (--retry > 0)
                {
                    session = reconnectToEpim(session);
                }
                else
                {
                    errors.append(callErrors);
                }
                e.printStackTrace();
            }
        }
        session = freeSession(session);
        return jobId;
    }

    @SuppressWarnings("deprecation")

    public long validate(String repositoryName, String savedSetName, boolean buildCorrectionFile, boolean validateDynamicAttributes, long validateOptions, StringBuffer errors)
    {
        return validate(repositoryName, savedSetName, buildCorrectionFile, 0, 0, validateDynamicAttributes, validateOptions, 0, errors);
    }

    public long validate(String repositoryName, String savedSetName, boolean buildCorrectionFile,  long correctionFileTypeCode, long outputFileType, boolean validateDynamicAttributes, long validateOptions, long reportValidationLevel, StringBuffer errors)
    {
        long jobId = 0;
        int retry = MAX_RETRY;
        Repository repository = getRepository(repositoryName);
        SavedSet ss = null;
        if (savedSetName != null)
        {
            ss = getSavedSet(repositoryName, savedSetName);
            if (ss == null) {
                logError(null, "Failed to find saved set named '" + savedSetName + "' for repository: " + repositoryName);
            }
        }
        if (repository != null)
        {
            com.mitevan.epim.webservice.Session session = getSession();

            ValidateHelper validateHelper = new ValidateHelper();
            validateHelper.setRepository(repository);
            validateHelper.setSavedSet(ss);
            validateHelper.setBuildCorrectionFile(buildCorrectionFile);
            validateHelper.setBuildCorrectionFileTypeCode(correctionFileTypeCode);
            validateHelper.setOutputFileType(outputFileType);
            validateHelper.setDoDynamicAttrCheck(validateDynamicAttributes);
            validateHelper.setOptionCode(validateOptions);
            validateHelper.setReportValidationLevel(reportValidationLevel);

            String validateParams = validateHelper.toXml();

            if (debugEnabled)
            {
                log("Validate parameters: " + validateParams);
            }

            while (retry > 0)
            {
                try
                {
                    if (useEjb)
                    {
                        jobId = server.validate(session, validateParams);
                    }
                    else
                    {
                        jobId = binding.validate(session, validateParams);
                    }
                    retry = 0;
                    if (debugEnabled)
                    {
                        log("EpimHelper.validate: waiting for job " + jobId + " to complete");
                    }
                }
                catch (Exception e)
                {
                    logError(session, "EpimHelper.validate: failed: " + e.getMessage());
                    errors.append("Unable to initiate validate: "
                            + e.getMessage());
                    if (--retry > 0)
                    {
                        session = reconnectToEpim(session);
                    }
                    e.printStackTrace();
                }
            }
            session = freeSession(session);

        }
        return jobId;
    }
}
