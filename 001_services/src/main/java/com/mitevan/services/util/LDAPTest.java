/*
 * Tests a directory login by opening a JNDI LDAP context with simple authentication and closing it
 * again. Command-line options override the default host, port and base, and the host, user name
 * and password must not be blank. If constructing the context succeeds, the login is reported as
 * working.
 */
package com.mitevan.services.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * 
 *	This utility will attempt to login to the
 * Directory Server with the parameters specified.
 * The host defaults to a preset address; user name
 * and password are required.
 * 
 */


public class LDAPTest {
	public static void main(String [] args) {
	     String LDAP_CONTEXT_FACTORY="com.sun.jndi.ldap.LdapCtxFactory";

		//default properties
	     String serverHost="172.18.9.2";
	     // 389 is the standard port for plain LDAP. The URL built below always uses the ldap
	     // scheme.
	     String serverPort="389";
	     String searchBase="";
	     String domain = null;
	     String domainType = "post";
	     String userSearchBase="";
	     String userName = null;
	     String password = null;
	     int i;
	     String arg;
	     for(i=0;i<args.length;i++) {
	    	 arg=args[i];
	    	 // Unrecognised options and arguments without a dash are skipped without any message.
	    	 if(arg.startsWith("-")) {
	    		 if(arg.substring(1).equals("host"))
	    			 serverHost=args[++i];
	    		 else if(arg.substring(1).equals("user"))
	    			 userName = args[++i];
	    		 else if(arg.substring(1).equals("password"))
	    			 password = args[++i];  
	    		 else if(arg.substring(1).equals("port"))
	    			 serverPort = args[++i];
	    		 else if(arg.substring(1).equals("base"))
	    			 searchBase=args[++i];
	    		 else if(arg.substring(1).equals("domain"))
	    			 domain=args[++i];
	    		 else if(arg.substring(1).equals("domainType"))
	    			 domainType = args[++i];
	    		 else if(arg.substring(1).equals("userBase"))
	    			 userSearchBase=args[++i];
	    		 else if(arg.substring(1).equals("?")) {
		    			System.out.println("LDAPTest -host <hostName> -user <userName> -password <userPassword> [-port <portNumber>]"
		    					+" [-base <searchBase>] [-domain <domain>] [-domainType pre|post] [-userBase <userSearchBase>]");
		    			System.exit(0);	    			 
	    		 }
	    	 }
	     }
	     if(serverHost==null || serverHost.trim().length()==0) {
	    	 System.out.println("hostName not specified");
	    	 System.exit(1);
	     }
	     if(userName==null || userName.trim().length()==0) {
	    	 System.out.println("userName not specified");
	    	 System.exit(1);
	     }
	     if(password==null || password.trim().length()==0) {
	    	 System.out.println("userPassword not specified");
	    	 System.exit(1);
	     }
	     
	     // "pre" matches in any case, but "post" only in lowercase; any other type leaves the name
	     // unchanged. For domain corp and user jdoe, the result is corp\jdoe or jdoe@corp.
	     if ( domain != null && domainType != null && (domainType.equalsIgnoreCase("pre") || domainType.equals("post")) ) {
	    	 if(domainType.equalsIgnoreCase("pre"))
	    		 userName = domain+"\\"+userName;
	    	 else
	    		 userName = userName+"@"+domain;
	     }
	     
	     String ldapUrl="ldap://"+serverHost+":"+serverPort+"/"+searchBase;
	     
		//set security credentials
		Hashtable<String,String> env = new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
		env.put(Context.PROVIDER_URL,ldapUrl);
		System.out.println("LDAP URL="+ldapUrl);
		// The checks above exit on a blank user name, so the credentials are always set.
		if(userName!=null && userName.length()>0) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, userName);
			env.put(Context.SECURITY_CREDENTIALS, password);
		    System.out.println("userName="+userName);
		}

		//connect to server
		DirContext dirCtx=null;
		try {
			// Creating the context performs the bind. Wrong credentials or an unreachable host
			// raise NamingException, which leaves dirCtx null and leads to the failure message.
			dirCtx=new InitialDirContext(env);
		}
		catch(NamingException ne) {
			System.err.print("Unable to connect to Directory Server.");
			ne.printStackTrace();
		}
	       if ( dirCtx != null ) {
	    	   try {
	    		   dirCtx.close();
	    	   } catch ( NamingException ex ) {
	    		   System.err.print("Successfully logged in directory server "+
	    		   		"but unable to close directory context.");
	    		   ex.printStackTrace();
	    	   }
			   System.out.println("Login succesfull");
	       } else {
	    	   System.out.println("Login did not work");
	       }
	}
}
