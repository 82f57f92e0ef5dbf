/*
 * Queues translation requests for a repository item that has just been saved. It reads the active
 * registry rows for the given translation name in CN_Sequence order. For each row it builds a list
 * of attribute names in one of three selection modes, then checks each attribute against the diff
 * map (or, for a newly added item, against the item's current value). For each attribute it
 * inserts one ChangeNotificationTranslationQueue row per target language that differs from the
 * source language. One DBQuery from the helper is reused for every lookup, and one prepared
 * statement is built and committed per registry row. Failures are logged at severe level and never
 * thrown to the caller.
 */
package com.mitevan.services.changenotification;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.BaseExternalFunction;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.logging.ServicesEpimLogger;
import com.mitevan.services.util.BsessionEpimHelper;

import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Utility class that generates change notification translation queue records for
 * multi-language attributes.
 *
 * <p>
 * <b>ChangeNotificationTranslationTrigger</b> checks each item that is being saved for any changed multi-language 
 * attribute values that match an active registered translation from the <b>CN_Translation_Registry</b> table.
 * When a match is found for a changed multi-language attribute, a queue entry is inserted
 * in the <b>ChangeNotificationTranslationQueue</b> table for each target language.
 *
 * <p>
 * The <b>debug.ChangeNotificationEnabled</b> property can be used to enable or disable debugging (true or false).
 * By default it is set to <b>true</b>.
 */
public class ChangeNotificationTranslationTrigger extends BaseExternalFunction {

  /**
   * All debug and error output in this class goes through this logger at severe level; debug lines
   * are written only when debugEnabled is true.
   */
  protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger(
      "com.mitevan.epim.facade");
  protected static final ServicesEpimLogger logger = new ServicesEpimLogger(appLogger);
  /** Persistent reference to services properties. */
  protected static final ServicesProperties servicesProperties = ServicesProperties
      .getInstance();
  /** Save debug properties. */
  protected static final boolean debugEnabled = servicesProperties.getConfig(
      "debug.ChangeNotificationEnabled", "true").equalsIgnoreCase("true");
  /** Bsession Epim Helper. */
  protected BsessionEpimHelper bsessionEpimHelper = null;

