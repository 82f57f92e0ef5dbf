package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;

public class RequestMaker {

	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true") ? true : false;

}
