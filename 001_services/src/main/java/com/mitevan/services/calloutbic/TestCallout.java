/*
 * Exercises the callout framework by declaring one input of each kind (plain, defaulted, option
 * list, code set, indexed groups, required) and echoing what it reads into output parameters.
 * setInputParameters and setOutputParameters declare the parameter names. processWorkItem reads
 * and writes under those same names, and builds indexed names by appending the slot number to a
 * base name. It returns true on every path, so results show only in the output values.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;

import java.util.HashMap;

public class TestCallout extends BaseCalloutBic implements CustomCalloutBic {

	/**
	 * processWorkItem passes these same constants to getParameter, so renaming one changes both
	 * the declaration and the read.
	 */
	private static final String INPUT_ARGUMENT = "argument";

	private static final String INPUT_DEFAULT = "default";

	private static final String INPUT_OPTIONS = "options";

	private static final String INPUT_CODE_SET = "codeSet";
	
    /**
     * Shares the string one with OUTPUT_1, so the same name is both an input and an output;
     * processWorkItem writes this input's value to OUTPUT_5, not OUTPUT_1.
     */
    private static final String INPUT_1 = "one";
    
    private static final String INPUT_MULTI_KEY = "multiKey";
    
    private static final String INPUT_MULTI_VALUE = "multiValue";
    /**
     * Passed to the multiKey and multiValue declarations, sizes the arrays in processWorkItem and
     * bounds the loops that build the names multiKey0 to multiKey9 and multiValue0 to multiValue9,
     * so all of these move together.
     */
    private static final int MAX_MULTI = 10;

	private static final String OUTPUT_1 = "one";

	private static final String OUTPUT_2 = "two";

	private static final String OUTPUT_3 = "three";

	private static final String OUTPUT_4 = "four";
	
	private static final String OUTPUT_5 = "five";
	
	private static final String OUTPUT_6 = "six";
	private static final String OUTPUT_7 = "seven";
	private static final String OUTPUT_8 = "eight";
	private static final String OUTPUT_9 = "nine";
	private static final String OUTPUT_10 = "ten";
	private static final String OUTPUT_11 = "eleven";
	private static final String OUTPUT_12 = "twelve";
	private static final String OUTPUT_13 = "thirteen";
	private static final String OUTPUT_14 = "fourteen";
	private static final String OUTPUT_15 = "fifteen";
	private static final String OUTPUT_16 = "sixteen";
	private static final String OUTPUT_17 = "seventeen";
	private static final String OUTPUT_18 = "eighteen";
	private static final String OUTPUT_19 = "nineteen";
	private static final String OUTPUT_20 = "twenty";

	private static final String OUTPUT_MULTI_KEY = "multiKey";

	private static final String OUTPUT_MULTI_VALUE = "multiValue";
	
	/**
	 * Same string as REQ_INPUT_MULTI, so the outputs reqMulti0 to reqMulti2 carry the same names
	 * as the indexed inputs they echo.
	 */
	private static final String OUTPUT_REQ_MULTI = "reqMulti";
	
	private static final String REQ_INPUT_ARGUMENT = "reqArgument";

	private static final String REQ_INPUT_DEFAULT = "reqDefault";

	private static final String REQ_INPUT_OPTIONS = "reqOptions";

	private static final String REQ_INPUT_CODE_SET = "reqCodeSet";
    
    private static final String REQ_INPUT_MULTI = "reqMulti";
    
    private static final String REQ_INPUT_MULTI_SECOND = "reqMultiSecond";
    /**
     * Drives the REQ_INPUT_MULTI declaration, the reqMulti outputs and the read loop, which gives
     * the names reqMulti0 to reqMulti2.
     */
    private static final int REQ_MAX_MULTI = 3;

	/**
	 * The same fixed choices are passed to both the optional and the required options inputs.
	 */
	private static final String[] OPTIONS = { "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
			"Ten" };

	private static final String CHANNEL_TEST_CALLOUT = "TestCalloutBIC";

	@Override
	public String getDescription() {
		return "Tests the functionality of the CalloutBic.  Starting with defining an extrordinarily long "+
			 "description since some callout BIC implementations might require very detailed descriptions in order to "+
			 "ensure the user understands what they do exactly.  There should not be a limit on how long the description "+
			 "can be (within reason.)  The main operations this bic peroforms is to test each functional capability of the "+
			 "framework and also push limits.";
    }
    
	@Override
	public void setInputParameters() {
		// The calls below differ only in which argument carries a value: the third takes OPTIONS,
		// the fourth a code set reference, the fifth a default, the sixth is true for the req
		// inputs, the seventh is a slot count and the eighth a group name.
		addInputParameter(INPUT_ARGUMENT, "Just a regular input argument.", null, null, null, false, 1, null);
		addInputParameter(INPUT_DEFAULT, "Default input argument.", null, null, "default", false, 1, null);
		addInputParameter(INPUT_OPTIONS, "Input argument with array of options", OPTIONS, null, null, false, 1, null);
		addInputParameter(INPUT_CODE_SET, "Input argument with code set reference", null, "Group Lock Action", null,
				false, 1, null);
		addInputParameter(INPUT_1, "Input argument with same name as output argument", null, null, null, false, 1, null);
		// Key and value share group1 and the same count of MAX_MULTI, and processWorkItem reads
		// them as pairs from multiKey0/multiValue0 through multiKey9/multiValue9.
		addInputParameter(INPUT_MULTI_KEY, "Input key with multiple values (" + MAX_MULTI + ")", null, null, null, false, MAX_MULTI, "group1");
		addInputParameter(INPUT_MULTI_VALUE, "Input value with multiple values (" + MAX_MULTI + ")", null, null, null, false, MAX_MULTI, "group1");
        
		addInputParameter(REQ_INPUT_ARGUMENT, "Required Just a regular input argument.", null, null, null, true, 1, null);
		addInputParameter(REQ_INPUT_DEFAULT, "Required Default input argument.", null, null, "default", true, 1, null);
		addInputParameter(REQ_INPUT_OPTIONS, "Required Input argument with array of options", OPTIONS, null, null, true,
				1, null);
		addInputParameter(REQ_INPUT_CODE_SET, "Required Input argument with code set reference", null, null, null, true, 1,
				null);
		// Both required multi inputs share the group reqMaxMulti but have different counts (3 and
		// 1), and each has its own default (View and onlyOne).
		addInputParameter(REQ_INPUT_MULTI, "Required Input with multiple values (" + REQ_MAX_MULTI + ") with default", null, "ExportType", "View",
						  true, REQ_MAX_MULTI, "reqMaxMulti");
		addInputParameter(REQ_INPUT_MULTI_SECOND, "Required Input with multiple values (1) with default", null, null, "onlyOne",
						  true, 1, "reqMaxMulti");
	}

	@Override
	public void setOutputParameters() {
		addOutputParameter(OUTPUT_1, "Output argument 1");
		addOutputParameter(OUTPUT_2, "Output argument 2");
		addOutputParameter(OUTPUT_3, "Output argument 3");
		addOutputParameter(OUTPUT_4, "Output argument 4");
		addOutputParameter(OUTPUT_5, "Output argument 5");
        addOutputParameter(OUTPUT_6, "Output argument 6");
		addOutputParameter(OUTPUT_7, "Output argument 7");
		addOutputParameter(OUTPUT_8, "Output argument 8");
		addOutputParameter(OUTPUT_9, "Output argument 9");
		addOutputParameter(OUTPUT_10, "Output argument 10");
		addOutputParameter(OUTPUT_11, "Output argument 11");
		addOutputParameter(OUTPUT_12, "Output argument 12");
		addOutputParameter(OUTPUT_13, "Output argument 13");
		addOutputParameter(OUTPUT_14, "Output argument 14");
		addOutputParameter(OUTPUT_15, "Output argument 15");
		addOutputParameter(OUTPUT_16, "Output argument 16");
		addOutputParameter(OUTPUT_17, "Output argument 17");
		addOutputParameter(OUTPUT_18, "Output argument 18");
		addOutputParameter(OUTPUT_19, "Output argument 19");
		addOutputParameter(OUTPUT_20, "Output argument 20");
       
        // Appends the index to the base name, so i = 3 declares multiKey3 and multiValue3, the
        // same names processWorkItem writes.
        for (int i = 0; i < MAX_MULTI; i++) {
		addOutputParameter(OUTPUT_MULTI_KEY + i, "Output Multi Key" + i);
		addOutputParameter(OUTPUT_MULTI_VALUE + i, "Output Multi Value" + i);
        }
        
		for (int i = 0; i < REQ_MAX_MULTI; i++) {
		addOutputParameter(OUTPUT_REQ_MULTI + i, "Output Req Multi " + i);
		}

		// One output per entry of the inherited SYSTEM_PROPERTIES array, named with the SP_ prefix
		// and described by the bare property name.
		for (int i = 0; i < SYSTEM_PROPERTIES.length; i++) {
			addOutputParameter("SP_" + SYSTEM_PROPERTIES[i], SYSTEM_PROPERTIES[i]);
		}
	}

	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties,
			HashMap<String, String> outputParameters, StringBuffer errors) {
		logDebug(CHANNEL_TEST_CALLOUT, "Inside processWorkItem.");

		// Retrieve the values that have been set or are set by the parameter
		// definitions
		String argument = getParameter(inputProperties, INPUT_ARGUMENT, "noArgumentSpecified");
		// Each read passes a distinct marker string as the third getParameter argument, so a
		// marker in an output shows which read produced it.
		outputParameters.put(OUTPUT_1, argument);
		String inputDefault = getParameter(inputProperties, INPUT_DEFAULT, "noDefaultSpecified");
		outputParameters.put(OUTPUT_2, inputDefault);
		String options = getParameter(inputProperties, INPUT_OPTIONS, "noOptionsSpecified");
		outputParameters.put(OUTPUT_3, options);
		String codeSet = getParameter(inputProperties, INPUT_CODE_SET, "noCodeSetOptionSpecified");
		outputParameters.put(OUTPUT_4, codeSet);

        String input1 = getParameter(inputProperties, INPUT_1, "noInput1Specified");
        outputParameters.put(OUTPUT_5,input1);

        // Index i holds the values read for input suffix i.
        String[] multiKey = new String[MAX_MULTI];
        String[] multiValue = new String[MAX_MULTI];
        outputParameters.put(OUTPUT_6, argument);

        for (int i = 0; i < MAX_MULTI; i++) {
            // For i = 4 this reads multiKey4 and multiValue4 with the markers noMultiKey4Specified
            // and noMultiValue4Specified and writes the results to the outputs of the same names.
            multiKey[i] = getParameter(inputProperties, INPUT_MULTI_KEY + i, "noMultiKey" + i + "Specified");
            multiValue[i] = getParameter(inputProperties, INPUT_MULTI_VALUE + i, "noMultiValue" + i + "Specified");
            
            outputParameters.put(OUTPUT_MULTI_KEY + i, multiKey[i]);
            outputParameters.put(OUTPUT_MULTI_VALUE + i, multiValue[i]);
		}

		// Use getParameter to retrieve required fields without any default
		// value.
		String reqArgument = getParameter(inputProperties, REQ_INPUT_ARGUMENT, null);
		outputParameters.put(OUTPUT_7, reqArgument);
		String reqDefault = getParameter(inputProperties, REQ_INPUT_DEFAULT, null);
		outputParameters.put(OUTPUT_8, reqDefault);
		String reqOptions = getParameter(inputProperties, REQ_INPUT_OPTIONS, null);
		outputParameters.put(OUTPUT_9, reqOptions);
		String reqCodeSet = getParameter(inputProperties, REQ_INPUT_CODE_SET, null);
		outputParameters.put(OUTPUT_10, reqCodeSet);
		
		// Reads reqMulti0 to reqMulti2 and copies each to the output of the same name, because
		// OUTPUT_REQ_MULTI and REQ_INPUT_MULTI are the same string.
		String[] reqMulti = new String[REQ_MAX_MULTI];
		for (int i = 0; i < REQ_MAX_MULTI; i++) {
			reqMulti[i] = getParameter(inputProperties, REQ_INPUT_MULTI + i, null);
			outputParameters.put(OUTPUT_REQ_MULTI + i, reqMulti[i]);
		}
		String reqMultiSecond = getParameter(inputProperties, REQ_INPUT_MULTI_SECOND, null);
		// Written under the input's own name, reqMultiSecond.
		outputParameters.put(REQ_INPUT_MULTI_SECOND, reqMultiSecond);
		
		// Fill one output per system property with the activity name.
		for (int i = 0; i < SYSTEM_PROPERTIES.length; i++) {
			String propertyValue = getSystemProperty(work, "sys.activity.name");
			outputParameters.put("SP_" + SYSTEM_PROPERTIES[i], propertyValue);
		}

		// Nothing in this method writes to errors or returns false.
		return true;
	}
}
