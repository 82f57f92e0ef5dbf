/*
 * Matches names against a pattern in which '*' stands for any run of characters. setFilter splits
 * the pattern on '*' into literal tokens and records whether it starts or ends with a star. accept
 * then finds the tokens in order through the name, anchoring the first token at the start and the
 * last at the end unless a star frees them.
 */
package com.mitevan.services.util;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * Used to determine if a given string
 * (name) matches the filter criteria specified.
 * Wildcards (*) are allowed at the beginning and end of the filter.
 *
 */


public class NameFilter {
	private Vector filter=null;

	private boolean startWild=false;
	private boolean endWild=false;

	public NameFilter() {
	}
	public NameFilter(String filter) {
		setFilter(filter);
	}

	public boolean accept(String name) {

		boolean acceptIt=false;
		
		// A pattern made only of stars, such as "*", has no tokens and accepts every name, even
		// null. An empty pattern has no tokens and no stars and rejects every name.
		if(this.filter.size()==0 && startWild && endWild)
		   acceptIt=true;
		else if(this.filter.size() > 0) {
			if(name!=null && name.length()>0) {
				String token=(String)this.filter.firstElement();
				int index=0;
				// A lone token without a trailing star is searched from the end, so "*.txt"
				// matches "a.txt.txt" at 5, and 5+4 reaches the end.
				index=(this.filter.size()==1 && !endWild) ? name.lastIndexOf(token) : name.indexOf(token);
				if ((index>=0 && startWild) || (index==0 && !startWild)) {
					index=index+token.length();
					int tokenIndex=1;
					boolean keepChecking=true;
					while ((index<name.length()) && (tokenIndex<this.filter.size()) && keepChecking) {
						token=(String)this.filter.get(tokenIndex);
						// The last token without a trailing star must occur at or after the end of
						// the previous match, so matches cannot overlap.
						if(tokenIndex==this.filter.size()-1 && !endWild) {
							int last=name.lastIndexOf(token);
							index=(last>=index) ? last : -1;
						}
						else
							index=name.indexOf(token,index);
						if(index>=0) {
							index=index+token.length();
							tokenIndex++;
						}
						else
							keepChecking = false;
					}
					// For "a*c" and "abc", a matches at 0, and c is found last at 2, past index 1;
					// 2+1 equals the length 3, so the name is accepted.
					if(keepChecking && tokenIndex>=this.filter.size() && ((index<=name.length() && endWild) || (index==name.length() && !endWild))) {
						acceptIt=true;
					}
				}
			}
		}
         return acceptIt;
     }
 
     

	/**
	 * @return Returns the filter.
	 */
	public Vector getFilter() {
		return filter;
	}
	/**
	 * @param newFilter The filter to set.
	 */
	public void setFilter(String newFilter) {
		if(newFilter!=null) {
			this.startWild=newFilter.startsWith("*");
			this.endWild=newFilter.endsWith("*");
			this.filter=new Vector();
			// StringTokenizer skips empty tokens, so consecutive stars act as one.
			StringTokenizer st=new StringTokenizer(newFilter,"*");
			while(st.hasMoreTokens()) 
				this.filter.add(st.nextToken());
		}
	}
  
}
