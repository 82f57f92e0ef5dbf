/*
 * Merges every delimited file in a directory into one output table whose columns are the union of
 * all the files' header names. It first reads an optional alias file, a start-columns file and a
 * lookup file that maps SKU values to classifications. A first pass over the directory reads each
 * file's header into a per-file position-to-name map and a sorted set of all names. A second pass
 * reuses the same open readers, now positioned after each header, to place every data field under
 * its named output column and fill in the classification for each known SKU. The output header
 * lists the start columns in file order, then all other columns alphabetically.
 */
package com.mitevan.services.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class FileMerge {
	
	private FileMerge() {}
	public static void main(String [] args) {
		try {
             String sourceName=null,
             delimiter=null,
             targetName=null,
             templateName=null,
			 startFileName=null,
			 lookupFileName=null,
			 lookupDelimiter=null,
			 lookupClassificationColumn=null,
			 lookupSkuColumn=null,
			 aliasFileName=null;
             
             FileReader sourceFile[];
             BufferedReader br[];
             PrintWriter output=null;
             Hashtable<String,Object> requiredTables=new Hashtable<String,Object>();
             ArrayList startAttributes=new ArrayList();
             HashMap<String,String> aliasMap=new HashMap<String,String>();
             ArrayList<String []> exportAttributes=new ArrayList<String []>();
             FileReader lookupFile,aliasFile;
             BufferedReader lookupBr,aliasBr;
             
            System.out.println("numargs = "+args.length);
              String arg;
              for(int i=0;i<args.length;i++){
                arg=args[i];
                System.out.println(" arg i="+i+"="+arg);
                if(arg.startsWith("-")) {
                 // Each option reads its value with args[++i], so an option given as the last
                 // argument throws, and the outer catch reports it.
                 if(arg.substring(1).equals("directory")){
                    sourceName=args[++i]; 
                 }
                 else if(arg.substring(1).equals("delimiter")){
                     delimiter=args[++i];
                     // Only the word "comma" is translated, and the match is case-sensitive here;
                     // any other value, such as "|", is used literally as the delimiter.
                     if(delimiter.equals("comma")) {
                         delimiter=",";
                     }
                 }
                 else if(arg.substring(1).equals("start")){
                	 startFileName=args[++i];
                 }
                 else if(arg.substring(1).equals("alias")){
                	 aliasFileName=args[++i];
                 }                
                 else if(arg.substring(1).equals("lookup")){
                	 // -lookup consumes the next four arguments in this order: lookup file, its
                	 // delimiter, the SKU header name and the classification header name.
                	 lookupFileName=args[++i];
                	 lookupDelimiter=args[++i];
                	 if(lookupDelimiter.equalsIgnoreCase("comma"))
                		 lookupDelimiter=",";
                	 lookupSkuColumn=args[++i];
                	 lookupClassificationColumn=args[++i];
                 }   
                 else if(arg.substring(1).equals("target")){
                     targetName=args[++i];
                 }           
                 else if(arg.substring(1).equals("?")){
                    System.out.println("FileMerge -directory <fileName> -delimiter <delimter> [-start <startColumn1][ <startColumn2>...] -lookup <fileName> <delimiter> <skuCol> <classCol> [-target <targetFile>] -alias <aliasFile>");
                    System.exit(0);
                 }
                 else {
                    // Only arguments starting with "-" reach this branch; other unrecognised words
                    // are skipped without a message.
                    System.out.println("Uknown argument "+i+" = "+arg);    
                 }
                }
             }
             if(sourceName==null || sourceName.length()==0) {
            	 System.out.println("Directory name must be specified.");
                 System.exit(1);
             }
             if(delimiter==null || delimiter.trim().length()==0){
            	 System.out.println("delimiter must be specified.");
                 System.exit(1);
             }
             if(lookupFileName==null || lookupFileName.trim().length()==0) {
            	 System.out.println("lookup file name must be specified");
            	 System.exit(1);
             }
             if(lookupSkuColumn==null || lookupSkuColumn.trim().length()==0) {
            	 System.out.println("lookup SKU column must be specified");
            	 System.exit(1);
             }        
             if(lookupClassificationColumn==null || lookupClassificationColumn.trim().length()==0) {
            	 System.out.println("lookup Classification column must be specified");
            	 System.exit(1);
             } 
             // With no -target the merged table goes to standard output, mixed with the progress
             // messages this method prints.
             if(targetName!=null && targetName.length()>0) {
            	 output=new PrintWriter(new FileOutputStream(targetName));
             } else {
            	 output=new PrintWriter(System.out);
             }  
             
             if(aliasFileName!=null && aliasFileName.trim().length()>0) {
            	 aliasFile=new FileReader(aliasFileName);
            	 if(aliasFile==null) {
            		 System.out.println("Unable to open '"+aliasFileName+"'.");
            		 System.exit(1);
            	 }
            	 aliasBr=new BufferedReader(aliasFile);
            	 // The first alias line is a header and is discarded. Each later line must split
            	 // into exactly two comma-separated parts, for example "Colour,Color", which
            	 // renames header Colour to Color. A later duplicate key overwrites an earlier
            	 // one.
            	 String aliasLine=aliasBr.readLine(); //skip header
            	 aliasLine=null;
            	 while((aliasLine=aliasBr.readLine())!=null) {
            		 String [] alias=aliasLine.split(",");
            		 if(alias!=null && alias.length==2) {
            			 aliasMap.put(alias[0], alias[1]);
            		 }
            	 }
             } 
             
             
			FileReader startFile=new FileReader(startFileName);
			if(startFile==null) {
				System.out.println("Unable to open '"+startFileName+"'.");
				System.exit(1);
			}
			Vector startAttributes1=new Vector();
			BufferedReader startBr=new BufferedReader(startFile);
			String startAttribute=null;
			// Every line of the start file, untrimmed, is taken as one column name, and an empty
			// line becomes an empty column name.
			while((startAttribute=startBr.readLine())!=null) {
				startAttributes1.add(startAttribute);
			}				
             if(startAttributes1.size()==0) {
            	 System.out.println("No Start Attributes defined.");
            	 System.exit(1);
             }
             String [] startCols=new String[startAttributes1.size()];
             for(int i=0;i<startAttributes1.size();i++)
            	 startCols[i]=(String)startAttributes1.get(i); 
             
         	lookupFile=new FileReader(lookupFileName);
         	if(lookupFile==null) {
         		System.out.println("Unable to open '"+lookupFileName+"'.");
         		System.exit(1);
         	}
         	int skuIndex=-1,classificationIndex=-1;
         	lookupBr=new BufferedReader(lookupFile);
         	// Header names are trimmed before they are compared. If the SKU and classification
         	// names are the same, the else-if assigns the column only to the SKU, so the
         	// classification check below exits. If a name is repeated, its last position is used.
         	String line=lookupBr.readLine();	
         	String fieldName;
     		if (line != null) {
     			String fields[] = StringUtils.parseCsvString(line, lookupDelimiter);
     			if (fields != null && fields.length > 0) {
     				for (int f = 0; f < fields.length; f++) {
     					fieldName = fields[f].trim();
     					if(fieldName.equals(lookupSkuColumn))
     						skuIndex=f;
     					else if(fieldName.equals(lookupClassificationColumn))
     						classificationIndex=f;
     				}
     			}     			
     		}
     		if(skuIndex <0 ){
     			System.out.println("SKU column "+lookupSkuColumn+" not found in lookup file.");
     			System.exit(1);
     		}
     		if(classificationIndex <0 ){
     			System.out.println("Classification column "+lookupClassificationColumn+" not found in lookup file.");
     			System.exit(1);
     		}
     		boolean processing=true;
     		HashMap<String,String> lookup=new HashMap<String,String>();
     		// Each data row maps its SKU field to its classification field, both untrimmed; a
     		// repeated SKU keeps the last classification read. Rows too short to reach either
     		// index are reported and skipped.
     		while(processing) {
     			line=lookupBr.readLine();
     			if(line!=null) {
     				String fields[]= StringUtils.parseCsvString(line,lookupDelimiter);
     				String sku=null,classification=null;
     				if(fields.length>skuIndex)
     					sku=fields[skuIndex];
     				if(fields.length>classificationIndex)
     					classification=fields[classificationIndex];
     				if(sku==null || classification==null)
     					System.out.println(" line doesn't have SKU or Classification: "+line);
     				else {
     					lookup.put(sku,classification);
     				}
     			}
     			else {
     				processing=false;
     			}
     		}
             
             File directory = new File(sourceName);
             if(!directory.isDirectory()) {
            	 System.out.println("Specified directory="+sourceName+" is NOT a directory!");
            	 System.exit(1);
             }
            // listFiles returns every entry in the directory. Each entry other than "." and ".."
            // is opened as an input file.
            File [] files=directory.listFiles();
            if(files==null || files.length==0) {
            	System.out.println("No files found in "+sourceName);
            	System.exit(1);
            }
          // The sorted set removes duplicate names across files and orders the non-start columns
          // alphabetically in the output.
          TreeSet allColumns=new TreeSet();
          sourceFile=new FileReader[files.length];
          br=new BufferedReader[files.length];
          HashMap [] columnMap=new HashMap[files.length];
          int i;
          for(i=0;i<files.length;i++) {
        	  if(!files[i].getName().equals(".") && !files[i].getName().equals("..")) {
        	  System.out.println("Opening file: "+files[i].getName());
        	  sourceFile[i]= new FileReader(files[i].getAbsoluteFile());
        	  if(sourceFile[i]==null) {
        		  System.out.println("Unable to open '"+files[i].getAbsolutePath()+"'.");
        	  }
        	  else {
        		  br[i]=new BufferedReader(sourceFile[i]);
        		  columnMap[i]=new HashMap();
        		  // The reader stays open after its header is read, so the merge pass below
        		  // continues from the first data row of the same stream.
        		  line=br[i].readLine();
        		 if(line !=null) {
        			  String fields[]= StringUtils.parseCsvString(line,delimiter);
        			  if(fields!=null){
        				  for(int f=0;f<fields.length;f++) {
        					  fieldName=fields[f].trim();
        					  //Handle UOM special case
        					  if(fieldName.equals("UOM")) {
        						  String uomFieldName=fields[f-1].trim();
        						  fieldName=uomFieldName+"_UOM";
        					  }
        					  // Aliases are applied after the UOM renaming, so an alias key must
        					  // use the renamed form, such as Weight_UOM.
        					  if(aliasMap.containsKey(fieldName)) {
        						  fieldName=aliasMap.get(fieldName);
        					  }
        			  
        			  			
        					  allColumns.add(fieldName);
        					  columnMap[i].put(new Integer(f),fieldName);
        				  }
        				  
        			  }
        		  }
        	  }
             }
          }
          // Start columns join the set even if no file has them. The set's size then equals the
          // number of distinct output columns, and start columns that no file has print as empty.
          for(int s=0;s<startCols.length;s++) {
        	  allColumns.add(startCols[s]);
          }
          String [] outputColumns=new String [allColumns.size()];
          HashMap allColumnMap=new HashMap();
         int index=0;
         // Start columns take the first indexes in file order. For example, start [SKU, Name] and
         // file columns {Color, Name, SKU, Weight} give SKU, Name, Color, Weight.
         for(int s=0;s<startCols.length;s++) {
        	 outputColumns[index]=startCols[s];
        	 allColumnMap.put(startCols[s],new Integer(index));
              System.out.println("Start Column "+index+" = "+startCols[s]);
        	 index++;
         }
         
          String column;
          Iterator iter=allColumns.iterator();
          while(iter.hasNext()) {
        	  column=(String)iter.next();
        	  boolean isNotStartColumn=true;
        	  if(startCols!=null) {
        		  System.out.println("Checking column "+column+" against start columns");
        		  for(int s=0;s<startCols.length;s++) {
        			  if(startCols[s].equals(column)) {
        				  System.out.println("It's a start column");
        				  isNotStartColumn=false;
        			  }
        		  }
        	  }
        	  if(isNotStartColumn) {
	        	  outputColumns[index]=column;
	        	  allColumnMap.put(column,new Integer(index));
	        	  index++;
        	  }
          }
          
          
          for(int f=0;f<outputColumns.length;f++) {
          	if(f>0)
          		output.print(delimiter);
          	output.print(outputColumns[f]);
          }				
          output.println();
          
          //for each file in list
          for(i=0;i<files.length;i++) {
        	  if(!files[i].getName().equals(".") && !files[i].getName().equals("..")) {	
        	  System.out.println("Merging file: "+files[i].getName());
        	  processing=true;
        	  String columnName;
        	  while(processing) {
        		  // Each call reads the next record from the file's open reader; a null or empty
        		  // result ends the file.
        		  String [] fields = StringUtils.parseCsvString(br[i],delimiter);
        		  if(fields!=null && fields.length>0) {
        			  // A fresh row is made for each record, so columns this file lacks stay null
        			  // and print as empty fields.
        			  String [] outputFields=new String[outputColumns.length];
        			  for(int f=0;f<fields.length;f++) {
        				  columnName=(String)columnMap[i].get(new Integer(f));
        				  // A record with more fields than its file's header has no mapped name
        				  // and stops the whole run.
        				  if(columnName==null) {
        					  System.out.println("Unable to find map for column "+f+" in file["+i+"]: "+files[i].getName());
        					  System.exit(1);
        				  }
        				  Integer targetIndex=(Integer)allColumnMap.get(columnName);
     				  if(targetIndex==null) {
     					  System.out.println("Unable to find map for all column "+columnName+" in file: "+files[i].getName());
     					  System.exit(1);
     				  }
     				  // Fields land by name, not position. If two headers in one file map to the
     				  // same name through aliases, the later field wins.
     				  outputFields[targetIndex.intValue()]=fields[f];
     				  // if sku, lookup classification
     				  if(columnName.equals(lookupSkuColumn)) {
     					  String classification=lookup.get(fields[f]);
     					  if(classification!=null) {
     						targetIndex=(Integer)allColumnMap.get(lookupClassificationColumn);
     						if(targetIndex==null) {
     							System.out.println("Unable to find map for classification column "+lookupClassificationColumn+" in file: "+files[i].getName());
     							System.exit(1);
     						}
     						outputFields[targetIndex.intValue()]=classification;
     					 }
     				  }
     					  				 			 
        			  }
        			  //print fields to output
        			  String value;
        			  for(int f=0;f<outputColumns.length;f++) {
        				  if(f>0)
        					  output.print(delimiter);
        				  value=outputFields[f];
        				  if(value!=null) {
        					  // Quoting is applied only to comma output. A value with a comma,
        					  // quote or line break is wrapped in quotes and its quotes are
        					  // doubled, so a"b becomes "a""b".
        					  if(delimiter.equals(",")) { 
        						  if(value.indexOf(',')>=0 || value.indexOf('\"')>=0 || value.indexOf('\n')>=0 || value.indexOf('\r')>=0) {
        							  value="\""+value.replaceAll("\\\"","\"\"")+"\"";
        						  }
        					  }
        				  }
        				  else
        					  value="";
        				  output.print(value);
        			  }
        			  output.println();
        		  }
        		  else
        			  processing=false;
        	  }
        	  // Each input is closed once its records are written. Both arrays are indexed by
        	  // position in the directory listing.
        	  if(br[i]!=null)
        		  br[i].close();
        	  if(sourceFile[i]!=null)
        		  sourceFile[i].close();
        	  }
          }
          // Closing the PrintWriter flushes it, and when no target was given it also closes
          // standard output.
          if(output!=null)
        	  output.close();
     }	
     catch(Exception e) {
		System.out.println("FileMerge.main(exception):"+e);
		e.printStackTrace();
     }
	}	
}
