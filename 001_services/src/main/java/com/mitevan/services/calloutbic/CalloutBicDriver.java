/*
 * Drives one work item through a callout BIC in a fixed order: resolve inputs, process, resolve
 * outputs, with cleanup in a finally block whatever fails. One error buffer collects messages
 * across every step and becomes the BICException or fatalError text.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.AsynchBIC;
import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.apps.agents.bic.Work;

import java.util.HashMap;

/**
 * CalloutBicDriver
 * Run by the host's BIC agent for a callout activity: runs the BaseCalloutBic named by the activity property calloutBicClass on the work item.
 */
public class CalloutBicDriver extends AsynchBIC {

	private static final String PROPERTY_CALLOUT_BIC_CLASS = "calloutBicClass";

	public void processWork(Work work) throws BICException {
		StringBuffer errors = new StringBuffer();
		BaseCalloutBic calloutBic = BaseCalloutBic.getProcessClass(work.getActivity().getProperty(PROPERTY_CALLOUT_BIC_CLASS), errors);
		// With no instance there is nothing to clean up, so the failure is thrown before the try
		// block is entered.
		if (calloutBic == null) {
			throw new BICException(errors.toString());
		}
		HashMap<String, String> inputProperties = new HashMap<String, String>();
		HashMap<String, String> outputParameters = new HashMap<String, String>();
		try {
			calloutBic.setAsyncBIC(this);
			if (!calloutBic.resolveInputParameters(work, inputProperties, errors)) {
				calloutBic.fatalError(errors.toString());
			}
			boolean processed = calloutBic.processWorkItem(work, inputProperties, outputParameters, errors);
			// resolveOutputParameters runs even when processWorkItem returned false, so outputs
			// are written before the failure is reported.
			if (!calloutBic.resolveOutputParameters(work, outputParameters, errors) || !processed) {
				calloutBic.fatalError(errors.toString());
			}
		} finally {
			calloutBic.cleanup();
		}
	}
}
