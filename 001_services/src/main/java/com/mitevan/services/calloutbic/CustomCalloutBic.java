package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;

import java.util.HashMap;

/**
 * Contract shared by all Callout BICs: describe themselves, declare parameters, process work
 * items.
 */
public interface CustomCalloutBic {
    public String getDescription();
    
    /**
     * Defines any input parameters required by the Callout BIC.
     */
    public void setInputParameters();
    
    /**
     * Defines any output parameters populated by the Callout BIC.
     */
    public void setOutputParameters();
    
    /**
     * Results go into outputParameters, and failure text is appended to errors.
     */
    public boolean processWorkItem(Work work, HashMap<String,String> inputProperties, HashMap<String,String> outputParameters, StringBuffer errors);

}
