package com.mitevan.services.mq;

/**
 * Empty base class for custom MQ implementations.
 */
public abstract class BaseCustomMQ { }
