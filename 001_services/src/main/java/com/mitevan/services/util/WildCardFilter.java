package com.mitevan.services.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

/**
 * Wildcard filename filter, allows the caller to specify filename wild cards
 * and only returns Strings that match the pattern.  The wildcard is specified
 * by using the * (asterisk) character.
 * <p>
 * Examples:
 * <ul>
 * <li> File* - returns all file names that begin with File
 * <li> *File - returns all file names that end with File
 * <li> *File* - returns all file names that contain the string File
 * <ul>
 */
public class WildCardFilter implements FilenameFilter {

   /**
    * A null pattern makes accept throw NullPointerException.
    */
   String pattern = null;
   /**
    * Creates a <code>WildCardFilter</code> with the pattern to
    * apply while selecting files.
    */
   public WildCardFilter( String ptn ) {
     pattern = ptn;
   }
   
   /**
    * Tests if a specified file should be included in a file list.
    * <p> 
    * The following wild cards are supported:
    * <ul>
    * <li> File* - returns all file names that begin with File
    * <li> *File - returns all file names that end with File
    * <li> *File* - returns all file names that contain the string File
    * <ul>
    * @param <code>File</code> object of the directory in which to find the 
    * file name given
    * @param fileName name of the file to compare against the pattern
    * @return true if the file matches the pattern false otherwise
    * @see java.io.File
    */
   @Override
   public boolean accept(File dir, String fileName) {
     // noWild means the first literal must start at position 0. It is cleared after the first
     // literal. The dir argument is not consulted.
     boolean noWild = true;
     boolean endWild = false;
     if(pattern.startsWith("*"))
       noWild = false;

     if(pattern.endsWith("*"))
       endWild = true;
     
     // StringTokenizer skips empty tokens, so "**" acts as one "*". A pattern of only "*" has no
     // literals and accepts every name.
     StringTokenizer tokens = new StringTokenizer(pattern, "*");
     int fileNameIndex = 0;
     boolean acceptFile = true;
     while(tokens.hasMoreTokens() && acceptFile) {
       String literal = tokens.nextToken();
       // Without a trailing "*", the final literal is searched from the end so it can sit at the
       // end of the name. For example, "a*b" accepts "abab", where matching the first "b" would
       // leave "ab" unconsumed.
       int foundIndex = (!noWild && !endWild && !tokens.hasMoreTokens())
         ? fileName.lastIndexOf(literal) : fileName.indexOf(literal, fileNameIndex);
       if(foundIndex < fileNameIndex || (foundIndex > fileNameIndex && noWild))
         acceptFile = false;
       else {
         fileNameIndex = foundIndex + literal.length();
         if(fileNameIndex >= fileName.length() && tokens.hasMoreTokens())
           acceptFile = false;
       }
       noWild = false;
     }
     
     // Without a trailing "*", the whole name must be consumed, so an empty pattern accepts only
     // an empty name.
     if(acceptFile && (fileNameIndex < fileName.length() && !endWild))
       acceptFile = false;
     return acceptFile;
   }
}