  /** Format strings for timestamp . */
  protected static SimpleDateFormat datetimeFormat = new SimpleDateFormat(
      servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));

  /**
   * Used when a registry row leaves its target-language delimiter null or blank; the split at the
   * target list escapes it, so "," becomes the regex "\,".
   */
  protected static final String DEFAULT_DELIMITER = ",";

  /**
   * Process translations for requested repository item.
   *
   * @param repositoryName name of the repository the item is being saved to
   * @param itemId the internal identifier of the repository record that was saved
   * @param itemData detailed record data
   * @param action the item action; 0 means a newly added item
   * @param translationName the name of the translation
   * @param bsessionEpimHelper encapsulates bsession, environment and repository
   * @param diffMap from attribute name to {@link RepositoryItemDiff}
   */
  public static void processChangeNotificationTranslations(String repositoryName,
      long itemId, CustomRepositoryItem itemData, int action, String translationName,
      BsessionEpimHelper bsessionEpimHelper, HashMap diffMap) {

    // Built once per call and used only to turn an attribute name into its F_<id>_<languageExt>
    // diff key for non-default languages.
    HashMap<String, String> fmtAttrNameToIdMap = getAttrNameToIdMap(itemData);

    // The same DBQuery object runs the registry query and then the per-row attribute lookups, so
    // its SQL is replaced while registry rows are still being read.
    DBQuery dbQuery = bsessionEpimHelper.getDBQuery();

    Date date = new Date();
    String changedDatetime;
    // The static SimpleDateFormat is shared across threads and is not thread-safe, so formatting
    // holds its lock; the value is taken once, so every queue row from one call carries the same
    // changedDatetime.
    synchronized (datetimeFormat) {
      changedDatetime = datetimeFormat.format(date);
    }
    String changedBy = itemData.getLastUpdateByLogin();
    if (debugEnabled) {
      appLogger
          .severe("ChangeNotificationTranslationTrigger.processChangeNotification: changedBy="
              + changedBy);
    }

    // get the translation registry
    DBResultSet pResults = null;
    StringBuffer sql = new StringBuffer();

    // Names are placed inside quoted literals after escapeSqlLiteral doubles any single quotes;
    // CN_Sequence fixes the order in which registry rows, and thus their inserts and commits, are
    // handled.
    dbQuery.setSql("SELECT * FROM " + dbQuery.identifiers("CN_Translation_Registry")
        + " WHERE " + dbQuery.identifiers("CN_Translation_Name") + " = '"
        + escapeSqlLiteral(translationName) + "'" + " AND " + dbQuery.identifiers("CN_Active") + " = 'Yes'"
        + " ORDER BY " + dbQuery.identifiers("CN_Sequence"));

    if (debugEnabled) {
      appLogger
          .severe("ChangeNotificationTranslationTrigger.processChangeNotification: retrieve table sql="
              + dbQuery.getSql());
    }

    try {

      // A null result ends the method without any log line; any exception from here on is caught
      // by the outer handler, which stops all remaining registry rows.
      DBResultSet results = dbQuery.executeQuery();

      if (results != null) {

        if (debugEnabled) {
          appLogger
              .severe("ChangeNotificationTranslationTrigger.processChangeNotification: found "
                  + results.getRowCount() + " registry entries.");
        }

        while (results.next()) {

          // Starts true for each registry row and is cleared when an attribute lookup fails or
          // yields no names, which skips the insert block for that row only.
          boolean processTranslate = true;
          String[] translateAttributes = null;

          String registryId = results.getString("CN_ID");
          if (registryId == null) {
            registryId = "UNDEFINED";
          }
          // Source language extension shared by every attribute of this row; a null or blank value
          // is treated as no language.
          String translateAttributeLanguage = results
              .getString("CN_Attribute_Language");

          // When set, names an item attribute whose value lists the target languages; when null or
          // blank, CN_Translate_Language supplies the list instead.
          String targetTranslateLanguageAttributeName = results
              .getString("CN_Translate_Language_Attribute_Name");

          String translateLanguage = results.getString("CN_Translate_Language");

          // Becomes "1" only when CN_Request_In_Sync_Only is exactly "Yes" (case-sensitive); any
          // other value, including null, keeps "0". It is bound to column 11 of each insert.
          String dequeueInSyncOnly = "0";
          String logInSyncOnly = results.getString("CN_Request_In_Sync_Only");
          if ((logInSyncOnly != null) && logInSyncOnly.equals("Yes")) {
            dequeueInSyncOnly = "1";
          }

          String targetTranslateLanguageAttributeDelimiter = DEFAULT_DELIMITER;
          targetTranslateLanguageAttributeDelimiter = results
              .getString("CN_Translate_Language_Attribute_Delimiter");

          // A null delimiter or one made only of whitespace falls back to the comma, so a column
          // holding " " cannot act as a space delimiter.
          if ((targetTranslateLanguageAttributeDelimiter == null)
              || (targetTranslateLanguageAttributeDelimiter.trim().length() == 0)) {
            targetTranslateLanguageAttributeDelimiter = DEFAULT_DELIMITER;
          }

          // Recognised values are CN_Attribute_Name, CN_Attribute_Profile_Property and All
          // Multi-Language; any other value leaves translateAttributes null, so the row is
          // skipped.
          String attributeSelection = results.getString("CN_Attribute_Selection");
          if ((attributeSelection == null) || (attributeSelection.trim().length() == 0)) {
            attributeSelection = "CN_Attribute_Name";
          }

          if (debugEnabled) {
            appLogger
                .severe("ChangeNotificationTranslationTrigger.processChangeNotification: attributeSelection="
                    + attributeSelection);
          }

          if (attributeSelection.equals("CN_Attribute_Name")) {

            String translateAttributeNames = results.getString("CN_Attribute_Name");

            if ((translateAttributeNames != null)
                && translateAttributeNames.trim().length() > 0) {
              // Splits on a literal comma with no trimming, so names must be listed without
              // spaces; for example, "Name,Description" gives ["Name", "Description"], while
              // "Name, Description" gives " Description", which matches no diff key.
              translateAttributes = translateAttributeNames.split("\\,");
            }

          } else if (attributeSelection.equals("CN_Attribute_Profile_Property")) {

            String attributeProfileProperty = results
                .getString("CN_Attribute_Profile_Property");

            if ((attributeProfileProperty != null)
                && attributeProfileProperty.trim().length() > 0) {

              String profilePropertyName = results
                  .getString("CN_Attribute_Profile_Property");

              if (debugEnabled) {
                appLogger
                    .severe("ChangeNotificationTranslationTrigger.processChangeNotification: profilePropertyName="
                        + profilePropertyName);
              }

              if ((profilePropertyName != null) && profilePropertyName.trim().length() > 0) {

                // Selects the repository profile's multi-language format attributes that carry a
                // Bprofile property with the registry row's property name and a property value of
                // 1 for that attribute.
                dbQuery
                    .setSql("select fa.name from B_FORMAT_ATTR fa join B_MASTER_REPOSITORY mr on mr.PROFILE_ID = fa.PROFILE_ID"
                        + " join B_PROPERTY pk on pk.OBJECT_ID = fa.PROFILE_ID and pk.OBJECT_TYPE = 'Bprofile' and pk.PROPERTY_NAME = '"
                        + escapeSqlLiteral(profilePropertyName)
                        + "' join B_PROPERTY_VALUE pv on pv.PROPERTY_ID = pk.PROPERTY_ID and pv.OBJECT_ID = fa.FORMAT_ATTR_ID"
                        + " where mr.name = '"
                        + escapeSqlLiteral(repositoryName)
                        + "' and fa.MULTI_LANG_SUPPORT_IND = 1 and pv.PROPERTY_VALUE = 1");

                if (debugEnabled) {
                  appLogger
                      .severe("ChangeNotificationTranslationTrigger.processChangeNotification: retrieve profile attributes sql="
                          + dbQuery.getSql());
                }

                try {

                  pResults = dbQuery.executeQuery();

                  if (pResults != null) {

                    // The array is sized from the row count and filled by next(), so both must
                    // agree; names are read from column 0.
                    translateAttributes = new String[pResults.getRowCount()];

                    int index = 0;
                    while (pResults.next()) {
                      translateAttributes[index++] = pResults.getString(0);
                    }

                  } else {
                    appLogger
                        .severe("ChangeNotificationTranslationTrigger.processChangeNotification: failed to retrieve profile attributes for "
                            + repositoryName);
                    // Only this registry row is skipped; the loop moves on to the next registry
                    // row.
                    processTranslate = false;
                  }
                } catch (Exception e) {
                  appLogger
                      .severe("ChangeNotificationTranslationTrigger.processChangeNotification: Failed to retrieve profile attributes using SQL="
                          + dbQuery.getSql() + ": " + e.getMessage());

                  // Closes the shared DBQuery and skips this registry row without ending the
                  // registry loop.
                  dbQuery.close();

                  processTranslate = false;
                }
              }
            }
          }

          else if (attributeSelection.equals("All Multi-Language")) {
            // Takes every format attribute flagged MULTI_LANG_SUPPORT_IND = 1 on the repository's
            // profile, with no property filter.
            dbQuery
                .setSql("select fa.NAME from B_FORMAT_ATTR fa join B_MASTER_REPOSITORY mr on mr.PROFILE_ID = fa.PROFILE_ID"
                    + " where mr.name = '" + escapeSqlLiteral(repositoryName) + "' and fa.MULTI_LANG_SUPPORT_IND = 1");

            pResults = null;
            try {
              if (debugEnabled) {
                appLogger
                    .severe("ChangeNotificationTranslationTrigger.processChangeNotification: retrieve multi-language attributes sql="
                        + dbQuery.getSql());
              }

              pResults = dbQuery.executeQuery();

              if (pResults != null) {

                translateAttributes = new String[pResults.getRowCount()];

                int index = 0;
                while (pResults.next()) {
                  translateAttributes[index++] = pResults.getString(0);
                }

              } else {
                appLogger
                    .severe("ChangeNotificationTranslationTrigger.processChangeNotification: failed to retrieve multi-language attributes for "
                        + repositoryName);
                processTranslate = false;
              }
            } catch (Exception e) {
              appLogger
                  .severe("ChangeNotificationTranslationTrigger.processChangeNotification: Failed to retrieve multi-language attributes using SQL="
                      + dbQuery.getSql() + ": " + e.getMessage());

              dbQuery.close();

              processTranslate = false;
            }
          }

          // A null or empty list leaves nothing to queue for this registry row.
          if ((translateAttributes == null) || (translateAttributes.length == 0)) {
            processTranslate = false;
          } else {
            if (debugEnabled) {
              appLogger
                  .severe("ChangeNotificationTranslationTrigger.processChangeNotification: found: "
                      + translateAttributes.length + " translateAttributes:");
              for (int a = 0; a < translateAttributes.length; a++) {

                appLogger
                    .severe("ChangeNotificationTranslationTrigger.processChangeNotification: translateAttributes["
                        + a + "]=" + translateAttributes[a]);
              }
            }
          }

          if (debugEnabled) {
            appLogger
                .severe("ChangeNotificationTranslationTrigger.processChangeNotification: processTranslate="
                    + processTranslate);
          }

          if (processTranslate) {

            sql = new StringBuffer();

            // Eleven placeholders in column order; parameters 1–5 and 11 stay fixed for the row,
            // 6–9 change per attribute and 10 per target language, so each re-execution rebinds
            // only what changed and reuses the other values still set on the statement.
            sql.append("INSERT INTO \"ChangeNotificationTranslationQueue\"(");
            sql.append("repositoryName, translationName, ");
            sql.append("internalRecordId, ");
            sql.append("changedby, changedDatetime, ");
            sql.append("attributeName, languageExt, ");
            sql.append("oldTranslatedValue, newValue, ");
            sql.append("translateLanguageExt, ");
            sql.append("dequeueInSyncOnly");
            sql.append(") values(?,?,?,?,?,?,?,?,?,?,?)");

            PreparedStatement statement = null;
            // This sits outside the inner try, so a failure here reaches the outer catch and ends
            // processing of every remaining registry row.
            statement = bsessionEpimHelper.getBsessionConn().prepareStatement(
                sql.toString());
            try {

            statement.setString(1, repositoryName);
            statement.setString(2, translationName);

            // The numeric id is bound as text; for example, 1234 becomes "1234".
            statement.setString(3, "" + itemId);

            statement.setString(4, itemData.getLastUpdateByLogin());

            statement.setString(5, changedDatetime);
            statement.setString(11, dequeueInSyncOnly);

            // The default language decides whether the diff key gets the F_<id>_<ext> form and
            // whether the new-item lookup passes a language.
            Blanguage defaultLanguage = EnvironmentManager.getInstance()
                .getDefLanguageObj();

            for (int i = 0; i < translateAttributes.length; i++) {

              String newValue = null;
              String languageExtension = null;

              boolean translateAttribute = false;

              // A blank registry language leaves languageExtension null, which later selects the
              // plain attribute-name key.
              if ((translateAttributeLanguage != null)
                  && (translateAttributeLanguage.trim().length() > 0)) {

                languageExtension = translateAttributeLanguage;
              }

              // Null becomes "" so the target comparison below cannot fail on null; an empty piece
              // such as the middle one in "fr,,de" then equals "" and is skipped.
              String testLanguageExtension = languageExtension;
              if (testLanguageExtension == null) {
                testLanguageExtension = "";
              }

              String attributeName = translateAttributes[i];

              // non-default languages are keyed in the diff map by F_<formatAttrId>_<languageExt>
              if ((languageExtension != null)
                  && (defaultLanguage != null)
                  && (defaultLanguage.getExtension() != null)
                  && !defaultLanguage.getExtension().equalsIgnoreCase(languageExtension)) {

                // Example: attribute "Description" with format id 42, language "fr" and default
                // "en" gives the key "F_42_fr"; an unknown name gives
                // "F_NO_ID_FOR_Description_fr", which only a new-item lookup can still queue.
                String id = fmtAttrNameToIdMap.get(attributeName);
                if (id == null) {
                  id = "NO_ID_FOR_" + attributeName;
                }
                attributeName = "F_" + id + "_" + languageExtension;
              }

              RepositoryItemDiff repoItemDiff = (RepositoryItemDiff) diffMap
                  .get(attributeName);

              // Any diff entry queues the attribute, even when its new value is null or blank.
              if (repoItemDiff != null) {
                newValue = repoItemDiff.getNewValue();
                translateAttribute = true;
              } else {
                // Without a diff, only a newly added item (action 0) is checked: its current value
                // is read under the original name, with a null language for the default language,
                // and it is queued only if non-blank.
                if (action == 0) {
                  newValue = itemData.getDataByFormatAttrName(
                      translateAttributes[i],
                      (((defaultLanguage != null)
                          && (defaultLanguage.getExtension() != null) && defaultLanguage
                          .getExtension().equalsIgnoreCase(languageExtension))) ? null
                          : languageExtension);
                  if ((newValue != null) && newValue.trim().length() > 0) {
                    translateAttribute = true;
                  }
                }
              }

              if (debugEnabled) {
                appLogger
                    .severe("ChangeNotificationTranslationTrigger.processChangeNotification: translateAttribute="
                        + translateAttribute + "  repoItemDiff=" + repoItemDiff
                        + "  newValue=" + newValue);
              }

              if (translateAttribute) {

                // placeholder for the old translated value
                String oldTranslatedValue = "TODO";

                // Column 6 receives the original attribute name, not the F_ diff key.
                statement.setString(6, translateAttributes[i]);
                statement.setString(7, languageExtension);
                statement.setString(8, oldTranslatedValue);
                statement.setString(9, newValue);

                String targetLanguages = null;

                if (targetTranslateLanguageAttributeName != null
                    && targetTranslateLanguageAttributeName.trim().length() > 0) {

                  // A failed read is logged and leaves targetLanguages null, so no rows are queued
                  // for this attribute.
                  try {
                    targetLanguages = itemData
                        .getDataByFormatAttrName(targetTranslateLanguageAttributeName);
                  } catch (Exception e) {
                    appLogger
                        .severe("ChangeNotificationTranslationTrigger.processChangeNotificationTranslations: failed to retrieve attribute: "
                            + targetTranslateLanguageAttributeName + ": " + e.getMessage());
                  }

                } else {
                  targetLanguages = translateLanguage;
                }

                if (debugEnabled) {
                  appLogger
                      .severe("ChangeNotificationTranslationTrigger.processChangeNotification: targetLanguages="
                          + targetLanguages);
                }

                if (targetLanguages != null && targetLanguages.trim().length() > 0) {

                  // The backslash escapes the one-character delimiter for the regex; for example,
                  // with "|" the value "fr|de|es" splits into fr, de and es. The pieces are not
                  // trimmed.
                  String[] targetExt = targetLanguages.split("\\"
                      + targetTranslateLanguageAttributeDelimiter);
                  for (int t = 0; t < targetExt.length; t++) {

                    // The comparison is case-sensitive; with source "en" and targets "en,fr,de",
                    // rows are inserted for fr and de only.
                    if (!testLanguageExtension.equals(targetExt[t])) {
                      statement.setString(10, targetExt[t]);

                      if (debugEnabled) {
                        appLogger
                            .severe("ChangeNotificationTranslationTrigger.processChangeNotificationTranslations: updating log with: "
                                + " repositoryName=" + repositoryName + " translationName="
                                + translationName + " internalRecordId=" + itemId
                                + " changedBy=" + itemData.getLastUpdateByLogin()
                                + " changedDatetime=" + changedDatetime
                                + " attributeName=" + translateAttributes[i]
                                + " languageExtension=" + languageExtension
                                + " oldTranslatedValue=" + oldTranslatedValue
                                + " newValue=" + newValue + " targetExtension="
                                + targetExt[t]);
                      }

                      try {
                        // Each insert stands alone: a failure is logged and the loop continues
                        // with the next target or attribute.
                        int numRows = statement.executeUpdate();

                        if (debugEnabled) {
                          appLogger
                              .severe("ChangeNotificationTranslationTrigger.processChangeNotificationTranslations: numRows="
                                  + numRows);
                        }

                        // Any count other than one is only logged; processing continues.
                        if (numRows != 1) {
                          appLogger
                              .severe("ChangeNotificationTranslationTrigger.processChangeNotificationTranslations: Log update expected one row affected instead of "
                                  + numRows);
                        }

                      } catch (Exception e) {
                        appLogger
                            .severe("ChangeNotificationTranslationTrigger.processChangeNotificationTranslations: Failed to update log: "
                                + e.getMessage());
                        appLogger.severe(e);
                      }
                    }
                  }

                } else {
                  if (debugEnabled) {
                    appLogger
                        .severe("ChangeNotificationTranslationTrigger.processChangeNotification: no target languages specified");
                  }
                }
              }
            }

            try {
              // Commits once per registry row, after all of its attributes, on the session
              // connection; a failure is logged and the next registry row is still processed.
              bsessionEpimHelper.getBsessionConn().commit();
            } catch (Exception e) {
              appLogger
                  .severe("ChangeNotificationTranslationTrigger.processChangeNotificationTranslations: Failed to commit log updates: "
                      + e.getMessage());
              appLogger.severe(e);
            }
            } finally {
              // Runs even when the commit or the attribute loop throws, so each registry row's
              // statement is closed before the next is prepared.
              statement.close();
            }

          }
        }
      }
    } catch (Exception e) {
      // Catches anything from the registry query onward, so the caller never sees an exception;
      // remaining registry rows are dropped.
      appLogger
          .severe("ChangeNotificationTranslationTrigger.processChangeNotification: Unexpected error: "
              + e.getMessage());
      appLogger.severe(e);
    }
  }

  /**
   * Doubles single quotes so the value can be placed inside a quoted SQL literal.
   */
  private static String escapeSqlLiteral(String value) {
    // Example: O'Brien becomes O''Brien; a null input stays null and is concatenated into the SQL
    // as the text null.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Create map from Format Attribute Name to Format Attribute Id for the repository.
   */
  private static HashMap<String, String> getAttrNameToIdMap(CustomRepositoryItem itemData) {
    // An item with no format attributes yields an empty map; if two attributes share a name, the
    // one iterated last wins.
    HashMap<String, String> fmtAttrNameToIdMap = new HashMap<String, String>();

    HashMap<Long, BformatAttr> fmtAttrMap = itemData.getFormatAttrHash();
    if (fmtAttrMap != null && fmtAttrMap.size() > 0) {
      BformatAttr fmtAttr = null;
      Iterator<BformatAttr> fmtAttrIter = fmtAttrMap.values().iterator();
      while (fmtAttrIter.hasNext()) {
        fmtAttr = fmtAttrIter.next();
        // The numeric id is stored as a decimal string; for example, 42 becomes "42".
        String id = "" + fmtAttr.getFormatAttrId();
        fmtAttrNameToIdMap.put(fmtAttr.getName(), id);
      }
    }

    return fmtAttrNameToIdMap;
  }
}
