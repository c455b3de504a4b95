/*
 * The service states that FsmsUpdateInformation maps stored strings onto.
 */
package com.fsecure.ms.settings;

public enum ServiceState { Undefined, Free, Expired, Subscribed, Trial }
