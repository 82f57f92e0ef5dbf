/*
 * Expands ||name|| references inside string values taken from an item map. Each reference is
 * replaced by another entry of the same map, by an indexed entry from a paired Keys/Values set of
 * comma lists, or by the current time in a given pattern. getPropertyWithSubstitution fetches a
 * property and passes it to the five-argument substituteParameters, which does all the scanning;
 * the three-argument overload forwards to it with a null logger and channel. getProperties
 * separately turns a comma list of keys and a matching comma list of values into a map.
 */
package com.mitevan.services.util;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.logging.ServicesLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ServicesSubstitution {
 
  /**
   * Marks both the start and the end of a reference; its two-character length drives every offset
   * step in the scan.
   */
  protected static final String REFERENCE_DELIMITER = "||";
  public static final String CURRENT_DATETIME = "CURRENT_DATETIME";
  
  // set up all the property fields                                       
  protected static final ServicesProperties servicesProperties =
                                           ServicesProperties.getInstance();
   
  
  /**
   * Gets the value of a property from the item HashMap and performs 
   * substitution on the value.
   * 
   * @param item
   * @param propertyName - name of property
   * @return value of property with substitution performed
   */ 
  public static String getPropertyWithSubstitution(HashMap item, 
                                                   String propertyName,
                                                   ServicesLogger logger,
                                                   String channelName) {
    // A missing property returns null without any substitution, while substituteParameters given
    // null returns an empty string.
    String value = (String)item.get(propertyName); 
    if (value != null) {
      value = substituteParameters(item, propertyName, value, logger, 
                                   channelName);
    }
    return value;
  }
  
  public static String substituteParameters(HashMap item, 
                                            String propertyName,
                                            String value) {
    return substituteParameters(item, propertyName, value, null, null);
  }
    

  /* This method substitutes the references contained in a parameter value.
   * References are named between two || delimiters.  For example ||property1||.
   */
  public static String substituteParameters(HashMap item, 
                                            String propertyName,
                                            String value,
                                            ServicesLogger logger,
                                            String channelName) {
    int startPosition, endPosition = -1;
    // Index of the first character of value not yet copied into newValue.
    int lastPosition = 0;
    String newValue = "";
    boolean convertReferences = true;
    
    if (value != null) {
      // Example with x mapped to 1: "a||x||b" finds the opening delimiter at 1 and copies "a". It
      // finds the closing one at 4, reads reference "x" and appends "1". lastPosition becomes 6,
      // no delimiter follows, and "b" is appended, giving "a1b".
      while (convertReferences) {
        startPosition = value.indexOf(REFERENCE_DELIMITER, lastPosition);
        if (startPosition >= 0) {
          // Skips the copy when two references sit side by side, as in ||a||||b||.
          if (lastPosition < startPosition) {
            newValue += value.substring(lastPosition, startPosition);
          }
          String reference = null;
          // Reset for each reference so that a value ending in an opening delimiter keeps -1 and
          // the scan stops.
          endPosition = -1;
          // When the delimiter is the last two characters, no reference is read and the delimiter
          // is dropped, so "ab||" returns "ab".
          if (startPosition+REFERENCE_DELIMITER.length() < value.length()) {
            endPosition = value.indexOf(REFERENCE_DELIMITER, 
                                        startPosition+REFERENCE_DELIMITER.length());
            if (startPosition < endPosition) {  
              reference = value.substring(startPosition+REFERENCE_DELIMITER.length(),
                                          endPosition);
            } else {
              // With no closing delimiter the reference runs to the end of the string, so "a||x"
              // yields "a" followed by the value of x, and then the scan stops.
              reference = value.substring(startPosition+REFERENCE_DELIMITER.length());
            }  
          } 
          if (reference != null) {
            // If the reference contains a dot (.) then it is an attribute lookup
            String referenceValue = null; 
            int attributePosition = reference.indexOf('.');
            // A dot at position 0 does not count as an attribute lookup, so such a reference falls
            // through to the plain map lookup.
            if (attributePosition > 0) {
              String attributeReference = reference.substring(0, attributePosition);
              String keyReference = null;
              if (attributePosition+1 < reference.length()) {
                keyReference = reference.substring(attributePosition+1);
              }
              String valuesReference = null;
              // Only names ending in Keys get a paired values entry: for colorKeys.red it is
              // colorValues. Any other name, or a reference ending in a dot, inserts the "Key not
              // defined" text instead.
              if (attributeReference.endsWith("Keys")) {
                valuesReference = attributeReference.substring(0, attributeReference.indexOf("Keys")) + "Values";
              }
              String attributeValue = null;
              if (keyReference != null && valuesReference != null) { 
                if (item.containsKey(attributeReference) && item.containsKey(valuesReference)) { 
                  // Example: colorKeys "red,blue" with colorValues "R,B" resolves colorKeys.red to
                  // "R" through index 0.
                  String referenceKeys = (String)item.get(attributeReference);
                  String referenceValues = (String)item.get(valuesReference);
                  String[] attributeKeys = referenceKeys != null ? referenceKeys.split(",") : new String[0];
                  String[] attributeValues = null;
                  if (referenceValues != null && referenceValues.trim().length() > 0) {
                    attributeValues = referenceValues.split(",");
                  }
                  boolean keyFound = false;
                  // The first matching key wins. A match with no value at the same index still
                  // counts as found and leaves attributeValue null.
                  for (int i = 0; i < attributeKeys.length; i++) {
                    if (attributeKeys[i].equals(keyReference)) {
                      if (attributeValues != null && attributeValues.length > i) {
                        attributeValue = attributeValues[i];
                      }  
                      keyFound = true;
                      break;
                    } 
                  }  
                  if (keyFound) {  
                    referenceValue = attributeValue;
                  } else { 
                    // An absent key puts this message text into the output instead of failing.
                    referenceValue = "Key " + keyReference + " not found in attribute " + attributeReference;
                  }
                } else { 
                  // If either list entry is missing from the map, nothing is inserted and a notice
                  // goes to standard output.
                  referenceValue = "";
                  System.out.println("Reference value= " + attributeReference + " or " + valuesReference + 
                                     " in " + value + " for property: " + propertyName + " does not exist.");
                }
              } else {
                referenceValue = "Key not defined in  " + reference;
                System.out.println("Key not defined in  " + reference);
              }
            } else {
              // If CURRENT_DATETIME is specified then use the current time stamp
              // as the reference value
              if (reference.startsWith(CURRENT_DATETIME)) {
                // Text after CURRENT_DATETIME becomes the SimpleDateFormat pattern, so
                // CURRENT_DATETIMEyyyy-MM-dd gives the date alone. A bare CURRENT_DATETIME uses
                // the configured compact pattern, and an invalid pattern makes the constructor
                // throw IllegalArgumentException.
                int formatStart = CURRENT_DATETIME.length();
                String dateFormat = servicesProperties.getConfig("epim.compactTimestampMsFormat", "yyyyMMddHHmmssSS");
                if (formatStart < reference.length()) {
                  dateFormat = reference.substring(formatStart);
                } 
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                referenceValue = sdf.format(new Date());
              
              } else if (item.containsKey(reference)) { 
                referenceValue = (String)item.get(reference);
              } else {
                // An unknown name becomes an empty string, and the notice prints that empty value
                // rather than the name.
                referenceValue = "";
                System.out.println("Reference value= " +referenceValue + 
                                " in " + value + " for property: " + propertyName+
                                " does not exist.");
              }
            }
            newValue += referenceValue;
          }
          // Moves past the closing delimiter. When endPosition is -1 this gives 1, but the next
          // check then ends the loop.
          lastPosition = endPosition + REFERENCE_DELIMITER.length();
          // Stops when no closing delimiter was found, or when the closing delimiter ends the
          // string and nothing is left to copy.
          if (!(lastPosition < value.length() && endPosition >= 0)) {
            convertReferences = false;
          } 
        } else {
          newValue += value.substring(lastPosition);
          convertReferences = false;
        }
      }
    } 
    return newValue;
  }

  /**
   * Pairs keys with values by index. Null or blank keys give an empty map, keys without a value at
   * their index map to null, and a repeated key keeps the value of its last occurrence.
   */
  public static HashMap getProperties(HashMap item, 
                                      String propertyKeys, 
                                      String propertyValues,
                                      ServicesLogger logger,
                                      String channelName) {
    HashMap properties = new HashMap(); 
    if (propertyKeys != null && propertyKeys.trim().length() > 0) {
      String[] keys = StringUtils.parseCsvString(propertyKeys, ",");
      String[] values = null; 
      if (propertyValues != null && propertyValues.trim().length() > 0) {
        values = StringUtils.parseCsvString(propertyValues, ",");
      }
      for (int i = 0; i < keys.length; i++) {
        String value = null; 
        if (values != null && values.length > i) {
          value = values[i];
        }
        properties.put(keys[i], value);
      }  
    }
    return properties;
  }
  
  	
}
